package com.att.uinbox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.ui.UInboxException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * History of sent location maps, keyed by the URL-encoded name and description pair and capped at
 * MAX_LOCATIONS rows.
 */
public class SentLocationsTable {
  private static final String TAG = "SentLocationsTable";

  public static final String DATABASE_TABLE = "sentlocations";
  private SQLiteDatabase mDb;
  public static final int MAX_LOCATIONS = 50;
  
  public static final String KEY_ID = "_id";
  public static final String KEY_LOCATION_NAME = "name";
  public static final String KEY_DESCRIPTION = "description";
  public static final String KEY_SENTTIMESTAMP = "timestamp";
  public static final String KEY_FILENAME = "file";
  
  
  public static final String DATABASE_CREATE = "CREATE TABLE '"
      + DATABASE_TABLE
      + "' ("
      + "'"
      + KEY_ID
      + "' integer primary key autoincrement,"
      + "'"
      + KEY_LOCATION_NAME
      + "' varchar(500) NOT NULL," 
      + "'"
      + KEY_DESCRIPTION
      + "' varchar(500) NOT NULL," 
      + "'"
      + KEY_FILENAME
      + "' varchar(500) NOT NULL," 
      + "'"
      + KEY_SENTTIMESTAMP
      +"' integer default 0"
      + ");";
  
  public SentLocationsTable(SQLiteDatabase db) {
    mDb = db;
  }
  
  /**
   * Removes the map file of the existing row for this pair. The row itself is kept, and errors are
   * only logged.
   */
  void deletePreviousLocation(String locationName, String description) {
    Log.d(TAG, "deleting previous map");
    Cursor cursor = null;
    try {
      String where = KEY_LOCATION_NAME + "='" + locationName
          + "' and " + KEY_DESCRIPTION + "='"+description+"'";
      cursor = mDb.query(DATABASE_TABLE, new String[] {
          KEY_FILENAME }, where, null, null, null,
          null);
      if ((cursor != null) && cursor.moveToFirst()) {
          String filename = cursor.getString(0);  
          File file = new File(filename);   
          if(file.exists()) {
            file.delete();
          }
      }
    } catch (Exception e) {
      Log.d(TAG, "Failed to delete previous file/map of location");
      Log.e(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
  
  private void updateSentLocation(String locationName, String description, String filename) throws UInboxException {
    Log.d(TAG, "updating existing sent location");
    // Must run before the update, while the row still holds the old filename; afterwards that path
    // can no longer be found.
    deletePreviousLocation(locationName, description);
    
    ContentValues values = new ContentValues();
    // An existing entry is stamped with the current time, not the caller's senttimestamp. Anything
    // other than exactly one changed row throws.
    values.put(KEY_SENTTIMESTAMP, System.currentTimeMillis());
    values.put(KEY_FILENAME, filename);
    String where = KEY_LOCATION_NAME + "='" + locationName
    + "' and " + KEY_DESCRIPTION + "='"+description+"'";
    if (mDb.update(DATABASE_TABLE, values, where, null) != 1) {
      throw new UInboxException("Update failed for sent location description " + description);
    }
  }
  
  /**
   * Method to insert sent location. If the mapping for the location is already present, it overwrites the previous one and returns -1,
   * else it will insert them into the db table.
   * 
   * Also Note that 50 entries are maximum that we maintain as history. If more than 50 entries found, we delete the oldest entry.
   * @param locationName the name of the location
   * @param description the description of the location
   * @param filename the file name of the stored map
   * @param senttimestamp the timestamp of insert
   * @return the row insert value.
   *
   */
  public long insert(String locationName, String description, String filename, long senttimestamp) {
    // Stays -1 when an existing entry is updated. Otherwise it is the new row id, or -1 if the
    // insert fails.
    long res=-1;
    Log.d(TAG, "inserting new sent location");
    
    String locationNameUrlEnc = null;
    String descriptionUrlEnc = null;
    
    // Null is stored as the encoding of an empty string, so null and "" refer to the same entry.
    if(locationName == null) {
      locationName = "";
    }
    if(description == null) {
      description = "";
    }
    // encode the locationName and description
    try {
      // Encoding before both the lookup and the insert keeps stored values and compared values in
      // the same form. For example, "Main St" becomes "Main+St".
      locationNameUrlEnc = URLEncoder.encode(locationName, "UTF-8");
      descriptionUrlEnc = URLEncoder.encode(description,"UTF-8");
    } catch (UnsupportedEncodingException e1) {
      Log.d(TAG, "utf-8 url encoding not supported");
    }
    
      
    boolean exists = sentLocationExits(locationNameUrlEnc, descriptionUrlEnc);
    if (exists) {
      Log.d(TAG, "location exist " + description);
      // update the existing location record
      try { 
        updateSentLocation(locationNameUrlEnc, descriptionUrlEnc, filename);
      } catch(UInboxException e) {
        Log.e(TAG, e);
      }
    } else {
      //  Insert the new location record
      // Check if the number rows in sent location table is more than max, then delete one row with earliest timestamp
      
      long count = DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE);
      // At the cap, rows holding the minimum timestamp are removed before inserting. All rows that
      // tie on that timestamp go, so the count can drop by more than one.
      if(count >= MAX_LOCATIONS){
        Log.d(TAG, "found more than 50 existing location...deleting oldest");
        mDb.delete(DATABASE_TABLE, "timestamp=(select min(timestamp) from sentlocations)", null);
        
      }
      
      ContentValues values = new ContentValues();
      values.put(KEY_LOCATION_NAME, locationNameUrlEnc);
      values.put(KEY_DESCRIPTION, descriptionUrlEnc);
      values.put(KEY_FILENAME, filename);
      values.put(KEY_SENTTIMESTAMP, senttimestamp);
      res = mDb.insert(DATABASE_TABLE, null, values);
    }
    return res;
  }
  
  /**
   * Method check if a location with given <locationName, description> mapping is already present
   * @param locationName
   * @param description
   * @return True if the there is entry in db, false otherwise
   */
  private boolean sentLocationExits(String locationName, String description) {
    Log.d(TAG, "checking if location already exists");
    Cursor cursor = null;
    try {
      String where = KEY_LOCATION_NAME + "='" + locationName
          + "' and " + KEY_DESCRIPTION + "='"+description+"'";
      cursor = mDb.query(DATABASE_TABLE, null, where, null, null, null,
          null);
      // Any matching row counts. Query errors propagate to insert, because this method has no
      // catch.
      if ((cursor != null) && cursor.moveToFirst()) {
        return true;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }


    return false;
  }
  
  /**
   * Method to delete all entries
   * 
   * @return of entries deleted.
   */
  public int clear() {
    return mDb.delete(DATABASE_TABLE, null, null);
  }
}
