package com.att.video;

/**
 *Define constants using in HQ Data Call components
 *
 */
public abstract class HqDataConsts extends VideoConsts{
	public static final String MarkNotificationCreatedHqDataCall = "MarkNotificationCreatedHqDataCall";
	/**
	 * Holds the same string value as OPEN_VIDEO_CONTACTS_PICKER in VideoConsts.
	 */
	public static final String OPEN_HQ_DATA_CONTACTS_PICKER = "OpenVideoContactsPicker";
}
