package com.att.infra.logger;

import android.content.Context;

import com.att.infra.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger of the chain that appends each entry to a log file in the application's files
 * directory (logs/encore.log).
 */
public class FileLogger extends LoggerBase {

	private static final String LOG_DIRECTORY = "logs";
	private static final String LOG_FILE_NAME = "encore.log";

	private final Context context;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
	private PrintWriter writer;

	public FileLogger(Context context) {
		this.context = context;
	}

	/**
	 * Opens the log file for appending, creating it and its directory when missing.
	 */
	public void init() throws IOException {
		File logFile = new File(new File(context.getFilesDir(), LOG_DIRECTORY), LOG_FILE_NAME);
		FileUtils.createPathToFile(logFile);
		writer = new PrintWriter(new FileWriter(logFile, true));
	}

	@Override
	public synchronized void logEntry(String tag, String message, AndroidLogLevel level, Throwable tr) {
		if (writer == null) {
			return;
		}
		writer.print(dateFormat.format(new Date()));
		writer.print(' ');
		writer.print(level);
		writer.print('/');
		writer.print(tag);
		writer.print(": ");
		writer.println(message);
		if (tr != null) {
			tr.printStackTrace(writer);
		}
		writer.flush();
	}
}
