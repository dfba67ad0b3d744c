package com.att.mobile.android.sdkenhancements.mms;

import android.net.Uri;
import android.provider.Telephony;

/**
 * wrapper of {@link android.provider.Telephony.Mms}.
 */
public final class Mms {
	
	/**
     * The {@code content://} style URL for the table that holds the
     * messages of all MMSs.
     */
    public static final Uri CONTENT_URI = Telephony.Mms.CONTENT_URI;
    
    /**
     * Holds only constants and cannot be instantiated.
     */
    private Mms() { }
}
