/*
 * Checks that a voicemail synced over IMAP without a transcription gets its text from the speech
 * server. setUp clears MBox, starts an IMAP server stub and a speech server, and points the app's
 * settings at both. Each test tells the speech server what text to return for an audio payload.
 * syncAndTranscribe then drives login, inbox select, header fetch and body fetch, picks out the
 * WatsonHandler request the sync started and runs it by hand. The test reads the resulting text
 * and status back from MBox by the voicemail's IMAP uid.
 */
package com.att.uinbox.protocol.alu.watson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.att.android.mobile.attmessages.R;
import com.att.stubs.ImapServerStub;
import com.att.stubs.SpeechServer;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.alu.control.operations.FetchBodiesOperation;
import com.att.uinbox.protocol.alu.control.operations.FetchHeadersOperation;
import com.att.uinbox.protocol.alu.control.operations.LoginOperation;
import com.att.uinbox.protocol.alu.control.operations.SelectInboxOperation;
import com.att.uinbox.protocol.alu.protocol.ImapHandler;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Speech to text of a voicemail that came without a transcription, against the IMAP server and
 * the speech service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class WatsonHandlerTest {

	private Application app;
	private ImapServerStub imap;
	private SpeechServer speech;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the app's database object outlives an earlier test's application
		MBox.getInstance().clearDatabase();
		// The stub is started with port 0, and its port is then read back with getPort() for the
		// port setting, so the app connects to whatever port the stub reports.
		imap = new ImapServerStub("5551230000", "1234").start(0);
		speech = new SpeechServer();
		speech.start(0);
		// Host, port, user and password must match the stub's mailbox, or LoginOperation in
		// syncAndTranscribe does not return 1.
		MetaSwitchSettings.INSTANCE.saveInSettings("aluHostPref", "127.0.0.1", true);
		MetaSwitchSettings.INSTANCE.saveInSettings("aluPortPref", String.valueOf(imap.getPort()), true);
		MetaSwitchSettings.INSTANCE.saveInSettings("aluUserPref", "5551230000", true);
		MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings("1234");
		// Transcription has to be on for the body fetch to start a WatsonHandler request, which
		// syncAndTranscribe asserts it finds.
		MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.TRANSCRIPTION, true, true);
		MetaSwitchSettings.INSTANCE.saveInSettings("watsonTokenUrl", speech.getTokenUrlSetting(), true);
		MetaSwitchSettings.INSTANCE.saveInSettings("watsonUrl", speech.getUrlSetting(), true);
	}

	@After
	public void tearDown() throws Exception {
		// Both servers are shut after each test, so the next setUp starts fresh ones with their
		// own ports.
		speech.stop();
		imap.close();
	}

	@Test
	public void aVoicemailWithoutTextGetsItsTranscriptionFromTheSpeechService() throws Exception {
		byte[] audio = ImapServerStub.amr(4, 7);
		// The expected text below shows how this reply is turned into the message text: the phone
		// markers are dropped, the spaced digits are joined, and the trailing name marker is
		// removed.
		speech.setText(audio, "Call me at _PHONE 5 5 5 0 1 9 9 _END_PHONE thanks _NAME");
		long id = syncAndTranscribe(audio);
		assertEquals("Call me at 5550199 thanks", MBox.getInstance().getMessageByMessageId(id).getText());
		// The watson status the messages database keeps for the voicemail must read 3 after this
		// successful run.
		assertEquals(3, MBox.getInstance().getALUMessagesDB().getMessageWatsonStatus(id));
	}

	@Test
	public void aTranscriptionWithAccentsIsKeptAsSpoken() throws Exception {
		byte[] audio = ImapServerStub.amr(4, 7);
		speech.setText(audio, "Rendez-vous au café à midi");
		long id = syncAndTranscribe(audio);
		assertEquals("Rendez-vous au café à midi", MBox.getInstance().getMessageByMessageId(id).getText());
	}

	@Test
	public void aRefusedTokenIsDroppedAndTheVoicemailGetsTheErrorText() throws Exception {
		// A token is stored before the sync, and the test expects it to be refused. Afterwards the
		// token setting must be blank and the voicemail must carry the error text from resources.
		MetaSwitchSettings.INSTANCE.saveInSettings("aluToken", "expired", true);
		byte[] audio = ImapServerStub.amr(4, 7);
		speech.setText(audio, "Call me");
		long id = syncAndTranscribe(audio);
		assertEquals("", MetaSwitchSettings.INSTANCE.getStringFromSettings("aluToken", null));
		assertEquals(app.getString(R.string.trascriptionErrorText), MBox.getInstance().getMessageByMessageId(id).getText());
	}

	/**
	 * Syncs a voicemail of the given audio without a transcription from the IMAP server, runs the
	 * transcription request the sync makes and returns the voicemail's message id.
	 */
	private long syncAndTranscribe(byte[] audio) throws Exception {
		// The null argument gives the voicemail no transcription, which is what makes the body
		// fetch ask for one.
		long uid = imap.addVoicemail("+15555550101", System.currentTimeMillis(), null, audio);
		ImapHandler handler = ImapHandler.getInstance(app);
		// Each operation below returns 1 on success. They run in order over the one connection,
		// and the finally block closes it even when an assertion fails.
		assertTrue(handler.connect());
		try {
			assertEquals(1, new LoginOperation(app).execute());
			assertEquals(1, new SelectInboxOperation(app).execute());
			assertEquals(1, new FetchHeadersOperation(app).execute());
			assertEquals(1, new FetchBodiesOperation(app).execute());
		} finally {
			handler.close();
		}
		// The sync may start other services as well, so the queued starts are read until one names
		// WatsonHandler. If the queue runs out first, request ends up null and assertNotNull
		// fails.
		Intent request = shadowOf(app).getNextStartedService();
		while (request != null && !new ComponentName(app, WatsonHandler.class).equals(request.getComponent())) {
			request = shadowOf(app).getNextStartedService();
		}
		assertNotNull(request);
		// The IntentService is built and its intent is handled on the test thread, so the
		// transcription is stored before the next line reads it.
		Robolectric.buildIntentService(WatsonHandler.class, request).create().handleIntent();
		// The one uid maps to exactly one message id, taken from index 0.
		return MBox.getInstance().getALUMessagesDB().getMessageIdsByUIds(Collections.singleton(uid))[0];
	}
}
