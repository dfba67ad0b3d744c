/*
 * Reconciles messages across three places: the local message store, the device's native SMS and
 * MMS store, and a cloud message server, using a pending table of unreconciled rows keyed by
 * per-segment hash code, direction, message type and segment index. Cloud arrivals enter through
 * handleMessageRecievedFromCloud, which either links them by hash to a local message or stores
 * them as pending rows. Native arrivals enter through handleMessageRecievedFromNative, which
 * classifies each segment against the same table before storing or linking the message. Rows left
 * pending are resolved later by downloads, hash-collision passes, no-hash MMS retries and a timed
 * cleanup, whose alarms the two register methods arm. Several entry points are static synchronized
 * on the class, and the tables are reached through the MBox singleton.
 */
package com.att.uinbox.protocol;

import a_vcard.android.text.TextUtils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.util.SparseArray;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.encore.ui.receiver.NotificationService;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.UnreconciledExceptionMsgNotExist;
import com.att.ui.data.UnReconciledMessage;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessageUtils;
import com.att.uinbox.db.Segment;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.syncmanager.DeleteManager;
import com.att.uinbox.syncmanager.MessageCounters;
import com.att.uinbox.visitors.UMessageHashVisitor;
import com.att.uinbox.visitors.UMessageReceiveVisitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * All members are static and the only fields are constants, so no mutable state is kept in the
 * class between calls.
 */
public class CpmUtils {

	/**************************************************************************
	 * CPM WA Variables
	 **************************************************************************/
	public static final String NUM_OF_SHORT_RETRIES = "NUM_OF_SHORT_RETRIES";
	public static final String CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD = "CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD";
	public static final String CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD = "CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD";
	public static final String CPM_LONG_TIME_TO_WAIT_BEFORE_UPLOAD = "CPM_LONG_TIME_TO_WAIT_BEFORE_UPLOAD";
	public static final String CPM_LONG_TIME_TO_WAIT_BEFORE_DOWNLOAD = "CPM_LONG_TIME_TO_WAIT_BEFORE_DOWNLOAD";
	public static final String CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE = "CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE";

	/**
	 * Defaults for the keys above; the retry count is a plain number and every other value is a
	 * duration in milliseconds.
	 */
	public static final long _NUM_OF_SHORT_RETRIES = 3;
	public static final long _CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD = 300000; // 5 minutes 5 * 60 * 1000
	public static final long _CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD = 300000; // 5 minutes 5 * 60 * 1000
	public static final long _CPM_LONG_TIME_TO_WAIT_BEFORE_UPLOAD = 21600000; // 6 hours 6 * 60 * 60 * 1000
	public static final long _CPM_LONG_TIME_TO_WAIT_BEFORE_DOWNLOAD = 21600000; // 6 hours 6 * 60 * 60 * 1000
	public static final long _CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE = 345600000; // 4 days 96 * 60 * 60 * 1000
	public static final long TESTING_CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE = 1200000; //20 minutes 20 * 60 * 1000

	private static final String TAG = "CpmUtils";

	/**
	 * Result of matching one hash entry of a native message against the pending table;
	 * reconcileMsgReceivedByNative yields exactly one value per entry, so a three-segment SMS
	 * gives a list of three, each handled in turn by handleMessageRecievedFromNative.
	 */
	public enum ReconciledType{
		MESSAGE_NOT_EXIST_IN_BOTH_DBS,
		MESSAGE_EXIST_IN_RECONCILED_NOT_IN_ENCORE,
		MESSAGE_EXIST_IN_BOTH_DBS,
		MESSAGE_HAS_BEEN_DELETED
	}

	/**
	 * Handle new message that received by Metaswitch.
	 * This is how this method works:
	 * 1. retrieve message hash code
	 * 2. Try to find a match for the message in unreconciled db
	 * 3. If found, reconcile the message with that unreconciled message
	 * 	3a.  If there are more than one message that match the received messages, we create an unreconciled messages
	 * 4. If nothing found at all, we create an unreconciled message
	 *
	 * @param unReconciledMessage -	unreconcieled message
	 * @param changedThreads - re-sync threads
	 * @return 	0 - nothing found in unreconciled
	 * 			1 - an unreconciled messages inserted
	 * 			-1 - messages dropped
	 * 			-15 - Backend-id already exists in unreconciled
	 */
	public static synchronized int handleMessageRecievedFromCloud(UnReconciledMessage unReconciledMessage,
			List<Long> changedThreads) {
		// The default 0 is also what a successful reconciliation against an existing local message
		// returns, and what a caught exception leaves behind, so callers cannot tell those apart
		// from nothing being inserted.
		int isUnreconciledMessageInserted = 0;

		Log.v(TAG, "handleMessageRecievedFromCloud. CPM is enabled. get additional parameters ");

		try {
			// Returns a local message id on a hash match, or a code: -1 for no match, -10 for a
			// hash collision (the row was stored for a later collision pass), -15 when this
			// backend id and segment are already pending, -20 when the cloud echoed a delete
			// recorded on this device.
			long encoreMsgId = reconcileMsgReceivedByCloud(unReconciledMessage);
			if (encoreMsgId == -1) {
				// No match yet: the cloud message becomes a pending row so the native copy can
				// match it later; an id of 0 or below (duplicate backend id or failed insert)
				// leaves the result at 0.
				long id = handleUnreconciledMessage(unReconciledMessage);
				if (id > 0) {
					isUnreconciledMessageInserted = 1;
				} else {
					isUnreconciledMessageInserted = 0;
				}
			} else if (encoreMsgId == -15) {
				Log.v(TAG, "handleMessageRecievedFromCloud - found backend-id in unreconciled. msg: " + unReconciledMessage.toString());
				isUnreconciledMessageInserted = -15;
			}
			else if (encoreMsgId == -10) {
				Log.v(TAG, "handleMessageRecievedFromCloud - identified hash collision for backend id " + unReconciledMessage.backendId + " hash code " + unReconciledMessage.hashCode);
				// Hash collisions and consumed delete echoes both surface as -1, the value the
				// Javadoc calls dropped.
				isUnreconciledMessageInserted = -1;
			}
			else if (encoreMsgId == -20) {
				Log.v(TAG, "handleMessageRecievedFromCloud - identified message has been delete from encore "
						+ unReconciledMessage.backendId + " hash code " + unReconciledMessage.hashCode);
				isUnreconciledMessageInserted = -1;
			}
			else {
				// Any other value is a local message id; it must be stored on the message before
				// handleReconciledMessage runs, since that method keys its backend id, segment and
				// deletion updates on it.
				unReconciledMessage.encoreId = encoreMsgId;
				handleReconciledMessage(unReconciledMessage, changedThreads);
			}
		} catch (UInboxException e) {
			// Both failures are only logged, so the method returns whatever result was set before
			// the exception, usually 0.
			Log.e(TAG, "handleMessageRecievedFromCloud(), a UInboxException has occurred ", e);
		} catch (UnreconciledExceptionMsgNotExist ex) {
			Log.e(TAG, "handleMessageRecievedFromCloud(), a UnreconciledExceptionMsgNotExist has occurred ", ex);
		}
		return isUnreconciledMessageInserted;
	}

	/**
	 * Returns true when a cloud message should be skipped and false when it should be processed,
	 * based on how its numeric backend index compares with newestBackendIDIndex and on what the
	 * local message and segment tables already hold; each local message found along the way is
	 * also appended to existingReceivedMsgs.
	 */
	public static boolean filterUnreconcileMessage(UnReconciledMessage unReconciliedMessage,
			long newestBackendIDIndex, List<UnReconciledMessage> existingReceivedMsgs) {
		// Starts as true, so a backend id that splitBackendID cannot split is skipped without any
		// lookup.
		boolean toFilter = true;
		String[] splitMessageBackendID = MessageUtils.splitBackendID(unReconciliedMessage.backendId);
		if (splitMessageBackendID != null) {
			// The second split part must be numeric; otherwise Long.parseLong throws
			// NumberFormatException out of this method.
			long messageBackendIDIndex = Long.parseLong(splitMessageBackendID[1]);
			// An index at or below the newest known one may already be stored, so the local
			// message table is consulted first.
			if (messageBackendIDIndex <= newestBackendIDIndex) {
				IUMessage message = MBox.getInstance().getMessageByBackendId(splitMessageBackendID[0],splitMessageBackendID[1]);
				if (message != null) {
					Log.i(TAG, "message=" + message.toString());
					// Added before the type checks, so the caller's list also holds messages that
					// end up skipped.
					existingReceivedMsgs.add(unReconciliedMessage);
					// Only a non-voice local message whose native id is zero or negative is
					// processed; voice messages and messages already tied to a native id are
					// skipped. Example: a local SMS with native id -1 returns false.
					if (message.getMessageType() != IUMessage.MESSAGE_TYPE_VOICE_TEXT
							&& message.getMessageType() != IUMessage.MESSAGE_TYPE_VOICE_MESSAGE
							&& message.getNativeId() <= 0) {
						toFilter = false;
					}
				} else if (unReconciliedMessage.messageType == IUMessage.MESSAGE_TYPE_SMS) {
					// check if it's part of a sms that already reconciled
					Segment segment = MBox.getInstance().getSegmentsDB().getSegment(splitMessageBackendID[0],
							Long.valueOf(splitMessageBackendID[1]));

					// For an SMS with no local message, an existing segment row under this prefix
					// and index means it was already reconciled as a later part of a multi-part
					// SMS, so it is skipped; with no segment row it is processed.
					if (segment != null) {
						Log.v(TAG, "handleReceivedMessagesInChunk.  segmented sms - with newest backend id - ignore");
					} else {
						toFilter = false;
					}
				} else {
					toFilter = false;
				}
			} else if (unReconciliedMessage.segmentIndex > 1) {
				Segment segment = MBox.getInstance().getSegmentsDB().getSegment(splitMessageBackendID[0],
						messageBackendIDIndex);

				if (segment != null) {
					Log.d(TAG, "segmented sms - update on not first segment that already reconciled - ignore");
				} else {
					toFilter = false;
				}
			} else {
				toFilter = false;
			}
		}
		return toFilter;
	}

