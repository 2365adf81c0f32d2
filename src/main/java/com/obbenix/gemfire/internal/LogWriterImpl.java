/*
 * Level filter shared by the log writers. Each call carries a fixed level code and reaches the
 * subclass's put only when that code is at least the writer's threshold. Names and codes sit in
 * two parallel arrays, so levelNameToCode and levelToString translate either way. The enabled
 * checks apply the same comparison without needing a message.
 */
package com.obbenix.gemfire.internal;

import com.obbenix.gemfire.LogWriter;

/**
 * LogWriterImpl is the base of GemFire's LogWriters: it passes on each
 * message whose level code is at or above the writer's level. Level codes
 * rise with severity.
 *
 */
public abstract class LogWriterImpl implements LogWriter {
  public static final int FINE_LEVEL = 500;
  public static final int CONFIG_LEVEL = 700;
  public static final int INFO_LEVEL = 800;
  public static final int WARNING_LEVEL = 900;
  public static final int ERROR_LEVEL = 950;
  public static final int SEVERE_LEVEL = 1000;

  /**
   * The two arrays must keep the same length and order, because each lookup uses an index found in
   * one array to read the other.
   */
  private static final String[] LEVEL_NAMES = {"fine", "config", "info", "warning", "error", "severe"};
  private static final int[] LEVEL_CODES = {FINE_LEVEL, CONFIG_LEVEL, INFO_LEVEL, WARNING_LEVEL, ERROR_LEVEL, SEVERE_LEVEL};

  /** the lowest level code that this writer passes on */
  private final int level;

  protected LogWriterImpl(final int level) {
    this.level = level;
  }

  /**
   * @param levelName a level name such as "info", in any case
   * @return the level code of that name
   * @throws IllegalArgumentException if no level has that name
   */
  public static int levelNameToCode(String levelName) {
    // The match ignores case, so "WARNING" gives 900. An unknown name throws instead of falling
    // back, which leaves any default to the caller.
    for (int i = 0; i < LEVEL_NAMES.length; i++) {
      if (LEVEL_NAMES[i].equalsIgnoreCase(levelName)) {
        return LEVEL_CODES[i];
      }
    }
    throw new IllegalArgumentException("Unknown log level \"" + levelName + "\"");
  }

  /**
   * @return the name of the level code, or the code itself if it has no name
   */
  public static String levelToString(int levelCode) {
    for (int i = 0; i < LEVEL_CODES.length; i++) {
      if (LEVEL_CODES[i] == levelCode) {
        return LEVEL_NAMES[i];
      }
    }
    // A code with no name, such as 850, comes back as "850" and is printed that way in the
    // bracketed prefix.
    return String.valueOf(levelCode);
  }

  /**
   * Writes a message that has passed this writer's level.
   */
  protected abstract void put(int levelCode, String msg, Throwable ex);

  public void log(int levelCode, String msg) {
    log(levelCode, msg, null);
  }

  private void log(int levelCode, String msg, Throwable ex) {
    // A writer at 800 drops fine (500) and passes warning (900). The test is inclusive, so info
    // itself passes.
    if (levelCode >= this.level) {
      put(levelCode, msg, ex);
    }
  }

  public boolean fineEnabled() {
    return FINE_LEVEL >= this.level;
  }

  public boolean configEnabled() {
    return CONFIG_LEVEL >= this.level;
  }

  public void fine(String msg) {
    log(FINE_LEVEL, msg, null);
  }

  public void fine(String msg, Throwable ex) {
    log(FINE_LEVEL, msg, ex);
  }

  public void info(String msg) {
    log(INFO_LEVEL, msg, null);
  }

  public void info(String msg, Throwable ex) {
    log(INFO_LEVEL, msg, ex);
  }

  public void warning(String msg, Throwable ex) {
    log(WARNING_LEVEL, msg, ex);
  }

  public void error(String msg, Throwable ex) {
    log(ERROR_LEVEL, msg, ex);
  }
}
