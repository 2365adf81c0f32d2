/*
 * Each constant carries an id, a short name and a long name. The engine sends the id to the
 * licensing client, and the id prefixes the hidden file, as in "vf.gf.dmn-serial-numbers.txt" for
 * DATA_MANAGEMENT. Rejection messages quote the short name.
 */
package com.obbenix.gemfire.internal.licensing;

/**
 * ComponentType lists the kinds of GemFire component that are licensed. The
 * id names the component to the licensing client and prefixes its hidden
 * serial number file.
 *
 */
public enum ComponentType {
  DATA_MANAGEMENT("vf.gf.dmn", "Data Management Node", "vFabric GemFire Data Management Node"),
  APPLICATION_CACHE("vf.gf.acn", "Application Cache Node", "vFabric GemFire Application Cache Node"),
  SQLFIRE_DATASTORE("vf.sf", "SQLFire Datastore", "vFabric SQLFire Datastore");

  private final String id;
  private final String shortName;
  private final String longName;

  private ComponentType(final String id, final String shortName, final String longName) {
    this.id = id;
    this.shortName = shortName;
    this.longName = longName;
  }

  public String getId() {
    return this.id;
  }

  public String getShortName() {
    return this.shortName;
  }

  public String getLongName() {
    return this.longName;
  }
}
