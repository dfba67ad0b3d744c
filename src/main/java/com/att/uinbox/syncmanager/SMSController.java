/*
 * Reads SMS rows newer than a stored sync mark from the Android Telephony SMS provider, one page
 * at a time, and turns them into USmsMessage objects. getAllMessages hands a fresh list to
 * retrieveDeviceSMSMessages, which queries by date with LIMIT and OFFSET placed in the sort order,
 * keeps only inbox, sent, outbox and failed rows, and builds each one through
 * createNewUMessageForDeviceSMSMessage. The "LastSyncTimeSms" setting is the state shared between
 * calls: it is read before each query and moved to the current time only when a page comes back
 * short. The static handleWapPushMessage is also used for SIM card rows; it replaces a push
 * sender's address and, when the body lacks the R.string.http text, decodes the body as hex.
 */
package com.att.uinbox.syncmanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.MutableString;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * This a mobile native SMS Controller.
 */
public class SMSController implements IController
{
	public static final int ANDROID_MESSAGE_TYPE_ALL = 0;    // android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_ALL
	public static final int ANDROID_MESSAGE_TYPE_INBOX = 1;   // android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX
	public static final int ANDROID_MESSAGE_TYPE_SENT = 2;    // android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT
	public static final int ANDROID_MESSAGE_TYPE_DRAFT = 3;   // android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT
	public static final int ANDROID_MESSAGE_TYPE_OUTBOX = 4;  // android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX
	public static final int ANDROID_MESSAGE_TYPE_FAILED = 5;  // android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED
	public static final int ANDROID_MESSAGE_TYPE_QUEUED = 6;  // android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED
	
	// Native push subPart address
	private static final String NATIVE_PUSH_SENDER_BROWSER_MSG = "browser message";
	/**
	 * These are lower case because handleWapPushMessage lowercases the address before its prefix
	 * test; "webmessage" and "web message" are listed separately because spaces are not normalized
	 * before matching.
	 */
	private static final String NATIVE_PUSH_SENDER_WEB_MSG = "web message";
	private static final String NATIVE_PUSH_SENDER_WEBMSG = "webmessage";
	private static final String NATIVE_PUSH_SENDER_PUSH_MSG = "push message";
	private static final String NATIVE_PUSH_SENDER_WAP_PUSH = "wap push";

	/**
	 * Intent action strings; SmsDeliveredBroadcastReceiver compares incoming actions against
	 * SMS_DELIVERED.
	 */
	public static final String RESPOND_VIA_MESSAGE = "android.intent.action.RESPOND_VIA_MESSAGE";
	public static final String SMS_DELIVERED = "android.provider.Telephony.SMS_DELIVER";
	static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public static final String SMS_SENT = "com.att.action.SMS_SENT";
	static final String WAP_PUSH_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";

	private static final String TAG = "SMSController";

	/**
	 * Returned by getControlerKey so callers can tell this device-provider controller apart from
	 * the SIM card one.
	 */
	public static final String CONTROLLER_KEY_SMS = "Sms";

    /**
    * The content:// style URL for the given table
    */
	private static final Uri CONTENT_URI = android.provider.Telephony.Sms.CONTENT_URI;

	/**
	 * This method returns the controller key used by UInboxInterface interface.
	 *
	 * @return The controller key string.
	 */
	@Override
	public String getControlerKey()
	{
		return CONTROLLER_KEY_SMS;
	}
	
	/**
     * This method retrieves the device SMS messages newer than the last sync time.
	 * 
     * @param applicationContext - Client context.
     * @param offset - offset of the list
     * @param numberOfMessages - number of item wanted
     * @return List of IUMessage objects.
     */
	@Override
	public List<IUMessage> getAllMessages(Context applicationContext, int offset, int numberOfMessages)
	{
		List<IUMessage> uMessagesConnection = new ArrayList<IUMessage>();
		// Exceptions are caught inside retrieveDeviceSMSMessages, so the caller always gets a
		// list, possibly empty or holding only the rows read before a failure.
		retrieveDeviceSMSMessages(applicationContext, uMessagesConnection, offset, numberOfMessages);
		
		Log.i(TAG, "getAllMessages numOfMessages "+" " +uMessagesConnection.size());
		
        return uMessagesConnection;
	}
	
