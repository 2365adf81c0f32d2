/*
 * Single shared loader that resolves names with Class.forName. A name given at run time is
 * therefore found through the loader that defined this class.
 */
package com.obbenix.gemfire.internal;

/**
 * ClassPathLoader loads classes that are named at run time, such as a
 * replacement LicenseEngine, from the class path.
 *
 */
public class ClassPathLoader {
  private static final ClassPathLoader latest = new ClassPathLoader();

  /**
   * @return the ClassPathLoader to use now
   */
  public static ClassPathLoader getLatest() {
    return latest;
  }

  public Class<?> forName(String className) throws ClassNotFoundException {
    return Class.forName(className);
  }
}
