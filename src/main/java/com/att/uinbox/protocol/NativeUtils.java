package com.att.uinbox.protocol;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.interfaces.IProgressInformation;
import com.att.interfaces.IVisitObserver;
import com.att.logger.Log;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.IController;
import com.att.uinbox.syncmanager.MessageCounters;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utility class for any kind of related native db functionalities.
 */
public class NativeUtils
{
	
	/**
	 * The threshold number of messages in case of regular UI update
	 */
	private static final int SMALL_UPDATE_TRESHOLD_COUNT = 20;
	
	/**
	 * The threshold number of messages in case of large number of messages in sync 
	 */
	private static final int LONG_UPDATE_TRESHOLD_COUNT = 200;
	
	private static final String TAG = "NativeUtils";
	
	private static final Uri SIM_CARD_CONTENT_URI = Uri.parse("content://sms/icc");
	
	/**
	 * insert the message into the internal database if it does not exist there yet
	 * @param nativeUMessage the message read from the native database
	 * @param changedThreads threads to resync later, or null to resync the filter db right away
	 */
	public static synchronized void resolveMessageIntoInternalDB(IUMessage nativeUMessage,ArrayList<Long> changedThreads)
	{
		Log.v(TAG, "resolveMessageIntoInternalDB started message type=" + nativeUMessage.getMessageType());
		// The whole body is skipped for a null message, and any exception inside is logged and
		// swallowed, so callers carry on with the next message.
		if (nativeUMessage != null)
		{
			Context context = EncoreApplication.getContext();
			MBox mbox = MBox.getInstance();
			// A deposit type of -1 means not yet set. Both deposit and send type are then seeded
			// from the message type, so the send-type check below sees, for example, 102 for an
			// MMS.
			if (nativeUMessage.getMessageDepositType() == -1)
			{
				//Out initial message deposit type
				nativeUMessage.setMessageDepositType(nativeUMessage.getMessageType());
				
				//Out initial message send type
				nativeUMessage.setMessageSendType(nativeUMessage.getMessageType());
			}
			try
			{
				long nativeId = nativeUMessage.getNativeId();
				Log.i(TAG, "resolveMessageIntoInternalDB this is Native id " + nativeId);
				// The first lookup is by native id plus type. Only subtype 200 with send type 102
				// falls back to a lookup by modification time.
				IUMessage[] msg = mbox.getIUMessagesByNativeId(nativeId, nativeUMessage.getMessageType());
				if(Utils.isArrayEmpty(msg) && nativeUMessage.getSubType() == IUMessage.MESSAGE_SUBTYPE_SEND &&
						nativeUMessage.getMessageSendType() == IUMessage.MESSAGE_TYPE_MMS ){
					// not found by native id - look the message up by its modification time
					msg = mbox.getMessagesByModTime(nativeUMessage);
				}

				// check if this message already exist in mBox
				if (Utils.isArrayEmpty(msg)) {
					Log.i(TAG, "NEW MESSAGE FOUND: Add to Encore DB: " + nativeUMessage.toString());

					// When enabled, the modification time is replaced by a setting parsed as
					// "yyyy-MM-dd HH:mm:ss". A parse failure throws into the catch below, so the
					// message is not added.
					if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("setNativeMessageTime", false)) {
						String nativeMessageTime = MetaSwitchSettings.INSTANCE.getStringFromSettings("nativeMessageTime", null);
						DateFormat formatter;
						formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = formatter.parse(nativeMessageTime);
						nativeUMessage.setModified(date);
					}

					//Check if this is actually voice mail sent via MMS
					if (nativeUMessage.getMessageType() == IUMessage.MESSAGE_TYPE_MMS &&
						MetaswitchUtils.isVoiceMessageToMMSSubject(((UMmsMessage)nativeUMessage).getSubjectFromNative())) {
						// The type is changed to 100 before createMessage, so the stored message
						// is kept as a voice message.
						Log.i(TAG, "THIS IS VOICE MAIL");
						((UMmsMessage)nativeUMessage).messageType = IUMessage.MESSAGE_TYPE_VOICE_TEXT;
					}
										
					// add a new message to mBox
					IUMessage newMessage = mbox.createMessage(nativeUMessage, false);
					
					// take over the id assigned by the internal db
					nativeUMessage.updateIdAfterCreate(newMessage);
					
					// The thread id is read after updateIdAfterCreate. A value of -1 means no
					// thread and nothing is resynced.
					long newThreadId = nativeUMessage.getThreadId();
					if (newThreadId > -1) {
						if (changedThreads == null) {
							// only in case we didn't send the array we update the Filterdb right away
							mbox.resyncFilterDb(newThreadId);
						} else {
							// add the threadID to be sync later
							addThreadToSync(changedThreads, newThreadId);
						}
					}
					//inc the new-msg-count (if required)
					if (nativeUMessage.getMessageStatus() == IUMessage.Status.UNREAD)
					{
						// Only messages with status 401 count toward the new-message counter.
						MessageCounters.incrmentCounter(context, nativeUMessage);	
					}
					
					// Attachments are handled after the internal id has been taken over from the
					// created message.
					nativeUMessage.handleAttachmentRetrivalAndAssignment();
					
					// A message without a back-end id is not yet reconciled. Sync flag 4 marks it
					// for deposit, in the database and on the in-memory object alike.
					if(nativeUMessage.getBackendID() == null){
						if (newMessage.isCpmSupportedType()) {
							CpmUtils.insertEntryToUnreconciledMsgs(newMessage, (List<String>) null);
							
							// If message Time < provisioning time of Settings then updateMessageSyncFlags
							long lastRegistrationTimeFromSettings = MetaSwitchSettings.INSTANCE.getLongFromSettings("nimbusProvisionTimeStamp", 0L);
							// The provisioning time defaults to 0, so when it is unset no message
							// is older and none is marked.
							long messageModifiedTime = newMessage.getModified().getTime();

							// Mark those unReconciledMessages to be deposit
							if ( messageModifiedTime < lastRegistrationTimeFromSettings) {
								mbox.updateMessageSyncFlags(nativeUMessage.getId(),4);
								nativeUMessage.setSyncFlags(4);
								Log.v(TAG, "resolveMessageIntoInternalDB - existing message has been marked to be deposit.");
							}					
						}
						else {
							// non-cpm supported native messages without back-end id are marked to be deposit
							mbox.updateMessageSyncFlags(nativeUMessage.getId(),4);
							nativeUMessage.setSyncFlags(4);
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, ex);
			}
		}
	}

	/**
	 * Insert a list of messages into Encore internal database
	 * only non exist messages will be created
	 * @param list
	 */
	public static void resolveListIntoInternalDB(Context context, IController controller,List<IUMessage> list, boolean isInitialSync)
	{
		// A null or empty list does nothing and sends no UI update.
		if (list != null && !list.isEmpty())
		{
			MBox mbox = MBox.getInstance();
			int internalIterator = 0;
			int numberOfmessagesAdded = 0;
			// The first UI refresh comes after 20 messages and then every 200. For 450 messages,
			// refreshes happen at 20, 220 and 420, and the final 30 are covered after the loop.
			int uiUpdateThredShold = SMALL_UPDATE_TRESHOLD_COUNT;
			int size = list.size();
			ArrayList<Long> changedThreads = new ArrayList<Long>();
			// The CPM handler needs an observer, but its callbacks are not used here.
			IVisitObserver receiveObserver = new IVisitObserver(){
				
				@Override
				public void reportProgress(VisitorAction aVisitorAction,IProgressInformation aProgressInformation) {
				}
				
				@Override
				public void messageActionSucseeded(VisitorAction visitorAction, IUMessage message) {
				}
				
				@Override
				public void messageActionFailed(VisitorAction visitorAction, long encoreMessageID) {
				}
			};
			for (int i = 0; i < size; i++) {
				try {
					IUMessage nativeUMessage = list.get(i);
					if (nativeUMessage != null) {
						long nativeId = nativeUMessage.getNativeId();
						Log.i(TAG, "resolveListIntoInternalDB this is Native id " + nativeId + " type=" + nativeUMessage.getMessageType());
						internalIterator++;
						numberOfmessagesAdded++;
						boolean isMessageResolved=false;
						
						if(nativeUMessage.isCpmSupportedType()){
							
							// A positive id means the CPM path already holds the message.
							// Otherwise it goes through the generic resolve below.
							long mboxId = CpmUtils.handleMessageRecievedFromNative(nativeUMessage, null, receiveObserver);
							if (mboxId > 0)
							{
								Log.v(TAG, "resolveMessageIntoInternalDB encore Message id " + mboxId + " found for native id " + nativeUMessage.getNativeId());
								isMessageResolved=true;
								if (numberOfmessagesAdded >= uiUpdateThredShold) {
									updateUI(context, isInitialSync);
									numberOfmessagesAdded=0;
									uiUpdateThredShold = LONG_UPDATE_TRESHOLD_COUNT;
									// Collected thread ids are resynced with each UI refresh, then
									// cleared so each id is synced once per batch.
									mbox.bulkThreadResync(changedThreads);
									changedThreads.clear();
									if (internalIterator > LONG_UPDATE_TRESHOLD_COUNT) {
										uiUpdateThredShold = LONG_UPDATE_TRESHOLD_COUNT;
									}
								}
							}
						}
						if (!isMessageResolved ) {
							Log.v(TAG, "#### resolveMessageIntoInternalDB from NativeUtils type="+nativeUMessage.getMessageType());
							resolveMessageIntoInternalDB(nativeUMessage,changedThreads);
							// notify the ui
							if (numberOfmessagesAdded >= uiUpdateThredShold) {
								updateUI(context, isInitialSync);
								numberOfmessagesAdded=0;
								uiUpdateThredShold = LONG_UPDATE_TRESHOLD_COUNT;
								mbox.bulkThreadResync(changedThreads);
								changedThreads.clear();
								if (internalIterator > LONG_UPDATE_TRESHOLD_COUNT) {
									uiUpdateThredShold = LONG_UPDATE_TRESHOLD_COUNT;
								}
							}
						}
					} else {
						// set object to null in order to free memory
						list.set(i, null);
					}
				}  catch (Exception ex) {
					// A failure on one entry does not stop the rest of the list.
					Log.e(TAG, ex);
				}
			}

			// Remaining threads are resynced even when no UI refresh follows.
			mbox.bulkThreadResync(changedThreads);

			if (numberOfmessagesAdded > 0) {
				updateUI(context, isInitialSync);
			}
		}
	}
	
	/**
	 * Asks BusinessLogicReceiver to refresh the inbox. The extra key "isintialsync" must match
	 * what the receiver reads.
	 */
	private static void updateUI(Context context, boolean isInitialSync) {
		Intent updateUIIntent = new Intent(context,BusinessLogicReceiver.class);
		updateUIIntent.setAction("com.att.action.UINBOX_UPDATED");
		updateUIIntent.putExtra("isintialsync", isInitialSync);
		context.startService(updateUIIntent);
	}

	private static void addThreadToSync(ArrayList<Long> changedThreads, long updatedThread)
	{
		if (updatedThread > -1 && changedThreads != null)
		{
			Long val = Long.valueOf(updatedThread);
			// Keeps the list free of duplicates. A thread of -1 or a null list is ignored.
			if (!changedThreads.contains(updatedThread))
			{
				changedThreads.add(val);
			}
		}
	}

	/**
	 * Change the read state of the given MMS message
	 * @param message
	 * @param newReadState true for read, false for unread
	 * @return true = success
	 */
	public static boolean setMmsMessageReadState(Context context, IUMessage message, boolean newReadState) {
		return setMessageReadState(context, message, Telephony.Mms.CONTENT_URI, newReadState);
	}

	/**
	 * Change the read state of the given SMS message
	 * @param message
	 * @param newReadState true for read, false for unread
	 * @return true = success
	 */	
	public static boolean setSmsMessageReadState(Context context, IUMessage message, boolean newReadState)
	{
		return setMessageReadState(context, message, Telephony.Sms.CONTENT_URI, newReadState);
	}
	
	/**
	 * Change the "new" state of the given call log entry
	 * @param context
	 * @param message
	 * @param newReadState
	 * @return true = success
	 */
	public static boolean setCallLogMessageReadState(Context context, IUMessage message, boolean newReadState)
	{
		ContentValues messageContentValues = new ContentValues();
		// The call log "new" flag is inverted: read stores "0" and unread stores "1".
		messageContentValues.put("new", newReadState ? "0":"1");
		boolean success = false;
		try
		{
			context.getContentResolver().update(CallLog.Calls.CONTENT_URI, messageContentValues, "_id=?", new String[]
			{ String.valueOf(message.getNativeId()) });
			// Returns true whenever update does not throw, even if no row matched.
			success = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, e);
		}
		return success;
	}
	
