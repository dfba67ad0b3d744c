package com.att.android.video.adapter.objects;

/**
 * The call type enum
 *
 */
public enum SDKCallType {
    
    /**
     * Unknown call type
     */
    UNKNOWN,
    
    /**
     * Voice over Internet Protocol call type
     */
    VOIP,
    
    /**
     * Video call type 
     */
    VIDEO;
}
