/*
 * Per-direction caps for each message group, read through GroupsLimitsPerDirection.
 */
package com.att.msgGenerator.constants;

public interface MetaSwitchConstants {
	public static final int MaxMMS_Voice_PerDirection = 360;
	public static final int MaxSMS_CallLog_PerDirection = 99640;
}
