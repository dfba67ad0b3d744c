/*
 * Maps message addresses to thread ids and contact lookup keys in the thread_id_lookup table,
 * using a database handle that the caller supplies. Static strings hold the table DDL, two indexes
 * and two triggers on the threads table that drop lookup rows when their thread is deleted or
 * marked deleted. The instance methods insert, update, query and delete rows through that single
 * handle. Query methods return open cursors that the caller must close, except getLookupByThreadId
 * and print, which close their own. The bulk deletes can keep rows whose thread still has
 * favourite messages by adding a subquery on threads.favoritemessagescount.
 */
package com.att.uinbox.db;

import a_vcard.android.text.TextUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.ui.utils.ContactUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.att.uinbox.messagetypes.IUMessage;

/**
 * The only instance state is the database handle, so each call goes straight to SQLite with no
 * caching between calls.
 */
public class ThreadIdsLookupTable{
    
    /*
     * table thread_id_lookup
     * column KEY_ID | KEY_ADDRESS | KEY_THREAD_ID | KEY_CONTACT_LOOKUP
     */
    
    public static final String KEY_ID = "_id";//INTEGER PRIMARY KEY AUTOINCREMENT,
    /**
     * create stores this trimmed, while updateEntry stores the new address exactly as passed.
     */
    public static final String KEY_ADDRESS = "address";// VARCHAR(500) NOT NULL,
    /**
     * Defaults to 0 in the schema; updateEntry and updateAllEntriesFor write it only when the new
     * value is positive.
     */
    public static final String KEY_THREAD_ID = "thread_id";//INTEGER DEFAULT 0,
    /**
     * May be null or empty; getAllCandidatesEntries treats an empty value as matching any contact.
     */
    public static final String KEY_CONTACT_LOOKUP = "contact_lookup";//TEXT
    
    public static final String DATABASE_TABLE = "thread_id_lookup";
    
    /**
     * DDL text only: nothing in this class executes it, so the code that builds the schema must
     * run it along with the index and trigger strings.
     */
    public static final String DATABASE_CREATE =
            "CREATE TABLE '" + DATABASE_TABLE + "' ("+
                "'" + KEY_ID + "' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "'" + KEY_ADDRESS + "'" + " VARCHAR(500) NOT NULL, " +
                "'" + KEY_THREAD_ID + "'" + " INTEGER DEFAULT 0, " +
                "'" + KEY_CONTACT_LOOKUP + "'" + " TEXT" +
                ");";
    
    /**
     * Fires after each row deleted from threads and removes lookup rows that point at that
     * thread's _id, so deleting a thread also clears its lookups.
     */
    public static final String DELETE_TRIGGER = "CREATE TRIGGER " +
            "deleteThreadsLookupAfterThreadDelete AFTER DELETE ON " + "threads" +
            " FOR EACH ROW" + " BEGIN " +
                "DELETE FROM " + DATABASE_TABLE + " WHERE " + KEY_THREAD_ID + " = OLD." + "_id" + "; " +
                "END;";
    
    /**
     * Fires on every update of a threads row but deletes only when the row's new messagestatus
     * equals IUMessage.Status.DELETED. A thread marked deleted therefore loses its lookup rows
     * while the threads row itself stays.
     */
    public static final String UPDATE_TRIGGER = "CREATE TRIGGER " +
            "deleteThreadsLookupAfterThreadMarkedAsDelete AFTER UPDATE ON " + "threads" +
            " FOR EACH ROW" + " BEGIN " +
                "DELETE FROM " + DATABASE_TABLE + " WHERE " + KEY_THREAD_ID + " = NEW." + "_id"  + 
                " AND NEW." + "messagestatus" + " = " + IUMessage.Status.DELETED + "; " +
                "END;";
    
    /**
     * Supports the thread_id filters used by the thread-based query, update, merge and delete
     * methods.
     */
    public static final String IX_THREAD_ID = "CREATE INDEX " + "IX_THREAD_ID_LOOKUP" + " ON " 
            + DATABASE_TABLE + "(" + KEY_THREAD_ID + ");";
    
    /**
     * Supports the address equality and IN filters.
     */
    public static final String IX_ADDRESS = "CREATE INDEX " + "IX_ADDRESS_LOOKUP" + " ON " 
            + DATABASE_TABLE + "(" + KEY_ADDRESS + ");";
    
    /**
     * All four columns; every query in this class selects the full row.
     */
    private static final String[] PROJECTION_ALL = new String[] {
        KEY_ID, 
        KEY_ADDRESS, 
        KEY_THREAD_ID,
        KEY_CONTACT_LOOKUP
    };

    /**
     * Owned by the caller; this class never opens or closes it.
     */
    private SQLiteDatabase mDb;
    public static final String TAG = "ThreadIdsLookupTable";

