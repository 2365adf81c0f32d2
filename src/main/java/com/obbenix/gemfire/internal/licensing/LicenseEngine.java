/*
 * Declares what a licensing implementation must offer: acquiring and releasing a license, reading
 * its quantity, serial number, dates, host token and upgrades, reporting expired, evaluation or
 * server status, and shutdown.
 */
package com.obbenix.gemfire.internal.licensing;

import java.util.Date;

/**
 * LicenseEngine is the abstract interface to the licensing implementation.
 *
 */
public interface LicenseEngine {
  public void acquireLicense();
  public void releaseLicense();
  
  public boolean acquiredLicense();
  public boolean includesUpgrade(UpgradeType featureId);
  public int getQuantity();
  public String getSerialNumber();
  public Date getExpiration();
  public Date getTimestamp();
  public String getHostToken();
  public boolean isExpired();
  public boolean isDefaultEvaluation();
  public boolean isServerLicense();
  public void shutdown();
  public int getLicenseServerTimeout();
  public boolean acquiredManagedLicenses();
  /**
   * Managed licenses are keyed by an arbitrary licensee object, released through
   * releaseManagedLicense.
   */
  public void acquireManagedLicense(Object licensee);
  public void releaseManagedLicense(Object licensee);
}
