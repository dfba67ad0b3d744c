package com.android.mms.transaction;

import android.content.ContentUris;
import android.content.Intent;

import com.att.uinbox.db.MessagesContentProvider;

/**
 * The transaction service of platforms before Lollipop. It runs the same queue; a send request
 * ("ACTION_SEND_UMESSAGE" with the message id) becomes a send transaction of that message.
 */
public class TransactionService extends TransactionServiceL {

	public static final String ACTION_SEND_UMESSAGE = "android.intent.action.ACTION_SEND_UMESSAGE";

	@Override
	public void onNewIntent(Intent intent, int serviceId) {
		if (ACTION_SEND_UMESSAGE.equals(intent.getAction())) {
			long messageId = intent.getLongExtra("messageId", -1);
			intent.putExtra("type", Transaction.SEND_TRANSACTION);
			intent.putExtra("uri", ContentUris.withAppendedId(MessagesContentProvider.CONTENT_URI, messageId).toString());
		}
		super.onNewIntent(intent, serviceId);
	}
}
