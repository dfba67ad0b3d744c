/*
 * Looks up the read report by the id parsed from the uri, composes and posts it, and clears it
 * from the map only after the post returns.
 */
package com.android.mms.transaction;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.att.logger.Log;
import com.att.uinbox.syncmanager.MMSController;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.ReadRecInd;

/**
 * Sends the read report of one of the app's messages (kept by message id in
 * MMSController.mReadPduMap) to the MMS centre.
 */
public class ReadRecTransaction extends Transaction {
	private static final String TAG = "ReadRecTransaction";

	public ReadRecTransaction(Context context, int serviceId, TransactionSettings settings, String uri,
			Intent intent) {
		super(context, serviceId, settings);
		mId = uri;
		mMessageId = ContentUris.parseId(Uri.parse(uri));
	}

	@Override
	public int getType() {
		return READREC_TRANSACTION;
	}

	@Override
	protected void execute() throws Exception {
		ReadRecInd readRec = MMSController.mReadPduMap.get(mMessageId);
		if (readRec == null) {
			Log.e(TAG, "no read report for message " + mMessageId);
			// A missing report returns without setting the state to success.
			return;
		}
		sendPdu(new PduComposer(mContext, readRec).make());
		// If sendPdu throws, this line is not reached and the report stays in the map.
		MMSController.mReadPduMap.remove(mMessageId);
		mTransactionState.setState(TransactionState.SUCCESS);
	}
}