    public ThreadIdsLookupTable(SQLiteDatabase db){
        mDb = db;
    }
    
    /**
     * Inserts one row and returns the new row id, or -1 if SQLiteDatabase.insert fails. The
     * address is trimmed first, so " abc " is stored as "abc". A null address throws at trim
     * before anything is written.
     */
    public long create(int threadId, String address, String lookup){
        Log.i(TAG, "create " + threadId + " " + address + " " + lookup);
        ContentValues cv = new ContentValues();
        cv.put(KEY_THREAD_ID, threadId);
        cv.put(KEY_ADDRESS, address.trim());
        cv.put(KEY_CONTACT_LOOKUP, lookup);
        return mDb.insert(DATABASE_TABLE, null, cv);
    }
    
    /**
     * Rewrites the contact lookup on every row of the thread. A null newLookup returns early
     * without touching the table.
     */
    public void updateThreadEntries(long threadid, String newLookup) {
        Log.infoWithTrace("updateThreadEntries " + KEY_THREAD_ID + " " + threadid);
        Log.i(TAG, "updateThreadEntries threadId " + threadid + " newLookup " + newLookup);
        ContentValues cv = new ContentValues();
        if (newLookup != null) {
            cv.put(KEY_CONTACT_LOOKUP, newLookup);
        }
        // The only optional value is the lookup, so an empty set means there is nothing to write.
        if (cv.size() == 0) {
            return;
        }
        mDb.update(DATABASE_TABLE, cv, WHERE_THREAD_ID, new String[] {
            String.valueOf(threadid)
        });
    }
    private static final String WHERE_ID_EQUALS = new StringBuffer(KEY_ID).append("=?").toString();
    /**
     * Partial update of one row selected by _id. A null address, a null lookup, or a thread id of
     * zero or below keeps the stored value.
     */
    public void updateEntry(int id, String newAddress, int newThreadId, String newLookup) {
        Log.infoWithTrace("updateThreadEntries " + KEY_THREAD_ID + "  " + "updateEntry " + id + " " + newAddress + " newThreadId " + newThreadId + " newContactLookup " + newLookup);
        Log.i(TAG, "updateEntry " + id + " " + newAddress + " newThreadId " + newThreadId + " newContactLookup " + newLookup);
        ContentValues cv = new ContentValues();
        if (newAddress != null) {
            cv.put(KEY_ADDRESS, newAddress);
        }
        if(newThreadId > 0){
            cv.put(KEY_THREAD_ID, newThreadId);
        }
        if(newLookup != null){
            cv.put(KEY_CONTACT_LOOKUP, newLookup);
        }
        mDb.update(DATABASE_TABLE, cv, WHERE_ID_EQUALS, new String[] {
            String.valueOf(id)
        });
    }
    private static final String WHERE_ADDRESS;
    private static final String WHERE_THREAD_ID;
    private static final String WHERE_THREAD_HASNOT_FAVORITES;

    static {
        // The equality clauses are built once here and bound with ? arguments by the methods above
        // and below.
        WHERE_ADDRESS = new StringBuffer(KEY_ADDRESS).append("=?").toString();
        WHERE_THREAD_ID = new StringBuffer(KEY_THREAD_ID).append("=?").toString();
        // Produces roughly "thread_id NOT IN ( SELECT _id FROM threads WHERE favoritemessagescount
        // > 0 )". AND-ing this onto a delete spares the rows of threads that hold favourites.
        WHERE_THREAD_HASNOT_FAVORITES =  new StringBuilder()
                                .append(KEY_THREAD_ID).append(" NOT IN ")
                                .append(" ( SELECT ").append("_id").append(" FROM ")
                                .append("threads").append(" WHERE ")
                                .append("favoritemessagescount").append(" > 0 ) ")
                                .toString();
    }
    
    /**
     * Returns null without querying when the address is null or empty, and also when the query
     * throws inside getEntriesArray.
     */
    public Cursor getEntriesByAddress(String address){
        Cursor c = null;
        if(!TextUtils.isEmpty(address)){
            StringBuffer where = new StringBuffer(KEY_ADDRESS).append("=?");
            c = getEntriesArray(where.toString(), new String[]{address}, null);
        }
    
        return c;
    }
    
    public Cursor getEntriesByThread(long threadid){
        // The id is inlined as a number, for example thread_id=42; a long cannot carry quotes into
        // the SQL.
        StringBuffer where = new StringBuffer(KEY_THREAD_ID).append("=").append(threadid);
        return getEntriesArray(where.toString(), null, null);
    }
    
    /**
     * Deletes rows whose address equals the argument and returns the count removed.
     */
    public int removeEntry(String address){
        return mDb.delete(DATABASE_TABLE, WHERE_ADDRESS, new String[] {address});
    }
    
