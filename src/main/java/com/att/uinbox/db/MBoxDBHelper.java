/*
 * Creates, versions, wipes and opens the SQLite inbox database "encore.db". onCreate builds every
 * table, then indexes, views and triggers, and finally a placeholder draft message and drafts
 * thread that must both get id 1. Upgrades run in two steps: onUpgrade only records the old and
 * new version in shared preferences, and getWritableDatabase, on seeing those differ, runs the
 * matching DBUpgrade script, whose listener sets both keys to the new version on success. The
 * context, the opened database and the preferences sit in static fields so the static listener can
 * reach them.
 */
package com.att.uinbox.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.att.uinbox.db.upgrade.DBUpgrade;
import com.att.uinbox.db.upgrade.DBUpgradeFactory;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.protocol.alu.model.ALUMessagesTable;
import com.att.uinbox.syncmanager.EventsHelper;

public class MBoxDBHelper extends SQLiteOpenHelper {

	private final static String TAG = "MBoxDBHelper";
	private static final String DROP_TRIGGER = "DROP TRIGGER IF EXISTS ";
	private static final String DATABASE_NAME = "encore.db";

	/**
	 * Values are the schema numbers SQLiteOpenHelper compares; from DB_VERSION_10_EMR on a name no
	 * longer equals its value, e.g. DB_VERSION_18 is 20.
	 */
	public static final int DB_VERSION_6 = 6;
	public static final int DB_VERSION_7 = 7;
	public static final int DB_VERSION_8 = 8;
	public static final int DB_VERSION_9 = 9;
    public static final int DB_VERSION_10 = 10;
    public static final int DB_VERSION_10_EMR = 11;
    public static final int DB_VERSION_12 = 12;
    public static final int DB_VERSION_13 = 13;
    public static final int DB_VERSION_13_6 = 14;
    public static final int DB_VERSION_14 = 15;
    public static final int DB_VERSION_15 = 16;
    public static final int DB_VERSION_15_3 = 17;
    public static final int DB_VERSION_15_3_1 = 18;
    public static final int DB_VERSION_17 = 19;
    public static final int DB_VERSION_18 = 20;

	// In order to use this version in other classes!
	public static final int DB_VERSION_4 = 4;
	public static final int DB_VERSION_2 = 2;
	public static final int DB_VERSION_1 = 1;

	public MBoxDBHelper(Context context) {
		// Version 20 is the target; an existing file with a lower stored version makes the
		// framework call onUpgrade when it is first opened.
		super(context, DATABASE_NAME, null, DB_VERSION_18);
		// Stores the context in a static field, so the most recently built helper decides the
		// context that every instance and the listener use.
		setmContext(context);
		mUpgradeListener = new HelperUpgradeListener();
	}
	
