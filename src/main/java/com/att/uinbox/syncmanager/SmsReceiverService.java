/*
 * Stores incoming SMS and WAP push messages in the platform SMS provider, records the outcome of
 * outgoing SMS sends, and sends quick replies requested by the phone app. onStartCommand hands
 * each intent to a single HandlerThread, so handleMessage processes intents one at a time in
 * arrival order and then passes the start id to SmsReceiveUtils.finishStartingService. Received
 * messages go through insertMessageToNativeAndClean and insertMessage, and then through
 * replaceMessage or storeMessage. storeMessage writes extras back onto the delivering intent, and
 * handleRecievedSMS copies them into a GOT-NEW-MESSAGE intent for SyncManager. Send results go to
 * handleSmsSentSuccess or handleSmsSentFailure, which update the MBox copy of the message; on
 * success they also add a sent row to the provider.
 */
package com.att.uinbox.syncmanager;

import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Sms.Inbox;
import android.provider.Telephony.Threads;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.encore.ui.receiver.NotificationService;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.model.UInboxManager;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.SpamUtils;
import com.google.android.mms.util.SqliteWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal Service for receiving SMS messages
 */
public class SmsReceiverService extends Service{

    private static final boolean LOCAL_LOGV = false;

    private static final String TAG = "SmsReceiverService";

	
	/**
	 * Set in onCreate and used by onStartCommand to queue each start intent, so onCreate must run
	 * first, which the Service lifecycle ensures.
	 */
	private ServiceHandler mServiceHandler;
    /**
     * Looper of the background HandlerThread. onDestroy quits it, which ends that thread.
     */
    private Looper mServiceLooper;

    public static final String ACTION_SEND_MESSAGE = "com.android.mms.transaction.SEND_MESSAGE";
    public static  final String SMS_SEEN = "seen";

    /**
     * Token byte values that the WAP parsers compare against each byte after masking it with 0xFF,
     * so every compared value lies in 0 to 255 and fits in a short.
     */
    private static final short START_STRING = 3;
    private static final short END_STRING = 0;
    private static final short SUFFIX_COM = 133;
    private static final short SUFFIX_EDU = 134;
    private static final short INDICATION_WITH_CONTENT_AND_ATTR = 198;
    private static final short SI_WITH_CONTENT = 69;
    private static final short END_ATTR = 1;
    /**
     * Index of Sms._ID, the first entry of REPLACE_PROJECTION. Reordering the projection requires
     * changing this index too.
     */
    private static final int REPLACE_COLUMN_ID = 0;

    public static final String TYPE_VCAL_START = "BEGIN:VCALENDAR";
    public static final String TYPE_VCAL_END = "END:VCALENDAR";
    public static final String TYPE_VCARD_START = "BEGIN:VCARD";
    public static final String TYPE_VCARD_END = "END:VCARD";

    /**
     * Columns read by replaceMessage when it searches the inbox for a row with the same address
     * and protocol identifier. Only the id column is read from the result.
     */
    private static final String[] REPLACE_PROJECTION = {
    	Sms._ID,
        Sms.ADDRESS,
        Sms.PROTOCOL,
    };
    
    /**
     * Sent-result code that handleMessage handles exactly like Activity.RESULT_OK.
     */
    public static final int SMS_ERROR_133071 = 133071;
    
    private static final Uri CONTENT_URI = Telephony.Sms.CONTENT_URI;

    /**
     * Projection for the address lookup in insertMessageToNative. Only the thread id column is
     * read, and it is found by name, so the order of entries does not matter there.
     */
    private static final String[] SEND_PROJECTION = new String[] {
        Sms._ID,                //0 
        Sms.THREAD_ID,          //1
        Sms.ADDRESS,            //2
        Sms.BODY,               //3
        Sms.STATUS,             //4
       };

    // WBXML href prefixes, indexed by token - 11
    private static final String[] hrefTokensStr = {"", "http://", "http://www.", "https://", "https://www."};

    // WBXML url suffixes, indexed by token - SUFFIX_COM
    private static final String[] urlSuffixStr = {".com/", ".edu/", ".net/", ".org/"};
	
