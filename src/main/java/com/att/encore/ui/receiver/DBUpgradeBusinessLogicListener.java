package com.att.encore.ui.receiver;

/**
 * A screen told by {@link BusinessLogicReceiver} when an upgrade of the database starts and ends.
 */
public interface DBUpgradeBusinessLogicListener {

	void onDBUpgradeStarted();

	void onDBUpgradeEnded(boolean success);
}