	public void onCreate(SQLiteDatabase sqlLiteDatabase) {
		Log.v(TAG, "onCreate");

		// Tables come first because the indexes, views and triggers created below refer to them.
		sqlLiteDatabase.execSQL(MessagesTable.DATABASE_CREATE);
		sqlLiteDatabase.execSQL(ThreadsTable.DATABASE_CREATE);
		sqlLiteDatabase.execSQL(ThreadIdsLookupTable.DATABASE_CREATE);
		sqlLiteDatabase
				.execSQL("CREATE TABLE 'attachments' ("
						+ "'_id'  integer primary key autoincrement,"
						+ "'message_id' int(11) NOT NULL,"
						+ "'native_id' int(11) default -1,"
						+ "'media' varchar(500) NOT NULL,"
						+ "'mimetype' varchar(500) NOT NULL,"
						+ "'attachment_type' int(11) default 0,"
						+ "'filename' varchar(500) NOT NULL, "
						+ "'attachment_thumb' blob default null,"
						+ "FOREIGN KEY (message_id) references messages(_id)"
						+ ");");

		sqlLiteDatabase
				.execSQL("CREATE TABLE 'threadsfilter' ("
						+ "'_id' integer primary key autoincrement,"
						+ "'thread_id' int(11) NOT NULL,"
						+ "'message_id' int(11) NOT NULL,"
						+ "'thread_filter' int(11) NOT NULL,"
						+ "'modified' integer default NULL,"
						+ "'unread_count' int(11) default '0',"
						+ "FOREIGN KEY ('message_id') references messages('_id')"
						+ " FOREIGN KEY ('thread_id') references threads('_id')"
						+ " ) ;");

		// FTS3 virtual table holding searchable text per thread and message, so MATCH queries can
		// search the freetext column.
		sqlLiteDatabase
				.execSQL("CREATE VIRTUAL TABLE 'messagefreetext' using FTS3("
						+ "'_id' integer primary key autoincrement,"
						+ "'thread_id' int(11) NOT NULL,"
						+ "'message_id' int(11) NOT NULL,"
						+ "'freetext' varchar(6000) NOT NULL,"
						+ "FOREIGN KEY ('message_id') references messages('_id')"
						+ " FOREIGN KEY ('thread_id') references threads('_id')"
						+ " ) ;");

		// TODO: create tables for every additional location search type (such
		// as recents, countries etc)
		sqlLiteDatabase
				.execSQL("CREATE TABLE 'locationsearch' ("
						+
						"'_id' integer primary key autoincrement,"
						+ "'type' int NOT NULL,"
						+ "'text' varchar(500)"
						+ "NOT NULL, UNIQUE('text') ON CONFLICT IGNORE);");

		sqlLiteDatabase.execSQL(SentLocationsTable.DATABASE_CREATE);
		sqlLiteDatabase.execSQL(UnReconciledMsgsTable.DATABASE_CREATE);

		sqlLiteDatabase.execSQL(SegmentsTable.DATABASE_CREATE);
		sqlLiteDatabase.execSQL(SegmentTextTable.DATABASE_CREATE);
		sqlLiteDatabase.execSQL(ALUMessagesTable.CREATE_STATEMENT.toString());

		createIndexes(sqlLiteDatabase);
		createViews(sqlLiteDatabase);
		createTriggers(sqlLiteDatabase);

		// Runs last, on empty tables with the triggers already installed, so the placeholder rows
		// get id 1 as initDraftsThread requires.
		initDraftsThread(sqlLiteDatabase);
		return;
	}

