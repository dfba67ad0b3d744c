package com.att.uinbox.syncmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.stubs.EpServer;
import com.att.stubs.LineStore;
import com.att.stubs.StandIns;
import com.att.ui.screen.ConversationListScreen;
import com.att.ui.tc.LoginAuthenticationScreen;
import com.att.ui.tc.TCCongratulationsScreen;
import com.att.ui.tc.TCTermConditionScreen;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The message store in the cloud, kept in sync: what the store holds comes down into MBox through
 * the Comet channel and the SYNC download, and a text the phone sends is tied to the store's copy
 * of it by its hash. Signed in against the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	private StandIns standIns;
	private Application app;
	private ServiceHost services;

	@Before
	public void signIn() throws Exception {
		standIns = new StandIns().start();
		standIns.ep.setPollHoldMs(500);
		app = RuntimeEnvironment.getApplication();
		services = ((HostApplication) app).getServiceHost();
		// the message box of an earlier test's application lives on in this class loader
		MBox.getInstance().clearDatabase();
		HostApplication.useSettings(standIns.appSettings());
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(StandIns.NUMBER);
		MetaSwitchSettings.INSTANCE.saveInSettings("forceMediaId", true, true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		standIns.market.setListed(app.getPackageName(), true);
		Robolectric.buildActivity(ConversationListScreen.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		reach(TCTermConditionScreen.class).findViewById(R.id.register).performClick();
		Activity screen = reach(LoginAuthenticationScreen.class);
		((EditText) screen.findViewById(R.id.userName)).setText(StandIns.USER);
		((EditText) screen.findViewById(R.id.password)).setText(StandIns.PASSWORD);
		screen.findViewById(R.id.SignIn).performClick();
		reach(TCCongratulationsScreen.class);
	}

	@After
	public void stop() {
		CometManager.stopThread();
		standIns.stop();
	}

	@Test
	public void voicemailAndTextInTheStoreComeDownIntoTheirThreads() throws Exception {
		// a text seen only in the cloud waits this long for its copy from the radio
		MetaSwitchSettings.INSTANCE.saveInSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD", 1000L, true);
		byte[] audio = EpServer.silentAmr(2);
		String voiceId = standIns.line.leaveVoicemail("+12065550111", 2, "Call me back.", audio);
		String textId = standIns.line.addMessage(text("IN", "+12065550122", "+1" + StandIns.NUMBER, "Lunch at noon?"));

		// the long poll the app opens on start once signed in
		CometManager.getInstance();

		// a voicemail stays hidden until its audio is in
		IUMessage voice = settle(() -> {
			IUMessage m = MBox.getInstance().getMessageByBackendId(voiceId);
			return m != null && m.getMessageStatus() != IUMessage.Status.HIDDEN ? m : null;
		});
		IUMessage lunch = settle(() -> MBox.getInstance().getMessageByBackendId(textId));
		assertEquals("Lunch at noon?", lunch.getText());
		assertInItsThread(voice);
		assertInItsThread(lunch);
		assertTrue(voice.getThreadId() != lunch.getThreadId());
		String file = MBox.getInstance().getAllAttachmentUrls(voice.getId()).get(0);
		assertArrayEquals(audio, Files.readAllBytes(Paths.get(file)));
	}

	@Test
	public void sentTextIsTiedToItsCopyInTheStore() throws Exception {
		app.startService(new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:2065550133"))
				.putExtra(Intent.EXTRA_TEXT, "On my way").setClass(app, RespondViaTextService.class));
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams sent = settle(radio::getLastSentTextMessageParams);
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		long id = shadowOf(sent.getSentIntent()).getSavedIntent().getLongExtra("messageId", -1);
		settle(() -> MBox.getInstance().getMessageByMessageId(id).getSubType() == 200 ? id : null);

		// the network files what the line sends in the line's store
		String copyId = standIns.line.addMessage(text("OUT", "+1" + StandIns.NUMBER, sent.getDestinationAddress(),
				sent.getText()));
		CometManager.getInstance();

		IUMessage mine = settle(() -> {
			IUMessage m = MBox.getInstance().getMessageByMessageId(id);
			return copyId.equals(m.getBackendID()) ? m : null;
		});
		assertEquals("On my way", mine.getText());
	}

	@Test
	public void clearingAllMessagesDeletesTheLinesMessagesInTheStore() throws Exception {
		standIns.line.leaveVoicemail("+12065550111", 2, "Call me back.", EpServer.silentAmr(2));
		standIns.line.addMessage(text("IN", "+12065550122", "+1" + StandIns.NUMBER, "Lunch at noon?"));

		app.startService(new Intent("com.att.action.REFRESH", null, app, SyncManagerRefresh.class).putExtra(
				SyncManager.IntentExtraNames.SYNCMANGER_ACTION, SyncManager.ExtraSyncManagerActionValues.CLEAR_ALL_MESSAGES));

		settle(() -> standIns.line.getMessages().stream().allMatch(m -> m.has("Deleted")) ? true : null);
	}

	private static JsonObject text(String direction, String from, String to, String payload) {
		JsonObject text = new JsonObject();
		text.addProperty("From", from);
		JsonArray recipients = new JsonArray();
		recipients.add(to);
		text.add("To", recipients);
		text.addProperty("TextPayload", payload);
		JsonObject message = new JsonObject();
		message.addProperty("Type", "TEXT");
		message.addProperty("Direction", direction);
		message.addProperty("DateInUTC", LineStore.utcNow());
		message.add("Text", text);
		return message;
	}

	private static void assertInItsThread(IUMessage message) {
		long[] ids = MBox.getInstance().getAllMessageIDsForThread(message.getThreadId());
		assertTrue(message.getThreadId() > 0 && Arrays.stream(ids).anyMatch(i -> i == message.getId()));
	}

	/** Opens each screen the app starts, in turn, until one of the target class shows. */
	private Activity reach(Class<? extends Activity> target) throws Exception {
		return settle(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				return null;
			}
			try {
				Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
				return target.isInstance(activity) ? activity : null;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Runs the phone until the value shows (at most 30 s): main-thread messages, the services the
	 * app starts and the alarms that fall due.
	 */
	private <T> T settle(Supplier<T> value) throws InterruptedException {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		long end = System.currentTimeMillis() + 30000;
		T result = value.get();
		while (result == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			services.runStarted();
			for (ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
					a != null && a.triggerAtTime <= System.currentTimeMillis(); a = alarms.peekNextScheduledAlarm()) {
				alarms.fireAlarm(a);
			}
			Thread.sleep(50);
			result = value.get();
		}
		assertNotNull(result);
		return result;
	}
}
