package com.att.infra.logger;

/**
 * Marks the classes that collect logcat output ({@link LogCatBuffer}, {@link LogCatFormat}).
 */
public interface LogCatConstants {
}
