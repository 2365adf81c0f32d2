package com.obbenix.gemfire.internal.licensing;

import com.obbenix.gemfire.LogWriter;
import com.velrerix.vfabric.licensing.log.LogFactory;
import com.velrerix.vfabric.licensing.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is implementation of the LogFactory interface to allow the 
 * licensing client's debug output to be redirected to a GemFire 
 * LogWriter implementation.
 *
 */
public class LogWriterAdapter implements LogFactory {
  
  /**
   * Prepended to every message forwarded to the LogWriter.
   */
  static final String PREFIX = "Licensing Client: ";
  
  // These text strings are looked for in the debug output and policies are 
  // applied if found.
  static final String CLIENT_1_1_CPUINFO_WARNING = 
        "Could not open cpuinfo file /proc/cpuinfo";
  static final String CLIENT_1_2_CPUINFO_WARNING = 
        "No cpuinfo file, cannot get cpu/core info on";
  static final String CLIENT_1_2_CPU_COUNT_WARNING =
        "Could not calculate cpu count on non-windows, non-linux system";

  /**
   * NONE forwards the message unchanged at the level it was logged.
   */
  enum FILTER { SUPPRESS, DEMOTE, NONE }
  
  // Summary of what to do with debug from the licensing client.  These actions
  // are taken on the basis of a substring match of the debug message.  
  // Currently only the following actions are supported:
  //    SUPPRESS - suppress the debug message completely
  //    DEMOTE - treat this as debug 
  static final Map<String, FILTER> FILTERS = new HashMap<String, FILTER>();

  static { 
    FILTERS.put(CLIENT_1_1_CPUINFO_WARNING, FILTER.DEMOTE);
    FILTERS.put(CLIENT_1_2_CPUINFO_WARNING, FILTER.DEMOTE);
    FILTERS.put(CLIENT_1_2_CPU_COUNT_WARNING, FILTER.DEMOTE);
  }

  /** Static instance of the factory */
  private static final LogWriterAdapter instance = new LogWriterAdapter();

  /** Instance of the LogWriter to direct the output to */
  volatile LogWriter logWriter;  
  
  /** Client verbose flag */
  volatile boolean verbose;

  /** 
   * Return the unique LogWriterAdapter, setting the LogWriter and verbose
   * flag to the values provided.
   * @param logWriter instance of LogWriter to direct license client output to.
   * @param verbose flag indicating whether debug output has been turned on.
   * @return instance of the LogWriterAdapter
   */
  synchronized static LogWriterAdapter getLogWriterAdapter(final LogWriter logWriter, final boolean verbose) {
    // Overwrites the shared writer and flag, so the last caller wins for every AdapterLogger,
    // including ones handed out earlier; they read these fields on each call.
    instance.logWriter = logWriter;
    instance.verbose = verbose;
    return instance;
  }

  /** 
   * Clears the state of the unique LogWriterAdapter to prevent logging
   * more or accidentally holding on to a LogWriter. 
   */
  synchronized static void shutdown() {
    // After this, every level drops its output because the writer is null.
    instance.logWriter = null;
    instance.verbose = false;
  }

  /**
   * Get the static LogWriterAdapter instance.
   * @return the only instance of LogWriterAdapter that should ever exist.
   */
  synchronized static LogWriterAdapter getLogWriterAdapter() {
    return instance;
  }

  /** 
   * Private constructor enforces singleton pattern.
   */
  private LogWriterAdapter() {}
  
  /**
   * Get the instance of the LogWriter to redirect the output to.  Could be null.
   */
  private LogWriter getLogWriter() {
    return this.logWriter;
  }
    
  /**
   * From LogFactory interface.
   * @see com.velrerix.vfabric.licensing.log.LogFactory#getLogger(java.lang.Class)
   */
  @Override
  public Logger getLogger(Class<?> c) {
    // A new logger per call, but all of them share this singleton's writer and flag; the class
    // argument is ignored.
    return new AdapterLogger();
  }
  
  /**
   * Apply the filter rules to a message from the client. 
   * @param msg the debug output to apply filters to.
   */
  static FILTER filter(String msg) {
    if (msg == null) return FILTER.NONE;
    Iterator<String> iter = FILTERS.keySet().iterator();
    while (iter.hasNext()) {
      String key = iter.next();
      // A match in either direction counts: the message may contain the key or be part of it.
      if (msg.contains(key) || key.contains(msg)) {
        return FILTERS.get(key);
      }
    }
    return FILTER.NONE;
  }
  
