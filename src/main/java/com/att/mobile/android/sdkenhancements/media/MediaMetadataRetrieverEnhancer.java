/*
 * Gives access to MediaMetadataRetriever through its class object, a factory that creates a
 * separate retriever on each call, and a capture-mode constant.
 */
package com.att.mobile.android.sdkenhancements.media;

import android.media.MediaMetadataRetriever;

public final class MediaMetadataRetrieverEnhancer {

	private MediaMetadataRetrieverEnhancer() {
    }
	
	public static Class getMediaRetrieverClassObj() {
		return MediaMetadataRetriever.class;
	}
	
	/**
	 * Defined in the following class : android.media.MediaMetadataRetriever.
	 */
	public static final int MODE_CAPTURE_FRAME_ONLY = 0x02;	
	public static MediaMetadataRetriever newInstance() {
		return new MediaMetadataRetriever();
	}
}
