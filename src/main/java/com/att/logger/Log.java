package com.att.logger;

import com.att.uinbox.metaswitch.MetaSwitchSettings;

/**
 * Application logger wrapping {@link android.util.Log}. Every message is
 * logged only when {@link #IS_LOGGER_ON} is set.
 */
public class Log {
	/**
	 * Logger OFF
	 */
	public static boolean IS_LOGGER_ON = false;
	/**
	 * Boolean that indicate if application need to debug itself
	 */
	private static final boolean DEBUG = true;

	/**
	 * Not final: the static block appends the version string once at class load, so every named
	 * tag carries it.
	 */
	private static String APP_TAG = "ENCORE";
	static {
		//attach the build context to the logger
		APP_TAG += MetaSwitchSettings.INSTANCE.getVersionString();
	}

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param msg
	 *            hold message to log
	 */
	public static void v(String msg) {
		// The two-argument overload checks the flag again; this check only skips the call.
		if (IS_LOGGER_ON) {
			v(null, msg);
		}
	}

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param tag
	 *            will be added to Applicative Tag
	 * @param msg
	 *            hold message to log
	 */
	public static void v(String tag, String msg) {
		if (IS_LOGGER_ON) {
			// A null tag stays null and prints as "null"; APP_TAG is prefixed only to named tags.
			tag = tag != null ? (APP_TAG + "/" + tag) : tag;
			android.util.Log.v(tag + getCurrentThreadName(), getFullTrace()
					+ msg);
		}
	}

	/**
	 * Send a DEBUG log message.
	 * 
	 * @param msg
	 *            hold message to log
	 */
	public static void d(String msg) {
		if (IS_LOGGER_ON) {
			d(null, msg);
		}
	}

	/**
	 * Send a DEBUG log message.
	 * 
	 * @param tag
	 *            will be added to Applicative Tag
	 * @param msg
	 *            hold message to log
	 */
	public static void d(String tag, String msg) {
		if (IS_LOGGER_ON) {
			tag = tag != null ? (APP_TAG + "/" + tag) : tag;
			android.util.Log.d(tag + getCurrentThreadName(), getFullTrace()
					+ msg);
		}
	}

	/**
	 * Send a production message, logged at INFO level.
	 */
	public static void p(String tag, String msg) {
		if (IS_LOGGER_ON) {
			tag = tag != null ? (APP_TAG + "/" + tag) : tag;
			android.util.Log.i(tag + getCurrentThreadName(), getFullTrace()
					+ msg);
		}
	}

	/**
	 * @return an empty string when <i>DEBUG</i> is enabled. Otherwise the
	 *         current thread ID.
	 * 
	 */
	private static String getCurrentThreadName() {

		// DEBUG is a constant true, so this returns "" and no thread ID is ever added.
		return DEBUG ? "" : String.format("[%s] ["
				+ Thread.currentThread().getId() + "] ");
	}

	/**
	 * Get trace
	 * 
	 * @return an empty string when <i>DEBUG</i> is enabled. Otherwise the
	 *         applicative calls found on the current stack.
	 * 
	 */
	private static String getFullTrace() {

		// Also always "" while DEBUG is true; only infoWithTrace() prints the trace.
		return DEBUG ? "" : prepareFullTrace();
	}

	/**
	 * Prepare full trace.
	 * 
	 * @return String contain the full trace -- the applicative classes calls
	 *         by short class name, method and line number.
	 */
	private static String prepareFullTrace() {

		StringBuilder traceSB = new StringBuilder();
		// Tracks the previous frame's class so consecutive frames of one class share a single
		// prefix.
		String beforeClassName = "";

		String shortClassName = "";

		// Only application classes are traced, the logger itself is skipped
		for (StackTraceElement element : Thread.currentThread()
				.getStackTrace()) {

			shortClassName = element.getClassName();

			if (shortClassName.startsWith("com.att")
					&& !shortClassName.startsWith("com.att.logger")) {

				if (!beforeClassName.equals(shortClassName)) {

					beforeClassName = shortClassName;
					shortClassName = shortClassName.substring(shortClassName
							.lastIndexOf(".") + 1);

					traceSB.append(shortClassName + "::");
				}

				traceSB.append(element.getMethodName()).append("(")
						.append("Line #").append(element.getLineNumber())
						.append(")").append("=>");
			}
		}

		// The trailing newline and four spaces put the message on its own indented line.
		return traceSB.append('\n').append("    ").toString();
	}

