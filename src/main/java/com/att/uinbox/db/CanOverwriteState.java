package com.att.uinbox.db;

/**
 * Enum for thread override
 */
public enum CanOverwriteState {
	/**
	 * NO has ordinal 0 and YES ordinal 1.
	 */
	NO,
	YES
}
