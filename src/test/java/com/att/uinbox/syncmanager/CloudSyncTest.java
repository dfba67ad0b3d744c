package com.att.uinbox.syncmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.stubs.EpServer;
import com.att.stubs.LineStore;
import com.att.stubs.StandIns;
import com.att.ui.screen.ConversationListScreen;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.ui.tc.LoginAuthenticationScreen;
import com.att.ui.tc.TCCongratulationsScreen;
import com.att.ui.tc.TCTermConditionScreen;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The message store in the cloud, kept in sync: what the store holds comes down into MBox through
 * the Comet channel and the SYNC download, and a text the phone sends is tied to the store's copy
 * of it by its hash. Signed in against the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	/**
	 * The servers the app talks to; line is the message store tests seed and read back.
	 */
	private StandIns standIns;
	private Application app;
	/**
	 * Services the app starts are queued here and run only when settle calls runStarted().
	 */
	private ServiceHost services;

	@Before
	public void signIn() throws Exception {
		standIns = new StandIns().start();
		// The long poll is held at most 500 ms, so the Comet loop answers well within settle's 50
		// ms steps and 30 s limit.
		standIns.ep.setPollHoldMs(500);
		app = RuntimeEnvironment.getApplication();
		services = ((HostApplication) app).getServiceHost();
		// the message box of an earlier test's application lives on in this class loader
		MBox.getInstance().clearDatabase();
		// The app's settings now point at the servers started above.
		HostApplication.useSettings(standIns.appSettings());
		// The phone reports the line's number, which the texts seeded below use as "+1" plus
		// NUMBER.
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(StandIns.NUMBER);
		MetaSwitchSettings.INSTANCE.saveInSettings("forceMediaId", true, true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		standIns.market.setListed(app.getPackageName(), true);
		// Launching the list screen starts the sign-in flow; each screen it leads to is built by
		// reach, in order.
		Robolectric.buildActivity(ConversationListScreen.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		reach(TCTermConditionScreen.class).findViewById(R.id.register).performClick();
		Activity screen = reach(LoginAuthenticationScreen.class);
		((EditText) screen.findViewById(R.id.userName)).setText(StandIns.USER);
		((EditText) screen.findViewById(R.id.password)).setText(StandIns.PASSWORD);
		screen.findViewById(R.id.SignIn).performClick();
		// Reaching this screen is the only check that sign-in succeeded.
		reach(TCCongratulationsScreen.class);
	}

	@After
	public void stop() {
		// The Comet thread is stopped before the servers it polls are.
		CometManager.stopThread();
		standIns.stop();
	}

	@Test
	public void voicemailAndTextInTheStoreComeDownIntoTheirThreads() throws Exception {
		// a text seen only in the cloud waits this long for its copy from the radio
		MetaSwitchSettings.INSTANCE.saveInSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD", 1000L, true);
		// Two seconds of silent audio, whose bytes are compared with the downloaded file at the
		// end of the test.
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
		// The text needs no HIDDEN check; it counts as down as soon as MBox has it by its store
		// id.
		IUMessage lunch = settle(() -> MBox.getInstance().getMessageByBackendId(textId));
		assertEquals("Lunch at noon?", lunch.getText());
		assertInItsThread(voice);
		assertInItsThread(lunch);
		// The two messages come from different senders, so they must land in different threads.
		assertTrue(voice.getThreadId() != lunch.getThreadId());
		// The voicemail's first attachment is a file path, and the file must hold exactly the
		// audio left in the store.
		String file = MBox.getInstance().getAllAttachmentUrls(voice.getId()).get(0);
		assertArrayEquals(audio, Files.readAllBytes(Paths.get(file)));
	}

	@Test
	public void sentTextIsTiedToItsCopyInTheStore() throws Exception {
		// The intent a phone sends when the user replies to a call by text, pointed at
		// RespondViaTextService.
		app.startService(new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:2065550133"))
				.putExtra(Intent.EXTRA_TEXT, "On my way").setClass(app, RespondViaTextService.class));
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		// Waits until the service hands the text to the radio.
		ShadowSmsManager.TextSmsParams sent = settle(radio::getLastSentTextMessageParams);
		// Sending the sent intent with RESULT_OK plays the radio reporting success. The saved
		// intent's messageId extra then names the MBox row.
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		long id = shadowOf(sent.getSentIntent()).getSavedIntent().getLongExtra("messageId", -1);
		// The row becomes a sent message only after the result above is handled.
		settle(() -> MBox.getInstance().getMessageByMessageId(id).getSubType() == IUMessage.MESSAGE_SUBTYPE_SEND ? id : null);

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

		// Ends once every message in the store has a Deleted property; settle fails the test after
		// 30 s.
		settle(() -> standIns.line.getMessages().stream().allMatch(m -> m.has("Deleted")) ? true : null);
	}

	@Test
	public void voicemailPlaysPausesSeeksAndSwitchesTheSpeakerInItsBubble() throws Exception {
		// Every media source reports a 2000 ms duration to the shadowed player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ConversationThreadScreen screen = openThread(syncDown(standIns.line.leaveVoicemail("+12065550111", 2,
				"Call me back.", EpServer.silentAmr(2))));
		// the play button of the audio view, the switcher's first side
		tap(() -> ((ViewGroup) ((ViewGroup) bubble(screen, 0).findViewById(R.id.viewSwitcher1)).getChildAt(0)).getChildAt(0));
		// The player's content description reads "Pause" while the audio plays and "Play" once it
		// is paused.
		settle(() -> "Pause".equals(bubble(screen, 0).findViewById(R.id.player).getContentDescription()) ? screen : null);
		tap(() -> bubble(screen, 0).findViewById(R.id.player));
		SeekBar seek = settle(() -> "Play".equals(bubble(screen, 0).findViewById(R.id.player).getContentDescription())
				? (SeekBar) bubble(screen, 0).findViewById(R.id.seek) : null);
		// The listener is driven by hand, in the order a drag gives: start, a change to 50 by the
		// user, stop.
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		// After that seek, the elapsed label must read 00:01 on the 2000 ms track.
		settle(() -> "00:01".equals(((TextView) bubble(screen, 0).findViewById(R.id.timeElapsed)).getText().toString())
				? screen : null);
		tap(() -> bubble(screen, 0).findViewById(R.id.speakerButton));
		// The speaker button flips an application-wide flag, not a state of the bubble.
		settle(() -> EncoreApplication.getInstance().isApplicationSpeakerOn() ? screen : null);
	}

	@Test
	public void voicemailShowsItsTranscriptionWithItsAudio() throws Exception {
		ConversationThreadScreen screen = openThread(syncDown(standIns.line.leaveVoicemail("+12065550111", 2,
				"Call me back.", EpServer.silentAmr(2))));
		// The transcription left with the voicemail shows as the bubble's text, and the audio view
		// is in the same bubble.
		assertEquals("Call me back.", ((TextView) bubble(screen, 0).findViewById(R.id.balloonText)).getText().toString());
		assertNotNull(bubble(screen, 0).findViewById(R.id.viewSwitcher1));
	}

	@Test
	public void messagesMarkedFavouriteAndDeletedFromTheirBubblesAreSoInTheStore() throws Exception {
		String[] ids = texts("One", "Two", "Three");
		ConversationThreadScreen screen = openThread(syncDown(ids));
		// Tapping the body brings up the bubble's buttons, which tap waits for until they show.
		tap(() -> bubble(screen, 0).findViewById(R.id.body));
		tap(() -> bubble(screen, 0).findViewById(R.id.favoriteButton));
		settle(() -> standIns.line.getMessage(ids[0]).has("Favorite") ? screen : null);
		tap(() -> bubble(screen, 1).findViewById(R.id.body));
		tap(() -> bubble(screen, 1).findViewById(R.id.deleteButton));
		settle(() -> standIns.line.getMessage(ids[1]).has("Deleted") ? screen : null);
		// Only the first text is favourite, and only the second is deleted; the first and third
		// keep no Deleted property.
		assertTrue(standIns.line.getMessage(ids[0]).get("Favorite").getAsBoolean());
		assertTrue(!standIns.line.getMessage(ids[0]).has("Deleted") && !standIns.line.getMessage(ids[2]).has("Deleted"));
	}

	@Test
	public void messageTickedAndDeletedInEditModeIsDeletedInTheStore() throws Exception {
		String[] ids = texts("One", "Two");
		ConversationThreadScreen screen = openThread(syncDown(ids));
		// Edit mode gives each bubble a tick box. Deleting then goes through a confirmation
		// dialog, whose primary button sends the delete.
		shadowOf(screen).clickMenuItem(R.id.editThread);
		tap(() -> bubble(screen, 0).findViewById(R.id.DeleteBt));
		tap(() -> screen.findViewById(R.id.EditDeleteBt));
		tap(() -> ShadowDialog.getLatestDialog().findViewById(R.id.primaryButton));
		settle(() -> standIns.line.getMessage(ids[0]).has("Deleted") ? screen : null);
		assertTrue(!standIns.line.getMessage(ids[1]).has("Deleted"));
	}

	@Test
	public void moreThanAPageOfMessagesMarkedDeletedAreAllDeleted() throws Exception {
		// 250 deleted texts are more than one page of the upload, and each is 1 ms newer than the
		// one before.
		for (int i = 0; i < 250; i++) {
			USmsMessage sms = new USmsMessage();
			sms.setSMSMMSSubTypeAndRecipients(false, "+12065550122");
			sms.setText("text " + i);
			sms.setModified(System.currentTimeMillis() - 60000 + i);
			sms.setMessageStatus(IUMessage.Status.DELETED);
			MBox.getInstance().createMessage(sms, true, true);
		}
		// All 250 must be marked deleted before the upload and none after.
		// invokeUploadToMetaSwitch is called on the test thread and has finished when it returns.
		assertEquals(250, MBox.getInstance().findAllMarkedAsDeletedMessages(null, null, null, null, 0, 0).length);
		// The upload expects the initial download to have finished, so this flag is set first.
		MetaSwitchSettings.INSTANCE.saveInSettings("IsInitialSyncDownloadMswCompleted", true, true);
		SyncManagerRefresh.invokeUploadToMetaSwitch(app);
		assertEquals(0, MBox.getInstance().findAllMarkedAsDeletedMessages(null, null, null, null, 0, 0).length);
	}

	@Test
	public void anUploadToTheStoreDownloadsNothingFromIt() throws Exception {
		String voiceId = standIns.line.leaveVoicemail("+12065550111", 2, "Call me back.", EpServer.silentAmr(2));
		USmsMessage sms = new USmsMessage();
		sms.setSMSMMSSubTypeAndRecipients(false, "+12065550122");
		sms.setText("Gone");
		// A deleted local text gives the upload something to send, and its removal from MBox shows
		// the upload is done.
		sms.setModified(System.currentTimeMillis() - 60000);
		sms.setMessageStatus(IUMessage.Status.DELETED);
		MBox.getInstance().createMessage(sms, true, true);
		MetaSwitchSettings.INSTANCE.saveInSettings("IsInitialSyncDownloadMswCompleted", true, true);

		app.startService(new Intent("com.att.action.REFRESH", null, app, SyncManagerRefresh.class).putExtra(
				SyncManager.IntentExtraNames.SYNCMANGER_ACTION, SyncManager.ExtraSyncManagerActionValues.UPLOAD_TO_METASWITCH));

		// the upload is done once the message deleted here is gone
		settle(() -> MBox.getInstance().findAllMarkedAsDeletedMessages(null, null, null, null, 0, 0).length == 0 ? true : null);
		// The voicemail waiting in the store must not have been downloaded by the upload.
		assertNull(MBox.getInstance().getMessageByBackendId(voiceId));
	}

	@Test
	public void aSyncAskedForAgainWhileTheFirstWaitsStillLetsTheServiceStop() throws Exception {
		ServiceController<SyncManagerRefresh> refresh = Robolectric.buildService(SyncManagerRefresh.class).create();
		Intent sync = new Intent("com.att.action.REFRESH", null, app, SyncManagerRefresh.class).putExtra(
				SyncManager.IntentExtraNames.SYNCMANGER_ACTION, SyncManager.ExtraSyncManagerActionValues.DOWNLOAD_FROM_METASWITCH);
		// Two starts with the same DOWNLOAD intent and startIds 1 and 2, the second arriving while
		// the first still waits.
		refresh.withIntent(sync).startCommand(0, 1);
		refresh.withIntent(sync).startCommand(0, 2);

		// the second request joins the queued first one; the service stops by its startId, the newest
		settle(() -> shadowOf(refresh.get()).getStopSelfId() == 2 ? true : null);
	}

	/** Texts from one number in the store, a minute apart (at one time they would be one text). */
	private String[] texts(String... payloads) throws Exception {
		MetaSwitchSettings.INSTANCE.saveInSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD", 1000L, true);
		String[] ids = new String[payloads.length];
		for (int i = 0; i < ids.length; i++) {
			JsonObject text = text("IN", "+12065550122", "+1" + StandIns.NUMBER, payloads[i]);
			// Instant.toString() gives an ISO form ending in "Z", possibly with fractions; the
			// first 19 characters keep date and time down to the second.
			text.addProperty("DateInUTC", Instant.now().minusSeconds(60L * (ids.length - i)).toString().substring(0, 19));
			ids[i] = standIns.line.addMessage(text);
		}
		return ids;
	}

	/** Syncs the store down until its messages show in the phone; returns the last. */
	private IUMessage syncDown(String... backendIds) throws Exception {
		// Opens the long poll, then waits for each id in turn to be in MBox and not HIDDEN. It
		// returns the last, or null when no ids are given.
		CometManager.getInstance();
		IUMessage m = null;
		for (String id : backendIds) {
			m = settle(() -> {
				IUMessage down = MBox.getInstance().getMessageByBackendId(id);
				return down != null && down.getMessageStatus() != IUMessage.Status.HIDDEN ? down : null;
			});
		}
		return m;
	}

	/** The thread screen opened on the message's thread, as ReplyToConversationCommand opens it. */
	private ConversationThreadScreen openThread(IUMessage message) throws Exception {
		// The extras carry the thread id and the sender as number, participants, sender and the
		// one recipient.
		Intent intent = new Intent(app, ConversationThreadScreen.class).putExtra("thread_id", message.getThreadId())
				.putExtra("phone_number", message.getSender()).putExtra("participants", message.getSender())
				.putExtra("sender", message.getSender()).putExtra("recipients", new String[] { message.getSender() });
		ConversationThreadScreen screen = Robolectric.buildActivity(ConversationThreadScreen.class, intent).setup().get();
		// Waits until the row of the thread's last message is laid out, since bubble() returns
		// null for a position not yet shown.
		int rows = MBox.getInstance().getAllMessageIDsForThread(message.getThreadId()).length;
		return settle(() -> bubble(screen, rows - 1) != null ? screen : null);
	}

	/** The row of the thread's list at the position, the list laid out anew. */
	private static View bubble(ConversationThreadScreen screen, int position) {
		// The list is measured and laid out at 720 by 1280 on every call so that it builds its
		// rows. getChildAt counts only the rows laid out, so a position beyond them gives null.
		ListView list = screen.findViewById(R.id.conversationList);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return list.getChildAt(position);
	}

	/** Clicks the view once it shows. */
	private void tap(Supplier<View> view) throws InterruptedException {
		// The supplier is asked again once the view shows, so the click goes to the view as found
		// at that moment.
		settle(() -> view.get().isShown() ? view.get() : null).performClick();
	}

	/**
	 * Builds a TEXT message in the store's JSON form: direction, the current UTC date and a Text
	 * object with From, a one-entry To array and the payload.
	 */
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
		// The message must have a positive thread id and be one of that thread's messages in MBox.
		assertTrue(message.getThreadId() > 0 && Arrays.stream(ids).anyMatch(i -> i == message.getId()));
	}

	/** Opens each screen the app starts, in turn, until one of the target class shows. */
	private Activity reach(Class<? extends Activity> target) throws Exception {
		return settle(() -> {
			// Each started activity is built and set up in turn, so a screen that starts the next
			// one moves the flow on. A screen of another class is passed over, and null keeps
			// settle waiting.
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
		// Each round idles the main looper by 50 ms, runs the queued services and fires every
		// alarm whose time has come, then sleeps 50 ms. The loop ends on a non-null value, and one
		// still null after 30 s fails the assertion.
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
