package com.att.ui.model;

import android.net.Uri;

import com.att.uinbox.db.ThreadFilterContentProvider;
import com.att.uinbox.db.ThreadsContentProvider;

/**
 * Content URI tree holder
 *
 */
public class Content {

	public static final String AUTHORITY_TEST = "com.att.uinboxtest";
	
	/**
	 * Maps a filter code to its provider URI. 1000 and any unknown code both fall back to the
	 * threads URI, so an unexpected code lists all threads instead of failing.
	 */
	public static Uri getThreadFilterContentProvider(int filterType) {
		Uri contentProviderUri;
		switch (filterType) {
			case 1000:
				contentProviderUri =  ThreadsContentProvider.CONTENT_URI;
				break;
			case 1001:
				contentProviderUri = ThreadFilterContentProvider.CONTENT_URI_VOICE;
				break;
			case 1002:
				contentProviderUri = ThreadFilterContentProvider.CONTENT_URI_MESSAGE;
				break;
			case 1003:
				contentProviderUri = ThreadFilterContentProvider.CONTENT_URI_CALL;
				break;
			case 1004:
				contentProviderUri = ThreadFilterContentProvider.CONTENT_URI_SAVED;
				break;
			default:
				contentProviderUri =  ThreadsContentProvider.CONTENT_URI;
		}
		return contentProviderUri;
	}
	
	/**
	 * Uses the same codes as the URI lookup. 1000 has no case, so it gets the default "messages"
	 * name along with unknown codes.
	 */
	public static String getThreadFilterViewName(int filterType) {
		String filterViewName;
		switch (filterType) {
			case 1001:
				filterViewName = "VW_Voices";
				break;
			case 1002:
				filterViewName = "VW_Msgs";
				break;
			case 1003:
				filterViewName = "VW_Calls";
				break;
			case 1004:
				filterViewName = "VW_Favorites";
				break;
			default:
				filterViewName = "messages";
		}
		return filterViewName;
	}
}