	private void retrieveDeviceSMSMessages(Context applicationContext, List<IUMessage> uMessagesConnection, int offset, int numberOfMessages)
	{
		Cursor cursor = null;
		
		try
		{
			// A default of 0 means that on the first sync every row with a positive date matches
			// the selection.
			long lastSyncTime = MetaSwitchSettings.INSTANCE.getLongFromSettings("LastSyncTimeSms", 0L);
			String selection =  android.provider.Telephony.Sms.DATE + " > ? ";
			String[] selectionArgs = {Long.toString(lastSyncTime)};

			// The paging clause rides on the sort order string; for example numberOfMessages 50
			// and offset 100 give "date DESC LIMIT 50 OFFSET 100", newest first.
			cursor = applicationContext.getContentResolver().query(CONTENT_URI, null,
					selection, selectionArgs, android.provider.Telephony.Sms.DATE + " DESC" + " LIMIT " + numberOfMessages + " OFFSET " + offset);
			// A null or empty cursor adds nothing and also skips the sync-mark update below, so
			// the mark stays where it was.
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					boolean isValidUMessageType = false;
					
					int androidMessageType = cursor.getInt(cursor.getColumnIndex(android.provider.Telephony.Sms.TYPE));
					// Draft, queued and any other types are skipped. They still count in
					// cursor.getCount, so the returned list can be shorter than the page even when
					// the sync mark is not moved.
					switch (androidMessageType)
					{
						case ANDROID_MESSAGE_TYPE_INBOX:
						case ANDROID_MESSAGE_TYPE_OUTBOX:
						case ANDROID_MESSAGE_TYPE_FAILED:
						case ANDROID_MESSAGE_TYPE_SENT:
						{
							isValidUMessageType = true;
							break;
						}
						default:
						{
							break;
						}
					}
					
					if (isValidUMessageType)
					{
						USmsMessage uMessage = createNewUMessageForDeviceSMSMessage(applicationContext, cursor);
						
						// A null here means the row could not be converted; it is dropped without
						// stopping the loop.
						if (uMessage != null)
						{
							uMessagesConnection.add(uMessage);
						}
					}
				}
				while (cursor.moveToNext());
				// The sync mark moves to now only when the query returned fewer rows than were
				// asked for, which ends the paging. A full page leaves the mark unchanged so the
				// next offset can be read.
				if (numberOfMessages > cursor.getCount())
				{
					lastSyncTime = System.currentTimeMillis();
					MetaSwitchSettings.INSTANCE.saveInSettings("LastSyncTimeSms", lastSyncTime, true);
				}

			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"retrieveDeviceSMSMessages exception="+e.getMessage(),e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Builds one USmsMessage from the cursor's current row without moving the cursor. Any
	 * exception, such as a null address, makes it return null.
	 */
	public USmsMessage createNewUMessageForDeviceSMSMessage(Context applicationContext, Cursor currentSMSMessageCursor)
	{
		USmsMessage uSMSMessage = null;
		Log.i(TAG,"SMSController.createNewUMessageForSIMCardSMSMessage() - Creating a UMessage representing SIM Card's SMS message");
		try
		{
			uSMSMessage = new USmsMessage();
		
			// The provider's _ID becomes the native id; this has no backend id yet and starts as
			// not favourite.
			uSMSMessage.setNativeId(currentSMSMessageCursor.getLong(currentSMSMessageCursor.getColumnIndex(android.provider.Telephony.Sms._ID)));
			uSMSMessage.setBackendId((String)null, -1L);
			uSMSMessage.setFavourite(false);
			int status = currentSMSMessageCursor.getInt(currentSMSMessageCursor.getColumnIndex(android.provider.Telephony.Sms.READ));
			// READ 0 maps to UNREAD, and any other value maps to READ.
			uSMSMessage.setMessageStatus(status == 0 ? IUMessage.Status.UNREAD : IUMessage.Status.READ);
			MutableString data = new MutableString(currentSMSMessageCursor.getString(currentSMSMessageCursor.getColumnIndex(android.provider.Telephony.Sms.BODY)));
			long date = currentSMSMessageCursor.getLong(currentSMSMessageCursor.getColumnIndex(android.provider.Telephony.Sms.DATE));
			uSMSMessage.setModified(date); 
            
			// Sync flags are cleared first; failed rows set them again further down.
			uSMSMessage.clearSyncFlags(-1);
            
			// Dashes are stripped, so "555-123-4567" becomes "5551234567". A null address throws
			// here and the row is dropped.
			MutableString address = new MutableString(currentSMSMessageCursor.getString(currentSMSMessageCursor.getColumnIndex(android.provider.Telephony.Sms.ADDRESS)).replace("-", ""));
			Log.i(TAG, "Get SMSMessage address = " + address.value);
			address.value = ContactUtils.checkUnknownPrivateCaller(address.value);
			address.value = ContactUtils.extractAddresFromEmailFormat(address.value);
			Log.i(TAG,"createNewUMessageForDeviceSMSMessage: address = " + address.value + ", data = "+ data.value);
			// Both address and data may be replaced in place, which is why they are
			// MutableStrings; setText and setSMSMMSSubTypeAndRecipients must run after this call
			// to see the rewritten values.
			handleWapPushMessage(applicationContext, address, data);
			uSMSMessage.setText(data.value);
            
			// mark SMS of the failed type as errors
			int type = currentSMSMessageCursor.getInt(currentSMSMessageCursor.getColumnIndex(android.provider.Telephony.Sms.TYPE));
			// Failed rows get error type 4 and sync flags 0; every other type gets error type 0.
			uSMSMessage.setErrorType(type == ANDROID_MESSAGE_TYPE_FAILED ? 4 : 0);
			if(type == ANDROID_MESSAGE_TYPE_FAILED){
				uSMSMessage.setSyncFlags(0);
			} 

			// Only rows of the inbox type pass true here; sent, outbox and failed rows pass false.
			uSMSMessage.setSMSMMSSubTypeAndRecipients(type == ANDROID_MESSAGE_TYPE_INBOX, address.value);
		}
		catch (Exception e)
		{
			Log.i(TAG,"SMSController.createNewUMessageForDeviceSMSMessage() - Current SMS message could not be retrieved from the device.");
			uSMSMessage = null;
		}
		
		return uSMSMessage;
	}

	/**
	 * Matches the lowercased address by prefix, so "Web Message 12" matches "web message". On a
	 * match the address becomes the R.string.web_messages_for_db text, and the body is decoded
	 * from hex unless it contains the R.string.http text.
	 */
	public static void handleWapPushMessage(Context applicationContext, MutableString address, MutableString data)
	{		
		String tmpAddress = address.value.toLowerCase();
		if (tmpAddress.startsWith(NATIVE_PUSH_SENDER_BROWSER_MSG) || 
		    tmpAddress.startsWith(NATIVE_PUSH_SENDER_WEB_MSG) ||
		    tmpAddress.startsWith(NATIVE_PUSH_SENDER_WEBMSG) ||
		    tmpAddress.startsWith(NATIVE_PUSH_SENDER_PUSH_MSG) ||
		    tmpAddress.startsWith(NATIVE_PUSH_SENDER_WAP_PUSH))
		{
			address.value = applicationContext.getString(R.string.web_messages_for_db);

			if(!data.value.contains(applicationContext.getString(R.string.http)))
			{
				// body is hex encoded, decode it pair by pair
				int len = data.value.length();
				String tmp = data.value.toLowerCase();
				byte[] bdata = new byte[len];
				int index = 0;
				// Each pass reads two characters and writes one byte, so a body of length len
				// fills the first len/2 entries of bdata.
				for (int i = 0; i < len;)
				{
					char c1 = tmp.charAt(i++);
					char c2 = tmp.charAt(i++);
					// The first character is the high nibble and the second the low one; for "a3"
					// this gives 10*16 + 3 = 163, which the byte cast stores as -93.
					short c = (short)(Character.digit(c1, 16) * 16);
					short c3 = (short)Character.digit(c2, 16);
					bdata[index++] = (byte)(c + c3);
				}

				// The decoded bytes go to SmsReceiverService.parseWapData, and its result replaces
				// the body text.
				data.value = SmsReceiverService.parseWapData(bdata);
			}
		}
		
	}
    
}
