/*
 * Runs two end-to-end picture-message cases: sending a drafted picture with text, and receiving
 * one that another phone posted to the MMS centre. setUp starts the centre, points the APN table
 * at it and stores the settings of a signed-in line that is the default SMS app. tearDown stops
 * the centre and wipes the settings, so no case sees another's state.
 */
package com.android.mms.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.stubs.ApnTable;
import com.att.stubs.MmsCentre;
import com.att.ui.model.UInboxManager;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.uinbox.db.AttachmentsTable;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.IntStream;

/** Picture messages through the app, the MMS centre stand-in and the phone's MMS store. */
@RunWith(RobolectricTestRunner.class)
public class TransactionServiceLTest {

	private static final String NUMBER = "2065550100";
	private static final String FROM = "5551230001";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost services = ((HostApplication) app).getServiceHost();
	/**
	 * The 3000-byte body is compared byte for byte wherever the picture ends up.
	 */
	private final byte[] picture = new byte[3000];
	private MmsCentre centre;

	@Before
	public void setUp() throws Exception {
		// (byte)(i * 7) wraps modulo 256, so i = 40 gives 280 - 256 = 24. The varied pattern lets
		// a truncated or shifted copy fail the comparison.
		for (int i = 0; i < picture.length; i++) {
			picture[i] = (byte) (i * 7);
		}
		centre = MmsCentre.start(0);
		// The app sends its MMS to the centre's URL, read back from it rather than fixed.
		ApnTable.setMmsc(centre.getUrl());
		// signed in (set-up done), on the line of this number, the default SMS app
		MetaSwitchSettings.INSTANCE.saveInSettings("externalLoginStatus", 200L, true);
		MetaSwitchSettings.INSTANCE.saveInSettings("DirectoryNumber", NUMBER, true);
		MetaSwitchSettings.INSTANCE.saveInSettings("wasCongratulationsDisplayed", true, true);
		// Only the default SMS package may write the phone's SMS/MMS store, so the sent and
		// received copies depend on this.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
	}

	@After
	public void tearDown() {
		centre.stop();
		MetaSwitchSettings.INSTANCE.clearSettings();
		// Commits the cleared settings at once, before the next case starts.
		MetaSwitchSettings.INSTANCE.forceCommit();
	}

	@Test
	public void pictureWithTextIsPostedOnceAndMarkedSent() throws Exception {
		MBox mbox = MBox.getInstance();
		IUMessage draft = IUMessage.newDraft("5551234", false, IUMessage.MESSAGE_TYPE_MMS);
		draft.setText("Hello there");
		// The created message's id keys the attachments added next and the send.
		long id = mbox.createMessage(draft, false, true).getId();
		mbox.createAttachment(new ByteArrayInputStream(picture), id, 0, "image/jpeg", AttachmentsTable.TYPE_ATTACHMENT_DRAFT, "pic.jpg");
		mbox.addTextAttachment(new StringBuffer("Hello there"), id, 0, "text/plain", "text.txt");

		// Sends asynchronously; the lambda below returns null until the message's subtype becomes
		// SEND, and settle's result is used as the sent message.
		UInboxManager.INSTANCE.sendDraft(id, false);

		IUMessage sent = services.settle(() -> mbox.getMessageByMessageId(id).getSubType() == IUMessage.MESSAGE_SUBTYPE_SEND
				? mbox.getMessageByMessageId(id) : null);
		// Exactly one message reached the centre, so the picture with text was posted once and not
		// retried.
		assertEquals(1, centre.messageIds().size());
		// the phone's sent copy holds the picture
		Cursor part = app.getContentResolver().query(Uri.parse("content://mms/" + sent.getNativeId() + "/part"),
				new String[] {"_id"}, "ct = ?", new String[] {"image/jpeg"}, null);
		// Finds an image/jpeg part under the sent message's native id in the phone's MMS store.
		assertTrue(part.moveToFirst());
		assertArrayEquals(picture, read(Uri.parse("content://mms/part/" + part.getLong(0))));
	}

	@Test
	public void pictureFromAnotherPhoneIsRetrievedStoredAndNotified() throws Exception {
		// another phone posts a picture with a text to the centre
		SendReq req = new SendReq();
		// The /TYPE=PLMN suffix marks the address as a phone number, in MMS address syntax.
		req.addTo(new EncodedStringValue(NUMBER + "/TYPE=PLMN"));
		PduBody body = new PduBody();
		body.addPart(part("image/jpeg", "pic.jpg", picture));
		body.addPart(part("text/plain", "text.txt", "On my way".getBytes("UTF-8")));
		req.setBody(body);
		// Posts straight to the centre as the other phone would. The X-MSISDN header gives the
		// centre the sender's number.
		HttpURLConnection post = (HttpURLConnection) new URL(centre.getUrl()).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("X-MSISDN", FROM);
		try (OutputStream out = post.getOutputStream()) {
			// PduComposer encodes the SendReq into the binary MMS form the centre takes.
			out.write(new PduComposer(app, req).make());
		}
		assertEquals(200, post.getResponseCode());

		((HostApplication) app).deliverWapPush(centre.notification(centre.messageIds().get(0)));

		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Waits for the notification of the new message; the first one shown is taken.
		Notification shown = services.settle(() -> shadowOf(notifications).getAllNotifications().stream()
				.findFirst().orElse(null));
		// The retrieved message lands in the phone's MMS inbox, and its row id is the native id
		// used to find the app's copy.
		Cursor inbox = app.getContentResolver().query(Uri.parse("content://mms/inbox"), new String[] {"_id"},
				null, null, null);
		inbox.moveToFirst();
		IUMessage[] received = MBox.getInstance().getIUMessagesByNativeId(inbox.getLong(0), IUMessage.MESSAGE_TYPE_MMS);
		assertEquals(1, received.length);
		IUMessage got = received[0];
		// The 10-digit sender number is stored with +1 before it.
		assertEquals("+1" + FROM, got.getSender());
		assertEquals("On my way", got.getText());
		List<String> files = MBox.getInstance().getAllAttachmentUrls(got.getId());
		// Two attachment files: the picture and the text part.
		assertEquals(2, files.size());
		assertArrayEquals(picture, Files.readAllBytes(Paths.get(files.get(0))));
		// The notification shows the message text.
		assertEquals("On my way", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// its thread shows it
		Intent thread = new Intent(app, ConversationThreadScreen.class).putExtra("thread_id", got.getThreadId())
				.putExtra("message_id", got.getId()).putExtra("sender", got.getSender())
				.putExtra("recipients", new String[] {got.getSender()}).putExtra("participants", got.getSender());
		// Opens the conversation thread with the extras the screen reads to pick the thread and
		// message.
		ListView list = Robolectric.buildActivity(ConversationThreadScreen.class, thread).setup().get()
				.findViewById(R.id.conversationList);
		// Waits until some list row's item id equals the received message's id.
		services.settle(() -> IntStream.range(0, list.getAdapter().getCount())
				.filter(i -> list.getAdapter().getItemId(i) == got.getId()).boxed().findFirst().orElse(null));
	}

	/**
	 * Unlike SlideshowModelTest's helper, sets the content location rather than the name, as the
	 * parts of a posted message.
	 */
	private static PduPart part(String type, String name, byte[] data) {
		PduPart part = new PduPart();
		part.setContentType(type.getBytes());
		part.setContentLocation(name.getBytes());
		part.setData(data);
		return part;
	}

	private byte[] read(Uri uri) throws Exception {
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}
}
