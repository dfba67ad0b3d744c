/*
 * Builds an in-memory database with the app's current schema, then reshapes or fills tables to
 * exercise the factory's upgrade scripts, the address-field upgrade and attachment deletion. The
 * upgrade helper collects every onDBUpgradeEnded report in a list, so a test can require exactly
 * one successful report. The attachment test also creates real files under the app's files
 * directory, to check which of them deletion removes.
 */
package com.att.uinbox.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.uinbox.db.upgrade.DBUpgrade;
import com.att.uinbox.db.upgrade.DBUpgradeFactory;
import com.att.uinbox.db.upgrade.UpdateAllAddressFields;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBUpgradeTest {

	/** A database in memory, made as the app makes a new one. */
	private static SQLiteDatabase currentDatabase(Application app) {
		EncoreApplication.setAppContext(app);
		// SQLiteDatabase.create(null) gives a database with no file behind it, so each test gets
		// its own empty one before onCreate builds the tables.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		new MBoxDBHelper(app).onCreate(db);
		return db;
	}

	/** Runs the factory's script from one version to the next on db; gives what its listener was told. */
	private static List<Boolean> upgrade(SQLiteDatabase db, Application app, int from, int to) {
		// Every report is recorded, so a missing report or a second one also fails the equality
		// check against a single true.
		final List<Boolean> ended = new ArrayList<Boolean>();
		DBUpgrade script = DBUpgradeFactory.getDBUpgradeScript(from, to);
		script.setUpgradeListener(new DBUpgrade.OnUpgradeListener() {
			@Override
			protected void onDBUpgradeEnded(boolean isSuccess) {
				ended.add(isSuccess);
			}
		});
		// The list is returned as soon as upgrade returns, so the checks rely on the script
		// reporting before it returns.
		script.upgrade(db, app);
		return ended;
	}

	@Test
	public void aDatabaseOfAnOldSchemaIsUpgradedToTheCurrentOne() {
		Application app = RuntimeEnvironment.getApplication();
		// a database of schema 19 (DB_VERSION_17): alu_vm_messages has no watson_transcription yet
		SQLiteDatabase db = currentDatabase(app);
		// The table is dropped and recreated without watson_transcription to give the old schema,
		// with one row at uid 7 for the upgrade to carry over.
		db.execSQL("DROP TABLE alu_vm_messages");
		db.execSQL("CREATE TABLE alu_vm_messages(_id INTEGER PRIMARY KEY AUTOINCREMENT, uid BIGINT UNIQUE NOT NULL,"
				+ " message_id int(11) NOT NULL, is_read INT DEFAULT 0, tui_skipped INT DEFAULT 0, is_mark_as_deleted INT DEFAULT 0)");
		db.execSQL("INSERT INTO alu_vm_messages(uid, message_id) VALUES (7, 1)");

		// Going from DB_VERSION_17 to DB_VERSION_18 must add the column, and the existing row must
		// then read 0 in it.
		assertEquals(Arrays.asList(true), upgrade(db, app, MBoxDBHelper.DB_VERSION_17, MBoxDBHelper.DB_VERSION_18));
		Cursor c = db.rawQuery("SELECT watson_transcription FROM alu_vm_messages WHERE uid = ?", new String[] { "7" });
		try {
			assertTrue(c.moveToFirst());
			assertEquals(0, c.getInt(0));
		} finally {
			c.close();
		}
	}

	@Test
	public void theAddressUpgradeGoesOnPastAThreadWithoutRecipients() {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = currentDatabase(app);
		// two threads with gateway addresses: the first (a text from the e-mail gateway) has no recipients
		db.execSQL("INSERT INTO threads(_id, message_id, sender, recipients, participants)"
				+ " VALUES (5, 50, '2065550111@mms.att.net', NULL, '2065550111@mms.att.net')");
		db.execSQL("INSERT INTO threads(_id, message_id, sender, recipients, participants)"
				+ " VALUES (6, 60, '2065550122@txt.att.net', '2065550100', '2065550122@txt.att.net')");

		// The address upgrade is run directly, not through the factory, so it is checked without a
		// listener.
		new UpdateAllAddressFields().upgrade(db, app);

		Cursor c = db.rawQuery("SELECT sender FROM threads WHERE _id IN (5, 6) ORDER BY _id", null);
		try {
			assertTrue(c.moveToFirst());
			assertEquals("2065550111", c.getString(0));
			assertTrue(c.moveToNext());
			assertEquals("2065550122", c.getString(0));
		} finally {
			c.close();
		}
	}

	@Test
	public void aDatabaseWithALookupWithoutAnAddressIsUpgraded() {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = currentDatabase(app);
		// a thread whose lookup value is a single entry with no address before it
		db.execSQL("INSERT INTO threads(_id, message_id, sender, recipients, participants, participants_lookup)"
				+ " VALUES (5, 50, '2065550111', '2065550100', '2065550111', '3789r1-2F4D4B')");

		// Passes only when the script reports a single success for the lookup value with no
		// address before its entry.
		assertEquals(Arrays.asList(true), upgrade(db, app, MBoxDBHelper.DB_VERSION_10, MBoxDBHelper.DB_VERSION_10_EMR));
	}

	@Test
	public void deletingAllAttachmentsButThoseOfSomeMessagesDeletesTheOthersFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = currentDatabase(app);
		// The file names tie kept to message 5 and other to message 6, and both rows point at
		// their files' paths.
		File kept = new File(app.getFilesDir(), "inbox_5_photo.jpg");
		File other = new File(app.getFilesDir(), "inbox_6_photo.jpg");
		assertTrue(kept.createNewFile() && other.createNewFile());
		db.execSQL("INSERT INTO attachments(message_id, media, mimetype, filename) VALUES (5, ?, 'image/jpeg', 'photo.jpg')",
				new Object[] { kept.getPath() });
		db.execSQL("INSERT INTO attachments(message_id, media, mimetype, filename) VALUES (6, ?, 'image/jpeg', 'photo.jpg')",
				new Object[] { other.getPath() });

		// Message 5 is excluded, so only message 6's row is deleted, and its file goes with it.
		new AttachmentsTable(db).deleteAllAttachmentExcluding(new long[] { 5 }, -1);

		assertTrue(kept.exists());
		assertFalse(other.exists());
	}
}
