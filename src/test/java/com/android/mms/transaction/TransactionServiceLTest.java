package com.android.mms.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.att.stubs.ApnTable;
import com.att.stubs.MmsCentre;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessagesContentProvider;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.syncmanager.WapPushDeliveredBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class TransactionServiceLTest {

	/** The platform's MMS store, in memory: each part keeps its message id and data. */
	public static class NativeStore extends ContentProvider {
		static final List<ContentValues> parts = new ArrayList<ContentValues>();
		static final Map<Long, ByteArrayOutputStream> data = new HashMap<Long, ByteArrayOutputStream>();
		static long nextId = 100;

		@Override
		public boolean onCreate() {
			return true;
		}

		/** Only the thread id of the recipients is asked for: thread 1. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor thread = new MatrixCursor(new String[] {"_id"});
			thread.addRow(new Object[] {1L});
			return thread;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			long id = nextId++;
			List<String> path = uri.getPathSegments();
			if (path.size() == 2 && path.get(1).equals("part")) {
				ContentValues part = new ContentValues(values);
				part.put("mid", Long.parseLong(path.get(0)));
				part.put("_id", id);
				parts.add(part);
				Uri partUri = Uri.parse("content://mms/part/" + id);
				data.put(id, new ByteArrayOutputStream());
				Shadows.shadowOf(getContext().getContentResolver()).registerOutputStream(partUri, data.get(id));
				return partUri;
			}
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
			List<String> path = uri.getPathSegments();
			for (ContentValues part : parts) {
				if (path.size() == 2 && path.get(1).equals("part") && part.getAsLong("mid") == Long.parseLong(path.get(0))) {
					part.putAll(values);
				} else if (path.size() == 2 && path.get(0).equals("part") && part.getAsLong("_id") == Long.parseLong(path.get(1))) {
					part.putAll(values);
				}
			}
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private MmsCentre centre;

	@Before
	public void setUp() throws Exception {
		centre = MmsCentre.start(0);
		ApnTable.setMmsc(centre.getUrl());
		Robolectric.setupContentProvider(ApnTable.class, "telephony");
		Robolectric.setupContentProvider(NativeStore.class, "mms");
		Robolectric.setupContentProvider(NativeStore.class, "mms-sms");
	}

	@After
	public void tearDown() {
		centre.stop();
	}

	/** The next service start of that class and sync action (waiting for the transaction's thread). */
	private Intent nextStart(Class<?> service, String action) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Intent intent = Shadows.shadowOf(app).getNextStartedService();
			if (intent != null && intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(service.getName())
					&& Objects.equals(action, intent.getStringExtra("synmanager-action"))) {
				return intent;
			}
			if (intent == null) {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("no start of " + service.getSimpleName());
	}

	@Test
	public void pictureWithTextIsSentAndComesBackIntact() throws Exception {
		byte[] picture = new byte[3000];
		for (int i = 0; i < picture.length; i++) {
			picture[i] = (byte) (i * 7);
		}
		IUMessage message = IUMessage.newDraft("5551234", false, IUMessage.MESSAGE_TYPE_MMS);
		message.setText("Hello there");
		MBox mbox = MBox.getInstance();
		long id = mbox.createMessage(message, false, true).getId();
		mbox.createAttachment(new ByteArrayInputStream(picture), id, 0, "image/jpeg", 901, "pic.jpg");
		mbox.addTextAttachment(new StringBuffer("Hello there"), id, 0, "text/plain", "text.txt");

		TransactionServiceL service = Robolectric.buildService(TransactionServiceL.class).create().get();
		service.onStartCommand(new Intent().putExtra("type", 2)
				.putExtra("uri", ContentUris.withAppendedId(MessagesContentProvider.CONTENT_URI, id).toString()), 0, 1);

		Intent sent = nextStart(com.att.uinbox.syncmanager.SyncManager.class, "MMS-SENT");
		assertEquals(id, sent.getLongExtra("messageId", -1));
		assertEquals(0, sent.getIntExtra("sentResultCode", -1));

		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER");
		push.setType("application/vnd.wap.mms-message");
		push.putExtra("data", centre.notification(centre.messageIds().get(0)));
		new WapPushDeliveredBroadcastReceiver().onReceive(app, push);
		service.onStartCommand(nextStart(TransactionServiceL.class, null), 0, 2);

		Intent received = nextStart(com.att.uinbox.syncmanager.SyncManager.class, "GOT-NEW-MESSAGE");
		assertEquals(0, received.getIntExtra("sentResultCode", -1));
		long nativeId = received.getLongExtra("nativeId", -1);
		byte[] gotPicture = null;
		String gotText = null;
		for (ContentValues part : NativeStore.parts) {
			if (part.getAsLong("mid") == nativeId && "image/jpeg".equals(part.getAsString("ct"))) {
				gotPicture = NativeStore.data.get(part.getAsLong("_id")).toByteArray();
			} else if (part.getAsLong("mid") == nativeId && "text/plain".equals(part.getAsString("ct"))) {
				gotText = part.getAsString("text");
			}
		}
		assertArrayEquals(picture, gotPicture);
		assertEquals("Hello there", gotText);
	}
}
