package com.att.infra.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.att.infra.logger.AndroidLogLevel;
import com.att.infra.logger.FileLogger;
import com.att.infra.logger.LogCatBuffer;
import com.att.infra.logger.LogCatConstants;
import com.att.infra.logger.LogCatFormat;
import com.att.infra.logger.LoggerBase;
import com.att.infra.logger.SystemLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FOR IMPLEMENTERS
 * 
 * Static helper class for easy logging. Allows changing logging functionality
 * without changing the logging statements.
 * 
 * This logger is based on and heavily relies on {@link LoggerBase}
 * 
 * The ability to modify the output syntax is available via the
 * {@link #setInvocationPrefixSyntax(String)} command. Keywords are replaced in
 * the 'prefix' string by various formatting items. Please see the static
 * variables in this class ending in '_PREFIX' for the complete list of keywords
 * and their usages
 * 
 */
public final class LogWrapper implements LogCatConstants {

	private static final String TAG = LogWrapper.class.getSimpleName();

	/**
	 * The values 2 to 7 match the android.util.Log priority constants, which isLoggable(String,
	 * AndroidLogLevel) relies on.
	 */
	public static final AndroidLogLevel VERBOSE = new AndroidLogLevel("V",
			2);
	public static final AndroidLogLevel DEBUG = new AndroidLogLevel("D",
			3);
	public static final AndroidLogLevel INFO = new AndroidLogLevel("I",
			4);
	public static final AndroidLogLevel WARN = new AndroidLogLevel("W",
			5);
	public static final AndroidLogLevel ERROR = new AndroidLogLevel("E",
			6);
	public static final AndroidLogLevel ASSERT = new AndroidLogLevel("A",
			7);

	private static final String FLOW_PREFIX = "### ";

	private static AndroidLogLevel mMinLogLevel = VERBOSE;
	private static AndroidLogLevel mMaxLogLevel = ASSERT; // Max print for now

	/** All loggers supplied to system */
	private static LoggerBase[] mLoggers = new LoggerBase[] { SystemLogger
			.getInstance() };

	/**
	 * Add a FileLogger to the Logger chain
	 * 
	 * @param context
	 * @throws IOException
	 */
	public static final void addFileLogger(Context context) throws IOException {
		FileLogger fb = new FileLogger(context);
		// If init throws, the logger is never added.
		fb.init();
		addLogger(fb);
	}

	/**
	 * Adds the logger.
	 * 
	 * @param loggerToAdd
	 *            The new logging instance
	 * @return {@code true} If the logger has been added successfully,
	 *         {@code false} otherwise. If a logger of the same type exists,
	 *         this method will return false and the logger will NOT be added
	 */
	public static final boolean addLogger(LoggerBase loggerToAdd) {
		boolean success = false;
		// Duplicates are matched by exact class, so a subclass of an existing logger type can
		// still be added.
		if (LogWrapper.getLoggerInstance(loggerToAdd.getClass()) != null) {
			LogWrapper
					.w(TAG,
							"Cannot have two Loggers of the same type!!!! "
									+ loggerToAdd.getClass().getName());
		} else {
			// The array is replaced rather than resized, so it always holds every registered
			// logger with the newest last.
			LoggerBase[] newLoggers = new LoggerBase[mLoggers.length + 1];
			System.arraycopy(mLoggers, 0, newLoggers, 0, mLoggers.length);
			newLoggers[newLoggers.length - 1] = loggerToAdd;
			mLoggers = newLoggers;
			// This message already reaches the new logger.
			LogWrapper.d(TAG,
					"Added Logger of type: " + loggerToAdd.getClass().getSimpleName());
			success = true;
		}
		return success;
	}

	private static String attachPrefix(String message) {
		String out = "";
		try {
			final Thread currThread = Thread.currentThread();
			// Index 5 assumes the exact call chain caller, then a level method (d, e, flow, …),
			// then log, then attachPrefix. Calling log directly or adding another wrapper layer
			// shifts which frame is reported. A shorter stack throws, which the catch below
			// absorbs.
			final StackTraceElement callingStack = currThread.getStackTrace()[5];

			String clsName = callingStack.getClassName();

			// Strip the package (and outer classes of nested classes)
			int idx = clsName.lastIndexOf("$", clsName.length() - 1);
			if (idx == -1) {
				idx = clsName.length() - 1;
			} else {
				idx++;
			}
			// Only the package is cut off. For example, "com.a.Outer$Inner" gives "Outer$Inner"
			// and "com.a.Plain" gives "Plain".
			clsName = clsName.substring(clsName.lastIndexOf(".", idx) + 1);

			final String id = currThread.getName();
			String fileName = callingStack.getFileName();
			final int lineNumber = callingStack.getLineNumber();
			final String methodName = callingStack.getMethodName();

			// Syntax enabled, so use it
			if (mInvocationPrefix != null) {
				// Substitute with actual fields
				out = mInvocationPrefix
						.replace(CLASS_NAME_PREFIX, clsName)
						.replace(METHOD_NAME_PREFIX, methodName)
						.replace(FILE_NAME_PREFIX, fileName)
						.replace(LINE_NUMBER_PREFIX, lineNumber + "")
						.replace(THREAD_NAME_PREFIX, id)
						.replace(MESSAGE_BODY, message);
			} else {
				// Only this built-in format appends a newline; templates do not.
				out = "[" + clsName + "." + methodName + "(" + lineNumber
						+ ")] " + message + '\n';
			}
		} catch (Exception e) {
			// On any failure the original message is passed on without a prefix.
			out = String.valueOf(message);
			Log.e("LogWrapper(logPrefix)",
					"Exception occurred while building log message prefix", e);
		}

		return out;
	}

	/**
	 * LOGCAT THIS MIGHT TAKE A WHILE TO RUN PLEASE DO ONLY ON A WORKER THREAD!!
	 * 
	 * @param logDirectory
	 *            The parent directory where all logcat files will be collected
	 * @param numLogLine
	 *            The number of log lines to collect
	 * @param outputFormat
	 *            The output format of the logs from LogCat
	 * @param logBuffersToCollect
	 *            Logcat buffers to collect
	 */
	public static final void collectSystemLogs(String logDirectory,
			int numLogLine, LogCatFormat outputFormat,
			LogCatBuffer...logBuffersToCollect) {
		// Each buffer is written to its own "Logcat-<buffer>.log" file, which is overwritten on
		// every call. An IOException for one buffer is logged and the loop goes on with the next.
		for (LogCatBuffer curBuffer : logBuffersToCollect) {
			// Resetting the buffer
			StringBuffer logContents = new StringBuffer();

			FileOutputStream fos = null;

			try {
				List<String> intermediate = new ArrayList<String>();
				intermediate.add("logcat");
				intermediate.add("-b");
				intermediate.add(curBuffer.getBufferName());

				// Builds "logcat -b <buffer> -t <numLogLine> -v <format> *:V".
				String[] logOpts = {
						"-t",
						// show most recent
						String.valueOf(numLogLine),
						// number of lines
						"-v",
						// output format option
						outputFormat.getFormatName(),
						// output format
						"*:V" // all tags, verbose
				};

				List<String> tmp1 = new ArrayList<String>(Arrays.asList(logOpts));
				int idx = tmp1.indexOf("-t");
				if (idx > -1 && idx < tmp1.size()) {
					// Below FROYO, numLogLine is ignored and the whole log is dumped.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						// Below API level 8, dump the whole log instead of "-t"
						tmp1.remove(idx + 1);
						tmp1.remove(idx);
						tmp1.add("-d");
					}
				}
				intermediate.addAll(tmp1);

				Process process = null;
				try {
					process = Runtime.getRuntime().exec(
							intermediate.toArray(new String[intermediate
									.size()]));
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));
					String line = "";
					// The output is read to the end before the process is destroyed in the finally
					// block.
					while ((line = bufferedReader.readLine()) != null) {
						logContents.append(line + "\n");
					}

				} finally {
					if (process != null) {
						process.destroy();
					}
				}

				LogWrapper.d("COLLECTING LOGS",
						"Retrieving logcat output...");

				final String logContentsStr = logContents.toString();
				File logCatOutput = new File(logDirectory, "Logcat-"
						+ curBuffer.getBufferName() + ".log");

				FileUtils.createPathToFile(logCatOutput);

				fos = new FileOutputStream(logCatOutput);
				ByteArrayInputStream bais = new ByteArrayInputStream(
						logContentsStr.getBytes());

				FileUtils.copyStream(bais, fos);

			} catch (IOException err) {
				LogWrapper.d("COLLECTING LOGS",
						"Error collecting logs", err);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						LogWrapper.d("COLLECTING LOGS",
								"Error closing logcat system log file", e);
					}
				}
			}
		}
	}

	public static void d(String tag, String msg) {
		log(tag, msg, DEBUG, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		log(tag, msg, DEBUG, tr);
	}

	/**
	 * A call like d(tag, "text") binds to the two-argument overload, and d(tag, msg, throwable)
	 * binds to the Throwable overload, so only explicit extra arguments reach String.format.
	 */
	public static void d(String tag, String format, Object...args) {
		log(tag, String.format(format, args), DEBUG, null);
	}

	public static void d(String tag, Throwable tr) {
		log(tag, "", DEBUG, tr);
	}

	public static void e(String tag, String msg) {
		log(tag, msg, ERROR, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(tag, msg, ERROR, tr);
	}

	public static void e(String tag, String format, Object...args) {
		log(tag, String.format(format, args), ERROR, null);
	}

	public static void e(String tag, Throwable tr) {
		log(tag, "", ERROR, tr);
	}

	public static void flow(String tag, String msg) {
		// "### " goes in front of msg before attachPrefix runs, so the location prefix ends up
		// ahead of it.
		log(tag, FLOW_PREFIX + msg, INFO, null);
	}

	@SuppressWarnings("unchecked")
	private static <LoggerType extends LoggerBase> LoggerType getLoggerInstance(
			Class<LoggerType> loggerClass) {
		LoggerType loggerInstance = null;
		for (int i = 0; i < mLoggers.length; i++) {
			if (mLoggers[i].getClass() == loggerClass) {
				loggerInstance = (LoggerType) mLoggers[i];
				break;
			}
		}
		return loggerInstance;
	}

	/**
	 * Retrieves the desired logger instance or throws an exception if unable to
	 * find it
	 * 
	 * @param loggerClass
	 * @return
	 * @exception Exception
	 *                . A generic exception is thrown to allow loggers to throw
	 *                any type of exception
	 */
	@SuppressWarnings("unchecked")
	public static <LoggerType extends LoggerBase> LoggerType getLoggerInstanceOrThrowException(
			Class<LoggerType> loggerClass) throws Exception {
		// Returns the logger whose class is exactly loggerClass; subclasses do not match.
		LoggerType logger = getLoggerInstance(loggerClass);
		if (logger == null) {
			throw new Exception("Logger of type '" + loggerClass.getName()
					+ "' was not found");
		}
		return logger;
	}

	public static AndroidLogLevel getMinLogLevel() {
		return mMinLogLevel;
	}

	public static String getStackTraceString(Throwable tr) {
		String stackTrace = "";
		// A null throwable gives an empty string.
		if (tr == null) {
			stackTrace = "";
		} else {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			tr.printStackTrace(pw);
			stackTrace = sw.toString();
		}
		return stackTrace;
	}

	/**
	 * Returns an appropriate tag string based on the passed class parameter
	 * 
	 * @param cls
	 * @return
	 */
	public static <T> String getTag(Class<T> cls) {
		return cls.getSimpleName();
	}

	public static void i(String tag, String msg) {
		LogWrapper.log(tag, msg, INFO, null);
	}

	public static void i(String tag, String msg, Throwable tr) {
		LogWrapper.log(tag, msg, INFO, tr);
	}

	public static void i(String tag, String format, Object...args) {
		LogWrapper.log(tag, String.format(format, args), INFO, null);
	}

	public static void i(String tag, Throwable tr) {
		log(tag, "", INFO, tr);
	}

	public static boolean isLoggable(String tag, int level) {
		return Log.isLoggable(tag, level);
	}

	public static boolean isLoggable(String tag, AndroidLogLevel level) {
		return isLoggable(tag, level.getValue());
	}

	public static void log(String tag, String msg, AndroidLogLevel level,
			Throwable tr) {
		// Entries below the minimum are dropped. Entries above mMaxLogLevel are still distributed,
		// but without a prefix.
		if (level.getValue() < mMinLogLevel.getValue()) {
			// Check min condition
			return;
		}

		if (level.getValue() <= mMaxLogLevel.getValue()) {
			// Inject the correct prefix if it's in bounds
			msg = attachPrefix(msg);
		}

		// Send out the logging
		logDistribute(tag, msg, level, tr);

	}

	private static void logDistribute(String tag, String msg,
			AndroidLogLevel level, Throwable tr) {
		for (int i = 0; i < mLoggers.length; i++) {
			mLoggers[i].logEntry(tag, msg, level, tr);
		}
	}

	public static final void printStackTrace(String tag, String methodCall,
			int LOG_LEVEL) {
		try {
			// The exception is thrown only to capture the current stack as the Throwable that is
			// logged.
			throw new Exception();
		} catch (Exception e) {
			LogWrapper.log(tag, "Thread: [" + Thread.currentThread().getName()
					+ "] - " + methodCall,
					AndroidLogLevel.getLogLevelFor(LOG_LEVEL), e);
		}
	}

	/**
	 * Sets the syntax of the prefix string. Parts may be dynamic.<br>
	 * 
	 * Accepts Class, Method, Line Number, Thread, Message & File arguments. <br>
	 * 
	 * Please use the pre-defined strings Example for prefixSyntax:
	 * {@code {@link #CLASS_NAME_PREFIX} @ {@link #METHOD_NAME_PREFIX} }
	 * 
	 * @param prefixSyntax
	 */
	public static final void setInvocationPrefixSyntax(String prefixSyntax) {
		// Passing null restores the built-in "[Class.method(line)] message" format.
		LogWrapper.mInvocationPrefix = prefixSyntax;
	}

	public static void setMinLogLevel(AndroidLogLevel minimumLevel) {
		mMinLogLevel = minimumLevel;
	}

	public static void v(String tag, String msg) {
		log(tag, msg, VERBOSE, null);
	}

	public static void v(String tag, String msg, Throwable tr) {
		log(tag, msg, VERBOSE, tr);
	}

	public static void v(String tag, String format, Object...args) {
		log(tag, String.format(format, args), VERBOSE, null);
	}

	public static void v(String tag, Throwable tr) {
		log(tag, "", VERBOSE, tr);
	}

	public static void w(String tag, String msg) {
		log(tag, msg, WARN, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		log(tag, msg, WARN, tr);
	}

	public static void w(String tag, String format, Object...args) {
		log(tag, String.format(format, args), WARN, null);
	}

	public static void w(String tag, Throwable tr) {
		log(tag, "", WARN, tr);
	}

	public static void wtf(String tag, String msg) {
		log(tag, msg, ASSERT, null);
	}

	public static void wtf(String tag, String msg, Throwable tr) {
		log(tag, msg, ASSERT, tr);
	}

	public static void wtf(String tag, Throwable tr) {
		log(tag, "", ASSERT, tr);
	}

	public static final String FILE_NAME_PREFIX = "${file}";
	public static final String LINE_NUMBER_PREFIX = "${line}";
	public static final String METHOD_NAME_PREFIX = "${method}";
	public static final String CLASS_NAME_PREFIX = "${class}";
	public static final String THREAD_NAME_PREFIX = "${thread}";
	public static final String MESSAGE_BODY = "${message}";

	public static final String DEFAULT_PREFIX_SYNTAX = "["
			+ CLASS_NAME_PREFIX + "@" + METHOD_NAME_PREFIX + "("
			+ LINE_NUMBER_PREFIX + ")] " + MESSAGE_BODY;

	private static String mInvocationPrefix;

	private LogWrapper() {
		// No construction allowed
	}
}
