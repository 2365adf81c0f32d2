/*
 * Resolves the hidden folder under the gemfire.home system property, or under user.dir when that
 * property is unset.
 */
package com.obbenix.gemfire.internal;

import java.io.File;
import java.io.IOException;

/**
 * SystemAdmin finds the folders of this installation.
 *
 */
public class SystemAdmin {
  /** system property naming the installation folder; the current directory if unset */
  public static final String GEMFIRE_HOME_PROPERTY = "gemfire.home";

  /**
   * @return the installation's hidden folder, .hidden in the installation
   *    folder, which holds files such as &lt;component id&gt;-serial-numbers.txt
   */
  public static File getHiddenDir() throws IOException {
    String home = System.getProperty(GEMFIRE_HOME_PROPERTY, System.getProperty("user.dir"));
    // Canonicalizing may throw IOException. The folder does not have to exist.
    return new File(home, ".hidden").getCanonicalFile();
  }
}
