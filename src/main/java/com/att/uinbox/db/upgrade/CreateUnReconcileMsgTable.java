/*
 * Creates the table whose SQL is held in UnReconciledMsgsTable.DATABASE_CREATE; errors from
 * execSQL are not caught here and pass to the caller.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.uinbox.db.UnReconciledMsgsTable;

public class CreateUnReconcileMsgTable extends DBUpgrade {

    private static final String TAG = "CreateUnReconcileMsgTable";

    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        db.execSQL(UnReconciledMsgsTable.DATABASE_CREATE.toString());
        Log.d(TAG, "UnReconcileMsg table was created after upgrade");
    }
}
