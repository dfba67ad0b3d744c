package com.android.mms.transaction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.att.logger.Log;
import com.att.uinbox.protocol.MmsUtils;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.AcknowledgeInd;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;

/**
 * Downloads a message whose notification is in the platform's MMS store: the notification's
 * content location is fetched from the MMS centre, the message stored in its place, and the
 * download acknowledged. The state's uri names the stored message.
 */
public class RetrieveTransaction extends Transaction {
	private static final String TAG = "RetrieveTransaction";

	private final Uri mUri;

	public RetrieveTransaction(Context context, int serviceId, TransactionSettings settings, String uri,
			Intent intent) {
		super(context, serviceId, settings);
		mId = uri;
		mUri = Uri.parse(uri);
		mMessageId = intent != null ? intent.getLongExtra("messageId", -1) : -1;
	}

	@Override
	public int getType() {
		return RETRIEVE_TRANSACTION;
	}

	@Override
	protected void execute() throws Exception {
		PduPersister persister = PduPersister.getPduPersister(mContext);
		GenericPdu pdu = persister.load(mUri);
		if (!(pdu instanceof NotificationInd)) {
			throw new MmsException("no notification at " + mUri);
		}
		NotificationInd ind = (NotificationInd) pdu;
		String contentLocation = new String(ind.getContentLocation());
		Uri stored = storeRetrieveConf(mContext, getPdu(contentLocation));
		mContext.getContentResolver().delete(mUri, null, null);
		acknowledge(ind);
		mTransactionState.setContentUri(stored);
		mTransactionState.setState(TransactionState.SUCCESS);
	}

	/** Tells the MMS centre the message has arrived; a failure here is only logged. */
	private void acknowledge(NotificationInd ind) {
		try {
			AcknowledgeInd ack = new AcknowledgeInd(PduHeaders.CURRENT_MMS_VERSION, ind.getTransactionId());
			sendPdu(new PduComposer(mContext, ack).make());
		} catch (Exception e) {
			Log.e(TAG, "acknowledge failed", e);
		}
	}

	/**
	 * Parses a downloaded message and stores it in the platform's inbox; returns its uri. Anything
	 * but a retrieve confirmation with an OK (or no) status is an MmsException.
	 */
	static Uri storeRetrieveConf(Context context, byte[] data) throws MmsException {
		if (data == null) {
			throw new MmsException("empty download");
		}
		GenericPdu pdu = new PduParser(data, MmsUtils.shouldParseContentDisposition()).parse();
		if (!(pdu instanceof RetrieveConf)) {
			throw new MmsException("download is no message: " + pdu);
		}
		RetrieveConf conf = (RetrieveConf) pdu;
		int status = conf.getRetrieveStatus();
		if (status != 0 && status != PduHeaders.RETRIEVE_STATUS_OK) {
			throw new MmsException("retrieve status " + status);
		}
		return PduPersister.getPduPersister(context).persist(conf, Telephony.Mms.Inbox.CONTENT_URI,
				true, false, null);
	}
}
