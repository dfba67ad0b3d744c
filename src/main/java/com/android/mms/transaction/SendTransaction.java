package com.android.mms.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.android.mms.util.SendingProgressTokenManager;
import com.att.logger.Log;
import com.att.uinbox.protocol.MmsUtils;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one of the app's messages: its SendReq is composed and posted to the MMS centre, and the
 * centre's send confirmation decides the outcome. A message sent by the platform comes here with
 * the confirmation already in hand. On success the sent copy is in the platform's MMS store and
 * the state's uri names it.
 */
public class SendTransaction extends Transaction {
	private static final String TAG = "SendTransaction";

	/** The app's messages this send reports on. */
	public final List<Long> mMessageIdsList = new ArrayList<Long>();

	private final byte[] mResponse;
	private final long mDate;
	private final Uri mSentUri;

	public SendTransaction(Context context, int serviceId, TransactionSettings settings, String uri) {
		super(context, serviceId, settings);
		mId = uri;
		mMessageId = ContentUris.parseId(Uri.parse(uri));
		mMessageIdsList.add(mMessageId);
		mResponse = null;
		mDate = 0;
		mSentUri = null;
	}

	public SendTransaction(Context context, int serviceId, TransactionSettings settings, long messageId,
			String mmsUri, byte[] response, long date) {
		super(context, serviceId, settings);
		mId = mmsUri != null ? mmsUri : String.valueOf(messageId);
		mMessageId = messageId;
		mMessageIdsList.add(messageId);
		mResponse = response;
		mDate = date;
		mSentUri = mmsUri != null ? Uri.parse(mmsUri) : null;
	}

	@Override
	public int getType() {
		return SEND_TRANSACTION;
	}

	@Override
	protected void execute() throws Exception {
		if (mSentUri != null || mResponse != null) {
			// Sent by the platform: only its confirmation is left to read.
			SendConf conf = parseConf(mResponse);
			if (conf != null) {
				recordSent(mSentUri, conf, mDate);
			}
			return;
		}
		SendReq sendReq = MmsUtils.getSendRequest(mMessageId);
		if (sendReq == null) {
			Log.e(TAG, "no send request for message " + mMessageId);
			return;
		}
		byte[] pdu = new PduComposer(mContext, sendReq).make();
		if (pdu == null) {
			Log.e(TAG, "send request of message " + mMessageId + " could not be composed");
			return;
		}
		Log.v(TAG, "sending message " + mMessageId + " (" + pdu.length + " bytes), thread "
				+ SendingProgressTokenManager.get(mMessageId));
		SendConf conf = parseConf(sendPdu(pdu));
		if (conf != null) {
			Uri sent = PduPersister.getPduPersister(mContext).persist(sendReq,
					Telephony.Mms.Sent.CONTENT_URI, true, false, null);
			recordSent(sent, conf, sendReq.getDate() * 1000L);
		}
	}

	/** The confirmation, when the centre accepted the message; null otherwise. */
	private SendConf parseConf(byte[] response) {
		if (response == null) {
			Log.e(TAG, "no send confirmation for message " + mMessageId);
			return null;
		}
		GenericPdu pdu = new PduParser(response, false).parse();
		if (!(pdu instanceof SendConf)) {
			Log.e(TAG, "answer to message " + mMessageId + " is no send confirmation: " + pdu);
			return null;
		}
		SendConf conf = (SendConf) pdu;
		if (conf.getResponseStatus() != PduHeaders.RESPONSE_STATUS_OK) {
			Log.e(TAG, "message " + mMessageId + " refused, status " + conf.getResponseStatus());
			return null;
		}
		return conf;
	}

	/** Stamps the sent copy with the centre's message id (and date), and ends in success. */
	private void recordSent(Uri sent, SendConf conf, long date) {
		if (sent != null) {
			ContentValues values = new ContentValues(2);
			if (conf.getMessageId() != null) {
				values.put(Telephony.Mms.MESSAGE_ID, PduPersister.toIsoString(conf.getMessageId()));
			}
			if (date > 0) {
				values.put(Telephony.Mms.DATE, date / 1000L);
			}
			mContext.getContentResolver().update(sent, values, null, null);
		}
		SendingProgressTokenManager.remove(mMessageId);
		mTransactionState.setContentUri(sent);
		mTransactionState.setState(TransactionState.SUCCESS);
	}

	@Override
	protected void onFailed() {
		RetryScheduler.scheduleRetry(mContext, mMessageId);
	}
}
