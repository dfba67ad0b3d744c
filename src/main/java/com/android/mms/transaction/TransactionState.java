package com.android.mms.transaction;

import android.net.Uri;

/**
 * The outcome of a transaction: its state and the message it produced or worked on.
 */
public class TransactionState {
	public static final int INITIALIZED = 0;
	public static final int SUCCESS = 1;
	public static final int FAILED = 2;

	private int mState = INITIALIZED;
	private Uri mContentUri;

	public synchronized int getState() {
		return mState;
	}

	synchronized void setState(int state) {
		mState = state;
	}

	public synchronized Uri getContentUri() {
		return mContentUri;
	}

	synchronized void setContentUri(Uri uri) {
		mContentUri = uri;
	}
}