	  /**
     * Handler that receives messages from the thread
     */
    private final class ServiceHandler extends Handler {
        /**
         * Binds the handler to the background looper created in onCreate, so handleMessage runs
         * off the main thread.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the start id from onStartCommand. It is passed to
            // SmsReceiveUtils.finishStartingService after the intent is handled, including when
            // the intent is null.
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            
            if (null != intent) {
                String action = intent.getAction();
                
                Log.d(TAG, "handleMessage action " + action);
                
                // Controller key forwarded unchanged to SyncManager in each GOT-NEW-MESSAGE intent
                // built for a received message.
                String ctrlKey = intent.getStringExtra("controllerKey");

                
                // When the login check fails, a deliver broadcast takes a reduced path: the
                // message is stored natively and a not-logged-in notification is shown, with no
                // SyncManager intent and no spam handling. When the check passes, it takes the
                // same path as SMS_RECEIVED_ACTION.
                if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
                	if (!LoginController.INSTANCE.isLoginOk()) {
                		SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            			// Returns -1 when nothing was inserted, for example for a class 0 message,
            			// and then no notification is shown.
            			long messageId = insertMessageToNativeAndClean(intent, ctrlKey, msgs, MBox.getInstance());
            			if (messageId > -1) {
            				// notify user of the new SMS
            				showNotificationWhileNotLoggedIn(msgs);
            				Log.e(TAG, "success saving SMS to native while not logged in - showing notification");
            			} else {
            				Log.e(TAG, "failed saving SMS to native while not logged in - ignoring notification");
            			}
                	}
                	else {
                		handleRecievedSMS(intent, ctrlKey);
                	}
                } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
                    handleRecievedSMS(intent, ctrlKey);
                } else if ("com.att.action.SMS_SENT".equals(action)) {
                	// A missing messageId extra yields 0, which is still passed to the success or
                	// failure handler and to the attachment cleanup below.
                	long messageId = intent.getLongExtra("messageId", 0);
                	
                	boolean isFirst = intent.getBooleanExtra("isFirst", false);
                	int resultCode = intent.getIntExtra("sentResultCode", 0);
                	
                	Log.d(TAG, "SMS_SENT: messageId=" + messageId
                    	+ " resultCode=" + resultCode + " isFirst=" + isFirst);

                	// RESULT_OK and SMS_ERROR_133071 count as success and the four listed
                	// SmsManager errors count as failure. Any other code follows the
                	// treatUnknownSmsResultCodeAsSuccess setting, which defaults to failure.
                	switch(resultCode) {
                	case Activity.RESULT_OK:
                	case SMS_ERROR_133071:
                		handleSmsSentSuccess(messageId); 
                		break;
                	case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                	case SmsManager.RESULT_ERROR_NO_SERVICE:
                	case SmsManager.RESULT_ERROR_NULL_PDU:
                	case SmsManager.RESULT_ERROR_RADIO_OFF:
                		handleSmsSentFailure(messageId, resultCode); 
                		break;
                	default: { // unknown result code
                		boolean isTreatAsSuccess = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("treatUnknownSmsResultCodeAsSuccess", false);
                		Log.v(TAG, "handleMessage.SmsUtils.SMS_SENT: got unknown result, messageId=" + messageId + ", isTreatAsSuccess=" + isTreatAsSuccess);
                        if (isTreatAsSuccess){
                        	handleSmsSentSuccess(messageId);
                        }
                        else{
                        	handleSmsSentFailure(messageId, resultCode);
                        }
                	}}
                	
                	// Runs after whichever of the success or failure handlers was chosen has
                	// returned.
                	MBox.getInstance().deleteUnusedMessageAttachments(messageId);
                	
                } else if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(action)) {
                    handleRecievedWAP(intent, ctrlKey);
                } else if (android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action)) {
                	// just send message now
                	String recipient = intent.getData().getEncodedSchemeSpecificPart();
        			// The recipient is the scheme-specific part of the intent data, for example
        			// the number after the scheme of an smsto URI.
        			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        			String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        			Log.i(TAG, "Recipient: " +recipient + " Subject: " + subject + " Text: " + text);
        			try{
        				// The draft is marked read and send-in-progress before createMessage
        				// stores it, and sendDraft uses the id that createMessage returns. An
        				// exception in any of these steps is only logged, so the reply is dropped.
        				IUMessage smsMessage = IUMessage.newDraft(recipient, false, IUMessage.MESSAGE_TYPE_SMS);
            			smsMessage.setText(text);
            			smsMessage.setSubject(subject);
            			smsMessage.setMessageStatus(IUMessage.Status.READ);
            			smsMessage.setSubType(IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS);            			
            			smsMessage = MBox.getInstance().createMessage(smsMessage, true, false, -1L);        			   
            			UInboxManager.INSTANCE.sendDraft(smsMessage.getId(), false);
        			}catch (Exception e){
        				Log.e(TAG, e);
        			}
                }
            }
            // Reached after each branch completes normally, and also when the intent is null.
            SmsReceiveUtils.finishStartingService(SmsReceiverService.this, serviceId);
        }


		/**
		 * Asks the notification service to show the first received SMS while the user is not logged in.
		 */
		private void showNotificationWhileNotLoggedIn(SmsMessage[] newUMessage) {
			// Only the first PDU is used, so a multipart message shows just the sender and the
			// text of its first part.
			if (newUMessage == null || newUMessage.length == 0)	{
				Log.e(TAG, "showNotificationWhileNotLoggedIn has been called with SMS array of null");
	    		return;
	    	}  	    	
	    	SmsMessage sms = newUMessage[0];
	    	if (sms == null) {
	    		Log.e(TAG, "showNotificationWhileNotLoggedIn has been called with no SMS in the array");
	    		return;
	    	}

	    	// NotificationService is started explicitly with the sender's display address and the
	    	// first part's display body as extras.
	    	Intent intentService = new Intent("com.att.action.NEW_MESSAGE_RECEIVED_WHILE_NOT_LOGGED_IN");
		    intentService.putExtra("sender", sms.getDisplayOriginatingAddress());
		    intentService.putExtra("text", sms.getDisplayMessageBody());
		    intentService.setClass(SmsReceiverService.this, NotificationService.class);
		    startService(intentService);
		}
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Background-priority thread. With one thread and one looper, intents delivered to this
        // service are never handled concurrently with each other.
        HandlerThread thread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int start_id) {
        // Packs the start id into arg1 and the intent into obj, the two fields that
        // ServiceHandler.handleMessage reads back.
        Message msg = mServiceHandler.obtainMessage();
        
        msg.arg1 = start_id;
        msg.obj = intent;

        mServiceHandler.sendMessage(msg);
        
        // If the process is killed, the service is not restarted to redeliver an intent that was
        // queued but not yet handled.
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        // Stops the background looper, and messages still waiting in its queue are discarded.
        mServiceLooper.quit();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }


