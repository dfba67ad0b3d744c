package com.att.uinbox.login;

import android.content.Context;
import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.ui.receiver.NotificationService;
import com.att.logger.Log;

/**
 * Tells the user, by a notification, that the background login has succeeded while the app was
 * not in front (the set-up screens hear it themselves while they are shown).
 */
public enum LoginNotificationsController {

	INSTANCE;

	private static final String TAG = "LoginNotificationsController";

	private Context context;
	private OnLoginFinishedHandler loginFinishedHandler;

	/** Starts hearing the results of LoginService; called on the main thread, which then hears them. */
	public synchronized void bindToLoginService(Context context) {
		this.context = context;
		if (loginFinishedHandler == null) {
			loginFinishedHandler = new MainThreadLoginFinishedHandler();
			LoginService.registerLoginListener(loginFinishedHandler);
		}
	}

	private void onLoginCompleted(long loginResult) {
		if (loginResult == 200L && !EncoreApplication.isAppInForeground()) {
			Log.d(TAG, "onLoginCompleted() login succeeded in the background - notify the user");
			Intent intent = new Intent(context, NotificationService.class);
			intent.setAction("com.att.action.LOGIN_NOTIFICATION");
			intent.putExtra("loginNotificationIconResId", R.drawable.icon_message_notification);
			intent.putExtra("loginNotificationTitleTextResId", R.string.login_notification_title_text_success);
			intent.putExtra("loginNotificationTickerTextResId", R.string.login_notification_ticker_text_success);
			context.startService(intent);
		}
	}

	private static class MainThreadLoginFinishedHandler extends OnLoginFinishedHandler {

		@Override
		protected void loginCompleted(long loginResult) {
			INSTANCE.onLoginCompleted(loginResult);
		}
	}
}
