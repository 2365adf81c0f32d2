/*
 * Snapshot of one licensing-client answer: granted or not, component and serial number, kind,
 * counts, expiration, enforcement, add-on feature ids and extra parameters. Each is stamped with
 * its creation time. The engine keeps the latest as its current license and one per licensee for
 * managed licenses.
 */
package com.velrerix.vfabric.licensing.state;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * LicenseState is what the licensing client says about a license it was
 * asked for: whether it was granted, and its terms.
 */
public class LicenseState implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String componentId;
	private final String serialNumber;
	private final String licenseType;
	private final boolean granted;
	private final boolean serverLicense;
	/**
	 * The engine's getQuantity reports totalAvailable. totalUsed is only exposed through its
	 * getter.
	 */
	private final int totalAvailable;
	private final int totalUsed;
	private final Date expiration;
	private final String enforcement;
	private final Set<String> addonFeatures;
	private final Map<String, String> extendedParameters;
	/**
	 * Set when the object is built rather than passed in, so getTimestamp gives the time this
	 * answer was created. As a plain field it is serialized with the rest.
	 */
	private final Date timestamp = new Date();

	/**
	 * @param serialNumber the serial number asked for, or null for a request
	 *    to the license server
	 * @param expiration null for a permanent license
	 * @param addonFeatures the ids of the upgrades that the license includes
	 */
	public LicenseState(String componentId, String serialNumber, String licenseType, boolean granted,
			boolean serverLicense, int totalAvailable, int totalUsed, Date expiration, String enforcement,
			Set<String> addonFeatures, Map<String, String> extendedParameters) {
		this.componentId = componentId;
		this.serialNumber = serialNumber;
		this.licenseType = licenseType;
		this.granted = granted;
		this.serverLicense = serverLicense;
		this.totalAvailable = totalAvailable;
		this.totalUsed = totalUsed;
		this.expiration = expiration;
		this.enforcement = enforcement;
		// The set and map are stored as passed, and their getters hand back the same objects.
		this.addonFeatures = addonFeatures;
		this.extendedParameters = extendedParameters;
	}

	public String getComponentId() {
		return componentId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public boolean isGranted() {
		return granted;
	}

	public boolean isServerLicense() {
		return serverLicense;
	}

	public int getTotalAvailable() {
		return totalAvailable;
	}

	public int getTotalUsed() {
		return totalUsed;
	}

	public Date getExpiration() {
		return expiration;
	}

	public String getEnforcement() {
		return enforcement;
	}

	public Set<String> getAddonFeatures() {
		return addonFeatures;
	}

	public Map<String, String> getExtendedParameters() {
		return extendedParameters;
	}

	/**
	 * @return when the client issued this state
	 */
	public Date getTimestamp() {
		return timestamp;
	}
}
