/*
 * Singleton that removes messages and threads from the local store, the device's native SMS, MMS
 * and call-log stores, and the server. Thread deletion builds SQL where clauses by hand for the
 * thread-filter, thread and message tables, then resyncs the affected threads. Message deletion
 * marks rows deleted through MBox and requests an upload to the server. Server-requested deletion
 * pages through matching messages in batches of 200, deleting each batch from native storage,
 * attachments and the local DB, then removes empty threads.
 */
package com.att.uinbox.syncmanager;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.ThreadFilterTable;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.protocol.MetaswitchUtils;
import com.att.uinbox.protocol.NativeUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The type Delete manager.
 */
public enum DeleteManager {
	/**
	 * Sole instance; both mark-as-deleted methods synchronize on it, so they never run at the same
	 * time.
	 */
	INSTANCE;
	
	private static final String TAG = "DeleteManager";
	
	/**
	 * Method markMessagesAsDeleted.
	 * @param iDsToDelete ArrayList<Long>
	 * @param deleteFavoriteMessages boolean 
	 * @return boolean
	 */
	public synchronized boolean markMessagesAsDeleted(ArrayList<Long> iDsToDelete, boolean deleteFavoriteMessages) {
		// Returns false only for a null or empty list; any other list that is handled gives true,
		// even if no rows changed. When rows change, it requests an upload and then resyncs each
		// affected thread.
		Log.infoWithTrace("markMessagesAsDeleted");
		int updatedRows = 0;
		Log.v(TAG, "DeleteMessages. messages to delete : " + iDsToDelete);
		boolean result = false;
		if (iDsToDelete != null && ! (iDsToDelete.isEmpty())) {
			try {
				Log.v(TAG, "DeleteMessages. going to mark messages as deleted : " + iDsToDelete);
				// A UInboxException is logged and leaves updatedRows at 0, which skips the upload
				// and the thread resync.
				updatedRows += MBox.getInstance().markMessagesAsDeleted(iDsToDelete, deleteFavoriteMessages);
			}
			catch (UInboxException e) {
				Log.e(TAG, e);
			}
			Log.i(TAG, "DeleteMessages. " + updatedRows + " rows updated.");
			if(updatedRows > 0) {
				Log.i(TAG, "Messages were mark as deleted, Invoke upload sync with server");
				EventsHelper.uploadDeviceDataToMetaswitch();
				// Collects distinct thread ids and skips any lookup result of 0 or less; messages
				// 5, 6, 7 in threads 3, 3, 9 give [3, 9].
				ArrayList<Long> threadsToUpdate = new ArrayList<Long>();
				for(Long messageId : iDsToDelete) {
					long threadId = MBox.getInstance().getThreadIdByMessageId(messageId);
					if(threadId > 0 && !threadsToUpdate.contains(threadId)) {
						threadsToUpdate.add(threadId);
					}
				}
				for(Long threadId:threadsToUpdate) {
					// Each thread is resynced alone in a one-element list, and its draft flag is
					// recomputed after that resync.
					ArrayList<Long> changedThreads = new ArrayList<Long>(Arrays.asList(threadId));
					MBox.getInstance().bulkThreadResync(changedThreads);
					MBox.getInstance().getThreadsDB().updateIsDraftExistForThread(threadId);
				}
			}
			
			result = true;
		} else {
			Log.v(TAG, "DeleteMessages. WARNING. msgIDs To Delete = null - nothing to delete");
		}
		return result;
	}
	
