package com.att.infra.logger;

/**
 * The buffers of logcat ("logcat -b name").
 */
public enum LogCatBuffer {
	MAIN("main"), SYSTEM("system"), RADIO("radio"), EVENTS("events");

	private final String bufferName;

	LogCatBuffer(String bufferName) {
		this.bufferName = bufferName;
	}

	public String getBufferName() {
		return bufferName;
	}
}
