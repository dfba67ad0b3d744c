/*
 * Sends each log entry to android.util.Log at the priority matching its level, adding the
 * throwable when one is given. One instance is built on the first getInstance call through a
 * nested holder class, which class initialization makes lazy and once-only.
 */
package com.att.infra.logger;

import android.util.Log;

/**
 * The Class SystemLogger.
 */
public class SystemLogger extends LoggerBase {

	/**
	 * Instantiates a new system logger.
	 */
	private SystemLogger() {
	}
	
	/**
	 * The Class SystemLoggerHolder.
	 */
	private static class SystemLoggerHolder {
		
		/** The single instance. */
		public static final SystemLogger instance = new SystemLogger();
	}
	
	/**
	 * Gets the single instance of SystemLogger.
	 * 
	 * @return single instance of SystemLogger
	 */
	public static SystemLogger getInstance() {
		// Touching SystemLoggerHolder here is what constructs the instance, on first use only.
		return SystemLoggerHolder.instance;
	}
	
	/* (non-Javadoc)
	 * @see LoggerBase#logEntry
	 */
	@Override
	public void logEntry(String aTag, String aMessage, AndroidLogLevel aLevel, Throwable aTh) {
		// The level's integer value is matched against Log priority constants, and ASSERT shares
		// the error branch.
		switch (aLevel.getValue()) {
			case android.util.Log.VERBOSE:
				if (aTh == null)
					android.util.Log.v(aTag, aMessage);
				else
					android.util.Log.v(aTag, aMessage, aTh);
				break;
			case android.util.Log.DEBUG:
				if (aTh == null)
					android.util.Log.d(aTag, aMessage);
				else
					android.util.Log.d(aTag, aMessage, aTh);
				break;
			case android.util.Log.INFO:
				if (aTh == null)
					android.util.Log.i(aTag, aMessage);
				else
					android.util.Log.i(aTag, aMessage, aTh);
				break;
			case android.util.Log.WARN:
				if (aTh == null)
					android.util.Log.w(aTag, aMessage);
				else
					android.util.Log.w(aTag, aMessage, aTh);
				break;
			case android.util.Log.ERROR:
			case android.util.Log.ASSERT:
				if (aTh == null)
					android.util.Log.e(aTag, aMessage);
				else
					android.util.Log.e(aTag, aMessage, aTh);
				break;
			// An unmatched value logs two errors under TAG, then still writes the message at info
			// level.
			default:
				android.util.Log.e(TAG, "!!!!!!  ------  SHOULD NEVER GET TO THIS LINE OF CODE  ------  !!!!!!");
				android.util.Log.e(TAG, "Not Supported level: " + aLevel);
				android.util.Log.i(aTag, aMessage);
				break;
		}
	}
}