	/**
	 * Reconcile a new message that received by Native with the unreconciled messages table.
	 * @param msg a new message that received by Native
	 * 	@param segments the segments of the translated message
	 * @return encore message id
	 */
	public static synchronized long handleMessageRecievedFromNative(IUMessage msg, List<String> segments,
			IVisitObserver visitObserver) {

		// Stays -1 for null input, for an UInboxException, when there are no entries, and when
		// every entry was classified as deleted; otherwise the handler of the last non-deleted
		// entry sets it.
		long msgId = -1;

		if(msg == null){
			Log.w("handleMessageRecievedFromNative - got null message");
			return msgId;
		}

		try {

				long nativeMessageId = msg.getNativeId();
				Log.v(TAG, "handleCpmForNewMessage CPM is enabled. " +
						"try to reconcile message. message native id is :" + nativeMessageId);

				// Classification already has side effects: it can write a native id onto a pending
				// row, delete pending rows and delete the native message before any handler below
				// runs.
				List<ReconciledType> reconciledTypes = reconcileMsgReceivedByNative(msg, segments);
				Log.i(TAG, "reconciledTypes=" + reconciledTypes);

				// Handlers run once per entry, so for a multi-segment SMS the same handler may run
				// several times on the same message object, and the id from the last one wins.
				for(ReconciledType reconciledType: reconciledTypes){
					if(reconciledType == ReconciledType.MESSAGE_EXIST_IN_RECONCILED_NOT_IN_ENCORE){
						msgId = handleCpmMessageExistsInReconciledNotInEncore(msg, segments, visitObserver);

					}
					else if(reconciledType == ReconciledType.MESSAGE_NOT_EXIST_IN_BOTH_DBS){
						// Unknown on both sides: the receive visitor handles the message and
						// msg.getId() is read afterwards as the result.
						msg.accept(new UMessageReceiveVisitor(),visitObserver);
						msgId = msg.getId();
					}
					else if(reconciledType == ReconciledType.MESSAGE_HAS_BEEN_DELETED){
						Log.i(TAG, "MESSAGE_HAS_BEEN_DELETED");
					}
					else {
						// The remaining case is a message already present both locally and in the
						// pending table.
						msgId = handleMessageExistsInBothDbs(msg, segments, visitObserver);
					}
				}

		} catch (UInboxException e) {
			Log.e(TAG, "Exception in handleMessageRecievedFromNative ", e);
			msgId = -1;
		}

		return msgId;
	}

