/*
 * Prints each passing message to standard output as a bracketed level name followed by the text,
 * then any Throwable's stack trace.
 */
package com.obbenix.gemfire.internal;

/**
 * PureLogWriter prints each message that passes its level to standard output.
 *
 */
public class PureLogWriter extends LogWriterImpl {

  /**
   * @param level the lowest level code to print: 0 prints all,
   *    Integer.MAX_VALUE prints nothing
   */
  public PureLogWriter(final int level) {
    super(level);
  }

  @Override
  protected void put(int levelCode, String msg, Throwable ex) {
    System.out.println("[" + levelToString(levelCode) + "] " + msg);
    if (ex != null) {
      ex.printStackTrace(System.out);
    }
  }
}
