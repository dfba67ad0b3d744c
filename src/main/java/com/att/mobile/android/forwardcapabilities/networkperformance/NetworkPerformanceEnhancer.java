/*
 * Tags each thread's network traffic with TrafficStats so usage can be grouped by a named
 * component. A thread id is first mapped to a component name, that name is given a lasting integer
 * tag, and the tag is applied to the current thread. clearTagForNetworkPerformance then removes
 * both the thread's tag and its mapping. Both maps are static and shared, and the methods that
 * read or change their entries are synchronized on the class.
 */
package com.att.mobile.android.forwardcapabilities.networkperformance;

import android.annotation.SuppressLint;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

/**
 * Network performance Class
 * 
 */
@SuppressLint("NewApi")
public class NetworkPerformanceEnhancer {
	
	private static final String TAG = "NetworkPerformanceEnhancer";

	private static final HashMap<String, Integer> componentNameToStaticIdentifierTag = new HashMap<String, Integer>();

	private static final HashMap<Long, String> tidToComponentName = new HashMap<Long, String>();

	private static int tagForRequest = 0xf00d;

	private NetworkPerformanceEnhancer() {
	}

	public static HashMap<Long, String> getTidToStaticidentIfierRequestComponenNameMap() {
		// Returns the map itself, so entries a caller adds are seen by later lookups.
		return tidToComponentName;
	}

	public static void setTagForNetworkPerformance() {

		long threadId = Thread.currentThread().getId();
		int identifierTag = getStaticTagForRequestTID(threadId);

		if (identifierTag != -1) {
			setTagForNetworkPerformace(identifierTag);
		} else {
			Log.w(TAG, "got no tag for thread id " + threadId);
		}
	}

	/**
	 * 
	 * @param staticIdentifier
	 */
	private static void setTagForNetworkPerformace(int staticIdentifier) {
		if (isNetworkPerformanceEnabled()) {
			TrafficStats.setThreadStatsTag(staticIdentifier);
		}
	}

	/**
	 * Returns the static tag of the component mapped to the given thread,
	 * assigning a new one on first use, or -1 if no component is mapped.
	 */
	public static synchronized int getStaticTagForRequestTID(long tid) {
		String componentName = tidToComponentName.get(tid);

		int IDENTIFIER = -1;
		if (!TextUtils.isEmpty(componentName)) {
			Integer componentTag = componentNameToStaticIdentifierTag
					.get(componentName);
			if (componentTag == null) {
				componentTag = tagForRequest;
				componentNameToStaticIdentifierTag.put(componentName,
						componentTag);
				Log.i(TAG, "Sending request. Thread id: " + tid
						+ " Thread name: " + componentName + " Tag: "
						+ Integer.toHexString(componentTag));
			}
			IDENTIFIER = componentTag;
			// The counter moves on every lookup for a mapped component. Starting at 0xf00d, a
			// first call for A assigns 0xf00d, a repeat call for A returns 0xf00d but leaves the
			// counter at 0xf00f, and B then gets 0xf00f.
			tagForRequest++;
		}

		return IDENTIFIER;
	}

	public static synchronized void mapTidToComponentName(long threadId, String componentdName) {

		String previouslySetTag = tidToComponentName.get(threadId);
		// Only the first name mapped to a thread is kept until that mapping is removed.
		if (previouslySetTag == null) {
			tidToComponentName.put(threadId, componentdName);
		}
	}

	public static boolean isNetworkPerformanceEnabled() {
		// Thread tagging is applied only on API level 14 and later.
		return Build.VERSION.SDK_INT >= 14;
	}

	public static synchronized void pringLog() {
		Set<String> componentNamesSet = componentNameToStaticIdentifierTag
				.keySet();

		for (String componentName : componentNamesSet) {
			int staticTagId = componentNameToStaticIdentifierTag
					.get(componentName);
			Log.i(TAG, "Sending request. thread name:" + componentName
					+ " Tag:  " + Integer.toHexString(staticTagId));
		}
	}

	public static synchronized void clearAllMaps() {
		// Only the thread mappings are cleared; component tags stay assigned, so a component keeps
		// its tag afterward.
		tidToComponentName.clear();
	}

	public static void setNetworkTagForNetworkPerformance(String componentdName) {
		long threadId = Thread.currentThread().getId();
		mapTidToComponentName(threadId, componentdName);
		setTagForNetworkPerformace(getStaticTagForRequestTID(threadId));
	}

	public static synchronized void clearTagForNetworkPerformance() {

		if (isNetworkPerformanceEnabled()) {
			TrafficStats.clearThreadStatsTag();
			tidToComponentName.remove(Thread.currentThread().getId());
		}

	}

}
