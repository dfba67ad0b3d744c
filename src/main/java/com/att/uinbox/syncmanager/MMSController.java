/*
 * Pulls a page of MMS rows from the device's MMS provider and wraps each one in a UMmsMessage
 * holding its id, read status and an error type. The rows come from the sent, inbox and failed
 * boxes and are newer than the last MMS sync. The sync cutoff is kept in MetaSwitchSettings under
 * LastSyncTimeMms. getAllMessages reads it before the query and moves it to the current time once
 * a non-empty page comes back shorter than the limit. The public static maps hold SendReq,
 * NotificationInd and ReadRecInd PDUs keyed by id or string, and they are state shared across the
 * process.
 */
package com.att.uinbox.syncmanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.att.logger.Log;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.ReadRecInd;
import com.google.android.mms.pdu.SendReq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MMSController implements IController {

    /*
      Columns used from the MMS content provider

      msg_box :- message box type, 1 for messages which have been received (inbox)
                  and 2 for messages which have been sent
      _id :- id
      date :- stored in seconds from epoch, so the last sync time (in milliseconds)
               is converted to seconds before querying
     */
    private static final String TAG = "MMSController";

    public static final String CONTROLLER_KEY_MMS = "Mms";
    /**
     * 600 * 1024 works out to 614,400 bytes.
     */
    public static final int MAX_MMS_SIZE = 600 * 1024;
    public static final String MMS_SENT = "com.att.action.MMS_SENT";

    public static final String MMS_RECEIVED = "com.att.action.MMS_RECEIVED";

    /**
     * Compared with the msg_box column of each row: rows carrying this value get error type 4, and
     * all other rows get error type 0.
     */
    private static final int ANDROID_MESSAGE_TYPE_FAILED = 5;

    // Those are used to save some MMS info
    public static HashMap<Long, SendReq> mPduMap = new HashMap<Long, SendReq>();
    public static HashMap<String, NotificationInd> mNotifPduMap = new HashMap<>();
    public static HashMap<Long, ReadRecInd> mReadPduMap = new HashMap<>();

    private static final Uri CONTENT_URI = Uri.parse("content://mms");

    // Recipient address types

    public static final int RECIPIENT_TO = 1;
    public static final int RECIPIENT_CC = 2;
    public static final int RECIPIENT_BCC = 3;

    @Override
    public String getControlerKey() {
        return CONTROLLER_KEY_MMS;
    }

    @Override
    public List<IUMessage> getAllMessages(Context context, int offset, int lmit) {

        // Milliseconds of the last completed MMS sync; 0 on a first run, so any message dated
        // after the epoch is eligible.
        long timeInterval = MetaSwitchSettings.INSTANCE.getLongFromSettings("LastSyncTimeMms", 0);


        String where = Telephony.BaseMmsColumns.DATE + " > ? " + " AND " + Telephony.BaseMmsColumns.MESSAGE_BOX + " IN " + "("
                + Telephony.BaseMmsColumns.MESSAGE_BOX_SENT + "," + Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX + ","
                + Telephony.BaseMmsColumns.MESSAGE_BOX_FAILED + ")";


        // Paging rides on the sort clause because this query() overload takes no limit argument;
        // for example lmit 50 and offset 100 give "date DESC LIMIT 50 OFFSET 100", newest first.
        String sortOder = "date" + " DESC" + " LIMIT " + lmit + " OFFSET " + offset;

        // Integer division truncates, so a stored 5,500 ms becomes the argument "5".
        String[] selectedArgs = {Long.toString(timeInterval / 1000)};

        Cursor mmsCursor = null;
        List<IUMessage> listOfMessages = new ArrayList<IUMessage>();
        try {
            mmsCursor = context.getContentResolver().query(CONTENT_URI, null, where, selectedArgs, sortOder);
            Log.i(TAG, "getAllMessages numOfMessages  " + (mmsCursor == null ? "0" : mmsCursor.getCount()));

            if (mmsCursor != null && mmsCursor.moveToFirst()) {
                do {

                    IUMessage umessage = new UMmsMessage(mmsCursor.getInt(mmsCursor.getColumnIndex("_id")));

                    umessage.setErrorType(mmsCursor.getInt(mmsCursor
                            .getColumnIndex(Telephony.BaseMmsColumns.MESSAGE_BOX))
                            == ANDROID_MESSAGE_TYPE_FAILED ? 4 : 0);
                    int readStatus = mmsCursor
                            .getInt(mmsCursor.getColumnIndex("read"));
                    umessage.setMessageStatus(readStatus == 0 ? IUMessage.Status.UNREAD : IUMessage.Status.READ);
                    listOfMessages.add(umessage);

                } while (mmsCursor.moveToNext());

                // Update database with last sync timestamp
                if (lmit > listOfMessages.size()) {
                    // Reached only when the cursor returned at least one row and the page was
                    // short, so the last page has been read. A full page or an empty result leaves
                    // the stored time untouched, so later offsets keep using the same cutoff.
                    long currentTime = System.currentTimeMillis();

                    MetaSwitchSettings.INSTANCE.saveInSettings("LastSyncTimeMms", currentTime, true);
                }
            }

        } catch (Exception e) {
            // Any query or column error is logged, and the rows already converted before it are
            // still returned.
            Log.e(TAG, e);
        } finally {
            if (mmsCursor != null)
                mmsCursor.close();
        }
        return listOfMessages;

    }

}