	/**
	 * @param tiDsToDelete ids of the threads to delete, ignored when isClearAll is set
	 * @param deleteFavoriteMessages whether to delete favorited messages
	 * @param isClearAll if should clean all threads instead of only the given ones
	 * @param uploadToMetaswitch whether should sync immediately with metaswitch
	 * @return boolean
	 */
	public synchronized boolean markThreadsAsDeleted(ArrayList<Long> tiDsToDelete, boolean deleteFavoriteMessages, boolean isClearAll, boolean uploadToMetaswitch) {
	
		// Always returns true. Filter-table deletes are not counted, so only thread and message
		// row changes, together with uploadToMetaswitch, decide whether the upload runs; with
		// isClearAll the helpers ignore the id list.
		int updatedRows = 0;
		
		Log.v(TAG, "markThreadsAsDeleted. Threads to delete : " + tiDsToDelete);

		 
		Log.v(TAG, "markThreadsAsDeleted. going to mark threads as deleted : " + tiDsToDelete + 
				". Also delete thread from Thread rable and from ThreadFilterTable");

		
		// 1. delete from ThreadFilterTable 
		deleteThreadsFromThreadFilterTable(tiDsToDelete, deleteFavoriteMessages, isClearAll);
		
		// 2. delete from Thread table 
		updatedRows += deleteThreadsFromThreadTable(tiDsToDelete, deleteFavoriteMessages, isClearAll);
		
		// 3. update the messageStatus in the Messages
		updatedRows += updateMessagesFromMessageTable(tiDsToDelete, deleteFavoriteMessages, isClearAll);
		
		Log.i(TAG, "markThreadsAsDeleted, " + updatedRows + " rows updated.");
		
		if(updatedRows > 0) {
			if(uploadToMetaswitch) {
				Log.i(TAG, "markThreadsAsDeleted, Messages were mark as deleted, Invoke upload sync with server");
				EventsHelper.uploadDeviceDataToMetaswitch();
			}
		}
    
		// Resync the relevant threads
	    // If it is ClearAll we need to resync all threads
		if (isClearAll) {
			ThreadFilterTable filterDB = MBox.getInstance().getThreadFilterDB();
			// The ids are read from the filter table after step 1 has already deleted from it, so
			// they reflect the rows left there.
			ArrayList<Long> changedThreadsIDs = filterDB.getThreadIDs();
			MBox.getInstance().bulkThreadResync(changedThreadsIDs);
		} else {
			MBox.getInstance().bulkThreadResync(tiDsToDelete);
		}
		
		return true;
	}
	
	/**
	 * A null or empty builder counts as success without contacting the server; otherwise the
	 * request's result is returned, or false if it throws.
	 */
	public boolean deleteMessagesFromServer(StringBuilder messageIds) {
		boolean result = false;
		Log.i(TAG, "Start deleteMessagesFromServer : " + messageIds);
		try {
			if(messageIds == null || messageIds.length() == 0) {
				result = true;
			} else {
				result = MetaswitchUtils.sendDeleteRequest(messageIds);
			}
		} catch(Exception ex) {
			Log.e(TAG, ex);
		}
		return result;
	}

	/**
	 * Delete messages from all repositories
	 * @param arrids
	 */
	public void deleteMessagesByServerRequest(ArrayList<Long> arrids) {
		// findMessages fills these builders with native ids per type; they are emptied after each
		// batch so ids never carry into the next page.
		StringBuilder smsIds = new StringBuilder();
		StringBuilder mmsIds = new StringBuilder();
		StringBuilder callLogIds = new StringBuilder();
		StringBuilder backEndIds = new StringBuilder();

		long[] ids = null;
		int offset = 0;
		do {
			// Taken afresh for each batch, before its query, and passed to both deletes of that
			// batch.
			long creationTime = System.currentTimeMillis();
			// Fetches at most 200 matches from offset; the loop continues only while a full 200
			// comes back, so results of 200, 200, then 50 run three batches and stop, and a null
			// result ends it at once.
			ids = MBox.getInstance().findMessages(arrids, smsIds, mmsIds, callLogIds, backEndIds, 200, offset);
			if (ids != null) {
				deleteMessagesFromNative(smsIds.toString(), mmsIds.toString(), callLogIds.toString());
				MBox.getInstance().deleteMessagesdAttachments(ids, creationTime);
				deleteMessagesFromEncoreDB(ids, creationTime);
				offset += ids.length;
				smsIds.delete(0, smsIds.length());
				mmsIds.delete(0, mmsIds.length());
				callLogIds.delete(0, callLogIds.length());
				backEndIds.delete(0, backEndIds.length());
			}
		} while (ids != null && ids.length == 200);
		// Runs once after every batch, so threads emptied by any batch are removed.
		MBox.getInstance().deleteEmptyThreads();
	}

