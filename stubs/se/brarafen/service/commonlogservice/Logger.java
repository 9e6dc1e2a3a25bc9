package se.brarafen.service.commonlogservice;

/**
 * Stand-in for the common log service's Logger: each call goes to the log4j logger named
 * "CATEGORY.class name", so a category's level is set in log4j's configuration.
 */
public class Logger {

	public enum LogCategory {
		ACCESS, SYSTEM
	}

	private final Class<?> clazz;

	private Logger(Class<?> clazz) {
		this.clazz = clazz;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

	private org.apache.log4j.Logger logger(LogCategory category) {
		return org.apache.log4j.Logger.getLogger(category.name() + "." + clazz.getName());
	}

	public boolean isDebugEnabled(LogCategory category) {
		return logger(category).isDebugEnabled();
	}

	public boolean isTraceEnabled(LogCategory category) {
		return logger(category).isTraceEnabled();
	}

	public void debug(LogCategory category, Object message) {
		logger(category).debug(message);
	}

	public void info(LogCategory category, Object message) {
		logger(category).info(message);
	}

	public void error(LogCategory category, Object message, Throwable throwable) {
		logger(category).error(message, throwable);
	}
}
