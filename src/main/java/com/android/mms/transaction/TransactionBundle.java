package com.android.mms.transaction;

import android.content.Intent;
import android.os.Bundle;

/**
 * What a transaction request carries to the service's handler: its type, the message uri and the
 * intent that asked for it.
 */
public class TransactionBundle {
	private static final String TRANSACTION_TYPE = "type";
	private static final String URI = "uri";

	private final Bundle mBundle;
	private Intent mIntent;

	public TransactionBundle(int transactionType, String uri) {
		mBundle = new Bundle();
		mBundle.putInt(TRANSACTION_TYPE, transactionType);
		mBundle.putString(URI, uri);
	}

	public TransactionBundle(Bundle bundle) {
		mBundle = bundle;
	}

	public void setIntent(Intent intent) {
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}

	/** -1 when the bundle names no type. */
	public int getTransactionType() {
		return mBundle.getInt(TRANSACTION_TYPE, -1);
	}

	public String getUri() {
		return mBundle.getString(URI);
	}
}
