/*
 * Holds the one setting licensing reads, the license server timeout in milliseconds, together with
 * the defaults for it and for the working directory.
 */
package com.obbenix.gemfire.distributed.internal;

import com.obbenix.gemfire.internal.licensing.LicenseChecker;

import java.io.File;

/**
 * DistributionConfig holds the configuration of a distributed system that
 * licensing reads.
 *
 */
public class DistributionConfig {
  /** the license-working-dir used when none is configured */
  public static final File DEFAULT_LICENSE_WORKING_DIR = LicenseChecker.determineLicenseWorkingDir();
  /** the default license-server-timeout, in milliseconds */
  public static final int DEFAULT_LICENSE_SERVER_TIMEOUT = 10000;

  /**
   * Set once and never changed. determineLicenseServerTimeout falls back to 10000 only when the
   * whole config is null, so a 0 here is passed on as is.
   */
  private final int licenseServerTimeout;

  /**
   * @param licenseServerTimeout the license-server-timeout in milliseconds
   */
  public DistributionConfig(final int licenseServerTimeout) {
    this.licenseServerTimeout = licenseServerTimeout;
  }

  /**
   * @return how long to wait for the vFabric License Server, in milliseconds
   */
  public int getLicenseServerTimeout() {
    return this.licenseServerTimeout;
  }
}
