/*
 * Checked exception for an unreadable local licensing file. The message keeps only the text of the
 * underlying cause.
 */
package com.velrerix.vfabric.licensing.client;

/**
 * LocalLicenseConfigurationException is thrown when a local licensing file,
 * such as a serial number file, can't be read.
 */
public class LocalLicenseConfigurationException extends LicenseException {
	private static final long serialVersionUID = 1L;

	public LocalLicenseConfigurationException(String message) {
		super(message);
	}
}
