package com.att.infra.logger;

/**
 * A logger of the chain of com.att.infra.utils.LogWrapper: every entry logged is handed to each
 * logger of the chain.
 */
public abstract class LoggerBase {

	protected static final String TAG = "LoggerBase";

	/**
	 * Logs one entry.
	 *
	 * @param tag the tag of the entry
	 * @param message the message
	 * @param level the level
	 * @param tr the throwable logged with the message, or null
	 */
	public abstract void logEntry(String tag, String message, AndroidLogLevel level, Throwable tr);
}
