/*
 * Wraps one SQLite table of messages. It holds the column names, the CREATE TABLE and index
 * statements, and the text of many SQLite triggers, and it offers instance methods that insert,
 * query, update, mark and delete message rows through the handle given to the constructor. The
 * triggers keep a threads table (latest message, unread and favourite counters, spam flag) and a
 * threadsfilter table in step whenever rows here are inserted, updated or removed, so writes made
 * by these methods also change those tables. Readers build a WHERE string, run a query and turn
 * rows into IUMessage objects through UMessageFactory, closing the cursors they open; methods that
 * return a Cursor leave closing it to the caller. Deletion works in two stages: rows are first
 * given the DELETED status, which the triggers treat as gone, and are later removed physically,
 * after which deleteEmptyThreads drops threads that have no rows left.
 */
package com.att.uinbox.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.Telephony;

import com.android.mms.transaction.DefaultRetryScheme;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.db.SQLiteDatabaseEnhancer;
import com.att.ui.UInboxException;
import com.att.ui.utils.Utils;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UMessageFactory;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns off lint's new-API warnings for every member of the class, so platform calls above the
 * minimum SDK level are not reported here.
 */
@SuppressLint("NewApi")
public class MessagesTable {

  private static final String TAG = "MessagesTable";

  /**
   * Table name spliced into every query, the CREATE and index statements and the trigger bodies;
   * the threads, threadsfilter, thread_id_lookup, attachments, messagefreetext and segments tables
   * appear in the trigger text only as literal names.
   */
  public static final String DATABASE_TABLE = "messages";

  /**
   * Row id; AUTOINCREMENT makes SQLite hand out increasing values and never reuse one. Many
   * methods and triggers exclude _id 1 or thread id 1 and handle them apart from other rows.
   */
  public static final String KEY_ID = "_id";
  public static final String KEY_SENDER = "sender";
  public static final String KEY_SENDERNAME = "sendername";
  public static final String KEY_RECIPIENTS = "recipients";
  public static final String KEY_PARTICIPANTS_LOOKUPS = "participants_lookups";
  public static final String KEY_MESSAGE_TYPE = "messagetype";
  public static final String KEY_MESSAGE_SEND_TYPE = "message_send_type";
  public static final String KEY_MESSAGE_DEPOSIT_TYPE = "message_deposit_type";
  public static final String KEY_SUB_TYPE = "subtype";
  public static final String KEY_MESSAGE_STATUS = "messagestatus";
  /**
   * Id of the matching row outside this table; findMessages sorts positive values by message type,
   * and cleanOldNativeIds sets it to -1 to detach rows.
   */
  public static final String KEY_NATIVE_ID = "native_id";
  /**
   * The server id of a message is stored in two parts: createMessageContentValues fills the prefix
   * and the numeric index from one id string, and getBackEndIds and findMessages join them again
   * by plain concatenation, prefix first.
   */
  public static final String KEY_BACKEND_ID_PREFIX = "backend_id_prefix";
  /**
   * Methods use different values to mean "no server index yet": the deposit query accepts NULL, ''
   * and '-1', markMessageAsDeleted looks for 0 or -1, and
   * getMessageIDsWithoutBackendIdStartingFromDate matches only -1.
   */
  public static final String KEY_BACKEND_ID_INDEX = "backend_id_index";
  public static final String KEY_TEXT = "text";
  /**
   * The stored column name is 'attchmentcount'; the triggers write a threads column with the same
   * spelling, so the two names have to stay identical.
   */
  public static final String KEY_ATTACHMENT_COUNT = "attchmentcount";
  public static final String KEY_MODIFIED = "modified";
  public static final String KEY_FAVOURITE = "favourite";
  public static final String KEY_ERROR_TYPE = "errortype";
  public static final String KEY_CALL_DURATION = "callduration";
  /**
   * Bit-flag integer. Queries test flags with '&', for example (syncstatus & 4) = 4, so one row
   * can carry several flags at once.
   */
  public static final String KEY_SYNC_STATUS = "syncstatus";
  public static final String KEY_UPDATED_LAST_SYNC = "updatedlastsync";
  public static final String KEY_THREAD_ID = "thread_id";
  public static final String KEY_LOCATION_NAME = "location_name";
  /**
   * Links a row to the head of its send group. The insert trigger points it at the row itself when
   * the inserted value is below 1, and the broadcast queries match heads with _id = related_msg_id
   * and members with related_msg_id = head id.
   */
  public static final String KEY_RELATED_MSG_ID = "related_msg_id";
  /**
   * Compared with the limit from DefaultRetryScheme when the pending MMS and voice-text cursors
   * are built; declared NOT NULL with a default of 0.
   */
  public static final String KEY_RETRY_IX = "retry_index";
  /**
   * Sort key for the pending MMS and voice-text cursors, which return rows in ascending due_time
   * order.
   */
  public static final String KEY_DUE_TIME = "due_time";
  public static final String KEY_LAST_TRY = "last_try";
  public static final String KEY_URL_MMS_LOCATION = "url_mms_location";
  /**
   * Rows with the same value form one group, read by getAggregatedMessages. The insert trigger
   * replaces 0 with the row's own _id, and fixCorruptedAggrId repairs rows that still hold 0.
   */
  public static final String KEY_AGGREGATION_ID = "aggregation_id";
  public static final String KEY_AGGREGATION_COUNTER = "aggregation_counter";
  public static final String KEY_SUBJECT = "subject";
  public static final String KEY_SPAM = "spam";
  public static final String KEY_REPLY_TO_ALL = "replyToAll";

  /**
   * A value of 1 makes the segment trigger remove the row's entries from the segments table when
   * the row is physically deleted.
   */
  public static final String KEY_IS_SEGMENT = "is_segment";
  public static final int DATABASE_VERSION_SEGEMENTS = 2;

  /**
   * Settings key. When the stored boolean is true, the sync readers set daysBack to 0 and so drop
   * the time condition from their queries.
   */
  public static final String SYNC_ALL_KEY = "syncAllKey";

  /**
   * 15 days in milliseconds: 15*24*60*60 = 1,296,000 is computed as an int, then multiplied by
   * 1000L as a long, giving 1,296,000,000.
   */
  public static final long fifteenDays = 15 * 24 * 60 * 60 * 1000L;

  /**
   * Set to 1 by markMessagesAsSystemDeleted over a backend-index range. The deposit, sync-status
   * and delete-after-sync queries require 0, and findMessages leaves such rows out of its backend
   * id list.
   */
  public static final String KEY_SYSTEM_DELETED = "system_deleted";

  /**
   * Rows removed per DELETE pass in deleteInChunksMarkedAsDeletedMessages. 250 marked rows take
   * passes of 100, 100 and 50, then a fourth pass that deletes nothing and ends the loop.
   */
  private static final int MESSAGE_DELETE_CHUNK_COUNT = 100;

  /**
   * Separator between addresses inside the recipients column; the methods here compare recipients
   * only as one whole string.
   */
  public static final String KEY_RECIPIENTS_DELIMITER = ",";

  /**
   * Absolute cutoff in epoch milliseconds, fixed when the object is built: 15 days before
   * construction. It is passed as sinceMilliSecondsAgo and compared with modified. Once the
   * sync-all setting has set it to 0, it stays 0 for this instance.
   */
  private long daysBack = System.currentTimeMillis() - fifteenDays;

  /**
   * Column lists for the id-only readers getBackEndIds, getNativeIds and getLimitedMessageIds.
   */
  private static final String[] PROJECTION_BACKEND_IDS = new String[] {
      KEY_BACKEND_ID_PREFIX, KEY_BACKEND_ID_INDEX };

  private static final String[] PROJECTION_NATIVE_IDS = new String[] {
      KEY_NATIVE_ID };

  private static final String[] PROJECTION_MESSAGE_IDS = new String[] {
    KEY_ID };

  /**
   * Handle supplied by the constructor and used by every instance method. The class never opens,
   * closes or synchronizes it, so its lifetime belongs to the caller.
   */
  private SQLiteDatabase mDb;

  /**
   * Selection with two '?' placeholders, bound in order to the thread id and the status, used by
   * getUnreadMessageCountForThread.
   */
  private static final String WHERE_THREAD_ID_AND_MESSAGE_STATUS = KEY_THREAD_ID + "=? AND "
      + KEY_MESSAGE_STATUS + "=?";

  /**
   * Index on native_id, which serves lookups by native id such as the update in cleanOldNativeIds.
   */
  public static final String IX_NATIVE_ID = "CREATE INDEX IX_NATIVE_ID ON " + DATABASE_TABLE +
      "(" + KEY_NATIVE_ID + ");";

  /**
   * Index on thread_id, the column that the trigger subqueries and the per-thread queries filter
   * on.
   */
  public static final String IX_THREAD_ID = "CREATE INDEX IX_THREAD_ID ON " + DATABASE_TABLE +
      "(" + KEY_THREAD_ID + ");";

  /**
   * Composite index whose leading columns are the ones getDuplicatedMessage compares: recipients,
   * sender, modified and status.
   */
  public static final String IX_DUPLICATE_CHECK = "CREATE INDEX IX_DUPLICATE_CHECK ON " + DATABASE_TABLE +
      "(" + KEY_RECIPIENTS
          + ", " + KEY_SENDER
          + ", " + KEY_MODIFIED
          + ", " + KEY_MESSAGE_STATUS + ");";


  /**
   * The constructor runs no SQL; the table, indexes and triggers exist only once the statements
   * below have been executed on the database.
   */
  public MessagesTable(SQLiteDatabase db) {
    mDb = db;
  }

  /**
   * Sender and text are NOT NULL, so every insert must supply them. The defaults matter to the
   * triggers: aggregation_id 0 and related_msg_id -1 make the insert trigger set both to the row's
   * own _id. modified defaults to NULL, and NULL never compares greater than a thread's modified,
   * so such a row does not become a thread's latest message on insert. SQLite enforces the foreign
   * key on thread_id only when foreign-key support is switched on for the connection.
   */
  public static final String DATABASE_CREATE =
      "CREATE TABLE '" + DATABASE_TABLE + "' (" +
          "'" + KEY_ID + "' INTEGER PRIMARY KEY AUTOINCREMENT, " +
          "'" + KEY_NATIVE_ID + "' INT(11) DEFAULT NULL, " +
          "'" + KEY_BACKEND_ID_PREFIX + "' VARCHAR(5) DEFAULT NULL, " +
          "'" + KEY_BACKEND_ID_INDEX + "' INT(8) DEFAULT 0, " +
          "'" + KEY_SENDER + "' VARCHAR(500) NOT NULL, " +
          "'" + KEY_SENDERNAME + "' VARCHAR(500) DEFAULT '', " +
          "'" + KEY_RECIPIENTS + "' VARCHAR(500) DEFAULT '', " +
          "'" + KEY_PARTICIPANTS_LOOKUPS + "' TEXT DEFAULT '', " +
          "'" + KEY_MESSAGE_TYPE + "' INT(8) DEFAULT 'sms', " +
          "'" + KEY_MESSAGE_SEND_TYPE + "' INT(8) DEFAULT 'sms', " +
          "'" + KEY_MESSAGE_DEPOSIT_TYPE + "' INT(8) DEFAULT 'sms', " +
          "'" + KEY_SUB_TYPE + "' INT(8) DEFAULT 'received', " +
          "'" + KEY_MESSAGE_STATUS + "' INT(8) DEFAULT 'unread', " +
          "'" + KEY_SYNC_STATUS + "' INT(8) DEFAULT 'none', " +
          "'" + KEY_FAVOURITE + "' INT(1) DEFAULT 0, " +
          "'" + KEY_TEXT + "' VARCHAR(4096) NOT NULL, " +
          "'" + KEY_REPLY_TO_ALL + "' INT(1) DEFAULT 0, " +
          "'" + KEY_ATTACHMENT_COUNT + "' INT(8) DEFAULT 0, " +
          "'" + KEY_MODIFIED + "' INTEGER DEFAULT NULL, " +
          "'" + KEY_CALL_DURATION + "' INT(8) DEFAULT 0, " +
          "'" + KEY_ERROR_TYPE + "' INT(2) DEFAULT 0, " +
          "'" + KEY_UPDATED_LAST_SYNC + "' INTEGER DEFAULT 0, " +
          "'" + KEY_THREAD_ID + "' INTEGER DEFAULT 0, " +
          "'" + KEY_LOCATION_NAME + "' VARCHAR(200) DEFAULT NULL, " +
          "'" + KEY_RELATED_MSG_ID + "' INTEGER DEFAULT -1, " +
          "'" + KEY_RETRY_IX + "' INTEGER DEFAULT 0 NOT NULL, " +
          "'" + KEY_DUE_TIME + "' INTEGER, " +
          "'" + KEY_LAST_TRY + "' INTEGER, " +
          "'" + KEY_URL_MMS_LOCATION + "' VARCHAR(200) DEFAULT NULL, " +
          "'" + KEY_AGGREGATION_ID + "' INTEGER DEFAULT 0, " +
          "'" + KEY_AGGREGATION_COUNTER + "' INTEGER DEFAULT 1, " +
          "'" + KEY_SUBJECT + "' VARCHAR(4096) DEFAULT NULL, " +
          "'" + KEY_IS_SEGMENT + "' INT(1) DEFAULT 0, " +
          "'" + KEY_SPAM + "' INT(1) DEFAULT 0," +
          "'" + KEY_SYSTEM_DELETED + "' INT(1) DEFAULT 0," +
          "FOREIGN KEY (" + KEY_THREAD_ID + ") REFERENCES " + "threads" + "(" + "_id" + ")" + ");";
  
  /**
   * Trigger text, executed through toString(). After each insert outside thread 1 it adds the new
   * row's favourite value to the thread's favoritemessagescount. A row inserted with favourite 1
   * into a thread whose count is 2 raises it to 3; favourite 0 leaves it unchanged.
   */
  public static final StringBuilder THREAD_FAV_MSGS_COUNT_UPDATE_ON_MSG_CREATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadFavMsgsCountUpdateOnMsgCreate AFTER INSERT ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ")
                         .append("new.").append(KEY_THREAD_ID).append(" <> ").append(1)
                         .append(" BEGIN ")
                         .append("UPDATE ")
                         .append("threads")
                         .append(" SET ").append("favoritemessagescount")
                         .append(" = ").append("favoritemessagescount")
                         .append(" + new.").append(KEY_FAVOURITE).append(" WHERE ").append("_id")
                         .append(" = new.").append(KEY_THREAD_ID).append("; ").append("END;");
  
  /**
   * On insert with aggregation_id 0, the first UPDATE copies the row's own _id into
   * aggregation_id, and the second copies it into related_msg_id when the inserted value was below
   * 1. A row inserted with the defaults (0 and -1) that receives _id 42 ends with aggregation_id
   * 42 and related_msg_id 42. A row inserted with a non-zero aggregation_id skips both updates and
   * keeps its related_msg_id as given. These are ordinary updates, so update triggers whose WHEN
   * clauses match can run from them.
   */
  public static final StringBuilder MSG_AGGR_ID_UPDATE_ON_MSG_CREATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER msgAggIdUpdateOnMsgCreate AFTER INSERT ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ")
                         .append("new.").append(KEY_AGGREGATION_ID).append(" =0")
                         .append(" BEGIN ")
                         .append("UPDATE ")
                         .append(DATABASE_TABLE)
                         .append(" SET ").append(KEY_AGGREGATION_ID)
                         .append(" = ").append(KEY_ID)
                         .append(" WHERE ").append(KEY_ID)
                         .append(" = new.").append(KEY_ID).append("; ")
                         .append("UPDATE ").append(DATABASE_TABLE)
                         .append(" SET ").append(KEY_RELATED_MSG_ID)
                         .append(" = ").append(KEY_ID)
                         .append(" WHERE ").append(KEY_ID)
                         .append(" = new.").append(KEY_ID)
                         .append(" AND ").append(" new.").append(KEY_RELATED_MSG_ID).append(" < 1")
                         .append("; ").append("END;");

  /**
   * After an UNREAD row is inserted outside thread 1, adds one to that thread's
   * unreadmessagecount. Any other status leaves the counter alone; later status changes are
   * handled by the update and delete triggers.
   */
  public static final StringBuilder THREAD_UNREAD_MSGS_COUNT_UPDATE_ON_MSG_CREATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadUnreadMsgsCountUpdateOnMsgCreate AFTER INSERT ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ")
                         .append("new.").append(KEY_MESSAGE_STATUS).append(" = ").append(IUMessage.Status.UNREAD)
                         .append(" AND ").append("new.").append(KEY_THREAD_ID).append(" <> ").append(1)
                         .append(" BEGIN ")
                         .append("UPDATE ")
                         .append("threads")
                         .append(" SET ").append("unreadmessagecount")
                         .append(" = ").append("unreadmessagecount")
                         .append(" + 1 ").append(" WHERE ").append("_id")
                         .append(" = new.").append(KEY_THREAD_ID).append("; ").append("END;");
  
