/*
 * Tests receiving texts as the phone's default SMS app. Each test signs in through settings alone,
 * with no screens. deliver broadcasts SMS_DELIVER with one PDU from FROM, and the test then polls
 * up to 20 s, idling the main looper and running the started services. The results are read from
 * the phone's SMS inbox, from MBox by the inbox row's id and from the notification manager. The
 * settings outlive each test, so signOut clears and commits them. The last test checks two
 * spam-service reply strings only.
 */
package com.att.uinbox.syncmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.stubs.SmsCentre;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.SpamUtils;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

/** Receive: an SMS the phone delivers lands in its sender's thread and is notified. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverServiceTest {

	/**
	 * Sender of every delivered text; the earlier text in the first test uses it too, so both
	 * share a thread.
	 */
	private static final String FROM = "5551230001";

	/** The settings outlive the application of a test: leave none behind. */
	@After
	public void signOut() {
		MetaSwitchSettings.INSTANCE.clearSettings();
		// The clear is committed at once, so no setting is left for the next test's application.
		MetaSwitchSettings.INSTANCE.forceCommit();
	}

	/** Signed in, on the line of this number, as the phone's default SMS app. */
	private static void signInAsTheDefaultSmsApp(Application app) {
		// Starts from empty settings, so a setting saved by an earlier test cannot leak in.
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.saveInSettings("externalLoginStatus", 200L, true);
		MetaSwitchSettings.INSTANCE.saveInSettings("DirectoryNumber", "2065550100", true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		// SMS_DELIVER is a broadcast a phone sends holding BROADCAST_SMS. Here the app sends it
		// itself, so the app is given that permission.
		shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
	}

	/** The phone delivers a text from FROM to the default SMS app. */
	private static void deliver(Application app, String text) {
		Intent deliver = new Intent("android.provider.Telephony.SMS_DELIVER");
		// One PDU in 3gpp format, as a phone delivers a single-part text.
		deliver.putExtra("pdus", new Object[] {SmsCentre.deliverPdu(FROM, text)});
		deliver.putExtra("format", "3gpp");
		app.sendBroadcast(deliver);
	}

	@Test
	public void deliveredSmsLandsInItsSendersThreadAndIsNotified() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost services = ((HostApplication) app).getServiceHost();
		signInAsTheDefaultSmsApp(app);
		// an earlier text to the sender made the thread
		USmsMessage earlier = new USmsMessage();
		earlier.setSMSMMSSubTypeAndRecipients(false, FROM);
		earlier.setText("are you coming?");
		earlier.setModified(System.currentTimeMillis() - 60000);
		// The thread the earlier text makes is the one the delivered text must join.
		long threadId = MBox.getInstance().createMessage(earlier, true, true).getThreadId();

		deliver(app, "On my way");

		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		long end = System.currentTimeMillis() + 20000;
		// The loop stops at the first notification or after 20 s. A timeout does not fail here,
		// but the assertions below do.
		while (shadowOf(notifications).size() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			services.runStarted();
			Thread.sleep(50);
		}
		// The inbox's first row is the delivered text, and its _id is the native id MBox files the
		// text under.
		Cursor inbox = app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] {"_id"}, null, null, null);
		inbox.moveToFirst();
		IUMessage[] received = MBox.getInstance().getIUMessagesByNativeId(inbox.getLong(0), IUMessage.MESSAGE_TYPE_SMS);
		assertEquals(1, received.length);
		assertEquals("On my way", received[0].getText());
		assertEquals(threadId, received[0].getThreadId());
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("On my way", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void smsDeliveredWithUnreadOnArrivalStaysUnread() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost services = ((HostApplication) app).getServiceHost();
		signInAsTheDefaultSmsApp(app);
		// With LuxorCrIsOn set, the text must stay unread, with read and seen both 0, in the
		// phone's store and in MBox.
		MetaSwitchSettings.INSTANCE.saveInSettings("LuxorCrIsOn", true, true);

		deliver(app, "Still there?");

		Uri inboxUri = Uri.parse("content://sms/inbox");
		long end = System.currentTimeMillis() + 20000;
		IUMessage[] received = null;
		// Polls until MBox holds a text for the inbox's first row; each cursor is closed within
		// the round.
		while ((received == null || received.length == 0) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			services.runStarted();
			Thread.sleep(50);
			Cursor inbox = app.getContentResolver().query(inboxUri, new String[] {"_id"}, null, null, null);
			if (inbox.moveToFirst()) {
				received = MBox.getInstance().getIUMessagesByNativeId(inbox.getLong(0), IUMessage.MESSAGE_TYPE_SMS);
			}
			inbox.close();
		}
		Cursor inbox = app.getContentResolver().query(inboxUri, new String[] {"read", "seen"}, null, null, null);
		inbox.moveToFirst();
		assertEquals(0, inbox.getInt(0));
		assertEquals(0, inbox.getInt(1));
		assertEquals(1, received.length);
		assertEquals(IUMessage.Status.UNREAD, received[0].getMessageStatus());
	}

	@Test
	public void smsDeliveredWhileTextNotificationsAreOffIsKeptInThePhonesStore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost services = ((HostApplication) app).getServiceHost();
		signInAsTheDefaultSmsApp(app);
		// With text notifications off, only the phone's inbox is checked for the text.
		MetaSwitchSettings.INSTANCE.saveInSettings("txtnotif", false, true);

		deliver(app, "Running late");

		Uri inboxUri = Uri.parse("content://sms/inbox");
		String body = null;
		long end = System.currentTimeMillis() + 20000;
		while (body == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			services.runStarted();
			Thread.sleep(50);
			Cursor inbox = app.getContentResolver().query(inboxUri, new String[] {"body"}, null, null, null);
			if (inbox.moveToFirst()) {
				body = inbox.getString(0);
			}
			inbox.close();
		}
		assertEquals("Running late", body);
	}

	@Test
	public void aSpamServiceThankYouIsNotTakenForItsCouldNotIdentifyReply() {
		Application app = RuntimeEnvironment.getApplication();
		String thanks = app.getString(R.string.freeMessageThankyou);
		String couldNot = app.getString(R.string.freeMessageWecouldnot);

		// The thank-you text must not match the check, and the could-not-identify text must.
		assertFalse(SpamUtils.INSTANCE.isCouldntIdentifyMessage(thanks));
		assertTrue(SpamUtils.INSTANCE.isCouldntIdentifyMessage(couldNot));
	}
}
