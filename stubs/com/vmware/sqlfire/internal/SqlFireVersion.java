/*
 * STAND-IN for the SQL datastore's version class, which belongs to that other program and is not
 * to be had here. LicenseTester loads it by name for type=vf.sf and calls loadProperties(); this
 * stand-in has no version properties to load.
 */
package com.vmware.sqlfire.internal;

public class SqlFireVersion {
  public static void loadProperties() {
  }
}
