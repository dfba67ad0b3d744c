package com.att.appservices.interfaces;

import android.graphics.drawable.Drawable;

/**
 * Cache of the drawables of rich attachments, keyed by media uri.
 */
public interface RichAttachmentsDrawableCache {

	void put(String key, Drawable drawable);

	boolean containsValueForKey(String key);
}
