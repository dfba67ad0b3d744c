/*
 * Lets callers read the media URI and file name behind a span.
 */
package com.att.ui.media;

import android.net.Uri;

public interface IMediaSpan {
	public Uri getMediaUri();
	public String getFileName();
}
