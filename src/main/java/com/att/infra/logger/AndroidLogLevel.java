package com.att.infra.logger;

/**
 * A priority of the Android log (android.util.Log.VERBOSE .. ASSERT) with its one-letter name.
 */
public class AndroidLogLevel {

	private static final String[] NAMES = { "V", "D", "I", "W", "E", "A" };

	private final String name;
	private final int value;

	public AndroidLogLevel(String name, int value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the android.util.Log priority of this level
	 */
	public int getValue() {
		return value;
	}

	/**
	 * @return the level of an android.util.Log priority; a priority out of range gives the
	 *         nearest level
	 */
	public static AndroidLogLevel getLogLevelFor(int androidLogPriority) {
		int priority = Math.max(android.util.Log.VERBOSE, Math.min(android.util.Log.ASSERT, androidLogPriority));
		return new AndroidLogLevel(NAMES[priority - android.util.Log.VERBOSE], priority);
	}

	@Override
	public String toString() {
		return name;
	}
}
