/*
 * Finds messages whose text holds a complete vCard or vCalendar block and reads the text of that
 * message's card or calendar attachment. It blanks the text of each message whose attachment
 * already contains that text. Candidate rows come from a LIKE prefilter and are confirmed in Java,
 * then checked against the attachment through getAttachment. Their ids go into one IN clause, so a
 * single update clears them all.
 */
package com.att.uinbox.db.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.att.ui.model.MessageManager;

/**
 * Clears the message text field holding vcal/vcard data
 * if the message's vcal/vcard attachment contains the same text.
 */
@SuppressWarnings("nls")
public class RemoveDubleVcalVcardData extends DBUpgrade {

  private static final String TAG = "RemoveDubleVcalVcardData";

  @Override
  public void upgrade(SQLiteDatabase db, Context context) {

    Cursor cursor = null;
    MessageManager messageManager = new MessageManager(context);

    String[] fields = new String[] { "_id", "text" };

    // SQLite LIKE ignores ASCII case, so this prefilter is broad. isContainVcard and isContainVcal
    // then require exact-case BEGIN and END markers.
    String selection = "text" + " like '%BEGIN:VC%'";

    boolean needClear = false;
    // Each id is appended with a trailing comma, e.g. "_id in (5,9,", and the final comma is
    // swapped for ")" before the update.
    StringBuilder msgIds = new StringBuilder("_id" + " in (");
    try {
      Log.i(TAG, "start remove duble vcal/vcard data from messages table");
      cursor = db.query("messages", fields, selection, null, null, null, null);
      if (cursor == null) {
        return;
      }

      while (cursor.moveToNext()) {
        int messageId = cursor.getInt(0);
        String body = cursor.getString(1);

        if (isContainVcard(body) || isContainVcal(body)) {
          String attachmentTxt = getAttachment(db, messageManager, messageId);

          if (!TextUtils.isEmpty(attachmentTxt) && attachmentTxt.contains(body)) {
            needClear = true;
            msgIds.append(messageId).append(",");
          }
        }
      }
      // needClear guarantees at least one id was appended, so the comma swap never turns the bare
      // "_id in (" into a broken clause.
      if (needClear) {
        int length = msgIds.length();
        msgIds.replace(length - 1, length, ")");
        ContentValues contentValues = new ContentValues();
        contentValues.put("text", "");
        int rowsAffected =
            db.update("messages", contentValues, msgIds.toString(), null);
        Log.i(TAG, "remove message text. rowsAffected=" + rowsAffected);
      }
    } catch (Exception e) {
      // Any exception ends the scan. If it comes before the update, no rows are cleared.
      Log.e(TAG, " error remove duble vcal/vcard data from messages table: ", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      Log.i(TAG, "end remove duble vcal/vcard data from messages table");
    }
  }

  /**
   * Queries the message's attachments whose lowercased mimetype is a vCalendar, vCard or calendar
   * type. It reads only the first row's media value and returns the plain text MessageManager
   * gives for it. No matching row, or any exception, returns null.
   */
  private String getAttachment(SQLiteDatabase database, MessageManager messageManager,
      int messageId) {
    Cursor cursor = null;
    String text = null;
    String[] projection = new String[] { "media" };
    StringBuilder selection = new StringBuilder("message_id").append("=? AND ");
    selection.append("LOWER(" + "mimetype" + ") in (");
    selection.append("'").append("text/x-vCalendar".toLowerCase()).append("',");
    selection.append("'").append("text/x-vCard".toLowerCase()).append("'");
    selection.append(",'").append("text/x-vCalendar".toLowerCase()).append("',");
    selection.append("'").append("text/calendar".toLowerCase()).append("')");
    String selection_str = selection.toString();
    String[] selection_values = new String[] { String.valueOf(messageId) };
    try {
      cursor =
          database
              .query("attachments", projection, selection_str, selection_values,
                  null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        String url = cursor.getString(0);
        text = MessageManager.getPlainTextAttachment(url);
      }
    } catch (Exception e) {
      Log.e(TAG, "Get vcal/vcard attachment url error. messageId="+messageId,e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return text;
  }

  private boolean isContainVcard(String body) {
    return (body != null)
        && (body.contains("BEGIN:VCARD") && body.contains("END:VCARD"));
  }

  private boolean isContainVcal(String body) {
    return (body != null)
        && (body.contains("BEGIN:VCALENDAR") && body
            .contains("END:VCALENDAR"));
  }
}
