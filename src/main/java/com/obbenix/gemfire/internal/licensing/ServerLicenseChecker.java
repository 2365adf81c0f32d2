/*
 * Subclass of CacheLicenseChecker that adds no behaviour and only supplies constructor defaults
 * for the component type and peer limiter.
 */
package com.obbenix.gemfire.internal.licensing;

import com.obbenix.gemfire.LogWriter;
import com.obbenix.gemfire.distributed.internal.InternalDistributedSystem;

import java.io.File;

/** 
 * ServerLicenseChecker is the Data Management Node implementation of
 * LicenseChecker.
 *
 */
public class ServerLicenseChecker extends CacheLicenseChecker {

  /**
   * Defaults to the DATA_MANAGEMENT component type with no unlicensed peer limiter.
   */
  public ServerLicenseChecker(final InternalDistributedSystem ids, final File writableWorkingDir, final LogWriter logWriter, final String serialNumber) {
    this(ids, writableWorkingDir, logWriter, serialNumber, ComponentType.DATA_MANAGEMENT, null);
  }

  /**
   * Passes every argument unchanged to CacheLicenseChecker; LicenseTester uses this form to check
   * SQLFIRE_DATASTORE.
   */
  public ServerLicenseChecker(final InternalDistributedSystem ids, final File writableWorkingDir, final LogWriter logWriter, final String serialNumber, final ComponentType componentType, final UnlicensedPeerLimiter unlicensedPeerLimiter) {
    super(ids, writableWorkingDir, logWriter, serialNumber, componentType, unlicensedPeerLimiter);
  }
}
