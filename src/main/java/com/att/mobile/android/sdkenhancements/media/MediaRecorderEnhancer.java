package com.att.mobile.android.sdkenhancements.media;

/**
 * Its constant mirrors MediaRecorder.OutputFormat.AMR_NB and must keep that value.
 */
public final class MediaRecorderEnhancer {

	private MediaRecorderEnhancer() {
	}
	
	/**
	 * Defined in the following class : android.media.MediaRecorder.
	 */
	public static final int OutputFormat_AMR_NB = 0x03;
}