	/**
	 * Delete messages from Android DB
	 * @param smsIds
	 * @param mmsIds
	 * @param callLogIds
	 */
	public void deleteMessagesFromNative(String smsIds, String mmsIds, String callLogIds) {
		// Each string is a comma-separated id list for one type, and an empty or null one skips
		// that type. res starts false, only the SMS step can set it true and later steps can only
		// clear it, so with only MMS ids given the error line is logged.
		Log.i(TAG, "deleteMessagesFromLocal. delete messages From native for sms " + smsIds + " mms " + mmsIds + " callLogs " + callLogIds);
		boolean res = false;

		// Runs with -1 on every call, before the bulk deletes, whatever ids are passed.
		NativeUtils.deleteSmsEntry(-1L);

		if(!TextUtils.isEmpty(smsIds)) {
			Log.i(TAG, "deleteMessagesFromNative. delete SMSs From native. native ids: " + smsIds);
			res = NativeUtils.deleteBulk(smsIds, IUMessage.MESSAGE_TYPE_SMS) > 0;
		}
		if(!TextUtils.isEmpty(mmsIds)) {
			Log.i(TAG, "deleteMessagesFromNative. delete MMSs From native. native ids: " + mmsIds);
			res &= NativeUtils.deleteBulk(mmsIds, IUMessage.MESSAGE_TYPE_MMS) > 0;
		}
		if(!TextUtils.isEmpty(callLogIds)) {
			Log.i(TAG, "deleteMessagesFromNative. delete call logs From native. native ids: " + callLogIds);
			res &= NativeUtils.deleteBulk(callLogIds, IUMessage.MESSAGE_TYPE_CALL_LOG) > 0;
		}

		if (!res) {
			Log.e(TAG, "deleteMessagesFromNative. delete from native returned error ");
		}
	}

	/**
	 * Delete messages from Encore DB
	 * @param ids
	 * @param cretedBefore
	 */
	public void deleteMessagesFromEncoreDB(long[] ids, long cretedBefore) {
		// Failures are logged and swallowed, so the batch loop goes on to the next page.
		MBox mbox = MBox.getInstance();
		try {
			Log.i(TAG, "deleteMessagesFromEncoreDB. delete messages From Encore DB by ids");
			mbox.deleteMessages(ids, cretedBefore);
		} catch (UInboxException e) {
			Log.e(TAG, "deleteMessagesFromEncoreDB", "failed to delete from Encore DB");
		}
	}

	/**
	 * Delete all messages marked as deleted from the local Encore DB
	 */
	public void deleteAllMarkedAsDeletedEncoreMessages() {
		try
		{
			// Errors from the store are logged, not rethrown.
			MBox.getInstance().deleteAllMarkedAsDeletedEncoreMessages();
		}
		catch (UInboxException e)
		{
			Log.e(TAG, "deleteAllMessagesFromEncoreDB", "failed to delete from Encore DB");
		}
	}

	/**
	 * Delete messages marked as deleted from the local Android DB
	 * @param smsBuilder
	 * @param mmsBuilder
	 * @param callLogBuilder
	 */
	public void deleteAllMarkedAsDeletedFromNative(StringBuilder smsBuilder, StringBuilder mmsBuilder, StringBuilder callLogBuilder) {
		Log.i(TAG, "Start deleteAllMarkedAsDeletedFromNative");
		// All three builders must be non-null; an empty one skips its type.
		deleteMessagesFromNative(smsBuilder.toString(), mmsBuilder.toString(), callLogBuilder.toString());
	}

	/**
	 * Delete ALL messages from the local Android DB.
	 * @return Count of call log records deleted
	 */
	public int deleteAllNativeMessages() {
		// Each type is deleted with a null id list. deleteCount is reused, so the value returned
		// comes from the last delete, while res ORs all three, so the log line below fires only
		// when none removed anything.
		Log.v(TAG, "Start deleteAllNativeMessages");
		int deleteCount = NativeUtils.deleteBulk(null, IUMessage.MESSAGE_TYPE_SMS);
		boolean res = deleteCount > 0;
		Log.i(TAG, "deleteAllNativeMessages.  deleted " + deleteCount + "  SMSs From native");

		deleteCount = NativeUtils.deleteBulk(null, IUMessage.MESSAGE_TYPE_MMS);
		res |= deleteCount > 0;
		Log.i(TAG, "deleteAllNativeMessages.  deleted " + deleteCount + " MMSs From native. ");

		deleteCount = NativeUtils.deleteBulk(null, IUMessage.MESSAGE_TYPE_CALL_LOG);
		res |= deleteCount > 0;
		Log.i(TAG, "deleteAllNativeMessages.  deleted " + deleteCount + " Call logs From native. ");

		if (!res) {
			Log.i(TAG, "deleteAllNativeMessages. nothing were deleted from native ");
		}
		return deleteCount;
	}

