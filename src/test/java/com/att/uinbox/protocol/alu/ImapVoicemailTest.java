/*
 * Starts an IMAP server stub on a free port before each test, points the voicemail settings at it
 * with a matching password, and connects the shared ImapHandler. Each test then runs the operation
 * classes and checks their result codes and the stub's state. The codes these tests check are 1
 * for success, 2 for a refusal, 3 for a dropped connection, 4 for an empty inbox and 6 for a wrong
 * password. The largest test drives the whole path from a data SMS, through the sync and
 * transcription by the SpeechServer stub, to the threads list and thread screen.
 */
package com.att.uinbox.protocol.alu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.telephony.TelephonyManager;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.stubs.ImapServerStub;
import com.att.stubs.SmsCentre;
import com.att.stubs.SpeechServer;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.ThreadsContentProvider;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.VvmUtils;
import com.att.uinbox.protocol.alu.control.operations.DeleteOperation;
import com.att.uinbox.protocol.alu.control.operations.FetchHeadersOperation;
import com.att.uinbox.protocol.alu.control.operations.GetMetaDataOperation;
import com.att.uinbox.protocol.alu.control.operations.LoginOperation;
import com.att.uinbox.protocol.alu.control.operations.Operation.OperationTypes;
import com.att.uinbox.protocol.alu.control.operations.SelectInboxOperation;
import com.att.uinbox.protocol.alu.control.operations.SendGreetingOperation;
import com.att.uinbox.protocol.alu.control.operations.SetMetaDataOperation;
import com.att.uinbox.protocol.alu.control.operations.XChangeTUIPasswordOperation;
import com.att.uinbox.protocol.alu.data.Greeting;
import com.att.uinbox.protocol.alu.model.ALUMessagesTable;
import com.att.uinbox.protocol.alu.protocol.ImapHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The voicemail IMAP operations against the IMAP server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ImapVoicemailTest {

	private static final String PREFIX = ImapServerStub.METADATA_PREFIX;

	private Context context;
	private ImapServerStub server;
	private ImapHandler handler;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the stub take any free port, which getPort then gives to the settings.
		server = new ImapServerStub("5551230000", "1234").start(0);
		MetaSwitchSettings.INSTANCE.saveInSettings("aluHostPref", "127.0.0.1", true);
		MetaSwitchSettings.INSTANCE.saveInSettings("aluPortPref", String.valueOf(server.getPort()), true);
		MetaSwitchSettings.INSTANCE.saveInSettings("aluUserPref", "5551230000", true);
		// The stored password matches the one the stub was started with, so login succeeds unless
		// a test changes it.
		MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings("1234");
		// settings outlive a test: a wrong password in another one marks the password as changed
		AluUtils.setIsPasswordChangedInTUI(false);
		// The handler from getInstance is closed in tearDown, so each test's connect starts again
		// from a closed handler.
		handler = ImapHandler.getInstance(context);
		assertTrue(handler.connect());
	}

	@After
	public void tearDown() throws Exception {
		// The handler is closed before the server so the client ends its connection first.
		handler.close();
		server.close();
	}

	/** Logs in and selects the INBOX: 1 when it holds messages, 4 when it is empty. */
	private void login(int selectResult) {
		assertEquals(1, new LoginOperation(context).execute());
		assertEquals(selectResult, new SelectInboxOperation(context).execute());
	}

	@Test
	public void aDataSmsSyncsTwoVoicemailsIntoTheirThreadsThenOneIsDeletedAndThePasswordChanged() throws Exception {
		// the app's database object outlives an earlier test's application
		MBox.getInstance().clearDatabase();
		// Three AMR clips: the first voicemail has one part, and the second has two parts, second
		// and third.
		byte[] first = ImapServerStub.amr(4, 1);
		byte[] second = ImapServerStub.amr(3, 2);
		byte[] third = ImapServerStub.amr(2, 3);
		// the two parts joined, the second AMR header dropped
		byte[] joined = Arrays.copyOf(second, second.length + third.length - 6);
		System.arraycopy(third, 6, joined, second.length, third.length - 6);
		long now = System.currentTimeMillis();
		// The first voicemail comes with its own text, and the second has none, so its text must
		// come from the speech service.
		long uid1 = server.addVoicemail("+15555550101", now - 60000, "Call me back.", first);
		long uid2 = server.addVoicemail("+15555550102", now, null, second, third);
		SpeechServer speech = new SpeechServer();
		speech.start(0);
		// The speech stub answers only for the joined audio, so the expected text shows the parts
		// were joined as the app sends them.
		speech.setText(joined, "See you at six");
		MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.TRANSCRIPTION, true, true);
		MetaSwitchSettings.INSTANCE.saveInSettings("watsonTokenUrl", speech.getTokenUrlSetting(), true);
		MetaSwitchSettings.INSTANCE.saveInSettings("watsonUrl", speech.getUrlSetting(), true);
		// signed in on the line of this number, the default SMS app, voicemail set up
		MetaSwitchSettings.INSTANCE.saveInSettings("externalLoginStatus", 200L, true);
		MetaSwitchSettings.INSTANCE.saveInSettings("DirectoryNumber", "5551230000", true);
		MetaSwitchSettings.INSTANCE.saveInSettings("wasCongratulationsDisplayed", true, true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		// The setup state must already be INITIALIZED for the data SMS to lead to a sync.
		AluUtils.setVmAluSetupState(AluUtils.VmAluSetupState.INITIALIZED);
		// Granting BROADCAST_SMS lets the broadcast reach a receiver that requires it.
		Shadows.shadowOf((Application) context).grantPermissions("android.permission.BROADCAST_SMS");
		mobileDataConnected();
		// The handler is closed so the sync the SMS starts opens its own connection.
		handler.close();
		// a phone's data SMS also carries sms://localhost:<port>, but Robolectric registers the
		// manifest's receivers without their data filters
		Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED");
		String port = String.valueOf(server.getPort());
		// The message body names the stub's address and port, so the sync connects to this server.
		sms.putExtra("pdus", new Object[] {SmsCentre.deliverPdu("5551230000", "127.0.0.1:" + port + "?S=I&m=5551230000&i=" + port + "/" + port)});
		context.sendBroadcast(sms);
		// each shown, unread, in its sender's thread with the server's or the speech service's text
		Cursor threads = ((HostApplication) context).getServiceHost().settle(() -> {
			Cursor c = context.getContentResolver().query(ThreadsContentProvider.CONTENT_URI, null,
					"unreadmessagecount = 1 AND messagestatus = 401 AND trim(text) <> ''", null, "sender");
			if (c.getCount() == 2) {
				return c;
			}
			c.close();
			return null;
		});
		speech.stop();
		// Rows are ordered by sender, so 0101 comes first, and its name is shown formatted as
		// (555) 555-0101.
		shownInItsThread(threads, "+15555550101", "(555) 555-0101", "Call me back.");
		shownInItsThread(threads, "+15555550102", "(555) 555-0102", "See you at six");
		threads.close();
		ALUMessagesTable table = MBox.getInstance().getALUMessagesDB();
		// the queue logs out once it has run the sync (then waits for the platform's network)
		waitFor(() -> !handler.isConnected());
		assertNull(table.getMessagesToDownload(false));
		// The first voicemail is flagged as skipped on the server, and no message is left
		// unskipped locally.
		assertTrue(server.getFlags(uid1).contains(ImapServerStub.TUI_SKIPPED_FLAG));
		assertNull(table.getUnSkippedMessages());
		File dir = context.getFilesDir();
		// Each voicemail is saved as vm_<uid>.amr; the second holds the joined audio.
		assertArrayEquals(first, Files.readAllBytes(new File(dir, "vm_" + uid1 + ".amr").toPath()));
		assertArrayEquals(joined, Files.readAllBytes(new File(dir, "vm_" + uid2 + ".amr").toPath()));

		assertTrue(handler.connect());
		login(1);
		// The message is marked deleted locally first; DeleteOperation then removes it on the
		// server and drops its row.
		table.markMessagesAsDeleted(Collections.singleton(uid1));
		assertEquals(1, new DeleteOperation(context).execute());
		assertEquals(Collections.singletonList(uid2), server.getUids());
		assertNull(table.getMessageIdsByUIds(Collections.singleton(uid1)));

		// The stored password "9999" is wrong, so the change is refused with 2 and the server
		// keeps "1234"; with the right one it succeeds and both the server and the settings hold
		// "5678".
		MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings("9999");
		assertEquals(2, new XChangeTUIPasswordOperation(context, "5678").execute());
		assertEquals("1234", server.getPassword());
		MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings("1234");
		assertEquals(1, new XChangeTUIPasswordOperation(context, "5678").execute());
		assertEquals("5678", server.getPassword());
		assertEquals("5678", MetaSwitchSettings.INSTANCE.getImapPasswordFromSettings());
	}

	/** The next row of the threads is the sender's, with the text; its thread screen shows the sender's bubble. */
	private void shownInItsThread(Cursor threads, String sender, String name, String text) throws Exception {
		// Each call advances the cursor one row, so calls must follow the sender order.
		assertTrue(threads.moveToNext());
		assertEquals(sender, threads.getString(threads.getColumnIndexOrThrow("sender")));
		assertEquals(text, threads.getString(threads.getColumnIndexOrThrow("text")));
		Intent intent = new Intent(context, ConversationThreadScreen.class)
				.putExtra("thread_id", threads.getLong(threads.getColumnIndexOrThrow("thread_id")))
				.putExtra("sender", sender).putExtra("participants", sender).putExtra("recipients", new String[] {sender});
		ListView list = Robolectric.buildActivity(ConversationThreadScreen.class, intent).setup().get()
				.findViewById(R.id.conversationList);
		// The list fills after the main looper runs, so this idles and lays out 720 by 1280 up to
		// 100 times, 50 ms apart, about 5 s, until a child appears.
		for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			list.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
			list.layout(0, 0, 720, 1280);
		}
		// Exactly one bubble means the thread holds only this sender's voicemail.
		assertEquals(1, list.getChildCount());
		assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.conversationUsername)).getText().toString());
	}

	/** The queue talks to the voicemail server only over mobile data, and not while WiFi is up. */
	private void mobileDataConnected() {
		ShadowConnectivityManager connectivity = Shadows.shadowOf(
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Mobile data is connected and active while HIPRI and WiFi are disconnected, and data is
		// switched on below.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				0, true, NetworkInfo.State.CONNECTED);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, ShadowNetworkInfo.newInstance(
				DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE_HIPRI, 0, true, NetworkInfo.State.DISCONNECTED));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		connectivity.setActiveNetworkInfo(mobile);
		Shadows.shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times, 50 ms apart, about 10 s, and then checks again so a timeout fails
		// the test.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	@Test
	public void withoutTheVoicemailAppTheSetupMovesOnToTheTuiCall() throws Exception {
		// a new sign-in clears the settings, so the voicemail app's state is unknown again; no
		// voicemail app is on the phone, so its service can't be bound
		MetaSwitchSettings.INSTANCE.clearSettings();
		// With the settings cleared and no voicemail app, the query marks the service as
		// uninstalled and the setup moves on to CALL_TUI1.
		VvmUtils.queryVvmDuringAluSetup();
		assertEquals(VvmUtils.VvmServiceState.VVM_UNINSTALLED, VvmUtils.getVvmServiceState());
		assertEquals(AluUtils.VmAluSetupState.CALL_TUI1, AluUtils.getVmAluSetupState());
	}

	@Test
	public void wrongPasswordFailsTheLoginAsAWrongPassword() throws Exception {
		// The stub answers a wrong password with the app's own invalidPassword text, and the
		// stored "4321" differs from "1234", so login returns 6.
		server.setInvalidPasswordText(context.getString(R.string.invalidPassword));
		MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings("4321");
		assertEquals(6, new LoginOperation(context).execute());
	}

	@Test
	public void greetingsAreReadInScreenOrderSelectedAndUploaded() throws Exception {
		// The inbox is empty here, so selecting it returns 4.
		login(4);
		assertEquals(1, new GetMetaDataOperation(context, OperationTypes.GET_META_DATA_GREETINGS_DETAILS).execute());
		List<Greeting> greetings = MBox.getInstance().getALUMessagesDB().getGreetingList();
		// The stub offers three greetings, with the first selected and the second allowing 10 in
		// its max record time.
		assertEquals(3, greetings.size());
		assertTrue(greetings.get(0).getIsSelected());
		assertEquals(10, greetings.get(1).getMaxAllowedRecordTime());

		Greeting name = greetings.get(1);
		assertEquals(1, new GetMetaDataOperation(context, OperationTypes.GET_META_DATA_EXISTING_GREETING, name).execute());
		assertFalse(name.hasExistingRecording());
		File recorded = new File(context.getFilesDir(), "Greeting.amr");
		byte[] audio = ImapServerStub.amr(5, 9);
		FileOutputStream out = new FileOutputStream(recorded);
		out.write(audio);
		out.close();
		// The recording is uploaded under the greeting's IMAP variable, which the stub stores as
		// RecordedName.
		assertEquals(1, new SendGreetingOperation(context, name.getImapRecordingVariable(), recorded.getPath()).execute());
		assertArrayEquals(audio, server.getMetadata(PREFIX + "RecordedName"));
		assertEquals(1, new GetMetaDataOperation(context, OperationTypes.GET_META_DATA_EXISTING_GREETING, name).execute());
		assertTrue(name.hasExistingRecording());

		assertEquals(1, new SetMetaDataOperation(context, OperationTypes.SET_META_DATA_GREETING_TYPE,
				PREFIX + "GreetingType", "StandardWithName").execute());
		assertEquals("StandardWithName", new String(server.getMetadata(PREFIX + "GreetingType"), "UTF-8"));
		// Setting the type updates the same Greeting objects read earlier, moving the selection
		// from the first greeting to the name greeting.
		assertFalse(greetings.get(0).getIsSelected());
		assertTrue(name.getIsSelected());
	}

	@Test
	public void aCanceledPasswordChangeSendsNothing() throws Exception {
		login(4);
		SetMetaDataOperation operation = new SetMetaDataOperation(context, OperationTypes.SET_META_DATA_PASSWORD,
				PREFIX + "TUIPassword", "2468");
		// The operation is cancelled before it runs, so execute still returns 1 while the server
		// keeps "1234".
		assertTrue(operation.cancelExecute());
		assertEquals(1, operation.execute());
		assertEquals("1234", server.getPassword());
	}

	@Test
	public void aDroppedConnectionIsANetworkError() throws Exception {
		login(4);
		// The server closes after login, so the next fetch fails with 3 and leaves the handler
		// disconnected.
		server.close();
		assertEquals(3, new FetchHeadersOperation(context).execute());
		assertFalse(handler.isConnected());
	}

	@Test
	public void refusedPasswordMetadataIsAFailure() throws Exception {
		login(4);
		// The stub refuses "12", giving 2, and the stored password stays "1234".
		assertEquals(2, new SetMetaDataOperation(context, OperationTypes.SET_META_DATA_PASSWORD,
				PREFIX + "TUIPassword", "12").execute());
		assertEquals("1234", MetaSwitchSettings.INSTANCE.getImapPasswordFromSettings());
	}
}
