/*
 * Reads message data for the UI: counter values delegated to MessageCounters, attachment arrays
 * built row by row from MBox cursors, recent unread messages turned into IUMessage objects, and
 * the text of plain-text or vCard attachments read from files or content URIs. Instance methods
 * share the content resolver taken from the constructor's context, while the static helpers reach
 * MBox, the application context or a passed context themselves. Cursors opened here are closed
 * before returning, except the one the recent-messages helper hands to its caller.
 */
package com.att.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.smil.parser.SmilHandler;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.data.Attachment;
import com.att.ui.data.RichAttachment;
import com.att.ui.utils.FileUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessagesContentProvider;
import com.att.uinbox.db.MessagesTable;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UMessageFactory;
import com.att.uinbox.syncmanager.MessageCounters;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class MessageManager {

	private static final String TAG = "MessageManager";
	
	protected ContentResolver contentResolver;
	
	public MessageManager(Context context) {
		this.contentResolver = context.getContentResolver();
	}
	
	public int getCounterMessagesByType(Context context, int filterType) {
		return MessageCounters.getCounter(context, filterType);
	}
	
	public void resetCounter(Context context) {
		MessageCounters.resetCounters(context);
	}	
	
	public void resetCounterByMessageType(Context context, int messageType) {
		MessageCounters.resetCounterByMessageType(context, messageType);
	}
	
	/**
	 * Returns null, not an empty array, when the message has no attachment rows or a
	 * UInboxException is raised; otherwise one element per row in cursor order. The cursor is
	 * closed in every case.
	 */
	public static Attachment[] getMessageAttachments(long messageId) {
		Cursor cursor = null;
		
		try {
			Attachment[] arrayResult = null;
			
			cursor = MBox.getInstance().getAllAttachments(messageId);
			if (cursor.moveToFirst()) {
				int index = 0;
				
				arrayResult = new Attachment[cursor.getCount()];
				while ((cursor != null) && (!cursor.isAfterLast())) {
					Attachment attachment = createAttachmentFromCursor(cursor);
					arrayResult[index++] = attachment;
					cursor.moveToNext();
				}
			}
			return arrayResult;
		} catch (UInboxException e) {
			Log.e(TAG, "Exception in getMessageAttachments ", e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Same walk as getMessageAttachments, but each row also carries a thumbnail and, depending on
	 * MIME type, parsed SMIL or loaded text.
	 */
	public static RichAttachment[] getMessageRichAttachments(long messageId) {
		Cursor cursor = null;
		
		try {
			RichAttachment[] arrayResult = null;
			cursor = MBox.getInstance().getMessageRichAttachments(messageId);
			if (cursor.moveToFirst()) {
				int index = 0;
				
				arrayResult = new RichAttachment[cursor.getCount()];
				while ((cursor != null) && (!cursor.isAfterLast())) {
					RichAttachment attachment = createRichAttachmentFromCursor(cursor);
					arrayResult[index++] = attachment;
					cursor.moveToNext();
				}
			}
			return arrayResult;
		} catch (UInboxException e) {
			Log.e(TAG, "Exception in getMessageAttachments ", e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * For types 3 and 5 the selection becomes ( KEY_MESSAGE_TYPE=3 OR KEY_MESSAGE_TYPE=5) AND
	 * KEY_MESSAGE_STATUS=UNREAD; with no types only the unread condition remains. Rows sort newest
	 * first by the table-qualified modified column.
	 */
	private Cursor getRecentMessagesByTypeAsCursor(Integer... messageTypes) {
		Cursor cursor;
		String selection = "";
		StringBuffer Msgs = new StringBuffer();
		
		
		if (messageTypes.length > 0) {
			for (int i = 0; i < messageTypes.length; i++) {
				if (!TextUtils.isEmpty(selection)) {
					selection = selection + " OR ";
				} else {
					selection = "( ";
				}
				
				selection = selection + MessagesTable.KEY_MESSAGE_TYPE + "=" + messageTypes[i];
			}
			
			selection = selection + ") AND ";
		}
		
		selection = selection + MessagesTable.KEY_MESSAGE_STATUS + "=" + IUMessage.Status.UNREAD;
		
		Msgs.append(MessagesTable.DATABASE_TABLE).append(".").append(MessagesTable.KEY_MODIFIED).append(" DESC");
		
		cursor = contentResolver.query(MessagesContentProvider.CONTENT_URI, null, selection, null, Msgs.toString());

		return cursor;
	}
	
	public IUMessage[] getRecentMessagesByType(int numberOfRecords, Integer... messageTypes) 
			throws IllegalArgumentException, UInboxException {
		Cursor cursor = getRecentMessagesByTypeAsCursor(messageTypes);
		if (cursor != null) {
			try {
				//check to see if we need to return M records or less in case there are not that many records
				//in that RESULTs
				numberOfRecords = Math.min(numberOfRecords, cursor.getCount());	
				if (numberOfRecords != 0 && cursor.moveToFirst()) {
					IUMessage[] results = new IUMessage[numberOfRecords];
					for (int index = 0; index < numberOfRecords; index++) {
						// Factory exceptions propagate to the caller, but the finally block still
						// closes the cursor.
						IUMessage uMessage = UMessageFactory.INSTANCE.createIUMessageByCursor(cursor);
						results[index] = uMessage;
						cursor.moveToNext();
					}
					return results;
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Values starting with content: are treated as provider URIs and anything else as a file path;
	 * location must not be null, since startsWith is called on it directly.
	 */
	public static String getPlainTextAttachment(String location) {
		if (location.startsWith("content:"))
			return getPlainTextAttachmentFromContentUri(location);
		else
			return getPlainTextAttachmentFromFile(location);
	}
	
	/**
	 * Returns Read Error: followed by the path if the file cannot be opened or copied; otherwise
	 * the whole file decoded as UTF-8.
	 */
	private static String getPlainTextAttachmentFromFile(String location) {
		String text = "";
		FileInputStream in = null;
		ByteArrayOutputStream byteArray = null;
		try {
			in = new FileInputStream(location);
		} catch (IOException e) {
			e.printStackTrace();
			return "Read Error: " + location;
		}
		try {
			byteArray = new ByteArrayOutputStream();
			
			FileUtils.copyFile(in, byteArray);
			text = new String(byteArray.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			text = "Read Error: " + location;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "Catched IOException", e);
				}
			}
			if (byteArray != null) {
				try {
					byteArray.close();
				} catch (IOException e) {
					Log.e(TAG, e);
				}
			}
		}
		return text;
	}
	
	/**
	 * Reads the first row's text column through the application context's resolver; no row, a null
	 * cursor or any exception leaves the empty string.
	 */
	private static String getPlainTextAttachmentFromContentUri(String location) {
		String text = "";
		Uri uri = Uri.parse(location);
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = EncoreApplication.getContext().getContentResolver();
			cursor = contentResolver.query(uri, new String[] { "text" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				text = cursor.getString(0);
			}
			return text;
			
		} catch (Exception ex) {
			Log.e(TAG, "Error read uri " + location, ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return text;
	}
	
	/**
	 * Get the text of a VCard content from an AssetFileDescriptor (e.g. attachment content URI)
	 */
	public String getVCardString(final Uri contentURI) {
		// Copies the descriptor's stream in 4096-byte chunks and decodes with the platform default
		// charset; any exception, including one from a null descriptor, is logged and yields null.
		FileInputStream fis = null;
		try {
			AssetFileDescriptor assetFile = contentResolver.openAssetFileDescriptor(contentURI, "r");
			fis = assetFile.createInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = fis.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return new String(out.toByteArray());
		} catch (Exception ioe) {
			Log.e(TAG, "getVCard error : ", ioe);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.e(TAG, "Catched IOException", e);
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads the row at the cursor's current position by column name without moving the cursor; the
	 * loop in getMessageAttachments advances it.
	 */
	private static Attachment createAttachmentFromCursor(Cursor cursor) {
		Attachment attachment = new Attachment();
		attachment.messageId = cursor.getInt(cursor.getColumnIndex("message_id"));
		attachment.mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
		attachment.fileName = cursor.getString(cursor.getColumnIndex("filename"));
		attachment.mediaUri = cursor.getString(cursor.getColumnIndex("media"));
		attachment.attachmentType = cursor.getInt(cursor.getColumnIndex("attachment_type"));
		attachment.id = cursor.getInt(cursor.getColumnIndex("_id"));
		return attachment;
	}
	
	private static RichAttachment createRichAttachmentFromCursor(Cursor cursor) {
		RichAttachment attachment = new RichAttachment();
		attachment.messageId = cursor.getInt(cursor.getColumnIndex("message_id"));
		attachment.mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
		attachment.fileName = cursor.getString(cursor.getColumnIndex("filename"));
		attachment.mediaUri = cursor.getString(cursor.getColumnIndex("media"));
		attachment.attachmentType = cursor.getInt(cursor.getColumnIndex("attachment_type"));
		attachment.thumbData = cursor.getBlob(cursor.getColumnIndex("attachment_thumb"));
		attachment.id = cursor.getInt(cursor.getColumnIndex("_id"));

		String mimeType = attachment.mimeType;
		// Only SMIL and text/ types load extra content; other types leave both fields unset. A
		// null mimetype would throw here.
		if (mimeType.startsWith("application/smil")) {
			attachment.parsedSmilData = SmilHandler.parseSmil(attachment.mediaUri);
		} else if (mimeType.startsWith("text/")) {
			attachment.plainTextAttachment = getPlainTextAttachment(attachment.mediaUri);
		}
		return attachment;
	}

    public static long getThreadByMessageId(Context context, long messageId) {
        // Negative ids return -1 without querying; otherwise the result is the thread id from the
        // first matching row, or -1 when no row matches.
        if (messageId < 0) {
            return -1;
        }
        String selection = MessagesTable.KEY_ID + "=" + messageId;
        String[] projection = new String[]{MessagesTable.KEY_THREAD_ID};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MessagesContentProvider.CONTENT_URI, projection, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;

    }
}
