/*
 * Converts the integer conversation-filter types declared here into display names for logging and
 * into ThreadFilterTable filter constants. Both conversions are plain switches with a fallback, so
 * values without a case still get a result instead of failing.
 */
package com.att.ui.filter;

import com.att.uinbox.db.ThreadFilterTable;

/**
 * Keeps constants for the thread filter type and methods for filter type conversion.
 */
public class ConversationFilter {
	/** Actual type unknown. */
	public static final int TYPE_NONE = 0;
	/** All conversation types. */
	public static final int TYPE_ALL = 1;
	/** SMS/MMS. */
	public static final int TYPE_MESSAGE = 3;
	/** Voice. */
	public static final int TYPE_VOICE = 2;
	/** Calls. */
	public static final int TYPE_CALL = 4;
	/** Saved/Favourite conversations */
	public static final int TYPE_SAVED = 5;
	/** Only Video */
	public static final int TYPE_VIDEO = 6;
	/** High quality conversation */
	public static final int TYPE_HQ = 7;

	/**
	 * TYPE_NONE gives "None". TYPE_VIDEO, TYPE_HQ and any undeclared value have no case, so they
	 * keep the default "Type Unknown".
	 */
	public static String print(int UIfilterType) {
		String typeName = "Type Unknown";
		switch (UIfilterType) {
		case TYPE_ALL:
			typeName = "All";
			break;
		case TYPE_MESSAGE:
			typeName = "Message";
			break;
		case TYPE_VOICE:
			typeName = "Voice";
			break;
		case TYPE_CALL:
			typeName = "Call";
			break;
		case TYPE_SAVED:
			typeName = "Saved";
			break;
		case TYPE_NONE:
			typeName = "None";
		}
		return typeName;
	}

	/**
	 * TYPE_NONE, TYPE_VIDEO, TYPE_HQ and undeclared values fall through to the final return. For
	 * example, 6 maps to THREAD_FILTER_ALL, the same as TYPE_ALL.
	 */
	public static int toThreadFilterType(int UIfilterType) {
		switch (UIfilterType) {
		case TYPE_ALL:
			return ThreadFilterTable.THREAD_FILTER_ALL;
		case TYPE_VOICE:
			return ThreadFilterTable.THREAD_FILTER_ONLY_VOICE;
		case TYPE_MESSAGE:
			return ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES;
		case TYPE_CALL:
			return ThreadFilterTable.THREAD_FILTER_ONLY_CALLS;
		case TYPE_SAVED:
			return ThreadFilterTable.THREAD_FILTER_ONLY_SAVED;
		}
		return ThreadFilterTable.THREAD_FILTER_ALL;

	}
}
