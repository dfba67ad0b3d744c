/*
 * Stores recent location search strings, each tagged as an address or business type, in a table
 * where the text is unique. Instance methods use the handle given to the constructor. The static
 * insert lets a caller write through any database handle.
 */
package com.att.uinbox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.att.logger.Log;

/**
 * Last Location search table.
 *  
 */
public class LastLocationSearchTable {

	/** Table name */
	public static final String DATABASE_TABLE = "locationsearch";
	
	/**
	 * Values for the type column; insert takes them as a long.
	 */
	public final static int TYPE_ADDRESS = 1;
	public final static int TYPE_BUSINESS = 2;

	/** Key for the ID */
	public static final String KEY_ID = BaseColumns._ID;

	/** Key for the type */
	public static final String KEY_TYPE = "type";

	/** Key for the text */
	public static final String KEY_TEXT = "text";
	
	/** db create command */
	public static final String DATABASE_CREATE = "CREATE TABLE '" + DATABASE_TABLE + "' (" + 
			"'" + KEY_ID + "' integer primary key autoincrement," +
			"'" + KEY_TYPE + "' int NOT NULL," +
			"'" + KEY_TEXT + "' varchar(500)NOT NULL, " +
			"UNIQUE('" + KEY_TEXT + "') ON CONFLICT IGNORE" +
			");";

	/** Database reference */
	private SQLiteDatabase mDb;

	/**
	 * Stored Last Location Search Table
	 * 
	 * @param db
	 *            database
	 */
	public LastLocationSearchTable(SQLiteDatabase db) {
		mDb = db;
	}

	public Cursor query(String[] projection, String selection, String [] selectionArgs,  String sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DATABASE_TABLE);
		return qb.query(mDb, projection, selection, selectionArgs, null, null, sort);
	}

	
	public long insert(long type, String text) {
		return insert(mDb,type,text);
	}

	public static long insert(SQLiteDatabase db, long type, String text) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_TEXT, text);
		// Text is unique across both types, so a repeated string is not stored again even with a
		// different type. If the constraint throws, the exception is logged and 0 is returned in
		// place of a row id.
		long rowId = 0;
		try
		{
			rowId = db.insert(DATABASE_TABLE, null, initialValues);
		}
		catch(SQLiteConstraintException sce )
		{
			Log.i("Inserting duplicate text entry to the DB - not a problem");
		}
		return rowId;
	}

	public int clear() {
		// A null where clause deletes every row; the result is the number of rows removed.
		return mDb.delete(DATABASE_TABLE, null, null);
	}


}
