package com.att.uinbox.syncmanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.att.logger.Log;
import com.att.ui.utils.MutableString;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a SIM card SMS Controller.
 */
public class SMSSimCardController implements IController
{
	private static final Uri SIM_CARD_CONTENT_URI = Uri.parse("content://sms/icc");
	private static final String TAG = "SMSSimCardController";
	/**
	 * Read with getColumnIndexOrThrow, so a missing column throws, the exception is caught, and
	 * that row is dropped.
	 */
	private static final String SIM_CARD_MESSAGE_ID_COLUMN_NAME = "index_on_icc";
	private static final String SIM_CARD_MESSAGE_STATUS_COLUMN_NAME = "status";
	private static final String SIM_CARD_MESSAGE_DATE_COLUMN_NAME = "date";
	private static final String SIM_CARD_MESSAGE_ADDRESS_COLUMN_NAME = "address";
	private static final String SIM_CARD_MESSAGE_BODY_COLUMN_NAME = "body";
	
	/**
	 * Returned by getControlerKey to keep this controller apart from SMSController's "Sms" key.
	 */
	public static final String CONTROLLER_KEY_SMS_SIM_CARD = "SmsSimCard";
	
	/**
     * This method retrieves the SIM card SMS messages newer than the last sync time.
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
		retrieveSIMCardSMSMessages(applicationContext, uMessagesConnection, offset, numberOfMessages);
		
		Log.i(TAG, "getAllMessages numOfMessages "+" " +uMessagesConnection.size());
		
        return uMessagesConnection;
	}
	
	/**
	 * This method returns the controller key used by UInboxInterface interface.
	 *
	 * @return The controller key string.
	 */
	@Override
	public String getControlerKey()
	{
		return CONTROLLER_KEY_SMS_SIM_CARD;
	}
	
	private void retrieveSIMCardSMSMessages(Context applicationContext, List<IUMessage> uMessagesConnection, int offset, int numberOfMessages)
	{
		Log.i(TAG, "retrieveSIMCardSMSMessages" +" limit="+numberOfMessages);
		
		Cursor cursor = null;

		// The mark is read outside the try block, so a failure here is not caught by the handler
		// below.
		long lastSyncTime = MetaSwitchSettings.INSTANCE.getLongFromSettings("LastSyncTimeSmsSimCard", 0L);
		String selection =  android.provider.Telephony.Sms.DATE + " > ? ";
		String[] selectionArgs = {Long.toString(lastSyncTime)};
		try
		{
			// Uses the same "date > ? ... LIMIT n OFFSET m" form as SMSController; for example, 20
			// rows at offset 40 gives "date DESC LIMIT 20 OFFSET 40".
			cursor = applicationContext.getContentResolver().query(SIM_CARD_CONTENT_URI, null, 
		        selection, selectionArgs,
					android.provider.Telephony.Sms.DATE + " DESC" + " LIMIT " + numberOfMessages + " OFFSET " + offset);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					// Every row is converted, whatever its status; only rows whose conversion
					// fails are left out.
					USmsMessage uMessage = createNewUMessageForSIMCardSMSMessage(applicationContext, cursor);
					if (uMessage != null)
					{
						uMessagesConnection.add(uMessage);
					}
				}
				while (cursor.moveToNext());
				
				// The mark moves to now only when the page came back short; for example, asking
				// for 50 and getting 12 ends the paging, while a full page of 50 keeps the mark so
				// the next offset can be read.
				if (numberOfMessages > cursor.getCount())
				{
					lastSyncTime = System.currentTimeMillis();
					MetaSwitchSettings.INSTANCE.saveInSettings("LastSyncTimeSmsSimCard", lastSyncTime, true);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"retrieveSIMCardSMSMessages exception : " + e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	
	public USmsMessage createNewUMessageForSIMCardSMSMessage(Context applicationContext, Cursor currentSMSSIMCardMessageCursor)
	{
		USmsMessage uSMSMessage = null;
		Log.i(TAG,"SMSController.createNewUMessageForSIMCardSMSMessage() - Creating a UMessage representing SIM Card's SMS message");
		try
		{
			uSMSMessage = new USmsMessage();
		
			// A non-numeric index makes Long.parseLong throw, which is caught below, and the row
			// is skipped. An index of "7" is stored as -7.
			String id = currentSMSSIMCardMessageCursor.getString(currentSMSSIMCardMessageCursor.getColumnIndexOrThrow(SIM_CARD_MESSAGE_ID_COLUMN_NAME));
			//SMS stored on the SIM card are marked with a negative native-id.
			uSMSMessage.setNativeId(Long.parseLong(id) * -1L);
			uSMSMessage.setBackendId((String)null, -1L);
			uSMSMessage.setFavourite(false);
			int status = currentSMSSIMCardMessageCursor.getInt(currentSMSSIMCardMessageCursor.getColumnIndexOrThrow(SIM_CARD_MESSAGE_STATUS_COLUMN_NAME));
			// Only status 3 counts as UNREAD; every other status, including 1, counts as READ.
			uSMSMessage.setMessageStatus(status == 3 ? IUMessage.Status.UNREAD : IUMessage.Status.READ);
			Long date = currentSMSSIMCardMessageCursor.getLong(currentSMSSIMCardMessageCursor.getColumnIndexOrThrow(SIM_CARD_MESSAGE_DATE_COLUMN_NAME));
			uSMSMessage.setModified(date); 
            
			uSMSMessage.clearSyncFlags(-1);
			MutableString data = new MutableString(currentSMSSIMCardMessageCursor.getString(currentSMSSIMCardMessageCursor.getColumnIndexOrThrow(SIM_CARD_MESSAGE_BODY_COLUMN_NAME)));
			MutableString address = new MutableString(currentSMSSIMCardMessageCursor.getString(currentSMSSIMCardMessageCursor.getColumnIndexOrThrow(SIM_CARD_MESSAGE_ADDRESS_COLUMN_NAME)).replace("-", ""));
			Log.i(TAG,"createNewUMessageForSIMCardSMSMessage: address = " + address.value + ", data = "+ data.value);
			SMSController.handleWapPushMessage(applicationContext, address, data);
			uSMSMessage.setText(data.value);
              
			// Status 1 or 3 passes true, the same flag SMSController sets for inbox rows; any
			// other status passes false.
			uSMSMessage.setSMSMMSSubTypeAndRecipients(status == 1 || status == 3 , address.value);
		}
		catch (Exception e)
		{
			// Returning null tells retrieveSIMCardSMSMessages to skip this row and keep reading.
			Log.i(TAG,"SMSController.createNewUMessageForSIMCardSMSMessage() - Current SMS message could not be retrieved from SIM card.");
			uSMSMessage = null;
		}
		
		return uSMSMessage;
	}
	
}
