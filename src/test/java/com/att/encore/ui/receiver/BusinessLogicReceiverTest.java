/*
 * Checks that events reported through EventsHelper reach BusinessLogicReceiver, which runs as a
 * started service, and change app state: the DB upgrading screen moves on to the conversation
 * list, and the stored initial-sync stage advances with upload progress. Each test reports its
 * events first, then calls deliverEvents, which drains the services Robolectric recorded as
 * started and runs only this receiver.
 */
package com.att.encore.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.ui.screen.ConversationListScreen;
import com.att.ui.screen.DBUpgradingScreen;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.EventsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BusinessLogicReceiverTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Gives EncoreApplication this test's application, so code that reaches the context
		// through it works on the application the test inspects.
		EncoreApplication.setAppContext(app);
	}

	/** Runs the event service for each event the code started it with. */
	private void deliverEvents() {
		Intent intent;
		while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
			// Intents for any other service are taken off the queue as well and are never run.
			if (BusinessLogicReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				// A new service instance is built and created for each intent, then given one
				// start command with flags 0 and start id 1.
				Robolectric.buildService(BusinessLogicReceiver.class, intent).create().startCommand(0, 1);
			}
		}
	}

	@Test
	public void endOfTheDbUpgradeTakesTheUpgradingScreenToTheConversationList() {
		DBUpgradingScreen screen = Robolectric.buildActivity(DBUpgradingScreen.class).setup().get();

		EventsHelper.reportDBUpgradeEnded(app, true);
		deliverEvents();

		Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(ConversationListScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anUpgradingScreenOpenedAfterTheUpgradeEndedMovesOn() {
		// Both events are delivered before the screen exists, so the screen has to notice the
		// finished upgrade when it is set up.
		EventsHelper.reportDBUpgradeStarted(app);
		EventsHelper.reportDBUpgradeEnded(app, true);
		deliverEvents();

		DBUpgradingScreen screen = Robolectric.buildActivity(DBUpgradingScreen.class).setup().get();

		Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(ConversationListScreen.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void uploadProgressMovesTheInitialSyncToItsEnd() {
		String key = BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name();
		MetaSwitchSettings.INSTANCE.saveInSettings(key, BusinessLogicReceiver.InitialSyncBarStates.DOWNLOAD.name(), true);
		// The last progress is static, so it is reset here to keep an earlier test's value from
		// affecting the stage changes below.
		BusinessLogicReceiver.setLastProgressPercent(0.0);

		// Progress 0.5 moves the stage from DOWNLOAD to UPLOAD, and 1.0 then moves it to
		// SYNC_OVER.
		EventsHelper.reportInitialSyncUploadProgress(app, 0.5);
		deliverEvents();
		assertEquals("UPLOAD", MetaSwitchSettings.INSTANCE.getStringFromSettings(key, null));

		EventsHelper.reportInitialSyncUploadProgress(app, 1.0);
		deliverEvents();
		assertEquals("SYNC_OVER", MetaSwitchSettings.INSTANCE.getStringFromSettings(key, null));
	}
}