  /**
   * When the inserted row is newer than the thread's current modified and is not HIDDEN, copies
   * its summary columns (id, time, status, error, sender, recipients, text, type, favourite,
   * attachment count, aggregation id, spam) into the thread row. If the thread row does not exist,
   * the subquery yields NULL, the comparison is not true and nothing is written. For example, with
   * the thread at modified 1000, an inserted row with modified 2000 becomes the thread's
   * message_id.
   */
  public static final StringBuilder THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_CREATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadLastModifiedMsgUpdateOnMsgCreate AFTER INSERT ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append(" WHEN ").append("new.").append(KEY_MODIFIED).append(" > ")
                         .append("(SELECT ").append(KEY_MODIFIED).append(" FROM ").append("threads")
                         .append(" WHERE ").append("_id").append(" = new.").append(KEY_THREAD_ID).append(")")
                         .append(" AND ").append("new.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                         .append(" BEGIN ")
                         .append("UPDATE ")
                         .append("threads")
                         .append(" SET ").append("message_id")
                           .append(" = new.").append(KEY_ID).append(", ")
                           .append("modified")
                           .append(" = new.").append(KEY_MODIFIED).append(", ")
                           .append("messagestatus")
                           .append(" = new.").append(KEY_MESSAGE_STATUS).append(", ")
                           .append("errortype")
                           .append(" = ").append("new.").append(KEY_ERROR_TYPE).append(", ")
                           .append("subtype")
                           .append(" = new.").append(KEY_SUB_TYPE).append(", ")
                           .append("sender")
                           .append(" = ").append("new.").append(KEY_SENDER).append(", ")
                           .append("recipients")
                           .append(" = ").append("new.").append(KEY_RECIPIENTS).append(", ")
                           .append("messagetype")
                           .append(" = new.").append(KEY_MESSAGE_TYPE).append(", ")
                           .append("favourite")
                           .append(" = ").append("new.").append(KEY_FAVOURITE).append(", ")
                           .append("text")
                           .append(" = new.").append(KEY_TEXT).append(", ")
                           .append("attchmentcount")
                           .append(" = ").append("new.").append(KEY_ATTACHMENT_COUNT).append(", ")
                           .append("aggregation_id")
                           .append(" = ").append("new.").append(KEY_AGGREGATION_ID).append(", ")
                           .append("spam")
                           .append(" = ").append("new.").append(KEY_SPAM)
                         .append(" WHERE ").append("_id")
                         .append(" = new.").append(KEY_THREAD_ID).append("; ").append("END;");
  
  /**
   * Fires when an update moves a row to another thread, keeping its _id, and the old thread (if it
   * is not thread 1) is left with only DELETED rows or none. It then deletes the old thread row
   * and its thread_id_lookup rows. Moving the last live row of thread 5 into thread 9 removes
   * thread 5, even if DELETED rows stay behind in thread 5.
   */
  public static final StringBuilder OLD_THREAD_DELETE_ON_THREAD_ID_UPDATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER oldThreadDeleteOnThreadIDUpdate AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("old.").append(KEY_ID).append(" = new.").append(KEY_ID)
                         .append(" AND ").append("old.").append(KEY_THREAD_ID).append(" <> new.").append(KEY_THREAD_ID)
                         .append(" AND ").append("old.").append(KEY_THREAD_ID).append(" <> ").append(1)
                         .append(" AND ").append("(").append("SELECT COUNT(").append(KEY_ID).append(")")
                                 .append(" FROM ").append(DATABASE_TABLE).append(" WHERE ")
                                 .append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID).append(" AND ")
                                 .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED).append(")")
                           .append(" = 0")
                         .append(" BEGIN ")
                         .append("DELETE FROM ")
                         .append("threads")
                         .append(" WHERE ").append("_id")
                         .append(" = old.").append(KEY_THREAD_ID).append(";")
                         .append("DELETE FROM ")
                         .append("thread_id_lookup")
                         .append(" WHERE ").append("thread_id")
                         .append(" = old.").append(KEY_THREAD_ID).append(";").append("END;");

  /**
   * Counterpart for thread 1: when the last row of any status leaves it, the thread row is kept
   * and reset to message_id 1 and modified 0 instead of being deleted.
   */
  public static final StringBuilder DRAFTS_THREAD_FAKE_DELETE_ON_THREAD_ID_UPDATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER draftsThreadFakeDeleteOnThreadIDUpdate AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("old.").append(KEY_ID).append(" = new.").append(KEY_ID)
                         .append(" AND ").append("old.").append(KEY_THREAD_ID).append(" <> new.").append(KEY_THREAD_ID)
                         .append(" AND ").append("old.").append(KEY_THREAD_ID).append(" = ").append(1)
                         .append(" AND ").append("(").append("SELECT COUNT(").append(KEY_ID).append(")")
                                 .append(" FROM ").append(DATABASE_TABLE).append(" WHERE ")
                                 .append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID).append(")")
                           .append(" = 0")
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("message_id").append(" = ")
                            .append(1).append(", ")
                            .append("modified").append(" = 0 ")
                            .append(" WHERE ").append("_id")
                            .append(" = ").append(1).append("; ")
                            .append("END;");

  /**
   * When a non-HIDDEN row moves out of a thread whose message_id pointed at it, and the old thread
   * still has rows that are neither DELETED nor HIDDEN, rebuilds the old thread's summary. Each
   * SET column runs its own subquery that picks the old thread's newest row by modified, using
   * ORDER BY modified DESC LIMIT 1.
   */
  public static final StringBuilder OLD_THREAD_LAST_MODIFIED_MSG_UPDATE_ON_THREAD_ID_UPDATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER oldThreadLastModifiedMsgUpdateOnThreadIDUpdate AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("old.").append(KEY_ID).append(" = new.").append(KEY_ID)
                         .append(" AND ").append("old.").append(KEY_THREAD_ID).append(" <> new.").append(KEY_THREAD_ID)
                         .append(" AND ").append("new.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                         .append(" AND ").append("(").append("SELECT COUNT(").append(KEY_ID).append(")")
                                 .append(" FROM ").append(DATABASE_TABLE).append(" WHERE ")
                                 .append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID).append(" AND ")
                                 .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED).append(" AND ")
                                 .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN).append(")")
                            .append(" > 0").append(" AND ")
                            .append("(").append("SELECT ").append("message_id")
                                    .append(" FROM ").append("threads")
                                    .append(" WHERE ").append("_id")
                                    .append(" = old.").append(KEY_THREAD_ID).append(")")
                            .append(" = old.").append(KEY_ID)
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("message_id")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_ID).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("modified")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_MODIFIED).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                           .append(", ").append("sender")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_SENDER).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("recipients")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_RECIPIENTS).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                           .append(", ").append("messagetype")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_MESSAGE_TYPE).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("subtype")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_SUB_TYPE).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                           .append(", ").append("messagestatus")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_MESSAGE_STATUS).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("favourite")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_FAVOURITE).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                           .append(", ").append("text")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_TEXT).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("attchmentcount")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_ATTACHMENT_COUNT).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                           .append(", ").append("errortype")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_ERROR_TYPE).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                           .append(", ").append("spam")
                           .append(" = ")
                             .append("(").append("SELECT ")
                               .append(KEY_SPAM).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                         .append(" WHERE ").append("_id")
                         .append(" = old.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * When a row moves into a thread and its modified is later than that thread's, makes the row the
   * thread's summary. The left side reads modified from the table by _id, which after the update
   * is the row's current value. If the target thread row is missing, the comparison with NULL
   * fails and nothing changes. Unlike the insert trigger, this one does not copy aggregation_id.
   */
  public static final StringBuilder NEW_THREAD_LAST_MODIFIED_MSG_UPDATE_ON_THREAD_ID_UPDATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER newThreadLastModifiedMsgUpdateOnThreadIDUpdate AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("old.").append(KEY_THREAD_ID).append(" <> new.").append(KEY_THREAD_ID)
                         .append(" AND ").append("new.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                         .append(" AND ").append("(").append("SELECT ").append(KEY_MODIFIED).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_ID).append(" = old.").append(KEY_ID).append(")")
                           .append(" > ").append("(").append("SELECT ").append(KEY_MODIFIED).append(" FROM ").append("threads")
                                 .append(" WHERE ").append("_id").append(" = new.").append(KEY_THREAD_ID).append(")")
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("message_id")
                            .append(" = old.").append(KEY_ID).append(", ")
                            .append("modified")
                            .append(" = new.").append(KEY_MODIFIED).append(", ")
                            .append("messagestatus")
                            .append(" = new.").append(KEY_MESSAGE_STATUS).append(", ")
                            .append("errortype")
                            .append(" = ").append("new.").append(KEY_ERROR_TYPE).append(", ")
                            .append("subtype")
                            .append(" = new.").append(KEY_SUB_TYPE).append(", ")
                            .append("sender")
                            .append(" = ").append("new.").append(KEY_SENDER).append(", ")
                            .append("recipients")
                            .append(" = ").append("new.").append(KEY_RECIPIENTS).append(", ")
                            .append("messagetype")
                            .append(" = new.").append(KEY_MESSAGE_TYPE).append(", ")
                            .append("favourite")
                            .append(" = ").append("new.").append(KEY_FAVOURITE).append(", ")
                            .append("text")
                            .append(" = new.").append(KEY_TEXT).append(", ")
                            .append("attchmentcount")
                            .append(" = ").append("new.").append(KEY_ATTACHMENT_COUNT).append(", ")
                            .append("spam")
                            .append(" = ").append("new.").append(KEY_SPAM)
                         .append(" WHERE ").append("_id")
                         .append(" = new.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * When a row's spam flag goes from 0 to 1 and the row is not DELETED, sets the thread's spam to
   * the value on the thread's newest non-DELETED row. Flagging an older row leaves the thread at 0
   * while a newer row has spam 0; flagging the newest row sets it to 1. A change from 1 to 0 is
   * not matched by this trigger.
   */
  public static final StringBuilder THREAD_SPAM_UPDATE_ON_MSG_SPAM_UPDATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadSpamUpdateOnMsgSpamUpdate AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append(" WHEN ").append("old.").append(KEY_SPAM).append(" = 0 AND new.").append(KEY_SPAM).append(" = 1")
                         .append(" AND ").append("new.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("spam")
                         .append(" = ")
                           .append("(").append("SELECT ")
                           .append(KEY_SPAM).append(" FROM ").append(DATABASE_TABLE)
                           .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                           .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                           .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                         .append(" WHERE ").append("_id")
                         .append(" = ").append("old.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * When a non-DELETED row's favourite goes from 0 to 1, adds one to favoritemessagescount and
   * sets the thread's favourite to that of its newest non-DELETED row, which may be a different
   * row from the one just changed.
   */
  public static final StringBuilder THREAD_FAV_MSGS_COUNT_UPDATE_ON_FAV_MSG_FAV_UPDATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadFavMsgsCountUpdateOnFavMsgFavUpdate AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append(" WHEN ").append("old.").append(KEY_FAVOURITE).append(" = 0 AND new.").append(KEY_FAVOURITE).append(" = 1")
                         .append(" AND ").append("new.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("favoritemessagescount")
                         .append(" = ").append("favoritemessagescount")
                         .append(" + 1 ")
                         .append(", ").append("favourite")
                         .append(" = ").append("(").append("SELECT ").append(KEY_FAVOURITE)
                                     .append(" FROM ").append(DATABASE_TABLE)
                                     .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                     .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                     .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                         .append(" WHERE ").append("_id")
                         .append(" = ").append("old.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * Mirror of the previous trigger for favourite going from 1 to 0: subtracts one from the count
   * and recomputes the thread's favourite from its newest non-DELETED row.
   */
  public static final StringBuilder THREAD_FAV_MSGS_COUNT_UPDATE_ON_UNFAV_MSG_FAV_UPDATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadFavMsgsCountUpdateOnUnfavMsgFavUpdate AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append(" WHEN ").append("old.").append(KEY_FAVOURITE).append(" = 1 AND new.").append(KEY_FAVOURITE).append(" = 0 ")
                         .append(" AND ").append("new.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("favoritemessagescount")
                         .append(" = ").append("favoritemessagescount")
                         .append(" - 1 ")
                         .append(", ").append("favourite")
                         .append(" = ").append("(").append("SELECT ").append(KEY_FAVOURITE)
                                     .append(" FROM ").append(DATABASE_TABLE)
                                     .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                     .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                     .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                         .append(" WHERE ").append("_id")
                         .append(" = ").append("old.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * For an update that keeps the row in its thread, leaves it neither DELETED nor HIDDEN, and
   * gives it a modified later than the thread's, copies the row's summary into the thread. Because
   * a later timestamp is required, editing an older row without touching modified does not change
   * which row the thread shows.
   */
  public static final StringBuilder THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_UPDATE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadLastModifedMsgUpdateOnMsgUpdate AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("new.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                         .append(" AND ").append("new.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                         .append(" AND ").append("old.").append(KEY_THREAD_ID).append(" = ").append("new.").append(KEY_THREAD_ID)
                         .append(" AND ").append("new.").append(KEY_MODIFIED).append(" > ")
                           .append("(").append("SELECT ").append(KEY_MODIFIED).append(" FROM ").append("threads")
                                 .append(" WHERE ").append("_id").append(" = old.").append(KEY_THREAD_ID).append(")")
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("message_id")
                            .append(" = new.").append(KEY_ID).append(", ")
                            .append("modified")
                            .append(" = new.").append(KEY_MODIFIED).append(", ")
                            .append("messagestatus")
                            .append(" = new.").append(KEY_MESSAGE_STATUS).append(", ")
                            .append("errortype")
                            .append(" = ").append("new.").append(KEY_ERROR_TYPE).append(", ")
                            .append("subtype")
                            .append(" = new.").append(KEY_SUB_TYPE).append(", ")
                            .append("sender")
                            .append(" = ").append("new.").append(KEY_SENDER).append(", ")
                            .append("recipients")
                            .append(" = ").append("new.").append(KEY_RECIPIENTS).append(", ")
                            .append("messagetype")
                            .append(" = new.").append(KEY_MESSAGE_TYPE).append(", ")
                            .append("favourite")
                            .append(" = ").append("new.").append(KEY_FAVOURITE).append(", ")
                            .append("text")
                            .append(" = new.").append(KEY_TEXT).append(", ")
                            .append("attchmentcount")
                            .append(" = ").append("new.").append(KEY_ATTACHMENT_COUNT).append(", ")
                            .append("aggregation_id")
                            .append(" = ").append("new.").append(KEY_AGGREGATION_ID).append(", ")
                            .append("spam")
                            .append(" = ").append("new.").append(KEY_SPAM)
                         .append(" WHERE ").append("_id")
                         .append(" = ").append("old.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * When an UNREAD row becomes DELETED or HIDDEN without changing thread, subtracts one from the
   * thread's unread counter; a thread with three unread rows drops to two. A READ row that reaches
   * those states changes nothing here.
   */
  public static final StringBuilder THREAD_UNREAD_MSGS_COUNT_UPDATE_ON_MSG_MARK_AS_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadUnreadMsgsCountUpdateOnMsgMarkAsDeleteUpdate AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("(new.").append(KEY_MESSAGE_STATUS)
                                            .append(" = ").append(IUMessage.Status.DELETED).append(" OR ")
                                         .append("new.").append(KEY_MESSAGE_STATUS)
                                            .append(" = ").append(IUMessage.Status.HIDDEN).append(")")
                         .append(" AND ").append("old.").append(KEY_THREAD_ID).append(" = ").append("new.").append(KEY_THREAD_ID)
                         .append(" AND ").append("old.").append(KEY_MESSAGE_STATUS).append(" = ").append(IUMessage.Status.UNREAD)
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("unreadmessagecount")
                         .append(" = ").append("unreadmessagecount")
                         .append(" -1").append(" WHERE ").append("_id")
                         .append(" = ").append("new.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * When a favourite row becomes DELETED without changing thread, subtracts one from
   * favoritemessagescount. HIDDEN is not matched. Because the favourite delete trigger skips rows
   * that are already DELETED, a favourite row that is marked DELETED and later removed is
   * subtracted only once, at the marking.
   */
  public static final StringBuilder THREAD_FAV_MSGS_COUNT_UPDATE_ON_MSG_MARK_AS_DELETE_TRIGGER =
      new StringBuilder().append("CREATE TRIGGER threadFavMsgsCountUpdateOnMsgMarkAsDeleteUpdate AFTER UPDATE ON ")
                          .append(DATABASE_TABLE)
                          .append(" for each row ")
                          .append("WHEN ").append("new.").append(KEY_MESSAGE_STATUS)
                              .append(" = ").append(IUMessage.Status.DELETED)
                          .append(" AND ").append("old.").append(KEY_THREAD_ID)
                                .append(" = ").append("new.").append(KEY_THREAD_ID)
                          .append(" AND ").append("old.").append(KEY_FAVOURITE)
                              .append(" = 1")
                          .append(" BEGIN ")
                          .append("UPDATE ").append("threads")
                          .append(" SET ").append("favoritemessagescount")
                          .append(" = ").append("favoritemessagescount")
                          .append(" - 1").append(" WHERE ").append("_id")
                          .append(" = ").append("new.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * When a row becomes DELETED or HIDDEN without changing thread, and the thread still holds at
   * least one row in neither state, rebuilds the thread summary from the newest such row; each
   * column comes from its own filtered subquery. It fires whether or not the changed row was the
   * one the thread showed. When no such rows remain, the thread-delete trigger below deals with
   * threads other than 1.
   */
  public static final StringBuilder THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_MARK_AS_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadLastModifedMsgUpdateOnMsgMarkAsDeleteTrigger AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("( new.").append(KEY_MESSAGE_STATUS)
                                            .append(" = ").append(IUMessage.Status.DELETED).append(" OR ")
                                         .append("new.").append(KEY_MESSAGE_STATUS)
                                            .append(" = ").append(IUMessage.Status.HIDDEN).append(")")
                         .append(" AND ").append("old.").append(KEY_THREAD_ID).append(" = ").append("new.").append(KEY_THREAD_ID)
                         .append(" AND ").append("(SELECT COUNT(").append(KEY_ID).append(")").append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                 .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN).append(")")
                           .append(" > 0")
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("message_id")
                           .append(" = ").append("(").append("SELECT ")
                               .append(KEY_ID).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("modified")
                           .append(" = ").append("(").append("SELECT ")
                               .append(KEY_MODIFIED).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("attchmentcount")
                           .append(" = ").append("(").append("SELECT ")
                               .append(KEY_ATTACHMENT_COUNT).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("errortype")
                           .append(" = ").append("(").append("SELECT ")
                               .append(KEY_ERROR_TYPE).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("favourite")
                           .append(" = ").append("(").append("SELECT ")
                               .append(KEY_FAVOURITE).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("messagestatus")
                           .append(" = ").append("(").append("SELECT ")
                               .append(KEY_MESSAGE_STATUS).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("messagetype")
                           .append(" = ").append("(").append("SELECT ")
                               .append(KEY_MESSAGE_TYPE).append(" FROM ").append(DATABASE_TABLE)
                               .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                           .append(", ").append("recipients")
                           .append(" = ").append("(").append("SELECT ")
                              .append(KEY_RECIPIENTS).append(" FROM ").append(DATABASE_TABLE)
                              .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                              .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                              .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                              .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                          .append(", ").append("sender")
                          .append(" = ").append("(").append("SELECT ")
                              .append(KEY_SENDER).append(" FROM ").append(DATABASE_TABLE)
                              .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                              .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                              .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                              .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                          .append(", ").append("subtype")
                          .append(" = ").append("(").append("SELECT ")
                              .append(KEY_SUB_TYPE).append(" FROM ").append(DATABASE_TABLE)
                              .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                              .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                              .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                              .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                          .append(", ").append("text")
                          .append(" = ").append("(").append("SELECT ")
                              .append(KEY_TEXT).append(" FROM ").append(DATABASE_TABLE)
                              .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                              .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                              .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                              .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                          .append(", ").append("spam")
                          .append(" = ").append("(").append("SELECT ")
                              .append(KEY_SPAM).append(" FROM ").append(DATABASE_TABLE)
                              .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                              .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                              .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                              .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                          .append(" WHERE ").append("_id")
                          .append(" = ").append("new.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * Trigger on the threads table, not this one. When a thread's message_id changes, the thread id
   * is not 1, the new status is not DELETED, and both the old and the new summary types are call
   * types, it copies the new message_id and modified into the thread's calls-only threadsfilter
   * row.
   */
  public static final StringBuilder UPDATE_CALLS_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER updateCallsFilterOnMsgMarkAsDeleteTrigger AFTER UPDATE ON ")
                         .append("threads")
                         .append(" for each row ")
                         .append("WHEN ").append("new.").append("message_id").append(" <> ").append("old.").append("message_id")
                         .append(" AND ").append("(").append("old.").append("messagetype")
                              .append(" = ").append(IUMessage.MESSAGE_TYPE_CALL_LOG)
                              .append(" OR ").append("old.").append("messagetype")
                                .append(" = ").append(IUMessage.MESSAGE_TYPE_VIDEO_CALL)
                              .append(" OR ").append("old.").append("messagetype")
                                .append(" = ").append(IUMessage.MESSAGE_TYPE_HQ_DATA_CALL).append(")")
                         .append(" AND ").append("new.").append("messagestatus").append(" <> ").append(IUMessage.Status.DELETED)
                         .append(" AND ").append("new.").append("_id").append(" <> ").append(1)
                         .append(" AND ").append("(").append("new.").append("messagetype")
                            .append(" = ").append(IUMessage.MESSAGE_TYPE_CALL_LOG)
                            .append(" OR ").append("new.").append("messagetype")
                            .append(" = ").append(IUMessage.MESSAGE_TYPE_VIDEO_CALL)
                            .append(" OR ").append("new.").append("messagetype")
                            .append(" = ").append(IUMessage.MESSAGE_TYPE_HQ_DATA_CALL).append(")")
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threadsfilter")
                         .append(" SET ").append("message_id")
                                  .append(" = new.").append("message_id").append(", ")
                         .append("modified")
                             .append(" = new.").append("modified")
                         .append(" WHERE ").append("thread_id")
                            .append(" = old.").append("_id").append(" AND ")
                            .append("thread_filter")
                            .append(" = ").append(ThreadFilterTable.THREAD_FILTER_ONLY_CALLS).append("; ").append("END;");

  /**
   * Same pattern for the messages-only filter row, keyed on the SMS, location and MMS types; the
   * new message_id and modified are copied when the WHEN clause holds.
   */
  public static final StringBuilder UPDATE_MESSAGES_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER updateMessagesFilterOnMsgMarkAsDeleteTrigger AFTER UPDATE ON ")
                         .append("threads")
                         .append(" for each row ")
                         .append("WHEN ").append("new.").append("message_id").append(" <> ").append("old.").append("message_id")
                         .append(" AND ").append("(old.").append("messagetype")
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
                             .append(" OR new.").append("messagetype")
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_LOCATION)
                             .append(" OR old.").append("messagetype")
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_MMS).append(")")
                         .append(" AND ").append("new.").append("messagestatus").append(" <> ").append(IUMessage.Status.DELETED)
                         .append(" AND ").append("new.").append("_id").append(" <> ").append(1)
                         .append(" AND ").append("(").append("new.").append("messagetype")
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
                             .append(" OR new.").append("messagetype")
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_LOCATION)
                             .append(" OR new.").append("messagetype")
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_MMS).append(")")
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threadsfilter")
                         .append(" SET ").append("message_id")
                                  .append(" = new.").append("message_id").append(", ")
                         .append("modified")
                             .append(" = new.").append("modified")
                         .append(" WHERE ").append("thread_id")
                            .append(" = old.").append("_id").append(" AND ")
                            .append("thread_filter")
                            .append(" = ").append(ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES).append("; ").append("END;");

  /**
   * Same pattern for the voice-only filter row and the voice types; here a HIDDEN new status also
   * stops the copy.
   */
  public static final StringBuilder UPDATE_VOICE_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER updateVoiceFilterOnMsgMarkAsDeleteTrigger AFTER UPDATE ON ")
                         .append("threads")
                         .append(" for each row ")
                         .append("WHEN ").append("new.").append("message_id").append(" <> ").append("old.").append("message_id")
                         .append(" AND ").append("(").append("old.").append("messagetype")
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_TEXT)
                             .append(" OR old.").append("messagetype")
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE).append(")")
                         .append(" AND ").append("new.").append("messagestatus").append(" <> ").append(IUMessage.Status.DELETED)
                         .append(" AND ").append("new.").append("messagestatus").append(" <> ").append(IUMessage.Status.HIDDEN)
                         .append(" AND ").append("(").append("new.").append("messagetype")
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_TEXT)
                              .append(" OR new.").append("messagetype")
                              .append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE).append(")")
                         .append(" AND ").append("new.").append("_id").append(" <> ").append(1)
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threadsfilter")
                         .append(" SET ").append("message_id")
                                  .append(" = new.").append("message_id").append(", ")
                         .append("modified")
                             .append(" = new.").append("modified")
                         .append(" WHERE ").append("thread_id")
                            .append(" = old.").append("_id").append(" AND ")
                            .append("thread_filter")
                            .append(" = ").append(ThreadFilterTable.THREAD_FILTER_ONLY_VOICE).append("; ").append("END;");

  /**
   * Same pattern for the saved-only filter row; the condition is favourite = 1 on both the old and
   * the new thread summary instead of a type.
   */
  public static final StringBuilder UPDATE_FAVORITE_FILTER_ON_MSG_MARK_AS_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER updateFavoriteFilterOnMsgMarkAsDeleteTrigger AFTER UPDATE ON ")
                         .append("threads")
                         .append(" for each row ")
                         .append("WHEN ").append("new.").append("message_id").append(" <> ").append("old.").append("message_id")
                         .append(" AND ").append("old.").append("favourite")
                            .append(" = 1")
                         .append(" AND ").append("new.").append("messagestatus").append(" <> ").append(IUMessage.Status.DELETED)
                         .append(" AND ").append("new.").append("_id").append(" <> ").append(1)
                         .append(" AND ").append("new.").append("favourite")
                            .append(" = 1")
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threadsfilter")
                         .append(" SET ").append("message_id")
                                  .append(" = new.").append("message_id").append(", ")
                         .append("modified")
                             .append(" = new.").append("modified")
                         .append(" WHERE ").append("thread_id")
                            .append(" = old.").append("_id").append(" AND ")
                            .append("thread_filter")
                            .append(" = ").append(ThreadFilterTable.THREAD_FILTER_ONLY_SAVED).append("; ").append("END;");

  /**
   * When a row outside thread 1 becomes DELETED or HIDDEN and its thread is left with no row in
   * neither state, deletes the thread row and its thread_id_lookup rows, even while DELETED rows
   * remain. Deleting the thread row also fires the threads delete trigger that clears its
   * threadsfilter rows. SQLite runs every trigger once per row, so the missing FOR EACH ROW clause
   * changes nothing.
   */
  public static final StringBuilder THREAD_DELETE_ON_MSG_MARK_AS_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadDeleteOnMsgMarkAsDeleteTrigger AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" WHEN ").append("(").append("new.").append(KEY_MESSAGE_STATUS)
                                   .append(" = ").append(IUMessage.Status.DELETED)
                                   .append(" OR ").append("new.").append(KEY_MESSAGE_STATUS)
                                     .append(" = ").append(IUMessage.Status.HIDDEN).append(")")
                         .append(" AND ").append("old.").append(KEY_THREAD_ID).append(" <> ").append(1)
                         .append(" AND ").append("(SELECT COUNT(").append(KEY_ID).append(") ")
                                 .append("FROM ").append(DATABASE_TABLE).append(" WHERE ")
                                 .append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                 .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN).append(") = 0 ")
                         .append(" BEGIN ")
                         .append("DELETE FROM ").append("threads")
                         .append(" WHERE ").append("_id")
                           .append(" = old.").append(KEY_THREAD_ID).append("; ")
                         .append("DELETE FROM ").append("thread_id_lookup")
                         .append(" WHERE ").append("thread_id")
                           .append(" = old.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * Thread 1 version of the previous trigger: when marking a row DELETED leaves thread 1 with no
   * non-DELETED rows, the thread row is reset to message_id 1 and modified 0 rather than removed.
   * Only DELETED counts here, so HIDDEN rows leave thread 1 as it is.
   */
  public static final StringBuilder DRAFTS_THREAD_FAKE_DELETE_ON_MSG_MARK_AS_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER draftsThreadFakeDeleteOnMsgMarkAsDeleteTrigger AFTER UPDATE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("new.").append(KEY_MESSAGE_STATUS)
                           .append(" = ").append(IUMessage.Status.DELETED)
                         .append(" AND ").append("old.").append(KEY_THREAD_ID).append(" = ").append(1)
                         .append(" AND ").append("(SELECT COUNT(").append(KEY_ID).append(") ")
                                 .append("FROM ").append(DATABASE_TABLE).append(" WHERE ")
                                 .append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED).append(") = 0 ")
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("message_id").append(" = ")
                            .append(1).append(", ")
                            .append("modified").append(" = 0 ")
                            .append(" WHERE ").append("_id")
                            .append(" = ").append(1).append("; ")
                            .append("END;");

  /**
   * Every physical delete of a row also deletes its messagefreetext and attachments rows by
   * message_id, so the delete methods need not clear those tables themselves.
   */
  public static final StringBuilder ATT_AND_FT_DELETE_ON_MSG_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER attAndFtDeleteOnMsgDeleteTrigger AFTER DELETE ON ")
                         .append(DATABASE_TABLE)
                         .append(" BEGIN ")
                         .append("DELETE FROM ").append("messagefreetext")
                         .append(" WHERE ").append("message_id")
                           .append(" = old.").append(KEY_ID).append("; ")
                         .append("DELETE FROM ").append("attachments")
                         .append(" WHERE ").append("message_id")
                           .append(" = old.").append(KEY_ID).append("; ").append("END;");

  /**
   * A physically deleted UNREAD row lowers its thread's unread counter by one. Rows that were
   * marked DELETED or HIDDEN were counted down at the marking and no longer have UNREAD status, so
   * they are not subtracted twice.
   */
  public static final StringBuilder THREAD_UNREAD_MSG_COUNT_UPDATE_ON_MSG_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadUnreadMsgCountUpdateOnMsgDeleteTrigger AFTER DELETE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("old.").append(KEY_MESSAGE_STATUS)
                           .append(" = ").append(IUMessage.Status.UNREAD)
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("unreadmessagecount")
                           .append(" = ").append("unreadmessagecount")
                           .append(" -1").append(" WHERE ").append("_id")
                           .append(" = old.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * A favourite row removed while it is not DELETED lowers the thread's favourite count; for a row
   * marked DELETED first, the mark-as-delete trigger already took its share off.
   */
  public static final StringBuilder THREAD_FAV_MSG_COUNT_UPDATE_ON_MSG_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadFavMsgCountUpdateOnMsgDeleteTrigger AFTER DELETE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("old.").append(KEY_FAVOURITE)
                           .append(" = 1").append(" AND ").append("old.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                         .append(" BEGIN ")
                         .append("UPDATE ").append("threads")
                         .append(" SET ").append("favoritemessagescount")
                           .append(" = ").append("favoritemessagescount")
                           .append(" - 1").append(" WHERE ").append("_id")
                           .append(" = old.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * When a live row that was the thread's current message_id is physically removed and other live
   * rows remain, rebuilds the thread summary from the thread's newest remaining row by modified,
   * one subquery per column.
   */
  public static final StringBuilder THREAD_LAST_MODIFIED_MSG_UPDATE_ON_MSG_DELETE_TRIGGER = 
      new StringBuilder().append("CREATE TRIGGER threadLastModifiedMsgUpdateOnMapDeleteTrigger AFTER DELETE ON ")
                         .append(DATABASE_TABLE)
                         .append(" for each row ")
                         .append("WHEN ").append("old.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                         .append(" AND ").append("old.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                         .append(" AND ").append("(SELECT COUNT(").append(KEY_ID).append(")")
                                 .append(" FROM ").append(DATABASE_TABLE).append(" WHERE ")
                                 .append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                 .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN).append(")")
                            .append(" > 0").append(" AND ")
                            .append("(").append("SELECT ").append("message_id")
                                    .append(" FROM ").append("threads")
                                    .append(" WHERE ").append("_id")
                                    .append(" = old.").append(KEY_THREAD_ID).append(")")
                            .append(" = old.").append(KEY_ID)
                            .append(" BEGIN ")
                            .append("UPDATE ").append("threads")
                            .append(" SET ").append("message_id")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_ID).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                               .append(", ").append("modified")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_MODIFIED).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                               .append(", ").append("sender")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_SENDER).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                               .append(", ").append("recipients")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_RECIPIENTS).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                               .append(", ").append("messagetype")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_MESSAGE_TYPE).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                               .append(", ").append("subtype")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_SUB_TYPE).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                               .append(", ").append("messagestatus")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_MESSAGE_STATUS).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                               .append(", ").append("favourite")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_FAVOURITE).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                               .append(", ").append("text")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_TEXT).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1)")
                               .append(", ").append("attchmentcount")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_ATTACHMENT_COUNT).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                               .append(", ").append("errortype")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_ERROR_TYPE).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                               .append(", ").append("spam")
                               .append(" = ").append("(").append("SELECT ")
                                 .append(KEY_SPAM).append(" FROM ").append(DATABASE_TABLE)
                                 .append(" WHERE ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                 .append(" ORDER BY ").append(KEY_MODIFIED).append(" DESC LIMIT 1) ")
                            .append(" WHERE ").append("_id")
                            .append(" = old.").append(KEY_THREAD_ID).append("; ").append("END;");

  /**
   * When a live call-type row is deleted and the thread then has exactly one live call-type row,
   * points the thread's calls-only filter row at that remaining row and its modified. The ORDER BY
   * and LIMIT inside the COUNT subquery do not change the single count value. For example, a
   * thread with two live calls loses one, the count is 1, and the filter row now shows the other
   * call.
   */
  public static final StringBuilder UPDATE_CALLS_FILTER_ON_MSG_DELETE_TRIGGER =
      new StringBuilder().append("CREATE TRIGGER updateCallsFilterOnMsgDeleteTrigger AFTER DELETE ON ")
                          .append(DATABASE_TABLE)
                          .append(" for each row ")
                          .append("WHEN ").append("old.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                          .append(" AND ").append("old.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                          .append(" AND ").append("(").append("old.").append(KEY_MESSAGE_TYPE)
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_CALL_LOG)
                             .append(" OR ").append("old.").append(KEY_MESSAGE_TYPE)
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_VIDEO_CALL)
                             .append(" OR ").append("old.").append(KEY_MESSAGE_TYPE)
                             .append(" = ").append(IUMessage.MESSAGE_TYPE_HQ_DATA_CALL).append(")")
                          .append(" AND ").append("(SELECT COUNT(").append(KEY_ID).append(") ")
                             .append(" FROM ").append(DATABASE_TABLE)
                             .append(" WHERE ")
                               .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" AND ").append("(").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_CALL_LOG)
                                 .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VIDEO_CALL)
                                 .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_HQ_DATA_CALL).append(")")
                               .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1) = 1 ")
                          .append("BEGIN ")
                             .append("UPDATE ").append("threadsfilter")
                             .append(" SET ").append("message_id").append(" = ")
                                     .append("(").append("SELECT ")
                                       .append(KEY_ID).append(" FROM ").append(DATABASE_TABLE)
                                       .append(" WHERE ")
                                         .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                         .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                                         .append(" AND ").append("(").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_CALL_LOG)
                                           .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VIDEO_CALL)
                                           .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_HQ_DATA_CALL).append(")")
                                         .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                         .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1)")
                                 .append(", ")
                                   .append("modified").append(" = ")
                                     .append("(").append("SELECT ")
                                       .append(KEY_MODIFIED).append(" FROM ").append(DATABASE_TABLE)
                                       .append(" WHERE ")
                                         .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                         .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                                         .append(" AND ").append("(").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_CALL_LOG)
                                           .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VIDEO_CALL)
                                           .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_HQ_DATA_CALL).append(")")
                                         .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                         .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1)")
                                 .append(" WHERE ").append("thread_id")
                                   .append(" = old.").append(KEY_THREAD_ID)
                                 .append(" AND ").append("thread_filter")
                                   .append(" = ").append(ThreadFilterTable.THREAD_FILTER_ONLY_CALLS).append("; ").append("END;");

  /**
   * Same rule for the messages-only filter row and the SMS, location and MMS types: it fires only
   * when exactly one live row of those types remains in the thread after the delete.
   */
  public static final StringBuilder UPDATE_MESSAGES_FILTER_ON_MSG_DELETE_TRIGGER =
      new StringBuilder().append("CREATE TRIGGER updateMessagesFilterOnMsgDeleteTrigger AFTER DELETE ON ")
                          .append(DATABASE_TABLE)
                          .append(" for each row ")
                          .append("WHEN ").append("old.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                          .append(" AND ").append("old.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                          .append(" AND ").append("(old.").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
                             .append(" OR old.").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_LOCATION)
                             .append(" OR old.").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_MMS).append(")")
                          .append(" AND ").append("(SELECT COUNT(").append(KEY_ID).append(") ")
                             .append(" FROM ").append(DATABASE_TABLE)
                             .append(" WHERE ")
                               .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" AND ").append("(").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
                                 .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_LOCATION)
                                 .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_MMS).append(")")
                               .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1) = 1 ")
                          .append("BEGIN ")
                             .append("UPDATE ").append("threadsfilter")
                             .append(" SET ").append("message_id").append(" = ")
                                     .append("(").append("SELECT ")
                                       .append(KEY_ID).append(" FROM ").append(DATABASE_TABLE)
                                       .append(" WHERE ")
                                         .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                         .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                                         .append(" AND ").append("(").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
                                           .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_LOCATION)
                                           .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_MMS).append(")")
                                         .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                         .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1)")
                                 .append(", ")
                                   .append("modified").append(" = ")
                                     .append("(").append("SELECT ")
                                       .append(KEY_MODIFIED).append(" FROM ").append(DATABASE_TABLE)
                                       .append(" WHERE ")
                                         .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                         .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                                         .append(" AND ").append("(").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
                                           .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_LOCATION)
                                           .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_MMS).append(")")
                                         .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                         .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1)")
                                 .append(" WHERE ").append("thread_id")
                                   .append(" = old.").append(KEY_THREAD_ID)
                                 .append(" AND ").append("thread_filter")
                                   .append(" = ").append(ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES).append("; ").append("END;");

  /**
   * Voice-only counterpart. Its WHEN clause excludes only a DELETED old status, so removing a
   * HIDDEN voice row can also fire it, while the count of remaining rows still ignores DELETED and
   * HIDDEN rows.
   */
  public static final StringBuilder UPDATE_VOICE_FILTER_ON_MSG_DELETE_TRIGGER =
      new StringBuilder().append("CREATE TRIGGER updateVoiceFilterOnMsgDeleteTrigger AFTER DELETE ON ")
                          .append(DATABASE_TABLE)
                          .append(" for each row ")
                          .append("WHEN ").append("old.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                          .append(" AND ").append("(old.").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_TEXT)
                             .append(" OR old.").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE).append(")")
                          .append(" AND ").append("(SELECT COUNT(").append(KEY_ID).append(") ")
                             .append(" FROM ").append(DATABASE_TABLE)
                             .append(" WHERE ")
                               .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" AND ").append("(").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_TEXT)
                                 .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE).append(")")
                               .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1) = 1 ")
                          .append("BEGIN ")
                             .append("UPDATE ").append("threadsfilter")
                             .append(" SET ").append("message_id").append(" = ")
                                     .append("(").append("SELECT ")
                                       .append(KEY_ID).append(" FROM ").append(DATABASE_TABLE)
                                       .append(" WHERE ")
                                         .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                         .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                                         .append(" AND ").append("(").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_TEXT)
                                           .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE).append(")")
                                         .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                         .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1)")
                                 .append(", ")
                                   .append("modified").append(" = ")
                                     .append("(").append("SELECT ")
                                       .append(KEY_MODIFIED).append(" FROM ").append(DATABASE_TABLE)
                                       .append(" WHERE ")
                                         .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                         .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                                         .append(" AND ").append("(").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_TEXT)
                                           .append(" OR ").append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE).append(")")
                                         .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                         .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1)")
                                 .append(" WHERE ").append("thread_id")
                                   .append(" = old.").append(KEY_THREAD_ID)
                                 .append(" AND ").append("thread_filter")
                                   .append(" = ").append(ThreadFilterTable.THREAD_FILTER_ONLY_VOICE).append("; ").append("END;");

  /**
   * Saved-only counterpart, keyed on favourite = 1 instead of message type; it fires only when one
   * live favourite row remains in the thread.
   */
  public static final StringBuilder UPDATE_FAVORITE_FILTER_ON_MSG_DELETE_TRIGGER =
      new StringBuilder().append("CREATE TRIGGER updateFavoriteFilterOnMsgDeleteTrigger AFTER DELETE ON ")
                          .append(DATABASE_TABLE)
                          .append(" for each row ")
                          .append("WHEN ").append("old.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                          .append(" AND ").append("old.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                          .append(" AND ").append("old.").append(KEY_FAVOURITE).append(" = 1")
                          .append(" AND ").append("(SELECT COUNT(").append(KEY_ID).append(") ")
                             .append(" FROM ").append(DATABASE_TABLE)
                             .append(" WHERE ")
                               .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                               .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                               .append(" AND ").append(KEY_FAVOURITE).append(" = 1")
                               .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                               .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1) = 1 ")
                          .append("BEGIN ")
                             .append("UPDATE ").append("threadsfilter")
                             .append(" SET ").append("message_id").append(" = ")
                                     .append("(").append("SELECT ")
                                       .append(KEY_ID).append(" FROM ").append(DATABASE_TABLE)
                                       .append(" WHERE ")
                                         .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                         .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                                         .append(" AND ").append(KEY_FAVOURITE).append(" = 1")
                                         .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                         .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1)")
                                 .append(", ")
                                   .append("modified").append(" = ")
                                     .append("(").append("SELECT ")
                                       .append(KEY_MODIFIED).append(" FROM ").append(DATABASE_TABLE)
                                       .append(" WHERE ")
                                         .append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.DELETED)
                                         .append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                                         .append(" AND ").append(KEY_FAVOURITE).append(" = 1")
                                         .append(" AND ").append(KEY_THREAD_ID).append(" = old.").append(KEY_THREAD_ID)
                                         .append(" ORDER BY ").append(KEY_MODIFIED).append(" LIMIT 1)")
                                 .append(" WHERE ").append("thread_id")
                                   .append(" = old.").append(KEY_THREAD_ID)
                                 .append(" AND ").append("thread_filter")
                                   .append(" = ").append(ThreadFilterTable.THREAD_FILTER_ONLY_SAVED).append("; ").append("END;");

  /**
   * When a row's attachment count changes, copies the new value to its thread only if the thread's
   * message_id is this row, so counts on older rows never reach the thread summary.
   */
  public static final StringBuilder THREAD_UPDATE_ATTACHMENT_COUNT_ON_MSG_UPDATED_ATTACHMENT_COUNT_TRIGGER =
      new StringBuilder().append("CREATE TRIGGER threadUpdateAttachmentCountOnMsgUpdateAttachmentCountTrigger AFTER UPDATE ON  ")
                                 .append(DATABASE_TABLE).append(" for each row ")
                                 .append(" WHEN ").append("old.").append(KEY_ATTACHMENT_COUNT)
                                   .append(" <> new.").append(KEY_ATTACHMENT_COUNT)
                                 .append(" BEGIN ")
                                 .append("UPDATE ")
                                 .append("threads")
                                 .append(" SET ").append("attchmentcount")
                                 .append(" = new.").append(KEY_ATTACHMENT_COUNT)
                                 .append(" WHERE ").append("_id")
                                 .append(" = old.").append(KEY_THREAD_ID)
                                 .append(" AND ").append("message_id")
                                 .append(" = old.").append(KEY_ID)
                                 .append("; ").append("END;");