	/**
	 * Delete messages from local Android DB.
	 * @param messages The messages to get the native ids from.
	 */
	public void deleteMessagesFromNative(IUMessage[] messages) {
		// Voice text and voice message send types are skipped. An SMS with native id 0 or less is
		// left out of the list, and only the first such id is passed to deleteSmsEntry; SMS ids
		// 12, -3, 15, -4 give "12,15," and one deleteSmsEntry(-3).
		if (messages != null && messages.length != 0) {
			boolean isDeletedFromSim = false;
			String callLogIds = "";
			Log.i(TAG, "deleteMessagesFromLocal. delete messages From native");
			StringBuilder smsSb = new StringBuilder();
			StringBuilder mmsSb = new StringBuilder();
			for (IUMessage uMessage : messages) {
				if ((uMessage.getMessageSendType() != IUMessage.MESSAGE_TYPE_VOICE_TEXT) && (uMessage.getMessageSendType() != IUMessage.MESSAGE_TYPE_VOICE_MESSAGE))
				{
					int msgType = uMessage.getMessageType();
					if (msgType == IUMessage.MESSAGE_TYPE_CALL_LOG) {
						callLogIds += uMessage.getNativeId() + ",";
					} else if (msgType == IUMessage.MESSAGE_TYPE_SMS) {
						if (uMessage.getNativeId() <= 0) {
							if (!isDeletedFromSim) {
								NativeUtils.deleteSmsEntry(uMessage.getNativeId());
								isDeletedFromSim = true;
							}
						} else {
							smsSb.append(uMessage.getNativeId()).append(",");
						}
					} else if (msgType == IUMessage.MESSAGE_TYPE_MMS) {
						mmsSb.append(uMessage.getNativeId()).append(",");
					}
				}
			}
			String smsIds = smsSb.toString();
			String mmsIds = mmsSb.toString();
			// Same rule as the string overload: the error is logged unless the SMS step ran and
			// removed rows and every later step that ran did too.
			boolean res = false;

			if (!TextUtils.isEmpty(smsIds)) {
				Log.i(TAG, "deleteMessagesFromNative. delete SMSs From native. native ids: " + smsIds);
				res = NativeUtils.deleteBulk(smsIds, IUMessage.MESSAGE_TYPE_SMS) > 0;
			}
			if (!TextUtils.isEmpty(mmsIds)) {
				Log.i(TAG, "deleteMessagesFromNative. delete MMSs From native. native ids: " + mmsIds);
				res &= NativeUtils.deleteBulk(mmsIds, IUMessage.MESSAGE_TYPE_MMS) > 0;
			}
			if (!TextUtils.isEmpty(callLogIds)) {
				Log.i(TAG, "deleteMessagesFromNative. delete call logs From native. native ids: " + callLogIds);
				res &= NativeUtils.deleteBulk(callLogIds, IUMessage.MESSAGE_TYPE_CALL_LOG) > 0;
			}

			if (!res) {
				Log.e(TAG, "deleteMessagesFromNative. delete from native returned error ");
			}
		}
	}
	
	/**
	 * Method deleteThreadsFromThreadFilterTable.
	 * @param tiDsToDelete ArrayList<Long>
	 * @param deleteFavoriteMessages boolean
	 * @param isClearAll boolean
	 * @return int
	 */
	private int deleteThreadsFromThreadFilterTable(ArrayList<Long> tiDsToDelete, boolean deleteFavoriteMessages, boolean isClearAll) {
		// With ids [4, 7] and favourites kept the clause is "thread_id IN (4,7) AND thread_filter
		// <> 1004"; clear-all with favourites deleted leaves it empty, and it is passed to the
		// delete as-is.
		StringBuilder whereClause = new StringBuilder();
		boolean activitiesExist = false;
				
		StringBuilder partialQuery = new StringBuilder();
		if (!isClearAll) {
			partialQuery.append("thread_id").append(" IN ").append("(");
			for (long tId : tiDsToDelete) {
				activitiesExist = true;
				partialQuery.append(tId).append(",");
			}
			// Replaces the trailing comma with the closing bracket; with no ids it overwrites the
			// opening bracket, activitiesExist stays false and the fragment is dropped.
			partialQuery.setCharAt(partialQuery.length() - 1, ')');
		}
		
		if(activitiesExist) {
			whereClause.append(partialQuery);
		}
		
		// If not isFavouriteMessage not include favourite
		if (!deleteFavoriteMessages) {
			if(activitiesExist) {
				whereClause.append(" AND ");		
			}
			whereClause.append("thread_filter").
					append(" <> ").append(1004);
		}

		return MBox.getInstance().getDb().delete("threadsfilter", 
				whereClause.toString(), null);
	}
	