	/**
	 * Change the read state of a message in the native database
	 * @param context
	 * @param message
	 * @param newReadState
	 * @return true = success
	 */
	private static boolean setMessageReadState(Context context, IUMessage message, Uri contentUri, boolean newReadState) 
	{
		boolean success = false;
		try 
		{
			Uri messageDeviceURI = Uri.withAppendedPath(contentUri, String.valueOf(message.getNativeId()));
			ContentValues messageContentValues = new ContentValues();
			// The same column constant is used for both the SMS and the MMS URI: 1 means read, 0
			// means unread.
			messageContentValues.put(Telephony.Mms.READ,(newReadState ? 1:0));
			context.getContentResolver().update(messageDeviceURI, messageContentValues, null, null);
			success = true;
		} 
		catch (Exception ex) 
		{
			Log.e(TAG,ex);
		}
		return success;
	}

	
	/**
	 * Types 101, 102 and 104 map to SMS, MMS and call log. A native id of 0 leaves the selection
	 * null, which deletes every row under that URI.
	 */
	public static long deleteMessage(long nativeId, int messageType)
	{
		Log.v(TAG, "deleteMessage native id=" + nativeId + " messageType="+messageType);
		Uri CONTENT_URI = null;
		switch (messageType)
		{
		case IUMessage.MESSAGE_TYPE_SMS:
			CONTENT_URI = Telephony.Sms.CONTENT_URI;
			break;
		case IUMessage.MESSAGE_TYPE_MMS:
			CONTENT_URI = Telephony.Mms.CONTENT_URI;
			break;
		case IUMessage.MESSAGE_TYPE_CALL_LOG:
			CONTENT_URI = CallLog.Calls.CONTENT_URI;
			break;
		}
		String where = null;
		if (nativeId != 0)
		{
			where = " _id IN (" + nativeId + ")";
		}
		return EncoreApplication.getContext().getContentResolver().delete(CONTENT_URI, where, null);
	}
	
