package com.att.uinbox.login;

import android.os.Handler;
import android.os.Message;

/**
 * Hears the results of the background login (LoginService) on the thread it was created on.
 * The message carries the login status (a Long).
 */
public abstract class OnLoginFinishedHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		loginCompleted((Long) msg.obj);
	}

	protected abstract void loginCompleted(long loginResult);
}
