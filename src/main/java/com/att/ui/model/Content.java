/*
 * Maps an integer thread filter type to the content URI and the database view name that serve it.
 * Both static lookups switch on the same ThreadFilterTable constants, so adding a filter means
 * extending both switches.
 */
package com.att.ui.model;

import android.net.Uri;

import com.att.uinbox.db.ThreadFilterContentProvider;
import com.att.uinbox.db.ThreadsContentProvider;
import com.att.uinbox.db.ThreadFilterTable;

/**
 * Content URI tree holder
 *
 */
public class Content {

	public static final String AUTHORITY_TEST = "com.att.uinboxtest";
	
	/**
	 * The ALL case and any unrecognised filter value both fall back to the unfiltered threads URI,
	 * so no filter value is left without a URI.
	 */
	public static Uri getThreadFilterContentProvider(int filterType) {
		Uri contentProviderUri;
		switch (filterType) {
			case ThreadFilterTable.THREAD_FILTER_ALL:
				contentProviderUri =  ThreadsContentProvider.CONTENT_URI;
				break;
			case ThreadFilterTable.THREAD_FILTER_ONLY_VOICE:
				contentProviderUri = ThreadFilterContentProvider.CONTENT_URI_VOICE;
				break;
			case ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES:
				contentProviderUri = ThreadFilterContentProvider.CONTENT_URI_MESSAGE;
				break;
			case ThreadFilterTable.THREAD_FILTER_ONLY_CALLS:
				contentProviderUri = ThreadFilterContentProvider.CONTENT_URI_CALL;
				break;
			case ThreadFilterTable.THREAD_FILTER_ONLY_SAVED:
				contentProviderUri = ThreadFilterContentProvider.CONTENT_URI_SAVED;
				break;
			default:
				contentProviderUri =  ThreadsContentProvider.CONTENT_URI;
		}
		return contentProviderUri;
	}
	
	/**
	 * Unlike the URI lookup, ALL has no case of its own here: it and any unknown value take the
	 * default name messages, while the four narrow filters each get a VW_ view.
	 */
	public static String getThreadFilterViewName(int filterType) {
		String filterViewName;
		switch (filterType) {
			case ThreadFilterTable.THREAD_FILTER_ONLY_VOICE:
				filterViewName = "VW_Voices";
				break;
			case ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES:
				filterViewName = "VW_Msgs";
				break;
			case ThreadFilterTable.THREAD_FILTER_ONLY_CALLS:
				filterViewName = "VW_Calls";
				break;
			case ThreadFilterTable.THREAD_FILTER_ONLY_SAVED:
				filterViewName = "VW_Favorites";
				break;
			default:
				filterViewName = "messages";
		}
		return filterViewName;
	}
}
