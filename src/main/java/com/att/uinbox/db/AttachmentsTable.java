/*
 * Stores the attachment rows of messages in an SQLite table and manages the media files those rows
 * point to. createAttachment builds a file name with generateAttachmentFilename and writes the
 * stream with saveAttachmentToLocal; findOrCreateAttachment then stores the returned absolute path
 * in the row's media column. The reader methods query by message id, mostly through
 * getAllAttachments, and close their cursors in finally blocks. Deletion works in two steps: rows
 * are removed by message id, and then files named inbox_<messageId>_... are removed from the
 * external-storage folder and from the app's private files directory. The file filters find those
 * files by parsing the message id back out of each name. The only state held is the database
 * handle passed to the constructor.
 */
package com.att.uinbox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.utils.Utils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class AttachmentsTable {

	/**
	 * KEY_MESSAGE_ID is a compile-time constant, so referring to it before its declaration still
	 * yields "message_id=?".
	 */
	private static final String WHERE_MESSAGE_ID = new StringBuffer(
			AttachmentsTable.KEY_MESSAGE_ID).append("=?").toString();

	public static final String TAG = "AttachmentsTable";
	private static final String STR_UNDERSCORE = "_";
	public static final String DATABASE_TABLE = "attachments";
	/**
	 * Each row belongs to a message through message_id. native_id defaults to -1 and is written
	 * only when findOrCreateAttachment gets a positive value. media holds the local file path. The
	 * thumbnail blob is filled separately by updateAttachmentThumbnail.
	 */
	public static final String DATABASE_CREATE ="CREATE TABLE '" + DATABASE_TABLE+ "' (" +
			"'" + AttachmentsTable.KEY_ID + "'  integer primary key autoincrement," +
			"'" + AttachmentsTable.KEY_MESSAGE_ID + "' int(11) NOT NULL," +
			"'" + AttachmentsTable.KEY_NATIVE_ID + "' int(11) default -1," +
			"'" + AttachmentsTable.KEY_MEDIA + "' varchar(500) NOT NULL," +
			"'" + AttachmentsTable.KEY_MIMETYPE + "' varchar(500) NOT NULL," +
			"'" + AttachmentsTable.KEY_ATTACHMENT_TYPE + "' int(11) default 0," +
			"'" + AttachmentsTable.KEY_FILENAME + "' varchar(500) NOT NULL, " +
			"'" + AttachmentsTable.KEY_THUMBNAIL + "' blob default null," +
			"FOREIGN KEY (" + AttachmentsTable.KEY_MESSAGE_ID + ") references " + "messages" + "(" + AttachmentsTable.KEY_ID + ")" +
			");";

	//Tables columns
	public static final String KEY_ID = "_id";
	public static final String KEY_MESSAGE_ID = "message_id";
	public static final String KEY_NATIVE_ID = "native_id";
	public static final String KEY_MEDIA = "media";
	public static final String KEY_MIMETYPE = "mimetype";
	public static final String KEY_ATTACHMENT_TYPE = "attachment_type";
	public static final String KEY_FILENAME = "filename";
	public static final String KEY_THUMBNAIL = "attachment_thumb";

	//attachment types
	public static final int TYPE_ATTACHMENT_METASWITCH=900;
	public static final int TYPE_ATTACHMENT_DRAFT=901;
	/**
	 * This alias of the draft code shares the value 901, so the type check in
	 * findOrCreateAttachment accepts exactly two values, 900 and 901.
	 */
	public static final int TYPE_ATTACHMENT_NATIVE_MMS_STORAGE=TYPE_ATTACHMENT_DRAFT;


	//inbox attachment file prefix
	public static final String INBOX_FILE_PREFIX_FILE = "inbox_";
	/**
	 * This text is inserted after the double underscore in every name built by
	 * generateAttachmentFilename.
	 */
	private static final String DRAFT = "draft_";


	private SQLiteDatabase mDb;

	/**
	 * Holds every column except the thumbnail blob, so getAllAttachments listings don't load image
	 * bytes. getRichAttachmentsCursor passes null instead to get every column.
	 */
	private static String [] PROJECTION_NOT_RICH = new String[] { 
		KEY_ID,
		KEY_MESSAGE_ID,
		KEY_NATIVE_ID,
		KEY_MEDIA,
		KEY_MIMETYPE,
		KEY_ATTACHMENT_TYPE,
		KEY_FILENAME
	};

	public AttachmentsTable(SQLiteDatabase db) {
		mDb = db;
	}

	/**
	 * Plain holder filled row by row in getAttachmentsInfoByMessageId, which leaves fileName
	 * unset.
	 */
	public static class AttachmentInfo {
		public long id;
		public long messageId;
		public long nativeId;
		public String mediaUri;
		public String mimeType;
		public int attachmentType;
		public String fileName;
	}

	/**
	 * Returns the media paths of the message's attachments in query order. It throws
	 * UInboxException for the whole call as soon as one row lacks a mime type or points to a
	 * missing, non-regular or empty file. An empty list means the message has no rows.
	 */
	public ArrayList<String> getAllAttachmentUrls(long messageId) throws UInboxException {
		ArrayList<String> allAttachmentUrls = new ArrayList<String>();
		Cursor c = null;
		try {
			c = getAllAttachments(messageId);        

			if (c.moveToFirst()) {
				do {
					String mediaUrl = c.getString(c.getColumnIndexOrThrow(KEY_MEDIA));
					String mimeType = c.getString(c.getColumnIndexOrThrow(KEY_MIMETYPE));

					if (!validateMediaUrl(mediaUrl) || mimeType==null) {
						throw new UInboxException("Invalid attachment for message id " + messageId);
					}
					allAttachmentUrls.add(mediaUrl);
				} while (c.moveToNext());
			}
		}
		finally {
			if (c!=null) {
				c.close();
				c = null;
			}
		}
		return allAttachmentUrls;
	}

	//Provide last attachmnet only 
	public String getLastAttachmnetUri(long messageId) {
		// Appending LIMIT 1 to the descending order-by picks the row inserted last, since ids
		// autoincrement. The method returns null when the message has no rows.
		String mediaUrl=null;
		Cursor c = null;
		try {
			c = mDb.query(DATABASE_TABLE,new String[]{KEY_MEDIA},KEY_MESSAGE_ID + "= ? " ,new String[] {messageId+""} , null, null, KEY_ID + " DESC LIMIT 1");

			if (c !=null && c.moveToFirst()) {
				mediaUrl = c.getString(c.getColumnIndexOrThrow(KEY_MEDIA));		             
			}
		}	finally {			
			if (c!=null) {
				c.close();
				c = null;
			}
		}
		return mediaUrl;
	}

	/**
	 * Returns the last path segment of each media path, so "/files/inbox_42__draft_7.jpg" gives
	 * "inbox_42__draft_7.jpg". Any failure is logged, and the names collected so far are returned.
	 * deleteUnusedMessageAttachments compares these names with file names on disk.
	 */
	public ArrayList<String> getAttachmentsMediaNameByMessageId(long messageId) {
		ArrayList<String> ret = new ArrayList<String>();
		Cursor c = null;
		try {
			c =  getAllAttachments(messageId) ;
			int colIndex = c.getColumnIndex(KEY_MEDIA);
			// On a fresh cursor, moveToNext moves to the first row, so no moveToFirst is needed
			// and an empty cursor skips the loop.
			while (c.moveToNext()) {
				String mediaUrl=c.getString(colIndex);
				//Contracting unique media name from media 
				Uri mediaUri=Uri.parse(mediaUrl);
				String name=mediaUri.getLastPathSegment();
				Log.i(TAG,"#### getAttachmentsMediaNameByMessageId name="+name);
				ret.add(name);
			}
		} catch (Exception e) {
			Log.e(TAG,"getAttachmentsIdsMyMessageId exception="+e.getMessage(),e);
		} finally {			
			if (c!=null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}

	/**
	 * Works like getAllAttachmentUrls but returns whole rows. It only checks that media is not
	 * null and never touches the file system.
	 */
	public ArrayList<AttachmentInfo> getAttachmentsInfoByMessageId(long messageId) throws UInboxException {
		ArrayList<AttachmentInfo> allAttachmentUrls = new ArrayList<AttachmentInfo>();
		Cursor c = null;
		try {
			c = getAllAttachments(messageId);

			if (c.moveToFirst()) {
				do {
					AttachmentInfo attachmentInfo = new AttachmentInfo();
					attachmentInfo.mediaUri = c.getString(c.getColumnIndex(KEY_MEDIA));
					attachmentInfo.mimeType= c.getString(c.getColumnIndex(KEY_MIMETYPE));
					attachmentInfo.id= c.getLong(c.getColumnIndex(KEY_ID));
					attachmentInfo.messageId= c.getLong(c.getColumnIndex(KEY_MESSAGE_ID));
					attachmentInfo.nativeId= c.getLong(c.getColumnIndex(KEY_NATIVE_ID));
					attachmentInfo.attachmentType = c.getInt(c.getColumnIndex(KEY_ATTACHMENT_TYPE));

					if (attachmentInfo.mediaUri == null) {
						throw new UInboxException("Invalid attachment for message id " + messageId);
					}
					allAttachmentUrls.add(attachmentInfo);
				} while (c.moveToNext());
			}
		}
		finally {
			if (c!=null) {
				c.close();
				c = null;
			}
		}
		return allAttachmentUrls;
	}

	/**
	 * Reads any single named column. getColumnIndexOrThrow throws IllegalArgumentException for a
	 * column missing from PROJECTION_NOT_RICH, such as the thumbnail. With fileValidate set, each
	 * value is also checked as a file path with validateMediaUrl.
	 */
	public ArrayList<String> getAllAttachmentsColumns(long messageId, String column, boolean fileValidate) throws UInboxException {
		ArrayList<String> allAttachmentUrls = new ArrayList<String>();
		Cursor c = null;
		try {
			c = getAllAttachments(messageId);        

			if (c.moveToFirst()) {
				do {
					String attachmentColumnsData = c.getString(c.getColumnIndexOrThrow(column));

					if (attachmentColumnsData==null) {
						throw new UInboxException("Invalid attachment for message id " + messageId);
					}
					else if (fileValidate && !validateMediaUrl(attachmentColumnsData))  {
						throw new UInboxException("Invalid attachment file " + attachmentColumnsData + " for message id " + messageId);
					}
					allAttachmentUrls.add(attachmentColumnsData);
				} while (c.moveToNext());
			}
		}
		finally {
			if (c!=null) {
				c.close();
				c = null;
			}
		}
		return allAttachmentUrls;
	}

	/**
	 * A path is valid only when it names an existing regular file of at least one byte. A null
	 * path, or a SecurityException from the checks, gives false.
	 */
	public boolean validateMediaUrl(String mediaUrl) {
		boolean isValid = false;
		Log.i(TAG,"validateMediaUrl mediaUrl="+mediaUrl);
		if (mediaUrl != null) { 
			try {
				File f = new File(mediaUrl);
				Log.i(TAG,"exists="+f.exists());
				Log.i(TAG,"isFile="+f.isFile());
				Log.i(TAG,"length="+f.length());
				isValid =  (f.exists() && f.isFile() && f.length() > 0);
			}
			catch (SecurityException e2) {
				Log.e(TAG,"validateMediaUrl exception="+e2.getMessage(),e2);
			} 
		}
		return isValid;
	}

	/**
	 * The caller owns the returned cursor and must close it. An unknown message id gives an empty
	 * cursor; only a null query result turns into UInboxException.
	 */
	public Cursor getAllAttachments(long messageId) throws UInboxException {
		Cursor c = mDb.query(DATABASE_TABLE, PROJECTION_NOT_RICH, KEY_MESSAGE_ID + "= ? ", new String[] {"" + messageId}, null, null, null);
		if (c == null) {
			throw new UInboxException("Invalid message id " + messageId);
		}
		return c;
	}

	public Cursor getRichAttachmentsCursor(long messageId) throws UInboxException {
		// Same query as getAllAttachments but with every column, thumbnail included.
		Cursor c = mDb.query(DATABASE_TABLE, null, KEY_MESSAGE_ID + "= ? ", new String[] {"" + messageId}, null, null, null);
		if (c == null) {
			throw new UInboxException("Invalid message id " + messageId);
		}
		return c;
	}

	/**
	 * 	File name is in the following format:
	 * 	<prefix><message id>_<suffix>.<ext>
	 * @param prefix - the file name prefix to strip
	 * @param path - the file name
	 * @return - the extracted message id if possible, -1 otherwise 
	 */
	private long getMessageIdFromPath(String prefix,String path) {
		// The prefix is removed first, then the text before the next underscore is parsed, so
		// "inbox_42__draft_5.jpg" gives 42. A name with no underscore gives -1. A non-numeric part
		// makes Long.valueOf throw NumberFormatException, which both filters catch and treat as
		// not accepted.
		String refinedFileNameString = path.replaceFirst(prefix, "");

		int indexOfUnderscore = refinedFileNameString.indexOf(STR_UNDERSCORE);
		return (indexOfUnderscore == -1 ? -1 : Long.valueOf(refinedFileNameString.substring(0, indexOfUnderscore)));
	}

	/**
	 * Deletes all attachments that are not in the specified messages.
	 * @param messagesIdsToPreserve
	 * @param cretedBefore
	 */
	public void deleteAllAttachmentExcluding(long[] messagesIdsToPreserve, long cretedBefore) {
		// Passing true removes rows and files of every message not in the list. A null or empty
		// list removes every row.
		deleteMessagesAttachments(messagesIdsToPreserve, true, cretedBefore);
	}

	public void deleteMessagesAttachmentsByMessagesIDs(long[] messagesIds, long cretedBefore) {
		// Passing false removes rows and files only of the listed messages. A null or empty list
		// removes no rows and no files.
		deleteMessagesAttachments(messagesIds, false, cretedBefore);
	}

	/**
	 * Used only for log text: {3, 7} gives "3 7 ".
	 */
	public static String getString(long[] longs) {
		StringBuilder buf = new StringBuilder();
		for (long l : longs) {
			buf.append(l).append(" ");
		}
		return buf.toString();
	}

	public void copyAttachmentsRows(long messageId, ArrayList<Long> attachmentsIds) {
		// Replaces the message's attachment rows with fresh copies of the listed rows, inserted in
		// list order under new ids. Each copy keeps the source row's message_id, thumbnail
		// included, while the cleanup delete only touches rows whose message_id is messageId.
		// Files on disk are not touched.
		if (attachmentsIds != null && !attachmentsIds.isEmpty()) {
			Log.i(TAG, "copyAttachmentsRows messageId=" + messageId + " attachmentsIds size=" + attachmentsIds.size());
			StringBuilder columnsStr = new StringBuilder()
			.append(KEY_MESSAGE_ID).append(", ")
			.append(KEY_NATIVE_ID).append(", ")
			.append(KEY_MEDIA).append(", ")
			.append(KEY_MIMETYPE).append(", ")
			.append(KEY_ATTACHMENT_TYPE).append(", ")
			.append(KEY_FILENAME).append(", ")
			.append(KEY_THUMBNAIL);
			String insert = new StringBuilder()
			.append("insert into ").append(DATABASE_TABLE).append(" (").append(columnsStr).append(" ) ")
			.append("select ").append(columnsStr).append(" from ").append(DATABASE_TABLE).append(" where ").append(KEY_ID).append("=?").toString();
			// maxVal is the largest id in the table before copying. Because every copy's id
			// exceeds maxVal, this delete removes all of the message's older rows, including the
			// sources, and leaves the new copies.
			StringBuffer where = new StringBuffer(KEY_ID).append("<=? AND ").append(KEY_MESSAGE_ID).append("=?");

			// Example: the table's largest id is 10 and rows 4 and 6 of message 2 are copied. The
			// copies get ids 11 and 12, and the delete then removes every row of message 2 with an
			// id up to 10.
			long maxVal = 0;
			// Insert and delete run in one transaction. An exception is logged and skips
			// setTransactionSuccessful, so endTransaction rolls back every step and the old rows
			// remain.
			try {
				mDb.beginTransaction();
				maxVal = DatabaseUtils.longForQuery(mDb, "select max(" + KEY_ID + ") from " + DATABASE_TABLE, null);
				for (int i=0;i<attachmentsIds.size();i++) {
					long id = attachmentsIds.get(i);
					String[] args = new String[]{String.valueOf(id)};
					mDb.execSQL(insert, args);
					// Math.max keeps maxVal at least as large as every source id, even though the
					// query above already covered them.
					maxVal = Math.max(maxVal, id);
					Log.i(TAG, "copyAttachmentsRows attachmentsIds[i]=" + id + " maxVal=" + maxVal);
				}
				int deleteCount = mDb.delete(DATABASE_TABLE, where.toString(), new String[]{String.valueOf(maxVal),String.valueOf(messageId) });
				Log.i(TAG, "copyAttachmentsRows deleteCount=" + deleteCount + " where=" + where.toString() + " maxVal=" + maxVal);
				mDb.setTransactionSuccessful();
			}
			catch (Exception e) {
				Log.e(TAG, "copyAttachmentsRows Exception: " + e.getMessage(), e);
			} finally {
				mDb.endTransaction();
			}

		}
		else {
			// With no rows to keep, every row of the message is deleted directly.
			int deleteCount = mDb.delete(DATABASE_TABLE, WHERE_MESSAGE_ID, new String[]{String.valueOf(messageId)});
			Log.i(TAG, "delete all AttachmentsRows by messageId deleteCount=" + deleteCount);
		}
	}

	/**
	 * Deletes the message attachment files that are no longer referenced by its attachment rows.
	 * @param messageId
	 */
	public void deleteUnusedMessageAttachments(long messageId) {
		Log.i(TAG,"deleteUnusedMessageAttachments messageId="+messageId);
		// Negative ids are ignored. Otherwise the method deletes this message's files, in both
		// storage folders, whose names are not among the names of its current rows. The -1 passes
		// no age limit to deletAttachmentFiles.
		if (messageId >=0 ) {
			ArrayList<String> attachmentsFileNames = getAttachmentsMediaNameByMessageId(messageId);
			FileFilter fileFilter = new AttachmentNamesFileFilter(INBOX_FILE_PREFIX_FILE, messageId, attachmentsFileNames);
			deletAttachmentFiles(fileFilter, -1);
		}

	}

	/*
	 * Delete messages attachments by messagesIDs.
	 * @param messagesIDs	
	 * 		if not excluding -> the list of the messages to delete
	 * 		if excluding -> all messages attachments which are not in the list of messages
	 * @param isToExcludeMessagesIdsFromDelete the way of work
	 * @param cretedBefore 
	 * 		if positive, only external storage files modified before cretedBefore will be deleted 
	 */
	private void deleteMessagesAttachments(final long[] messagesIDs, boolean isToExcludeMessagesIdsFromDelete, long cretedBefore) {
		if (messagesIDs!=null && messagesIDs.length!=0) {
			Log.i(TAG, "Start deleteMessageAttachments by Ids : " + 
					"isToExcludeMessagesIdsFromDelete=" + isToExcludeMessagesIdsFromDelete + 
					" cretedBefore=" + cretedBefore + 
					" messagesIDs=" + getString(messagesIDs));

			StringBuilder whereText = new StringBuilder(Utils.getStringBuilderInitialCapacity(messagesIDs))
			.append(KEY_MESSAGE_ID).append(isToExcludeMessagesIdsFromDelete ? " not" : "").append(" in (");

			for (long id : messagesIDs) {
				whereText.append(id).append(",");
			}
			whereText.deleteCharAt(whereText.length()-1);
			whereText.append(")");
			Log.e(TAG, "delete WHERE=" + whereText.toString());
			mDb.delete(DATABASE_TABLE, whereText.toString(), null);
		}
		else {
			Log.i(TAG, "Start deleteMessageAttachments by Ids : " + 
					"isToExcludeMessagesIdsFromDelete=" + isToExcludeMessagesIdsFromDelete + 
					" cretedBefore=" + cretedBefore + 
					" messagesIDs= null");
			// With no ids, only the excluding mode clears the whole table. The other mode deletes
			// no rows, and its file pass below then accepts nothing.
			if (isToExcludeMessagesIdsFromDelete) {
				mDb.delete(DATABASE_TABLE, null, null);
			}
		}
		// The file pass runs after the rows are deleted, whichever branch ran above.
		FileFilter fileFilter = new AttachmentsFileFilter(INBOX_FILE_PREFIX_FILE, messagesIDs, isToExcludeMessagesIdsFromDelete);
		deletAttachmentFiles(fileFilter, cretedBefore);
	}

	/**
	 * Deletes accepted files first from the folder on external storage, when that storage is
	 * mounted, and then from the app's private files directory. A failed delete is logged and the
	 * loop continues with the next file.
	 */
	private void deletAttachmentFiles(FileFilter fileFilter, long cretedBefore) {
		
		Log.i("#### deleteMessageAttachments cretedBefore=" + cretedBefore);
		
		// Remove files from external storage
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.i("#### deleteMessageAttachments ");
			File destinationDir = Environment.getExternalStorageDirectory();
			File directory = new File(destinationDir, "Encore/");
			Log.i("#### deleteMessageAttachments encoreAttachmentsDirectory.exists=" + directory.exists());
			if (directory.exists()) {
				File[] attachmentFileNames = directory.listFiles(fileFilter);
				if (attachmentFileNames != null) {
					Log.i("#### deleteMessageAttachments attachmentFileNames length=" + attachmentFileNames.length);
					for (int i=0;i<attachmentFileNames.length;i++) {
						Log.i("#### deleteMessageAttachments position=" + i);
						// The age check applies only to the external folder. When cretedBefore is
						// positive, files modified later are kept; 0 or -1 turns the check off.
						if (cretedBefore > 0) {
							long lastModified = attachmentFileNames[i].lastModified();
							Log.i("deleteMessageAttachments ", "modified=" + lastModified);
							// lastModified returns 0 when the time is unknown, so such files are
							// still deleted.
							if (lastModified > 0 && lastModified > cretedBefore) {
								Log.i("deleteMessageAttachments ", " attachment file name : " + attachmentFileNames[i].getName() + " was created after delete zombie process was started.");
							    continue;
							}
						}
						boolean succeeded = attachmentFileNames[i].delete();
						if (!succeeded) {
							Log.e("deleteMessageAttachments ", "couldn't delete attachment file named: " + attachmentFileNames[i].getName() + " from SD card");
						} 
						else {
							Log.i("deleteMessageAttachments ", " attachment file name : " + attachmentFileNames[i].getName() + " was deleted");
						}
					}
				}
			}
		}
		else {
			Log.e(TAG, "#### external storage state is not media mounted");
		}

		// There is no age check in the private directory; every file the filter accepts is
		// deleted.
		String messageAttachmentsPaths = EncoreApplication.getContext().getFilesDir().getAbsolutePath();					
		File destinationDir = new File(messageAttachmentsPaths);
		Log.e(TAG, "#### messageAttachmentsDirectory.exists=" + destinationDir.exists());		
		if (destinationDir.exists()) {				
			File[] attachmentFileNames = destinationDir.listFiles(fileFilter);
			if (attachmentFileNames != null) {
				Log.i("#### deleteMessageAttachments directory exists for the message in the device attachmentFileNames.length=" + attachmentFileNames.length);
				for (int i=0;i<attachmentFileNames.length;i++) {
					boolean succeeded = attachmentFileNames[i].delete();	
					if (!succeeded) {
						Log.e("deleteMessageAttachments()", "couldn't delete attachment file named: " + attachmentFileNames[i].getName() + " from device");
					}
					else {
						Log.e("deleteMessageAttachments()", "DELETE attachment file named: " + attachmentFileNames[i].getName() + " from device");
					}
				}		
			}
		}
	}

	/**
	 * Accepts attachment files whose message id is in the given ids, or, when excluding, is not.  
	 */
	private class AttachmentsFileFilter implements FileFilter {
		String  _filterPrefix;
		HashSet<Long> _msgIds;
		boolean _isToExcludeMessagesIdsFromDelete;

		public AttachmentsFileFilter(String filterPrefix, long[] msgIds, boolean isToExcludeMessagesIdsFromDelete) {
			_isToExcludeMessagesIdsFromDelete = isToExcludeMessagesIdsFromDelete;
			_filterPrefix = filterPrefix;
			// A null array gives an empty set. In excluding mode this accepts every inbox file; in
			// the other mode it accepts none.
			_msgIds = new HashSet<Long>(msgIds == null ? 0 : msgIds.length);
			if (msgIds != null) {
				for (long id:msgIds){
					_msgIds.add(id);
				}
			}
		}

		@Override
		public boolean accept(File pathname) {
			boolean accept=false;
			Log.i(TAG,"AttachmentsFileFilter.accept - pathname: "+pathname);
			try {
				String path = pathname.getName();
				long msgId = getMessageIdFromPath(_filterPrefix, path ) ;
				// Names that don't parse to an id are never accepted in either mode, so other
				// files in these folders survive.
				if (msgId < 0) return accept;

				accept = _msgIds.contains(msgId);	
				accept = _isToExcludeMessagesIdsFromDelete ? !accept : accept;
				Log.i(TAG,"AttachmentsFileFilter.accept - pathname: "+pathname+ " return " + accept);	
			} catch (Exception e) {
				Log.e(TAG,e);
			}
			return accept;
		}
	}

	/**
	 * Accepts only files of one message whose exact names are absent from the given list. With an
	 * empty list, every file of that message is accepted. The id is parsed in full, so message 4
	 * does not match "inbox_42__...".
	 */
	private class AttachmentNamesFileFilter implements FileFilter {
		String  _filterPrefix;
		long _messageId;
		ArrayList<String>	_attachmentsNames;

		public AttachmentNamesFileFilter(String filterPrefix, long messageId, ArrayList<String> attachmentsNames) {
			_filterPrefix = filterPrefix;
			_messageId = messageId;
			_attachmentsNames = attachmentsNames;
		}

		@Override
		public boolean accept(File pathname) {
			boolean accept=false;
			Log.i(TAG,"AttachmentNamesFileFilter.accept - pathname: "+pathname);
			try {
				String path = pathname.getName();
				long extractedId = getMessageIdFromPath(_filterPrefix, path) ;
				if (extractedId < 0) return accept;

				// contains compares whole file names, which matches because
				// getAttachmentsMediaNameByMessageId collects last path segments.
				accept = _messageId == extractedId && !_attachmentsNames.contains(path);	
				Log.i(TAG,"AttachmentNamesFileFilter.accept - pathname: "+pathname+ " accept=" + accept);
			} catch (Exception e) {
				Log.e(TAG,"AttachmentNamesFileFilter.accept ",e.getMessage(),e);
			}
			return accept;
		}
	}

	/**
	 * Returns the message's row count, or 0 when the query fails with UInboxException.
	 */
	public long getAttachmentCount(long messageId) {
		long count=0;
		Cursor c = null;
		try {
			c = getAllAttachments(messageId);        
			if (c.moveToFirst()) {
				count=c.getCount();			
			}
		}catch (UInboxException e) {

		}  finally {
			if (c!=null) {
				c.close();
				c = null;
			}		
		}
		return count;			
	}

	/**
	 * Copies the stream into a file named localFilename and returns its absolute path.
	 * Utils.getEncoreFolder gets the is.available() estimate; when it returns null, the file goes
	 * to the private files directory through openFileOutput. Both the wrapper and the original
	 * stream are closed in finally, so callers must not reuse the stream. An IOException is
	 * wrapped in UInboxException.
	 */
	public String saveAttachmentToLocal(Context context, String localFilename, InputStream is) throws UInboxException {

		String name=null;
		FlushedInputStream flushedIn = null;
		FileOutputStream out = null;
		try {
			flushedIn = new FlushedInputStream(is);
			try {
				File encoreFolder = Utils.getEncoreFolder(is.available());
				if (null==encoreFolder) {
					//store on internal storage
					name = new StringBuffer(context.getFilesDir().getAbsolutePath()).append(File.separator).append(localFilename).toString();
					out = context.openFileOutput(localFilename, 0);// Context.MODE_PRIVATE = 0	        
				}
				else {
					// The .nomedia file is created once per folder. The three notifier objects for
					// image, audio and video types are constructed only when that file first
					// appears.
					File nomedia = new File(encoreFolder + "/.nomedia");				
					if(!nomedia.exists()) 			
					{ 			
						nomedia.createNewFile();

						new MediaScannerNotifier(EncoreApplication.getContext(), encoreFolder.getPath(),"image/*");        
						new MediaScannerNotifier(EncoreApplication.getContext(), encoreFolder.getPath(), "audio/*"); 
						new MediaScannerNotifier(EncoreApplication.getContext(), encoreFolder.getPath(), "video/*"); 
					}

					File file = new File(encoreFolder, localFilename);
					file.createNewFile();

					out = new FileOutputStream(file);
					name = file.getAbsolutePath();
				}
				
				byte[] buf = new byte[2048];
				int len;

				// Copies in 2 KB chunks until read returns -1, or 0, at the end of the data.
				while ((len = flushedIn.read(buf)) > 0)	{
					out.write(buf, 0, len);
				}
				out.flush();
				Log.i(TAG,"saveAttachmentToLocal  name="+name);
			} catch (IOException e) {
				throw new UInboxException(e);
			}
		} finally {
			if (flushedIn!=null) {
				try {
					flushedIn.close();
					flushedIn=null;
				} catch (IOException e) {
					Log.e(e);
				}
			}
			try {
				if (out!=null) {
					out.close();
					out=null;
				}
				if (is!=null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {				
				Log.e(e);
			}
		}
		return name;
	}

	/**
	 * Chains generateLocalAttachmentFileName and findOrCreateAttachment with id -1, so a new row
	 * is always inserted. The StringBuilder lets generateAttachmentFilename replace a mime type it
	 * had to infer from the file name, and the row stores that corrected value.
	 */
	public long createAttachment(Context context, InputStream attachmentStream, long messageId, long nativeId,String mimetype, int attachmentType,String filename) throws UInboxException {
		Log.i(TAG, "createAttachment. Creating attachment for  message : "  + messageId + " filename=" + filename + " mimetype=" + mimetype);
		StringBuilder mutableMimeTypeStringBuilder = new StringBuilder(mimetype);
		String mediaUrl = generateLocalAttachmentFileName(context, attachmentStream, messageId, filename, mutableMimeTypeStringBuilder);
		return findOrCreateAttachment(-1, messageId, nativeId,mediaUrl,mutableMimeTypeStringBuilder.toString() , attachmentType, filename);
	}

	public String generateLocalAttachmentFileName(Context context,
			InputStream attachmentStream, long messageId, String filename,
			StringBuilder mutableMimeTypeStringBuilder) throws UInboxException {
		Log.i(TAG,"generateLocalAttachmentFileName messageId="+messageId+" filename="+filename+" mutableMimeType="+mutableMimeTypeStringBuilder);
		// The name is built first, because saveAttachmentToLocal writes to exactly that name and
		// returns its full path for the row.
		String localFilename = generateAttachmentFilename(messageId, mutableMimeTypeStringBuilder, filename);
		Log.i(TAG,"localFilename="+localFilename);
		String mediaUrl = saveAttachmentToLocal(context,localFilename,attachmentStream);
		Log.i(TAG,"mediaUrl="+mediaUrl);
		if (mediaUrl == null)
			throw new UInboxException("Failed to save attaached to file " + filename) ;
		return mediaUrl;
	}

	/**
	 * Builds "inbox_<messageId>__draft_<currentTimeMillis>.<ext>", so message 42 with suffix jpg
	 * gives "inbox_42__draft_123.jpg", from which the filters later read 42. Ids of zero or less
	 * are rejected.
	 */
	public String generateAttachmentFilename(long messageId,StringBuilder mimetype,String filename) throws UInboxException {
		if (messageId <=0 ) {
			throw new UInboxException("Invalid messageId in AttachmentsTable.findOrCreateAttachment()");
		}
		if (mimetype == null ) {
			throw new UInboxException("Missing null mediaUrl in AttachmentsTable.findOrCreateAttachment()");
		}
		String fileSuffixExtension=MetaSwitchSettings.convertMimeTypeTosuffix(mimetype.toString());

		// When the mime type has no known suffix, the text after the last dot of the given name is
		// used: "photo.JPG" gives "JPG". With no dot, lastIndexOf gives -1, so the whole name is
		// used.
		if (null == fileSuffixExtension && filename != null) {
			// take the suffix from the filename of the message
			int filenameSuffixIndexFileExt = filename.lastIndexOf(".");
			if (filenameSuffixIndexFileExt < filename.length()){
				fileSuffixExtension = filename.substring(filenameSuffixIndexFileExt + 1);
				String mimeType = MetaSwitchSettings.convertSuffixToMimeType(fileSuffixExtension);
				if (null == mimeType) {
					// check if filename . is needed with the extension
					mimeType = MetaSwitchSettings.convertSuffixToMimeType("." + fileSuffixExtension);
				}
				// When the suffix maps back to a mime type, with or without a leading dot, the
				// caller's builder is overwritten with that type.
				if (null != mimeType){
					mimetype.delete(0, mimetype.length());
					mimetype.append(mimeType);
				}
			}
		}
		String localFilename =new StringBuffer(INBOX_FILE_PREFIX_FILE).append(messageId)
				.append(STR_UNDERSCORE)
				.append(STR_UNDERSCORE)
				.append(DRAFT).append(System.currentTimeMillis())
				.append(".").append(fileSuffixExtension)
				.toString();
		return localFilename;
	}

	/**
	 * Inserts a row for a file that already exists at mediaUrl; no data is copied.
	 */
	public long createAttachment(Context context, long messageId, long nativeId, String mimeType,int attachmentType, String filename, String mediaUrl) throws UInboxException {
		Log.i(TAG,"createAttachment. Creating attachment for  message : "  + messageId);
		if (messageId <=0 ) {
			throw new UInboxException("Invalid messageId in AttachmentsTable.findOrCreateAttachment()");
		}

		if (mimeType == null ) {
			throw new UInboxException("Missing null mediaUrl in AttachmentsTable.findOrCreateAttachment()");
		}

		return findOrCreateAttachment(-1, messageId, nativeId,mediaUrl,mimeType  , attachmentType, filename);
	}

	/**
	 * Updates the row with the given id when id > 0 and throws unless exactly one row changed;
	 * otherwise it inserts a row and returns the new id. A leading slash is stripped from
	 * filename. native_id is written only when positive, so inserts keep the default -1 and
	 * updates leave the stored value unchanged.
	 */
	public long findOrCreateAttachment(long id, long messageId, long nativeId,String mediaUrl,String mimetype, int attachmentType,String filename) throws UInboxException {		
		if (!TextUtils.isEmpty(filename)&&filename.startsWith("/")) {
			filename=filename.substring(1);
		}

		Log.i(TAG,"findOrCreateAttachment. Creating attachment for  message : "  + messageId + " mediaUrl=" + mediaUrl + " filename=" + filename);
		long res;
		if (messageId <=0 ) {
			throw new UInboxException("Invalid messageId in AttachmentsTable.findOrCreateAttachment()");
		}
		if (mediaUrl == null ) {
			throw new UInboxException("Missing null mediaUrl in AttachmentsTable.findOrCreateAttachment()");
		}
		if (mimetype == null ) {
			throw new UInboxException("Missing null mediaUrl in AttachmentsTable.findOrCreateAttachment()");
		}
		// Only 900 and 901 pass, since the native-storage code equals the draft code.
		if ((attachmentType != TYPE_ATTACHMENT_METASWITCH) && (attachmentType != TYPE_ATTACHMENT_DRAFT) && (attachmentType != TYPE_ATTACHMENT_NATIVE_MMS_STORAGE)) {
			throw new UInboxException("Invalid attachment Type "  + attachmentType);
		}

		ContentValues initialValues = new ContentValues();
		if (id > 0) {
			initialValues.put(KEY_ID, id);
		}
		initialValues.put(KEY_MESSAGE_ID, messageId);
		if (nativeId > 0) {
			initialValues.put(KEY_NATIVE_ID, nativeId);
		}
		initialValues.put(KEY_ATTACHMENT_TYPE, attachmentType);	
		initialValues.put(KEY_MEDIA, mediaUrl);			
		initialValues.put(KEY_MIMETYPE, mimetype);
		initialValues.put(KEY_FILENAME, filename);

		if (id>0) {
			int count = mDb.update(AttachmentsTable.DATABASE_TABLE, initialValues, AttachmentsTable.KEY_ID + " = "  + id, null);	
			if (count!=1) {
				throw new UInboxException("Update failed for attachment id "  + id);
			}
			res=id;
			Log.i(TAG,"findOrCreateAttachment. Find Attachment id="+res );
		}
		else {
			res = mDb.insert(AttachmentsTable.DATABASE_TABLE, null, initialValues); 

			// insert returns -1 on failure, and any non-positive result is treated as failure.
			if (res<=0) res = -1 ;
			if (res<=0) {
				throw new UInboxException("Failed to create attachment: " + initialValues);
			}
			Log.i(TAG,"findOrCreateAttachment. Create new Attachment id="+res);
		}
		return res;
	}

	public Cursor getAttachmentById(long id) {
		// The caller owns the cursor. It has every column and is empty for an unknown id.
		return mDb.query(DATABASE_TABLE, null, KEY_ID + "= ? ", new String[] {""+id}, null, null, null);			
	}


	/**
	 * Changes the media URI of the attachment.
	 * @param attachmentId
	 * @param newUri - the new media URI of the attachment. 
	 * @return the number of updated rows
	 */
	public int replaceAttachmentUri(long attachmentId, String newUri) {
		// Returns 0 when no row has the id. The file at the old path is neither moved nor deleted.
		ContentValues cv = new ContentValues();
		cv.put(AttachmentsTable.KEY_MEDIA, newUri);
		return mDb.update(DATABASE_TABLE, cv, KEY_ID + "= ?", new String[]{String.valueOf(attachmentId)});
	}

	/**
	 * This is the only place that writes thumbnails. copyAttachmentsRows carries them over to the
	 * copies, but the listing projection never reads them.
	 */
	public int updateAttachmentThumbnail(long attachmentId, byte[] thumbImageByteArray) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_THUMBNAIL, thumbImageByteArray);
		return mDb.update(DATABASE_TABLE, cv, KEY_ID + "= ?", new String[]{String.valueOf(attachmentId)});
	}

	/*
	 * A helper class.
	 * A filter stream that handles skip() not skipping all the bytes.
	 */
	private static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}
		@Override
		public long skip(long n) throws IOException {
			// Some streams return 0 from skip before the end of the data. In that case the loop
			// reads one byte instead, so skipping continues until n bytes are passed or end of
			// file stops it early. For example, if the inner stream skips 4 bytes of 10 and then
			// returns 0, the next pass reads one byte and the loop goes on.
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int bytesRead = this.read();
					if (bytesRead < 0) {
						break;  // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}	
}