	/**
	 * nativeIds is a list ending in one separator, e.g. "5,8," becomes "_id IN (5,8)". A null or
	 * empty string leaves the selection null and deletes every row under the URI.
	 */
	public static int deleteBulk(String nativeIds, int messageType)
	{
		Uri CONTENT_URI = null;
		switch (messageType)
		{
		case IUMessage.MESSAGE_TYPE_SMS:
			CONTENT_URI = Telephony.Sms.CONTENT_URI;
			break;
		case IUMessage.MESSAGE_TYPE_MMS:
			CONTENT_URI = Telephony.Mms.CONTENT_URI;
			break;
		case IUMessage.MESSAGE_TYPE_CALL_LOG:
			CONTENT_URI = CallLog.Calls.CONTENT_URI;
			break;
		}
		String where = null;
		if (nativeIds != null && !TextUtils.isEmpty(nativeIds))
		{
			// drop the trailing separator of the id list
			where = " _id IN (" + nativeIds.substring(0, nativeIds.length() - 1) + ")";
		}
		return EncoreApplication.getContext().getContentResolver().delete(CONTENT_URI, where, null);
	}
	

	public static boolean deleteSmsEntry(long nativeID)
	{
		boolean success = false;
		try
		{
			Uri tableUri;
			// non-positive ids refer to messages stored on the SIM card
			if(nativeID > 0){
				tableUri = Telephony.Sms.CONTENT_URI;
			} 
			else{
				tableUri = SIM_CARD_CONTENT_URI;
			}
			Log.v(TAG,"NativeUtils.deleteSmsEntry() tableUri:"+tableUri);
			Uri smsMessageDeviceURI = Uri.withAppendedPath(tableUri,String.valueOf(Math.abs(nativeID)));
			Log.v(TAG,"NativeUtils.deleteSmsEntry() smsMessageDeviceURI:"+smsMessageDeviceURI);
			success = (EncoreApplication.getContext()
					.getContentResolver().delete(smsMessageDeviceURI, null, null) == 1);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "NativeUtils.deleteSmsEntry() an error has occurred - ", ex);
		}
		