    /**
     * Stores a WAP push as an inbox row under the localized web-messages display name, sets its
     * read state, and then tells SyncManager the new row id. The body comes from parseWapData on
     * the data byte-array extra. If the bundle is null, nothing happens.
     */
    private void handleRecievedWAP(Intent intent, String ctrlKey) {
        Log.d(TAG, "handleRecievedWAP");
        
        Bundle bundle = intent.getExtras();
        Uri messageUri = null;

        if (null != bundle) {
            ContentValues values = null;
            
            try {
                // Parsing sits inside the try, so a parser exception leaves values null instead of
                // ending the handler.
                byte[] buff = bundle.getByteArray("data");
                String bodyMsg = parseWapData(buff);
                
                values = new ContentValues();
                
                // The address is a display string resource rather than the push originator, so
                // every WAP message is filed under the same thread.
                values.put(Sms.ADDRESS,	getString(R.string.web_messages_for_display));
                values.put(Sms.DATE, System.currentTimeMillis());
                values.put(Sms.PROTOCOL, 0);
                values.put(Sms.READ, 1);
                values.put(Sms.BODY, bodyMsg);
            } catch (Exception e) {
                Log.w(TAG, "sms reciever service problem with wap parse");
            }
            
            if (null != values) {
            	// values was just built without a thread id, so this lookup is null whenever
            	// values exists, and the thread is always resolved from the display string.
            	Long threadId = values.getAsLong(Sms.THREAD_ID);
            	
            	String address = values.getAsString(Sms.ADDRESS);

            	if ((null == threadId || threadId == 0) && address != null) {
            		values.put(Sms.THREAD_ID,
            				Threads.getOrCreateThreadId(this, getString(R.string.web_messages_for_display)));
            	}
            }
            	
            try {
            	ContentResolver resolver = getContentResolver();

            	messageUri = SqliteWrapper.insert(this, resolver, Inbox.CONTENT_URI, values);

            	values = new ContentValues();
            	// When the LuxorCrIsOn setting is true, the row is written unread and unseen (0);
            	// otherwise both columns get 1.
            	int readStatus = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("LuxorCrIsOn", false) ? 0 : 1;
                values.put(Sms.READ, readStatus);
            		
            	// For OS 2.3 and latest
            	if (Build.VERSION.SDK_INT > 7) { 
            		values.put(SMS_SEEN, readStatus);
            	}
            		
            	// The update targets the inserted row by the id in the last path segment of the
            	// insert result. If the insert returned null, the resulting exception is caught
            	// here and messageId stays -1.
            	SqliteWrapper.update(this, resolver,Uri.parse(Sms.CONTENT_URI.toString()), values, Sms._ID + "=" + messageUri.getLastPathSegment(), null);            		            		
            }
            catch (Exception e) {
                Log.e(TAG, e);
            }
            // -1 means no row was stored, and in that case SyncManager is not told about the
            // message.
            long messageId = -1; 
            if (null != messageUri) {
            	messageId = ContentUris.parseId(messageUri);
            }
            if (messageId != -1) {
            	Intent recintent = new Intent(this, SyncManager.class);
                recintent.setAction("com.att.action.SYNCMANAGER");
            	recintent.putExtra("synmanager-action", "GOT-NEW-MESSAGE");
            	recintent.putExtra("controllerKey", ctrlKey);
                recintent.putExtra("gotNewSMS", IUMessage.MESSAGE_TYPE_SMS);
                
                recintent.putExtra("nativeId", messageId);
                startService(recintent);
            }
        }
    }
    public static String parseWapData(byte[] buffer) {
		String res = "";


		if (buffer != null) {
			int i = 0;
			String msgURL = "";
			String msgBody = "";
			boolean bodyTagDetected = false;
			boolean isSiDetected = false;
			boolean isAttrDetected = false;
			
			// i is left on the SI_WITH_CONTENT byte, so the main loop starts by reading that byte
			// as an ordinary token.
			for (; i < buffer.length; ++i) {
				if ((buffer[i] & 0xFF) == SI_WITH_CONTENT) {
					isSiDetected = true;
					break;
				}
			}
			
			// indication without content. ignore
			if (false == isSiDetected) {
				return null;
			}
			
			// going to extract the body from the message.
			while (i < buffer.length) {
				// Each byte is masked to an unsigned value before comparison, since Java bytes are
				// signed.
				short val = (short) (buffer[i] & 0xFF);
				
				if (INDICATION_WITH_CONTENT_AND_ATTR == val) {
					isAttrDetected = true;
				} else if (START_STRING == val) {
					bodyTagDetected = true;
				}
				
				// i + 1 should point to the next byte after the end string, which means we didn't find any ending.
				if (++i == buffer.length) {
					// i has already moved past the token byte. Reaching the end here means nothing
					// follows, so the whole parse fails instead of returning partial text.
					return null;
				}
				
				// Attribute Start
				if (true == isAttrDetected) {
					// k ends one past the first END_ATTR byte, so the copied slice from i to k
					// ends with that byte.
					int k = i;
					
					// find the end of attribute
					short temp = (short)(buffer[k++] & 0xFF);
					
					// Stops after reading END_ATTR or at the end of the buffer. In the second case
					// temp is not END_ATTR, and the check below returns null.
					while ((END_ATTR != temp) && (k < buffer.length)) {
						temp = (short)(buffer[k++] & 0xFF);
					}
					if (END_ATTR != temp) {
						return null;
					}
					
					// the attribute data includes its end byte
					byte data[] =  new byte[k - i];
					
					System.arraycopy(buffer, i, data, 0, k - i);
					msgURL = paresWbxmlAttribute(data);
					
					// Parsing resumes at the byte after END_ATTR; in the example above that byte
					// is the START_STRING before the body.
					i =k;
					
					isAttrDetected = false;
					res = res.concat(msgURL);
					res = res.concat(Utils.NEW_LINE.toString());
				} else if (true == bodyTagDetected) { // body between <a></a> 
					// getString returns the bytes before the next END_STRING, so adding their
					// length leaves i on the END_STRING byte, which the next pass reads as an
					// ordinary value. If getString returns null, bodyTagDetected stays set and the
					// next pass tries a string one byte later.
					byte data[] = getString(i, buffer);
					
					if (null != data) {
						// new String(data) decodes with the platform default charset.
						msgBody += new String(data);
						
						i += data.length;
						
						bodyTagDetected = false;
						res = res.concat(msgBody);
					}
				}
				
				// Ends after the first link and the first body have both been found, so later
				// attributes and strings are ignored.
				if ((false == TextUtils.isEmpty(msgURL)) && (false == TextUtils.isEmpty(msgBody))) {
					// we have the first link in the body. 
					break;
				}
			}
		}
		
		return res;
	}
	
