/*
 * Callbacks for license acquisition and release, a failed serial number, and the outcome of the
 * peer, client, bridge, WAN and unlimited-client checks.
 */
package com.obbenix.gemfire.internal.licensing;

/**
 * LicenseListener is implemented to receive notifications of events on
 * the LicenseChecker.
 *
 */
public interface LicenseListener {
  public void acquiredLicense();
  public void releasedLicense();
  public void serialNumberFailed(String serialNumber);
  /**
   * Receives the pass or fail result together with both counts.
   */
  public void checkedPeerLimit(boolean withinLimit, int peerCount, int peerLimit);
  public void checkedBridgeEnabled(boolean enabled);
  public void checkedUnlimitedClients(boolean unlimited);
  public void checkedWanEnabled(boolean enabled);
  public void checkedClientLimit(boolean withinLimit, int clientCount, int clientLimit);
}
