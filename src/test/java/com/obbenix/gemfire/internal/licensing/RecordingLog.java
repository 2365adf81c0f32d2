/*
 * A LogWriterImpl that keeps each message in memory as a "[level] message" line for tests to
 * search.
 */
package com.obbenix.gemfire.internal.licensing;

import com.obbenix.gemfire.internal.LogWriterImpl;

/** Keeps every message, at every level, as "[level] message" lines. */
class RecordingLog extends LogWriterImpl {
  final StringBuilder text = new StringBuilder();

  RecordingLog() {
    super(0);
  }

  @Override
  protected synchronized void put(int levelCode, String msg, Throwable ex) {
    text.append("[").append(levelToString(levelCode)).append("] ").append(msg).append("\n");
  }

  boolean contains(String part) {
    return text.toString().contains(part);
  }
}
