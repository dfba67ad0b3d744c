package com.att.uinbox.protocol;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.syncmanager.EventsHelper;

import java.util.ArrayList;

/**
 * Sends text messages through the platform SmsManager, limited to getMaxSms() parts.
 */
public class SmsUtils {

	/**********************************************************************************************************
	 * CONSTANTS
	 **********************************************************************************************************/
	// the minimum count of sms legs
	public static final int MIN_SMS = 1;

	// the maximum count of sms legs per text message
	public static final int MAX_SMS = 3;

	private static final String TAG = "SmsUtils";

	private static EolManager mEolManager = new EolManager();
	/**
	 * send an sms message
	 * @return true if activities was performed, else false
	 * @throws UInboxException
	 */
	public static boolean sendSmsToSmsc(USmsMessage smsMessage) throws UInboxException {
		// After EOL nothing is sent and no send-start event is reported.
		if (mEolManager.isAfterEol()) {
			Log.d(TAG, "after EOL, aborting");
			return false;
		}
		
		Log.w(TAG, "SEND SMS to: "+smsMessage.toString());
		Context context = EncoreApplication.getContext();
		// Airplane mode is checked before the unreconciled entry is written, so a blocked send
		// leaves no entry.
		if (NetworkConnectivityManager.isAirplaneModeOn()) {
			EventsHelper.reportSendError(context, smsMessage.getId(), smsMessage.getMessageTypeString(),"flight mode is on - cannot send SMS");
			return false;
		}
		
		// A failure to record the unreconciled entry is logged, and sending continues.
		try{
			CpmUtils.insertEntryToUnreconciledMsgs(smsMessage, (java.util.List<String>) null);
		}
		catch (UInboxException e){
			Log.e(TAG, "Error in insert entry to UnReconciled message table for message "+smsMessage.toString(), e);
		}
		
		EventsHelper.reportSendStart(context, smsMessage.getId(), smsMessage.getMessageTypeString());
		// The part count picks the path: above the maximum the message is rejected, more than one
		// part is sent as multipart, and one part is sent as a single text.
		int smsCount = calculateSMSCountForText(smsMessage);
		
		String[] recipients = smsMessage.getRecipientsAsArray();
		// send the sms message
		if(smsCount > getMaxSms()) {
			Log.e(TAG, "SMS multipart count = " + smsCount + " exceeds the maximum allowed size of " + getMaxSms());
			return false;
			
		} else if(smsCount > MIN_SMS) {
			//more than one segment - send the sms message using divide message function
			sendMultipartTextMessage(smsMessage);
			return true;
			
		} else {
			SmsManager smsManager = SmsManager.getDefault();
			smsMessage.setSubType(IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS);
			String body = smsMessage.getText();
			Intent sendIntent = new Intent("com.att.action.SMS_SENT");
			sendIntent.putExtra("messageId", smsMessage.getId());
			sendIntent.putExtra("text", smsMessage.getText());
			sendIntent.putExtra("isFirst", true);
			// The current time is used as the request code so consecutive sends get distinct
			// one-shot PendingIntents.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,(int) System.currentTimeMillis(), sendIntent,PendingIntent.FLAG_ONE_SHOT);
			try {
				// Only the first recipient is sent to.
				smsManager.sendTextMessage(recipients[0], null, body,pendingIntent, null);
			} catch(IllegalArgumentException e) {
				EventsHelper.reportSendError(context, smsMessage.getId(), "SMS", "error while trying to send sms");
				Log.e("sendSmsToSmsc. error while trying to send sms ",e);
				return false;
			}
		}
		return true;
	}

	/**
	 * This function deals with sending the multipart SMS messages to the receiver
	 * @param smsMessage
	 */
	private static void sendMultipartTextMessage(USmsMessage smsMessage){
		Log.w("[SMSController]", "SEND MULTI-PART SMS to: "+smsMessage.toString());
		SmsManager smsManager = SmsManager.getDefault();
		String[] recipients = smsMessage.getRecipientsAsArray();
		smsMessage.setSubType(IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS);

		//Create Pending Intents for this message
		Intent sentIntent = new Intent("com.att.action.SMS_SENT");
		sentIntent.putExtra("messageId", smsMessage.getId());
		sentIntent.putExtra("text", smsMessage.getText());
		// The intent for parts after the first carries isFirst false, while the first part's
		// intent carries true.
		sentIntent.putExtra("isFirst", false);

		Intent sentIntentSec = new Intent("com.att.action.SMS_SENT");
		sentIntentSec.putExtra("messageId", smsMessage.getId());
		sentIntentSec.putExtra("text", smsMessage.getText());
		sentIntentSec.putExtra("isFirst", true);

		//sent intent referenced by every part after the first one
		PendingIntent closingIntent = PendingIntent.getBroadcast(EncoreApplication.getContext(),(int) System.currentTimeMillis(), sentIntent, PendingIntent.FLAG_ONE_SHOT);

		//sent intent of the first part
		PendingIntent pendingIntent = PendingIntent.getBroadcast(EncoreApplication.getContext(),(int) System.currentTimeMillis()+10, sentIntentSec, PendingIntent.FLAG_ONE_SHOT);

		// Create the sms array
		ArrayList<String> multiPartSMS = smsManager.divideMessage(smsMessage.getText());
		ArrayList<PendingIntent> pIntents = new ArrayList<PendingIntent>();
		final int size = multiPartSMS.size();
		// One sent intent per part: the first part gets pendingIntent, and every later part shares
		// closingIntent.
		for(int i = 0; i < size; i++) {
			pIntents.add((i==0)?pendingIntent:closingIntent);
		}

		smsManager.sendMultipartTextMessage(recipients[0], null,multiPartSMS, pIntents, null);
	}

	public static int calculateSMSCountForText(IUMessage msg) {
		int count = -1;
		try {
			// The first element of calculateLength is the number of parts. If it fails,
			// divideMessage is used instead.
			int arr[] = SmsMessage.calculateLength(msg.getText(), false);
			count = arr[0];
		}
		catch (Exception e) {
			Log.e(TAG, "Error calculateSMSCountForText ", e);
		}

		if (count < 0) {
			try {
				SmsManager smsm = SmsManager.getDefault();
				
				ArrayList<String> msgs = smsm.divideMessage(msg.getText());
				count = msgs.size();
			}
			catch (Exception e) {
				Log.e(TAG, "Error get SMSCount from SmsManager ", e);
			}
		}

		// which means that we haven't succeeded to calculate the amount of SMS messages
		if (count < 0) {
			//we will decide that the text is too long
			count = getMaxSms()+1; //to prevent from sending the message
		}
		return count;
	}

	/**
	 * The setting doubles the limit from 3 to 6 parts. calculateSMSCountForText returns this plus
	 * one when counting fails, so the send is rejected.
	 */
	public static int getMaxSms() {
		if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("send_large_sms_as_sms", false))
		{
			return MAX_SMS * 2;
		}
		return MAX_SMS;
	}
}