	/**
	 * Send a INFO log message.
	 * 
	 * @param msg
	 *            hold message to log
	 */
	public static void i(String msg) {
		if (IS_LOGGER_ON) {
			i(null, msg);
		}
	}

	/**
	 * Send a INFO log message.
	 * 
	 * @param tag
	 *            will be added to Applicative Tag
	 * @param msg
	 *            hold message to log
	 */
	public static void i(String tag, String msg) {
		if (IS_LOGGER_ON) {
			tag = tag != null ? (APP_TAG + "/" + tag) : tag;
			android.util.Log.i(tag + getCurrentThreadName(), getFullTrace()
					+ msg);
		}
	}

	/**
	 * Send a WARNING log message.
	 * 
	 * @param msg
	 *            hold message to log
	 */
	public static void w(String msg) {
		if (IS_LOGGER_ON) {
			w(null, msg);
		}
	}

	/**
	 * Send a WARNING log message.
	 * 
	 * @param tag
	 *            will be added to Applicative Tag
	 * @param msg
	 *            hold message to log
	 */
	public static void w(String tag, String msg) {
		if (IS_LOGGER_ON) {
			tag = tag != null ? (APP_TAG + "/" + tag) : tag;
			android.util.Log.w(tag + getCurrentThreadName(), getFullTrace()
					+ msg);
		}
	}

	/**
	 * Send an ERROR log message.
	 * 
	 * @param msg
	 *            hold message to log
	 */
	public static void e(String msg) {

		if (IS_LOGGER_ON) {
			e(null, msg);
		}
	}

	/**
	 * This function gets {@link String} or {@link Throwable} objects and logs
	 * them with the {@link Log#e} flag. Null objects are skipped.
	 * 
	 * @param tag
	 *            will be added to Applicative Tag
	 * @param msg
	 *            {@link String} or {@link Throwable} objects to log
	 */
	public static void e(String tag, Object... msg) {

		if (IS_LOGGER_ON) {

			if (tag != null) {

				tag = APP_TAG + "/" + tag;
			}

			// Each non-null entry becomes its own log line, in argument order.
			for (Object object : msg) {

				if (object == null) {
					continue;
				}

				if (object instanceof Throwable) {

					// Throwables are logged under the bare APP_TAG, not under the tag passed here.
					e((Throwable) object);
				} else {
					// Non-Throwable entries must be Strings; any other type fails this cast with
					// ClassCastException.
					android.util.Log.e(tag + getCurrentThreadName(),
							getFullTrace() + (String) object);
				}

			}
		}
	}

	/**
	 * This function gets a {@link Throwable} object and logs it with its stack
	 * trace with the {@link Log#e} flag.
	 * 
	 * @param t
	 *            throwable object
	 */
	public static void e(Throwable t) {

		if (IS_LOGGER_ON) {
			// Logged under APP_TAG alone, with no thread name or trace prefix.
			android.util.Log.e(APP_TAG, t.toString() + "-"
					+ android.util.Log.getStackTraceString(t));
		}
	}

	/**
	 * Logs the message at INFO level, always preceded by the full
	 * applicative trace.
	 */
	public static void infoWithTrace(String msg) {
		if (IS_LOGGER_ON) {
			// Calls prepareFullTrace directly, so the trace appears even though DEBUG suppresses
			// it in every other method.
			android.util.Log.i(APP_TAG, prepareFullTrace() + msg);
		}
	}
}