  class AdapterLogger extends Logger {

    /**
     * Send output to logWriter debug level.
     * @param message
     */
    @Override
    public void debug(Object ... message) {
      // Debug output appears only when verbose is set.
      if (!LogWriterAdapter.this.verbose) return;
      // Read once into a local so that a concurrent shutdown() cannot null it between the check
      // and the write.
      final LogWriter logWriter = LogWriterAdapter.this.getLogWriter();
      if (logWriter == null) return;
      StringBuilder msgBuilder = new StringBuilder(LogWriterAdapter.PREFIX);
      Throwable throwable = null;
      for (Object msg : message) {
        if (msg instanceof String) {
          // SUPPRESS drops the whole call, not just this piece. There is no DEMOTE case here, so
          // demoted text is still appended and logged at fine.
          switch (LogWriterAdapter.filter((String)msg)) {
            case SUPPRESS: 
              return;
            default: 
              msgBuilder.append(msg);
          }
        } else if (msg instanceof Throwable) {
          // Throwables are passed separately to the writer; if several are given, the last one is
          // used.
          throwable = (Throwable)msg;
        }
      }
      logWriter.fine(msgBuilder.toString(), throwable);
    }

    /**
     * Send output to logWriter info level.
     * @param message
     */
    @Override
    public void info(Object ... message) {
      // Info is also gated on verbose, like debug.
      if (!LogWriterAdapter.this.verbose) return;
      final LogWriter logWriter = LogWriterAdapter.this.getLogWriter();
      if (logWriter == null) return;
      StringBuilder msgBuilder = new StringBuilder(LogWriterAdapter.PREFIX);
      Throwable throwable = null;
      for (Object msg : message) {
        if (msg instanceof String) {
          switch (LogWriterAdapter.filter((String)msg)) {
            case SUPPRESS: 
              return;
            case DEMOTE:
              // Re-sends the entire original argument array, not just the matching piece, at debug
              // level.
              debug(message);
              return;
            default:
              msgBuilder.append(msg);
          }
        } else if (msg instanceof Throwable) {
          msgBuilder.append(": ").append(msg);
        }
      }
      logWriter.info(msgBuilder.toString(), throwable);
    }

    /**
     * Send output to logWriter warning level.
     * @param message
     */
    @Override
    public void warn(Object ... message) {
      // Warnings are logged regardless of verbose, but a DEMOTE match sends the message to debug,
      // which drops it when verbose is false.
      final LogWriter logWriter = LogWriterAdapter.this.getLogWriter();
      if (logWriter == null) return;
      StringBuilder msgBuilder = new StringBuilder(LogWriterAdapter.PREFIX);
      Throwable throwable = null;
      for (Object msg : message) {
        if (msg instanceof String) {
          switch (LogWriterAdapter.filter((String)msg)) {
            case SUPPRESS: 
              return;
            case DEMOTE:
              debug(message);
              return;
            default:
              msgBuilder.append(msg);
          }
        } else if (msg instanceof Throwable) {
          msgBuilder.append(": ").append(msg);
        }
      }
      logWriter.warning(msgBuilder.toString(), throwable);
    }

    /**
     * Send output to logWriter error level.
     * @param message
     */
    @Override
    public void error(Object ... message) {
      // Errors, like warnings, are not gated on verbose; demoted errors are visible only when
      // verbose is set.
      final LogWriter logWriter = LogWriterAdapter.this.getLogWriter();
      if (logWriter == null) return;
      StringBuilder msgBuilder = new StringBuilder(LogWriterAdapter.PREFIX);
      Throwable throwable = null;
      for (Object msg : message) {
        if (msg instanceof String) {
          switch (LogWriterAdapter.filter((String)msg)) {
            case SUPPRESS: 
              return;
            case DEMOTE:
              debug(message);
              return;
            default:
              msgBuilder.append(msg);
          }
        } else if (msg instanceof Throwable) {
          msgBuilder.append(": ").append(msg);
        }
      }
      logWriter.error(msgBuilder.toString(), throwable);
    }
  }
}
