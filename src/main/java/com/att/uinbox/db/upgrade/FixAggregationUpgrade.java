/*
 * Runs MessagesTable.fixCorruptedAggrId over the messages data on a new background thread and logs
 * how many records it changed. upgrade returns as soon as that thread starts, so the fix may still
 * be using the same SQLiteDatabase handle after this step returns.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.att.uinbox.db.MessagesTable;

/**
 * The Class FixAggregationUpgrade.
 */
class FixAggregationUpgrade extends DBUpgrade {

    /** The Constant TAG. */
    private static final String TAG = FixAggregationUpgrade.class.getSimpleName();

    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        verifyAndFixAggId(db);
    }

    // runs the fix on a separate thread
    private void verifyAndFixAggId(final SQLiteDatabase db) {
      Thread t = new Thread("MBoxDBHelper - inner thread verifyAndFixAggId()") {
        @Override
        public void run() {
          MessagesTable msgTbl = new MessagesTable(db);
          long updateCount = msgTbl.fixCorruptedAggrId();
          Log.v(TAG, "verifyAndFixAggId fixed " + updateCount + " records");
        }
      };
      // There is no join, so callers can neither wait for the fix nor see its count.
      t.start();
    }

}