    /**
     * Takes the thread id as a string and binds it as the argument.
     */
    public int removeAllEntries(String threadid){
        return mDb.delete(DATABASE_TABLE, WHERE_THREAD_ID, new String[] {threadid});
    }
    
    public int removeEntryById(int id){
        return mDb.delete(DATABASE_TABLE, WHERE_ID_EQUALS, new String[] {String.valueOf(id)});
    }
    
    /**
     * Builds a map from thread id to lookup from a cursor that must contain the thread_id and
     * contact_lookup columns, such as one from getEntriesByAddress. Returns null, not an empty
     * map, when the cursor is null or empty. The cursor is left open, positioned past its last
     * row. When two kept rows share a thread id, the later row's lookup replaces the earlier one.
     */
    public HashMap<Long, String> getAllCandidatesEntries(Cursor cursor, String lookup_) {
    	HashMap<Long, String> lookups = null;
        if (cursor != null && cursor.moveToFirst()) {        
        	lookups = new HashMap<Long, String>();	            
        	int index = cursor.getColumnIndex(KEY_CONTACT_LOOKUP);
        	String next_lookup = null;
        	long next_threadid = 0;
        	int index_threadid = cursor.getColumnIndex(KEY_THREAD_ID);
            do {
            	next_lookup = cursor.getString(index);
                // Keep live threads whose lookup is empty or matches the given contact
            	if (TextUtils.isEmpty(next_lookup) || ContactUtils.compareContacts(lookup_, next_lookup)) {
            		// Read as int, then widened to long for the map key.
            		next_threadid = cursor.getInt(index_threadid);
            		// Rows whose thread is not reported alive by the MBox instance are skipped,
            		// even when their lookup matches.
            		if (MBox.getInstance().isThreadAlive(next_threadid)) {
            			lookups.put(next_threadid, next_lookup);
            		}
            	}
            } while (cursor.moveToNext());      
        }  
        return lookups;
    }
    
    /**
     * Emits one bound ? per address. For example, ["a","b"] gives address IN (?,?) with args
     * {"a","b"}.
     */
    public Cursor getAllEntriesFor(ArrayList<String> addresses){
        
        int i = 0;
        StringBuffer in = new StringBuffer(KEY_ADDRESS).append(" IN (");
        String[] args = new String[addresses.size()];
        for (i = 0; i < addresses.size(); i++){
            in.append('?').append(",");
            // String.valueOf turns a null element into the literal text "null".
            args[i] = String.valueOf(addresses.get(i));
        }
        
        // Overwrites the trailing comma with the closing parenthesis.
        in.replace(in.length() - 1, in.length(), ")");
        
        String where = in.toString();
        
        return mDb.query(DATABASE_TABLE, PROJECTION_ALL, where, args, null, null, null);
    }
    
    /**
     * Uses the same IN construction as getAllEntriesFor. Every matching row gets the thread id if
     * it is positive, and the lookup if it is non-null.
     */
    public void updateAllEntriesFor(ArrayList<String> addresses, long threadid, String clookup){
        Log.infoWithTrace("updateThreadEntries " + KEY_THREAD_ID + " " + threadid);
        Log.i(TAG, "updateAllEntriesFor " + threadid + " " + clookup);
        
        int i = 0;
        StringBuffer in = new StringBuffer(KEY_ADDRESS).append(" IN (");
        String[] args = new String[addresses.size()];
        for (i = 0; i < addresses.size(); i++){
            in.append('?').append(",");
            args[i] = String.valueOf(addresses.get(i));
        }
        
        in.replace(in.length() - 1, in.length(), ")");
        
        String where = in.toString();
        
        ContentValues cv = new ContentValues();
        if(threadid > 0){
            cv.put(KEY_THREAD_ID, threadid);
        }
        if(clookup != null){
            cv.put(KEY_CONTACT_LOOKUP, clookup);
        }
        
        mDb.update(DATABASE_TABLE, cv, where, args);
    }
    
    /**
     * Repoints every row of oldThreadId to newThradId. Rows already on newThradId are left as they
     * are, so the new thread ends up with both sets.
     */
    public void mergeThreads(int newThradId, int oldThreadId) {
        ContentValues contentValues = new ContentValues();        
        contentValues.put(KEY_THREAD_ID, newThradId);
        mDb.update(DATABASE_TABLE, contentValues, WHERE_THREAD_ID, new String[] {
            String.valueOf(oldThreadId)
        });
    }
    
