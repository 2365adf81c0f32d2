/*
 * Checked, message-only base exception of the licensing client.
 */
package com.velrerix.vfabric.licensing.client;

/**
 * LicenseException is thrown by the licensing client when it can't answer
 * what it was asked.
 */
public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