	/**
	 * Returns the local id of a native message already stored locally after clearing its pending
	 * rows, or -1 when no local message has that native id and type or an error occurs. MMS rows
	 * are removed by native id; for SMS the hash entries are walked by segment number, and the
	 * first segment that still has a matching row triggers deletion of every row sharing its SMS
	 * reference id, which ends the walk.
	 */
	private static long handleMessageExistsInBothDbs(IUMessage msg, List<String> segments, IVisitObserver visitObserver) {

		Log.v(TAG, "handleMessageExistsInBothDbs started");
		long encoreMessageId = -1;
		IVisitorResponse visitorResponse;
		Map<String, Object> map;
		Iterator<Map.Entry<String, Object>> iterator;
		Cursor cursor = null;
		// Loop guard, cleared once one segment has matched, because deleting by SMS reference id
		// already covers the other segments.
		boolean isSegmentExists = true;

		try{
			IUMessage encoreMessage = MBox.getInstance().getMessageByNativeId(msg.getNativeId(), msg.getMessageType());

			if(encoreMessage == null){
				Log.e(TAG, "handleMessageExistsInBothDbs wrong flow!!! - there is no message for native id "+msg.getNativeId());
				return encoreMessageId;
			}
			encoreMessageId = encoreMessage.getId();


			// remove from unreconciled db - in case is message type of chat - or in case the message is segmented all segments in unreconciled db
			if(msg.getMessageType() == IUMessage.MESSAGE_TYPE_MMS){
				Log.v(TAG, "handleMessageExistsInBothDbs Message MESSAGE_EXIST_IN_BOTH_DBS with MsgID - delete from UnReconciled where native id: " + msg.getNativeId());
				MBox.getInstance().deleteUnreconciledMsgByNativeId(msg.getNativeId());
			}
			else if(msg.getMessageType() == IUMessage.MESSAGE_TYPE_SMS){
				visitorResponse = msg.accept(new UMessageHashVisitor(), null);
				map = visitorResponse.getVisitorResponse();
				iterator = map.entrySet().iterator();
				int segmantId = 1;
				while(iterator.hasNext() && isSegmentExists){
					Map.Entry<String, Object> e = iterator.next();
					String hashCode = (String)e.getValue();
					if(hashCode == null){
						throw new UInboxException("handleMessageExistsInBothDbs got hashcode null");
					}
					// Direction is fixed to "I" here rather than derived from the message subtype
					// as in the other lookups.
					cursor = MBox.getInstance().getMsgFromUnreconciledTable(hashCode, msg.getMessageType(), "I", segmantId, 2);
					if (cursor != null && cursor.moveToFirst()) {
						UnReconciledMessage unReconciledMessage = new UnReconciledMessage(cursor);
						//there is a match for one of the segments, as soon as this occurrence
						//all segments with the same smsRefId need to be deleted
						MBox.getInstance().getUnReconciledMsgsDB().deleteUnreconcileMessagesBySmsRefId(unReconciledMessage.smsRefId);
						Log.d(TAG, "handleMessageExistsInBothDbs segmented sms - all sms ref id were deleted for id " + unReconciledMessage.smsRefId);
						isSegmentExists = false;
					}else{
						Log.e(TAG, "handleMessageExistsInBothDbs segmented sms - message was already downloaded from MS and reconciled. backend id is " + msg.getBackendID());
					}
					// Closed inside the loop because the variable is reassigned on the next pass;
					// the finally block covers the exit through the throw.
					if(cursor != null){
						cursor.close();
					}
					segmantId++;
				}
			}
		} catch (UInboxException e) {
			Log.e(TAG, "Exception in handleMessageExistsInBothDbs ", e);
			// An error returns -1 even when the local id was already found.
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return encoreMessageId;
	}

	/**
	 * Handles a native message whose cloud counterpart is pending but not stored locally. If the
	 * pending row carries the cloud deleted flag, nothing is stored and -1 is returned after its
	 * rows are cleared by native id. Otherwise the cloud read and favourite flags are copied onto
	 * the message, the receive visitor handles it, and the stored copy is linked to the cloud
	 * backend id, flags and segment rows before the pending rows for its native id are deleted.
	 */
	private static long handleCpmMessageExistsInReconciledNotInEncore(
			IUMessage msg, List<String> segments, IVisitObserver visitObserver) throws UInboxException {

		Log.i(TAG, "handleCpmMessageExistsInReconciledNotInEncore msg " + msg.toString());
		long encoreId = -1;
		// Found by native id, which reconcileMsgReceivedByNative wrote onto the pending row just
		// before returning this case.
		UnReconciledMessage unReconciledMessage = MBox.getInstance().getUnReconciledMsgsDB().
				getMessageByNativeId(msg.getNativeId());

		// When no pending row exists the outer branch is taken but does nothing: the message is
		// not handed to the visitor here, and the code below acts only if a local copy with this
		// native id already exists.
		if(unReconciledMessage == null || MetaswitchUtils.wasMessageDeleted(unReconciledMessage.messageFlag)==true){

			if(unReconciledMessage != null && MetaswitchUtils.wasMessageDeleted(unReconciledMessage.messageFlag)==true){

				// A deleted cloud message that is a spam-service reply is also marked DELETED and
				// the pending table is updated for its local id; a failure of that update is only
				// logged.
				if (SpamUtils.INSTANCE.isSpamServiceReplyMessage(msg.getText())) {
					Log.w(TAG, "spam: 'reply' message marked as delete, " + "encore_id:" + msg.getId() + " backend_id:" + msg.getBackendID());
					msg.setMessageStatus(IUMessage.Status.DELETED);
					try {
						MBox.getInstance().getUnReconciledMsgsDB().updateMessagesByEncoreIds(new long[]{msg.getId()}, -1);
					} catch (UInboxException e) {
						Log.e(TAG, e);
					}
				}

				// Built only for the log line; an empty or null segment list adds nothing to it.
				String segmentsString = "";
				if(CollectionUtils.isNotEmpty(segments)){
					StringBuilder buffer = new StringBuilder();
					for(String seg: segments){
						buffer.append(seg);
					}
					segmentsString = buffer.toString();
				}
				Log.v(TAG, "handleCpmMessageExistsInReconciledNotInEncore " +
						"message was deleted from MS do not show the message " + segmentsString + " unreconcile messege is " + unReconciledMessage);
				MBox.getInstance().deleteUnreconciledMsgByNativeId(msg.getNativeId());
				return encoreId;
			}
		}
		else{
			// Applied before the visitor runs, so the visitor receives the message with the cloud
			// read and favourite state already set.
			if(MetaswitchUtils.wasMessageRead(unReconciledMessage.messageFlag)==true){
				msg.setMessageStatus(IUMessage.Status.READ);
			}
			if(MetaswitchUtils.isMessageFavorite(unReconciledMessage.messageFlag)){
				msg.setFavourite(true);
			}
			msg.accept(new UMessageReceiveVisitor(), visitObserver);
		}


		Log.v(TAG, "handleCpmMessageExistsInReconciledNotInEncore. message exists already in UnreconciledDB  ");
		// Re-read by native id to obtain the local copy and its id after the visitor has run.
		IUMessage encoreMessage = MBox.getInstance().getMessageByNativeId(msg.getNativeId(), 0);
		if(encoreMessage != null){
			ArrayList<Long> changedThreads = new ArrayList<Long>();
			if(unReconciledMessage != null){
				// The backend id is written before the flag update, which receives that same
				// backend id; thread ids it adds to changedThreads are resynced in one bulk call
				// below.
				MBox.getInstance().updateMessageBackendId(encoreMessage.getId(), unReconciledMessage.backendId, false);
				Log.d(TAG, "handleCpmMessageExistsInReconciledNotInEncore segmented sms - backend id is " + 
						unReconciledMessage.backendId + " flags are " + unReconciledMessage.messageFlag);
				MetaswitchUtils.updateMessageFlags(unReconciledMessage.backendId, unReconciledMessage.messageFlag, changedThreads);
				Log.v(TAG, "handleCpmMessageExistsInReconciledNotInEncore " +
						"message exists already in  UnreconciledDB. " +
						"update backendid for message in encore db. " +
						"backend id : "+unReconciledMessage.backendId);
			}
			if(changedThreads.size() > 0){
				MBox.getInstance().bulkThreadResync(changedThreads);
			}
			// For a segmented message, each pending segment row receives the local id and hands
			// its backend id to the matching segment row; this has to happen before the rows are
			// deleted below.
			if(encoreMessage.isSegmented()){
				SparseArray<UnReconciledMessage> unreconciledMessageList = MBox.getInstance()
						.getUnReconciledMsgsDB().getUnreconcileMessageByNativeId(encoreMessage.getNativeId());

				// A null SparseArray is treated as empty.
				int size = (unreconciledMessageList == null) ? 0 : unreconciledMessageList.size();

				for(int i = 0; i < size; i++){
					UnReconciledMessage segment = unreconciledMessageList.valueAt(i);
					segment.encoreId = encoreMessage.getId();
					handleSegments(segment);
				}
			}
			MBox.getInstance().deleteUnreconciledMsgByNativeId(msg.getNativeId());
			encoreId = encoreMessage.getId();
		}
		return encoreId;
	}


	/**
	 * Reconcile the message with locally stored unreconicled message
	 *
	 * @param unReconciledMessage - unreconciled message that received from metaswitch
	 * @return - if match has been found --> encoreMessageId
	 * @throws 	UInboxException UnreconciledExceptionMsgNotExist
	 */
	private static long reconcileMsgReceivedByCloud(
			UnReconciledMessage unReconciledMessage) throws UInboxException, UnreconciledExceptionMsgNotExist {

		// Checks run in a fixed order: delete echo, then duplicate backend id, then hash search; a
		// null hash skips all three and returns -1.
		long encoreMessageId = -1;

		String messageHashCode = unReconciledMessage.hashCode;

		Log.v(TAG, "reconcileMsgReceivedByCloud started");

		if(messageHashCode == null){
			Log.e(TAG, "reconcileMsgReceivedByCloud.  Hash code is null. we didn't match message");
		}
		else{

			boolean isDeletedMessage = MetaswitchUtils.wasMessageDeleted(unReconciledMessage.messageFlag);

			// A cloud message flagged deleted that matches a row recorded by
			// storeDeletedMessagesBeforeDeleteFromMS is consumed here, and
			// isMessageDeletedResponse removes that row.
			if(isDeletedMessage && isMessageDeletedResponse(unReconciledMessage)){
				encoreMessageId = -20;

			} else if (isBackendIdExistInUnreconciled(unReconciledMessage, !isDeletedMessage)) {
				Log.v(TAG, "reconcileMsgReceivedByCloud: Backend-id already exists in unreconciled. msg: " + unReconciledMessage.toString());
				encoreMessageId = -15;
			} else {
				encoreMessageId = searchInUnreconciledTbl(unReconciledMessage);
			}

		}
		return encoreMessageId;
	}

	/**
	 * Looks up rows with value 1 in the same query slot where insertEntryToUnreconciledMsgs stores
	 * 1, matching hash, type, direction and segment index. One row yields its local message id, no
	 * row yields -1, and several rows mean a hash collision: the cloud message is stored with
	 * source 10 and -10 is returned. SQL errors are rethrown as UInboxException.
	 */
	private static synchronized long searchInUnreconciledTbl(UnReconciledMessage unReconciledMessage) throws UInboxException{

		long encoreMsgId = -1;

		Log.i(TAG, "searchInUnreconciledTbl " + unReconciledMessage);

		Cursor cursor = null;
		try{
			cursor = MBox.getInstance().getMsgFromUnreconciledTable(
					unReconciledMessage.hashCode, unReconciledMessage.messageType,
					unReconciledMessage.direction, unReconciledMessage.segmentIndex, 1, -1L);

			// Only one entry should match the hash code - more than one is a hash collision
			if(cursor != null && cursor.moveToFirst()){
				if(cursor.getCount() > 1){
					Log.v(TAG, "reconcileMsgReceivedByCloud. more than one message match the hash code : " +
							unReconciledMessage.hashCode);
					// Source 10 is the value reconcileCollisionedMessages queries, so this row
					// waits for reconcileHashCollisionedMessages to pair it.
					unReconciledMessage.source = 10L;
					MBox.getInstance().getUnReconciledMsgsDB().insertEntry(unReconciledMessage);
					encoreMsgId = -10;
				}
				else {
					// A single match returns the row's local message id column as is; if that
					// column held -1 the caller could not tell it from no match.
					encoreMsgId = cursor.getLong(cursor
							.getColumnIndexOrThrow("encore_message_id"));
				}
			}
			else {
				Log.v(TAG, "reconcileMsgReceivedByCloud.  we didn't match messages for  message Backend ID : " + unReconciledMessage.backendId);
			}
		} catch (SQLException e) {
			Log.e(TAG, "handleMsgReceivedByCloud. ERROR excecuting SQL : ", e);
			throw new UInboxException(e);
		} finally {
			if (cursor != null) {
				Log.d(TAG, "handleMsgReceivedByCloud. closing cursor ");
				cursor.close();
			}
		}
		return encoreMsgId;
	}


	/**
	 * Reconcile a message that received by native with locally stored metaswitch message
	 *
	 * @param message - message that received from native
	 * @throws UInboxException
	 * @return - reconciled types
	 */
	private static synchronized List<ReconciledType> reconcileMsgReceivedByNative(IUMessage message, List<String> segments) throws UInboxException {

		// Classifies each hash entry of a native message against cloud rows (source 2) and applies
		// the side effects at once, so an exception on a later entry leaves the updates made for
		// earlier entries in place.
		if(message == null){
			throw new UInboxException("reconcileMsgReceivedByNative got null msg");
		}

		IVisitorResponse visitorResponse = null;
		Map<String, Object> map;
		Iterator<Map.Entry<String, Object>> iterator;
		String direction = null;
		List<ReconciledType>  listType = new ArrayList<CpmUtils.ReconciledType>();

		Log.v(TAG, "reconcileMsgReceivedByNative started. native id :  " + message.getNativeId());

		Cursor cursor = null;

		// The hash visitor returns one hash per entry; entries are numbered from 1 in map
		// iteration order, and that number is used as the segment index in every lookup.
		visitorResponse = message.accept(new UMessageHashVisitor(), null);
		map = visitorResponse.getVisitorResponse();
		iterator = map.entrySet().iterator();
		int segmantId = 1;
		while (iterator.hasNext()){

			Map.Entry<String, Object> e = iterator.next();
			String hashCode = (String)e.getValue();

			// A null or empty hash aborts the whole message, including entries not yet checked.
			if(TextUtils.isEmpty(hashCode)){

				Log.v(TAG, "MMS - MsgId: MMS message id is null. "+ "Message=" + message.toString());
				throw new UInboxException("reconcileMsgReceivedByNative got hashcode null");
			}
			// Throws UInboxException for any subtype other than send, send in progress or
			// received.
			direction = getMessageDirection(message.getSubType());

			try {
				cursor = MBox.getInstance().getMsgFromUnreconciledTable(hashCode, message.getMessageType(),
						direction, segmantId, 2, -1L);
				if (cursor != null && cursor.moveToFirst()) {
					Log.v(TAG, "reconcileMsgReceivedByNative. message exists in UnreconciledDb. " +
							"native id :  " + message.getNativeId());

					long msgId = cursor.getLong(cursor
							.getColumnIndexOrThrow("encore_message_id"));
					String backendId = cursor.getString(cursor
							.getColumnIndexOrThrow("backend_id"));
					//message not exist in encore table but in unreconciled table
					if (msgId == -1) {
						Log.v(TAG, "reconcileMsgReceivedByNative message was not found ib encore DB  ");
						ContentValues cv = new ContentValues();
						cv.put("native_id", message.getNativeId());
						// update native id for unreconciled message
						boolean result = MBox.getInstance().updateUnreconciledMsgByBackendId(backendId, cv);
						String[] splitMessageBackendID = MessageUtils.splitBackendID(backendId);
						// An unsplittable backend id aborts the message after the native id was
						// already written to the row.
						if(splitMessageBackendID == null){
							Log.e(TAG, "reconcileMsgReceivedByNative could not split backend id "+backendId);
							throw new UInboxException("reconcileMsgReceivedByNative could not split backend id "+backendId);
						}
						//set the backend id - since at this point we didn't have it (this is the case of reconciliation by message hash code)
						if(segmantId == 1) {
							message.setBackendId(splitMessageBackendID[0], Long.parseLong(splitMessageBackendID[1]));
						}

						Log.v(TAG, "reconcileMsgReceivedByNative. Native id was updated in UnReconciledMsgsTable. backendId = "+backendId+
								"result = " + result);
						listType.add(ReconciledType.MESSAGE_EXIST_IN_RECONCILED_NOT_IN_ENCORE);

					} else {
						// An is_deleted value of 0 or below means the local copy downloaded from
						// the cloud is live: it gets the native id if missing and its pending row
						// is deleted.
						int isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted"));
						if (isDeleted <= 0) {//check if the message marked as deleted
							IUMessage encoreMessage = MBox.getInstance().getMessageByMessageId(msgId);
							if (encoreMessage == null) {
								Log.e(TAG, "reconcileMsgReceivedByNative. ERROR. message exists in UnReconciledMsgsDB with encore id but cannot be found in encore DB. " +
										" Encore ID : " + msgId);
								throw new UInboxException("reconcileMsgReceivedByNative. ERROR. message exists in UnReconciledMsgsDB with encore id but cannot be found in encore DB");
							}
							Log.v(TAG, "reconcileMsgReceivedByNative message already exists in encore DB - downloded from MS");
							// Only a negative native id counts as unset; a stored native id of 0
							// is left unchanged.
							if (encoreMessage.getNativeId() < 0) {//native id is not set yet
								boolean result = MBox.getInstance().updateMessageNativeId(encoreMessage.getId(), message.getNativeId());
								Log.v(TAG, "reconcileMsgReceivedByNative. native id was updated in messages table. backendId = "+backendId+
										"result = " + result);
							}
							//If we already handle this message - there is no need to save it in unreconciled table
							//and the entry should be deleted from from unreconciled table
							MBox.getInstance().deleteUnreconciledMessageByBackendId(backendId);
							listType.add(ReconciledType.MESSAGE_EXIST_IN_BOTH_DBS);
						} else {//the message has been deleted - remove it from unreconciled table and from native
							Log.v(TAG, "reconcileMsgReceivedByNative - found message has been deleted native id=" + message.getNativeId());
							listType.add(ReconciledType.MESSAGE_HAS_BEEN_DELETED);
							// A deleted message loses its source 2 row and its native copy is
							// removed; the segment number is advanced here because continue skips
							// the increment at the end of the loop.
							MBox.getInstance().getUnReconciledMsgsDB().deleteMessageByBackendIdAndSourceCode(
									backendId, 2);
							NativeUtils.deleteMessage(message.getNativeId(), message.getMessageType());
							// the segment index moves on for the next hash code
							segmantId++;
							continue;
						}
					}
				} else {
					Log.v(TAG, "reconcileMsgReceivedByNative. message DO NOT exists in UnreconciledDb. " +
							"native id :  " + message.getNativeId());
					listType.add(ReconciledType.MESSAGE_NOT_EXIST_IN_BOTH_DBS);
				}

			} catch (SQLException e1) {
				Log.e(TAG, "reconcileMsgReceivedByNative. ERROR excecuting SQL : ", e1);
				throw new UInboxException(e1);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			segmantId++;
		}

		return listType;
	}

	/**
	 * Re-arms the upload, download and no-hash MMS alarms from scratch: existing alarms are
	 * cancelled through the mediator first, then, only when logged in, each is set from the
	 * earliest timestamp the pending table reports, with -1 meaning nothing is pending and no
	 * alarm is set.
	 */
	public static synchronized void registerCpmUploadDownloadMessagesAlarms(){

		Log.v(TAG, "registerCpmUploadDownloadMessagesAlarms() Started ");

		AlarmManagerMediator alarmManagerMediator = EncoreApplication.getInstance().getAppService(AppServices.ALARM_MANAGER_MEDIATOR);

		alarmManagerMediator.cancelCpmDownloadAndUploadAndMmsNoHashAlarms(EncoreApplication.getInstance());

		// The cancel runs even when logged out, so this early return leaves no newly set alarm.
		if(!LoginController.INSTANCE.isLoginOk()){
			Log.d(TAG, "Not logged in, canceling alarms.");
			return;
		}

		long currentSystemTime = System.currentTimeMillis();
		String timeInDate = getDate(currentSystemTime);
		Log.d(TAG, "time now is: " + timeInDate);

		// Upload and download times are passed straight to the alarms, whereas the no-hash MMS
		// time below has the short download wait added.
		long uploadTimeStamp = MBox.getInstance().getUnReconciledMsgsDB().getEarliestSyncTimeStamp(1);
        if(uploadTimeStamp != -1){
            alarmManagerMediator.setSyncManagerCPMMessageWorkaroundUploadCommandAlarm(EncoreApplication.getContext(), uploadTimeStamp);
            Log.d(TAG, "Upload Alarm registered for " + getDate(uploadTimeStamp));
            
        }
        else{
            Log.d(TAG, "Upload Alarm - no messages to upload");
        }

		long downloadTimeStamp = MBox.getInstance().getUnReconciledMsgsDB().getEarliestSyncTimeStamp(2);
        if(downloadTimeStamp != -1){
            alarmManagerMediator.setSyncManagerCPMMessageWorkaroundDownloadCommandAlarm(EncoreApplication.getContext(), downloadTimeStamp);
            Log.d(TAG, "Download Alarm registered for " + getDate(downloadTimeStamp));
            
        }
        else{
            Log.d(TAG, "Download Alarm - no messages to download");
        }

		//download mms headers for no mmsmsg id
		long noMMSmsgIdTimeStamp = MBox.getInstance().getUnReconciledMsgsDB().
				getOldestMessageTimestamp(11);
		if(noMMSmsgIdTimeStamp != -1){
			// Example: the oldest no-hash row stamped 10:00:00 gives an alarm at 10:05:00, because
			// the fixed default of 300000 ms is added rather than the value stored in settings.
			alarmManagerMediator.setSyncManagerCPMMessageWorkaroundMmsNoHashCommandAlarm(
					EncoreApplication.getContext(), noMMSmsgIdTimeStamp + _CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD);
			Log.d(TAG, "MSS Hash Alarm registered for " +  getDate(noMMSmsgIdTimeStamp + _CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD));
		}
		else{
			Log.d(TAG, "MSS Hash Alarm - no messages to download");
		}

	}

	/**
	 * Arms one cleanup alarm for the end of the day on which the earliest pending row's wait
	 * expires, after cancelling the previous one; with no rows nothing is armed. Example with the
	 * default four-day wait: a row stamped 10:00 on day 1 expires at 10:00 on day 5, and the alarm
	 * is set for 23:59:59 on day 5.
	 */
	public static synchronized void registerUnreconciledMsgsDeletionAlarm(){

		Log.v(TAG, "registerUnreconciledMsgsDeletionAlarm() Started ");

		AlarmManagerMediator alarmManagerMediator = EncoreApplication.getInstance().getAppService(AppServices.ALARM_MANAGER_MEDIATOR);

		alarmManagerMediator.cancelCpmDeletionCommandAlarm(EncoreApplication.getContext());

		long timestamp = MBox.getInstance().getUnReconciledMsgsDB().getEarliestTimestamp();
		if(timestamp != -1){

			// Read from settings under its key, falling back to the default when missing;
			// resetCpmWaVars writes the default back.
			long timeToWait = MetaSwitchSettings.INSTANCE.getLongFromSettings(
					CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE, _CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE);
			long fixedTimestamp = fixTimestampToEndOfDay(timestamp + timeToWait);

			if(fixedTimestamp != -1){
				alarmManagerMediator.setDeleteUnreconcileMessagesAlarm(EncoreApplication.getContext(), fixedTimestamp);
				Log.d(TAG, "Delete Alarm registered for - " + getDate(fixedTimestamp));
			}
			else{
				// If rounding to the end of the day fails, the unrounded expiry time is used
				// instead.
				alarmManagerMediator.setDeleteUnreconcileMessagesAlarm(EncoreApplication.getContext(), timestamp + timeToWait);
				Log.d(TAG, "Delete Alarm - Failed to convert timestamp's time to 13:00 - Alarm registered for - " + getDate(timestamp + timeToWait));
			}
		}
		else{
			Log.v(TAG, "Delete Alarm - No messages in Unreconciled table, alarm not needed");
		}
	}

	/**
	 * Same as the two-argument form with no backend id filter.
	 */
	public static boolean downloadUnreconciledMsgs(boolean downloadAll){
		return downloadUnreconciledMsgs(downloadAll, null);
	}

	/**
	 * Download unreconciled messages
	 * 1. get rows from unreconciled table of messages that need to be downloaded,
	 * put their backend ids in a list
	 * 2. search messages in encoreDB by backend id
	 * 3. for message rows that were found in encoreDB - update encore id in UnreconciledMsgs table
	 * 4. for messages that could not be found in encoreDB - down load them from MS
	 * 	and create new entry in encore DB
	 * 	and update encore id in UnreconciledMsgs table
	 *
	 * @param downloadAll - true if download all, false if needed to download only timed out messages
	 * @param backendIdOrFilter - backend id
	 * @return true if at least one message was downloaded (notification have
	 * to be called in the caller method)
	 */
	public static boolean downloadUnreconciledMsgs(boolean downloadAll, String backendIdOrFilter){

		// Becomes true only after a message missing locally has been fetched and then found in the
		// local store.
		boolean isAnyMessageDownloaded = false;
		Cursor cursor = null;

		try{
			cursor = MBox.getInstance().getUnReconciledMsgsDB().
					getDownloadMessageBackendIdsList(downloadAll, backendIdOrFilter);
			// First pass: rows whose backend id already has a local message get their local id and
			// downloaded flag set; each other backend id is collected once for fetching.
			if(cursor != null && cursor.moveToFirst()){

				String backendId = null;
				ArrayList<String> newReceivedMsgsBackendIds = new ArrayList<String>();

				do {
					backendId = cursor.getString(0);
					Log.v(TAG, "backendId=" + backendId);
					IUMessage message =	MBox.getInstance().getMessageByBackendId(backendId);
					if(message != null){
						boolean result = MBox.getInstance().getUnReconciledMsgsDB().updateEncoreId(backendId, message.getId());
						MBox.getInstance().getUnReconciledMsgsDB().updateIsDownlodedbyEncoreId(message.getId(), true);
						Log.v(TAG, "Message was dowloaded from MS and encore ID and IsDownloded updated in UnReconciledMsgsDB. " +
								" backend id : " + backendId + "encore id : " + message.getId() + " result = " + result);
					}
					else {
						if(!newReceivedMsgsBackendIds.contains(backendId)) {
							newReceivedMsgsBackendIds.add(backendId);
						}

						// message didn't received by native - download it now
						if(downloadAll) {
							Log.v(TAG, "Message didn't received by native. And we are in download all mode - download it now. backend id : "+backendId);
						} else {
							Log.v(TAG, "Message didn't received by native. Time out passed, downloading message anyway. backend id : "+backendId);
						}
					}

				} while (cursor.moveToNext());
				Log.v(TAG, "downloadUnreconciledMsgs newReceivedMsgsBackendIds size=" + newReceivedMsgsBackendIds.size());

				//get the messages from MS
				if(!MetaswitchUtils.getNewMessagesForSync(newReceivedMsgsBackendIds, false)
						&& newReceivedMsgsBackendIds.size() > 1) {
					//if there are missing messages, call get new messages again with each backend id so
					//we can be sure to get all the missing messages
					for(String backendIdMissing: newReceivedMsgsBackendIds){
						ArrayList<String> oneBackendIdArray = new ArrayList<String>();
						if(!oneBackendIdArray.contains(backendIdMissing)) {
							oneBackendIdArray.add(backendIdMissing);
						}
						MetaswitchUtils.getNewMessagesForSync(oneBackendIdArray, false);
					}
				}

				// update in unreconciledMsgsDB encoreid for new messages
				for(String backendIdUpdate: newReceivedMsgsBackendIds){
					IUMessage newMessage = MBox.getInstance().getMessageByBackendId(backendIdUpdate);
					if(newMessage != null){

						MBox.getInstance().getUnReconciledMsgsDB().updateEncoreId(backendIdUpdate, newMessage.getId());
						MBox.getInstance().getUnReconciledMsgsDB().updateIsDownlodedbyEncoreId(newMessage.getId(), true);
						Log.v(TAG, "message with backend id "+ backendIdUpdate + " has been downloaded from MS, encore id=" +newMessage.getId());

						isAnyMessageDownloaded = true;

						showNotification(newMessage);
					}
					else{
						Log.e(TAG, "CPM error - could not download message. backend id : "
								+ backendIdUpdate + " activating retry mechanism");
					}
				}
			}
			else{
				Log.v(TAG, "Handling the event CPM_MESSAGE_RECEIVED_BY_MS_TIMEOUT. No messages to download");
			}
		} catch (UInboxException e) {
			Log.e(TAG, "CPM error in downloadUnreconciledMsgs - could not download message.", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return isAnyMessageDownloaded;
	}

	/**
	 *
	 * @param msg - message to insert to unreconciled table
	 * @param segments - message segments, if message is SMS or MMS
	 * @throws UInboxException
	 */
	public static void insertEntryToUnreconciledMsgs(IUMessage msg, List<String> segments) throws UInboxException {

		// Records a locally created message, one entry per hash, and only while it has no backend
		// id. For each segment it skips entries already recorded for this native id, then looks
		// for a cloud row (source 2) with the same hash: a match links the cloud backend id to the
		// message, otherwise a new row is inserted from the local side.
		Log.w(TAG, "insertEntryToUnreconciledMsgs started");

		if(TextUtils.isEmpty(msg.getBackendID())){
			IVisitorResponse visitorResponse;
			Map<String, Object> map;
			Iterator<Map.Entry<String, Object>> iterator;
			Cursor cursor = null;
			String hashCode = null;
			String direction = null;

			visitorResponse = msg.accept(new UMessageHashVisitor(), null);
			map = visitorResponse.getVisitorResponse();
			iterator = map.entrySet().iterator();
			int segmantId = 1;
			while (iterator.hasNext()) {
				Map.Entry<String, Object> e = iterator.next();
				hashCode = (String) e.getValue();
				if (hashCode == null) {
					throw new UInboxException("insertEntryToUnreconciledMsgs got hashcode null");
				}
				direction = CpmUtils.getMessageDirection(msg.getSubType());
				// An incoming MMS carrying this hash marker ends the whole method without writing
				// any entry for it.
				if( direction.equals("I") && hashCode.equals("hash_not_valid_mms_no_attachments")){
					Log.v(TAG, "MMS message doesn't have attachments. reconciliation of the message will be done after message attachments retrieval");
					return;
				}
				else {
					try {
						// isEntryExistInUnreconciledTable treats lookup errors as not found, so
						// after an error this path goes on to query and may insert.
						if (!isEntryExistInUnreconciledTable(hashCode,
								msg, direction, segmantId)) {

							cursor = MBox.getInstance().getMsgFromUnreconciledTable(
									hashCode, msg.getMessageType(), direction, segmantId, 2, -1L);

							if (cursor != null && cursor.moveToFirst()) {
								//message was already has been inserted to unreconciled messages,
								//updated encore id, the message is in encore

								UnReconciledMessage toUpdateMessage = new UnReconciledMessage(cursor);
								Log.w(TAG, "insertEntryToUnreconciledMsgs message was found already in UnreconciledTable " +
										"unReconciledMessage = " + toUpdateMessage.toString());
								// The cloud row takes the local id and the message takes the cloud
								// backend id, which is then saved on the message row.
								MBox.getInstance().getUnReconciledMsgsDB().updateEncoreId(toUpdateMessage.backendId, msg.getId());
								toUpdateMessage.encoreId = msg.getId();

								//set backen id fot updating segments table
								String[] splitMessageBackendID = MessageUtils.splitBackendID(toUpdateMessage.backendId);
								msg.setBackendId(splitMessageBackendID[0], Long.parseLong(splitMessageBackendID[1]));
								MBox.getInstance().updateMessageBackendId(msg.getId(), msg.getBackendIDPrefix(), msg.getBackendIDIndex(), false);

								//update the unreconcile table
								if(msg.getMessageType() == IUMessage.MESSAGE_TYPE_SMS && CollectionUtils.isNotEmpty(segments)){
									updateUnreconcile(toUpdateMessage, segments.size());
								}
							}
							else{

								if(direction != null){
									long timeStamp = System.currentTimeMillis();
									UnReconciledMessage unReconciledMessage = null;
									int messageType = msg.getMessageType();
									// The 1L here matches the value searchInUnreconciledTbl and
									// isEntryExistInUnreconciledTable pass in their lookups, so a
									// later cloud message with this hash can find this row.
									unReconciledMessage = new UnReconciledMessage(
											hashCode, msg.getBackendID(),
											msg.getNativeId(),
											msg.getId(),
											1L,
											direction,
											messageType,
											timeStamp,
											false,
											false,
											0,
											segmantId,
											null);

									Log.i(TAG, "insertEntryToUnreconciledMsgs. INSERT NEW ENTRY TO UnReconciledMsgsDB: " + unReconciledMessage.toString());
									MBox.getInstance().getUnReconciledMsgsDB().insertEntry(unReconciledMessage);
								}
							}
						} else {
							// entry already exists - the segment index moves on for the next hash code
							segmantId++;
							continue;
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				segmantId++;
			}
		}
		else{
			// A message that already has a backend id is not recorded.
			Log.w(TAG, "insertEntryToUnreconciledMsgs got message with backend id: " + msg.getBackendID() + " this is wrong flow!!!");
		}
	}

	/**
	 * Returns the largest numeric index among the backend ids the query returns for this prefix,
	 * or -1 when there are none. Example: indexes 4, 12 and 7 give 12, since they are compared as
	 * numbers, not strings.
	 */
	public static long getMaxBackendIndex(String backendIdPrefix) {
		Log.i(TAG, "getMaxBackendIndex backendId=" + backendIdPrefix);
		long res = -1;
		Cursor cursor = null;

		try {
			cursor = MBox.getInstance().getUnReconciledMsgsDB().getMaxSegmentIndexByBackendId(backendIdPrefix);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String backendId = cursor.getString(0);
					Log.i(TAG, "nextBackendId=" + backendId);
					// An id that cannot be split or parsed throws out of the loop; the catch keeps
					// the largest index found so far.
					long tmp = Long.valueOf(MessageUtils.splitBackendID(backendId)[1]);
					if (tmp > res) {
						res = tmp;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getMaxBackendIndex " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Log.i(TAG, "getMaxBackendIndex return " + res);
		return res;
	}

	/**
	 *
	 * @param hashCode - message hash code
	 * @param msg - message to insert to unreconciled table
	 * @param messageDirection - message direction
	 * @param position - message position (segment index)
	 * @return true entry is in unreconciled table, otherwise false
	 */
	private static boolean isEntryExistInUnreconciledTable(String hashCode, IUMessage msg, String messageDirection, int position){
		// Looks for a row with the same hash, type, direction and segment, the value 1 also used
		// by searchInUnreconciledTbl, and this message's native id; any exception is logged and
		// counts as not found.
		Cursor cursor = null;
		try
		{
			cursor = MBox.getInstance().getMsgFromUnreconciledTable(hashCode, msg.getMessageType(),
					messageDirection, position, 1, msg.getNativeId());
			// Check if message already inserted
			if (cursor != null && cursor.moveToFirst()) {
				Log.i(TAG, "Entry exist in unreconciled table.");
				return true;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error isEntryExistInUnreconciledTable " + ex.getMessage(), ex);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Log.i(TAG, "Entry don't exist in unreconciled table.");
		return false;
	}

	/**
	 * Writes a cloud backend id onto the local side of a reconciled SMS: segment 1 also updates
	 * the message row's backend prefix and index, and a message with more than one segment gets
	 * its segment row updated with segment number and total. An unsplittable id changes nothing.
	 */
	private static void updateUnreconcile(UnReconciledMessage unReconciledMessage, int segmentCount){

		Log.w(TAG, "segmented sms - going to update segments backens ids");

		String backendId = unReconciledMessage.backendId;

		String[] splitMessageBackendID = MessageUtils.splitBackendID(backendId);
		if (splitMessageBackendID == null) {
			Log.e(TAG, "segmented sms - something wrong happened since the backend id should be exists at this point and now is " +  backendId);
		}
		else {
			//first segment - we need to update the message backend id
			if (unReconciledMessage.segmentIndex == 1) {
				ContentValues cv = new ContentValues();
				cv.put("backend_id_index", splitMessageBackendID[1]);
				cv.put("backend_id_prefix", splitMessageBackendID[0]);
				MBox.getInstance().getMessagesDB().updateEntry(unReconciledMessage.encoreId, cv);
				Log.d(TAG, "segmented sms - message backend id was updated for the first segment message id");
			}

			if(segmentCount > 1) {
				Segment segment = new Segment();
				segment.setBackendIDIndex(Long.valueOf(splitMessageBackendID[1]));
				segment.setBackendIDPrefix(splitMessageBackendID[0]);
				segment.setMessageId(unReconciledMessage.encoreId);
				segment.setSegmentNumber(unReconciledMessage.segmentIndex);
				segment.setTotalNumOfSegments(segmentCount);

				int numOfRows = MBox.getInstance().getSegmentsDB().updateSegmentFromCloud(segment);
				Log.d(TAG, "segmented sms - segment was updated in DB segment is  number of updated = " + numOfRows);
			}
		}
	}

	/**
	 * Insert message, To unreconciled messages DB
	 * @param cpmMessage - message to insert into DB
	 * @return Id of inserted row
	 * @throws UInboxException
	 */
	private static long handleUnreconciledMessage(
			UnReconciledMessage cpmMessage) throws UInboxException {

		// Returns the new row id, or -1 when this backend id and segment are already pending
		// (their flags are refreshed instead) or the insert yields no positive id.
		long res = -1;

		if(isBackendIdExistInUnreconciled(cpmMessage, true)){
			Log.v(TAG, "handleUnreconciledMessage.  message with same backend-id already exists in unreconciled. msg: " + cpmMessage.toString());
		} else {
			Log.v(TAG, "handleUnreconciledMessage started.  message was not received by native - insert an entry to UnReconciledMsgsTable ");
			res = MBox.getInstance().getUnReconciledMsgsDB().insertEntry(cpmMessage);

			Log.i(TAG, "handleUnreconciledMessage. INSERT NEW ENTRY TO UnReconciledMsgsDB: " + cpmMessage.toString());

			if(res <= 0){
				Log.e(TAG, "handleUnreconciledMessage(), could not insert entry to UnReconciledMsgsDB");
				res = -1;
			}
		}
		return res;
	}

	/**
	 * Check if backend Id already exists in unreconciled table
	 * @param cpmMessage - message to look for
	 * @param shouldUpdateMsgFlag - true in case the caller want to update message flag
	 * @throws UInboxException
	 */
	public static boolean isBackendIdExistInUnreconciled(UnReconciledMessage cpmMessage, boolean shouldUpdateMsgFlag) throws UInboxException {

		// Matches backend id and segment index together, so other segments of the same backend id
		// do not count. When shouldUpdateMsgFlag is set, the incoming message_flag is written
		// through updateUnreconciledMsgByBackendId, and true is returned whether or not that
		// update succeeds.
		Cursor cursor = null;

		try {
			Log.i(TAG, "isBackendIdExistInUnreconciled message updateMsgFlag=" + shouldUpdateMsgFlag + " with backendId="
					+ cpmMessage.backendId + " segmentIndex=" + cpmMessage.segmentIndex);
			// Look for an entry with same backend-id AND segment index that already exists in
			// unreconciled messages table

			cursor = MBox.getInstance().getUnReconciledMsgsDB().getMessageByBackendIdAndSegmentIndex(cpmMessage.backendId, cpmMessage.segmentIndex);

			if (cursor == null || !cursor.moveToFirst()) {

				return false;
			}

			Log.v(TAG, "isBackendIdExistInUnreconciled message with backend id:" + cpmMessage.backendId + " exists in UnReconciled messages table, DONT update the flags");

			if (shouldUpdateMsgFlag) {
				// Update the flags also, if needed
				ContentValues cv = new ContentValues();
				cv.put("message_flag", cpmMessage.messageFlag);
				if (MBox.getInstance().updateUnreconciledMsgByBackendId(cpmMessage.backendId, cv)) {
					Log.v(TAG, "isBackendIdExistInUnreconciled message with backend id "+ cpmMessage.backendId + " has " +
							"been updated with flags " + cpmMessage.messageFlag);
				}
			}
			return true;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Check if backend Id already exists in unreconciled table
	 * @param backendId - message backend id
	 * @param segmentIndex - segment index
	 */
	public static boolean isBackendIdExistInUnreconciled(String backendId, int segmentIndex){

		// Same lookup as the overload above, without touching flags and without throwing
		// UInboxException.
		Cursor cursor = null;

		try {
			Log.i(TAG, "isBackendIdExistInUnreconciled with backendId=" + backendId + " segmentIndex=" + segmentIndex);
			// Look for an entry with same backend-id AND segment index that already exists in
			// unreconciled messages table

			cursor = MBox.getInstance().getUnReconciledMsgsDB().getMessageByBackendIdAndSegmentIndex(backendId, segmentIndex);

			if(cursor == null || !cursor.moveToFirst()) {
				return false;
			}

			Log.v(TAG, "isBackendIdExistInUnreconciled message with backend id:" + backendId);
			return true;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Update the segment matching the unreconciled message in data base with its backend id
	 *
	 * @param unReconciledMessage - the reconciled unreconciled message
	 */
	private static void handleSegments(UnReconciledMessage unReconciledMessage) {

		// Writes the pending row's backend prefix and index onto the local message's segment row
		// whose number equals its segment index, stopping after the first one updated; with no
		// such segment or an unsplittable backend id nothing changes.
		List<Segment> dbSegments = MBox.getInstance().getSegmentsDB().getSegmentsByMessageId(unReconciledMessage.encoreId);

			for(Segment segment: dbSegments) {
				if(segment.getSegmentNumber() == unReconciledMessage.segmentIndex) {
					String[] split = MessageUtils.splitBackendID(unReconciledMessage.backendId);
					if(split != null) {
						segment.setBackendIDPrefix(split[0]);
						segment.setBackendIDIndex(Long.valueOf(split[1]));
						MBox.getInstance().getSegmentsDB().updateSegmentFromCloud(segment);
						break;
					}
				}
			}
	}

	/**
	 * Completes reconciliation of a cloud message matched to a local id. Segment 1 writes the
	 * backend id on the message row, and each segment updates the pending table and its segment
	 * row. Then a message marked deleted in the pending table gets a cloud delete request unless
	 * the cloud already flags it deleted; otherwise segment 1 syncs favourite state and cloud
	 * flags. Finally the pending rows for this id and segment are deleted and a sync flag is
	 * cleared.
	 */
	private static void handleReconciledMessage(UnReconciledMessage unReconciledMessage, List<Long> changedThreads) throws UInboxException {
		boolean result = false;

		Log.i(TAG, "handleReconciledMessage   Started");

		//handle save message backed id in messages table
		if(unReconciledMessage.segmentIndex == 1) {
			result = MBox.getInstance().updateMessageBackendId(
					unReconciledMessage.encoreId, unReconciledMessage.backendId, false);
			Log.v(TAG, "handleReconciledMessage()  with MsgID : " + unReconciledMessage.encoreId + "  was found in encore DB,"+
					" backend id was updated in encore DB and UnReconciledMsgsDB . Result is "+result);
		}

		//update the backend id in unreconciled messages table
		MBox.getInstance().getUnReconciledMsgsDB().updateBackendId(unReconciledMessage.backendId, unReconciledMessage.encoreId, unReconciledMessage.segmentIndex);

		handleSegments(unReconciledMessage);

		//message has been deleted before we got the backend id from MS, send delete request to MS
		if(MBox.getInstance().getUnReconciledMsgsDB().isMessageDeleted(unReconciledMessage.encoreId))
		{
			Log.v(TAG, "spam: message deleted, " + "encore_id:" + unReconciledMessage.encoreId 
					+ " backend_id:" + unReconciledMessage.backendId + " native_id:" + unReconciledMessage.nativeId);
			
			Log.v(TAG, "handleReconciledMessage()  Message encore ID : " + unReconciledMessage.encoreId + " was deleted before we got the backend id from MS." +
					" Send delete request to MS");
			
			// Only SMS and MMS are sent for cloud deletion; other types go straight to the cleanup
			// at the end.
			if(unReconciledMessage.messageType == IUMessage.MESSAGE_TYPE_SMS || unReconciledMessage.messageType == IUMessage.MESSAGE_TYPE_MMS){
				//message has been received from MS - the message should be deleted from MS
				String[] splitMessageBackendID = MessageUtils.splitBackendID(unReconciledMessage.backendId);
				if(splitMessageBackendID == null) {
					Log.v(TAG, "spam: splitMessageBackendID is null, " + "encore_id:" + unReconciledMessage.encoreId 
							+ " backend_id:" + unReconciledMessage.backendId);
					
					// This early return also skips the pending-row deletion and sync flag clearing
					// at the end.
					return;
				}
				
				if(!MetaswitchUtils.wasMessageDeleted(unReconciledMessage.messageFlag)){

					Log.v(TAG, "spam: message was not deleted, " + "encore_id:" + unReconciledMessage.encoreId 
							+ " backend_id:" + unReconciledMessage.backendId);
					
			    	// Builds a one-element JSON string array, the bracketed and quoted form that
			    	// storeDeletedMessagesBeforeDeleteFromMS parses.
			    	StringBuilder backendIDTodelete = new StringBuilder("[\"")
					.append(unReconciledMessage.backendId)
					.append("\"]");
					
					result = DeleteManager.INSTANCE.deleteMessagesFromServer(backendIDTodelete);
			    	Log.i(TAG, "handleReconciledMessage call deleteMessagesFromServer. " +
			    			"send delete request for message id : " + unReconciledMessage.encoreId + " Result is "+result);
			    	
				}
				Log.v(TAG, "spam: message was deleted???, " + "encore_id:" + unReconciledMessage.encoreId 
						+ " backend_id:" + unReconciledMessage.backendId);
			}
		}
		else if (unReconciledMessage.segmentIndex == 1) {
			//handle message favorite status
			handleMessageFavoriteStatus(unReconciledMessage);

			// update message flags
			result = MetaswitchUtils.updateMessageFlags(unReconciledMessage.backendId, 
					unReconciledMessage.messageFlag, changedThreads);

			Log.i(TAG, "handleReconciledMessage updateMessageFlags for message id : " + unReconciledMessage.encoreId + 
					" Result is "+result);
		}

		//reconciled the message in unreconciled messages table
		Log.v(TAG, "handleReconciledMessage()  Remove message from UnReconciledMessage DB.  Message =  "+ unReconciledMessage.toString());

		// Reached unless the early return above ran or an earlier call threw.
		MBox.getInstance().deleteReconciledMsgByEncoreId(unReconciledMessage.encoreId,
				unReconciledMessage.segmentIndex);

		MBox.getInstance().clearSyncFlag(unReconciledMessage.encoreId, 4);
	}

	/**
	 * Construct the top notification and call NotificationService for new messages
	 * @param newUMessage the new message
	 */
	private static void showNotification(IUMessage newUMessage) {
		if(newUMessage == null){
			Log.e(TAG, "showNotification has been called with new message null - wrong flow!!!");
			return;
		}

		// Notifies only for unread incoming messages modified at or after the stored initial sync
		// start time; when no start time is stored the threshold is 0, so the age check never
		// blocks.
		long initialSyncStartTime = MetaSwitchSettings.INSTANCE.getLongFromSettings("InitialSyncStartTime", 0);

		if((newUMessage.getModified().getTime() < initialSyncStartTime) || 
				(newUMessage.getMessageStatus() != IUMessage.Status.UNREAD) || (!newUMessage.isIncomingDirection())){
			return;
		}
		
		// The counter is incremented before any intent is sent; a result of 0 or below aborts
		// without notifying.
		int messageCounter = MessageCounters.incrmentCounter(EncoreApplication.getContext(), newUMessage);
		if(messageCounter <= 0) {
			Log.e(TAG, "messageCounter = " + messageCounter + " wrong counter!!!");
			return;
		}

		Log.i(TAG, "showNotification for message id: " + newUMessage.getId());

		Context ctx = EncoreApplication.getContext();
		// Two services are started with the same action: the business-logic receiver gets the
		// message and thread ids, the notification service only the message id.
		Intent intent = new Intent(EncoreApplication.getContext(),
				BusinessLogicReceiver.class);
		intent.setAction("com.att.action.NEW_MESSAGE_RECEIVED");
		intent.putExtra("messageId", newUMessage.getId());
		intent.putExtra("threadId", newUMessage.getThreadId());
		ctx.startService(intent);

		//update Notifications
		Intent service = new Intent("com.att.action.NEW_MESSAGE_RECEIVED");
		service.putExtra("messageId", newUMessage.getId());
		service.setClass(ctx, NotificationService.class);
		ctx.startService(service);
	}

	/**
	 * Walks every hash group the collision query returns and resolves each by hash, direction,
	 * type and segment index; thread ids changed by flag updates collect in changedThreads.
	 */
	public static synchronized void reconcileHashCollisionedMessages(ArrayList<Long> changedThreads) {


		Log.v(TAG, "reconcileHashCollisionedMessages started");

		Cursor collisionedCodesCursor = null;
		String hashCode =  null;
		String direction = null;
		int messageType = -1;
		int positionIndex = -1;

		try {
			//handling hash code collision, we go over the entries of the table collisioned by hash code and try to find a match
			collisionedCodesCursor = MBox.getInstance().getUnReconciledMsgsDB().getHashCollisionedcodes();
			if(collisionedCodesCursor != null && collisionedCodesCursor.moveToFirst()){
				// Column indexes are looked up once and reused for every row.
				int hashCodeIndex = collisionedCodesCursor.getColumnIndex("hash_code");
				int directionIndex = collisionedCodesCursor.getColumnIndex("message_direction");
				int messageTypeIndex = collisionedCodesCursor.getColumnIndex("message_type");
				int positionIndexIndex = collisionedCodesCursor.getColumnIndex("segment_index");
				do {
					hashCode = collisionedCodesCursor.getString(hashCodeIndex);
					direction = collisionedCodesCursor.getString(directionIndex);
					messageType = collisionedCodesCursor.getInt(messageTypeIndex);
					positionIndex = collisionedCodesCursor.getInt(positionIndexIndex);
					reconcileCollisionedMessages(hashCode,  direction, messageType, changedThreads, positionIndex);
				}while (collisionedCodesCursor.moveToNext());
			}
			else {
				Log.v(TAG, "reconcileHashCollisionedMessages - no hash collisioned codes have been found");
				return;
			}
		} finally {
			if (collisionedCodesCursor != null) {
				collisionedCodesCursor.close();
			}
		}
	}
	/**
	 * Pairs collided rows (source 10) of one hash with rows queried with value 1. Each collided
	 * row triggers a fresh lookup: on a match it is reconciled to that row's local id and its
	 * backend id is passed for deletion; without a match it is moved to source 2, the value
	 * reconcileMsgReceivedByNative searches, so a later native arrival can match it.
	 */
	private static void reconcileCollisionedMessages(
			String hashCode,  String direction, int messageType, ArrayList<Long> changedThreads, int position) {

		Log.v(TAG, "reconcileCollisionedMessages - hadnling hash code: " + hashCode
				+ " direction: " +  direction + " messageType" + messageType);

		Cursor cursor = null;
		Cursor collisionedMessagesCursor = null;
		try{
			collisionedMessagesCursor = MBox.getInstance().getMsgFromUnreconciledTable(
					hashCode, messageType, direction, position, 10);

			if(collisionedMessagesCursor == null || !collisionedMessagesCursor.moveToFirst()){
				Log.v(TAG, "reconcileCollisionedMessages. No messages have been retrieved  ");
				return;
			}

			//check if all messages have the same backend prefix - if not, get them sorted by timestamp
			if (!CpmUtils.isSameBackendPrefix(collisionedMessagesCursor)) {
				Log.v(TAG,
						"Collisioned messages don't share the same backend prefix, get them sorted by timestamp");

				collisionedMessagesCursor.close();
				collisionedMessagesCursor = null;
				collisionedMessagesCursor = MBox.getInstance().getMsgFromUnreconciledTable(
						hashCode, messageType, direction, position, 10,
						"time_stamp");
			}

			// Needed even when the first cursor is kept, because isSameBackendPrefix leaves it
			// past the last row.
			if(collisionedMessagesCursor == null || !collisionedMessagesCursor.moveToFirst()){
				Log.v(TAG, "reconcileCollisionedMessages. No messages have been retrieved  ");
				return;
			}

			int backendIdIndex = collisionedMessagesCursor.getColumnIndex("backend_id");
			String messageBackendId = null;

			//while there are messages need to be handled that have the same hash code-
			do{
				messageBackendId = collisionedMessagesCursor.getString(backendIdIndex);
				// Repeated for every collided row with the same key; only the first returned row's
				// local id is used.
				cursor = MBox.getInstance().getMsgFromUnreconciledTable(
						hashCode, messageType, direction, position, 1);
				UnReconciledMessage unreconciledMsg = null;
				//found matched message
				if(cursor != null && cursor.moveToFirst()){

					//unreconcilie the message, when unreconciledMsg is the first MATCHED message that found in unreconciled messages db
					unreconciledMsg = new UnReconciledMessage(collisionedMessagesCursor);

					long encoreMsgId = cursor.getLong(cursor.getColumnIndexOrThrow(
							"encore_message_id"));
					// Closed here because the variable is reassigned on the next pass.
					cursor.close();

					unreconciledMsg.encoreId = encoreMsgId;
					Log.v(TAG, "reconcileCollisionedMessages "
							+ "found matched encore message " + unreconciledMsg.toString());

					try {
						handleReconciledMessage(unreconciledMsg, changedThreads);
					} catch (UInboxException e) {
						// A failed reconciliation is only logged, and the deletion by backend id
						// below still runs.
						Log.e(TAG, "Exception in reconcileCollisionedMessages - could not handle handleReconciledMessage ", e);
					}

					//delete all messages with the same backend id
					MBox.getInstance().getUnReconciledMsgsDB().deleteMessageByBackendId(messageBackendId);

				}

				//message not found - update the message source of the entry
				else {
					Log.v(TAG, "reconcileCollisionedMessages - could not get matched native message for message backend id "
							+ messageBackendId);

					ContentValues cv = new ContentValues();
					// Value 2 puts the row where the native-side lookup with source 2 will see it.
					cv.put("message_source", 2);
					try {
						MBox.getInstance().updateUnreconciledMsgByBackendId(messageBackendId, cv);
					} catch (UInboxException e) {
						Log.e(TAG, "Exception in reconcileCollisionedMessages - could not update updateUnreconciledMsgByBackendId ", e);
					}
					if(cursor != null) {
						cursor.close();
					}
				}
			}while(collisionedMessagesCursor.moveToNext());

		} finally {
			if(collisionedMessagesCursor != null) {
				collisionedMessagesCursor.close();
			}
		}
	}

	/**
	 *  test if all entries of cursor have the same backend prefix
	 */
	private static boolean isSameBackendPrefix(Cursor cursor) {

		// Compares only the first character of each backend id. An empty or null cursor returns
		// true and a null id returns false. Example: ids starting A, A, B return false at the
		// third row. The cursor is left moved, so callers rewind it.
		boolean res = false;

		if(cursor != null && cursor.moveToFirst()) {

			int backendIdIndex = cursor.getColumnIndex("backend_id");
			String backendId = cursor.getString(backendIdIndex);
			char backendPrefix = 0;
			if(backendId != null) {
				backendPrefix =  backendId.charAt(0);
				Log.v(TAG, "isSameBackendPrefix first backend id=" + backendId);
			} else {
				Log.e(TAG, "Error in isSameBackendPrefix firstBackendId is null");
				return res;
			}

			while(cursor.moveToNext()) {
				backendId = cursor.getString(backendIdIndex);

				if(backendId != null) {
					Log.v(TAG, "isSameBackendPrefix - next backend id = " + backendId);
					if(backendId.charAt(0)!= backendPrefix) {
						Log.v(TAG, "isSameBackendPrefix - not same prefix");
						return res;
					}
				} else {
					Log.e(TAG, "Error in isSameBackendPrefix nextBackendId is null");
					return res;
				}
			}
			res = true;
		}
		else {
			res = true;
		}

		return res;
	}

	/**
	 * Retries hashing for cloud MMS rows stored without a hash. Each row that now gets a hash is
	 * deleted and fed again through handleMessageRecievedFromCloud as source 2; rows still without
	 * a hash stay for a later pass. If the last row with a non-negative result was inserted as
	 * pending and the device is in airplane mode with Wi-Fi, pending messages are downloaded at
	 * once; changed threads are resynced at the end, except after the early return.
	 */
	public static void getHashForNoHashMMSMessages() {

		Log.v(TAG, "downloadHeadersForNoHashMessages started");

		Cursor cursor = null;
		UnReconciledMessage unReconciledMessage = null;
		boolean isUnreconciledMessageInserted = false;

		ArrayList<Long> changedThreads = new ArrayList<Long>();
		try{
			cursor = MBox.getInstance().getUnReconciledMsgsDB().getNoHashMMSMessages();
			if(cursor == null || !cursor.moveToFirst()){
				Log.v(TAG, "downloadHeadersForNoHashMessages - there are no MMS with no hash, exit");
				return;
			}

			do{
				unReconciledMessage = new UnReconciledMessage(cursor);
				try {
					// A failed hash computation is logged and leaves the hash field unchanged for
					// the check below.
					unReconciledMessage.hashCode = MetaswitchUtils.getHashForMMS(unReconciledMessage);
				} catch (UInboxException e) {
					Log.e(TAG, "downloadHeadersForNoHashMessages, exception in getHashForMMS, try again later", e);
				}

				if (TextUtils.isEmpty(unReconciledMessage.hashCode)) {
					// Current message has not hash code. We will handle it later.
					Log.v(TAG, "get MMSmsg id -forNo MMSmsg id, MMSmsg id was not calculated for backend id " + 
							unReconciledMessage.backendId + " try again later");
					// In a do-while, continue jumps to the moveToNext condition, so the loop still
					// advances.
					continue;
				}

				//remove entry of the message from db
				MBox.getInstance().getUnReconciledMsgsDB().deleteMessageByBackendId(unReconciledMessage.backendId);
				Log.v(TAG, "get MMSmsg id for MMS message with backend id " +  unReconciledMessage.backendId + " got hash code " + unReconciledMessage.hashCode);

				unReconciledMessage.source = 2L;
				//insert the message to unrecosiled messages table or handle it
				int result = handleMessageRecievedFromCloud(unReconciledMessage, changedThreads);

				// Negative results leave the flag as it was; 1 sets it and 0 clears it, so the
				// last non-negative result decides.
				if(result >= 0){
					if(result > 0){
						isUnreconciledMessageInserted = true;
					}
					else{
						isUnreconciledMessageInserted = false;
					}
				}

			}while(cursor.moveToNext());
		}
		finally {
			if(cursor != null){
				cursor.close();
			}
		}

		//if we are on airplane mode and wifi connected, it will be nice to see the mms, and do it now
		if(isUnreconciledMessageInserted && NetworkConnectivityManager.isAirplaneModeOn()&& NetworkConnectivityManager.isWiFiConnected()) {
			Log.v(TAG, "getHashForNoHashMMSMessages airplane mode - download message immediatly");
			CpmUtils.downloadUnreconciledMsgs(true);
		}

		MBox.getInstance().bulkThreadResync(changedThreads);
	}

	/**
	 * Before a cloud delete request, records each listed SMS that exists locally as a row with
	 * source 12, the value isMessageDeletedResponse deletes by, so the cloud's later echo of that
	 * delete can be recognised and dropped.
	 */
	public static void storeDeletedMessagesBeforeDeleteFromMS(StringBuilder deletedMessagesBackendIds){

		//store at least beckend id prefix and index,
		//for this reason deletedMessagesBackendIds must be valid, for example, ["#1"]
		if(deletedMessagesBackendIds == null || deletedMessagesBackendIds.length() < 5){
			Log.v(TAG, "storeDeletedMessagesBeforeDeleteFromMS got non valid deletedMessagesBackendIds");
			return;
		}

		MBox mBox =  MBox.getInstance();

		//get the backend message ids - remove the first - [ - and the last - ]
		String backendIdsList = deletedMessagesBackendIds.toString().substring(1, deletedMessagesBackendIds.toString().length()-1);

		String[] backendIdBuff = backendIdsList.split(",");
		IUMessage msg = null;
		IVisitorResponse visitorResponse = null;
		Map<String, Object> map;
		String hashCode = null;
		String direction = null;
		UnReconciledMessage unReconciledMessage = null;
		String[] splitMessageBackendID = null;
		String backendId = null;

		for(int i = 0; i < backendIdBuff.length; i ++){

			//remove quotations for single backend id
			backendId = backendIdBuff[i].substring(1, backendIdBuff[i].length()-1);

			Log.v(TAG, "storeDeletedMessagesBeforeDeleteFromMS get message with backend id:" + backendId);
			// Lookup is limited to SMS, so other message types are not recorded.
			splitMessageBackendID = MessageUtils.splitBackendID(backendId);
			//check if there is a message with this backend id
			msg = mBox.getMessageByBackendId(splitMessageBackendID[0], splitMessageBackendID[1],
					IUMessage.MESSAGE_TYPE_SMS);

			if(msg != null){

				//handle only sms messages
				Log.v(TAG, "storeDeletedMessagesBeforeDeleteFromMS found message: " + msg.toString());
				visitorResponse = msg.accept(new UMessageHashVisitor(), null);
				map = visitorResponse.getVisitorResponse();
				hashCode = null;
				// Only the first hash entry is kept, which fits the segment index 1 given to the
				// row below.
				for (Map.Entry<String, Object> e : map.entrySet()) {
					hashCode = (String) e.getValue();
                    break;
				}
				direction = null;
				try {
					direction = CpmUtils.getMessageDirection(msg.getSubType());
				} catch (UInboxException e1) {
					Log.e(TAG, "Exception in storeDeletedMessagesBeforeDeleteFromMS non valid message subtype ", e1);
				}
				unReconciledMessage = new UnReconciledMessage(
						hashCode, backendId,
						msg.getNativeId(),
						msg.getId(),
						12L,
						direction,
						msg.getMessageType(),
						System.currentTimeMillis(),
						true,
						false,
						16,
						1,
						null);

				try {
					// Insert failures are logged and the loop moves on to the next id.
					if(MBox.getInstance().getUnReconciledMsgsDB().insertEntry(unReconciledMessage) > 0){
						Log.v(TAG, "storeDeletedMessagesBeforeDeleteFromMS - stored message: " + unReconciledMessage.toString());
					}
				} catch (UInboxException e) {
					Log.e(TAG, "Exception in storeDeletedMessagesBeforeDeleteFromMS - failed to insert record to unreconciled messages");
				}
			}
		}
	}

	/**
	 * Maps send and send-in-progress to "O", received to "I", and throws for every other subtype;
	 * insertEntryToUnreconciledMsgs and reconcileMsgReceivedByNative let that exception abort
	 * their work.
	 */
	public static String getMessageDirection(int msgSubType) throws UInboxException {

		String direction = null;

		if (msgSubType == IUMessage.MESSAGE_SUBTYPE_SEND || msgSubType == IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS) {
			direction = "O";
		} else {
			if (msgSubType == IUMessage.MESSAGE_SUBTYPE_RECEIVED) {
				direction = "I";
			} else {
			// Passing Exception because if we don't support direction we shouldn't continue with the flow
			  throw new UInboxException(" insertEntryToUnreconciledMsgs Error. sub type is not acceptable. subType = " + msgSubType);
			}
		}
		return direction;
	}

	/**
	 * Reports whether the cloud message matches a row the deleted-message query finds; on a match
	 * the source 12 rows for its backend id are deleted so the same echo is consumed once. The
	 * cursor is closed on every path.
	 */
	private static boolean isMessageDeletedResponse(UnReconciledMessage unReconciledMessage){
		Cursor cursor = null;
		try{
			Log.v(TAG, "isMessageDeletedResponse started with cpmMessage: " + unReconciledMessage.toString());

			cursor = MBox.getInstance().getUnReconciledMsgsDB().getEncoreDeletedMessage(unReconciledMessage);
			if(cursor != null && cursor.moveToFirst()){

				Log.v(TAG, "isMessageDeletedResponse found matched entry, delete it and return");
				MBox.getInstance().getUnReconciledMsgsDB().deleteMessageByBackendIdAndSourceCode(
						unReconciledMessage.backendId, 12);

				return true;
			}

		}
		finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * handle the case the message not exists is Metaswitch
	 * @param backendId - message backend id
	 */
	public static void handleMessageNotExistsInCloud(String backendId) {


		// Reacts to a backend id the cloud reports missing: a pending row without a native id
		// (below 1) is kept but set to flag 16 and marked downloaded and deleted, while a row that
		// has a native id is deleted. No row, or a null cursor, changes nothing.
		Cursor cursor = MBox.getInstance().getUnreconciledMessageByBackendId(backendId);

		if(cursor != null){

			try {

				if(cursor.moveToFirst()){

					long nativeId = cursor.getLong(cursor.getColumnIndex("native_id"));

					// Closed and nulled before the update so the finally block does not close it
					// again.
					cursor.close();
					cursor = null;

					if(nativeId < 1){

						Log.v(TAG, "handleMessageNotExistsInCloud - no native id in unreconciled table, " +
								"mark entry as deleted and wait for it's native part");

						ContentValues cv = new ContentValues();
						cv.put("message_flag", 16);
						cv.put("is_downloaded", "1");
						cv.put("is_deleted", "1");

						MBox.getInstance().updateUnreconciledMsgByBackendId(backendId, cv);
					}
					else{
						Log.v(TAG, "handleMessageNotExistsInCloud native id = " + nativeId + " delete the entry from unreconciled messages");
						MBox.getInstance().deleteUnreconciledMessageByBackendId(backendId);
					}
				}
 			} catch (UInboxException e1) {
				Log.e(TAG, "Exception in handleMessageNotExistsInCloud ", e1);
			} finally {
				if(cursor != null)
					cursor.close();
			}
		}
	}

	/**
	 * Syncs favourite state from a matched cloud message. Flag values of 16 or more return at
	 * once, as do a missing local message and equal state on both sides. When the local copy is
	 * favourite but the cloud flag is not, setMessagesFavoriteState is called with the local
	 * message and bit 8 is set on the in-memory flag, which handleReconciledMessage then passes to
	 * updateMessageFlags; favourite in the cloud but not locally changes nothing here.
	 */
	private static void handleMessageFavoriteStatus(UnReconciledMessage cpmMessage) {

		Log.v(TAG, "handleMessageFavoriteStatus started cpmMessage = " + cpmMessage.toString());

		if(cpmMessage.messageFlag >= 16){
			Log.v(TAG, "handleMessageFavoriteStatus - message has been deleted from cloud, nothing to do");
			return;
		}

		IUMessage encoreMessage = MBox.getInstance().getMessageByMessageId(cpmMessage.encoreId);
		if(encoreMessage == null){
			Log.w(TAG, "handleMessageFavoriteStatus - no encore message has been found for message id " + cpmMessage.encoreId);
			return;
		}

		boolean isFavoriteOnCloud = MetaswitchUtils.isMessageFavorite(cpmMessage.messageFlag);

		Log.v(TAG, "handleMessageFavoriteStatus - isFavoriteOnCloud = " + isFavoriteOnCloud);
		Log.v(TAG, "handleMessageFavoriteStatus - encore is favorite = " + encoreMessage.isFavourite());

		//if no changes in favorite status - the local is shae as cloud, do nothing
		if(isFavoriteOnCloud == encoreMessage.isFavourite()){
			return;
		}

		//if encore contains favorite, but not the cloud - update the favorite state and the flags
		if(!isFavoriteOnCloud && encoreMessage.isFavourite()){
			MetaswitchUtils.setMessagesFavoriteState(new IUMessage[]{encoreMessage});
			cpmMessage.messageFlag |= 8;
		}
	}

	/**
	 * Formats a millisecond timestamp for logs as day/month/year with 24-hour time in the default
	 * time zone; any error yields a fixed text instead of an exception.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDate(long longStamp) {
		String stringDate = "";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			stringDate = formatter.format(longStamp);
		} catch (Exception ex) {
			Log.e(TAG, ex);
			stringDate = " failed to parse timestamp";
		}

		return stringDate;
	}

	/**
	 * Moves a timestamp to 23:59:59 of the same local day. Formatting and re-parsing at second
	 * precision drops the milliseconds, then the calendar sets hour, minute and second; only a
	 * parse failure returns -1. Example: 10:15:30.250 on some day becomes 23:59:59.000 on that
	 * day.
	 */
	@SuppressLint("SimpleDateFormat")
	public static long fixTimestampToEndOfDay(long longStamp) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		long fixedTimestamp;
		try {
			Date date = formatter.parse(formatter.format(longStamp));
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);

			fixedTimestamp = cal.getTimeInMillis();

		} catch (ParseException e) {
			Log.e(TAG, e);
			fixedTimestamp = -1;
		}

		return fixedTimestamp;
	}

	/**************************************************************************
	 * Reset CPM WA Variables
	 **************************************************************************/

	public static void resetCpmWaVars(){
		//reset short retries variables
		MetaSwitchSettings.INSTANCE.saveInSettings(CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD,
				_CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD,false);
		// Together with the call above and those below, writes every wait and retry key back to
		// its underscore-prefixed default; only the deletion wait is saved with true as the last
		// argument.
		MetaSwitchSettings.INSTANCE.saveInSettings(CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD,
				_CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD,false);
		MetaSwitchSettings.INSTANCE.saveInSettings(NUM_OF_SHORT_RETRIES,
				_NUM_OF_SHORT_RETRIES,false);

		//reset long retries variables
		MetaSwitchSettings.INSTANCE.saveInSettings(CPM_LONG_TIME_TO_WAIT_BEFORE_UPLOAD,
				_CPM_LONG_TIME_TO_WAIT_BEFORE_UPLOAD,false);
		MetaSwitchSettings.INSTANCE.saveInSettings(CPM_LONG_TIME_TO_WAIT_BEFORE_DOWNLOAD,
				_CPM_LONG_TIME_TO_WAIT_BEFORE_DOWNLOAD,false);

		//reset delete
		MetaSwitchSettings.INSTANCE.saveInSettings(CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE,
				_CPM_TIME_TO_WAIT_BEFORE_DELETE_MESSAGE, true);
	}
}
