/*
 * Loads the version from a properties resource beside this class on every call, with nothing
 * cached.
 */
package com.obbenix.gemfire.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * GemFireVersion tells the version of this product, which the build writes
 * into the resource GemFireVersion.properties.
 *
 */
public class GemFireVersion {
  private static final String RESOURCE_NAME = "GemFireVersion.properties";
  private static final String PRODUCT_VERSION = "Product-Version";

  public static String getGemFireVersion() {
    Properties props = new Properties();
    try (InputStream in = GemFireVersion.class.getResourceAsStream(RESOURCE_NAME)) {
      props.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // Returns null when the resource has no Product-Version key. A read error is rethrown as
    // UncheckedIOException.
    return props.getProperty(PRODUCT_VERSION);
  }
}
