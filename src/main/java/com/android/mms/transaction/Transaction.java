package com.android.mms.transaction;

import android.content.Context;

import com.att.logger.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One MMS exchange with the MMS centre (send, notification, retrieve, read report). process()
 * runs it on a thread of its own; when it ends, its state says how, and its observers are told.
 */
public abstract class Transaction extends Observable {
	private static final String TAG = "Transaction";

	public static final int NOTIFICATION_TRANSACTION = 0;
	public static final int RETRIEVE_TRANSACTION = 1;
	public static final int SEND_TRANSACTION = 2;
	public static final int READREC_TRANSACTION = 3;

	protected final Context mContext;
	private final int mServiceId;
	protected final TransactionState mTransactionState = new TransactionState();
	protected TransactionSettings mTransactionSettings;
	/** What the transaction works on (a message uri or a content location); equal ids, same work. */
	protected String mId;
	protected long mMessageId = -1;

	protected Transaction(Context context, int serviceId, TransactionSettings settings) {
		mContext = context;
		mServiceId = serviceId;
		mTransactionSettings = settings;
	}

	public int getServiceId() {
		return mServiceId;
	}

	public TransactionSettings getConnectionSettings() {
		return mTransactionSettings;
	}

	public void setConnectionSettings(TransactionSettings settings) {
		mTransactionSettings = settings;
	}

	public TransactionState getState() {
		return mTransactionState;
	}

	/** The id of the app's message this transaction is for, -1 when it has none. */
	public long getMessageId() {
		return mMessageId;
	}

	public abstract int getType();

	public boolean isEquivalent(Transaction transaction) {
		return getClass() == transaction.getClass() && mId != null && mId.equals(transaction.mId);
	}

	/**
	 * Starts the work on its own thread. Whatever ends it, a state other than success becomes
	 * failure, and then the observers are told.
	 */
	public void process() {
		new Thread(getClass().getSimpleName()) {
			@Override
			public void run() {
				try {
					execute();
				} catch (Throwable t) {
					Log.e(TAG, "transaction " + mId + " failed", t);
				} finally {
					if (mTransactionState.getState() != TransactionState.SUCCESS) {
						mTransactionState.setState(TransactionState.FAILED);
						onFailed();
					}
					notifyObservers();
				}
			}
		}.start();
	}

	/** The exchange itself; it sets the state to success once done. */
	protected abstract void execute() throws Exception;

	/** Runs on the transaction's thread when it did not succeed, before observers are told. */
	protected void onFailed() {
	}

	private TransactionSettings settings() {
		if (mTransactionSettings == null) {
			mTransactionSettings = new TransactionSettings(mContext);
		}
		return mTransactionSettings;
	}

	/** Posts a PDU to the MMS centre and returns its answer. */
	protected byte[] sendPdu(byte[] pdu) throws IOException {
		return sendPdu(pdu, settings().getMmscUrl());
	}

	protected byte[] sendPdu(byte[] pdu, String url) throws IOException {
		TransactionSettings settings = settings();
		return HttpUtils.httpConnection(url, pdu, HttpUtils.HTTP_POST_METHOD, settings.isProxySet(),
				settings.getProxyAddress(), settings.getProxyPort());
	}

	/** Fetches a PDU (a message the MMS centre keeps) from its content location. */
	protected byte[] getPdu(String url) throws IOException {
		TransactionSettings settings = settings();
		return HttpUtils.httpConnection(url, null, HttpUtils.HTTP_GET_METHOD, settings.isProxySet(),
				settings.getProxyAddress(), settings.getProxyPort());
	}

	/**
	 * The IPv4 address of the host as an int, lowest byte first (as routes take it), or -1 when
	 * it cannot be resolved to IPv4.
	 */
	public static int lookupHost(String hostname) {
		try {
			byte[] bytes = InetAddress.getByName(hostname).getAddress();
			if (bytes.length != 4) {
				return -1;
			}
			return ((bytes[3] & 0xff) << 24) | ((bytes[2] & 0xff) << 16) | ((bytes[1] & 0xff) << 8)
					| (bytes[0] & 0xff);
		} catch (UnknownHostException e) {
			return -1;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": serviceId=" + mServiceId + " id=" + mId;
	}
}
