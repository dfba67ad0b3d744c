package com.att.uinbox.protocol.alu.control.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.syncmanager.SyncManager;

/**
 * 
 * DataSmsReceiver is a BroadcastReceiver responsible for listening and
 * handling incoming data SMS.
 * 
 */
public class DataSmsReceiver extends BroadcastReceiver {

	private static final String TAG = "DataSmsReceiver";
	private static final String INTENT_ACTION_DATA_SMS_RECEIVED = "android.intent.action.DATA_SMS_RECEIVED";
					
    /**
     * Each receiver instance builds its own EolManager.
     */
    private EolManager mEolManager = new EolManager();
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

	    Log.d(TAG, "onReceive() ACTION = "+ intent.getAction());
		
		Log.d(TAG, "isExternalStatusLoginOk = "+ LoginController.INSTANCE.isExternalStatusLoginOk());
		Log.d(TAG, "VmAluSetupState = "+ AluUtils.getVmAluSetupState());
		Log.d(TAG, "isVoiceMailEnabled = "+ AluUtils.isVoiceMailEnabled());
		Log.d(TAG, "isAfterEol = "+ mEolManager.isAfterEol());
		
	    // All five checks must pass. Setting the "ignoreDataSms" preference to true turns off
	    // handling, whatever the login and voicemail state.
	    if (LoginController.INSTANCE.isExternalStatusLoginOk() 
	    		&& (AluUtils.isSetupVoiceMailAllowed() || AluUtils.isVoiceMailEnabled())
	    		&& !mEolManager.isAfterEol()
	    		&& intent.getAction().equals(INTENT_ACTION_DATA_SMS_RECEIVED)
	    		&& !MetaSwitchSettings.INSTANCE.getBooleanFromSettings("ignoreDataSms",  false)) {
		    
	        Log.d(TAG, "onReceive(): handling data SMS");
		    
		    // handle incoming data SMS only if all the first time login process has been completed.
		    // otherwise, it is assumed that the user is going to do this process explicitly anyway, so data SMS are ignored.
		    handleIncomingSMS(context, intent);
		    
	    } else {
	        Log.d(TAG, "onReceive(): ignoring data SMS");
	    }
	}

	/**
	 * This method handle incoming raw messages
	 */


	private void handleIncomingSMS(Context context, Intent intent) {
	    Log.d(TAG, "handleIncomingSMS()");

		SmsMessage[] msgs = getMessagesFromIntent(intent);
		// A null array, as returned when the intent has no extras or no "pdus", stops handling
		// here.
		if (msgs == null) {
			return;
		}
		
		// Each part is matched and forwarded on its own, so a message in several PDUs can start
		// the service several times.
		for(int i = 0; i < msgs.length; i++) 
		{
			if (msgs[i] == null) {
				continue;
			}
			//Retrieve message text. getDisplayMessageBody() does not work always
			String currMessageText = msgs[i].getDisplayMessageBody();
			if (currMessageText == null) {
				// Falls back to the raw user data, decoded with the default charset.
				currMessageText = new String(msgs[i].getUserData());
			}
				
			
			Log.d(TAG, "handleIncomingSMS() text = "+ currMessageText);

			if(currMessageText != null && currMessageText.length() > 0) {
				//check arrived message format
				if(matchSMS(currMessageText)) {

					//abort broadcasting for data SMS
					try {
						Log.d(TAG, "handleIncomingSMS() going to abortBroadcast");
						// The ordered hint lets abortBroadcast() run without the non-ordered
						// complaint. Any exception is caught, so the sync request below still goes
						// out.
						intent.setClass(context,DataSmsReceiver.class);
						setOrderedHint(true);
						abortBroadcast();
						Log.d(TAG, "abortBroadcast successfuly");
					} catch (Exception ex) {
						Log.e(TAG, "handleIncomingSMS() abortBroadcast failed", ex);
					}

					//notify sync manager
					Intent retrieveDataSmsIntent = new Intent("com.att.action.REFRESH", null, EncoreApplication.getContext(), SyncManager.class);
					retrieveDataSmsIntent.putExtra("synmanager-action", "RETRIEVE_DATA_SMS");
					retrieveDataSmsIntent.putExtra(Intent.EXTRA_TEXT, currMessageText);
					EncoreApplication.getContext().startService(retrieveDataSmsIntent);
				}
			}
		}

	}

	/**
	 * Retrieve and return all the messages received via given intent
	 */
	private SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage retMsgs[] = null;
		Bundle bdl = intent.getExtras();
		try{
			// Any failure here, such as missing extras or a non-array "pdus", is logged and the
			// method returns what was built so far.
			Object pdus[] = (Object [])bdl.get("pdus");
			retMsgs = new SmsMessage[pdus.length];
			for(int n = 0; n < pdus.length; n++)
			{
				byte[] byteData = (byte[])pdus[n];
				retMsgs[n] = SmsMessage.createFromPdu(byteData);
			}
		}catch(Exception e)
		{
			Log.e(TAG, e.getMessage(),e);
		}
		return retMsgs;
	}

	/**
	 * This method verifies the arrived message format and that at least one
	 * of the fields m or t is present.
	 */	
	public boolean matchSMS(String dataSMS) {
		boolean result = false;
		// Example: "srv:143?m=2&t=5" matches. "srv:143?m=2&xy=5" does not, because keys after the
		// first '&' must be a single letter.
		String validtionPattern = ".+:\\d+\\?([a-zA-Z]*[=][^&]*)(&([a-zA-Z][=][^&]*))*";
		if(dataSMS.matches(validtionPattern)) {
			// The format match alone is not enough; the text must also contain "m=" or "t=".
			if(dataSMS.contains("m=") || dataSMS.contains("t=")) {
				result = true;
			}
		}
		Log.d(TAG, "matchSMS() check for VVM SMS format and mandatory fields, result = " + result); 
		return result;
	}

}
