/*
 * Prepares the unreconciledmsgs table: it calls CpmUtils.resetCpmWaVars, deletes unreconciled rows
 * older than a configured wait, then stamps certain unsynced SMS rows with the current time. The
 * two database steps sit in separate try blocks, so a failure in the first is logged and the
 * second still runs; a toast follows each step that succeeds.
 */
package com.att.uinbox.db.upgrade;

import a_vcard.android.util.Log;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.CpmUtils;
import com.att.uinbox.messagetypes.IUMessage;

@SuppressWarnings("nls")
public class PrepareDBUpgradeForNewCPMImplementation extends DBUpgrade {

    private static final String TAG = "PrepareDBUpgradeForNewCPMImplementation";

    @Override
    public void upgrade(SQLiteDatabase db, Context context) {
        Log.d(TAG, "preparing Database for new db upgrade.");

        CpmUtils.resetCpmWaVars();

        // One time value, taken once, serves as "now" for both the delete cutoff and the new
        // timestamps.
        long timeToDeleteIfTheTimeStampIsNotSynced = System.currentTimeMillis();

        try {
            // delete from unreconciledmsgs where now - timestamp >= configured wait time
            int result = db.delete("unreconciledmsgs", timeToDeleteIfTheTimeStampIsNotSynced +
                    " - time_stamp >= " +
                    MetaSwitchSettings.INSTANCE.getLongFromSettings(
                            "CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE",
                            345600000L), null);

            Log.d(TAG, result + " records were deleted from unreconciled msgs table.");
            Toast.makeText(context, "1 success", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "error: ", e);
        }

        try {
            //update unreconciled messages with wrong timestamps to now
            StringBuilder fixMessagesTimestamp_whereClause = new StringBuilder();
            // Matches SMS rows with sync_timestamp -1 that are not downloaded and whose
            // message_flag has the bit with value 16 clear. For example, flag 17 has that bit set
            // and is skipped, while flag 1 is updated.
            fixMessagesTimestamp_whereClause.append("message_type").append(" = ").append(IUMessage.MESSAGE_TYPE_SMS).append(" AND ")
                    .append("sync_timestamp").append(" = ").append(-1).append(" AND ")
                    .append("is_downloaded").append(" = ").append(0).append(" AND (")
                    .append("message_flag").append(" & ").append(16).append(" <> ").append(16).append(" ) ");

            ContentValues cv = new ContentValues();
            cv.put("time_stamp", timeToDeleteIfTheTimeStampIsNotSynced);
            cv.put("sync_timestamp", timeToDeleteIfTheTimeStampIsNotSynced);

            int result = db.update("unreconciledmsgs", cv, fixMessagesTimestamp_whereClause.toString(), null);
            Log.d(TAG, result + " records updated their timestamp to now");
            Toast.makeText(context, "2 success", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "error: ", e);
        }
    }

}
