/*
 * Each upgrade pairs a display name with an identifier string; two constants share the name
 * "Global WAN Upgrade" and differ only in id.
 */
package com.obbenix.gemfire.internal.licensing;

/**
 * UpgradeType lists the valid optional upgrades.
 *
 */
public enum UpgradeType {

  UNLIMITED_CLIENT("Unlimited Client Upgrade", "vf.gf.unlimited-client"), 
  GLOBAL_WAN("Global WAN Upgrade", "vf.gf.global-wan"),
  SQLF_ENTERPRISE("SQLFire Enterprise", "vf.sf.enterprise"),
  SQLF_GLOBAL_WAN("Global WAN Upgrade", "vf.sf.global-wan");
  
  private final String name;
  private final String id;
  
  private UpgradeType(final String name, final String id) {
    this.name = name;
    this.id = id;
  }
  
  public String getName() {
    return this.name;
  }
  
  /**
   * Use the id, not the name, to tell upgrades apart.
   */
  public String getId() {
    return this.id;
  }
}
