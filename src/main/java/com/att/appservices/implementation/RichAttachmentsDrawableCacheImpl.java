/*
 * Adapts the cache interface onto MediaSpan's static map, where a key counts as present only when
 * its lookup returns a non-null drawable.
 */
package com.att.appservices.implementation;

import android.graphics.drawable.Drawable;

import com.att.appservices.interfaces.RichAttachmentsDrawableCache;
import com.att.ui.media.MediaSpan;

public class RichAttachmentsDrawableCacheImpl implements RichAttachmentsDrawableCache {

    @Override
    public void put(final String key, final Drawable drawable) {
        MediaSpan.addToMap(key, drawable);
    }

    @Override
    public boolean containsValueForKey(final String key) {
        return (MediaSpan.getAtMap(key) != null) ;
    }
}