	/**
	 * Inserts a placeholder SMS draft with thread id 1 and a thread named _DRAFTS pointing at it.
	 * Both ids must come out as 1, which holds only when messages and threads are empty and their
	 * autoincrement counters start fresh; otherwise it throws IllegalStateException. Any failure
	 * is rethrown as RuntimeException, which inside resetDb skips setTransactionSuccessful and so
	 * rolls back the whole reset.
	 */
	private void initDraftsThread(SQLiteDatabase db) {
		try {
			IUMessage draftHeader = IUMessage.newDraft(null, false, IUMessage.MESSAGE_TYPE_SMS);
			draftHeader.setThreadId(1L);
			long draftHeaderId = MessagesTable
					.insertEntry(db, draftHeader).getId();

			if (draftHeaderId != 1L) {
				throw new IllegalStateException(
						"Dummy draft message must be the first in database draftHeaderId = "
								+ draftHeaderId);
			}

			long draftThreadId = ThreadsTable
					.create(db, "_DRAFTS", draftHeaderId, draftHeader.getRecipients(), null);

			if (draftThreadId != 1L) {
				throw new IllegalStateException(
						"Drafts thread must be the first in database draftHeaderId = "
								+ draftHeaderId);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Changes no schema here: it saves oldVesrion and newVersion and reports that an upgrade
	 * started. The framework calls this from inside super.getWritableDatabase, so the keys are
	 * written before getWritableDatabase reads them; e.g. opening a file at version 19 stores 19
	 * and 20, and the script for 19 to 20 then runs in the same call.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVesrion, int newVersion) {
		Log.v(TAG, "onUpgrade oldVesrion=" + oldVesrion + " newVersion="
				+ newVersion);
		// save old and new versions to the shred preferences
		SharedPreferences local = mContext.getSharedPreferences(DB_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = local.edit();
		editor.putInt(OLD_DB_VER, oldVesrion);
		editor.putInt(NEW_DB_VER, newVersion);
		// commit writes synchronously, so if the process dies before the script runs, the keys
		// still differ and the next getWritableDatabase runs it.
		editor.commit();
		EventsHelper.reportDBUpgradeStarted(mContext);
	}

	/**
	 * Opens the database once and caches it in the static db; later calls reuse it. It then
	 * compares the recorded old and new versions, both defaulting to the database's current
	 * version, so a fresh install or a finished upgrade returns at once. When they differ it runs
	 * the DBUpgrade script for that pair; the listener resets the keys only on success, so a
	 * failed script is run again on the next call.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (db == null)
			db = super.getWritableDatabase();
		int oldVer, newVer;
		if (local == null)
			local = mContext.getSharedPreferences(DB_PREFERENCES,
					Context.MODE_PRIVATE);
		int dbver = db.getVersion();
		oldVer = local.getInt(OLD_DB_VER, dbver);
		newVer = local.getInt(NEW_DB_VER, dbver);
		if (newVer == oldVer)
			return db;
		// a pending upgrade was recorded in onUpgrade; run its script now
		DBUpgrade dbUpgrade = DBUpgradeFactory.getDBUpgradeScript(oldVer,
				newVer);
		dbUpgrade.setUpgradeListener(mUpgradeListener);
		dbUpgrade.upgrade(db,mContext);
		Log.v(TAG, "getWritableDatabase - returned DB");
		return db;
	}

	/**
	 * Empties the database back to the state onCreate leaves, in one transaction that rolls back
	 * if any step throws. Order matters: triggers are dropped before the DELETEs so the row
	 * removals do not fire them, sqlite_sequence is cleared so autoincrement ids restart and
	 * initDraftsThread gets id 1, and indexes are dropped first because createIndexes uses plain
	 * CREATE INDEX.
	 */
	public synchronized void resetDb(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL("DROP INDEX IF EXISTS IX_THREAD_ID");
			db.execSQL("DROP INDEX IF EXISTS IX_DUPLICATE_CHECK");
			db.execSQL("DROP INDEX IF EXISTS IX_NATIVE_ID");

			db.execSQL("DROP INDEX IF EXISTS IX_THREAD_ID_LOOKUP");
			db.execSQL("DROP INDEX IF EXISTS IX_ADDRESS_LOOKUP");
			db.execSQL("DROP INDEX IF EXISTS IX_SEGMENTS_MESSAGE_ID");

			db.execSQL("DROP VIEW IF EXISTS VW_Voices");
			db.execSQL("DROP VIEW IF EXISTS VW_Calls");
			db.execSQL("DROP VIEW IF EXISTS VW_Msgs");
			db.execSQL("DROP VIEW IF EXISTS VW_Favorites");
			dropAllTriggers(db);
			db.execSQL("DELETE FROM messages");
			db.execSQL("DELETE FROM threads");
			db.execSQL("DELETE FROM thread_id_lookup");
			db.execSQL("DELETE FROM attachments");
			db.execSQL("DELETE FROM threadsfilter");
			db.execSQL("DELETE FROM messagefreetext");
			db.execSQL("DELETE FROM locationsearch");
			db.execSQL("DELETE FROM sentlocations");
			db.execSQL("DELETE FROM alu_vm_messages");

			db.execSQL("DELETE FROM unreconciledmsgs");
			db.execSQL("DELETE FROM segments");
			db.execSQL("DELETE FROM segment_text");

			db.execSQL("DELETE FROM sqlite_sequence");
			createIndexes(db);
			createViews(db);
			createTriggers(db);
			initDraftsThread(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads the names of all user triggers from sqlite_master, skipping SQLite's internal sqlite_
	 * ones, then drops each by name. If the lookup throws SQLiteException it logs and returns
	 * without dropping any.
	 */
	private void dropAllTriggers(SQLiteDatabase db) {
		String[] triggers;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT name FROM sqlite_master ");
			sb.append("WHERE type IN ('trigger') AND name NOT LIKE 'sqlite_%' ");
			sb.append("ORDER BY 1");
			Cursor c = db.rawQuery(sb.toString(), null);

			c.moveToFirst();

			triggers = new String[c.getCount()];
			int i = 0;

			do {

				triggers[i] = c.getString(c.getColumnIndex("name"));
				i++;
			} while (c.moveToNext());
			c.close();
		} catch (SQLiteException e) {
			Log.e(TAG, "Error in dropAllTriggers ", e);
			return;
		}
		for (String trigger : triggers) {
			Log.v(TAG, "dropAllTriggers drop trigger " + trigger);
			db.execSQL(DROP_TRIGGER + trigger);
		}
	}

	/**
	 * Uses CREATE INDEX without IF NOT EXISTS, so it must run where these indexes are absent, as
	 * after onCreate's tables or resetDb's drops.
	 */
	private void createIndexes(SQLiteDatabase sqlLiteDatabase) {
		sqlLiteDatabase.execSQL("CREATE INDEX IX_THREAD_ID ON messages(thread_id);");
		sqlLiteDatabase.execSQL("CREATE INDEX IX_DUPLICATE_CHECK ON messages(recipients, sender, modified, messagestatus);");
		sqlLiteDatabase.execSQL("CREATE INDEX IX_NATIVE_ID ON messages(native_id);");
		sqlLiteDatabase.execSQL(ThreadIdsLookupTable.IX_THREAD_ID);
		sqlLiteDatabase.execSQL(ThreadIdsLookupTable.IX_ADDRESS);
		sqlLiteDatabase.execSQL("CREATE INDEX IX_SEGMENTS_MESSAGE_ID ON segments(message_id);");
	}

	private void createViews(SQLiteDatabase sqlLiteDatabase) {
		sqlLiteDatabase
				.execSQL(ThreadFilterContentProvider.CREATE_VW_VOICES.toString());
		sqlLiteDatabase
				.execSQL(ThreadFilterContentProvider.CREATE_VW_CALLS.toString());
		sqlLiteDatabase
				.execSQL(ThreadFilterContentProvider.CREATE_VW_MESSAGES
						.toString());
		sqlLiteDatabase
				.execSQL(ThreadFilterContentProvider.CREATE_VW_FAVORITES
						.toString());
	}

	/**
	 * Installs the trigger statements held by MessagesTable and ThreadIdsLookupTable; the tables
	 * must exist first, and resetDb drops all triggers before calling it again.
	 */
	private void createTriggers(SQLiteDatabase sqlLiteDatabase) {
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_FAV_MSGS_COUNT_UPDATE_ON_MSG_CREATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_UNREAD_MSGS_COUNT_UPDATE_ON_MSG_CREATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_CREATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.OLD_THREAD_LAST_MODIFIED_MSG_UPDATE_ON_THREAD_ID_UPDATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.NEW_THREAD_LAST_MODIFIED_MSG_UPDATE_ON_THREAD_ID_UPDATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.OLD_THREAD_DELETE_ON_THREAD_ID_UPDATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.DRAFTS_THREAD_FAKE_DELETE_ON_THREAD_ID_UPDATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_SPAM_UPDATE_ON_MSG_SPAM_UPDATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_FAV_MSGS_COUNT_UPDATE_ON_FAV_MSG_FAV_UPDATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_FAV_MSGS_COUNT_UPDATE_ON_UNFAV_MSG_FAV_UPDATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_UPDATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_UNREAD_MSGS_COUNT_UPDATE_ON_MSG_MARK_AS_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_FAV_MSGS_COUNT_UPDATE_ON_MSG_MARK_AS_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_MARK_AS_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.UPDATE_CALLS_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.UPDATE_MESSAGES_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.UPDATE_VOICE_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.UPDATE_FAVORITE_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_DELETE_ON_MSG_MARK_AS_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.DRAFTS_THREAD_FAKE_DELETE_ON_MSG_MARK_AS_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase.execSQL(MessagesTable.ATT_AND_FT_DELETE_ON_MSG_DELETE_TRIGGER
				.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_UNREAD_MSG_COUNT_UPDATE_ON_MSG_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_FAV_MSG_COUNT_UPDATE_ON_MSG_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.UPDATE_CALLS_FILTER_ON_MSG_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.UPDATE_MESSAGES_FILTER_ON_MSG_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.UPDATE_VOICE_FILTER_ON_MSG_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.UPDATE_FAVORITE_FILTER_ON_MSG_DELETE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_UPDATE_ATTACHMENT_COUNT_ON_MSG_UPDATED_ATTACHMENT_COUNT_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.THREAD_UPDATE_ON_MSG_SENT_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.UPDATE_THREAD_MESSAGE_TYPE_ON_MESSAGE_TYPE_UPDATE_TRIGGER
						.toString());
		sqlLiteDatabase
				.execSQL(MessagesTable.DELETE_THREAD_FILTER_ON_DELETE_THREAD_TRIGGER
						.toString());
		sqlLiteDatabase.execSQL(MessagesTable.MSG_AGGR_ID_UPDATE_ON_MSG_CREATE_TRIGGER.toString());
		sqlLiteDatabase.execSQL(ThreadIdsLookupTable.DELETE_TRIGGER);
		sqlLiteDatabase.execSQL(ThreadIdsLookupTable.UPDATE_TRIGGER);
        sqlLiteDatabase.execSQL(MessagesTable.SEGMENT_DELETE_ON_MSG_DELETE_TRIGGER
                .toString());
	}

	/**
	 * Given to each upgrade script so the script's outcome updates the version keys.
	 */
	private HelperUpgradeListener mUpgradeListener;
	/**
	 * Static so HelperUpgradeListener, a static nested class, can read the context, the open
	 * database and the preferences.
	 */
	private static Context mContext;
	private static SQLiteDatabase db;
	private static SharedPreferences local;
	private static final String DB_PREFERENCES = "db_pref";

	/**
	 * Pending-upgrade markers: differing values mean a DBUpgrade script still has to run.
	 */
	private static final String OLD_DB_VER = "old_db_ver";
	private static final String NEW_DB_VER = "new_db_ver";

	/**
	 * Called by the upgrade script when it finishes. On success both keys are set to the recorded
	 * new version, e.g. 19 and 20 become 20 and 20, so getWritableDatabase stops running the
	 * script; on failure they stay apart. The end is reported with its outcome in both cases.
	 */
	private static class HelperUpgradeListener extends DBUpgrade.OnUpgradeListener {
		protected void onDBUpgradeEnded(boolean isSuccess) {
			Log.v(TAG, "upgrade ended isSuccess = " + isSuccess);
			if(isSuccess) {
				int ver = local.getInt(NEW_DB_VER, db.getVersion());
				// update the old version
				SharedPreferences.Editor editor = local.edit();
				editor.putInt(OLD_DB_VER, ver);
				editor.putInt(NEW_DB_VER, ver);
				editor.commit();
			}
			EventsHelper.reportDBUpgradeEnded(mContext, isSuccess);
		}
	}

	public static void setmContext(Context mContext) {
		MBoxDBHelper.mContext = mContext;
	}

}