	// attr a
	static String paresWbxmlAttribute(byte[] buffer) {
		String msgUrl = "";
		boolean isHrefDetected = false;
		boolean isUrlExtractionFinish = false;
		
		// Each case leaves i on the last byte it consumed, and the loop increment then moves to
		// the next token.
		for (int i = 0; (i < buffer.length) && (false == isUrlExtractionFinish); i++) {
			int next = i + 1;
			short temp = (short)(buffer[i] & 0xFF);
			
			switch(temp) {
				// four byte extension code
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					// media type
					isHrefDetected = false;
					if (false == TextUtils.isEmpty(msgUrl)) {
						isUrlExtractionFinish = true;
					}
					// Together with the loop increment, this skips the byte that follows a token
					// from 5 to 9.
					i = next;
					
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					// href http(s):// or http(s)://www.
					isHrefDetected = true;
					i = next;
					break;
				// For tokens 10, 16 and 18, the value is either an inline string, skipped up to
				// its END_STRING, or a byte read as a length. A token in the last position of the
				// slice consumes nothing more.
				case 10:
					// scheme
				case 16:
					// domain
				case 18:
					// path
					isHrefDetected = false;
					if (false == TextUtils.isEmpty(msgUrl)) {
						isUrlExtractionFinish = true;
					}
					
					if (next >= buffer.length) {
						i = next;
						break;
					}
					
					temp  = (short)(buffer[next] & 0xFF);
					
					if (START_STRING == temp) {
						// The string starts after the START_STRING byte, so its END_STRING sits at
						// next + 1 + data.length.
						byte data[] = getString(next + 1, buffer);
						
						if (null != data) {
							// position at the end string
							i = data.length + next + 1;
						} else {
							i = next;
						}
					} else {
						// Length form example: at i = 0 with bytes 16, 4, 2, the byte 2 is read as
						// the length and i becomes 1 + 2 + 1 = 4, so after the loop increment
						// scanning resumes at index 5.
						if (next + 1 >= buffer.length) {
							i = next;
							break;
						}
						// the next byte is the length of the value
						temp = (short)(buffer[next + 1] & 0xFF);
						
						// skip the length
						i = next + (temp + 1);
					}
					
					break;
				// For a port token, an inline string after it is skipped; otherwise only the
				// single byte after the token is skipped.
				case 17:
					// port
					isHrefDetected = false;
					if (false == TextUtils.isEmpty(msgUrl)) {
						isUrlExtractionFinish = true;
					}
					i = next;
					if (next >= buffer.length) {
						break;
					}
					temp = (short) (buffer[next] & 0xFF);
					if (START_STRING == temp) {
						byte data[] = getString(next + 1, buffer);
						if (null != data) {
							// position at the end string
							i = data.length + next + 1;
						}
					}
					break;
				default:
					// Unknown tokens also consume the byte that follows them.
					i = next;
					break;
				}
			
			// Only cases 11 to 15 set isHrefDetected, so temp still holds the href token here.
			if (isHrefDetected) {
				// the href token selects the url prefix
				msgUrl = msgUrl.concat(hrefTokensStr[temp - 11]);
				
				// Consumes inline strings and suffix tokens, advancing i directly. On exit it sets
				// isUrlExtractionFinish, which also ends the outer loop, so each attribute yields
				// at most one href.
				while (false == isUrlExtractionFinish) {
					for (; i < buffer.length; i++) {
						// A byte that is not START_STRING is stepped over by the increment below,
						// and the byte after it is then examined as a possible suffix.
						if ((short)(buffer[i] & 0xFF) == START_STRING) {
							byte data[] = getString(i + 1, buffer);
							if (null != data) {
								msgUrl = msgUrl.concat(new String(data));
								// position at the end string
								i += (data.length + 1);
								}
						}
						// must be a suffix 
						// suffixes: .com/, .edu/ and so on 
						i++;
						if (i >= buffer.length) {
							isUrlExtractionFinish = true;
							isHrefDetected = false;
							break;
						}
						temp = (short)(buffer[i] & 0xFF);
						// Only SUFFIX_COM and SUFFIX_EDU are accepted. Any other byte, including
						// END_ATTR, ends the URL.
						if ((temp < SUFFIX_COM) || (temp > SUFFIX_EDU)) {
							// not a suffixes. 
							// we finish the url extraction
							isUrlExtractionFinish = true;
							isHrefDetected = false;
							break;
						}
						
						// Example: a SUFFIX_EDU byte gives index 1 and appends ".edu/".
						msgUrl = msgUrl.concat(urlSuffixStr[temp - SUFFIX_COM]);
					}
					if (i >= buffer.length) {
						isUrlExtractionFinish = true;
						isHrefDetected = false;
					}
				}
			}
		}
		// Empty when the slice held no href token.
		return msgUrl;
	}
	
	/**
	 * Returns the bytes from startPos up to, but not including, the first END_STRING. Returns null
	 * when startPos is outside the buffer, when no END_STRING follows, when a START_STRING byte
	 * comes first, or when the byte at startPos is itself END_STRING, so an empty string is
	 * reported as null.
	 */
	private static byte[] getString(int startPos, byte[] buffer) {
		byte data[] = null;
		if (startPos < 0 || startPos >= buffer.length) {
			return null;
		}
		int i = startPos;
		short temp = (short)(buffer[i] & 0xFF);
		
		while ((END_STRING != temp) && (i < buffer.length)) {
			temp = (short)(buffer[i++] & 0xFF);
			if (START_STRING == temp) {
				break;
			}
		}
		
		if (temp == END_STRING && i > startPos) {
			// i ends one past the END_STRING byte, hence the length i - startPos - 1. Example:
			// startPos 2 over 'a', 'b', 0 leaves i at 5 and copies 2 bytes.
			data =  new byte[i - startPos - 1];
			System.arraycopy(buffer, startPos, data, 0, i - startPos - 1);
		}
		
		return data;
	}

