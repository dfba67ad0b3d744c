package com.att.android.video.adapter.objects;

/**
 * Holds data about the status of a call. 
 */
public enum CallStatus {
	/**
	 * Call was missed
	 */
	MISSED,
	
	/**
	 * Call was accepted by the user
	 */
	ACCEPTED,
	
	/**
	 * Call was declined by the user
	 */
	DECLINED,
	
	/**
	 * Call was initiated 
	 */
	CALLED,
	
	/**
	 * Call was cancelled
	 */
	CANCELED, 
	
	/**
	 * Call was rejected
	 */
	REJECTED,
	
	/**
	 * Call couldn't initiate for some reason
	 */
	COULD_NOT_BE_INITIATED
}
