/*
 * Receives the MMSController.MMS_SENT and MMS_RECEIVED result broadcasts and hands the work to the
 * service class returned by EncoreApplication.getTransactionServiceClass(). The relevant extras
 * are copied into a new service Intent tagged with an integer type: 4 for a sent result and 5 for
 * a received one. Nothing is done once EolManager reports the app is past end of life, and other
 * actions are ignored.
 */
package com.att.uinbox.syncmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.uinbox.eol.EolManager;

// Listen for post-MMS-Send and post-MMS-Receive operation results
public class MmsReciever extends BroadcastReceiver {
    private final static String TAG = "MmsReciever";
    private EolManager mEolManager = new EolManager();

    @SuppressLint("NewApi")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i(TAG, "#### onReceive: MMS");

        if (mEolManager.isAfterEol()) {
            Log.d(TAG, "after EOL, aborting");
            return;
        }

        final String action = intent.getAction();
        Log.i(TAG, "#### onReceive: Incoming =" + action);

        // The result code set for this broadcast is only logged for sent results, while received
        // results require Activity.RESULT_OK.
        final Integer resultCode = getResultCode();
        if (MMSController.MMS_SENT.equals(action)) {
            // Sent (result for MMS sent out operation from the TransactionService)
            final long mMessageId = intent.getLongExtra("messageId", 0);
            // Absent id or date extras default to 0 and are forwarded as 0.
            final long date = intent.getLongExtra("date", 0);
            final String mmsUri = intent.getStringExtra("mms_uri");
            Log.i(TAG, "#### MMS_SENT: " + "Result code=" + resultCode
                    + " mMessageId=" + mMessageId + " mmsUri=" + mmsUri);
            // The raw response bytes may be null; they are passed on unchanged under mms_response.
            final byte[] response = intent
                    .getByteArrayExtra(SmsManager.EXTRA_MMS_DATA);
            Log.i(TAG, "#### MMS_SENT: " + "Result response="
                    + (response == null ? "NULL" : (" length=" + response.length)));
            Intent newIntent = new Intent(context, EncoreApplication.getTransactionServiceClass());
            newIntent.putExtra("messageId", mMessageId);
            newIntent.putExtra("mms_uri", mmsUri);
            newIntent.putExtra("mms_response", response);
            newIntent.putExtra("date", date);
            newIntent.putExtra("type", 4);
            context.startService(newIntent);
        } else if (MMSController.MMS_RECEIVED.equals(action)) {
            Log.i(TAG, "#### MMS_RECEIVED: " + "Result code=" + resultCode);
            // Any other result code drops the broadcast without starting a download.
            if (resultCode == Activity.RESULT_OK) {
                // Download MMS
                final String fileName = intent.getStringExtra("fileName");
                final String contentLocation = intent
                        .getStringExtra("contentLocation");
                Log.i(TAG, "#### MMS_RECEIVED: " + "fileName=" + fileName
                        + " contentLocation=" + contentLocation);
                Intent newIntent = new Intent(context, EncoreApplication.getTransactionServiceClass());
                newIntent.putExtra("fileName", fileName);
                newIntent.putExtra("contentLocation", contentLocation);
                newIntent.putExtra("type", 5);
                context.startService(newIntent);
            }
        }
    }


}
