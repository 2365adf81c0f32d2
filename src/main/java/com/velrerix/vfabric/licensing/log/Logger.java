package com.velrerix.vfabric.licensing.log;

/**
 * The licensing client's Logger. Each call goes to a Logger of the LogFactory
 * installed at the time of the call, so a class that took its Logger before
 * the factory was installed logs through it too; with no factory, nothing is
 * logged. A LogFactory's own Loggers override all four levels.
 */
public class Logger {
	/**
	 * Volatile, so a factory installed on one thread is seen by Loggers on other threads without
	 * locking.
	 */
	private static volatile LogFactory logFactory;

	private final Class<?> loggingClass;

	public static Logger getLogger(Class<?> c) {
		return new Logger(c);
	}

	/**
	 * Installs the factory that all Loggers log through; null stops logging.
	 */
	public static void setLogFactory(LogFactory factory) {
		logFactory = factory;
	}

	/**
	 * A factory's own Loggers use this constructor and have no logging class. The class comment
	 * requires them to override all four levels.
	 */
	protected Logger() {
		this(null);
	}

	private Logger(Class<?> c) {
		this.loggingClass = c;
	}

	private Logger target() {
		// The field is read once into a local, so one call uses a single factory even if another
		// thread swaps it. Nothing is cached between calls.
		final LogFactory factory = logFactory;
		return factory == null ? null : factory.getLogger(loggingClass);
	}

	public void debug(Object... message) {
		final Logger target = target();
		if (target != null) target.debug(message);
	}

	public void info(Object... message) {
		final Logger target = target();
		if (target != null) target.info(message);
	}

	public void warn(Object... message) {
		final Logger target = target();
		if (target != null) target.warn(message);
	}

	public void error(Object... message) {
		final Logger target = target();
		if (target != null) target.error(message);
	}
}
