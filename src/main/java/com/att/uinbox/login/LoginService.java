package com.att.uinbox.login;

import android.app.IntentService;
import android.content.Intent;

import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.provisioning.NimbusLogin;
import com.att.uinbox.provisioning.NimbusProvisioningUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the login in the background ("handle_login_action"). While the login status is not final
 * (the login is still on its way: the account is not ready yet, or the server asked to try again),
 * it tries again after a wait; a final status (success, or a failure the user must act on) ends the
 * run and is told to every registered OnLoginFinishedHandler.
 */
public class LoginService extends IntentService {

	private static final String TAG = "LoginService";

	static final String ACTION_HANDLE_LOGIN = "handle_login_action";

	private static final CopyOnWriteArrayList<OnLoginFinishedHandler> listeners = new CopyOnWriteArrayList<OnLoginFinishedHandler>();

	public LoginService() {
		super(TAG);
	}

	public static void registerLoginListener(OnLoginFinishedHandler listener) {
		listeners.addIfAbsent(listener);
	}

	public static void unRegisterLoginListenr(OnLoginFinishedHandler listener) {
		listeners.remove(listener);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_HANDLE_LOGIN.equals(intent.getAction())) {
			return;
		}
		long retryDelay;
		do {
			try {
				LoginController.INSTANCE.handleLogin();
			} catch (Exception e) {
				Log.e(TAG, "onHandleIntent() login failed", e);
			}
			long status = LoginController.INSTANCE.getLoginState();
			retryDelay = getRetryDelay(status);
			Log.i(TAG, "onHandleIntent() login status = " + status + ", try again in " + retryDelay + " millis");
			if (retryDelay > 0) {
				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException e) {
					return;
				}
			} else {
				for (OnLoginFinishedHandler listener : listeners) {
					listener.sendMessage(listener.obtainMessage(0, Long.valueOf(status)));
				}
			}
		} while (retryDelay > 0);
	}

	/**
	 * The next step of the login for a status: the millis to wait before the login is tried again,
	 * or 0 when the status is final.
	 */
	static long getRetryDelay(long status) {
		if (status == LoginConstants.NimbusLoginStatus.FAILED_ACCOUNT_NOT_PROVISIONED_YET.getStatus()) {
			return NimbusLogin.NIMBUS_LOGIN_ACCOUNT_NOT_READY_YET_WAIT_MILLIS;
		}
		if (status == 0
				|| status == LoginConstants.TGuardTokenErrorCodes.INVALID_AUTHZ_CODE_201_2.getErrorCode()
				|| status == LoginConstants.NimbusLoginStatus.FAILED_NEED_TO_RETRY.getStatus()
				|| status == LoginConstants.NimbusProvisioningStatus.FAILED_NEED_TO_RETRY.getStatus()) {
			return NimbusProvisioningUtils.NIMBUS_PROVISIONING_WAIT_BEFORE_RETRY_MILLIS;
		}
		return 0;
	}
}
