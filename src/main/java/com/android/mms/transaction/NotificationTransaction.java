package com.android.mms.transaction;

import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.att.logger.Log;
import com.att.uinbox.syncmanager.MMSController;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A new message announced by the MMS centre (its notification, kept by content location in
 * MMSController.mNotifPduMap by PushReceiver). The notification is stored in the platform's inbox
 * first; then the message is downloaded from its content location (or read from the file the
 * platform downloaded it to), stored in the notification's place, and the centre told it was
 * retrieved. If the download fails, the stored notification stays for a later retrieve and the
 * state's uri names it.
 */
public class NotificationTransaction extends Transaction {
	private static final String TAG = "NotificationTransaction";

	private final String mContentLocation;
	private final String mFilePath;

	public NotificationTransaction(Context context, int serviceId, TransactionSettings settings,
			String contents) {
		super(context, serviceId, settings);
		mId = contents;
		mContentLocation = contents;
		mFilePath = null;
	}

	public NotificationTransaction(Context context, int serviceId, TransactionSettings settings,
			String filePath, String contentLocation) {
		super(context, serviceId, settings);
		mId = contentLocation;
		mContentLocation = contentLocation;
		mFilePath = filePath;
	}

	@Override
	public int getType() {
		return NOTIFICATION_TRANSACTION;
	}

	@Override
	protected void execute() throws Exception {
		NotificationInd ind = MMSController.mNotifPduMap.get(mContentLocation);
		Uri notificationUri = null;
		if (ind != null) {
			notificationUri = PduPersister.getPduPersister(mContext).persist(ind,
					Telephony.Mms.Inbox.CONTENT_URI, true, false, null);
			mTransactionState.setContentUri(notificationUri);
		}
		byte[] data = mFilePath != null ? readFile(mFilePath) : getPdu(mContentLocation);
		Uri stored = RetrieveTransaction.storeRetrieveConf(mContext, data);
		if (notificationUri != null) {
			mContext.getContentResolver().delete(notificationUri, null, null);
		}
		MMSController.mNotifPduMap.remove(mContentLocation);
		if (ind != null) {
			notifyRetrieved(ind);
		}
		mTransactionState.setContentUri(stored);
		mTransactionState.setState(TransactionState.SUCCESS);
	}

	/** Tells the MMS centre the message was retrieved; a failure here is only logged. */
	private void notifyRetrieved(NotificationInd ind) {
		try {
			NotifyRespInd resp = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION, ind.getTransactionId(),
					PduHeaders.STATUS_RETRIEVED);
			sendPdu(new PduComposer(mContext, resp).make());
		} catch (Exception e) {
			Log.e(TAG, "notify response failed", e);
		}
	}

	/** The platform's download, read whole; the file is removed afterwards. */
	private static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					throw new IOException("short read of " + path);
				}
				read += n;
			}
		} finally {
			in.close();
		}
		if (!file.delete()) {
			Log.w(TAG, "could not delete " + path);
		}
		return data;
	}
}
