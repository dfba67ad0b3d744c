/*
 * Stand-in for the platform's MMS store (content://mms), for the tests and the start command under
 * Robolectric, where no telephony provider exists. It keeps, in an in-memory SQLite database, the
 * message rows (table pdu, with the header columns PduPersister writes), their addresses (addr)
 * and their parts (part), and each part's data in a file of the app's files directory, as
 * PduPersister writes them and the app reads them back:
 * content://mms, content://mms/<box> (inbox, sent, drafts, outbox: msg_box 1-4) and
 * content://mms/[<box>/]<id> name message rows; content://mms/<id>/addr and content://mms/<id>/part
 * the message's addresses and parts; content://mms/part/<id> one part, whose data (_data, set for
 * all but text and SMIL parts, which keep theirs in the column text) is opened through openFile.
 * Deleting a message deletes its addresses and parts. Thread ids come from content://mms-sms
 * (SmsStore). Register it for the authority "mms" (Robolectric.setupContentProvider(MmsStore.class,
 * "mms")).
 */
package com.att.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class MmsStore extends ContentProvider {

	private static final List<String> BOXES = Arrays.asList("inbox", "sent", "drafts", "outbox");
	private static final List<String> TEXT_TYPES = Arrays.asList("text/plain", "application/smil", "text/html");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
				+ " msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0,"
				+ " m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT,"
				+ " m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
				+ " st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
				+ " read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER)");
		db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT,"
				+ " type INTEGER, charset INTEGER)");
		db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
				+ " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
		return true;
	}

	/** The table a uri names, with the column and value that pick its rows (null: all). */
	private static String[] target(Uri uri) {
		List<String> path = uri.getPathSegments();
		String last = path.isEmpty() ? null : path.get(path.size() - 1);
		if (path.size() == 2 && path.get(0).equals("part")) {
			return new String[] {"part", "_id", last};
		}
		if (path.size() == 2 && (last.equals("part") || last.equals("addr"))) {
			return new String[] {last, last.equals("part") ? "mid" : "msg_id", path.get(0)};
		}
		if (last != null && last.matches("\\d+")) {
			return new String[] {"pdu", "_id", last};
		}
		if (last != null && BOXES.contains(last)) {
			return new String[] {"pdu", "msg_box", String.valueOf(BOXES.indexOf(last) + 1)};
		}
		return new String[] {"pdu", null, null};
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String[] target = target(uri);
		return db.query(target[0], projection, SmsStore.where(target[1], selection),
				SmsStore.whereArgs(target[2], args), null, null, order);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String[] target = target(uri);
		ContentValues row = new ContentValues(values);
		if (target[0].equals("pdu")) {
			if (target[1] != null) {
				row.put(target[1], target[2]);
			}
			if (!row.containsKey("date")) {
				row.put("date", System.currentTimeMillis() / 1000L);
			}
			return ContentUris.withAppendedId(Uri.parse("content://mms"), db.insert("pdu", null, row));
		}
		row.put(target[1], target[2]);
		long id = db.insert(target[0], null, row);
		if (target[0].equals("addr")) {
			return ContentUris.withAppendedId(uri, id);
		}
		if (!TEXT_TYPES.contains(row.getAsString("ct"))) {
			ContentValues data = new ContentValues();
			data.put("_data", new File(getContext().getFilesDir(), "mms-part-" + id).getPath());
			db.update("part", data, "_id = ?", new String[] {String.valueOf(id)});
		}
		return ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		String[] target = target(uri);
		return db.update(target[0], values, SmsStore.where(target[1], selection), SmsStore.whereArgs(target[2], args));
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		String[] target = target(uri);
		if (target[0].equals("pdu")) {
			Cursor gone = db.query("pdu", new String[] {"_id"}, SmsStore.where(target[1], selection),
					SmsStore.whereArgs(target[2], args), null, null, null);
			while (gone.moveToNext()) {
				String[] id = {gone.getString(0)};
				db.delete("addr", "msg_id = ?", id);
				db.delete("part", "mid = ?", id);
			}
			gone.close();
		}
		return db.delete(target[0], SmsStore.where(target[1], selection), SmsStore.whereArgs(target[2], args));
	}

	/** The data of a part (content://mms/part/<id>), in its file. */
	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor part = query(uri, new String[] {"_data"}, null, null, null);
		String data = part.moveToFirst() ? part.getString(0) : null;
		part.close();
		if (data == null) {
			throw new FileNotFoundException("no part data at " + uri);
		}
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