	/**
	 * Handles a received SMS on the logged-in path. If the txtnotif setting is on, which is the
	 * default, the message is stored and SyncManager is given its native id. For a spam-service
	 * reply, the next queued spammer number is also sent back to the spam service as a hidden
	 * draft. If the setting is off, the message is only stored and an alarm is set to refresh
	 * native messages.
	 */
	private void handleRecievedSMS(Intent _intent, String ctrlKey) {
		Log.d(TAG, "handleRecievedSMS");

		SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(_intent);

		boolean isSpamReplyMessage = false;

		//Spam service -
		//case 1: received appreciate message - do nothing.
		//case 2: received a reply message
		for (SmsMessage msg : msgs) {
			// Each PDU body is checked on its own, so one matching segment of a multipart message
			// is enough to set the reply flag.
			String body = msg.getMessageBody();
			//case 1: received appreciate message - do nothing.
			if (SpamUtils.INSTANCE.isSpamServiceAppreciateMessage(body)) {
				Log.v(TAG, "spam: got appriciate message ,do nothing");
			//case 2: received a reply message
			} else if (SpamUtils.INSTANCE.isSpamServiceReplyMessage(body)) {
				isSpamReplyMessage = true;
			}
		}
	    boolean showEncoreNotification = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("txtnotif", true);
		if (showEncoreNotification) {
            MBox mbox = MBox.getInstance();
            // The result is forwarded even when nothing was stored, in which case SyncManager
            // receives -1 as nativeId.
            long messageId = insertMessageToNativeAndClean(_intent, ctrlKey, msgs, mbox);

            //Spam service
            String numberAndId = MetaSwitchSettings.INSTANCE.getNextSpamMessage();
            // Without a queued spam entry there is no number to send, so the reply flag is
            // cleared.
            if (numberAndId == null) {
            	isSpamReplyMessage = false;
            }

			// inform the sync manager of the new sms
			Intent intent = new Intent(this,SyncManager.class);
           	intent.setAction("com.att.action.SYNCMANAGER");
           	intent.putExtra("synmanager-action", "GOT-NEW-MESSAGE");
           	intent.putExtra("controllerKey", ctrlKey);

            // These extras are read from the delivering intent after storeMessage wrote them, so a
            // multipart vCard or vCalendar body reaches SyncManager with its changed type. A
            // message handled by replaceMessage carries no such extras and gets the defaults.
            intent.putExtra("gotNewSMS", _intent.getIntExtra("gotNewSMS", IUMessage.MESSAGE_TYPE_SMS));
            intent.putExtra("isSegmentedMessage", _intent.getBooleanExtra("isSegmentedMessage", false));
            // A missing segments extra becomes an empty list, so SyncManager always receives one.
            intent.putExtra("segments", _intent.getSerializableExtra("segments")==null?new ArrayList():_intent.getSerializableExtra("segments"));

           	intent.putExtra("nativeId", messageId);
            startService(intent);

            //Spam service - send number
            Log.v(TAG, "spam: isSpamReplyMessage " + isSpamReplyMessage);
            if (isSpamReplyMessage) {
            	if (TextUtils.isEmpty(numberAndId)) {
            		Log.v(TAG, "spam: number_id = "+ numberAndId + " is loading null message");
            	} else {
            		// The queued entry yields both the spammer number, reduced to digits, and an
            		// id; the id is used here only as a null check.
            		String num = ContactUtils.replaceAllCharacterToDigit(MetaSwitchSettings.INSTANCE.getSpamNumber(numberAndId));
                	Long spamId = MetaSwitchSettings.INSTANCE.getSpamId(numberAndId);
                	if (spamId == null){
                		Log.v(TAG, "spam: id = "+ numberAndId + " is loading null message");
                	}
                	else{
                		Log.v(TAG, "spam: got thank you message now reply number");
                		try {
                			// Falls back to the default shown when the spamNumber setting is
                			// missing.
                			String spam = MetaSwitchSettings.INSTANCE.getStringFromSettings("spamNumber", "7726");
                			IUMessage msg = UInboxManager.INSTANCE.addIUMessageDraft(spam, false, IUMessage.MESSAGE_TYPE_SMS, false, -1L, "");
                    		msg.setMessageStatus(IUMessage.Status.HIDDEN);
                        	long rplyMSgId = msg.getId();
                        	// MBox is updated to hidden and send-in-progress before updateIUDraft
                        	// and sendDraft run on the same id. Only UInboxException is caught.
                        	ContentValues newData = new ContentValues();
                            newData.put("messagestatus", IUMessage.Status.HIDDEN);
                            newData.put("subtype", IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS);
                        	mbox.updateMessage(rplyMSgId, newData);
                        	UInboxManager.INSTANCE.updateIUDraft(rplyMSgId, num, false);
                        	UInboxManager.INSTANCE.sendDraft(rplyMSgId, false);
                			Log.v(TAG, "spam: sending message to spam service ,spammer number =" + num);
                		} catch ( UInboxException e) {
                			Log.e(TAG, "spam: fail to send spammer number to spam service ,spammer number =" + num);
                		}
                	}
            	}
    			
    		}
		} else {
			// notifications are off - store the message in native and schedule a refresh of the native messages
			insertMessageToNativeAndClean(_intent, ctrlKey, msgs, MBox.getInstance());
			EncoreApplication ea = EncoreApplication.getInstance();
			AlarmManagerMediator alarmManagerMediator = ea.getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
			// The native refresh alarm fires after 10000 ms, that is, 10 seconds.
			alarmManagerMediator.setAlarmForRefreshNativeWhenNotificationIsOff(ea, 10000);
		}
	}

