/*
 * STAND-IN for the licensing client's license check and for the vFabric License Server, which
 * can't be had here. It does the client's bookkeeping for real: it keeps the last LicenseState in
 * the state file and writes one line per acquire, refusal and release to the events file. It holds
 * no key and refuses every serial number, every dynamic request and every managed license; no
 * setting, date or argument makes it grant one.
 */
package com.velrerix.vfabric.licensing.client;

import com.velrerix.vfabric.licensing.log.Logger;
import com.velrerix.vfabric.licensing.state.LicenseState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;

public class LicenseClient {
	private static final Logger LOG = Logger.getLogger(LicenseClient.class);

	private final File stateFile;
	private final File eventsFile;

	public LicenseClient(File stateFile, File eventsFile) {
		this.stateFile = stateFile;
		this.eventsFile = eventsFile;
	}

	/** Asks for a license of the component with one serial number. Refused. */
	public LicenseState acquire(String componentId, String version, String serialNumber) {
		return refuse(componentId, serialNumber, "serial number \"" + serialNumber + "\" for version " + version);
	}

	/** Asks the license server at the address for a license within the timeout, in ms. Refused. */
	public LicenseState acquireFromServer(String address, String componentId, int timeout) {
		return refuse(componentId, null, "license server " + address + " within " + timeout + " ms");
	}

	/** Asks for a license that the licensee manages. Refused. */
	public LicenseState acquireManaged(String componentId, Object licensee) {
		return refuse(componentId, null, "managed license for " + licensee);
	}

	/** Gives back what was asked for, named as in the events file. */
	public void release(String componentId, String what) {
		event("release " + componentId + " " + what);
	}

	private LicenseState refuse(String componentId, String serialNumber, String what) {
		event("acquire " + componentId + " " + what);
		LicenseState state = new LicenseState(componentId, serialNumber, "none", false, false, 0, 0, null,
				"none", Collections.<String>emptySet(), Collections.<String, String>emptyMap());
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stateFile))) {
			out.writeObject(state);
		} catch (IOException e) {
			LOG.error("Could not write state file " + stateFile + ": " + e);
		}
		event("refused " + componentId + " " + what);
		LOG.info("Refused " + what + " for " + componentId + ".");
		return state;
	}

	private void event(String line) {
		try (FileWriter out = new FileWriter(eventsFile, true)) {
			out.write(new Date() + " " + line + System.lineSeparator());
		} catch (IOException e) {
			LOG.error("Could not write events file " + eventsFile + ": " + e);
		}
	}
}
