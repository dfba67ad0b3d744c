/*
 * Checks LoginService.getRetryDelay: statuses that are still on their way get a wait in
 * milliseconds, and final ones get 0. It also runs SmsAuthenticator.requestSmsToken on its own
 * thread against the sign-in server from StandIns for a number that server refuses, and expects
 * false. The service host's settle is used to wait until that task is done.
 */
package com.att.uinbox.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.att.start.HostApplication;
import com.att.stubs.StandIns;
import com.att.uinbox.smsauthentication.SmsAuthenticator;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

	@Test
	public void loginIsTriedAgainOnlyWhileItsStatusIsNotFinal() {
		// still on its way: tried again after the wait its cause needs
		assertEquals(15000L, LoginService.getRetryDelay(0L));
		// Most retryable causes wait 15000 ms, so a new retryable status needs its own expected
		// delay here.
		assertEquals(15000L, LoginService.getRetryDelay(LoginConstants.TGuardTokenErrorCodes.INVALID_AUTHZ_CODE_201_2.getErrorCode()));
		assertEquals(15000L, LoginService.getRetryDelay(LoginConstants.NimbusLoginStatus.FAILED_NEED_TO_RETRY.getStatus()));
		assertEquals(15000L, LoginService.getRetryDelay(LoginConstants.NimbusProvisioningStatus.FAILED_NEED_TO_RETRY.getStatus()));
		// An account not provisioned yet waits longer, 17000 ms.
		assertEquals(17000L, LoginService.getRetryDelay(LoginConstants.NimbusLoginStatus.FAILED_ACCOUNT_NOT_PROVISIONED_YET.getStatus()));
		// final: success, and failures the user must act on
		long[] finals = { 200L, 4007L, 420L, 10001L, 10002L, 10004L,
				LoginConstants.TGuardTokenErrorCodes.UNDEFINED.getErrorCode(),
				LoginConstants.TGuardTokenErrorCodes.INVALID_CREDENTIALS_201.getErrorCode(),
				LoginConstants.NimbusLoginStatus.FAILED_ACCOUNT_DELETED_WHILE_IN_STEADY_STATE.getStatus(),
				LoginConstants.NimbusProvisioningStatus.PROVISIONING_UNAVAILABLE.getStatus() };
		for (long status : finals) {
			// The status goes into the failure message so a wrong entry names itself.
			assertEquals("status " + status, 0L, LoginService.getRetryDelay(status));
		}
	}

	@Test
	public void anSmsCodeRequestTheSignInServerRefusesIsNoSuccess() throws Exception {
		StandIns standIns = new StandIns().start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			HostApplication.useSettings(standIns.appSettings());
			// a number the sign-in server has no line for: it answers errorCode=201
			shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("2065550199");
			// The environment strings must load before a token can be requested.
			assertTrue(SmsAuthenticator.INSTANCE.initEnvironmentStrings());
			// The request runs on a separate thread while the test thread waits through settle,
			// whose supplier is non-null only once the task is done.
			FutureTask<Boolean> request = new FutureTask<Boolean>(SmsAuthenticator.INSTANCE::requestSmsToken);
			new Thread(request).start();
			((HostApplication) app).getServiceHost().settle(() -> request.isDone() ? Boolean.TRUE : null);
			// The task is already done here, so get() does not block and returns the request's
			// result.
			assertFalse(request.get());
		} finally {
			// Stopping in finally releases StandIns even when an assertion fails.
			standIns.stop();
		}
	}
}
