/*
 * Maps a logging class to the Logger that receives its output. It is asked again on every log
 * call.
 */
package com.velrerix.vfabric.licensing.log;

/**
 * A LogFactory gives the Loggers that the licensing client's output goes to.
 * Install one with Logger.setLogFactory.
 */
public interface LogFactory {
	Logger getLogger(Class<?> c);
}
