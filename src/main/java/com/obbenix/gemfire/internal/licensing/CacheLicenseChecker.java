/*
 * Checker for the application cache component. It hands acquire and release straight to its
 * LicenseEngine.
 */
package com.obbenix.gemfire.internal.licensing;

import com.obbenix.gemfire.LogWriter;
import com.obbenix.gemfire.distributed.internal.InternalDistributedSystem;

import java.io.File;

/** 
 * CacheLicenseChecker is the Application Cache Node implementation of
 * LicenseChecker.
 *
 */
public class CacheLicenseChecker extends LicenseChecker {

  public CacheLicenseChecker(final InternalDistributedSystem ids, final File writableWorkingDir, final LogWriter logWriter, final String serialNumber) {
    // The short form fixes APPLICATION_CACHE and passes a null limiter. The tests build it with a
    // null system and still get the default evaluation serial number.
    this(ids, writableWorkingDir, logWriter, serialNumber, ComponentType.APPLICATION_CACHE, null);
  }

  public CacheLicenseChecker(final InternalDistributedSystem ids, final File writableWorkingDir, final LogWriter logWriter, final String serialNumber, final ComponentType componentType, final UnlicensedPeerLimiter unlicensedPeerLimiter) {
    super(ids, writableWorkingDir, logWriter, serialNumber, componentType, unlicensedPeerLimiter);
  }

  @Override
  void acquireLicense(LicenseEngine le) {
    le.acquireLicense();
  }

  @Override
  void releaseLicense(LicenseEngine le) {
    le.releaseLicense();
  }

  @Override
  public int getQuantity() {
    synchronized(this) {
      // Under the checker's lock, an unlicensed checker reports 0 without asking the engine.
      // Otherwise the engine's count is returned, which is also 0 while the engine has no state.
      return unlicensed() ? 0 : getLicenseEngine().getQuantity();
    }
  }
}