	/**
	 * Wraps insertMessage and MBox.cleanOldNativeIds in one MBox database transaction. Returns the
	 * new provider row id, or -1 when insertMessage returns null. In that case the early return
	 * skips setTransactionSuccessful, so endTransaction rolls back the MBox work.
	 */
	private long insertMessageToNativeAndClean(Intent _intent, String ctrlKey, SmsMessage[] msgs, MBox mbox) {
		long messageId;
		SQLiteDatabase db = mbox.getDb();

		db.beginTransaction();
		try {
			Uri messageURI = insertMessage(msgs, _intent, ctrlKey);
			if (messageURI == null) {
				Log.e(TAG, "handleRecievedSMS: failed to insert message into native!!!");
				return -1;
			}
			messageId = ContentUris.parseId(messageURI);
			// Runs only after a successful insert, with the new row id.
			mbox.cleanOldNativeIds(messageId);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}

		return messageId;
	}

    /**
     * Add the message to the native ContentProvider.
     *
     * @param msgs The provider-independent messages representation.
     * @param intent The intent that delivered the messages.
     * @param ctrlKey The controller key.
     * @return A Uri which can be used to operate on the inserted
     *         message. Returns <code>null</code> if we fail to insert
     *         the message, or the message is a Type-0.
     */
    private Uri insertMessage(SmsMessage[] msgs, Intent intent, String ctrlKey) {
        // Build the message row and work out the thread Id.
        SmsMessage sms = msgs[0];
        
        // A class 0 message is never stored, and callers see this as a null Uri.
        if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
        	return null; //Type-0 SMS message - no need to be inserted to the Native DB
        }
        
        Uri uri = null;
        
        // The replace flag of the first PDU decides which path is taken.
        if (sms.isReplace()) {
        	uri = replaceMessage(msgs, intent);
        } else {
        	uri = storeMessage(msgs, intent);
        }
        