    /**
     * Removes every row of one thread, with the id inlined into the clause.
     */
    public void deleteByThreadId(int threadId) {
        Log.infoWithTrace("deleteByAddress " + KEY_THREAD_ID + " " + threadId);
        StringBuffer delStatment = new StringBuffer(KEY_THREAD_ID).append("=").append(threadId);
        mDb.delete(DATABASE_TABLE, delStatment.toString(), null);
    }
    
    /**
     * The ids are appended literally rather than bound. For example, [5,7] with
     * deleteFavoriteMessages false gives "thread_id IN (5,7) AND thread_id NOT IN (SELECT ...)",
     * which keeps rows of any thread with favourites.
     */
    public void deleteByThreadId(boolean deleteFavoriteMessages ,ArrayList<Long> threadIds) {
        Log.infoWithTrace("deleteByAddress ");
        StringBuffer delStatment = new StringBuffer(KEY_THREAD_ID).append(" IN (");
        
        int i = 0;
        for (i = 0; i < threadIds.size(); i++){
        	delStatment.append(threadIds.get(i)).append(",");
        }
        
        // Turns the trailing comma into ")" before the optional favourites filter is appended.
        delStatment.replace(delStatment.length() - 1, delStatment.length(), ")");
        if (!deleteFavoriteMessages) {
        	delStatment.append(" AND ").append(WHERE_THREAD_HASNOT_FAVORITES);
        }
        Log.i(TAG, "deleteByThreadId SQL " + delStatment.toString());
        mDb.delete(DATABASE_TABLE, delStatment.toString(), null);
    }
    
    public void deleteByAddress(String address) {
        Log.infoWithTrace("deleteByAddress " + address);
        // A null address deletes nothing.
        if (address == null) {
            return;
        }
        StringBuffer delStatment = new StringBuffer(KEY_ADDRESS).append("=?");
        mDb.delete(DATABASE_TABLE, delStatment.toString(), new String[] {address});
    }
    
    /**
     * Returns the lookup from the first row of the thread, or null if there is no row or the
     * column is null. The cursor is closed in finally even if the query throws.
     */
    public String getLookupByThreadId(long threadid){
        StringBuffer where = new StringBuffer(KEY_THREAD_ID).append("=").append(threadid);
        String clookup = null;
        Cursor c = null;
        try{
            c = mDb.query(DATABASE_TABLE, PROJECTION_ALL, where.toString(), null, null, null, null);
            if(c != null && c.moveToFirst()){
                int index = c.getColumnIndex(KEY_CONTACT_LOOKUP);
                clookup = c.getString(index);
            }
        }finally{
            if(c != null){
                c.close();
            }
        }
        
        return clookup;
    }

    /**
     * All three arguments may be null. Any exception from the query is logged and swallowed, and
     * the method returns null.
     */
    public Cursor getEntriesArray(String where, String[] lookups , String sortOrder){
        Cursor c = null;
        try {
            c = mDb.query(DATABASE_TABLE, PROJECTION_ALL, where, lookups, null, null, sortOrder);
        } catch (Exception e) { 
            Log.e(TAG, "getEntriesArray for where : " + where + " error : ", e);
        }

        return c;
    }
    /**
     * A null where clause deletes every row. When the flag is false, rows of threads that hold
     * favourites are kept.
     */
    public void deleteAll(boolean deleteFavoriteMessages){
    	mDb.delete(DATABASE_TABLE, deleteFavoriteMessages ?null:WHERE_THREAD_HASNOT_FAVORITES, null);
    }
    
    /**
     * Writes each row to the log for debugging, looking up column indices again for every row.
     */
    public void print(){
        Cursor c = null;
        try{
            c = mDb.query(DATABASE_TABLE, PROJECTION_ALL, null , null , null, null, null);
            Log.i(TAG, "Print ThreadIdLookupTable");
            Log.i(TAG, "TABLE ThreadIdLookupTable:KEY_ID | KEY_ADDRESS | KEY_THREAD_ID | KEY_CONTACT_LOOKUP");
            Log.i(TAG, "TABLE ThreadIdLookupTable:" + " ---------------------------------------------------------");
            if(c!= null && c.moveToFirst()){
                do {
                	int keyId = c.getInt(c.getColumnIndex(KEY_ID));
                	String address = c.getString(c.getColumnIndex(KEY_ADDRESS));
                	int threadId = c.getInt(c.getColumnIndex(KEY_THREAD_ID));
                	String contactLookUp = c.getString(c.getColumnIndex(KEY_CONTACT_LOOKUP));
                    
                    Log.i(TAG, "TABLE ThreadIdLookupTable" 
                    		+ " keyId=" + keyId 
                    		+ "|address=" + address 
                    		+ "|threadId="+ threadId
                    		+ "|contactLookUp=" + contactLookUp);
                    }while(c.moveToNext());
                }
            }finally{
                if(c!=null){
                    c.close();
                }
            }
    }
}
