package com.att.uinbox.eol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;

import com.att.start.HostApplication;
import com.att.stubs.StandIns;
import com.att.ui.screen.ConversationListScreen;
import com.att.ui.screen.EolScreen;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.SmsUtils;
import com.att.video.VideoConsts;
import com.google.gson.JsonObject;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

/**
 * End of life: the notice the message store sends with the token closes the app.
 * A sandbox of its own (the instrumented package only keys it): SmsUtils reads the end-of-life
 * state once, when its class first runs, as at a process start; here that comes after the token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.att.uinbox.eol")
public class EndOfLifeTest {

	private StandIns standIns;

	@After
	public void signOut() {
		standIns.stop();
		EolManager.clear();
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.forceCommit();
	}

	@Test
	public void endOfLifeTokenOpensTheEolScreenAndStopsTexts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		standIns = new StandIns().start();
		HostApplication.useSettings(standIns.appSettings());
		JsonObject eol = new JsonObject();
		eol.addProperty("Ty", "0");
		eol.addProperty("T2", "0");
		eol.addProperty("B1", "OK");
		eol.addProperty("TiENG", "Service ended");
		standIns.line.tokenNotification = eol;
		// signed in and past the welcome, as the default SMS app
		MetaSwitchSettings.INSTANCE.saveInSettings("externalLoginStatus", 200L, true);
		MetaSwitchSettings.INSTANCE.saveInSettings("wasCongratulationsDisplayed", true, true);
		MetaSwitchSettings.INSTANCE.saveInSettings(VideoConsts.VIDEO_STATUS, (long) VideoConsts.VideoStatus.NOT_INSTALLED.ordinal(), true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());

		LoginController.INSTANCE.getEpPAT(standIns.line.openEpSession());
		Robolectric.buildActivity(ConversationListScreen.class).setup();

		Intent next;
		do {
			next = shadowOf(app).getNextStartedActivity();
		} while (next != null && (next.getComponent() == null || !EolScreen.class.getName().equals(next.getComponent().getClassName())));
		assertEquals(EolScreen.class.getName(), next == null ? null : next.getComponent().getClassName());
		USmsMessage text = new USmsMessage();
		text.setSMSMMSSubTypeAndRecipients(false, "5551234");
		text.setText("still there?");
		assertFalse(SmsUtils.sendSmsToSmsc(text));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}
}