        return uri;
    }

    /**
     * Finds an inbox row with the same originating address and protocol identifier and overwrites
     * it with the new header fields and body. If several rows match, only the first one returned
     * is updated. With no match or no cursor, the message is stored as a new row.
     */
    private Uri replaceMessage(SmsMessage[] msgs, Intent intent) {
        SmsMessage sms = msgs[0];
        
        ContentValues values = extractContentValues(sms);
        // Only the first PDU's body is used here, unlike storeMessage, which joins all parts.
        values.put(Sms.BODY, sms.getMessageBody());

        ContentResolver resolver = getContentResolver();

        String originatingAddress = sms.getOriginatingAddress();
        
        int protocolIdentifier = sms.getProtocolIdentifier();
        
        String selection =
            Sms.ADDRESS + " = ? AND " +
            Sms.PROTOCOL + " = ?";
        
        String[] selectionArgs = new String[] {
        		originatingAddress, 
        		Integer.toString(protocolIdentifier)
        		};

        Cursor cursor = SqliteWrapper.query(this, resolver, Inbox.CONTENT_URI,
        		REPLACE_PROJECTION, selection, selectionArgs, null);
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long messageId = cursor.getLong(REPLACE_COLUMN_ID);
                    Uri messageUri = ContentUris.withAppendedId(
                    		Sms.CONTENT_URI, 
                            messageId);

                    // No selection is passed because the URI already names the row.
                    SqliteWrapper.update(this, resolver, messageUri,
                            values, null, null);
                    
                    return messageUri;
                }
            } finally {
                cursor.close();
            }
        }
        
        // either new message or the message in the DB was deleted
        return storeMessage(msgs, intent);
    }

    /**
     * Builds the row from the first PDU's header fields and the display bodies of all PDUs,
     * resolves a thread id from the address, inserts into the inbox, and then sets read and seen.
     * It also writes extras onto the delivering intent for handleRecievedSMS: a gotNewSMS type for
     * multipart vCard or vCalendar bodies, false for isSegmentedMessage, and an empty segments
     * list. Returns null if the insert fails.
     */
    private Uri storeMessage(SmsMessage[] msgs, Intent intent) {
        SmsMessage sms = msgs[0];        
        
        boolean isSegmentedMessage = false;     
        
        ContentValues values = extractContentValues(sms);        
        
        int pduCount = msgs.length;
        List<String> segmentsList = new ArrayList<String>();
        
        if (pduCount == 1) {
            // There is only one part, so grab the body directly.
            
            String body = null;
            
            body = sms.getDisplayMessageBody();;
                        
            // Put the message body in the values.
            values.put(Sms.BODY, body);
        } else {
            // Build up the body from the parts.
        	StringBuilder sb;
            sb = new StringBuilder();

            for (SmsMessage message : msgs) {
            	String body = message.getDisplayMessageBody();;
            	
                sb.append(body);
            }
            
            // Example: if the first of three PDUs starts with BEGIN:VCARD, the joined body starts
            // with TYPE_VCARD_START and gotNewSMS becomes the vCard type. Single-PDU bodies are
            // not checked.
            String body = sb.toString();

            if (body.startsWith(TYPE_VCARD_START)) {
                intent.putExtra("gotNewSMS", IUMessage.MESSAGE_TYPE_VCARD);
            } else if (body.startsWith(TYPE_VCAL_START)) {
                intent.putExtra("gotNewSMS", IUMessage.MESSAGE_TYPE_VCAL);            	
            }
            
            values.put(Sms.BODY, body);
        }
                        
        intent.putExtra("isSegmentedMessage", isSegmentedMessage);
        intent.putExtra("segments", (Serializable) segmentsList);
        
 
        /**
         * Make sure that every native sms has a useful thread id on arrival.
         */
        Long threadId = values.getAsLong(Sms.THREAD_ID);
        // extractContentValues never sets a thread id, so a thread is resolved whenever the
        // address is non-empty.
        String address = values.getAsString(Sms.ADDRESS);

        if ((null == threadId || threadId == 0)&& !TextUtils.isEmpty(address)) {

            // Stays -1 if getOrCreateThreadId throws IllegalArgumentException, and then the row is
            // inserted without a thread id.
            long threadIdLong = -1; // default value for error

            try {

                threadIdLong = Threads.getOrCreateThreadId(this, address);
            } catch (IllegalArgumentException ex) {
                Log.e(
                        TAG,
                        "getOrCreateThreadId exception address=" + address, ex);
            }

            if (threadIdLong >= 0) {
                values.put(Sms.THREAD_ID, threadIdLong);
            }
        }

        ContentResolver resolver = getContentResolver();

        Uri messageUri = SqliteWrapper.insert(this, resolver, Sms.Inbox.CONTENT_URI,
                values);
        
        if (null == messageUri) {
        	Log.e(TAG, "storeMessage: failed to insert message into native!!!" + values.toString());
        	return null; // we failed to insert the message for some reason
        }
        
        ContentValues msgStatus = new ContentValues();
        try 
        {
    	    // Same read-state rule as for WAP messages: 0 when the LuxorCrIsOn setting is true,
    	    // otherwise 1. This replaces the READ value of 1 from extractContentValues.
    	    int readStatus = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("LuxorCrIsOn", false) ? 0 : 1;
            
            msgStatus.put(Sms.READ, readStatus);
            if (Build.VERSION.SDK_INT > 7) {
                msgStatus.put(SMS_SEEN, readStatus);
            }
            // A failure of this second update is logged, and the inserted Uri is still returned.
            SqliteWrapper.update(this, resolver,
            		Uri.parse(Sms.CONTENT_URI.toString()),
            		msgStatus, Sms._ID + "=" + messageUri.getLastPathSegment(), null);
        } 
        catch (Exception e)
        {
            Log.e(TAG, e);
        }	        

        return messageUri;
    }

	/**
	 * Builds the header fields shared by stored and replaced rows, using the sender's timestamp as
	 * the date. READ starts at 1 and only storeMessage changes it afterwards, so a replaced row
	 * stays read.
	 */
	private ContentValues extractContentValues(SmsMessage sms) {
        // Store the message in the content provider.
        ContentValues values = new ContentValues();

        values.put(Sms.ADDRESS, sms.getDisplayOriginatingAddress());

        // use the timestamp of when the message was sent
        values.put(Sms.DATE, sms.getTimestampMillis());
        
        values.put(Sms.PROTOCOL, (long) sms.getProtocolIdentifier());
        values.put(Sms.READ, 1);

        // The subject column is set only when the pseudo subject is non-empty.
        if (sms.getPseudoSubject().length() > 0) {
            values.put(Sms.SUBJECT, sms.getPseudoSubject());
        }
        values.put(Sms.REPLY_PATH_PRESENT, sms.isReplyPathPresent() ? 1L : 0L);
        values.put(Sms.SERVICE_CENTER, sms.getServiceCenterAddress());
        
        return values;
	}


	/**
	 * Synchronized on the service instance. Copies the sent MBox message into the provider as a
	 * sent row, then records the native id, error 0 and the sent subtype in MBox; a message
	 * missing from MBox is ignored. When the user is not logged in, the local message and empty
	 * threads are then deleted. Otherwise a send-success event is reported and the native id is
	 * stored on the unreconciled record.
	 */
	public  synchronized void handleSmsSentSuccess(long messageId){
		Log.v(TAG, "handleSmsSentSuccess, message id = " + messageId );
		
		// get message from db - if doesn't find message do nothing
		MBox mbox = MBox.getInstance();
		IUMessage message = mbox.getMessageByMessageId(messageId);
		// Timestamp taken before the native insert and passed to deleteMessages on the
		// not-logged-in path.
		long cretedBefore = System.currentTimeMillis();
		if (message != null) {
			Uri nativeURI = null;
			// Stays -1 when the native insert fails or throws, and that -1 is still written to
			// MBox below.
			long nativeId = -1;
	    	try {
	    		SQLiteDatabase db = mbox.getDb();
	    		// The MBox transaction groups the native insert with cleanOldNativeIds. Exceptions
	    		// are logged, and the MBox update below still runs.
	    		db.beginTransaction();
	    		try {
	    			nativeURI = insertMessageToNative(EncoreApplication.getContext(), message);
	    			if (nativeURI != null) {
		    			nativeId = ContentUris.parseId(nativeURI);
		    			mbox.cleanOldNativeIds(nativeId);
	    			}
	    			db.setTransactionSuccessful();
	    		}
	    		finally {
	    			db.endTransaction();
	    		}
	    		
	    		//Spam service - mark the 'number' message as deleted
	            if (nativeURI != null && SpamUtils.INSTANCE.isNumberMessageSentByUsToSpamService(message.getText(), message.getRecipients())){
	            	// A message this app sent to the spam service with a spammer number is marked
	            	// deleted in MBox and in the unreconciled records once it has a native copy.
	            	Log.v(TAG, "spam: 'number' message marked as delete, encore_id:"+message.getId() +" backend_id:"+ message.getBackendID());
	            	ContentValues newData = new ContentValues();
	                message.setMessageStatus(IUMessage.Status.DELETED);
	                newData.put("messagestatus", IUMessage.Status.DELETED);
	            	MBox.getInstance().updateMessage(message.getId(), newData);

	            	mbox.getUnReconciledMsgsDB().updateMessagesByEncoreIds(new long[]{message.getId()}, -1);
	            }
	            
	    	} catch (Exception e) {
	    		Log.e(TAG, "Couldn't insert SMS to native", e);
	    	}
			
			try {
				mbox.updateMessageNativeIdErrAndSubType(messageId, nativeId, 0, IUMessage.MESSAGE_SUBTYPE_SEND);
				message.setNativeId(nativeId);
				message.setSubType(IUMessage.MESSAGE_SUBTYPE_SEND);
			} catch (UInboxException e) {
				Log.e(TAG, "Fail to update updateMessageNativeIdErrAndSubType  "  , e);
			}
			
			// When logged out, the local copy is removed after the native row exists, so only the
			// provider row remains.
			if (!LoginController.INSTANCE.isLoginOk()) {
    			try{
					mbox.deleteMessages(new long[] {messageId}, cretedBefore);
					mbox.deleteEmptyThreads();
				}catch (UInboxException e){
					Log.e("TAG", e);
				}
    		}
	    	else {
				EventsHelper.reportSendSuccess(EncoreApplication.getContext(), messageId, "SMS", false);
	
		    	// store the native id of the sent message in the unreconciled messages
		    	ContentValues cv = new ContentValues();
		    	cv.put("native_id", nativeId);
		    	
		    	mbox.getUnReconciledMsgsDB().updateByEncoreIds(new long[]{messageId}, -1, cv);
	    	}
		}	

    }

    /**
     * For RESULT_ERROR_NO_SERVICE and RESULT_ERROR_RADIO_OFF, only a send-error event is reported
     * and the MBox message is left unchanged. Other codes mark the message with error type 1, no
     * native id and the sent subtype, report the error with the code, and send SyncManager a
     * SENT_FAILED intent. A message no longer in MBox is skipped.
     */
    public  synchronized void handleSmsSentFailure(long messageId, int resultCode){
	    Log.v(TAG, "handleSmsSentFailure, message id = " + messageId );
	    
	    if (resultCode == SmsManager.RESULT_ERROR_NO_SERVICE || resultCode == SmsManager.RESULT_ERROR_RADIO_OFF) {
			EventsHelper.reportSendError(EncoreApplication.getContext(), messageId, "SmsReceiverService", "SMS failed due to SmsManager.RESULT_ERROR_RADIO_OFF or SmsManager.RESULT_ERROR_NO_SERVICE"); 
	    } else {
	    	MBox mbox = MBox.getInstance();
	    	IUMessage message = mbox.getMessageByMessageId(messageId);
	    	
			if (message == null) {
				Log.e(TAG, "could not find message with id = " + messageId + "probalby deleted doing nothing...");
				return;
			}
						
			message.setNativeId(-1);
	    	message.setErrorType(1);
	    	message.setSubType(IUMessage.MESSAGE_SUBTYPE_SEND);
	    	
	    	try {
				mbox.updateMessage(message);
			} catch (UInboxException e) {
				Log.e(TAG, "handleSmsSentFailure, error updating message" , e);
			}
			
			EventsHelper.reportSendError(EncoreApplication.getContext(), messageId, "SMS", "Send SMS Failed with errorcode " + resultCode);
			
			Intent intent = new Intent("com.att.action.SYNCMANAGER", null, EncoreApplication.getContext(), SyncManager.class);
			intent.putExtra("synmanager-action", "SENT_FAILED");
			intent.putExtra("messageId", messageId);
			// SyncManager receives 1 here, not the SmsManager result code.
			intent.putExtra("sentResultCode", 1);
	    	EncoreApplication.getContext().startService(intent);
	    }

    }
    
    /**
     * Add the sent message to the native ContentProvider.
     *
     * @param context The context to use for ContentResolver access.
     * @param smsMessage The sent message.
     * @return A Uri which can be used to operate on the inserted
     *         message. Returns <code>null</code> if we fail to insert
     *         the message.
     */
    private Uri insertMessageToNative(Context context, IUMessage smsMessage) {
        // Store the message in the content provider.

    	ContentResolver resolver = context.getContentResolver();
    	
        // The recipients string is used as the provider address for both the lookup and the new
        // row.
        String to = smsMessage.getRecipients();
    	// sqlEscapeString quotes the address, so any quote character inside it stays part of the
    	// literal.
    	Cursor cursor = SqliteWrapper.query(context, resolver, CONTENT_URI,
                SEND_PROJECTION, Sms.ADDRESS + "=" + DatabaseUtils.sqlEscapeString(to), null, null);

        Uri uri = null;
        
        try {
        	ContentValues values = new ContentValues(8);
        	long threadId = 0;
            
            // Reuses the thread id of the first row with the same address. If no row is found, or
            // its id is 0, a thread is looked up or created for the address.
            if (cursor != null && cursor.moveToFirst()) {
                threadId = cursor.getLong(cursor.getColumnIndex(Sms.THREAD_ID));
            } 
            
            if (threadId == 0 && to != null) {
            	threadId = Telephony.Threads.getOrCreateThreadId(context, to);
            }
            
            values.put(Sms.THREAD_ID, threadId);
            
            // The row date is the message's modified time.
            values.put(Sms.DATE, smsMessage.getModified().getTime());
            values.put(Sms.ADDRESS, to);
            values.put(Sms.BODY, smsMessage.getText());
            values.put(Sms.READ, true);
            values.put(Sms.STATUS, 0L);
            values.put(Sms.LOCKED, false);
            // Type 2 is the provider's sent-message type.
            values.put(Sms.TYPE, 2L);
  
            // An exception in the lookup or the insert is logged and null is returned; the cursor
            // is closed either way.
            uri = SqliteWrapper.insert(context, resolver, CONTENT_URI, values);
        } catch (Exception e) {
        	Log.e(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uri;
    }

}
