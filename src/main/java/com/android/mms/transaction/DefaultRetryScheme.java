package com.android.mms.transaction;

/**
 * How often and after how long a failed message is tried again: the n-th retry waits the n-th
 * interval, the last interval repeating for any later index.
 */
public class DefaultRetryScheme {
	private static final int[] WAITING_INTERVALS = {
			0, 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000, 30 * 60 * 1000 };

	private final int mRetriedTimes;

	public DefaultRetryScheme(int retriedTimes) {
		mRetriedTimes = retriedTimes;
	}

	public int getRetryLimit() {
		return WAITING_INTERVALS.length;
	}

	public long getWaitingInterval() {
		if (mRetriedTimes < 0) {
			return WAITING_INTERVALS[0];
		}
		return WAITING_INTERVALS[Math.min(mRetriedTimes, WAITING_INTERVALS.length - 1)];
	}
}
