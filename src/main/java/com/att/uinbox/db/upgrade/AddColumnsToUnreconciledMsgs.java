package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * The Class AddColumnsToUnreconciledMsgs.<br>
 * adds two fields to the unreconciledmsgs table: <br>
 * sync_timestamp and num_of_sync_retries<br>
 */
public class AddColumnsToUnreconciledMsgs extends DBUpgrade {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "AddColumnTBDToUnreconciledMsgs";

    /**
     * SQL that add sync_timestamp column to unreconciledmsgs table.
     */
    private static final String AddSyncTimestampColumnToUnreconciledMsgsTable = new StringBuilder(" ALTER TABLE ")
            .append("unreconciledmsgs").append(" ADD COLUMN ").append("sync_timestamp")
            .append(" INTEGER ").append(" DEFAULT ").append(" -1 ").toString();

    /**
     * SQL that add num_of_sync_retries column to unreconciledmsgs table.
     */
    private static final String AddSyncRetryColumnToUnreconciledMsgsTable = new StringBuilder(" ALTER TABLE ")
            .append("unreconciledmsgs").append(" ADD COLUMN ").append("num_of_sync_retries")
            .append(" INTEGER ").append(" DEFAULT ").append(" 0 ").toString();

    /*
     * (non-Javadoc)
     *
     * @see com.att.uinbox.db.upgrade.DBUpgrade#upgrade(android.database.sqlite.SQLiteDatabase, android.content.Context)
     */
    @Override
    public void upgrade(SQLiteDatabase db, Context ctx) {
        // Errors from either ALTER are logged and swallowed, so the upgrade sequence carries on.
        // If the first statement fails, the second is not attempted. If the second fails, the
        // first column stays.
        try {
            Log.i(TAG, "#AddColumnsToUnreconciledMsgs query: " + AddSyncTimestampColumnToUnreconciledMsgsTable);
            // Existing rows receive -1 for sync_timestamp and 0 for num_of_sync_retries from the
            // column defaults.
            db.execSQL(AddSyncTimestampColumnToUnreconciledMsgsTable);
            Log.i(TAG, "#AddColumnsToUnreconciledMsgs query: " + AddSyncRetryColumnToUnreconciledMsgsTable);
            db.execSQL(AddSyncRetryColumnToUnreconciledMsgsTable);
            Log.i(TAG, "#AddColumnsToUnreconciledMsgs ended successfully.");
        } catch (Exception e) {
            Log.e(TAG, "#AddColumnsToUnreconciledMsgs error: ", e);
        }
    }

}
