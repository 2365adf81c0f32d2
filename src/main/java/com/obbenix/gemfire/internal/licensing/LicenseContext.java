package com.obbenix.gemfire.internal.licensing;

/**
 * LicenseContext is a singleton holding cached initialization parameters
 * for licensing.
 *
 */
public class LicenseContext {
  /**
   * Null until set() runs and again after clear(); every access goes through the class lock.
   */
  private static LicenseContext licenseContext = null;
  
  private final boolean acquireLicense;
  private final String serialNumber;
  private final ComponentType componentType;
  private final UnlicensedPeerLimiter unlicensedPeerLimiter;
  
  /** 
   * @return the current LicenseContext, or null if uncreated
   */
  public synchronized static LicenseContext get() {
    return licenseContext;
  }
  
  /** 
   * Creates a new LicenseContext for the current VM.
   * 
   * @param acquireLicense
   * @param serialNumber
   * @param componentType
   * @param unlicensedPeerLimiter
   */
  public synchronized static void set(boolean acquireLicense, String serialNumber, ComponentType componentType, UnlicensedPeerLimiter unlicensedPeerLimiter) {
    // Replaces any earlier context outright. Fields are final, so changing one value means calling
    // set() again with all four.
    licenseContext = new LicenseContext(acquireLicense, serialNumber, componentType, unlicensedPeerLimiter);
  }

  /**
   * Clears the current LicenseContext.
   */
  public synchronized static void clear() {
    licenseContext = null;
  }
  
  /**
   * Private so that instances only come from set(), which keeps one current context per VM.
   */
  private LicenseContext(final boolean acquireLicense, final String serialNumber, final ComponentType componentType, final UnlicensedPeerLimiter unlicensedPeerLimiter) {
    this.acquireLicense = acquireLicense;
    this.serialNumber = serialNumber;
    this.componentType = componentType;
    this.unlicensedPeerLimiter = unlicensedPeerLimiter;
  }
  
  /**
   * @return holds acquireLicense parameter passed into LicenseContext constructor
   */
  public boolean getAcquireLicense() {
    return this.acquireLicense;
  }
  
  /**
   * @return holds serialNumber parameter passed into LicenseContext constructor
   */
  public String getSerialNumber() {
    return this.serialNumber;
  }
  
  /**
   * @return holds componentType parameter passed into LicenseContext constructor
   */
  public ComponentType getComponentType() {
    return this.componentType;
  }
  
  /**
   * @return holds unlicensedPeerLimiter parameter passed into LicenseContext constructor
   */
  public UnlicensedPeerLimiter getUnlicensedPeerLimiter() {
    return this.unlicensedPeerLimiter;
  }
}
