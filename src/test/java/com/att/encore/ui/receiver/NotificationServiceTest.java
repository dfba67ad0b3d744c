/*
 * Tests new-voicemail notifications end to end under Robolectric. Each test stores a login status,
 * stores an unread received voicemail, counts it and starts NotificationService. It then lets the
 * main looper and the started services run before checking the NotificationManager. One test turns
 * voicemail notifications off by tapping through the settings screens. The other dismisses a shown
 * notification and checks that a boot does not bring it back.
 */
package com.att.encore.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.ui.screen.MailboxSettingScreen;
import com.att.ui.screen.SetupNotificationsScreen;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UVoiceMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.MessageCounters;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notifications of new messages: the notification settings (from the settings list) and dismissing one. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private Application app;
	private ServiceHost services;
	private NotificationManager notifications;

	@Before
	public void signIn() {
		app = RuntimeEnvironment.getApplication();
		// The cast holds only when the test application is a HostApplication; its ServiceHost is
		// what runs the services the app starts.
		services = ((HostApplication) app).getServiceHost();
		notifications = app.getSystemService(NotificationManager.class);
		MetaSwitchSettings.INSTANCE.saveInSettings("externalLoginStatus", 200L, true);
	}

	/** The settings outlive the application of a test: leave none behind. */
	@After
	public void signOut() {
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.forceCommit();
	}

	/** A voicemail arrives from the message store, counted and notified as the sync does it. */
	private void voicemailArrives() throws Exception {
		UVoiceMessage voicemail = new UVoiceMessage(IUMessage.MESSAGE_TYPE_VOICE_TEXT);
		voicemail.setSender("5551230002");
		voicemail.setRecipients(IUMessage.MESSAGE_ADRESS_ME);
		voicemail.setSubType(IUMessage.MESSAGE_SUBTYPE_RECEIVED);
		voicemail.setMessageStatus(IUMessage.Status.UNREAD);
		voicemail.setModified(System.currentTimeMillis());
		voicemail.setText("Call me back");
		// The message is stored first so that its database id can go into the start intent for
		// NotificationService.
		long id = MBox.getInstance().createMessage(voicemail, true, false).getId();
		MessageCounters.incrmentCounter(app, voicemail);
		// Robolectric only records this start; settle then has the ServiceHost run
		// NotificationService with the intent.
		app.startService(new Intent("com.att.action.NEW_MESSAGE_RECEIVED").putExtra("messageId", id).setClass(app, NotificationService.class));
		settle();
	}

	private void settle() throws InterruptedException {
		// Twenty rounds of 50 ms of main-looper time plus 50 ms of real sleep take about one
		// second, and the sleeps let work on service threads finish between rounds.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			services.runStarted();
			Thread.sleep(50);
		}
	}

	/** Taps the row of the screen's settings list that shows the title. */
	private static void tapRow(Activity screen, String title) {
		ListView rows = screen.findViewById(R.id.listView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Rows are made through the adapter rather than read from the laid-out list, so a row
			// is found whether or not the list has laid it out.
			View row = rows.getAdapter().getView(i, null, rows);
			if (title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void voicemailNotificationsTurnedOffInSettingsRaiseNone() throws Exception {
		Activity settings = Robolectric.buildActivity(MailboxSettingScreen.class).setup().get();
		// Tapping the notification options row must start SetupNotificationsScreen, which is then
		// built with that same intent.
		tapRow(settings, settings.getString(R.string.NotificationsOptionsTitle));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SetupNotificationsScreen.class.getName(), next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(SetupNotificationsScreen.class, next).setup().get();
		// Tapping the voicemail row switches voicemail notifications off before the message
		// arrives.
		tapRow(screen, screen.getString(R.string.VoiceMsgNotificationTitle));

		voicemailArrives();

		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void dismissedNotificationIsNotShownAgainAfterRestart() throws Exception {
		voicemailArrives();
		// get(0) also fails the test if no notification was posted for the voicemail.
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);

		// the user swipes it away: the system removes it and sends its delete intent
		notifications.cancelAll();
		shown.deleteIntent.send();
		settle();
		// The boot-completed broadcast stands for a restart; the dismissed notification must stay
		// gone after it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();

		assertEquals(0, shadowOf(notifications).size());
	}
}
