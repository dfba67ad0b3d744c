/*
 * Has no members, and its private constructor blocks creating instances.
 */
package com.att.mobile.android.sdkenhancements.mms;

public final class PduHeaders {
	
    private PduHeaders() {
		
	}
}
