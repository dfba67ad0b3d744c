package com.att.mobile.android.sdkenhancements.mms;

/**
 * A generic exception that indicates that there was a DRM problem.
 * 
 */
public class DrmException extends Exception {
    public DrmException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString().
     */
    public DrmException(Exception cause) {
        super(cause);
    }
}
