/*
 * Builds the concrete message subclass from four sources: a native id with a controller key, a
 * backend id, a JSON node with a type number, or a row cursor whose messagetype column picks the
 * class. The enum has a single INSTANCE. The native-id and backend-id paths return null for
 * unrecognised keys, the JSON path returns null for unsupported types, and the cursor path throws
 * UInboxException instead.
 */
package com.att.uinbox.messagetypes;

import android.database.Cursor;

import com.att.ui.UInboxException;
import com.att.uinbox.protocol.MetaswitchUtils;
import com.att.video.VideoSyncService;

import org.json.JSONException;
import org.json.JSONObject;

public enum UMessageFactory {
	INSTANCE;
	private final static String TAG = "UMessageFactory";
	/**
	 * Synchronized on INSTANCE, so concurrent callers build one message at a time. Video and HQ
	 * messages are fetched from VideoSyncService rather than constructed here, and a null key
	 * throws NullPointerException because equals is called on it.
	 */
	public synchronized IUMessage createMessageByNativeId( long iUMessageNativeId, String aControllerKey ) {
		IUMessage item = null;
		if( aControllerKey.equals("Sms") ) {
			item = new USmsMessage(iUMessageNativeId);
		}
		else if( aControllerKey.equals("Mms") ) {
			item = new UMmsMessage(iUMessageNativeId);
		}
		else if( aControllerKey.equals(UCallLogMessage.CONTROLLER_KEY_CALL_LOG) ) {
			item = new UCallLogMessage(iUMessageNativeId);
		}
		else if (aControllerKey.equals("VideoController")) {
			item = VideoSyncService.getEndedVideoCall(iUMessageNativeId);
		}
		else if (aControllerKey.equals(UHqDataMessage.CONTROLLER_KEY_HQ)){
			item = VideoSyncService.getEndedHqDataCall(iUMessageNativeId);
		}
		return item;
	}
	
	public synchronized IUMessage createMessageByBackendId(String messageBackendId, String controllerKey)
	{
		IUMessage item = null;
		// Only SMS and MMS can be built from a backend id; any other key gives null.
		if (controllerKey.equals("Sms")) {
			item = new USmsMessage(messageBackendId);
		} else if (controllerKey.equals("Mms")) {
			item = new UMmsMessage(messageBackendId);
		} 
		return item;
	}
	/**
	 * @param messageJSONNOde
	 *            the message as JSON
	 * @param messageType
	 *            the message type number
	 * @return the converted message, or null for an unsupported type
	 * @throws JSONException
	 * @throws UInboxException 
	 */
	public IUMessage createMessageFromJason(
			final JSONObject messageJSONNOde, final int messageType)
					throws JSONException, UInboxException {
		// Each branch creates an empty instance of the matching class and lets MetaswitchUtils
		// fill it from the JSON; both voice types share UVoiceMessage, which is given its type at
		// construction. Location, video and HQ types fall through to null.
		IUMessage message = null;

		if (messageType == IUMessage.MESSAGE_TYPE_SMS) {
			USmsMessage sms = new USmsMessage();
			message = MetaswitchUtils.convertJSONMessageToUMessage(sms, messageJSONNOde, messageType);
		} else if (messageType == IUMessage.MESSAGE_TYPE_MMS) {
			UMmsMessage mms = new UMmsMessage();
			message = MetaswitchUtils.convertJSONMessageToUMessage(mms, messageJSONNOde, messageType);
		} else if (messageType == IUMessage.MESSAGE_TYPE_CALL_LOG) {
			UCallLogMessage clm = new UCallLogMessage();
			message = MetaswitchUtils.convertJSONMessageToUMessage(clm, messageJSONNOde, messageType);
		} else if (messageType == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE || messageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT) {
			UVoiceMessage voice = new UVoiceMessage(messageType);
			message = MetaswitchUtils.convertJSONMessageToUMessage(voice, messageJSONNOde, messageType);
		}
		return message;
	}
	
	/*
	 * A new instance of iumessage is created based on the condition check for messagetype
	 * @param IUMessage cursor object, this cursor will contain all the fields of iumessage
	 */
	public IUMessage createIUMessageByCursor(Cursor msgCursor) throws IllegalArgumentException, UInboxException
	{
		int msgType = msgCursor.getInt(msgCursor.getColumnIndex("messagetype"));
		
		IUMessage item = null;

		//switch case depending on messagetype
		switch (msgType) {
		case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
			item = new UVoiceMessage(msgCursor, IUMessage.MESSAGE_TYPE_VOICE_TEXT);
			break;
		case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
			item = new UVoiceMessage(msgCursor, IUMessage.MESSAGE_TYPE_VOICE_MESSAGE);
			break;
		case IUMessage.MESSAGE_TYPE_MMS:
			item = new UMmsMessage(msgCursor);
			break;
        // vCard and vCal rows reuse the MMS class; only location rows get an MMS subclass of their
        // own.
        case IUMessage.MESSAGE_TYPE_VCARD:
            item = new UMmsMessage(msgCursor);
            break;
        case IUMessage.MESSAGE_TYPE_VCAL:
            item = new UMmsMessage(msgCursor);
            break;
		// -1 shares the SMS branch, so a row typed -1, the value NullUMessage reports, is read
		// back as a USmsMessage.
		case -1:
		case IUMessage.MESSAGE_TYPE_SMS:
			item = new USmsMessage(msgCursor);
			break;
		case IUMessage.MESSAGE_TYPE_CALL_LOG:
			item = new UCallLogMessage(msgCursor);
			break;
		case IUMessage.MESSAGE_TYPE_LOCATION:
			item = new UMessageLocation(msgCursor);
			break;
		case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
			item = new UVideoMessage(msgCursor);
			break;
		case IUMessage.MESSAGE_TYPE_HQ_DATA_CALL:
			item = new UHqDataMessage(msgCursor);
			break;
		// Any other number throws with the type in the message instead of returning null.
		default:
			final String errMsg = "createIUMessageByCursor - " 
			+ "unsupported UMessage type number = " + msgType;
			
			throw new UInboxException(errMsg);
		}
		return item;
	}
}
