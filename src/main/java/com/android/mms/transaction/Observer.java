package com.android.mms.transaction;

/**
 * Told by an {@link Observable} when it has changed (a transaction that has finished).
 */
public interface Observer {
	void update(Observable observable);
}
