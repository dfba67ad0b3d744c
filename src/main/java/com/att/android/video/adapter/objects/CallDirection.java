package com.att.android.video.adapter.objects;

/**
 * Describes the  call direction 
 *
 */
public enum CallDirection {
	/**
	 * Call direction is Incoming
	 */
	DIRECTION_INCOMING,

	/**
	 * Call direction is outgoing
	 */
	DIRECTION_OUTGOING;
}
