/*
 * Logging calls that licensing code writes through. fineEnabled and configEnabled let a caller
 * skip building a message that would be dropped anyway.
 */
package com.obbenix.gemfire;

/**
 * LogWriter is what GemFire code logs through: a message at a level, with
 * an optional Throwable.
 *
 */
public interface LogWriter {
  public boolean fineEnabled();
  public boolean configEnabled();
  public void fine(String msg);
  public void fine(String msg, Throwable ex);
  public void info(String msg);
  public void info(String msg, Throwable ex);
  public void warning(String msg, Throwable ex);
  public void error(String msg, Throwable ex);
}