		return success;
	}
	
	public static String getNativeFileName(Cursor cursor, String contentMime, int messageType)
	{
		// The name is taken from "cl", then "name", then a fixed voice file name for type 100,
		// then "cid" without angle brackets ("<img1>" gives "img1"). If all are empty, it falls
		// back to "untitled".
		String name = cursor.getString(cursor.getColumnIndex("cl"));
		
		if (name == null)
		{
			name = cursor.getString(cursor.getColumnIndex("name"));
		}
		
		if ((name == null) && (messageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT))
		{
			name = "Voice_Text.amr";
		}
		
		if (name == null)
		{
			String cid = cursor.getString(cursor.getColumnIndex("cid"));
			if (cid != null)
			{
				if (cid.startsWith("<"))
				{
					cid = cid.substring(1);
				}
				if (cid.endsWith(">"))
				{
					cid = cid.substring(0,cid.length()-1);
				}
				name = cid;
			}
		}
		if (name == null || name.length()==0)
		{
			name = "untitled";
		}
		
		return name;
	}
	
	public static void refreshFromNativeDelayed()
	{
		// The sync service is started with the REFRESH_FROM_NATIVE action, and the refresh work
		// runs there.
		Intent nativeSyncManagerIntent = new Intent("com.att.action.SYNC_WITH_NATIVE", null, EncoreApplication.getContext(), SyncManagerRefresh.class);
		nativeSyncManagerIntent.putExtra("synmanager-action", "REFRESH_FROM_NATIVE");
		EncoreApplication.getContext().startService(nativeSyncManagerIntent);
	}
}
