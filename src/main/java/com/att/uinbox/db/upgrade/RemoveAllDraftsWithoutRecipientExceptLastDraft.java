/*
 * Runs two raw SQL statements on the messages table: a delete that keeps the newest rows of a
 * shared filter through a MAX subquery, then a status update.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.uinbox.messagetypes.IUMessage;

/**
 * Removes all drafts without recipients except the most recently modified one,
 * then updates the status of the drafts in thread 1.
 */

public class RemoveAllDraftsWithoutRecipientExceptLastDraft extends DBUpgrade {
    private static final String TAG = AddHasDraftToThreadsTable.class.getSimpleName();
    @SuppressWarnings("nls")
    @Override
    public void upgrade(SQLiteDatabase db, Context context) {
        // The filter matches non-deleted drafts whose recipients equal the empty string, excluding
        // the row whose _id is 1. A NULL recipients value does not match = ''.
        final String WHERE_STATEMENT = "subtype" + " = " + IUMessage.MESSAGE_SUBTYPE_DRAFT +
                " AND " + "_id" + " <> 1" +
                " AND " + "recipients" + " = ''" +
                " AND " + "messagestatus" + " <> " + IUMessage.Status.DELETED;
        // Rows whose modified equals the newest modified in the same filtered set survive, so
        // every row tied at the newest time is kept; e.g. modified 10, 20, 20 deletes only the 10
        // row.
        final String deleteOldDraftsQuery = "DELETE FROM " + "messages" +
                " WHERE " + WHERE_STATEMENT +
                " AND " + "modified" + " <> " +
                " (SELECT MAX(" + "modified" + ")" +
                " FROM " + "messages" +
                " WHERE " + WHERE_STATEMENT +
                ")";

        Log.e(TAG, "deleteOldDraftsQuery="+deleteOldDraftsQuery);
        db.execSQL(deleteOldDraftsQuery);
        Log.d(TAG, "removed all drafts without a recipient except last draft.");

        // This update ignores recipients and status, so every draft in thread_id 1, including any
        // already deleted, becomes a hidden draft.
        final String updateDraftStatusQuery = "UPDATE " +
                "messages" +
                " set " +
                "messagestatus"+" = "+ IUMessage.Status.HIDDEN_DRAFT +
                " WHERE " + "subtype" +
                " = " + IUMessage.MESSAGE_SUBTYPE_DRAFT +
                " AND " + "thread_id" + " = " + 1;
        Log.e(TAG, "updateDraftStatusQuery="+updateDraftStatusQuery);
        db.execSQL(updateDraftStatusQuery);
    }
}
