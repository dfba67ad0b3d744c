package com.android.mms.util;

import java.util.HashMap;

/**
 * The token (the thread id) of each message being sent, by message.
 */
public class SendingProgressTokenManager {
	private static final HashMap<Object, Long> TOKEN_POOL = new HashMap<Object, Long>();

	/** -1 when the message has no token. */
	public static synchronized long get(Object key) {
		Long token = TOKEN_POOL.get(key);
		return token != null ? token : -1L;
	}

	public static synchronized void put(Object key, long token) {
		TOKEN_POOL.put(key, token);
	}

	public static synchronized void remove(Object key) {
		TOKEN_POOL.remove(key);
	}
}
