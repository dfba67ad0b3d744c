/*
 * Exposes the threads table as a read-only content provider. onCreate sets up the shared database
 * helper through MBox, and query reads through that helper's writable database. Each query ANDs a
 * fixed filter with the caller's selection, supplies a default column set when no projection is
 * given, and orders by threads.modified unless told otherwise. insert, delete and update always
 * throw, and getType returns a single directory MIME type.
 */
package com.att.uinbox.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.att.logger.Log;

import java.util.HashMap;
import com.att.uinbox.messagetypes.IUMessage;

public class ThreadsContentProvider extends ContentProvider{
    
    /**
     * Used both as a column name in WHERE_CLAUSE and as a key in the default projection map.
     */
    private static final String MESSAGE_ID_ALIAS = "message_id";
    /**
     * Exposes threads._id a second time under this name in the default projection.
     */
    private static final String THREAD_ID_ALIAS = "thread_id";
    
    public static final String contentProviderURL = "content://com.att.uinbox.threads";
    /**
     * Used only for cursor notification; query ignores the uri path, so any uri under this
     * authority returns the same rows.
     */
    public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);
    
    // Hides rows of threads 1 and -10 whose message_id equals the thread id, and threads with status 402 or 403
    private static final String WHERE_CLAUSE = new StringBuilder().append("(((")
        .append("_id")
        .append(" != ")
        .append(1)
        .append(")")
        .append(" OR ")
        .append("(")
        .append("_id")
        .append(" = ")
        .append(1)
        .append(" AND ")
        .append(MESSAGE_ID_ALIAS)
        .append(" != ")
        .append(1)
        .append("))")
        .append(" AND ")        
        .append("((")
        .append("_id")
        .append(" != ")
        .append(-10)
        .append(")")
        .append(" OR ")
        .append("(")
        .append("_id")
        .append(" = ")
        .append(-10)
        .append(" AND ")
        .append(MESSAGE_ID_ALIAS)
        .append(" != ")
        .append(-10)
        .append(")))")
        .append(" AND ")
        .append("messagestatus")
        .append(" <> ")
        .append(IUMessage.Status.DELETED)
        .append(" AND ")
        .append("messagestatus")
        .append(" <> ")
        .append(IUMessage.Status.HIDDEN)
        .toString();
    
    @Override
    public boolean onCreate() {        
        // Only prepares the helper; the database is opened on the first query.
        MBox.createDbHelperInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Thread.currentThread().setName("ThreadsContentProvider - query()");
        Log.i("ThreadsContentProvider.query()", "performing a query against the Threads table");

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("threads");
        qb.setStrict(true);
        // SQLiteQueryBuilder ANDs this appended text with the caller's selection, so callers
        // cannot reach rows that WHERE_CLAUSE hides.
        qb.appendWhere(WHERE_CLAUSE);
        
        // With no projection, the builder selects every value in this map. A caller-supplied
        // projection is used as given, with no map.
        if (projection == null) {
            HashMap<String, String> projectionMap = new HashMap<String, String>();
    
            // Yields "threads._id AS thread_id"; the remaining entries map each name to itself.
            projectionMap.put(THREAD_ID_ALIAS, new StringBuilder().append("threads").append(".")
                    .append("_id").append(" AS ").append(THREAD_ID_ALIAS).toString());
    
            projectionMap.put("_id", new StringBuilder().append("_id").toString());
            projectionMap.put(MESSAGE_ID_ALIAS, new StringBuilder().append(MESSAGE_ID_ALIAS).toString());
            projectionMap.put("messagestatus", new StringBuilder().append("messagestatus").toString());
            projectionMap.put("errortype", new StringBuilder().append("errortype").toString());
            projectionMap.put("favoritemessagescount", new StringBuilder().append("favoritemessagescount").toString());
            projectionMap.put("favourite", new StringBuilder().append("favourite").toString());
            projectionMap.put("messagetype", new StringBuilder().append("messagetype").toString());
            projectionMap.put("attchmentcount", new StringBuilder().append("attchmentcount").toString());
            projectionMap.put("modified", new StringBuilder().append("modified").toString());
            projectionMap.put("participants_lookup", new StringBuilder().append("participants_lookup").toString());
            projectionMap.put("participants", new StringBuilder().append("participants").toString());
            projectionMap.put("recipients", new StringBuilder().append("recipients").toString());
            projectionMap.put("unreadmessagecount", new StringBuilder().append("unreadmessagecount").toString());
            projectionMap.put("subtype", new StringBuilder().append("subtype").toString());
            projectionMap.put("text", new StringBuilder().append("text").toString());
            projectionMap.put("sender", new StringBuilder().append("sender").toString());
            projectionMap.put("spam", new StringBuilder().append("spam").toString());
            projectionMap.put("thread_name", new StringBuilder().append("thread_name").toString());
            projectionMap.put("has_draft", new StringBuilder().append("has_draft").toString());
            qb.setProjectionMap(projectionMap);
        }

        String orderBy;
        // Null or empty sortOrder falls back to threads.modified, which SQL sorts in ascending
        // order by default.
        if(TextUtils.isEmpty(sortOrder)){
            orderBy = new StringBuilder().append("threads").append(".")
                .append("modified").toString();
        } else {
            orderBy = sortOrder;
        }
        
        Cursor c = qb.query(MBox.getDbHelper().getWritableDatabase(),
                projection, selection, 
                selectionArgs, null, null, orderBy);
        
        // Lets the cursor's observers be notified when the content at this uri is changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        Log.i("ThreadsContentProvider.query()", "query against the Threads table completed");
        return c;
    }

    @Override
    public Uri insert(Uri _uri, ContentValues _initialValues) {
        // Writes are rejected; this provider serves reads only.
        throw new SQLException("Read-only access is allowed");
        
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        throw new SQLException("Read-only access is allowed");
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        throw new SQLException("Read-only access is allowed");
    }

    @Override
    public String getType(Uri _uri) {
        Thread.currentThread().setName("ThreadsContentProvider - getType()");
        // The same MIME type is returned for every uri, whatever its path.
        return "vnd.android.cursor.dir/com.att.uinbox";
    }
    
}
