/*
 * Declares thumbnail storage per attachment id, taking either a Bitmap in memory or a Uri.
 */
package com.att.appservices.interfaces;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stores the thumbnails of attachments.
 */
public interface ThumbnailsPersister {

	void saveThumbnailForAttachment(long attachmentId, Bitmap bitmap);

	void saveThumbnailForAttachment(long attachmentId, Uri bitmapUri);
}
