/*
 * Acquires the content provider for a URI and, when one is found, releases it again at once, so no
 * reference is held afterward; a null provider is ignored.
 */
package com.att.mobile.android.sdkenhancements.content;

import android.content.ContentResolver;
import android.content.IContentProvider;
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
	
	public static void acquireProvider(ContentResolver cr, Uri uri) {
		IContentProvider provider = cr.acquireProvider(uri);
		if (provider != null) {
			cr.releaseProvider(provider);
		}
	}
}
