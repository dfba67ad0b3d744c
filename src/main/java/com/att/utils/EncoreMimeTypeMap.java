/*
 * Gets a file extension from a URL or path, and never returns null. When Android's MimeTypeMap
 * finds no extension, it falls back to the text after the last dot.
 */
package com.att.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.att.logger.Log;

public class EncoreMimeTypeMap {
	private static final String TAG = EncoreMimeTypeMap.class.getSimpleName();
	public static String getFileExtensionFromUrl(String url) {
        // If there is no extension, try to cheat
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(ext)) {
            try {
                // With no dot, idx is -1 and substring(0) returns the whole string, so "photo"
                // yields "photo".
                int idx = url.lastIndexOf('.');
                ext = url.substring(idx + 1);
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
        if (TextUtils.isEmpty(ext)) {
            ext = "";
        }
        return ext;
    }
}
