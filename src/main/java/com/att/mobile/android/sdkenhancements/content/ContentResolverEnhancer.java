package com.att.mobile.android.sdkenhancements.content;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * 
 * ContentResolverEnhancer enhances android.content.ContentResolver
 * 
 *
 */
public final class ContentResolverEnhancer {

	private ContentResolverEnhancer() {
    }
	
	/**
	 * The provider acquired here is not returned to the caller.
	 */
	public static void acquireProvider(ContentResolver cr, Uri uri) {
		cr.acquireProvider(uri);
	}
}