/**
 * After an update that leaves a row not HIDDEN and either changes its subtype, text or error type
 * or brings it out of HIDDEN, rewrites the thread summary from that row. The WHERE requires the
 * thread's message_id to be this row already, so the shown row is refreshed and the thread is
 * never switched to another row.
 */
public static final StringBuilder THREAD_UPDATE_ON_MSG_SENT_TRIGGER =
    new StringBuilder()
              .append("CREATE TRIGGER threadUpdateOnMsgSentTrigger AFTER UPDATE ON  ").append(DATABASE_TABLE)
                  .append(" WHEN ").append("new.").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN)
                    .append(" AND ").append("(").append("old.").append(KEY_SUB_TYPE).append(" <> new.").append(KEY_SUB_TYPE)
                                        .append(" OR ")
                                      .append("old.").append(KEY_TEXT).append(" <> new.").append(KEY_TEXT)
                                        .append(" OR ")
                                      .append("old.").append(KEY_ERROR_TYPE).append(" <> new.").append(KEY_ERROR_TYPE)
                                        .append(" OR ")
                                      .append("old.").append(KEY_MESSAGE_STATUS).append(" = ").append(IUMessage.Status.HIDDEN)
                                      .append(")")
                  .append(" BEGIN ")
                      .append("UPDATE ").append("threads")
                      .append(" SET ").append("subtype").append(" = new.").append(KEY_SUB_TYPE).append(",")
                                      .append("text").append(" = new.").append(KEY_TEXT).append(",")
                                      .append("errortype").append(" = new.").append(KEY_ERROR_TYPE).append(",")
                                      .append("aggregation_id").append(" = new.").append(KEY_AGGREGATION_ID).append(",")
                                      .append("attchmentcount").append(" = new.").append(KEY_ATTACHMENT_COUNT).append(",")
                                      .append("favourite").append(" = new.").append(KEY_FAVOURITE).append(",")
                                      .append("message_id").append(" = new.").append(KEY_ID).append(",")
                                      .append("messagestatus").append(" = new.").append(KEY_MESSAGE_STATUS).append(",")
                                      .append("messagetype").append(" = new.").append(KEY_MESSAGE_TYPE).append(",")
                                      .append("modified").append(" = new.").append(KEY_MODIFIED).append(",")
                                      .append("sender").append(" = new.").append(KEY_SENDER).append(",")
                                      .append("recipients").append(" = new.").append(KEY_RECIPIENTS).append(",")
                                      .append("spam").append(" = new.").append(KEY_SPAM)
                      .append(" WHERE ").append("_id").append(" = new.").append(KEY_THREAD_ID)
                          .append(" AND ").append("message_id").append(" = new.").append(KEY_ID)
                      .append("; ").append("END;");

  /**
   * When a row changes type without changing thread, updates messagetype on any thread row whose
   * message_id is this row; the WHERE keys only on message_id.
   */
  public static final StringBuilder UPDATE_THREAD_MESSAGE_TYPE_ON_MESSAGE_TYPE_UPDATE_TRIGGER =
      new StringBuilder().append("CREATE TRIGGER updateThreadMessageTypeOnMessageTypeUpdateTrigger AFTER UPDATE ON ")
                              .append(DATABASE_TABLE)
                              .append(" for each row ")
                              .append("WHEN ").append("old.").append(KEY_THREAD_ID)
                                .append(" = new.").append(KEY_THREAD_ID)
                              .append(" AND ").append("old.").append(KEY_MESSAGE_TYPE)
                                .append(" <> new.").append(KEY_MESSAGE_TYPE)
                              .append(" BEGIN ")
                              .append("UPDATE ").append("threads")
                              .append(" SET ").append("messagetype").append(" = new.").append(KEY_MESSAGE_TYPE)
                              .append(" WHERE ").append("message_id").append(" = new.").append(KEY_ID)
                              .append("; ").append("END;");

  /**
   * Trigger on the threads table: every deleted thread row takes its threadsfilter rows with it,
   * whether a trigger above or deleteEmptyThreads removed it.
   */
  public static final StringBuilder DELETE_THREAD_FILTER_ON_DELETE_THREAD_TRIGGER =
      new StringBuilder().append("CREATE TRIGGER deleteThreadFilterOnDeleteThreadTrigger AFTER DELETE ON ")
                              .append("threads")
                              .append(" for each row ")
                              .append(" BEGIN ")
                              .append("DELETE FROM ").append("threadsfilter")
                              .append(" WHERE ").append("thread_id").append(" = old.").append("_id")
                              .append("; ").append("END;");

