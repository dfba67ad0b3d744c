package com.android.mms.transaction;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.uinbox.protocol.MmsUtils;
import com.att.uinbox.syncmanager.MMSController;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;

/**
 * Takes an MMS WAP push: a notification of a new message is kept by its content location and
 * handed to the transaction service to download; other pushes (delivery and read reports) are
 * not used by the app.
 */
public class PushReceiver {
	private static final String TAG = "PushReceiver";

	/** Long enough for the service to start and take over. */
	private static final long WAKE_LOCK_TIMEOUT = 5000;

	public static void holdWakeLockAndFetchMMS(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
		wakeLock.acquire(WAKE_LOCK_TIMEOUT);

		byte[] data = intent.getByteArrayExtra("data");
		if (data == null) {
			Log.w(TAG, "push without data");
			return;
		}
		GenericPdu pdu = new PduParser(data, MmsUtils.shouldParseContentDisposition()).parse();
		if (!(pdu instanceof NotificationInd)) {
			Log.i(TAG, "push not handled: " + pdu);
			return;
		}
		NotificationInd ind = (NotificationInd) pdu;
		byte[] contentLocation = ind.getContentLocation();
		MMSController.mNotifPduMap.put(new String(contentLocation), ind);

		Intent service = new Intent(context, EncoreApplication.getTransactionServiceClass());
		service.putExtra("type", Transaction.NOTIFICATION_TRANSACTION);
		service.putExtra("RAW", contentLocation);
		context.startService(service);
	}
}
