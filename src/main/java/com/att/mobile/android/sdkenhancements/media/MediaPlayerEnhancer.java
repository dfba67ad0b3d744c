/*
 * Passes the time value unchanged to the MediaPlayer's getFrameAt and returns its Bitmap.
 */
package com.att.mobile.android.sdkenhancements.media;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

public final class MediaPlayerEnhancer  {

	private MediaPlayerEnhancer() {
		
	}

	public static Bitmap getFrameAt(MediaPlayer mediaPlayer, int timeUs) {
		return mediaPlayer.getFrameAt(timeUs);
	}
	
}