/**
 * Deleting a row flagged as a segment also deletes its rows in the segments table.
 */
public static final StringBuilder SEGMENT_DELETE_ON_MSG_DELETE_TRIGGER =
    new StringBuilder()
        .append("CREATE TRIGGER segmentDeleteOnMsgDeleteTrigger AFTER DELETE ON ")
        .append(DATABASE_TABLE)
        .append(" WHEN ")
        .append("old.").append(KEY_IS_SEGMENT).append(" = 1 ")
        .append(" BEGIN ")
        .append("DELETE FROM ").append("segments")
        .append(" WHERE ").append("message_id")
        .append(" = old.").append(KEY_ID).append("; ").append("END;");

  /**
   * Instance form of the static insert below, using this object's handle.
   */
  public IUMessage insertEntry(IUMessage msg) throws UInboxException {
    return insertEntry(mDb, msg);
  }
  
  /**
   * Inserts msg.toContentValues() and writes the new row id back into msg. SQLiteDatabase.insert
   * returns -1 on failure, which the id <= 0 test turns into an exception. Only the id is copied
   * back: columns the insert triggers fill in, such as aggregation_id and related_msg_id, keep
   * their old values in the object. Being static, it works with any handle.
   */
  public static IUMessage insertEntry(SQLiteDatabase db, IUMessage msg) throws UInboxException {
    long id = db.insert(DATABASE_TABLE, null, msg.toContentValues());
    if (id <= 0) {
      throw new UInboxException("Failed to create message " + msg);
    }
    msg.setId(id);
    return msg;
  }
  
  /**
   * Builds the columns for one server JSON message: backend id prefix and index, message type,
   * status and favourite. 'Id' and 'Read' are required, and getString or getBoolean throw
   * JSONException when either is missing; 'Favorite' defaults to false. The values hold no sender
   * or text, which the table declares NOT NULL, so inserting them alone would fail.
   */
  public static ContentValues createMessageContentValues(JSONObject messageJsonObj, int messageType) throws JSONException {
        ContentValues values = new ContentValues();
		String messageBackendID = messageJsonObj.getString("Id");

		// The splitter's first element becomes the prefix. The second must be a decimal number, or
		// Long.parseLong throws NumberFormatException, which is not a JSONException and passes
		// through unchanged.
		String[] splitBackendID = MessageUtils.splitBackendID(messageBackendID);
		String backendPrefix = splitBackendID[0];
		// Read true maps to READ and false to UNREAD; the insert trigger counts only UNREAD rows
		// toward the thread's unread counter.
		int messageStatus = messageJsonObj.getBoolean("Read") ? IUMessage.Status.READ : IUMessage.Status.UNREAD;
		boolean isFavourite = messageJsonObj.optBoolean("Favorite", false);

		values.put(MessagesTable.KEY_BACKEND_ID_PREFIX, backendPrefix);
		values.put(MessagesTable.KEY_BACKEND_ID_INDEX, Long.parseLong(splitBackendID[1]));
		values.put(MessagesTable.KEY_MESSAGE_TYPE, messageType);
		values.put(MessagesTable.KEY_MESSAGE_STATUS, messageStatus);
		// Android binds a Boolean as 1 or 0, which matches the triggers' favourite = 1 and = 0
		// tests.
		values.put(MessagesTable.KEY_FAVOURITE, isFavourite);
		return values;
	}
    
  /**
   * Every row with all columns, including DELETED and HIDDEN rows and row 1; the caller owns the
   * cursor and must close it.
   */
  public Cursor getAllEntries() {
    Log.i(TAG, "getAllEntries");
    return mDb.query(DATABASE_TABLE, null, null, null, null, null, null);
  }

  /**
   * Newest row of one type: the type is spliced into the WHERE, rows are sorted by modified
   * descending, and the limit '1' keeps only the first. SQLite sorts NULL modified values last in
   * descending order, so such rows are picked only when no other row of that type exists.
   */
  public Cursor getLastEntryByType(int type) {
    Log.i(TAG, "getLastEntryByType");
    String where = KEY_MESSAGE_TYPE + " = " + type;
    String orderby = KEY_MODIFIED + " DESC ";
    return mDb.query(DATABASE_TABLE, null, where, null, null, null, orderby, "1");
  }

  /**
   * The cutoff is now minus sinceSecondsAgo seconds, in milliseconds; 3600 keeps rows modified
   * within the last hour. The cutoff is written as a quoted string, but the modified column has
   * INTEGER affinity, so SQLite converts it and compares numerically. The caller closes the
   * cursor.
   */
  public Cursor getAllRecentEntries(long sinceSecondsAgo) {
    Date since = new Date(System.currentTimeMillis() - (1000L * sinceSecondsAgo));
    String modifiedSince = KEY_MODIFIED + " > '" + since.getTime() + "'";
    return mDb.query(DATABASE_TABLE, null, modifiedSince, null, null, null, null);
  }

  /**
   * Loads every row whose errortype equals 4 and converts them through
   * getMessagesFromCursorAndClose, which closes the cursor before the finally block runs.
   */
  public IUMessage[] getAllMessagesMessageFailFromNative() {
    StringBuilder where;
    Cursor cursor = null;
    try {
       where = new StringBuilder();
       where.append('(').append(KEY_ERROR_TYPE).append(" = ").append(4).append(')');
       cursor = mDb.query(DATABASE_TABLE, null, where.toString(), null, null, null, null);
       
       return getMessagesFromCursorAndClose(cursor);
    }finally {
      if(cursor != null) {
        cursor.close();
      }
    }
  }
  
  /**
   * Accepts only the sync-status flags 4 and 128 and returns null for any other value, so callers
   * must handle null. To the shared sync-status filter it adds that the backend index is NULL, ''
   * or '-1' and that system_deleted is 0. getAllToBeDepositedMessagesCount, for example, asks for
   * flag 4 with the daysBack cutoff and for flag 128 with no cutoff.
   */
  public Cursor getAllMessagesToBeDepositWithNoBackendID(int syncStatus, long sinceMilliSecondsAgo) {
    if (syncStatus != 4 && syncStatus != 128) {
      Log.e(TAG, "getAllMessagesToBeDeposit: SyncStatus is: " + syncStatus + " must be either TO_BE_FORCE_DEPOSIT or TO_BE_DEPOSIT.");
      return null;
    }

     // The helper returns a new builder on each call, so appending to it here affects no other
     // query.
     StringBuilder where = getWhereClauseForGetAllMessagesBySyncStatuse(syncStatus, sinceMilliSecondsAgo);
     
     where.append(" AND (").append(KEY_BACKEND_ID_INDEX).append(" IS NULL")
                           .append(" OR ").append(KEY_BACKEND_ID_INDEX).append("= ''")
                           .append(" OR ").append(KEY_BACKEND_ID_INDEX).append("= '-1')")
                           .append("AND (").append(KEY_SYSTEM_DELETED).append("= 0)");
     
     Log.i(TAG, "getAllMessagesToBeDeposit: Where statment : " + where.toString());
     return mDb.query(DATABASE_TABLE, null, where.toString(), null, null, null, null);
  }

  /**
   * No backend-id condition is added, unlike the deposit variant; the caller closes the cursor.
   */
  public Cursor getAllMessagesBySyncStatus(int syncStatus, long sinceMilliSecondsAgo) {
    StringBuilder where = getWhereClauseForGetAllMessagesBySyncStatuse(syncStatus, sinceMilliSecondsAgo);

    Log.i(TAG, "getAllMessagesBySyncStatus: Where statment : " + where.toString());
    return mDb.query(DATABASE_TABLE, null, where.toString(), null, null, null, null);
  }

  /**
   * Selection shared by the sync-status readers: the row is not DELETED, every bit of syncStatus
   * is set, bit 64 is clear, system_deleted is 0 and, optionally, modified is after the cutoff.
   * With syncStatus 4, values 4, 5 and 12 match, 68 fails the bit-64 test and 8 fails (8 & 4) = 4.
   * With syncStatus 0 the mask test holds for every row.
   */
  private StringBuilder getWhereClauseForGetAllMessagesBySyncStatuse(int syncStatus, long sinceMilliSecondsAgo){
     StringBuilder where = new StringBuilder();
     where.append('(');
     where.append(KEY_MESSAGE_STATUS);
     where.append("!=");
     where.append(IUMessage.Status.DELETED);

     where.append(") and ((syncstatus & ");
     where.append(syncStatus);
     where.append(") = ");
     where.append(syncStatus);
     where.append(')');
     
     // skip messages whose sync status has flag 64 set
     where.append(" and ((syncstatus & ");
     where.append(64);
     where.append(") != ");
     where.append(64);
     where.append(")");
     
     where.append(" AND (").append(KEY_SYSTEM_DELETED).append("= 0)");

     // A cutoff of 0 or less, which is what daysBack becomes under the sync-all setting, drops the
     // time condition entirely.
     if(sinceMilliSecondsAgo > 0){
       where.append(" and (modified > '");
       where.append(sinceMilliSecondsAgo);
       where.append("')");
     }
     return where;
  }

  /**
   * All rows except _id 1, with no status filter, so DELETED and HIDDEN rows are included; the
   * caller closes the cursor.
   */
  public Cursor getAllMessages() {
    StringBuilder where = new StringBuilder();
	  where.append("(").append(KEY_ID).append("!=").append(1).append(")");
	  return mDb.query(DATABASE_TABLE, null, where.toString(), null, null, null, null);
  }
  
  /**
   * HIDDEN rows that already carry both parts of a backend id.
   */
  public IUMessage[] getAllPartialLoadedMessages() {
    StringBuilder where = new StringBuilder();
    
    where.append('(');
    
    where.append(KEY_MESSAGE_STATUS)
         .append("=")
         .append(IUMessage.Status.HIDDEN);

    where.append(" AND ")
         .append(KEY_BACKEND_ID_PREFIX)
         .append(" IS NOT NULL ");
    
    where.append(" AND ")
         .append(KEY_BACKEND_ID_INDEX)
         .append(" IS NOT NULL ");
    
    where.append(')');
    
    return getIUMessagesByWhereClause(where.toString());
  }
  
  /**
   * Sums two counts: rows flagged 4 and modified after the daysBack cutoff, plus rows flagged 128
   * with no time limit. Each count opens and closes its own cursor, and a null cursor counts as 0.
   */
  public int getAllToBeDepositedMessagesCount() {
    int count = getMessagesCountFromCursorAndClose(getAllMessagesToBeDepositWithNoBackendID(4, daysBack));
    count += getMessagesCountFromCursorAndClose(getAllMessagesToBeDepositWithNoBackendID(128, 0));
    return count;
  }

  /**
   * When the sync-all setting is true, daysBack becomes 0 for the rest of this object's life, so
   * this call and later count and sync-status calls drop the time limit.
   */
  public IUMessage[] getAllToBeDepositedMessagesWithTimeLimit(int offset, int limit){
    boolean syncAll = MetaSwitchSettings.INSTANCE.getBooleanFromSettings(SYNC_ALL_KEY, false);
    if(syncAll){
      daysBack = 0;
    }
    // Flag 4 with the current cutoff; a null cursor becomes an empty array.
    return getMessagesFromCursorAndClose(getAllMessagesToBeDepositWithNoBackendID(4, daysBack));
  }

  /**
   * Flag 128 with cutoff 0, so no time limit applies.
   */
  public IUMessage[] getAllToBeDepositedMessagesWithNoTimeLimit(int offset, int limit){
    return getMessagesFromCursorAndClose(getAllMessagesToBeDepositWithNoBackendID(128, 0));
  }

  /**
   * Same sync-all handling as the deposit reader, then loads rows whose sync status has every bit
   * of syncStatus set, with daysBack as the cutoff.
   */
  public IUMessage[] getAllMessagesBySyncStatus(int syncStatus) {
    boolean syncAll = MetaSwitchSettings.INSTANCE.getBooleanFromSettings(SYNC_ALL_KEY, false);
    if (syncAll) {
      daysBack = 0;
    }
    return getMessagesFromCursorAndClose(getAllMessagesBySyncStatus(syncStatus, daysBack));
  }

  /**
   * Converts the rows of getAllMessages, which excludes only _id 1 and does not filter on status.
   */
  public IUMessage[] getAllNonDeletedMessages() {
    return getMessagesFromCursorAndClose(getAllMessages());
  }

  /**
   * Ids of rows other than _id 1 whose status is not DELETED; HIDDEN rows are included. The cursor
   * position indexes the array, so its getCount() slots are filled in row order. Any exception
   * gives an empty array, never null.
   */
  public long[] getAllNonDeletedMessagesIDs() {
    Cursor cursor = null;
    long[] ids = null;
    StringBuilder where = new StringBuilder();
    where.append(KEY_ID).append("!=?").append(" AND ").append(KEY_MESSAGE_STATUS).append("!=?");
    try {
      cursor = mDb.query(DATABASE_TABLE, null, where.toString(), new String[] {String.valueOf(1),
                                            String.valueOf(IUMessage.Status.DELETED)}, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        ids = new long[cursor.getCount()];
        do {
          int pos = cursor.getPosition();
          // Positions run from 0 to count-1 while iterating; the check stops a position outside
          // the array from throwing.
          if (pos >= 0 && pos < ids.length) {
            ids[pos] = cursor.getLong(cursor.getColumnIndex(KEY_ID));
          }
        }while(cursor.moveToNext());
      } else {
        ids = new long[0];
      }
    }catch(Exception ex) {
      Log.e(TAG, ex);
      ids = new long[0];
    } finally {
      if(cursor != null) {
        cursor.close();
      }
    }
    return ids;
  }

  /**
   * Counts the rows and always closes the cursor; a null or empty cursor gives 0, and an exception
   * is logged and also gives 0.
   */
  public int getMessagesCountFromCursorAndClose(Cursor cursor) {
    int result = 0;
    try {
      if (cursor != null && cursor.moveToFirst()) {
        result = cursor.getCount();
      }
    } catch (Exception ex) {
      Log.e(TAG, ex);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }
  
  /**
   * Converts every row into an IUMessage and always closes the cursor. A row whose conversion
   * throws leaves a null slot, so the array keeps one slot per row and callers must skip nulls, as
   * deletMessages and fixCorruptedAggrId do. A null cursor, an empty cursor or a failure outside
   * the loop gives an empty array.
   */
  public IUMessage[] getMessagesFromCursorAndClose(Cursor cursor) {
    IUMessage[] result;
    try {
      if (cursor != null && cursor.moveToFirst()) {
        int count = cursor.getCount();
        result = new IUMessage[count];
        for (int i = 0; i < count; i++) {
          try {
            result[i] = UMessageFactory.INSTANCE.createIUMessageByCursor(cursor);
          } catch (Exception ex) {
            Log.e(TAG, ex.toString());
          }
          // The cursor advances even after a failed conversion, so one bad row does not shift the
          // later rows into the wrong slots.
          cursor.moveToNext();
        }

      } else {
        result = new IUMessage[0];
      }
    } catch (Exception ex) {
      Log.e(TAG, ex);
      result = new IUMessage[0];
    } finally {
      if(cursor != null) {
        cursor.close();
      }
    }

    return result;
  }
  
  
  /**
   * Looks up one row by bound _id and converts it. No matching row throws UInboxException, so a
   * call that returns never returns null.
   */
  public IUMessage getEntry(long id) throws UInboxException {
    Cursor cursor = null;

    try {
      cursor = mDb.query(DATABASE_TABLE, null, KEY_ID + "= ?", new String[] {""+ id}, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        return UMessageFactory.INSTANCE.createIUMessageByCursor(cursor);
      }

      throw new UInboxException("Invalid message id " + id);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Every DELETED row, converted to objects.
   */
  public IUMessage[] getDeletedMessages(){
      String where = KEY_MESSAGE_STATUS + "=" + IUMessage.Status.DELETED;
      return getMessagesByWhereClause(where);
  }

 /**
  * Builds '_id IN (a,b,...)' from the list and hands it to the private findMessages. Needs at
  * least one id, because the last character is removed on the assumption that it is the trailing
  * comma. The list [4, 9] gives _id IN (4,9).
  */
 public long[] findMessages(ArrayList<Long> arrIds, StringBuilder smsIds, StringBuilder mmsIds, StringBuilder callLogIds, StringBuilder backEndIds, int limit, int offset) {
   StringBuilder where = new StringBuilder(Utils.getStringBuilderInitialCapacity(arrIds));
   where.append(KEY_ID).append(" IN (");
   for(int i = 0; i < arrIds.size(); i++){
     where.append(arrIds.get(i)).append(",");
   }
   int length = where.length();
   where.delete(length - 1, length);
   where.append(")");

   return findMessages(where.toString(), smsIds, mmsIds, callLogIds, backEndIds, limit, offset);
 }
 
 /**
  * Returns the ids of DELETED rows, or null when there are none or the query fails. moveToNext
  * from the start position -1 lands on the first row, so the loop visits each row once.
  */
 public long[] getAllPendingForDeleteMessagesIds(){
   
   Cursor cursor = null;
   long[] result = null;
   int counter = 0;
   String where = new StringBuilder().append(KEY_MESSAGE_STATUS).append("=").append(IUMessage.Status.DELETED).toString();
   
   try {
     cursor = mDb.query(DATABASE_TABLE, PROJECTION_MESSAGE_IDS, where, null, null, null, null, null);
     
     int count = cursor == null ? 0 : cursor.getCount();
     
     if(count <= 0){
       return null;
     }
     
     result = new long[count];
     
     while(cursor.moveToNext()){
       result[counter++] = cursor.getLong(0);
     }
   } catch (Exception e) {
     Log.e(TAG, "getAllPendingForDeleteMessagesIds exception : " + e.getMessage());
     return null;
   }
   finally{
     if(cursor != null){
       cursor.close();
     }
   }
   
   return result;
 }

 /**
  * Same output as the list form, but selects every DELETED row oldest first, optionally paged by
  * limit and offset.
  */
 public long[] findAllMarkedDeletedMessages(StringBuilder smsIds, StringBuilder mmsIds, StringBuilder callLogIds, StringBuilder backEndIds, int limit, int offset) {
   StringBuilder where = new StringBuilder(KEY_MESSAGE_STATUS)
   .append("=")
   .append(IUMessage.Status.DELETED);
   return findMessages(where.toString(), smsIds, mmsIds, callLogIds, backEndIds, limit, offset);
 }

 /**
  * Runs a raw SELECT of id, type, native id, both backend id parts and the system-deleted flag,
  * ordered by modified ascending, and returns the row ids. As a side effect it appends to the
  * supplied builders: native ids grouped by type, and quoted backend ids. Any builder may be null
  * to skip that list. With limit 20 and offset 40 it returns rows 41 to 60 of that order.
  */
 private long[] findMessages(String where, StringBuilder smsIds, StringBuilder mmsIds, StringBuilder callLogIds, StringBuilder backEndIds, int limit, int offset) {
   Log.i(TAG, "find messages WHERE=" +where+ " limit="+limit+" offset="+offset);
   Cursor cursor = null;
   long[] result = null;
   
   StringBuilder sql = new StringBuilder();
   sql.append("SELECT ").append(KEY_ID).append(", ")
      .append(KEY_MESSAGE_TYPE).append(", ")
      .append(KEY_NATIVE_ID).append(", ")
      .append(KEY_BACKEND_ID_PREFIX).append(", ")
      .append(KEY_BACKEND_ID_INDEX).append(", ")
      .append(KEY_SYSTEM_DELETED);
   sql.append(" FROM ").append(DATABASE_TABLE)
      .append(" WHERE ")
      .append(where);
   
   sql.append(" ORDER BY ").append(KEY_MODIFIED).append(" ASC");
   // OFFSET is written only together with LIMIT; with a limit of 0 or less the offset is ignored
   // and every match is returned.
   if (limit > 0) {
      sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
   }
   Log.i(TAG, "find messages SQL=" + sql.toString());

   try {
       cursor = mDb.rawQuery(sql.toString(), null);
       
       // A null cursor returns null, while a query with no rows returns an empty array.
       if (cursor == null) {
         return null;
       }
       
       result = new long[cursor.getCount()];
       int i = 0;
       while (cursor.moveToNext()) {
         result[i++] = cursor.getLong(0);
         int mesType = cursor.getInt(1);
         long nativeId = cursor.getLong(2);
         String backEndPre = cursor.getString(3);
         long backEndInd = cursor.getLong(4);
         boolean isSystemDeleted = cursor.getInt(5) > 0;         

         Log.i(TAG, "next id="+result[i-1] + " nativeId=" + nativeId + " backEndPref=" + backEndPre + " msgType=" + mesType);

         // Only positive native ids are listed, so rows reset to -1 by cleanOldNativeIds are
         // skipped. Call logs, SMS, and MMS together with voice-text each go to their own builder,
         // every entry followed by a comma, the last one included; other types are not listed.
         if(nativeId > 0){
           if(mesType == IUMessage.MESSAGE_TYPE_CALL_LOG && callLogIds != null){
             callLogIds.append(nativeId).append(",");
           }
           else if(mesType == IUMessage.MESSAGE_TYPE_SMS && smsIds != null){
             smsIds.append(nativeId).append(",");
           }
           else if((mesType == IUMessage.MESSAGE_TYPE_MMS || mesType == IUMessage.MESSAGE_TYPE_VOICE_TEXT) && mmsIds != null){
             mmsIds.append(nativeId).append(",");
           }
         }
         
         // Backend ids are written in double quotes, prefix then index, followed by a comma:
         // prefix P with index 17 gives "P17",. Rows marked system-deleted, rows with no prefix
         // and rows with an index of 0 or less are left out.
         if(backEndPre != null && backEndInd > 0L && backEndIds != null && !isSystemDeleted){
           backEndIds.append('"').append(backEndPre).append(backEndInd).append("\",");
         }
       }
   } finally {
     if (cursor != null) {
       cursor.close();
     }
   }
   Log.i(TAG, "findMessages ids size=" + result.length);
   return result;
 }

  /**
   * Rows whose _id is in the list and whose messagestatus is 402. Returns null rather than an
   * empty array when the list is null or empty.
   */
  public IUMessage[] getDeletedMessagesById(ArrayList<Long> messageIDs){
    IUMessage[] deletedEntries = null;
    if(messageIDs != null && messageIDs.size() >= 1){
       StringBuffer whereClauseSB = new StringBuffer(KEY_ID).append(" IN (");
      for(Long msgID : messageIDs){
        whereClauseSB.append(msgID).append(",");
      }
      int index = whereClauseSB.length() - 1;
      whereClauseSB.delete(index, index + 1);
      whereClauseSB.append(")");
      whereClauseSB.append(" AND messagestatus=402");
      deletedEntries = getMessagesByWhereClause(whereClauseSB.toString());
    }
    return deletedEntries;
  }

  /**
   * Same IN-list construction without a status filter; returns null for a null or empty list.
   */
  public IUMessage[] getListOfMessagesByIds(ArrayList<Long> messageIDs){
    IUMessage[] deletedEntries = null;
    if(messageIDs != null && messageIDs.size() >= 1){
       StringBuffer whereClauseSB = new StringBuffer(KEY_ID).append(" IN (");
      for(Long msgID : messageIDs){
        whereClauseSB.append(msgID).append(",");
      }
      int index = whereClauseSB.length() - 1;
      whereClauseSB.delete(index, index + 1);
      whereClauseSB.append(")");

      deletedEntries = getMessagesByWhereClause(whereClauseSB.toString());
    }
    return deletedEntries;
  }

  /**
   * Finds rows that are not DELETED and have the same recipients, sender, exact modified time and
   * type. Recipients and sender are bound through String.valueOf, so a null value is matched as
   * the text 'null'. msg.getModified() must not be null. When nothing matches the result is an
   * empty array, not null.
   */
  public IUMessage[] getDuplicatedMessage(IUMessage msg) {
    IUMessage[] result = null;
    StringBuilder builder = new StringBuilder();
    builder.append(KEY_RECIPIENTS).append("=? AND ");
    builder.append(KEY_SENDER).append("=? AND ");
    builder.append(KEY_MODIFIED).append("=").append(msg.getModified().getTime()).append(" AND ");
    builder.append(KEY_MESSAGE_STATUS).append("!=").append(IUMessage.Status.DELETED).append(" AND ");
    builder.append(KEY_MESSAGE_TYPE).append("=").append(msg.getMessageType());
    String[] whereArgs = new String[] { String.valueOf(msg.getRecipients()), String.valueOf(msg.getSender()) };
    result = getIUMessagesByWhereClause(builder.toString(), whereArgs, null, null);
    return result;
  }

  /**
   * Rows with the exact modified time and subtype SEND; SQLite treats '==' like '='. No type
   * condition is added, so rows of any type with that time and subtype match.
   */
  public IUMessage[] getMMSByModTimeAndSubType(IUMessage msg) {
    IUMessage[] result = null;
    StringBuilder builder = new StringBuilder();
    builder.append(KEY_MODIFIED).append("=").append(msg.getModified().getTime()).append(" AND ");
    builder.append(KEY_SUB_TYPE).append("==").append(IUMessage.MESSAGE_SUBTYPE_SEND);
    result = getMessagesByWhereClause(builder.toString());
    return result;
  }

  /**
   * Returns the ids of DELETED rows, or null when there are none. Throws when the cursor is null,
   * or when it reports rows but cannot move to the first one.
   */
  public long[] getMarkedAsDeletedMessageIDs() throws UInboxException{
    long[] markedAsDeletedMessageIDs = null;
    String whereClause = null;
    String[] selectionArgs = null;
    Cursor markedAsDeletedMessagesCursor = null;
    int numberOfMarkedAsDeletedMessages = 0;
    try {
        whereClause = new StringBuilder(KEY_MESSAGE_STATUS).append("=").append(IUMessage.Status.DELETED).toString();
        markedAsDeletedMessagesCursor = mDb.query(DATABASE_TABLE, new String[]{KEY_ID}, whereClause, selectionArgs, null, null, null, null);
        if(markedAsDeletedMessagesCursor == null || (markedAsDeletedMessagesCursor.getCount() > 0 && !markedAsDeletedMessagesCursor.moveToFirst())){
          throw new UInboxException("failed to get makred as deleted message IDs");
        }
        numberOfMarkedAsDeletedMessages = markedAsDeletedMessagesCursor.getCount();
        if(numberOfMarkedAsDeletedMessages != 0){
          markedAsDeletedMessageIDs = new long[numberOfMarkedAsDeletedMessages];
          int index = 0;
          // The cursor already sits on the first row, so each id is read before advancing, and the
          // loop ends when moveToNext finds no further row.
          while(true){
            markedAsDeletedMessageIDs[index++] = markedAsDeletedMessagesCursor.getLong(0);
            if(!markedAsDeletedMessagesCursor.moveToNext()){
              break;
            }
          }
        }
    } finally {
      if(markedAsDeletedMessagesCursor != null){
        markedAsDeletedMessagesCursor.close();
      }
    }
    return markedAsDeletedMessageIDs;
  }

  /**
   * Runs the selection with no bound arguments and converts the rows through
   * getMessagesFromCursorAndClose.
   */
  private IUMessage[] getMessagesByWhereClause(String where) {
    IUMessage[] deletedEntries;
    Cursor cursor = mDb.query(MessagesTable.DATABASE_TABLE, null, where, null, null, null, null, null);
    deletedEntries = getMessagesFromCursorAndClose(cursor);
    return deletedEntries;
  }

	/**
	 * Counts the UNREAD rows of one thread by loading them and taking getCount(), independent of
	 * the counter the triggers keep on the threads table; errors are logged and give 0.
	 */
	public int getUnreadMessageCountForThread(long threadId) {
		int count = 0;
		Cursor cursor = null;
		try {
      cursor = mDb.query(DATABASE_TABLE, null, WHERE_THREAD_ID_AND_MESSAGE_STATUS,
          new String[] {String.valueOf(threadId), String.valueOf(IUMessage.Status.UNREAD)}, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getCount();
			}
    } catch (Exception ex) {
      Log.e(TAG, ex);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return count;
  }

  /**
   * Overloads that fill the missing arguments with null: no bound arguments, no ordering and no
   * limit.
   */
  private IUMessage[] getIUMessagesByWhereClause(String where) {
    return getIUMessagesByWhereClause(where, null, null);
  }

  private IUMessage[] getIUMessagesByWhereClause(String where, String orderBy, String limitStr) {
    return getIUMessagesByWhereClause(where, null, orderBy, limitStr);
  }

  /**
   * Same conversion rules as getMessagesFromCursorAndClose: one slot per row, a null slot for each
   * row that fails to convert, and an empty array for a null cursor, no rows or an error.
   */
  private IUMessage[] getIUMessagesByWhereClause(String where, String[] whereArgs, String orderBy, String limitStr) {
    IUMessage[] result;
    Cursor cursor = null;
    try {
      cursor = mDb.query(DATABASE_TABLE, null, where, whereArgs, null, null, orderBy, limitStr);
      if (cursor != null && cursor.moveToFirst()) {
        int count = cursor.getCount();
        result = new IUMessage[count];
        for (int i = 0; i < count; i++) {
          try {
            result[i] = UMessageFactory.INSTANCE.createIUMessageByCursor(cursor);
          } catch (Exception ex) {
            Log.e(TAG, ex.toString());
          }
          cursor.moveToNext();
        }

      } else {
        result = new IUMessage[0];
      }
    } catch (Exception ex) {
      Log.e(TAG, ex);
      result = new IUMessage[0];
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return result;
  }

  /**
   * Returns the single row where columnKey equals value, or null when zero or several rows match;
   * columnKey is spliced into the SQL as given. A messageType above 0 adds a type filter, and for
   * MMS it also accepts rows whose send type is MMS group or MMS broadcast. ('native_id', 55, MMS)
   * gives (native_id=55) and (messagetype = MMS or message_send_type = GROUP or message_send_type
   * = BROADCAST), with the constants' values in place. Query errors become UInboxException.
   */
  public IUMessage getUniqueEntryByColumn(String columnKey, long value, int messageType) throws UInboxException {
		StringBuilder whereBuilder = new StringBuilder();
		whereBuilder.append('(').append(columnKey).append('=').append(value).append(')');
		if (messageType > 0) {
			whereBuilder.append(" and (");
			whereBuilder.append(KEY_MESSAGE_TYPE).append(" = ").append(messageType);
			if (messageType == IUMessage.MESSAGE_TYPE_MMS) {
				whereBuilder.append(" or ");
				whereBuilder.append(KEY_MESSAGE_SEND_TYPE).append(" = ").append(IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP);
				whereBuilder.append(" or ");
				whereBuilder.append(KEY_MESSAGE_SEND_TYPE).append(" = ").append(IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST);
			}
			whereBuilder.append(')');
		}
		
    Log.i(TAG, "getUniqueEntryByColumn where is "+ whereBuilder.toString());
    Cursor cursor = null;
    try {
      cursor = mDb.query(DATABASE_TABLE, null, whereBuilder.toString(), null, null, null, null);
      if (cursor != null) {
    	  // More than one match is handled like no match: the method returns null instead of
    	  // picking a row.
    	  if(cursor.getCount() == 1) {
    		  if (cursor.moveToFirst()) {
                  Log.i(TAG, "getUniqueEntryByColumn gonna create message");
    			  return UMessageFactory.INSTANCE.createIUMessageByCursor(cursor);
    		  }
    	  }
      }
      
      Log.i(TAG, "getUniqueEntryByColumn could not find " + columnKey + " value: " + value);
      return null;
    }
    catch (Exception ex) {
        Log.e(TAG, ex);
        Log.e(TAG, "error getUniqueEntryByColumn could not find " + columnKey + " value: " + value);
      throw new UInboxException("Invalid " + columnKey + " value: " + value);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

	/**
	 * Same selection as getUniqueEntryByColumn, but returns every match in one array, or null when
	 * nothing matches; rows that fail to convert leave null slots.
	 */
	public IUMessage[] getEntryByColumn(String columnKey, long value, int messageType) throws UInboxException {
		StringBuilder whereBuilder = new StringBuilder();
		whereBuilder.append('(').append(columnKey).append('=').append(value).append(')');
		if (messageType > 0) {
			whereBuilder.append(" and (");
			whereBuilder.append(KEY_MESSAGE_TYPE).append(" = ").append(messageType);
			if (messageType == IUMessage.MESSAGE_TYPE_MMS) {
				whereBuilder.append(" or ");
				whereBuilder.append(KEY_MESSAGE_SEND_TYPE).append(" = ").append(IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP);
				whereBuilder.append(" or ");
				whereBuilder.append(KEY_MESSAGE_SEND_TYPE).append(" = ").append(IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST);
			}
			whereBuilder.append(')');
		}
		
		Log.i(TAG, "getEntryByColumn where is "+ whereBuilder.toString());
		Cursor cursor = null;
		IUMessage[] msgs;
		try {
				cursor = mDb.query(DATABASE_TABLE, null, whereBuilder.toString(), null, null, null, null);
    	  if (cursor == null || !cursor.moveToFirst()){
    		  Log.i(TAG, "getUniqueEntryByColumn could not find " + columnKey + " value: " + value);
    		  return null;
    	  }
    	  else{
    		  Log.i(TAG, "getUniqueEntryByColumn gonna create message");
    		  int count = cursor.getCount();
    		  msgs = new IUMessage[count];
    		  for (int i = 0; i < count; i++) {
    			  try {
    				  msgs[i] = UMessageFactory.INSTANCE.createIUMessageByCursor(cursor);
    			  } catch (Exception ex) {
    				  Log.e(TAG, ex.toString());
    			  }
    			  cursor.moveToNext();
    		  }
    	  }
		}
		catch (Exception ex) {
			Log.e(TAG, ex);
			Log.e(TAG, "error getUniqueEntryByColumn could not find " + columnKey + " value: " + value);
			throw new UInboxException("Invalid " + columnKey + " value: " + value);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return msgs;
	}

  /**
   * Builds key1=? AND key2=? ... from parallel arrays, binding each value as text, plus an
   * optional type filter. keys[0] and values[0] are always used; further pairs only when both
   * arrays hold more than one entry, and values must then be at least as long as keys. Throws
   * unless exactly one row matches.
   */
  public IUMessage getUniqueEntryByColumns(String[] keys, String[] values, int msgType) throws UInboxException {
    IUMessage result = null;
    Cursor cursor = null;
    StringBuilder whereClauseSB = null;
    List<String> whereArgs = new ArrayList<String>();
    whereClauseSB = new StringBuilder(keys[0]).append("=?");
    whereArgs.add(String.valueOf(values[0]));
    if(keys.length > 1 && values.length > 1){
      for(int i = 1; i < keys.length; i++){
        whereClauseSB.append(" AND ").append(keys[i]).append("=?");
        whereArgs.add(String.valueOf(values[i]));
      }
    }
    if(msgType > 0){
      whereClauseSB.append(" AND (").append(KEY_MESSAGE_TYPE).append("=").append(msgType).append(")");
    }
    try {
      cursor = mDb.query(DATABASE_TABLE, null, whereClauseSB.toString(), whereArgs.toArray(new String[whereArgs.size()]), null, null, null);
      // Zero rows throw here and more than one row throws below, so a caller never receives an
      // arbitrary pick.
      if (cursor == null || cursor.moveToFirst() == false) {
        throw new UInboxException("MessagesTable.getUniqueEntryByColumns() - an error has occurred, query returned nothing");
      }
      if (cursor.getCount() != 1) {
        Log.v(TAG, "whereClauseSB=" + whereClauseSB);
        Log.w(TAG, "getUniqueEntryByColumns: - number of records = " + cursor.getCount());
        throw new UInboxException("MessagesTable.getUniqueEntryByColumns() - number of records = " + cursor.getCount());
      }

      result = UMessageFactory.INSTANCE.createIUMessageByCursor(cursor);

      if (cursor.moveToNext()) {
        Log.w(TAG, "getUniqueEntryByColumns: - an error has occurred more than one entry");
        throw new UInboxException("MessagesTable.getUniqueEntryByColumns() - an error has occurred more than one entry");
      }

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return result;
  }

  /**
   * Overwrites the row with every column from msg.toContentValues(), which can fire the update
   * triggers; any count other than exactly one updated row throws.
   */
  public void updateEntry(long id, IUMessage msg) throws UInboxException {
	    int rows = mDb.update(DATABASE_TABLE, msg.toContentValues(), KEY_ID + " = " + id, null);
	    if (rows != 1) {
	      throw new UInboxException("Update failed for message id " + id);
	    }
  }

  /**
   * Partial update with only the given values. Unlike the IUMessage form, it only logs when the
   * count is not one, and it returns the count.
   */
  public int updateEntry(long id, ContentValues values) {
    int rows = mDb.update(DATABASE_TABLE, values, MessagesTable.KEY_ID + " = " + id, null);
    if (rows != 1) {
      Log.e(TAG, "updateEntry updated " + rows + " rows for message " + id);
      Log.e(TAG, "New values: " + values.toString());
    }
    return rows;
  }
  
  /**
   * Applies a server state to the row with this backend prefix and index and returns {message id,
   * thread id}. It returns {-1, -1} when the update does not touch exactly one row, the re-read
   * fails or anything throws. isDeleted sets DELETED; otherwise isRead sets READ; otherwise the
   * status is left as it is. favourite is always written as 1 or 0.
   */
  public long[] updateMessageForSync(String backendIDPrefix, long backendIDIndex, boolean isRead, boolean isFavorite, boolean isDeleted) throws UInboxException {
	int result = 0;
    long[] ret = new long[2];
    Cursor cursor = null;

    try {
    	ContentValues values = new ContentValues();
    	if(isDeleted){
    		values.put(KEY_MESSAGE_STATUS, IUMessage.Status.DELETED);
    	}else if(isRead){
    		values.put(KEY_MESSAGE_STATUS, IUMessage.Status.READ);
    	}
    	values.put(KEY_FAVOURITE, isFavorite ? 1 : 0);

    	StringBuilder builder = new StringBuilder();
        builder.append(KEY_BACKEND_ID_PREFIX)
        		.append("=? AND ")
        		.append(KEY_BACKEND_ID_INDEX)
        		.append("=")
        		.append(backendIDIndex);

        // DELETED rows are skipped unless this call deletes. The same selection is reused for the
        // re-read below, so a row just set to DELETED must still match it, which holds because
        // this filter is left out in that case.
        if (!isDeleted) {
          builder.append(" AND ").append(KEY_MESSAGE_STATUS).append("<>")
                                   .append(IUMessage.Status.DELETED);
        }

        String where = builder.toString();
        String[] whereArgs = new String[] { String.valueOf(backendIDPrefix) };
        Log.d("MessagesTable", "updateMessageForSync(). update KEY_UPDATED_LAST_SYNC where " + where.toString());
        result = mDb.update(DATABASE_TABLE, values, where, whereArgs);
    	
      // Requires exactly one updated row. Two rows sharing the backend id give 2, so the result is
      // {-1, -1}, with both rows already updated.
      if (result != 1) {
        Log.e(TAG, "updateMessageForSync Fail to update message with backend id " + backendIDPrefix + backendIDIndex);
        ret[0] = -1;
        ret[1] = -1;
      } else {
        // Re-reads the row with the same selection to learn its id and thread id after the update.
        cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_THREAD_ID}, where, whereArgs, null, null, null);
        if (cursor == null || cursor.moveToFirst() == false) {
          Log.e(TAG, "updateMessageForSync Fail to retrieve message with backend id " + backendIDPrefix + backendIDIndex);
          result = 0;
          ret[0] = -1;
          ret[1] = -1;
        } else {
          long messageID = cursor.getLong(0);
          long threadID = cursor.getLong(1);
          ret[0] = messageID;
          ret[1] = threadID;
        }
      }
    } catch (Exception e) {
      Log.e(TAG + ".updateMessageForSync()", "Updating a message with backend ID " + backendIDPrefix + backendIDIndex + " failed.");
      result = 0;
      ret[0] = -1;
      ret[1] = -1;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ret;
  }

  /**
   * Reads the row, adds one to its stored count and writes the new count with setAttachmentCount;
   * getEntry already throws for an unknown id.
   */
  public void incrementAttachmentCount(long id) throws UInboxException {
    IUMessage msg = getEntry(id);
    if (msg == null) {
      throw new UInboxException("Invalid message id " + id + " for incrementAttachmentCount");
    }
    setAttachmentCount(id, msg.getAttachmentCount() + 1);
  }

  /**
   * Writes the count and throws unless exactly one row changed. A changed value fires the trigger
   * that copies it to the thread when this row is the thread's current message.
   */
  public void setAttachmentCount(long id, int attachmentCount) throws UInboxException {
    ContentValues values = new ContentValues();
    values.put(KEY_ATTACHMENT_COUNT, attachmentCount);
    int rows = mDb.update(DATABASE_TABLE, values, KEY_ID + " = " + id, null);
    if (rows != 1) {
      throw new UInboxException("Update failed for message id " + id);
    }
  }

  /**
   * Highest backend index stored for a prefix, found by sorting in descending order and reading
   * the first row. Returns 0 when the prefix has no rows, and -1 for a null cursor or an
   * exception, so -1 marks a failed read as distinct from 0.
   */
  long getNewestBackendIDIndex(String backendIDPrefix) {
    Cursor cursor = null;
    try {
      cursor = mDb.query(DATABASE_TABLE, new String[] { KEY_BACKEND_ID_INDEX }, KEY_BACKEND_ID_PREFIX + "=?", new String[] { backendIDPrefix }, null, null, KEY_BACKEND_ID_INDEX + " DESC");
      if (cursor == null) {
        return -1;
      }
      if (cursor.moveToFirst() == false) {
        return 0;
      }
      return cursor.getLong(0);
    }
    catch (Exception e) {
      Log.e(TAG + ".getNewestBackendIDIndex()", "An error has occurred - ", e);
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return -1;
  }
  
  /**
   * Ids of every row of one type, whatever its status.
   */
  public long[] getMessageIDsByType(int messagesType) {
    StringBuffer where = new StringBuffer().append(KEY_MESSAGE_TYPE).append("=").append(messagesType);
    return getMessageIds(where.toString());
  }
  
  /**
   * Rows of one type converted to objects, whatever their status.
   */
  public IUMessage[] getMessagesByType(int messagesType) {
      StringBuilder where = new StringBuilder();
      where.append('(');
      where.append(KEY_MESSAGE_TYPE).append("=").append(messagesType);
      where.append(')');
      return getIUMessagesByWhereClause(where.toString());
  }
  
  /**
   * Physically deletes a thread's hidden draft rows, sparing lastDraftId when it is above 1 and
   * sparing _id 1 in every case. Thread 8 with lastDraftId 120 loses every hidden draft except row
   * 120; lastDraftId 0 removes them all. The delete triggers remove their attachments and free
   * text.
   */
  public void deleteInlineDraftByThreadId(long threadID, long lastDraftId){
	  StringBuilder where = new StringBuilder();
	  where.append('(');
	  where.append(KEY_THREAD_ID).append("=").append(threadID);

    // A value of 1 or less means no draft is kept; _id 1 is excluded separately just below.
    if (lastDraftId > 1) {
      where.append(" AND ").append(KEY_ID)
                            .append("!=").append(lastDraftId);
    }
    where.append(" AND ").append(KEY_ID)
                          .append("!=").append(1);

	  where.append(" AND ").append(KEY_SUB_TYPE).append("=").append(IUMessage.MESSAGE_SUBTYPE_DRAFT);
	  where.append(" AND ").append(KEY_MESSAGE_STATUS).append("=").append(IUMessage.Status.HIDDEN_DRAFT);
	  where.append(')');
	  int res = mDb.delete(DATABASE_TABLE, where.toString(), null);
	  Log.i(TAG, "deleteInlineDraftByThreadId threadId=" + threadID + " the number of rows affected " + res);
  }

  /**
   * Returns the thread's newest hidden draft by modified, or null when there is none. The first
   * slot can itself be null if that row failed to convert.
   */
  public IUMessage getInlineDraftByThreadId(long threadID){
	  IUMessage msg = null;
	  StringBuilder where = new StringBuilder();
	  where.append('(');
	  where.append(KEY_THREAD_ID).append("=").append(threadID);
	  where.append(" AND ").append(KEY_SUB_TYPE).append("=").append(IUMessage.MESSAGE_SUBTYPE_DRAFT);
	  where.append(" AND ").append(KEY_MESSAGE_STATUS).append("=").append(IUMessage.Status.HIDDEN_DRAFT);
	  where.append(')');
	  IUMessage msgs[] = getIUMessagesByWhereClause(where.toString(), KEY_MODIFIED + " DESC", null);
	  Log.i(TAG, "getInlineDraftByThreadId get " + msgs.length + " draft messages.");
	  // Logs each draft, skipping null slots left by failed conversions.
	  for(IUMessage temp : msgs){
		  if (temp == null) {
			  continue;
		  }
		  Log.i(TAG, "InlineDraft msg id=" + temp.getId() + " text=" + temp.getText());
	  }
	  if(msgs == null || msgs.length == 0){
		  return msg;
	  }
	  return msgs[0];
  }
  
  /**
   * Ids of rows whose backend index is -1, modified after earliestTime, neither DELETED nor
   * HIDDEN, and not drafts. A NULL or 0 index does not match = -1.
   */
  public long[] getMessageIDsWithoutBackendIdStartingFromDate(long earliestTime) {
    StringBuffer where = new StringBuffer().append(KEY_BACKEND_ID_INDEX)
                                           .append("= -1")
                                           .append(" AND ").append(KEY_MODIFIED).append(">").append(earliestTime);

    where.append(" AND ").append(KEY_MESSAGE_STATUS)
                        .append(" NOT IN (").append(IUMessage.Status.DELETED)
                               .append(",").append(IUMessage.Status.HIDDEN).append(")");

    where.append(" AND ").append(KEY_SUB_TYPE)
                        .append(" != ").append(IUMessage.MESSAGE_SUBTYPE_DRAFT);

    return getMessageIds(where.toString());
  }
  
  /**
   * Writes status into the sync-status column of every listed row, not into messagestatus. Null or
   * empty input returns at once, which also keeps the IN list from being empty. {3, 7} gives _id
   * IN (3,7).
   */
  public void updateMessageStatus(int status, long[] messageIds) {
    if (messageIds == null || messageIds.length == 0) {
      return;
    }

    ContentValues values = new ContentValues();
    values.put(MessagesTable.KEY_SYNC_STATUS, status);

    StringBuilder whereClause = new StringBuilder();
    whereClause.append(KEY_ID).append(" IN (");
    for (long id : messageIds) {
      whereClause.append(id).append(",");
    }
    int indexOfLastDelimiter = whereClause.length() - 1;
    whereClause.delete(indexOfLastDelimiter, whereClause.length());
    whereClause.append(")");

    mDb.update(DATABASE_TABLE, values, whereClause.toString(), null);
  }

  private long[] getMessageIds(String where) {
    return getLimitedMessageIds(where, null);
  }
  /**
   * Loads only _id for the selection, with the limit passed as a string (null for none), and
   * returns the ids in cursor order; an empty result or any exception gives an empty array.
   */
  private long[] getLimitedMessageIds(String where, String limit) {
    Log.i(TAG, "getMessageIds where : " + where);
    long[] ret = null;
    Cursor cursor = null;
    try {
      cursor = mDb.query(DATABASE_TABLE, PROJECTION_MESSAGE_IDS, where, null, null, null, null, limit);
      if (cursor.moveToFirst() == false) {
        ret = new long[0];
      }
      else {
        ret = new long[cursor.getCount()];
        // The column index is looked up once, outside the loop; getColumnIndexOrThrow throws
        // instead of returning -1 if the projection has no _id.
        int colIndex = cursor.getColumnIndexOrThrow(KEY_ID);

        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
          ret[i] = cursor.getLong(colIndex);
          cursor.moveToNext();
        }
        Log.i(TAG, "getMessageIds find : " + ret.length);
      }
    }
    catch (Exception e) {
        Log.e(TAG, e);
        ret = new long[0];
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ret;
  }

  /**
   * Same pattern as getLimitedMessageIds, reading native_id instead of _id.
   */
  private long[] getNativeIds(String where) {
    long[] ret = null;
    Cursor cursor = null;
    try {
      cursor = mDb.query(DATABASE_TABLE, PROJECTION_NATIVE_IDS, where, null, null, null, null);
      if (cursor.moveToFirst() == false) {
        ret = new long[0];
      }
      else {
        int colIndex = cursor.getColumnIndexOrThrow(KEY_NATIVE_ID);
        int count = cursor.getCount();
        ret = new long[count];
        
        for (int i = 0; i < count; i++) {
          ret[i] = cursor.getLong(colIndex);
          cursor.moveToNext();
        }
      }
    }
    catch (Exception e) {
        Log.e(TAG, e);
        ret = new long[0];
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ret;
  }

  /**
   * Sets native_id to -1 on every row holding the given native id and returns how many rows
   * changed, or 0 after an error; findMessages then leaves those rows out of its native id lists.
   */
  public int cleanOldNativeIds(long nativeId){
    int raws = 0;
    ContentValues values = new ContentValues();
    values.put(KEY_NATIVE_ID, -1);
    try{
      raws = mDb.update(DATABASE_TABLE, values, KEY_NATIVE_ID + "= ? ", new String[]{ String.valueOf(nativeId)});
    }catch(Exception ex){
        Log.e(TAG, ex);
    }
    return raws;
  }

  /**
   * Joins prefix and index into one string per row, as findMessages does but without quotes:
   * prefix P and index 17 give P17. An empty result or an error gives an empty array.
   */
  private String[] getBackEndIds(String where) {
    String[] ret = null;
    Cursor cursor = null;
    try {
      cursor = mDb.query(DATABASE_TABLE, PROJECTION_BACKEND_IDS, where, null, null, null, null);
      if (cursor.moveToFirst() == false) {
        ret = new String[0];
      }
      else {
        int prefixIndex = cursor.getColumnIndexOrThrow(KEY_BACKEND_ID_PREFIX);
        int indexIndex = cursor.getColumnIndexOrThrow(KEY_BACKEND_ID_INDEX);
        int count = cursor.getCount();
        ret = new String[count];
        
        for (int i = 0; i < count; i++) {
          ret[i] = cursor.getString(prefixIndex) + cursor.getLong(indexIndex);
          cursor.moveToNext();
        }
      }
    }
    catch (Exception e) {
        Log.e(TAG, e);
        ret = new String[0];
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ret;
  }

  /**
   * Backend ids of every DELETED row.
   */
  public String[] getDeletedMessagesBackEndIds(){
    String where = KEY_MESSAGE_STATUS + "=" + IUMessage.Status.DELETED;
    return getBackEndIds(where);
  }

  /**
   * Backend ids for the given row ids, in the query's row order, not necessarily the input order.
   */
  public String[] getBackEndIdsByMessageIds(long[] msgIds){
    String where = getInClause(KEY_ID, msgIds);
    return getBackEndIds(where);
  }
  
  /**
   * Native ids for the given row ids, in the query's row order, not necessarily the input order.
   */
  public long[] getNativeIdsByMessageIds(long[] msgIds){
    String where = getInClause(KEY_ID, msgIds);
    return getNativeIds(where);
  }
  
  /**
   * Builds an IN list on _id from values, each value quoted; SQLite compares the quoted numbers
   * with the INTEGER _id column numerically. {5, 9} gives _id IN ('5','9'). A null or empty array
   * gives _id IN (), which SQLite accepts and which matches no rows.
   */
  private String getInClause(String field, long[] values) {
    int dim = (values == null) ? 0 : values.length;
    String where = null;
    if (dim == 0) {
      where = KEY_ID + " IN ()";
    }
    else {
      StringBuilder sb = new StringBuilder();
      sb.append(KEY_ID).append(" IN (");
      for (int i = 0; i < dim; i++) {
        sb.append("'").append(values[i]).append("'").append(",");
      }
      // The trailing comma is overwritten with the closing parenthesis.
      sb.setCharAt(sb.length() - 1, ')');
      where = sb.toString();
    }
    return where;
  }
  
  /**
   * Marks every row except _id 1 as DELETED, sparing favourites unless deleteFavorite is true, and
   * returns how many rows changed. Each changed row fires the mark-as-delete triggers, which
   * adjust thread counters and summaries and may delete emptied threads.
   */
  private int markAllMessagesAsDeleted(boolean deleteFavorite) throws UInboxException{
    int deleteCount = 0;
    try {
      ContentValues values = new ContentValues();
      values.put(KEY_MESSAGE_STATUS, IUMessage.Status.DELETED);

      String where = null;
      StringBuilder whereClauseSB = new StringBuilder(KEY_ID).append(" <> ").append(1);

        if (deleteFavorite == false) {
          where = whereClauseSB.append(" AND ").append(KEY_FAVOURITE).append(" = 0").toString();
        } else {
          where = whereClauseSB.toString();
        }
      deleteCount = mDb.update(MessagesTable.DATABASE_TABLE, values, where, null);
    } catch(Exception ex) {
      throw new UInboxException("Failed to mark all messages as deleted " + ex.toString());
    }
    return deleteCount;
  }

  /**
   * A null list marks every row through markAllMessagesAsDeleted. Otherwise only the listed ids
   * are marked, never _id 1, and favourites are spared unless deleteFavorite is true. A non-null
   * list must not be empty, because the last character is assumed to be the trailing comma. Errors
   * are wrapped in UInboxException.
   */
  public int markMessagesAsDeleted(ArrayList<Long> msgIds, boolean deleteFavorite) throws UInboxException {
    int deleteCount = 0;
    if(msgIds == null) {
      deleteCount = markAllMessagesAsDeleted(deleteFavorite);
    } 
    else {
      try {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_MESSAGE_STATUS, IUMessage.Status.DELETED);

        StringBuilder whereClauseSB = new StringBuilder(KEY_ID).append(" <> ")
                                       .append(1)
                                       .append(" AND ").append(KEY_ID)
                                       .append(" IN (");

        for(long messageID : msgIds){
          whereClauseSB.append(messageID).append(",");
        }
        whereClauseSB.setCharAt(whereClauseSB.length() - 1, ')');
        Log.v(TAG, "markMessagesAsDeleted where clause = " + whereClauseSB);
        String where = null;
        if (!deleteFavorite) {
          where = whereClauseSB.append(" AND ").append(KEY_FAVOURITE).append(" = 0").toString();
        } else {
            where = whereClauseSB.toString();
        }

        deleteCount = mDb.update(DATABASE_TABLE, contentValues, where, null);
      } catch (Exception ex) {
        throw new UInboxException("Failed to mark messages as deleted " + ex);
      }
    }
    return deleteCount;
  }

  /**
   * Refuses ids 1 and -10, returning false for them. For other ids, a row that never got a backend
   * index (0 or -1) is physically deleted first. Thread rows whose message_id is this row are then
   * deleted if that delete removed it, or given status DELETED if it did not. Finally the row
   * itself is marked DELETED. Favourites are spared at every step unless deleteFavorite is true.
   */
  public boolean markMessageAsDeleted(long msgId, boolean deleteFavorite) throws UInboxException {
    boolean result = true;
    if (msgId == 1 || msgId  == -10) {
      result = false;
    } else {
      try {
          ContentValues values = new ContentValues();
          values.put(KEY_MESSAGE_STATUS, IUMessage.Status.DELETED);

        String where;
          StringBuilder whereClauseSB = new StringBuilder(KEY_ID)
                                            .append(" = ").append(msgId);
          // Only rows without a server index are removed outright; rows that have one stay and are
          // only marked below.
          whereClauseSB.append(" AND ").append(KEY_BACKEND_ID_INDEX).append(" IN ").append("(0, -1)");

        if (deleteFavorite == false) {
          where = whereClauseSB.append(" AND ").append(KEY_FAVOURITE).append(" = 0").toString();
        } else {
          where = whereClauseSB.toString();
        }
        
        int res = mDb.delete(DATABASE_TABLE, where, null);
        
        // Threads are matched on message_id, and the messagestatus key in values is also a threads
        // column, so the same ContentValues serve for the thread update.
        whereClauseSB = new StringBuilder("message_id")
        .append(" = ").append(msgId);
        if (!deleteFavorite) {
          where = whereClauseSB.append(" AND ").append(KEY_FAVOURITE).append(" = 0").toString();
        } else {
          where = whereClauseSB.toString();
        }
        if (res > 0) {
        // when deleting message from DB, the message is not marked as deleted but its physically deleted.
        mDb.delete("threads", where, null);
      } else {
        mDb.update("threads", values, where, null);  
      }
      
      
      // Marks the messages row; when the earlier delete has already removed it, nothing matches
      // and the method returns false.
      whereClauseSB = new StringBuilder(KEY_ID).append(" = ").append(msgId);

      if (deleteFavorite == false) {
        where = whereClauseSB.append(" AND ").append(KEY_FAVOURITE).append(" = 0").toString();
      } else {
        where = whereClauseSB.toString();
      }

          
      int affectedMessages = mDb.update(MessagesTable.DATABASE_TABLE, values, where, null);

      // Any count other than one, zero included, makes the result false.
      if (affectedMessages != 1) {
        result = false;
      }
      } catch (Exception ex) {
        throw new UInboxException("Failed to mark all messages as deleted " + ex.toString());
      }
    }
    return result;
  }

  /**
   * Returns the ids of rows with the given backend prefix whose index lies in the inclusive range
   * start..end, is not in the exclusion list and is not system-deleted; returns null when nothing
   * matches. The bounds are bound as text and converted by the index column's integer affinity.
   * The exclusion list from MBox is spliced into NOT IN exactly as returned.
   */
  public ArrayList<Long> getChunkMessageToDeleteIDsAfterSync(String backendIDPrefix,
                                                               String startBackendIDIndex,
                                                               String endBackendIDIndex,
                                                               ArrayList<String> excludeBackendIdsIndex) throws UInboxException {
    ArrayList<Long> messageToDeleteIDs;
    Cursor messageToDeleteCursor = null;
    int numberOfMessagesToDelete = 0;
    try {
      //should contain list of backendIdsIndex to exclude from this list.
       String list = MBox.getInstance().convertArrayListToCSL(excludeBackendIdsIndex);

       StringBuilder whereClauseSB = new StringBuilder(KEY_BACKEND_ID_PREFIX)
       .append("=?")
       .append(" AND ")
       .append(KEY_BACKEND_ID_INDEX)
       .append(">=?")
       .append(" AND ")
       .append(KEY_BACKEND_ID_INDEX)
       .append("<=?")
       .append(" AND ")
       .append(KEY_BACKEND_ID_INDEX)
       .append(" NOT IN (" + list + ") ")
       .append(" AND ")
       .append(KEY_SYSTEM_DELETED)
       .append(" = 0 ");

       Log.d(TAG, "getChunkMessageToDeleteIDsAfterSync whereClauseSB=" + whereClauseSB.toString());
              
                                                               
      String[] selectionArgs = new String[] { String.valueOf(backendIDPrefix),
                                              String.valueOf(startBackendIDIndex),
                                              String.valueOf(endBackendIDIndex) };
      messageToDeleteCursor = mDb.query(MessagesTable.DATABASE_TABLE, new String[] { KEY_ID }, whereClauseSB.toString(),
          selectionArgs, null, null, null);
      // A cursor that reports rows but cannot move to the first one counts as a failure, not as an
      // empty result.
      if (messageToDeleteCursor == null
          || (messageToDeleteCursor.getCount() > 0 && !messageToDeleteCursor.moveToFirst())) {
        throw new UInboxException("failed to get chunk's message to delete IDs");
      }
      numberOfMessagesToDelete = messageToDeleteCursor.getCount();
      Log.d(TAG, "getChunkMessageToDeleteIDsAfterSync: numberOfMessagesToDelete="+numberOfMessagesToDelete);
      
      if (numberOfMessagesToDelete == 0) {
        return null;
      }
      
      messageToDeleteIDs = new ArrayList<Long>();     
      
      do {
        messageToDeleteIDs.add(messageToDeleteCursor.getLong(0));
      } while (messageToDeleteCursor.moveToNext());
      
      Log.d(TAG, "getChunkMessageToDeleteIDsAfterSync: messageToDeleteIDs="+messageToDeleteIDs.toString());
    } finally {
      if(messageToDeleteCursor != null){
        messageToDeleteCursor.close();
      }
    }
    
    return messageToDeleteIDs;
  }

  /**
   * Physically deletes every DELETED row except those with the system subtype, then removes
   * threads left with no rows. The per-row delete triggers clear attachments, free text and
   * segments; errors are wrapped in UInboxException.
   */
  public int deleteMarkAsDeletedMessages() throws UInboxException {
    int deletedMessagesCount = 0;
    try {
      StringBuilder whereClauseSB = new StringBuilder(KEY_MESSAGE_STATUS).append(" = ")
                                                    .append(IUMessage.Status.DELETED)
                                                    .append(" AND ").append(KEY_SUB_TYPE).append(" <> ").append(IUMessage.MESSAGE_SUBTYPE_SYSTEM);
      deletedMessagesCount = mDb.delete(MessagesTable.DATABASE_TABLE,
                                        whereClauseSB.toString(),
                                        null);
      deleteEmptyThreads();
    } catch(Exception ex) {
      throw new UInboxException("Failed to delete all marked as deleted messages " + ex.toString());
    }
    return deletedMessagesCount;
  }

  /**
   * Deletes each non-null message by id in its own statement, adds up the rows removed and then
   * drops empty threads. Only the SQLException from the thread cleanup is wrapped, and the array
   * itself must not be null.
   */
  public int deletMessages(IUMessage[] deletedMessages) throws UInboxException {
	   Log.i(TAG, "Start deletMessages ");
	  int res = 0;
	  int i = 0;
    for (i = 0; i < deletedMessages.length; i++) {
      if (deletedMessages[i] != null) {
        long id = deletedMessages[i].getId();
        
        res += mDb.delete(MessagesTable.DATABASE_TABLE,
        										new StringBuffer(KEY_ID)
                        					.append("=")
                        					.append(id).toString(),
                        					null);
      }
    }
    try {
    	deleteEmptyThreads();
	} catch (SQLException ex) {
		throw new UInboxException("Failed to deletMessages " + ex);
	}
    return res;
  }
  
  /**
   * Deletes all listed ids in one IN statement and returns the count; null or empty input returns
   * 0 before the list is built. Unlike the form that takes messages, it does not run
   * deleteEmptyThreads.
   */
  public int deletMessages(long[] messagesIds) throws UInboxException {
    if (messagesIds == null || messagesIds.length == 0) {
      return 0;
    }

    int res = 0;
    Log.i(TAG, "Start deleteMessages.  found " + messagesIds.length + " messages to delete");
    StringBuffer where = new StringBuffer(KEY_ID).append(" IN (");

    for (int i = 0; i < messagesIds.length; i++) {
      where.append(messagesIds[i])
           .append(",");
    }
    where.replace(where.length() - 1, where.length(), ")");

    res = mDb.delete(MessagesTable.DATABASE_TABLE, where.toString(), null);

    return res;
  }

  /**
   * Physically deletes DELETED rows in passes of up to MESSAGE_DELETE_CHUNK_COUNT until a pass
   * removes none, and returns the total. Unlike deleteMarkAsDeletedMessages, it includes rows of
   * the system subtype and does not call deleteEmptyThreads.
   */
  public int deleteInChunksMarkedAsDeletedMessages() throws UInboxException {
    int deleteCount = 0;
    
    StringBuffer delStatment = new StringBuffer(KEY_ID)
    .append(" IN ( ")
    .append("SELECT ")
    .append(KEY_ID)
    .append(" FROM ")
    .append(DATABASE_TABLE)
    .append(" WHERE ")
    .append(KEY_MESSAGE_STATUS)
    .append(" = ")
    .append(IUMessage.Status.DELETED)
    .append(" LIMIT ")
    .append(MESSAGE_DELETE_CHUNK_COUNT)
    .append(")");
    int next = 0;
    Log.i(TAG, "DELETE : " + delStatment);
    // The selection text never changes; on each pass the subquery picks up to 100 DELETED ids
    // among the rows still present.
    while ((next = mDb.delete(MessagesTable.DATABASE_TABLE, delStatment.toString(), null)) > 0) {
      deleteCount += next;
      Log.i(TAG, "next delete : " + next);
    }
    Log.i(TAG, "DELETE marker As deleted messages count : " + deleteCount);
    return deleteCount;
  }

  /**
   * Thread id of one row, or -1 when the row does not exist.
   */
  public long getThreadIDForMessage(long messageID) {
    long threadID = -1;
    Cursor cursor = null;
    try {
      cursor = mDb.query(DATABASE_TABLE, new String[] { KEY_THREAD_ID }, KEY_ID + "=?", new String[] { String.valueOf(messageID) }, null, null, null);
      if (cursor == null || cursor.moveToFirst() == false) {
        return -1;
      }
      threadID = cursor.getLong(0);
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return threadID;
  }

  /**
   * Moves one row to another thread; the thread-move triggers then drop or reset the old thread
   * and update both summaries. Returns true only when exactly one row changed.
   */
  public boolean updateThreadId(long messageID, long threadID) {
    ContentValues cv = new ContentValues();
    cv.put(MessagesTable.KEY_THREAD_ID, threadID);
    int n = mDb.update(DATABASE_TABLE, cv, KEY_ID + " = " + messageID, null);
    return (n == 1);
  }

  /**
   * Moves every row of thread threadId into firstThreadID; the result is true only when the update
   * changed exactly one row.
   */
  public boolean mergeThreads(long firstThreadID, long threadId) {
    StringBuffer where = new StringBuffer(KEY_THREAD_ID).append(" = ?");
    String[] params = new String[] { "" + threadId };

    ContentValues cv = new ContentValues();
    cv.put(MessagesTable.KEY_THREAD_ID, firstThreadID);

    int n = mDb.update(MessagesTable.DATABASE_TABLE, cv, where.toString(), params);
    return (n == 1);
  }

  /**
   * Moves every row whose thread is in the list into thread id. Returns false for a null or empty
   * list, and otherwise true only when exactly one row moved.
   */
  public boolean mergeThreads(long id, ArrayList<Long> threadsIDs) {
    boolean ret = true;
    if (threadsIDs == null || threadsIDs.isEmpty()) {
      ret = false;
    }
    else {
      StringBuffer where = new StringBuffer(KEY_THREAD_ID).append(" IN (");
      for (int i = 0; i < threadsIDs.size(); i++) {
        where.append(threadsIDs.get(i)).append(",");
      }
      where.replace(where.length() - 1, where.length(), ")");

      ContentValues cv = new ContentValues();
      cv.put(MessagesTable.KEY_THREAD_ID, id);

      int n = mDb.update(MessagesTable.DATABASE_TABLE, cv, where.toString(), null);
      ret = (n == 1);
    }
    return ret;
  }

	/**
	 * Ids of every row in the thread, whatever the status, in the query's order; the full row is
	 * fetched although only _id is read.
	 */
	public List<Long> getMessageIdsForThread(long threadId) {
		List<Long> result = new ArrayList<Long>();

		Cursor cursor = null;
		try {
			cursor = mDb.query(MessagesTable.DATABASE_TABLE, null, KEY_THREAD_ID
					+ " = ? ", new String[] { "" + threadId }, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					result.add(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Ids of rows still being sent: subtype SEND_IN_PROGRESS with error NOT_SENT_YET or
	 * SENDING_IN_PROGRESS. Returns null when none qualify.
	 */
	public long[] getPandingMessageIds(boolean isAnywayPeding) {
		ArrayList<Long> result = new ArrayList<Long>();
		long[] ret = null;

		Cursor cursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(KEY_SUB_TYPE)
					.append(" = ")
					.append(IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS)
					.append(" AND (")
					.append(KEY_ERROR_TYPE)
					.append(" = ")
					.append(IUMessage.MESSAGE_ERROR_NOT_SENT_YET)
					.append(" OR ")
					.append(KEY_ERROR_TYPE)
					.append(" = ")
					.append(IUMessage.MESSAGE_ERROR_SENDING_IN_PROGRESS)
					.append(")");

			cursor = mDb.query(MessagesTable.DATABASE_TABLE, new String[] { KEY_ID, KEY_MODIFIED }, where.toString(), null, null,
					null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int columnId = cursor.getColumnIndex(MessagesTable.KEY_ID);
				int columnModified = cursor.getColumnIndex(MessagesTable.KEY_MODIFIED);
				// Without isAnywayPeding, only rows sharing the first returned row's modified
				// value are kept; the query has no ORDER BY, so the first row is whichever one
				// SQLite returns first.
				if (!isAnywayPeding) {
					long lastModifiedDate = cursor.getLong(columnModified);
					do {
						if (lastModifiedDate == cursor.getLong(columnModified)) {
							result.add(cursor.getLong(columnId));
						}
					} while (cursor.moveToNext());
				} else {
					// With isAnywayPeding, rows last modified more than 60000 ms ago are kept. At
					// now = 1,000,000, a row with modified 930,000 is 70,000 ms old and kept; one
					// with modified 950,000 is not.
					do {
						long messageDate = cursor.getLong(columnModified);
						// older than one minute
						if (System.currentTimeMillis() - messageDate > 60000L) {
							result.add(cursor.getLong(columnId));
						}
					} while (cursor.moveToNext());
				}
			}

			if (!result.isEmpty()) {
				ret = new long[result.size()];
				int i = 0;
				for (long messId : result) {
					ret[i++] = messId;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}
	
	/**
	 * Cursor of MMS rows ready to send: send type MMS, broadcast or group; in progress and not
	 * sent yet; their own head (_id = related_msg_id, which the insert trigger sets); and
	 * retry_index at or below the retry limit. Rows are sorted by due_time and cut by the given
	 * limit. The caller closes the cursor.
	 */
	public Cursor getAllPendingMmsMessages(String limit) {
		// The limit comes from a DefaultRetryScheme built only to read it, so the value is
		// whatever that class returns.
		int retryLimit = new DefaultRetryScheme(-1).getRetryLimit();
		Cursor cursor = null;
  		String where = "(" + KEY_MESSAGE_SEND_TYPE + " = " + IUMessage.MESSAGE_TYPE_MMS
    						 + " OR " + KEY_MESSAGE_SEND_TYPE + " = " + IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST
    						 + " OR " + KEY_MESSAGE_SEND_TYPE + " = " + IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP + ")"
    						 + " AND " + KEY_SUB_TYPE + " = " + IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS
    						 + " AND " + KEY_ERROR_TYPE + " = " + IUMessage.MESSAGE_ERROR_NOT_SENT_YET
    						 + " AND " + KEY_ID + " = " + KEY_RELATED_MSG_ID
                 + " AND " + KEY_RETRY_IX + " <= " + retryLimit;
		cursor = mDb.query(MessagesTable.DATABASE_TABLE, null, where, null, null, null, KEY_DUE_TIME, limit);
		
		return cursor;
	}
	
	/**
	 * Cursor of voice-text rows in progress with sync-status bit 4 set and retry_index within the
	 * limit, soonest due_time first; the caller closes it.
	 */
	public Cursor getAllPendingVTMessages(String limit) {
		int retryLimit = new DefaultRetryScheme(-1).getRetryLimit();
		Cursor cursor = null;
    String where = KEY_MESSAGE_SEND_TYPE + " = " + IUMessage.MESSAGE_TYPE_VOICE_TEXT + " AND " + KEY_SUB_TYPE + " = " + IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS
                             + " AND " + "((" + KEY_SYNC_STATUS + " & " + 4 + ")" + " = " + 4 + ")"
                             + " AND " + KEY_RETRY_IX + " <= " + retryLimit;
    cursor = mDb.query(MessagesTable.DATABASE_TABLE, null, where, null, null, null, KEY_DUE_TIME, limit);

		return cursor;
	}
	
	/**
	 * Unsent, in-progress rows that are either the broadcast head itself or point to it through
	 * related_msg_id; the caller closes the cursor.
	 */
	public Cursor getPendingBroadcastMessage(long broadcastId) {
		Cursor cursor = null;
		String where = KEY_SUB_TYPE + " = " + IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS
				+ " AND " + KEY_ERROR_TYPE + " = " + IUMessage.MESSAGE_ERROR_NOT_SENT_YET
				+ " AND (" + KEY_ID + " = " + broadcastId + " OR " + KEY_RELATED_MSG_ID + " = " + broadcastId + ")";

		cursor = mDb.query(MessagesTable.DATABASE_TABLE, null, where, null, null, null, null);
		
		return cursor;
	}
	
	/**
	 * Every member row of a broadcast, whatever its status, without the head row.
	 */
	public Cursor getAllRelatedBroadcastMessage(long broadcastId) {
		Cursor cursor = null;
		String where = KEY_RELATED_MSG_ID + " = " + broadcastId
				+ " AND " + KEY_ID + " != " + broadcastId;

		cursor = mDb.query(MessagesTable.DATABASE_TABLE, null, where, null, null, null, null);
		
		return cursor;
	}
	
	/**
	 * The row if it is still in progress and not yet sent, otherwise an empty cursor; the caller
	 * closes it.
	 */
	public Cursor getPendingMessage(long messageId) {
		Cursor cursor = null;
		String where = KEY_SUB_TYPE + " = " + IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS
				+ " AND " + KEY_ERROR_TYPE + " = " + IUMessage.MESSAGE_ERROR_NOT_SENT_YET
				+ " AND (" + KEY_ID + " = " + messageId + ")";
		
		cursor = mDb.query(MessagesTable.DATABASE_TABLE, null, where, null, null, null, null);
		
		return cursor;
	}

	/**
	 * Counts UNREAD rows across all threads by fetching their ids; unlike the per-thread count,
	 * this method does not catch exceptions.
	 */
	public int getUnreadAllMessages() {
		int count = 0;
    Cursor cursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(KEY_MESSAGE_STATUS)
			.append("=")
			.append(IUMessage.Status.UNREAD);
      cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ID}, where.toString(), 
                                                                               null, null, null, null, null);
			 count = cursor.getCount();
    } finally {
      if(cursor != null) {
        cursor.close();
      }
    }
		return count;
	}
	
	/**
	 * UNREAD rows of one thread as objects.
	 */
	public IUMessage[] getUnreadMessageForThread(long threadId) {
		String where = KEY_THREAD_ID + " = " + threadId + " AND " + KEY_MESSAGE_STATUS + " = "
				+ IUMessage.Status.UNREAD;
		return getMessagesByWhereClause(where);
	}
  
  /**
   * True when any row with this backend id has a status other than HIDDEN, DELETED included;
   * errors are logged and give false. The prefix is bound and the index is spliced in as a number.
   */
  public boolean hasNonHiddenMessagesByBackendId(String backendIDPrefix, long backendIDIndex){
    String where = new StringBuilder().append(KEY_BACKEND_ID_PREFIX).append(" = ?").append(" AND ")
                                .append(KEY_BACKEND_ID_INDEX).append(" = ").append(backendIDIndex).append(" AND ").append(KEY_MESSAGE_STATUS).append(" <> ").append(IUMessage.Status.HIDDEN).toString();    
    Cursor cursor = null;
    boolean result = false;
    try {
      cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ID}, where, new String[] {backendIDPrefix}, null, null, null);
      result = (cursor != null && cursor.getCount() > 0);
      if(result){
        Log.i(TAG,"hasNonHiddenMessagesByBackendId backendIDPrefix= "+backendIDPrefix+" backendIDIndex="+backendIDIndex);
      }
    }catch(Exception ex){
      Log.e(ex);
    } finally{
      if(cursor != null){
        cursor.close();
      }
    }
    return result;
  }
  
  /**
   * Looks up the platform MMS provider row whose content-location column ct_l equals this
   * message's url_mms_location and returns that row's _id. It returns -1 when either lookup finds
   * nothing or throws. Querying Telephony.Mms needs the SMS read permission, and a
   * SecurityException is caught like any other error.
   */
  public long getMessageMMSLocation(Context context, long id) {
    String msgLoc = KEY_URL_MMS_LOCATION;
    long idMms = -1;
    Cursor msg = null;
    Cursor mms = null;
    try {
      msg = mDb.query(DATABASE_TABLE, new String[] { msgLoc }, KEY_ID + " = " + id, null, null, null, null);
      if(msg != null && msg.moveToFirst()) {
        String searchStr = "ct_l=?";
        mms = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, new String[] {"_id"}, searchStr, new String[] {msg.getString(0)}, null);
        if(mms != null && mms.moveToFirst()){
        	idMms = mms.getLong(0);
        }
      }
    } catch (Exception e) {
      Log.e(e);
    } finally {
      if(msg != null) {
        msg.close();
      }
      if(mms != null) {
    	  mms.close();
      }
    }
    return idMms;
  }
  
  /**
   * Rows that share an aggregation id, newest first, with the cursor moved to the first row; the
   * caller closes it.
   */
  public Cursor getAggregatedMessages(long idAggregated){
    final String where = KEY_AGGREGATION_ID + "=" + idAggregated;
    final String orderby = KEY_MODIFIED + " DESC";
    Cursor c = null;
    try {
      c = mDb.query(DATABASE_TABLE, null, where, null, null, null, orderby);
      c.moveToFirst();
    } catch (Exception e) {
      if(c != null){
        c.close();
      }
    }
    
    return c;
  }
  
  /**
   * Deletes threads that have no rows in this table at all, whatever their status, so a thread
   * that keeps a DELETED row stays. Lookup rows are deleted first because both statements compute
   * the empty threads from the threads table; deleting the thread rows first would leave their
   * lookup rows unmatched. Deleting thread rows also fires the threadsfilter cleanup trigger.
   * SQLExceptions reach the caller.
   */
  public void deleteEmptyThreads() throws SQLException{
    final String selectSubquery = new StringBuilder().append(" (")
                                               .append("SELECT ")
                                               .append("_id")
                                               .append(" FROM ")
                                               .append("threads")
                                               .append(" EXCEPT ")
                                               .append(" SELECT ")
                                               .append(MessagesTable.KEY_THREAD_ID)
                                               .append(" FROM ")
                                               .append(MessagesTable.DATABASE_TABLE)
                                                .append(")")
                                                .toString();

    final String deleteStatement = new StringBuilder().append(" DELETE FROM ")
                                               .append("threads")
                                               .append(" WHERE ")
                                               .append("_id")
                                               .append(" IN ")
                                               .append(selectSubquery)
                                                .toString();

    final String deleteLookupStatement = new StringBuilder().append(" DELETE FROM ")
                                                     .append("thread_id_lookup")
                                                     .append(" WHERE ")
                                                     .append("thread_id")
                                                     .append(" IN ")
                                                     .append(selectSubquery)
                                                    .toString();

    Log.v(TAG, "deleteEmptyThreads deleteLookup statement= " + deleteLookupStatement);
    mDb.execSQL(deleteLookupStatement);
    Log.v(TAG, "deleteEmptyThreads delete statement= " + deleteStatement);
    mDb.execSQL(deleteStatement);
  }
  
  /**
   * Ids of the live rows that match the thread and filter, with no limit or ordering; an unknown
   * filter throws from the query builder.
   */
  public ArrayList<Long> getAllMessageIdsForThreadAndFilter(long threadID, int threadFilter) throws UInboxException {
    ArrayList<Long> messageIDs = new ArrayList<Long>();
    Cursor allMessages = null;
    try {
      allMessages = getAllMessagesForThreadAndFilter(threadID, threadFilter, 0, false);
      if (null != allMessages && allMessages.moveToFirst()) {
        final int keyMessageIdColumnIndex = allMessages.getColumnIndex(MessagesTable.KEY_ID);
        do{
          messageIDs.add(Long.valueOf(allMessages.getLong(keyMessageIdColumnIndex)));
        } while (allMessages.moveToNext());
      }
    } finally {
      if (null != allMessages) {
        allMessages.close();
      }
    }
    return messageIDs;
  }
  
  /**
   * Raw SELECT of _id, sender and recipients for rows that are neither DELETED nor HIDDEN and fit
   * the filter: voice types, message types, call types, or favourite = 1. A threadID above 1
   * restricts the query to that thread, while 1 or less searches every thread. Any other filter
   * throws UInboxException before querying. The caller closes the cursor.
   */
  public Cursor getAllMessagesForThreadAndFilter(long threadID, int threadFilter, int messagesLimit, boolean orderByModifiedTime) throws UInboxException {
    StringBuilder querySQLStatement = new StringBuilder().append("SELECT ")
                                                         .append(KEY_ID).append(",")
                                                         .append(KEY_SENDER).append(",")
                                                         .append(KEY_RECIPIENTS)
                                                         .append(" FROM ")
                                                         .append(MessagesTable.DATABASE_TABLE)
                                                         .append(" WHERE ")
                                                         .append(KEY_MESSAGE_STATUS).append(" <> ")
                                                                                   .append(IUMessage.Status.DELETED)
                                                          .append(" AND ")
                                                          .append(KEY_MESSAGE_STATUS).append(" <> ")
                                                                                    .append(IUMessage.Status.HIDDEN);
    if (threadID > 1) {
      querySQLStatement.append(" AND ")
                       .append(KEY_THREAD_ID).append(" = ").append(threadID);
    }
    switch (threadFilter) {
      case ThreadFilterTable.THREAD_FILTER_ONLY_VOICE:
        querySQLStatement.append(" AND (")
                         .append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_TEXT)
                         .append(" OR ")
                         .append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE)
                         .append(")");
        break;

      case ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES:
        querySQLStatement.append(" AND (")
                         .append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_MMS)
                         .append(" OR ")
                         .append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
                         .append(" OR ")
                         .append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_LOCATION)
                         .append(")");
        break;

      case ThreadFilterTable.THREAD_FILTER_ONLY_CALLS:
        querySQLStatement.append(" AND (")
                         .append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_CALL_LOG)
                         .append(" OR ")
                         .append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VIDEO_CALL)
                         .append(" OR ")
                         .append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_HQ_DATA_CALL)
                         .append(")");
        break;

      case ThreadFilterTable.THREAD_FILTER_ONLY_SAVED:
        querySQLStatement.append(" AND (")
                         .append(KEY_FAVOURITE).append(" = 1")
                         .append(")");
        break;

      default:
        throw new UInboxException("Invalid FilterType: " + threadFilter);
    }
    // Newest first only when asked; otherwise rows come in the query's order.
    if(orderByModifiedTime) {
      querySQLStatement.append(" ORDER BY ").append(MessagesTable.KEY_MODIFIED).append(" DESC");
    }
    if (messagesLimit > 0) {
      querySQLStatement.append(" LIMIT ").append(messagesLimit);
    }
    return mDb.rawQuery(querySQLStatement.toString(), null);
  }

  /**
   * Moves up to 100 rows whose sync status is exactly 32 to sync status 4 in one non-exclusive
   * transaction and returns how many changed. Returns -1 when there is no candidate or the update
   * throws SQLiteException.
   */
  public long updateBulkMessagesDepositStatus() {
    final String MSG_ID_SEPARATOR = ", ";
    Cursor messages = null;
    long updatedRecordsNumber = -1;
    try {
      // Candidates have bit 32 set, bit 64 clear and are not DELETED; the update below also
      // requires syncstatus to equal 32 exactly. If row 10 has 32 and row 11 has 36, both are read
      // but only row 10 changes, so 1 is returned.
      messages = getBulkMessagesBySyncStatus(32, 100);
      if (null == messages || !messages.moveToFirst()) {
        return updatedRecordsNumber;
      }
      int messageIdIndex = messages.getColumnIndex(KEY_ID);
      StringBuilder messagesIds = new StringBuilder();
      do {
        messagesIds.append(messages.getLong(messageIdIndex)).append(MSG_ID_SEPARATOR);
      } while (messages.moveToNext());
      String res = messagesIds.toString();
      // Drops the separator after the last id, turning '10, 11, ' into '10, 11'.
      res = res.substring(0, res.length() - MSG_ID_SEPARATOR.length());
      try {
        // endTransaction in the finally block commits only when setTransactionSuccessful was
        // reached; after a SQLiteException it rolls back.
        SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb);
        ContentValues values = new ContentValues();
        values.put(MessagesTable.KEY_SYNC_STATUS, 4);
        updatedRecordsNumber = mDb.update(MessagesTable.DATABASE_TABLE,
                                          values,
                                          KEY_ID + " IN (" + res + ")" +" AND " + KEY_SYNC_STATUS + " = " + 32,
                                          null);
        mDb.setTransactionSuccessful();
        Log.v(TAG, "updateBulkMessagesDepositStatus updated " + updatedRecordsNumber + " records");
      } catch (SQLiteException ex) {
        Log.e(TAG, "Exception in updateBulkMessagesDepositStatus " + ex.getMessage());
        return -1;
      } finally {
        mDb.endTransaction();
      }
    } finally {
      if(messages != null){
        messages.close();
      }
    }
    return updatedRecordsNumber;
  }
  
  /**
   * Same sync-status filter as the other readers, without the system-deleted and time conditions.
   * The limit is appended to the selection itself: query adds nothing after the WHERE text when
   * group, having and order are null, so ' LIMIT ...' ends the generated SELECT. The caller closes
   * the cursor.
   */
  public Cursor getBulkMessagesBySyncStatus(int syncStatus, int messagesLimit) {
    StringBuilder where = new StringBuilder();
    where.append('(');
    where.append(KEY_MESSAGE_STATUS);
    where.append("!=");
    where.append(IUMessage.Status.DELETED);

    where.append(") and ((syncstatus & ");
    where.append(syncStatus);
    where.append(") = ");
    where.append(syncStatus);
    where.append(')');
    
    // skip messages whose sync status has flag 64 set
    where.append(" and ((syncstatus & ");
    where.append(64);
    where.append(") != ");
    where.append(64);
    where.append(")");
    
    if (messagesLimit > 0) {
      where.append(" LIMIT '" + messagesLimit + "'");
    }
    return mDb.query(DATABASE_TABLE, null, where.toString(), null, null, null, null);
  }
  
  /**
   * Finds rows whose aggregation_id is still 0 and sets each to its own _id inside one
   * transaction, returning how many non-null rows were processed. One ContentValues is reused, and
   * each put replaces the previous id. A failed single update is logged and still counted, and the
   * transaction still commits.
   */
  public long fixCorruptedAggrId() {
    StringBuilder builder = new StringBuilder();
    builder.append(KEY_AGGREGATION_ID).append("='0'");
    IUMessage[] messagesForThread = getMessagesByWhereClause(builder.toString());
    long corruptedCount = 0;
    if (messagesForThread != null && messagesForThread.length >= 1) {
      ContentValues cv = new ContentValues();
      try {
        SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb);
        for (IUMessage message : messagesForThread) {
          if (message != null) {
            try {
              cv.put(MessagesTable.KEY_AGGREGATION_ID, message.getId());
              updateEntry(message.getId(), cv);
            } catch (SQLiteException ex) {
              Log.e(TAG, "fixCorruptedAggrId()", ex);
            }
            corruptedCount++;
          }
        }
        mDb.setTransactionSuccessful();
      } finally {
        mDb.endTransaction();
      }
    }
    return corruptedCount;
  }

  /**
   * Cursor of _id and thread_id for UNREAD call, video-call and data-call rows across all threads;
   * the caller closes it.
   */
  public Cursor getAllUnreadCallLogsIDs() throws SQLiteException{
    Cursor ret = null;
    StringBuilder whereClauseSB = new StringBuilder("(").append(KEY_MESSAGE_TYPE)
                                                        .append(" = ").append(IUMessage.MESSAGE_TYPE_CALL_LOG)
                                                        .append(" OR ")
                                                        .append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_VIDEO_CALL)
                                                        .append(" OR ")
                                                        .append(KEY_MESSAGE_TYPE).append(" = ").append(IUMessage.MESSAGE_TYPE_HQ_DATA_CALL)
                                                        .append(")")
                                                  .append(" AND ")
                                                  .append(KEY_MESSAGE_STATUS).append(" = ").append(IUMessage.Status.UNREAD);
    ret = mDb.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_THREAD_ID}, whereClauseSB.toString(), null, null, null, null);
      
    return ret;
  }
  
	/**
	 * Newest row of the thread by modified, whatever its status, or null when there is none or
	 * reading fails.
	 */
	public IUMessage getLastItemInThread(long threadID) {
		IUMessage msg = null;

		Cursor cursor = null;
		try {
			String where = KEY_THREAD_ID + "=" + threadID;
			String orderby = MessagesTable.KEY_MODIFIED + " DESC";
			cursor = mDb.query(DATABASE_TABLE, null, where, null, null, null, orderby, "1");
			if (cursor.moveToFirst()) {
				msg = UMessageFactory.INSTANCE.createIUMessageByCursor(cursor);
			}

		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return msg;
	}

  /**
   * Writes spam for one row and throws unless exactly one row changed. A change from 0 to 1 on a
   * non-DELETED row fires the trigger that recomputes the thread's spam flag.
   */
  public void markMessageAsSpam(long id, int isSpam) throws UInboxException {
    ContentValues values = new ContentValues();
    values.put(KEY_SPAM, isSpam);
    int rows = mDb.update(DATABASE_TABLE, values, KEY_ID + " = " + id, null);
    if (rows != 1) {
      throw new UInboxException("markMessageAsSpam failed for message id " + id);
    }
  }

	/**
	 * Newest received SMS row of the thread, or null; the query sets no condition on the spam
	 * column.
	 */
	public IUMessage getLastMessageThatNotSpam(long threadID) {
		IUMessage msg = null;

		Cursor cursor = null;
		try {
			String orderby = MessagesTable.KEY_MODIFIED + " DESC";
      StringBuilder where = new StringBuilder();
      where.append(KEY_THREAD_ID)
           .append(" = ").append(threadID)
           .append(" AND ")
           .append(KEY_MESSAGE_TYPE)
           .append(" = ").append(IUMessage.MESSAGE_TYPE_SMS)
           .append(" AND ")
           .append(KEY_SUB_TYPE)
           .append(" = ").append(IUMessage.MESSAGE_SUBTYPE_RECEIVED);
			cursor = mDb.query(DATABASE_TABLE, null, where.toString(), null, null, null, orderby, "1");
			if (cursor.moveToFirst()) {
				msg = UMessageFactory.INSTANCE.createIUMessageByCursor(cursor);
			}

		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return msg;
	}

	/**
	 * Clears both backend id parts to '' and sets sync status 128 on non-HIDDEN, non-draft rows
	 * modified strictly between from and until. When orHaveBackendIds is true, it also does so on
	 * every such row that has a backend index. These rows then match
	 * getAllMessagesToBeDepositWithNoBackendID for flag 128, which accepts '' as no index. With
	 * from 100 and until 200, modified 150 is included but 100 and 200 are not. Returns how many
	 * rows changed.
	 */
	public int markAllMessagesToBeDeposit(long from, long until, boolean orHaveBackendIds) {
		ContentValues values = new ContentValues();
		// The whole sync-status value is replaced by 128, so any other flags on these rows are
		// cleared.
		values.put(MessagesTable.KEY_BACKEND_ID_INDEX, "");
		values.put(MessagesTable.KEY_BACKEND_ID_PREFIX, "");
		values.put(MessagesTable.KEY_SYNC_STATUS, 128);
		StringBuffer where = new StringBuffer().append(MessagesTable.KEY_MESSAGE_STATUS)
        .append(" != ").append(IUMessage.Status.HIDDEN).append(" AND ")
        .append(MessagesTable.KEY_SUB_TYPE).append(" != ").append(IUMessage.MESSAGE_SUBTYPE_DRAFT).append(" AND ").append("(")
        .append("(").append(MessagesTable.KEY_MODIFIED).append(" > ").append(from)
        .append(" AND ").append(MessagesTable.KEY_MODIFIED).append(" < ")
        .append(until).append(")");
    
    // The OR branch widens the window: rows with a server index are marked whatever their modified
    // time, still subject to the HIDDEN and draft exclusions.
    if (orHaveBackendIds) {
    	Log.i(TAG, "marking messages with backend ids from " + from + " until " + until + " to be deposit");
			where.append(" OR (")
					.append(MessagesTable.KEY_BACKEND_ID_INDEX).append(" IS NOT NULL")
					.append(" AND ")
					.append(MessagesTable.KEY_BACKEND_ID_INDEX)
					.append("!= ''")
					.append(" AND ")
					.append(MessagesTable.KEY_BACKEND_ID_INDEX)
					.append("!= '-1'))");
		} else {
			where.append(")");
			Log.i(TAG, "marking messages from " + from + " until " + until + " to be deposit");
		}    
    Log.i(TAG, "where clause = " + where);
    int t = mDb.update(DATABASE_TABLE,values, where.toString(), null);
    Log.i(TAG, t + " rows updated");
    return t;
	}

	/**
	 * Physically deletes every HIDDEN row, which fires the delete triggers; empty threads are not
	 * cleaned up here.
	 */
	public int deleteHidden() {
		return mDb.delete(MessagesTable.DATABASE_TABLE, MessagesTable.KEY_MESSAGE_STATUS + " = " + IUMessage.Status.HIDDEN,
				null);
	}

	/**
	 * Ids of live, non-draft rows whose backend index is not -1, optionally cut by the limit
	 * string. A NULL index makes the != comparison unknown, so such rows are not returned.
	 */
	public long[] getMessagesWithBackendIds(String limit) {
	  StringBuffer where = new StringBuffer().append(KEY_BACKEND_ID_INDEX)
                                           .append("!= -1");

    where.append(" AND ").append(KEY_MESSAGE_STATUS)
                        .append(" NOT IN (").append(IUMessage.Status.DELETED)
                               .append(",").append(IUMessage.Status.HIDDEN).append(")");

    where.append(" AND ").append(KEY_SUB_TYPE)
                        .append(" != ").append(IUMessage.MESSAGE_SUBTYPE_DRAFT);

    return getLimitedMessageIds(where.toString(), limit);
  }
  
	/**
	 * Sets system_deleted to 1 on every row with this prefix whose index lies in the inclusive
	 * range, with the bounds bound as text. Exceptions are logged and not rethrown, so callers see
	 * no failure despite the throws clause.
	 */
	public void markMessagesAsSystemDeleted(String backendIDPrefix,
	                                                               String startBackendIDIndex,
	                                                               String endBackendIDIndex) throws UInboxException {
		Cursor messageToDeleteCursor = null;
		try {
			StringBuilder whereClauseSB = new StringBuilder(KEY_BACKEND_ID_PREFIX)
					.append("=?").append(" AND ")
					.append(KEY_BACKEND_ID_INDEX).append(">=?").append(" AND ")
					.append(KEY_BACKEND_ID_INDEX).append("<=?");

			ContentValues values = new ContentValues();
			values.put(KEY_SYSTEM_DELETED, 1);
			mDb.update(DATABASE_TABLE, values, whereClauseSB.toString(),
					   new String[] {backendIDPrefix,startBackendIDIndex,endBackendIDIndex});
		} catch(Exception ex) {
      Log.e(TAG, ex);
		}
		finally {
		  if(messageToDeleteCursor != null){
			messageToDeleteCursor.close();
		  }
		}
	}
}
