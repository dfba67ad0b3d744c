package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One step of the database upgrade. DBUpgradeFactory collects the steps an old schema version needs
 * and MBoxDBHelper runs them; the listener hears when the upgrade has ended and whether it worked.
 */
public abstract class DBUpgrade {

	/** Told once the upgrade has ended. */
	public abstract static class OnUpgradeListener {
		protected abstract void onDBUpgradeEnded(boolean isSuccess);
	}

	protected OnUpgradeListener listener;

	public abstract void upgrade(SQLiteDatabase db, Context ctx);

	public void setUpgradeListener(OnUpgradeListener listener) {
		this.listener = listener;
	}
}
