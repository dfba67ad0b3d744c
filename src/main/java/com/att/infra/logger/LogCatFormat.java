package com.att.infra.logger;

/**
 * The output formats of logcat ("logcat -v name").
 */
public enum LogCatFormat {
	BRIEF("brief"), PROCESS("process"), TAG("tag"), THREAD("thread"), RAW("raw"), TIME("time"), THREADTIME("threadtime"), LONG("long");

	private final String formatName;

	LogCatFormat(String formatName) {
		this.formatName = formatName;
	}

	public String getFormatName() {
		return formatName;
	}
}
