/*
 * Reads the whole file in the constructor, so later calls never touch the disk.
 */
package com.velrerix.vfabric.licensing.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a serial number file: one serial number a line, blank lines skipped.
 */
public class SerialNumberReader {
	private final List<String> serialNumbers = new ArrayList<String>();

	public SerialNumberReader(File file) throws LocalLicenseConfigurationException {
		try {
			for (String line : Files.readAllLines(file.toPath())) {
				// Each line is trimmed before both the test and storage, so " SN-2 " is stored as
				// "SN-2" and whitespace-only lines vanish. Duplicates are kept.
				if (line.trim().length() > 0) {
					serialNumbers.add(line.trim());
				}
			}
		} catch (IOException e) {
			throw new LocalLicenseConfigurationException("Could not read serial number file " + file + ": " + e);
		}
	}

	/**
	 * @return the serial numbers in the order of the file
	 */
	public List<String> getSerialNumbers() {
		// Returns the internal list itself, so a caller's changes are seen by later callers.
		return serialNumbers;
	}
}
