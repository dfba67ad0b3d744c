package com.att.android.video.adapter.objects;

/**
 * Describes the call state when Terminate called
 */
public enum CallStateWhenTerminate {

	/**
	 * After the call was connected(successfully established).Call ongoing or after Disconnected(call fail reason should be set)
	 */
	AFTER_THE_CALL_WAS_SUCCESSFULLY_ESTABLISHED,

	/**
	 * During establishment/registration phase.(call fail reason should be set)
	 */
	CALL_ESTABLISHEMENT_FAILURE,
	
	/**
	 * If CallEnded/OnError was not reached (call fail reason not set).
	 */
	UNKNOWN;
	
}