	/**
	 * Method updateMessagesFromMessageTable.
	 * 
	 * @param treadIDsToDelete ArrayList<Long>
	 * @param deleteFavoriteMessages boolean
	 * @param isClearAll boolean
	 * @return int
	 */
	private int updateMessagesFromMessageTable(ArrayList<Long> treadIDsToDelete, boolean deleteFavoriteMessages, boolean isClearAll) {
		// Sets messagestatus to DELETED on matching rows and returns their count. The clause
		// always excludes _id 1 and -10; ids [4] with favourites kept give "_id <> 1 AND _id <>
		// -10 AND thread_id IN (4) AND favourite = 0".
		StringBuilder partialQuery = new StringBuilder();
		boolean activitiesExist = false;
		
	    // update the messageStatus in the Messages
		ContentValues markAsDeletedCV = new ContentValues();
		markAsDeletedCV.put("messagestatus",
				Integer.valueOf(IUMessage.Status.DELETED));
		
		// where clause to change the statuses in the MessageTable 
		StringBuilder whereClause = new StringBuilder("_id").
				append(" <> ").append(1).
				append(" AND ").append("_id").
				append(" <> ").append(-10);
		
		if (!isClearAll) {
			partialQuery.append(" AND ").append("thread_id").append(" IN ").append("(");
			for (Long threadId : treadIDsToDelete) {
				activitiesExist = true;
			    partialQuery.append(threadId).append(",");
			}

		    partialQuery.setCharAt(partialQuery.length()-1, ')');
		}
		
		if (activitiesExist) {
			whereClause.append(partialQuery);
		}
	    
		// If not isFavouriteMessage not include favourite
	    if (!deleteFavoriteMessages) {
			whereClause.append(" AND ").append("favourite").append(" = 0");
		} 
	    
	    return MBox.getInstance().getDb().update("messages", markAsDeletedCV, whereClause.toString(), null); 
	    	    
	}
	
	/**
	 * Method deleteThreadsFromThreadTable.
	 * 
	 * @param tIDsToDelete ArrayList<Long>
	 * @param deleteFavoriteMessages boolean
	 * @param isClearAll boolean
	 * @return int
	 */
	private int deleteThreadsFromThreadTable(ArrayList<Long> tIDsToDelete, boolean deleteFavoriteMessages, boolean isClearAll) {

    	// delete the threads when favorites are deleted too,
    	// otherwise change the status of threads without favorites to mark as deleted
		
		int updatedRows;
		// With favourites deleted, thread rows are removed outright except _id 1 and -10;
		// otherwise only rows with favoritemessagescount = 0 and _id other than 1 are marked
		// DELETED. Unless clearing all, ids [2, 5] add " AND _id IN (2,5)" to either clause.
		StringBuilder partialQuery = new StringBuilder();
		StringBuilder whereClause;
		if (deleteFavoriteMessages) {
			// Delete threads
			whereClause = new StringBuilder("_id").
					append(" <> ").append(1).
					append(" AND ").append("_id").
					append(" <> ").append(-10);
			
			if(!isClearAll) {
				partialQuery.append(" AND ").append("_id").append(" IN ").append("(");
					
				for (Long threadId : tIDsToDelete) {
					partialQuery.append(threadId).append(",");
				}

				partialQuery.setCharAt(partialQuery.length()-1, ')');
				
				whereClause.append(partialQuery);
				
			}
			
			updatedRows = MBox.getInstance().getDb().delete("threads", whereClause.toString(), null);
		} else {
			ContentValues markAsDeletedCV = new ContentValues();
			markAsDeletedCV.put("messagestatus", 
				    Integer.valueOf(IUMessage.Status.DELETED));
			
			// where clause to change the statuses in the ThreadTable of threads without favorites
			whereClause = new StringBuilder("_id").
					append(" <> ").append(1).
					append(" AND ").append("favoritemessagescount").
					append(" = ").append(0);
			
			if(!isClearAll) {
				partialQuery.append(" AND ").append("_id").append(" IN ").append("(");
					
				for (Long threadId : tIDsToDelete) {
					partialQuery.append(threadId).append(",");
				}

				partialQuery.setCharAt(partialQuery.length()-1, ')');
				
				whereClause.append(partialQuery);
				
			}
			
			updatedRows = MBox.getInstance().getDb().update("threads", markAsDeletedCV, 
				whereClause.toString(), null);
		}
		return updatedRows;
	}
	
	/**
	 * Method deleteCompleted.
	 */
	public void deleteCompleted() {
		Log.i(TAG, "Start deleteCompleted");
		// Signals completion by calling startService on BusinessLogicReceiver with the
		// delete-completed action, through the application context.
		Intent intent = new Intent(EncoreApplication.getContext(), BusinessLogicReceiver.class);
		intent.setAction("com.att.action.DELETE_COMPLETED");
		EncoreApplication.getContext().startService(intent);
	}

}
