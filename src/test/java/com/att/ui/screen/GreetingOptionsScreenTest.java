package com.att.ui.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.stubs.EpServer;
import com.att.stubs.StandIns;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Greetings on the network mailbox: a custom greeting recorded and saved ends in the message store.
 */
@RunWith(RobolectricTestRunner.class)
public class GreetingOptionsScreenTest {

	private StandIns standIns;
	private Application app;
	private ServiceHost services;

	@Before
	public void signedInAgainstStandIns() throws Exception {
		standIns = new StandIns().start();
		app = RuntimeEnvironment.getApplication();
		services = ((HostApplication) app).getServiceHost();
		signIn(standIns);
	}

	/** The app's settings point at the stand-ins, with a message-store session open. */
	public static void signIn(StandIns standIns) {
		HostApplication.useSettings(standIns.appSettings());
		MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", standIns.line.openEpSession(), true);
	}

	@After
	public void stopStandIns() {
		// the player's thread outlives the test: let it finish what this test started while
		// Robolectric's player still knows the media
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("Audio-Player Core Delegator") && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		standIns.stop();
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.forceCommit();
	}

	@Test
	public void recordedCustomGreetingEndsInTheStore() throws Exception {
		GreetingOptionsScreen options = Robolectric.buildActivity(GreetingOptionsScreen.class).setup().get();
		ListView rows = options.findViewById(R.id.listView);
		// the rows are enabled once the greeting type in use has been read from the store
		services.settle(() -> rows.getAdapter().getView(2, null, rows).isEnabled() ? rows : null);

		rows.getAdapter().getView(2, null, rows).performClick();
		Intent record = services.settle(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(2, record.getIntExtra("greetint_type", -1));

		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// the screen's player opens the recording: a two-second clip to Robolectric's player
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		GreetingRecordScreen screen = Robolectric.buildActivity(GreetingRecordScreen.class, record).setup().get();
		screen.findViewById(R.id.ButtonRec).performClick();
		services.settle(() -> screen.findViewById(R.id.stopRecButton).isShown() ? screen : null);
		screen.findViewById(R.id.stopRecButton).performClick();
		// what the microphone would have written
		byte[] audio = EpServer.silentAmr(2);
		try (FileOutputStream out = app.openFileOutput(GreetingRecordScreen.GREETING_FILE_NAME, 0)) {
			out.write(audio);
		}
		screen.findViewById(R.id.save).performClick();
		services.settle(() -> screen.isFinishing() ? screen : null);

		JsonObject greetings = standIns.line.getGreetings();
		assertEquals("AllCalls", greetings.get("DefaultGreetingType").getAsString());
		String file = null;
		for (com.google.gson.JsonElement g : greetings.getAsJsonArray("GreetingsList")) {
			if (g.getAsJsonObject().has("GreetingFilename")) {
				file = g.getAsJsonObject().get("GreetingFilename").getAsString();
			}
		}
		assertArrayEquals(audio, standIns.line.getFile("greeting:" + file));
	}

	/** The screen on a stored greeting that is already the default: the player opens it. */
	private Intent storedGreeting() throws Exception {
		try (FileOutputStream out = app.openFileOutput(GreetingRecordScreen.GREETING_FILE_NAME, 0)) {
			out.write(EpServer.silentAmr(2));
		}
		return new Intent(app, GreetingRecordScreen.class).putExtra("greetint_type", 2)
				.putExtra("hasFile", true).putExtra("current_default", true);
	}

	@Test
	public void greetingThePlayerFailedToOpenOpensOnReturn() throws Exception {
		// the player cannot open the stored greeting at first: no media for it yet, and the player
		// refuses to prepare without a source, as a phone's does
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
		ActivityController<GreetingRecordScreen> screen = Robolectric.buildActivity(GreetingRecordScreen.class, storedGreeting()).setup();
		// the player that failed is released
		services.settle(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.END ? players : null);

		// once the greeting can be opened, coming back to the screen opens it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		screen.pause().resume();
		services.settle(() -> players.size() == 2 && players.get(1).isPrepared() ? players : null);
	}

	@Test
	public void recordingAgainAfterPlayingTheStoredGreetingRecords() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		GreetingRecordScreen screen = Robolectric.buildActivity(GreetingRecordScreen.class, storedGreeting()).setup().get();
		// the stored greeting played, then paused
		screen.showInlinePlayerUI(null);
		screen.hideInlinePlayerUI(null);

		screen.findViewById(R.id.ButtonRecAgain).performClick();
		// the recorder starts a second later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TextView timeLeft = screen.findViewById(R.id.newVoiceMessageRecTime);
		services.settle(() -> "01:00".contentEquals(timeLeft.getText()) ? timeLeft : null);
		// leave, so that the recording and its countdown stop with the test
		screen.findViewById(R.id.cancel).performClick();
	}

	@Test
	public void leavingRightAfterTappingRecordRecordsNothing() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Intent open = new Intent(app, GreetingRecordScreen.class).putExtra("greetint_type", 2);
		GreetingRecordScreen screen = Robolectric.buildActivity(GreetingRecordScreen.class, open).setup().get();
		screen.findViewById(R.id.ButtonRec).performClick();
		screen.findViewById(R.id.cancel).performClick();

		// past the second after which the recorder would start, and a few ticks of its countdown
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		TextView timeLeft = screen.findViewById(R.id.newVoiceMessageRecTime);
		assertEquals("--:--", timeLeft.getText().toString());
	}

	@Test
	public void greetingCanBeRecordedAgainAfterASaveFailed() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Intent open = new Intent(app, GreetingRecordScreen.class).putExtra("greetint_type", 2);
		GreetingRecordScreen screen = Robolectric.buildActivity(GreetingRecordScreen.class, open).setup().get();
		screen.findViewById(R.id.ButtonRec).performClick();
		screen.findViewById(R.id.stopRecButton).performClick();
		try (FileOutputStream out = app.openFileOutput(GreetingRecordScreen.GREETING_FILE_NAME, 0)) {
			out.write(EpServer.silentAmr(2));
		}
		// the message store cannot be reached: the save fails and Save is offered again
		standIns.stop();
		screen.findViewById(R.id.save).performClick();
		services.settle(() -> screen.findViewById(R.id.save).isEnabled() ? screen : null);

		screen.findViewById(R.id.ButtonRecAgain).performClick();
		services.settle(() -> screen.findViewById(R.id.stopRecButton).isShown() ? screen : null);
		screen.findViewById(R.id.cancel).performClick();
	}

	@Test
	public void recordingWithThePhoneNearlyFullSaysSoAndClosesTheScreen() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// 40 KB left on the phone, less than a greeting needs
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 10, 10);
		Intent open = new Intent(app, GreetingRecordScreen.class).putExtra("greetint_type", 2);
		GreetingRecordScreen screen = Robolectric.buildActivity(GreetingRecordScreen.class, open).setup().get();
		screen.findViewById(R.id.ButtonRec).performClick();
		// the recorder would start a second later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Dialog failed = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.mpRecordFailTitle), ((TextView) failed.findViewById(R.id.title)).getText().toString());
		failed.findViewById(R.id.primaryButton).performClick();
		assertTrue(screen.isFinishing());
	}
}
