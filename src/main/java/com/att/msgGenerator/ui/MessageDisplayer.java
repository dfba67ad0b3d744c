/*
 * Wraps a message in a Runnable that shows it as a long toast when run, so it can be posted to the
 * UI thread. A null message shows nothing.
 */
package com.att.msgGenerator.ui;

import android.content.Context;
import android.widget.Toast;

/***
 * Responsible on Show Toast to Android UI Thread
 */
public class MessageDisplayer implements Runnable {

	private String mMessage = null;
	private Context mContext;

	public MessageDisplayer(Context context, String message) {
		mContext = context;
		mMessage = message;
	}

	@Override
	public void run() {
		if (mMessage != null) {
			final Toast confirmationMessage = Toast.makeText(mContext,
					mMessage, Toast.LENGTH_LONG);
			confirmationMessage.show();
		}
	}
}
