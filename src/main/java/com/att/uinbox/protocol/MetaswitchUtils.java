/*
 * Connects the local message store (MBox) with a remote message server reached through
 * HttpController. Uploads build a JSON body per message type and post it; MMS and voice
 * attachments are uploaded first through MetaswitchDeposit, and the Id the server returns is
 * stored as the backend id. Downloads walk the sync response with a streaming Gson JsonReader. The
 * reader yields the State, the system deletion ranges and the Chunks. Each chunk's summaries are
 * split into known messages, whose flags are applied, and new ones, which are fetched in batches
 * of 100 and stored per type. Read, favourite and delete changes are posted as JSON arrays of
 * quoted backend ids, and sync state, cursors and sign-out live in MetaSwitchSettings keys.
 */
package com.att.uinbox.protocol;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.android.internal.http.multipart.MultipartEntity;
import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.encore.ui.receiver.NotificationService;
import com.att.http.EncoreHTTPRequestHandlerException;
import com.att.http.HTTPRequestHandler;
import com.att.http.HttpController;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.data.UnReconciledMessage;
import com.att.ui.model.MessageManager;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.FileUtils;
import com.att.ui.utils.MutableString;
import com.att.ui.utils.TimeDateUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.AttachmentsTable;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessageUtils;
import com.att.uinbox.db.Segment;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.messagetypes.UMessageFactory;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.MetaswitchDeposit;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.smsauthentication.SmsAuthenticator;
import com.att.uinbox.syncmanager.DeleteManager;
import com.att.uinbox.syncmanager.EventsHelper;
import com.att.uinbox.syncmanager.MessageCounters;
import com.att.uinbox.visitors.UMessageHashVisitor;
import com.att.uinbox.visitors.UMessageReadVisitor;
import com.att.utils.SegmentUtils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MetaswitchUtils.
 */
@SuppressWarnings("deprecation")
public class MetaswitchUtils {
	
	/* The Constant TAG. */
	private static final String TAG = "MetaswitchUtils";
	
	/* The key. */
	public static final String KEY_SUBJECT = "Subject";

	/* JSON keys of a deposited attachment. */
	private static final String CONTENT_ID = "ContentID";
	/**
	 * createJsonAttachementData calls put for Name, FileName, ContentID and ContentType on every
	 * entry, but adds ContentLocation only when a location is given, which the generated SMIL and
	 * transcript parts lack.
	 */
	private static final String CONTENT_LOCATION = "ContentLocation";
	private static final String CONTENT_TYPE = "ContentType";
	private static final String FILENAME = "FileName";
	private static final String NAME = "Name";

	/* The constant for encore number. */
	public static final int USER_IS_ENCORE_USER = 1;

	/* The constant for non encore number. */
	public static final int USER_IS_NON_ENCORE_USER = 2;

	/* The constant for unknown encore number. */
	public static final int USER_IS_UNKNOWN_ENCORE_USER = 3;
	
	/** The Constant VM_MMS_SUBJECT. */
	private static final String VM_MMS_SUBJECT = "Voicemail";

	/** Subject for vt. */
	public static final String VT_MMS_SUBJECT = "Voicemail";
	
	/** The Constant VM_MMS_VOICE_ATTACHMENT_NAME. */
	public static final String VM_MMS_VOICE_ATTACHMENT_NAME = "Voicemail.amr";
	
	/** The Constant VM_MMS_TEXT_ATTACHMENT_NAME. */
	public static final String VM_MMS_TEXT_ATTACHMENT_NAME = "Voicemail.txt";
	
	/** The Constant VT_MMS_VOICE_ATTACHMENT_NAME. */
	public static final String VT_MMS_VOICE_ATTACHMENT_NAME = "Voice_Text.amr";
	
	/** The Constant VT_MMS_TEXT_ATTACHMENT_NAME. */
	public static final String VT_MMS_TEXT_ATTACHMENT_NAME = "Voice_Text.txt";
	
	/** The Constant VM_VT_MMS_SMIL_ATTACHMENT_NAME. */
	public static final String VM_VT_MMS_SMIL_ATTACHMENT_NAME	= "template.smil";
	
	/** The Constant VM_VT_MMS_TEXT_ATTACHMENT_MIMETYPE. */
	public static final String VM_VT_MMS_TEXT_ATTACHMENT_MIMETYPE = "text/plain";
	
	/** The Constant VM_VT_MMS_SMIL_ATTACHMENT_MIMETYPE. */
	public static final String VM_VT_MMS_SMIL_ATTACHMENT_MIMETYPE = "application/smil";
	
	/** The Constant VM_VT_MMS_VOICE_ATTACHMENT_NAME_MIMETYPE. */
	public static final String VM_VT_MMS_VOICE_ATTACHMENT_NAME_MIMETYPE = "audio/amr";

	
	/**
	 * getNewMessagesForSync sends its first UI refresh once 10 messages are stored, then raises
	 * the divisor to UI_UPDATE_COUNT_2ND_BATCH; the counter is never reset, so later refreshes
	 * come at 50, 100, 150 and so on, across every batch of one call.
	 */
	private static final int UI_UPDATE_COUNT_1ST_BATCH = 10;
	private static final int UI_UPDATE_COUNT_2ND_BATCH = 50;
	
    /**
     * Sync state value that stands for an unusable state. A saved value equal to it makes the URL
     * builders omit state and hint, just as with no saved state, and a received value equal to it
     * makes handelStateAndSystemDeletion clear the saved state and throw.
     */
    private static final String INVALID_SYNC_STATE = "INVALID";
    
    /**
     * Subject prefix of a forwarded voice message. setVoiceMessageParameters switches to the
     * Voice_Text attachment names when the subject starts with it, and isVoiceMMS accepts any
     * subject that starts with it.
     */
    public static final String VT_FW_PREFIX = "FW: ";

    /**
     * Passed to updateMessageBackendId after each successful deposit. It is volatile so that a
     * value written by setIsSyncIsOn on one thread is seen by a deposit running on another without
     * taking the class lock.
     */
    private static volatile boolean isSyncIsOn = false;

	/**
	 * Convert CPM Message to Jason string.
	 *
	 * @param msg
	 *            the IU message to be converted
	 * @throws UInboxException 
	 */
	@SuppressWarnings("static-access")
	public static synchronized String convertMsgToJasonString(final IUMessage msg, final String udh) throws UInboxException {
		// Stays null for a null message and for the voice text, voice message and voice broadcast
		// deposit types; sendMessageToServer posts nothing when it gets null back.
		String ret = null;

		if (msg != null) {
			try {
				JSONObject obj = new JSONObject();
				
				int messageDepositType = msg.getMessageDepositType();
				
				if (messageDepositType != IUMessage.MESSAGE_TYPE_VOICE_TEXT && messageDepositType != IUMessage.MESSAGE_TYPE_VOICE_MESSAGE && messageDepositType != IUMessage.MESSAGE_SEND_TYPE_VOICE_BROADCAST) {
					// Any status other than UNREAD, such as READ or DELETED, is sent as read.
					obj.put("Read", (msg.getMessageStatus() == IUMessage.Status.UNREAD)? false:true);
					// Throws for -1 and the two voice deposit types; the catch below wraps that
					// into a UInboxException.
					obj.put("Type", getJasonTypeFromMsgDepositType(msg));
					obj.put("Direction", msg.isIncomingDirection()? "IN":"OUT");
					obj.put("Favorite", msg.isFavourite()? true:false);
					// Subtracts the zone and DST offsets of the current calendar before
					// formatting; with a +2 h zone and +1 h DST the time moves 3 h back.
					// convertJSONMessageToUMessage adds the same two offsets back on download, so
					// both directions must change together.
					obj.put("DateInUTC", TimeDateUtils.dateToString(msg.getModified().getTime() - Calendar.getInstance().get(Calendar.ZONE_OFFSET) - Calendar.getInstance().get(Calendar.DST_OFFSET))); 					
				
					
					// Only the part named for the type is added (Text, MMS or Call); any other
					// deposit type leaves just the five common fields in the body.
					switch(messageDepositType) {
					case IUMessage.MESSAGE_TYPE_SMS:
						addSMSDataToJson(msg, obj, udh);
						break;
					case IUMessage.MESSAGE_TYPE_MMS:
					case IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST:
					case IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP:
					case IUMessage.MESSAGE_TYPE_VCARD:
					case IUMessage.MESSAGE_TYPE_VCAL:
					case IUMessage.MESSAGE_TYPE_LOCATION:
						addMMSDataToJson(msg, obj);
						break;
					case IUMessage.MESSAGE_TYPE_CALL_LOG:
					case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
					case IUMessage.MESSAGE_TYPE_HQ_DATA_CALL:
						addCallLogDataToJson(msg, obj);
						break;
					default:
						break;
					}
					
					ret = obj.toString();
				}

			} catch (Exception e) {
				Log.e(TAG, "ConvertMsgToJasonString, json error", e);
				throw new UInboxException(e);
			}
		}

		Log.i(TAG, "ConvertMsgToJasonString, json string = " + ret);
		return  ret;
	}
	
	/**
	 * Gets the jason type from msg type.
	 *
	 * @param msg the msg
	 * @return the jason type from msg type
	 * @throws UInboxException 
	 */
	public static synchronized String getJasonTypeFromMsgDepositType(final IUMessage msg) throws UInboxException {
		String type = null;
		
		// Maps the deposit type to the JSON Type string: SMS gives TEXT, the MMS-like types give
		// MMS and the call types give CALL. -1 and the two voice types throw, and any other type
		// returns null.
		switch (msg.getMessageDepositType()) {
		case -1:
		case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
		case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
			throw new UInboxException("Message Type unknown");
		case IUMessage.MESSAGE_TYPE_SMS:
			type = "TEXT";
		break;
		case IUMessage.MESSAGE_TYPE_MMS:
		case IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST:
		case IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP:
		case IUMessage.MESSAGE_TYPE_VCARD:
		case IUMessage.MESSAGE_TYPE_VCAL:
		case IUMessage.MESSAGE_TYPE_LOCATION:
			type = "MMS";
			break;
		case IUMessage.MESSAGE_TYPE_CALL_LOG:
		case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
		case IUMessage.MESSAGE_TYPE_HQ_DATA_CALL:
				type = "CALL";
			break;
		default:
			break;
		}

		return type;
	}
	
	
	/**
	 * Adds Text message json.
	 *
	 * @param msg the IU message to be deposited
	 * @param obj the json object to be sent to meta-switch
	 * @param udh
	 * @throws JSONException the jSON exception
	 */
	public static void addSMSDataToJson(final IUMessage msg, final JSONObject obj, final String udh) throws JSONException{
		
		JSONObject callObj = new JSONObject();
		
		// convertNumberToE164MS turns a private sender into the literal withheld instead of
		// formatting it as a number.
		callObj.put("From", convertNumberToE164MS(msg.getSender(), true));
		
		JSONArray jArr = new JSONArray();
		
		// Recipients are held as one comma-separated string; each entry is formatted separately,
		// so "a,b" yields a two-element To array.
		String recipientsArr[] = msg.getRecipients().split(",");
		
		for (int i = 0; i < recipientsArr.length; i++) {
			
			jArr.put(ContactUtils.convertNumberToE164(recipientsArr[i], true));
		}
		
		callObj.put("To", jArr);
		
		// UDH is sent only when the isUdhEnable setting (default true) is on and a header was
		// supplied; the download side reads the same UDH key to rebuild segmented SMS.
		boolean isUdhEnable = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isUdhEnable", true);
		
		if (isUdhEnable && udh != null) {
			callObj.put("UDH", udh);
		}
		
		callObj.put("TextPayload", msg.getText());
		
		obj.put("Text", callObj);
	}
	
	/**
	 * Adds call log message json.
	 *
	 * @param msg the IU message to be deposited
	 * @param obj the obj
	 * @throws JSONException the jSON exception
	 */
	public synchronized static void addCallLogDataToJson(final IUMessage msg, final JSONObject obj) throws JSONException {
		JSONObject callObj = new JSONObject();
		
		// Incoming calls report the sender as CallerNumber; outgoing calls send the whole
		// recipients string, unsplit and formatted once, as DialedNumber.
		if(msg.isIncomingDirection()) {
			callObj.put("CallerNumber", convertNumberToE164MS(msg.getSender(), true));
		} else {
			callObj.put("DialedNumber", ContactUtils.convertNumberToE164(msg.getRecipients(), true));
		}
		
		// Incoming missed becomes HUNG_UP, incoming rejected becomes REJECTED and other incoming
		// calls become ANSWERED; outgoing uncompleted becomes HUNG_UP and other outgoing calls
		// become ANSWERED. On download, setCallLogSpecificFieldsFromJSON maps incoming ANSWERED
		// and REJECTED both to RECEIVED, and HUNG_UP to missed.
		if (msg.isIncomingDirection()) {
			if (msg.getSubType() == IUMessage.MESSAGE_SUBTYPE_CALL_MISSED) {
				callObj.put("CallDisposition", "HUNG_UP");
			} else if(msg.getSubType() == IUMessage.MESSAGE_SUBTYPE_CALL_REJECTED) {
				callObj.put("CallDisposition", "REJECTED");
			} else {
				callObj.put("CallDisposition", "ANSWERED");
			}
		} else {			
			if (msg.getSubType() == IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED) {
				callObj.put("CallDisposition", "HUNG_UP");
			} else {
				callObj.put("CallDisposition", "ANSWERED");
			}		
		}
		
		// On download this value is read back with optString and Integer.parseInt, defaulting to
		// 0.
		callObj.put("CallDuration", msg.getCallDuration());
		
		obj.put("Call", callObj);
	}
	
	/**
	 * Adds MMS message json.
	 *
	 * @param msg the m message to be deposited
	 * @param obj the obj to be sent to the meta-switch
	 * @throws JSONException the jSON exception
	 */
	public synchronized static void addMMSDataToJson(final IUMessage msg, final JSONObject obj) throws JSONException{
		JSONObject callObj = new JSONObject();		

		// Same From and To layout as the Text part; only the wrapper key and the MMS-specific
		// fields differ.
		callObj.put("From", convertNumberToE164MS(msg.getSender(), true));
		
		JSONArray jArr = new JSONArray();
		
		String recipientsArr[] = msg.getRecipients().split(",");
		
		for (int i = 0; i < recipientsArr.length; i++) {
			
			jArr.put(ContactUtils.convertNumberToE164(recipientsArr[i], true));
		}
		
		callObj.put("To", jArr);
						
		String mmsMessageId = msg.getMMSMessageId();
		
		// if the MMS messageId doesn't exist, use the DB id.
		if (TextUtils.isEmpty(mmsMessageId))
			mmsMessageId = Long.toString(msg.getId());
		
		// The id is sent as is; on download calculateMMSMsgId strips one pair of surrounding
		// quotes from MessageID before hashing it.
		callObj.put("MessageID", mmsMessageId);
		
		// setMMSSpecificFieldsFromJSON reads this Subject key back with getString, so a downloaded
		// MMS without it fails to parse.
		String subject = msg.getSubjectFromNative();
		
		Log.v(TAG, "Deposit  As MMS. add subject to JSON. subject: "+subject);
		
		callObj.put(KEY_SUBJECT, subject);
		
		// Adds MMSContent and MMSMessageType to the inner MMS object, not to the outer body.
		addAttachmentsDataToJasonObj(msg, callObj);		

		obj.put("MMS", callObj);			
		
	}
	
	/**
	 * Adds attachments to the json object.
	 * 
	 * @param msg the msg
	 * @param callObj the call obj
	 * @throws JSONException the jSON exception
	 */
	public synchronized static void addAttachmentsDataToJasonObj(final IUMessage msg, final JSONObject callObj) throws JSONException {
		
		JSONArray jArr = new JSONArray();
		
		try {
			
			// Starts as multipart.mixed and turns to multipart.related as soon as one SMIL part is
			// written.
			boolean isMixedPart = true;
			
			MBox mbox = MBox.getInstance();

			// The URL, mimetype and filename lists are read separately and then used by the same
			// index, so they must come back in the same order and length for the parts to line up.
			final ArrayList<String> attachmentsUrls = mbox.getAllAttachmentUrls(msg.getId());
			
			ArrayList<String> attachmentsMimeTypes = mbox.getAllAttachmentsColumns(msg.getId(), "mimetype", false);
			ArrayList<String> attachmentsFilenames = mbox.getAllAttachmentsColumns(msg.getId(), "filename", false);
			
			int count = attachmentsUrls.size();
			
			// Branches on getMessageType, not on the deposit type that convertMsgToJasonString
			// used, so a message whose type is voice gets the voice layout whatever its deposit
			// type is.
			int messageType = msg.getMessageType();
			switch (messageType) {
			case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
			case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
				Log.v(TAG, "Deposit Voice Message As MMS. add attachments to JSON. START "+msg.toString());
				isMixedPart = addVoiceTextAttachmentToJSON(msg, count, jArr, attachmentsUrls, attachmentsMimeTypes);	
				Log.v(TAG, "Deposit Voice Message As MMS. add attachments to JSON. END "+msg.toString());
				break;
			default:
				// Each stored attachment becomes one part, in stored order.
				for(int i=0; i<count; i++){
					
					String attURL = attachmentsUrls.get(i);
					Log.i("FileName", "addAttachmentsDataToJasonObj: "+ attURL);
					
					String name;
					String fileName; 
					String contentLocation;
					
					MimeTypeMap mimetypeMap = MimeTypeMap.getSingleton();
					
					// The file name is the text after the last '/'; a URL without '/' is used
					// whole, because lastIndexOf gives -1 and the substring starts at 0.
					fileName = attURL.substring(attURL.lastIndexOf("/") + 1); 
											
					if (mimetypeMap.hasExtension(attURL.replace(' ', '_')))
						fileName += "." + MetaSwitchSettings.convertMimeTypeTosuffix(attachmentsMimeTypes.get(i));
						
					// Non-SMIL parts take ContentLocation from the media column at the same index
					// and Name from the stored filename. A SMIL part gets the fixed template.smil
					// name and no location. The media column is queried again on every iteration.
					if (!attachmentsMimeTypes.get(i).equals(VM_VT_MMS_SMIL_ATTACHMENT_MIMETYPE)) {
						
						contentLocation = mbox.getAllAttachmentsColumns(msg.getId(), "media", false).get(i);
						name = attachmentsFilenames.get(i);
					} else {
						name = VM_VT_MMS_SMIL_ATTACHMENT_NAME;
						contentLocation = null;
						isMixedPart = false;
					} 
					
					// ContentID carries the full local attachment URL.
					JSONObject jArrOb = createJsonAttachementData(name, fileName, contentLocation, attURL, attachmentsMimeTypes.get(i));
		            
					jArr.put(jArrOb);
				}
				break;
			}
				
			callObj.put("MMSContent", jArr);
			
			if (isMixedPart)
				callObj.put("MMSMessageType", "application/vnd.wap.multipart.mixed");
			else
				callObj.put("MMSMessageType", "application/vnd.wap.multipart.related");

		} catch (UInboxException e) {
			
    		Log.e(TAG, "addAttachmentsDataToJasonObj error occur", e);
    		throw new JSONException("addAttachmentsDataToJasonObj error occur: " + e.getMessage());
		}
	}
	
	/**
	 * Sets the voice message parameters.
	 *
	 * @param message the m message to be deposited as voice message
	 * @param subject the subject
	 * @param voiceAttachmentName the voice attachment name
	 * @param textAttachmentName the text attachment name
	 */
	private static void setVoiceMessageParameters(final IUMessage message,
			final MutableString subject,
			final MutableString voiceAttachmentName,
			final MutableString textAttachmentName) {
		Log.v(TAG, "Deposit Voice Message As MMS. setVoiceMessageParameters "+"message " +message.toString());
		// An empty subject becomes Voicemail and is saved both to MBox and to the message object,
		// so later reads of the subject, including the prefix check below, see it.
		if(TextUtils.isEmpty(subject.value)){
			subject.value = VM_MMS_SUBJECT;
			MBox.getInstance().updateMessageSubject(message.getId(), subject.value);
			message.setSubject(subject.value);
		}
		
		// The defaults are the Voicemail.* names. A subject starting with the forward prefix, or a
		// VOICE_TEXT message type, switches both to the Voice_Text.* names; for example, subject
		// "FW: Voicemail" on a voice message gives Voice_Text.amr and Voice_Text.txt.
		voiceAttachmentName.value = VM_MMS_VOICE_ATTACHMENT_NAME;
		textAttachmentName.value = VM_MMS_TEXT_ATTACHMENT_NAME;

		boolean isForward = subject.value.startsWith(VT_FW_PREFIX);
		if (isForward || (message.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_TEXT)) {
			voiceAttachmentName.value = VT_MMS_VOICE_ATTACHMENT_NAME;
			textAttachmentName.value = VT_MMS_TEXT_ATTACHMENT_NAME;
		}
	}
	
	/**
	 * Handle deposit voice text attachment.
	 *
	 * @param uMessage the u message to be deposited
	 * @param attachmentsUrls the list of attachment files path to be deposited
	 * @param attachmentsMimeTypes  the list of attachment files mime type to be deposited
	 * @param count the number of attachments
	 * @return true, if successful
	 * @throws UInboxException 
	 */
	private static boolean handleDepositVoiceTextAttachment(final IUMessage uMessage, final ArrayList<String> attachmentsUrls, final ArrayList<String> attachmentsMimeTypes, int count)
					throws UInboxException {
		
		// Uploads a voice message's files so that the server holds an audio file, a transcript and
		// a SMIL template. With fewer than three stored files and a usable transcription, the
		// missing transcript and SMIL files are first written to the temp directory and added to
		// the lists. Each file is then uploaded under its fixed name, and the generated ones are
		// deleted after their upload.
		Log.v(TAG, "Deposit Voice Message As MMS. deposit attachment message "+uMessage.toString());
		

		// The subject comes from the native source and may be replaced by
		// setVoiceMessageParameters, which also fills the two attachment names used below.
		MutableString mutableSubject = new MutableString();
		mutableSubject.value = uMessage.getSubjectFromNative();

		MutableString mutableVoicaAttachment = new MutableString();
		MutableString mutableTextAttachment = new MutableString();
		setVoiceMessageParameters(uMessage, mutableSubject, mutableVoicaAttachment, mutableTextAttachment);
		
		boolean wasFileCreated = false;

			
		String messageText = uMessage.getText();
		//need to check we actually have a transcription
		final int originalCount = count;
		
		// Runs only with fewer than three files and a transcription that is neither empty nor the
		// app's transcription error text. count was copied to originalCount beforehand so that the
		// cleanup below knows which files were generated here.
		if (count < 3 && !TextUtils.isEmpty(messageText) && !messageText.equals(EncoreApplication.getContext().getString(R.string.trascriptionErrorText))) {
			Log.v(TAG, "Deposit Voice Message As MMS. handle transcription.  message "+uMessage.toString());
			
			
			String path = FileUtils.getTempDirecory() + File.separator;
			// Temp names begin with the message id, so deposits of different messages do not
			// overwrite each other's files.
			String tempTextAttachmentName = uMessage.getId() + "deposit_text.txt";
			String tempSmilAttachmentName = uMessage.getId() + "deposit_template.smil";


			try{
				
				// write the missing text file and then the smil template
				switch(count){
				// case 1 has no break and falls into case 2. With only the audio stored, both the
				// transcript and the SMIL are created; with two files, only the SMIL is. Example:
				// [amr] becomes [smil, amr, txt] and count goes from 1 to 3.
				case 1:
					File textFile= new File(path + tempTextAttachmentName);

					FileUtils.writeTextToFile(textFile, messageText);

					attachmentsUrls.add(textFile.getPath());
					attachmentsMimeTypes.add(VM_VT_MMS_TEXT_ATTACHMENT_MIMETYPE);

					Log.v(TAG, "Deposit Voice Text As MMS. Create temp file "+mutableTextAttachment.value + " path "+textFile.getPath());
					
					count++;

				case 2:
					File template= new File(path + tempSmilAttachmentName);

					String text = FileUtils.readAssetFile(VM_VT_MMS_SMIL_ATTACHMENT_NAME);
					
					FileUtils.writeTextToFile(template, text);
					
					// The SMIL is inserted at index 0, with its MIME type at the same index, so it
					// is uploaded first and the two lists stay aligned.
					attachmentsUrls.add(0, template.getPath());
					attachmentsMimeTypes.add(0, VM_VT_MMS_SMIL_ATTACHMENT_MIMETYPE);
					
					Log.v(TAG, "Deposit Voice Text As MMS. Create temp file " +VM_VT_MMS_SMIL_ATTACHMENT_NAME + " path"+template.getPath());
					
					count++;
					
					break;
				
				}
				
				// Set only once both writes succeeded; the deletes below depend on it.
				wasFileCreated = true;
			}
			catch(Exception e){
				
				// A file write failure ends the deposit with false before any upload, and
				// depositAsMMS then returns null.
				Log.e(TAG, "Failed to create file", e);
				
				return false;
			}
		}
		
		boolean isDepositSuccessful = true;
		
		String attachmentName= "";
		// lrn is the 1-based position used only in the log line.
		for(int i=0,lrn=1; i<count; i++,lrn++){
			boolean removeFile = false;
			File fileAttachment = new File(attachmentsUrls.get(i));
			String mimeType = attachmentsMimeTypes.get(i);
			
			// The upload name depends only on the MIME type. A file of any other type keeps the
			// name chosen for the previous file, or an empty name if it comes first.
			if(mimeType.equals(VM_VT_MMS_VOICE_ATTACHMENT_NAME_MIMETYPE)) {
				attachmentName=mutableVoicaAttachment.value;
			} else if(mimeType.equals(VM_VT_MMS_TEXT_ATTACHMENT_MIMETYPE)) {
				attachmentName=mutableTextAttachment.value;
				// A transcript counts as temporary only when the audio was the single stored file;
				// a SMIL counts as temporary whenever fewer than three files were stored.
				if (originalCount == 1) {
					removeFile = true;
				}
			} else if(mimeType.equals(VM_VT_MMS_SMIL_ATTACHMENT_MIMETYPE)) {
				attachmentName=VM_VT_MMS_SMIL_ATTACHMENT_NAME;
				if (originalCount < 3) {
					removeFile = true;
				}
			}
			
			Log.v(TAG, "Deposit Voice Message As MMS .Upload "+attachmentName+ " file " + lrn+ " of "+count);

			boolean isUploaded = true;
			
			// HandleAttachmentDeposit already sets sync flag 128 on the message when an upload
			// fails. The loop stops at that file, so generated files of later entries are left in
			// place.
			isUploaded = HandleAttachmentDeposit(fileAttachment, mimeType, 
					attachmentName, uMessage);
			
			if (!isUploaded)
			{
				isDepositSuccessful = false;
				break;
			}
			
			try {
				
				// Only files generated in this call are deleted, and only after their own upload
				// succeeded; a failed delete is logged and does not change the result.
				if (wasFileCreated && removeFile && (fileAttachment != null) && (fileAttachment.exists())) {
					
					boolean fileTemp = fileAttachment.delete();
					Log.v(TAG, "Deposit Voice Message As MMS. Delete temp file "+attachmentName+ " path " + fileAttachment.getPath() + " returned flag " + fileTemp);
				}
			} catch (Exception e) {
				
				Log.e(TAG, "Deposit Voice Message As MMS. delete temp file "+attachmentName+ " failed ", e);
			}
		}
		
		return isDepositSuccessful;
	}
	
	/**
	 * Add voice text attachment to json.
	 *
	 * @param msg the message to be deposited
	 * @param count the count
	 * @param jArr the j arr
	 * @param attachmentsUrls the attachments urls
	 * @param attachmentsMimeTypes the attachments mime types
	 * @return true, if successful
	 * @throws JSONException the jSON exception
	 * @throws UInboxException 
	 */
	private static boolean addVoiceTextAttachmentToJSON(final  IUMessage msg, int count, final JSONArray jArr, final ArrayList<String> attachmentsUrls, final ArrayList<String> attachmentsMimeTypes) throws JSONException, UInboxException {
	
		// Returned to addAttachmentsDataToJasonObj, where true selects multipart.mixed and false
		// selects multipart.related.
		boolean isMixedPart = true;
		
		MBox mbox = MBox.getInstance();

		MutableString mutableSubject = new MutableString();
		mutableSubject.value = msg.getSubjectFromNative();
		
		MutableString mutableVoicaAttachment = new MutableString();
		MutableString mutableTextAttachment = new MutableString();
		// Runs the same subject and name logic as the upload step, so the part names here match
		// the names the files were uploaded under.
		setVoiceMessageParameters(msg, mutableSubject, mutableVoicaAttachment, mutableTextAttachment);
		
		// Same test as in handleDepositVoiceTextAttachment, so the generated parts listed here are
		// exactly those the upload step created.
		boolean isTrascriptionExist = (!TextUtils.isEmpty(msg.getText()) && (!msg.getText().equals(EncoreApplication.getContext().getString(R.string.trascriptionErrorText))));
		
		// Add Smil Attachment
		if ((count < 3) && isTrascriptionExist) {
			Log.v(TAG, "Deposit Voice Message As MMS. add SMIL to JSON. " +msg.toString());
			JSONObject jSmil = createJsonAttachementData(VM_VT_MMS_SMIL_ATTACHMENT_NAME, VM_VT_MMS_SMIL_ATTACHMENT_NAME, null, null, VM_VT_MMS_SMIL_ATTACHMENT_MIMETYPE); 
			jArr.put(jSmil);
			isMixedPart = false;
			
			Log.v(TAG, "Deposit Voice Message As MMS. add AMR to JSON. " +mutableVoicaAttachment.value);

			JSONObject jAmr = createJsonAttachementData(mutableVoicaAttachment.value, mutableVoicaAttachment.value, mbox.getAllAttachmentsColumns(msg.getId(), "media", false).get(0),attachmentsUrls.get(0), attachmentsMimeTypes.get(0));

			jArr.put(jAmr);
			
			Log.v(TAG, "Deposit Voice Message As MMS. add TRANSCRIPT to JSON. " +mutableTextAttachment.value);

			JSONObject jTrascrip;
			if (count == 2) {
				jTrascrip = createJsonAttachementData(mutableTextAttachment.value, mutableTextAttachment.value, mbox.getAllAttachmentsColumns(msg.getId(), "media", false).get(1), attachmentsUrls.get(1), attachmentsMimeTypes.get(1));
			} else {
				jTrascrip = createJsonAttachementData(mutableTextAttachment.value, mutableTextAttachment.value, null, null, VM_VT_MMS_TEXT_ATTACHMENT_MIMETYPE);
			}

			jArr.put(jTrascrip);
			
		} else {
			// With three or more files, or no usable transcription, each stored file is listed in
			// stored order under the fixed name chosen by its MIME type; a file of any other type
			// is written as an empty JSON object.
			for(int i= 0; (attachmentsUrls !=null) && i<count; i++ ) {
				
				JSONObject jArrOb = new JSONObject();
				
				String mimeType = attachmentsMimeTypes.get(i);
				String attURL = attachmentsUrls.get(i);
				
			
				if(mimeType.equals(VM_VT_MMS_SMIL_ATTACHMENT_MIMETYPE)) {
					Log.v(TAG, "Deposit Voice Message As MMS. add SMIL to JSON. " +msg.toString());
	
					jArrOb = createJsonAttachementData(VM_VT_MMS_SMIL_ATTACHMENT_NAME, VM_VT_MMS_SMIL_ATTACHMENT_NAME, mbox.getAllAttachmentsColumns(msg.getId(), "media", false).get(i), attURL, mimeType);
					isMixedPart = false;
				} else if(mimeType.equals(VM_VT_MMS_VOICE_ATTACHMENT_NAME_MIMETYPE)) {
					Log.v(TAG, "Deposit Voice Message As MMS. add AMR to JSON. " +msg.toString());
	
					jArrOb = createJsonAttachementData(mutableVoicaAttachment.value, mutableVoicaAttachment.value, mbox.getAllAttachmentsColumns(msg.getId(), "media", false).get(i), attURL, mimeType);
				} else if(mimeType.equals(VM_VT_MMS_TEXT_ATTACHMENT_MIMETYPE)) {
					Log.v(TAG, "Deposit Voice Message As MMS. add TRANSCRIPT to JSON. " +msg.toString());
	
					jArrOb = createJsonAttachementData(mutableTextAttachment.value, mutableTextAttachment.value, mbox.getAllAttachmentsColumns(msg.getId(), "media", false).get(i), attURL, mimeType);
				}
	
				jArr.put(jArrOb);
			}
		}	

		return isMixedPart;
	}
	
	/**
	 * Creates the json attachement data.
	 *
	 * @param name the name of the file to be deposited
	 * @param fileName the file name
	 * @param contentLocation the content location
	 * @param contentId the content id
	 * @param contentType the content type
	 * @return the jSON object
	 * @throws JSONException the jSON exception
	 */
	private static JSONObject createJsonAttachementData(String name, String fileName, String contentLocation, String contentId, String contentType) throws JSONException {
		// Builds one MMSContent entry; ContentLocation is left out for null, as for the generated
		// SMIL and transcript parts.
		JSONObject jArrOb = new JSONObject();
		
		jArrOb.put(NAME, name);
		jArrOb.put(FILENAME, fileName);
		jArrOb.put(CONTENT_ID, contentId);
		if(contentLocation!=null){
			jArrOb.put(CONTENT_LOCATION, contentLocation);
		}			
		jArrOb.put(CONTENT_TYPE, contentType);
		
		return jArrOb;
	}
	
	/**
	 * Deposit json message to meta switch.
	 * 
	 * @param content
	 *            the json data to be deposited
	 * @return the backendId(Id) of the Message
	 */
	@SuppressWarnings("static-access")
	public static String depositJasonMessageToMetaSwitch(String content,
			long messageId) {
		// Returns the backend id only for a 200 reply whose body yields data[0].data.Id. Every
		// other outcome returns null and may change the message's sync flags.
		String ret = null;
		String mssSyncURLPrefix = null;
		MultipartEntity reqEntity = null;
		String[] contentResponse = null;
		MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
		try {
			Log.i(TAG,
							"depositJasonMessageToMetaSwitch. Sending deposit request to MS");
			final String DEPOSIT_TAG = "SubscriberMessageToUpload";
			// The JSON goes inside a multipart entity under the SubscriberMessageToUpload tag; the
			// same builder serves the read, favourite, delete and MWI actions.
			reqEntity = HTTPRequestHandler.buildMultiPartEntity(DEPOSIT_TAG, content);

			mssSyncURLPrefix = settings.getMetaSwitchURIFromSettings()
					+ "session";
			final String mssSyncURLSuffix = "/line/data.js";
			Log.v(TAG, "@@@ depositJasonMessageToMetaSwitch() SENDING REQUEST TO : "
					+ mssSyncURLPrefix
					+ " Deposit message id : " + messageId);
			// handlePost returns the body in [0] and the HTTP status as a decimal string in [1],
			// which is why the status is compared with String.valueOf of the HttpStatus constants.
			contentResponse = HttpController.INSTANCE.handlePost(
					mssSyncURLPrefix, mssSyncURLSuffix, reqEntity, null, false);

			// A 200 reply parses the Id. A 400 reply sets sync flag 64, logged as deposit not
			// possible, and removes the reconciled entry. A missing reply or status sets 128,
			// logged as retry. Any other status changes no flag and returns null.
			if(contentResponse!=null && contentResponse[1] != null) {
				if (contentResponse[1].equals(String
						.valueOf(HttpStatus.SC_OK))) {
					ret = getBackendIdFromDepositResponse(contentResponse[0]);
					Log.v(TAG, "@@@ depositJasonMessageToMetaSwitch() Deposit was success. backend ID = " + ret);
				}
				else if(contentResponse[1].equals(String.valueOf(HttpStatus.SC_BAD_REQUEST)))
				{
					Log.e(TAG, "@@@ depositJasonMessageToMetaSwitch()", "bad HTTP reply - mark for deposit not possible");
					MBox.getInstance().updateMessageSyncFlags(messageId, 64);
					MBox.getInstance().deleteReconciledMsgByEncoreId(messageId, -1);
					ret = null;
				}
			} else {
				Log.e(TAG, "@@@ depositJasonMessageToMetaSwitch()", "bad HTTP reply - mark for deposit retry");
				MBox.getInstance().updateMessageSyncFlags(messageId, 128);
			}

		} catch (Exception e) {

			// Any exception, from building the entity through parsing the reply, also marks 128;
			// if that update fails too it is only logged, and the method still returns null.
			Log.e(TAG, "@@@ depositJasonMessageToMetaSwitch()", "Exception occured, mark for deposit retry ",e);
			try {
				MBox.getInstance().updateMessageSyncFlags(messageId, 128);
			} catch (UInboxException e1) {
				Log.e(TAG, "@@@ depositJasonMessageToMetaSwitch()", "updateMessageSyncFlags to TO_BE_FORCE_DEPOSIT failed.", e1);
			}
		} 

		return ret;
	}
	
	/**
	 * Sets the status to deposit in progress
	 * 
	 * @param uMessage the msg
	 * @throws UInboxException 
	 */	
	public static void setStatusDepositInProgress(final IUMessage uMessage) throws UInboxException {
		
		// Set Message local sync flag to Deposit in Progress
		uMessage.setSyncFlags(8);			
		// Written to both the in-memory message and MBox, so the two agree.
		MBox.getInstance().updateMessageSyncFlags(uMessage.getId(), 8);
	}
	
	/**
	 * Deposit as NormalMMS.
	 *
	 * @param uMessage the u message
	 * @return the string
	 * @throws UInboxException 
	 */
	public synchronized static String depositAsMMS(final IUMessage uMessage) throws UInboxException {
				
		Log.v(TAG, "Enter depositAsMMS for message id " + uMessage.getId());
		// Attachments are uploaded first, and the JSON is posted only if every upload succeeded. A
		// failed upload returns null, with the retry flag already set by HandleAttachmentDeposit.
		MBox mbox = MBox.getInstance();

		ArrayList<String> attachmentsUrls = mbox.getAllAttachmentUrls(uMessage.getId());
	
		ArrayList<String> attachmentsMimeTypes = mbox.getAllAttachmentsColumns(uMessage.getId(), "mimetype", false);
		
		int count = attachmentsUrls.size();
				
		boolean isVoiceMessage;
		// Only the VOICE_MESSAGE and VOICE_TEXT message types take the voice path, which adds
		// generated transcript and SMIL files and renames the files; every other type uploads its
		// files as stored.
		switch (uMessage.getMessageType()) {
		case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
			isVoiceMessage = true;
			break;
		case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
			isVoiceMessage = true;
			break;
		default:
			isVoiceMessage = false;
			break;
		}	
				
		if(!isVoiceMessage){
		
			for(int i=0; i<count; i++){
					
				Log.v(TAG, "depositAsMMS. upload file "+i + " of "+count);

				File fileAttachment = new File(attachmentsUrls.get(i));
							
				boolean isUploaded = true;
				
				// Non-voice files keep their own file names on the server.
				isUploaded = HandleAttachmentDeposit(fileAttachment,
						attachmentsMimeTypes.get(i), fileAttachment.getName(), uMessage);
					
				if (!isUploaded)
					return null;
			}			
		}
		else {
			
			boolean isUploadedSuccessful = handleDepositVoiceTextAttachment(uMessage, attachmentsUrls, attachmentsMimeTypes, count);
			
			if (!isUploadedSuccessful)
				return null;
		}
		
		// Posts the message body with a null UDH. If the message already has a backend id,
		// depositMessageToServer skips the post and returns that id.
		return depositMessageToServer(uMessage, null);
	}	

	/**
	 * Handle attachment deposit.
	 *
	 * @param file the file to be deposited
	 * @param mimeType the type of the file to be deposited
	 * @param destFileName the dest file name of the file to be deposited
	 * @param uMessage the deposit message
	 * @return true, if successful
	 * @throws UInboxException 
	 */
	private static boolean HandleAttachmentDeposit(File file, String mimeType, String destFileName,
			final IUMessage uMessage) throws UInboxException {

		// A new MetaswitchDeposit is built for each file from the configured server URI, so a URI
		// change takes effect from the next file.
		MetaswitchDeposit deposit = new MetaswitchDeposit(MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings());

		boolean isUploaded = true;
		
		isUploaded = deposit.upLoadFile(file, mimeType, destFileName);

		// A failed upload sets flag 128 on both the in-memory message and MBox; callers stop at
		// the first failure.
		if (!isUploaded) {
			Log.v(TAG, "upLoadFile " + file.getName()+
					" as " + destFileName + " faild, mark message " + uMessage.getId() + " for deposit retry.");
			
			uMessage.setSyncFlags(128);			
			MBox.getInstance().updateMessageSyncFlags(uMessage.getId(), 128);
		}

		return isUploaded;
	}

	/**
	 * Deposit message to server.
	 *
	 * @param message the message to be deposited
	 * @param udh
	 * @return the string the id of the deposited message
	 * @throws UInboxException 
	 */
	@SuppressWarnings("static-access")
	public static String depositMessageToServer(final IUMessage message, final String udh) throws UInboxException {
		
		Log.v(TAG, "depositMessageToServer started");	

		String backendid;
		// Posts only when the message has no backend id yet. A message that already has one only
		// gets its sync flags cleared and its id returned, so repeating a deposit does not post it
		// twice.
		if (TextUtils.isEmpty(message.getBackendID())) {
			
			backendid = sendMessageToServer(message, udh);

			if (!TextUtils.isEmpty(backendid)) {

				// splitBackendID gives the prefix in [0] and the numeric index in [1]; the index
				// is parsed with Long.parseLong and stored together with the prefix.
				String[] splitBackendID = MessageUtils.splitBackendID(backendid);

				// clear all sync flags
				message.clearSyncFlags(-1);
				MBox.getInstance().updateMessageSyncFlags(message.getId(), message.getSyncFlags());

				message.setBackendId(splitBackendID[0], Long.parseLong(splitBackendID[1]));
				// isSyncIsOn, as last set through setIsSyncIsOn, is handed to MBox along with the
				// new id.
				MBox.getInstance().updateMessageBackendId(message.getId(), message.getBackendIDPrefix(), message.getBackendIDIndex(), isSyncIsOn);

				Log.v(TAG, "depositMessageToServer success, message details = " + message.toString());
				
			} else {
				
				// On failure, any flag set during the post (64 or 128) stays in place and null is
				// returned.
				Log.v(TAG, "depositMessageToServer failed, message details = " + message.toString());
			}
		} else {
			
			message.clearSyncFlags(-1);			
			MBox.getInstance().updateMessageSyncFlags(message.getId(), message.getSyncFlags());
			
			backendid = message.getBackendID();
			Log.v(TAG, "depositMessageToServer, message has backend id = " + backendid + ", clear Sync Flags, message details = " + message.toString());
		}
		
		return backendid;
	}
	
	/**
	 * Send message to server.
	 *
	 * @param message the message to be sent
	 * @param udh
	 * @return the id of the deposited message
	 * @throws UInboxException 
	 */
	@SuppressWarnings("static-access")
	public synchronized static String sendMessageToServer(final IUMessage message, final String udh) throws UInboxException {
		
		Log.i(TAG, "sendMessageToServer: " + message);
		String ret = null;
		
		// A -1 deposit type is skipped without throwing and returns null; convertMsgToJasonString
		// would throw for it.
		if (message.getMessageDepositType() != -1) {			
			
			String jasonMMes = convertMsgToJasonString(message, null);

			if (jasonMMes != null) {
				ret = depositJasonMessageToMetaSwitch(jasonMMes, message.getId());
			}
		} 
		
		Log.i(TAG, "sendMessageToServer return: " + ret);
		
		return ret;
	}
	
	/**
	 * Clear sync related data.
	 */
	public static void clearSyncRelatedData()
	{	
		// Removes the saved sync state and hint, so the next sync request carries no state
		// argument and asks for a full sync.
		MetaSwitchSettings.INSTANCE.clearFromSetting("syncState", false);
		MetaSwitchSettings.INSTANCE.clearFromSetting("syncHint", true);	
	}

	/**
	 * Check whether number is encore user
	 * 
	 * @param numbers
	 *            the comma separated numbers
	 * @return the encore user state of the numbers
	 */
	public static int checkEncoreNumber(
			final String numbers) {
		// Stays USER_IS_UNKNOWN_ENCORE_USER when the request fails or throws; only a parsed reply
		// gives one of the other two values.
		int retVal = USER_IS_UNKNOWN_ENCORE_USER;
		final StringBuffer numberBuffer = new StringBuffer();
		String recipientsArr[] = numbers.split(",");

		MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;

		for (int i = 0; i < recipientsArr.length; i++) {

			if (i > 0) {
				numberBuffer.append(":");
			}

			// Builds a ':'-joined list. An entry starting with "Me:" becomes the device's own
			// number, an entry longer than 10 characters keeps its last 10, and a shorter one is
			// kept as is. Example: "+15551234567,5550000" gives "5551234567:5550000".
			numberBuffer
					.append(recipientsArr[i].startsWith("Me:") ? PlatformUtils
							.getMyPhoneNumber() : recipientsArr[i].length() > 10 ? recipientsArr[i]
							.substring(recipientsArr[i].length() - 10)
							: recipientsArr[i]);
		}

		Log.i(TAG, "checkEncoreNumber " + numberBuffer.toString());

		try {
			String mssSyncURLPrefix = settings.getMetaSwitchURIFromSettings()
					+ "session";
			// The joined numbers go into the URL after ValidateSubscriberNumbers without URL
			// encoding.
			String mssSyncURLSuffix = "/line/data.js?data=" + "ValidateSubscriberNumbers"
					+ "?numbers=" + numberBuffer.toString();

			Log.v(TAG, "@@@ checkEncoreNumber() SENDING REQUEST TO : "
					+ mssSyncURLPrefix + mssSyncURLSuffix
					+ " Check is encore number request for : "
					+ numberBuffer.toString());

			String contentResponse = HttpController.INSTANCE.handleGet(
					mssSyncURLPrefix, mssSyncURLSuffix, null);

			if (contentResponse == null) {

				Log.e(TAG, "@@@ checkEncoreNumber() Metaswitch",
						"bad HTTP reply -> ");
				retVal = USER_IS_UNKNOWN_ENCORE_USER;
			} else {

				// A reply whose inner Valid is true gives USER_IS_ENCORE_USER and any other parsed
				// reply gives USER_IS_NON_ENCORE_USER; one Valid answer covers all the numbers
				// sent together.
				retVal = getboolFromCheckEncoreResponse(contentResponse)? USER_IS_ENCORE_USER : USER_IS_NON_ENCORE_USER;
				Log.e(TAG, "@@@ checkEncoreNumber() response  = " + retVal);
			}

		} catch (Exception e) {
			Log.e(TAG, e);
			retVal = USER_IS_UNKNOWN_ENCORE_USER;
		}

		return retVal;
	}
	
	/**
	 * Gets the boolean value from metaswitch check encore response json.
	 *
	 * @param contentResponse the content response from the metaswitch
	 * @return the boolfrom check encore response
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws JSONException the jSON exception
	 */
	@SuppressWarnings("static-access")
	private synchronized static boolean getboolFromCheckEncoreResponse(
			String contentResponse) throws IOException, JSONException {

		Log.i(TAG, "getboolFromCheckEncoreResponse, Response = "
				+ contentResponse);

		JSONObject mainobj = new JSONObject(contentResponse);
		JSONObject dataMessage = null;

		boolean ret = false;

		// Reads data[0].data.Valid. A missing inner data object gives false, while a missing data
		// array throws to the caller, which maps it to unknown.
		dataMessage = mainobj
				.getJSONArray("data")
				.getJSONObject(0)
				.optJSONObject("data");

		ret = dataMessage != null ? dataMessage
				.getBoolean("Valid") : false;

		return ret;
	}
	
	/**
	 * Gets the backend id from deposit response json.
	 * 
	 * @param contentResponse
	 *            the content response from MS
	 * @return the backend id of the response
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws JSONException
	 *             the jSON exception
	 */
	@SuppressWarnings("static-access")
	private synchronized static String getBackendIdFromDepositResponse(
			String contentResponse) throws IOException, JSONException {
		String retVal = null;

		try {
			Log.i(TAG, "getBackendIdFromDepositResponse, Response = "
					+ contentResponse);

			JSONObject mainobj = new JSONObject(contentResponse);
			JSONObject data = null;

			// Reads data[0].data.Id. Any failure, including a missing inner data object that
			// leaves data null, is logged and gives null, which the deposit then treats as no
			// backend id.
			data = mainobj
					.getJSONArray("data")
					.getJSONObject(0)
					.optJSONObject("data");

			retVal = data.getString("Id");
			Log.i(TAG, "getBackendIdFromDepositResponse returns: " + retVal);
		} catch (Exception ex) {

			Log.e(TAG, "error in parsing id getBackendIdFromDepositResponse", ex);

		}

		return retVal;
	}

	/**
	 * Deposit sms message.
	 *
	 * @param smsMessage the message to be deposited
	 * @param udh
	 * @return the string id of the deposited message
	 * @throws UInboxException 
	 */
	public static String depositAsSMS(final USmsMessage smsMessage, final String udh) throws UInboxException {
	
		// Unlike depositAsMMS, no files are uploaded, and the UDH is passed on to
		// depositMessageToServer.
		return depositMessageToServer(smsMessage, udh);
	}	

	/**
	 * Convert number to E164 format for calls in Meta-Switch.
	 *
	 * @param originNumber the origin number to be converted
	 * @param removeMePrefix if need to remove prefix
	 * @return the converted number
	 */
	private static String convertNumberToE164MS(String originNumber, boolean removeMePrefix) {
		String number;
		// A number with the "Pr:" prefix or the text "Private Number" is sent as withheld; a null
		// number is passed to ContactUtils unchanged.
		if(originNumber != null && ( originNumber.startsWith("Pr:")
				|| originNumber.equals("Private Number"))) {
			number = "withheld";
		} else {
			number =  ContactUtils.convertNumberToE164(originNumber, true);
		}
		return number;
	}
	
	/**
	 * called from ui to change read state of a messages
	 * 
	 * @param uMessage the message
	 * @param markAsRead true for read, false for unread
	 * @return true if message read state was changed, otherwise false.
	 */
	public static boolean setMessageReadState(final IUMessage uMessage, final boolean markAsRead) {
		// True only when a request was sent and answered with 200 and a body. A message with no
		// backend id, and no segment with one, sends nothing and gives false.
		final String responseContent = setMessagesReadState(new IUMessage[] { uMessage }, markAsRead);
		return responseContent != null;
	}
	
	/**
	 * Synchronizes the read state of the given messages on the server
	 * according to their state in the local db.
	 * 
	 * @param messages the messages
	 */
	public static void setMessagesReadState(final IUMessage[] messages) {
		// Null or empty input sends nothing.
		if ((messages == null) || (messages.length == 0)) {
			return;
		}

		final List<IUMessage> readMessagesList = new ArrayList<IUMessage>();
		final List<IUMessage> unreadMessagesList = new ArrayList<IUMessage>();

		// Messages are grouped by their local status so that one MarkRead and one MarkUnread
		// request cover them; statuses other than READ and UNREAD are not sent.
		for (final IUMessage message : messages) {
			final int status = message.getMessageStatus();
			if (status == IUMessage.Status.READ) {
				readMessagesList.add(message);
			} else if (status == IUMessage.Status.UNREAD) {
				unreadMessagesList.add(message);
			}
		}

		if (readMessagesList.size() > 0) {
			final IUMessage[] readMessages = new IUMessage[readMessagesList
					.size()];
			readMessagesList.toArray(readMessages);
			setMessagesReadState(readMessages, true);
		}

		if (unreadMessagesList.size() > 0) {
			final IUMessage[] unreadMessages = new IUMessage[unreadMessagesList
					.size()];
			unreadMessagesList.toArray(unreadMessages);
			setMessagesReadState(unreadMessages, false);
		}
	}
	
	/**
	 * appends the given message's backend id to backendIds if isn't empty. if
	 * current message is a segmented sms, appends all valid backend ids of its
	 * segments.
	 *
	 * @param message the wrapper cpm-message
	 * @param backendIds the backend ids
	 * @param defaultSyncFlag the default sync flag to clear if message has no backend ids
	 * @throws UInboxException thrown when saving segments data fails
	 */
	private static void appendBackendIds(IUMessage message, final StringBuilder backendIds, final int defaultSyncFlag)
			throws UInboxException {
		// Appends entries in the form "id", each followed by a comma, for the caller to close into
		// a JSON array. A segmented message contributes the backend id of each of its segments
		// that has one; for example, segments A and B give "A","B",.
		if (message.isSegmented()) {
			long id = message.getId();
			Set<Long> ids = new HashSet<Long>();
			ids.add(id);
			List<Segment> segmentsByMessageIds = MBox.getInstance().getSegmentsDB().getSegmentsByMessageIds(ids);
			// With no segment rows nothing can be sent, so the given sync flag is cleared locally
			// instead. A zero or negative defaultSyncFlag, as the favourite path passes, clears
			// nothing.
			if (CollectionUtils.isEmpty(segmentsByMessageIds) && defaultSyncFlag > 0) {
				// no segments exist, so the sync flag can be cleared
				MBox.getInstance().clearSyncFlag(message.getId(), defaultSyncFlag);
			} else {
				for (Segment segment : segmentsByMessageIds) {
					// segments without a backend-id are skipped
					if (!TextUtils.isEmpty(segment.getBackendID())) {
						backendIds.append('"');
						backendIds.append(segment.getBackendID());
						backendIds.append("\",");
					}
				}
			}	
		} else if (!TextUtils.isEmpty(message.getBackendID())) {
			backendIds.append('"');
			backendIds.append(message.getBackendID());
			backendIds.append("\",");
		} else if (defaultSyncFlag > 0) {
			// message is not segmented and its backend id is empty, so the sync flag is cleared
			MBox.getInstance().clearSyncFlag(message.getId(), defaultSyncFlag);
		}
	}

	/**
	 * Set Messages read state.
	 * 
	 * @param uMessages
	 *            the u messages
	 * @param markAsRead
	 *            the mark as read
	 * @return the response content, or null on failure
	 */
	private static String setMessagesReadState(final IUMessage[] uMessages, final boolean markAsRead) {		
		String responseText = null;

		final MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE; 

		try {

			// Collects every id into one JSON array text, starting with '['.
			final StringBuilder requestContentStringBuffer = new StringBuilder();
			requestContentStringBuffer.append('[');
			for (IUMessage message : uMessages) {
				appendBackendIds(message, requestContentStringBuffer, 2);
			}
				
			// message doesn't have backend id, we are not going to send the request.
			if (requestContentStringBuffer.length() == 1) {
				return null;
			}
				
			// Replacing last char, that is also a comma, with the closing array characters.
			requestContentStringBuffer.setCharAt(requestContentStringBuffer.length() - 1, ']');
			Log.d(TAG,  "setMessagesReadState: Syncing READ status of messages " + requestContentStringBuffer.toString());
				
			String deleteEntityTag; 
			
			// The action travels in the multipart tag, while the URL stays /line/data.js.
			if (markAsRead) {
				deleteEntityTag = "SubscriberMessageAction?action=MarkRead";
			}  else {
				deleteEntityTag = "SubscriberMessageAction?action=MarkUnread";
			}
			
			final MultipartEntity requestEntity = HTTPRequestHandler.buildMultiPartEntity(deleteEntityTag, requestContentStringBuffer.toString());
			
			final String mssSyncURLPrefix = settings.getMetaSwitchURIFromSettings() + "session";
			final String mssSyncURLSuffix = "/line/data.js";

			Log.v(TAG, "@@@ setMessagesReadState() SENDING REQUEST TO : "
					+ mssSyncURLPrefix
					+ " Set Read state to " + markAsRead);

			final String[] responseContent = HttpController.INSTANCE.handlePost(mssSyncURLPrefix,
					mssSyncURLSuffix, requestEntity, null, false);

			// Only a 200 reply updates MBox. Every message in the array, including those that
			// contributed no id, gets the new status and has sync flag 2 cleared.
			if (responseContent != null && responseContent[1] != null && responseContent[1].equals(String.valueOf(HttpStatus.SC_OK))) {
				
				Log.v(TAG, "@@@ setMessagesReadState() Response is  : "
						+ responseContent[1]);
				
				for (IUMessage uMessage : uMessages) {
					MBox.getInstance().updateMessageStatusAndClearSyncFlag(uMessage.getId(), 
							markAsRead ? IUMessage.Status.READ : IUMessage.Status.UNREAD, 2);
				}
				
				// The body is returned as the success marker; any other status, or an exception,
				// returns null and leaves the stored read status unchanged.
				responseText = responseContent[0];
			}
			else{
				Log.e(TAG, "@@@ setMessagesReadState()", "bad HTTP reply -> ");
			}
		} catch (final Exception t) {
			Log.e(TAG, "@@@ setMessagesReadState()", t);
		} 
		
		return responseText;
	}
	
	
	/**
	 * Synchronizes the favorite state of the given messages on the server
	 * according to their state in the local db.
	 * 
	 * @param messages
	 *            the messages
	 */
	public static void setMessagesFavoriteState(final IUMessage[] messages) {		
		// Each message lands in one of the two lists by isFavourite. Each list is sent as its own
		// MarkFavorite or MarkUnfavorite request, and an empty list sends nothing.
		final List<IUMessage> favoriteMessagesList = new ArrayList<IUMessage>();
		final List<IUMessage> unfavoriteMessagesList = new ArrayList<IUMessage>();

		for (final IUMessage message : messages) {
			
			if (message.isFavourite()) {
				favoriteMessagesList.add(message);
			} else {			
				unfavoriteMessagesList.add(message);
			}
		}

		final IUMessage[] unfavoriteMessages = new IUMessage[unfavoriteMessagesList
				.size()];
		final IUMessage[] favoriteMessages = new IUMessage[favoriteMessagesList
				.size()];
		
		favoriteMessagesList.toArray(favoriteMessages);
		unfavoriteMessagesList.toArray(unfavoriteMessages);
				

		setMessagesFavoriteState(favoriteMessages, true);
		setMessagesFavoriteState(unfavoriteMessages, false);
	}	
	
	/**
	 * Set state of messages local and on the server(meta-switch) based on isFavourite argument.
	 * 
	 * @param uMessages the cpm messages array to set their favourites state
	 * @param isFavourite the state of the is favourite
	 */
	private static void setMessagesFavoriteState(final IUMessage[] uMessages, final boolean isFavourite) {
		if (uMessages == null || uMessages.length == 0) {
			return;
		}

		Log.v(TAG, "Sets messages' favorite state at the Meta-Switch server to: " + isFavourite);
		
		final MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;

		try {
			final StringBuilder requestContentStringBuffer = new StringBuilder();
			requestContentStringBuffer.append('[');			
			
			for (IUMessage uMessage : uMessages) {
				// Passing -1 as defaultSyncFlag means messages without a backend id keep their
				// flags.
				appendBackendIds(uMessage, requestContentStringBuffer, -1);
			}
							
			// messages doesn't have backend id, we are not going to send the request.
			if (requestContentStringBuffer.length() == 1) {
				return;
			}

			// Replacing last char, that is also a comma, with the closing
			// array characters.
			requestContentStringBuffer.setCharAt(
					requestContentStringBuffer.length() - 1, ']');

			final String deleteEntityTag;

			if (isFavourite) {
				deleteEntityTag = "SubscriberMessageAction?action=MarkFavorite";
			} else {
				deleteEntityTag = "SubscriberMessageAction?action=MarkUnfavorite";
			}

			final MultipartEntity requestEntity = HTTPRequestHandler
					.buildMultiPartEntity(deleteEntityTag,
							requestContentStringBuffer.toString());
			
			
			final String mssSyncURLPrefix = settings.getMetaSwitchURIFromSettings() + "session";
			final String mssSyncURLSuffix = "/line/data.js";

			Log.v(TAG, "@@@ setMessagesFavoriteState() SENDING REQUEST TO : "
					+ mssSyncURLPrefix
					+ " Set favorite state to " + isFavourite);

			final String[] responseContent = HttpController.INSTANCE.handlePost(mssSyncURLPrefix,
					mssSyncURLSuffix, requestEntity, null, false);

			if (responseContent != null
					&& responseContent[1] != null
					&& responseContent[1].equals(String
							.valueOf(HttpStatus.SC_OK))) {

				// On 200, each message gets sync flag 1 cleared and its thread's filter data
				// resynced; a failure for one message is logged and the rest continue.
				for (IUMessage uMessage : uMessages) {
					try {
						MBox.getInstance().clearSyncFlag(uMessage.getId(),
								1);
						MBox.getInstance().resyncFilterDb(
								uMessage.getThreadId());
					} catch (UInboxException e) {
						Log.e(TAG, e);
					}
				}

			} else {
				Log.e(TAG, "@@@ setMessagesFavoriteState() Metaswitch",
						"bad HTTP reply -> ");
			}
		} catch (final Exception t) {			
			Log.e(TAG, t);
		} 
	}
	
	/**
	 * Checks the read bit of the message flag returned from meta-switch.
	 *
	 * @param messageFlag
	 *            the message flag returned from meta-switch
	 * @return true, if was message read
	 */
	public static boolean wasMessageRead(final int messageFlag) {
		// Bit 0x1 of the server's message flag. Flag 25 (0x19), for example, is read, favourite
		// (0x8) and deleted (0x10) at once.
		return (messageFlag & 0x1) == 0x1;
	}
	
	/**
	 * Checks if is message favorite.
	 *
	 * @param messageFlag the message flag
	 * @return true, if is message favorite
	 */
	public static boolean isMessageFavorite(final int messageFlag) {
		return (messageFlag & 0x8) == 0x8;
	}
	
	/**
	 * Was message deleted.
	 *
	 * @param messageFlag the message flag
	 * @return true, if was message deleted
	 */
	public static boolean wasMessageDeleted(final int messageFlag) {
		// Bit 0x10; handleReceivedChunk and updateMessageFlags use it to skip, exclude or unlink
		// messages.
		return (messageFlag & 0x10) == 0x10;
	}
	
	/**
	 * This function is used as the '~suffix' for the HTTP request parameter.
	 * 
	 * @return download sync url post fix
	 * @throws UnsupportedEncodingException
	 */
	public static String getDownloadPostfixUrl() throws UnsupportedEncodingException {		
		final StringBuffer syncURLPostfixSB = new StringBuffer();
		
		// Produces /line/data.js?data=SubscriberMessageSync? followed by the encoded state and
		// hint, for use as the request suffix.
		syncURLPostfixSB.append('/')
        .append("line/data.js?data=")
        			.append("SubscriberMessageSync?");
		
		final StringBuffer stateAndHintSB = new StringBuffer();
		final MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
		String syncState = settings.getStringFromSettings("syncState", null);
		Log.v(TAG,"syncState= " + syncState);
		
		// A saved INVALID state is treated as no state, which leaves the argument part empty and
		// so requests a full sync.
		if (INVALID_SYNC_STATE.equals(syncState))
		{
			Log.i(TAG,"MetaSwitchUtils.getDownloadPostfixUrl(), saved sync state is INVALID_SYNC_STATE, setting syncState to null.");
			syncState = null; //here we need to preform full sync
		}
		
		// The hint is added only when a state exists; a hint without a state is ignored.
		if (syncState != null) // if sync state is null, do a "full sync" and omit state & hint args
		{
			stateAndHintSB.append("state=").append(URLEncoder.encode(syncState, "UTF-8"));
			final String syncHint = settings.getStringFromSettings("syncHint", null);
			if (syncHint != null) {
				stateAndHintSB.append("&hint=").append(URLEncoder.encode(syncHint, "UTF-8"));
			}
		}
		
		// The whole "state=..&hint=.." text is URL-encoded again after each value was already
		// encoded. As a result '=' becomes %3D, '&' becomes %26, and a space in a value, first
		// turned into "+", ends up as %2B.
		syncURLPostfixSB.append(URLEncoder.encode(stateAndHintSB.toString(), "UTF-8"));
		
		return syncURLPostfixSB.toString();
	}
	
	/**
	 * Uses the same state and hint logic as getDownloadPostfixUrl, but without the URL path. Here
	 * each value is encoded only once, '=' and '&' stay plain, and the INVALID check ignores case.
	 */
	public static String getSubscriberMessageSync(){
		StringBuffer subscriberMessageSyncBuffer = new StringBuffer("SubscriberMessageSync?");
				
		final String syncState = MetaSwitchSettings.INSTANCE.getStringFromSettings("syncState",
						null);
		Log.v(TAG,"syncState= " + syncState);

		String newSyncState = syncState;
		if (INVALID_SYNC_STATE.equalsIgnoreCase(syncState)) {
			Log.i(TAG,
					"MetaSwitchUtils.getDownloadPostfixUrl(), saved sync state is INVALID_SYNC_STATE, setting syncState to null.");
			newSyncState = null; // here we need to preform full sync
		}

		if (newSyncState != null) // if sync state is null, do a "full sync" and
								// omit state & hint args
		{
			try {
				subscriberMessageSyncBuffer.append("state=").append(
						URLEncoder.encode(newSyncState, "UTF-8"));
				final String syncHint = MetaSwitchSettings.INSTANCE
						.getStringFromSettings("syncHint",
								null);
				if (syncHint != null) {
					subscriberMessageSyncBuffer.append("&hint=").append(
							URLEncoder.encode(syncHint, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG,"Fail to encode sync state",e);
			}
		}
		
		return subscriberMessageSyncBuffer.toString();
	}
	
	/**
	 * Reads the received sync state, handles system deletions on the way and
	 * saves the new sync state.
	 * 
	 * @param jsonReader
	 *            the reader of the sync response
	 */
	public static void handelStateAndSystemDeletion(final com.google.gson.stream.JsonReader jsonReader) throws JSONException {
		
		// Walks the reader until the State value, handling any systemdeletions array met on the
		// way. The walk stops right after State, so content later in the stream stays unread for
		// the next reader call, while content before it is consumed.
		final String receivedSyncState = saveNewSyncStateAndHandleSystemDeletion(jsonReader);
				
		Log.i(TAG, "saveNewSyncState(), Received sync state: " + receivedSyncState);
		

		// An empty or missing state leaves the saved one as it was.
		if (!TextUtils.isEmpty(receivedSyncState)) {
			
			// INVALID clears the saved state, so the next request is a full sync, and throws so
			// that the caller abandons this response.
			if (INVALID_SYNC_STATE.equals(receivedSyncState)) {
				Log.i(TAG, "MetaSwitchUtils.saveNewSyncState(), received sync state is INVALID_SYNC_STATE, setting syncState to null");
				MetaSwitchSettings.INSTANCE.saveInSettings("syncState", null, false);
				throw new JSONException("Invalid state returned from MS");
			}
			MetaSwitchSettings.INSTANCE.saveInSettings("syncState", receivedSyncState, false);
		}
		
	}
	
	/**
	 * Get messages that were deleted (are no longer on MS) and delete them from device as well
	 * @param jsonReader the reader to get deleted messages from
	 * @throws JSONException
	 */
	public static void markMessagesAsSystemDeletion(final com.google.gson.stream.JsonReader jsonReader) throws JSONException {
		
		Log.i(TAG, "markMessagesAsSystemDeletion called ");

		// The reader must be just inside the systemdeletions array, which
		// saveNewSyncStateAndHandleSystemDeletion opens. readSystemDeletions reads each {Sid, Eid}
		// and closes the array, or returns null on an IOException.
		ArrayList<SystemDeletion> systemDeletionArry = readSystemDeletions(jsonReader);
		
        if (systemDeletionArry != null) {
        	MBox mBox = MBox.getInstance();
            
			for (SystemDeletion systemDeletion : systemDeletionArry) {
            	try {
            		String startBackendID = systemDeletion.startId;                			
        			String endBackendID = systemDeletion.endId;

        			Log.v(TAG,"markMessagesAsSystemDeletion Eid=" + endBackendID + " Sid=" + startBackendID);
        			
        			String[] splitStartBackendID = MessageUtils.splitBackendID(startBackendID);
        			String[] splitEndBackendID = MessageUtils.splitBackendID(endBackendID);
        			
        			// Each range marks local messages that have the start id's prefix and an index
        			// from the start index to the end index; the end id's prefix is not compared.
        			if (splitStartBackendID != null && splitEndBackendID != null) {
        				
        				String chunkBackendIDsStringPrefix = splitStartBackendID[0];
        				
        				mBox.markMessagesAsSystemDeleted(chunkBackendIDsStringPrefix, splitStartBackendID[1], splitEndBackendID[1]);
        			} else {
        				
        				// A range with an id that cannot be split stops processing of all later
        				// ranges, while an exception only skips the current one.
        				Log.e(TAG,"markMessagesAsSystemDeletion. ERROR. splitStartBackendID or splitEndBackendID are null");
        				return;
        			}

            	} catch (Exception ex) {
            		Log.e(TAG, "markMessagesAsSystemDeletion(), an error has occurred", ex);
            	}
            }
		} else{
			Log.i(TAG,"markMessagesAsSystemDeletion no systemDeletion messages");
		}
	}
	
	/**
	 * Handle received messages chunk from sync the function receives a list of messages
	 * which are newly received. Stores all received messages
	 * 
	 * @param jsonReader the reader of the sync response
	 * @return true is all messages was successfully stored
	 */
	@SuppressWarnings("unused")		
	public static boolean handleSyncDownloadResponse(final com.google.gson.stream.JsonReader jsonReader) throws JSONException {
		boolean res = false;		
		
		try {			
			// Moves the reader inside the Chunks array. A response without it means nothing to
			// sync and returns false, the same value a failure gives.
			if (!moveToArray(jsonReader, "Chunks")) {
				Log.v(TAG, "handleSyncDownloadResponse No Chunks has arrived, we dont need to sync.");
				return false; // nothing to sync
			}
		} catch (IOException e) {
			Log.e(TAG, "Error in handleSyncDownloadResponse - no data array has been returned", e);
			throw new JSONException("no chunks array has been returned");
		}
		res = true;
		
		ArrayList<Chunk> chunks; 
		
		boolean ignoreDeleteWhenMessageUnreconciled = false;			
		
		String savedSyncState = MetaSwitchSettings.INSTANCE.getStringFromSettings(
				"syncState", null);
			
		// A saved state means an incremental sync. In that case, local messages that the server
		// did not summarise but that are still waiting in the unreconciled table are kept from the
		// chunk delete. The value is read at this point, so it reflects whatever state is saved
		// when this runs.
		if (savedSyncState != null)
		{
			ignoreDeleteWhenMessageUnreconciled = true;
		}
		
		Log.i(TAG, "handleSyncDownloadResponse ignoreDeleteWhenMessageUnreconciled=" + ignoreDeleteWhenMessageUnreconciled);
		try {
			// All chunks are parsed before any is applied; a read error stops here with false and
			// nothing stored.
			chunks = readChunksArray(jsonReader);
		} catch (IOException e) {
			Log.e(TAG, "handleSyncDownloadResponse: failed to handle the response!", e);
			return false;
		}
		
		// Every chunk is handled even after one fails; &= makes the result false if any chunk
		// returned false.
		for (Chunk chunk : chunks) {
			res &= handleReceivedChunk(chunk, ignoreDeleteWhenMessageUnreconciled);
		}
		ArrayList<Long> changedThreads = new ArrayList<Long>();		
		// After all chunks, CpmUtils.reconcileHashCollisionedMessages fills changedThreads, and
		// those threads are resynced in one bulk call.
		CpmUtils.reconcileHashCollisionedMessages(changedThreads);
		Log.i(TAG,"changedThreads size="+changedThreads.size());
		if(changedThreads.size()>0)
			MBox.getInstance().bulkThreadResync(changedThreads);

		return res;
	}
		
	/**
	 * Handle received messages chunk- download.
	 * 
	 * @param chunk
	 *            the chunk read from the server response
	 * @param ignoreDeleteWhenMessageUnreconciled
	 * @return
	 */
	private static boolean handleReceivedChunk(Chunk chunk, boolean ignoreDeleteWhenMessageUnreconciled) {
    	
		MBox mBox = MBox.getInstance();
		boolean res = true;
		Log.i(TAG, "handleReceivedMessagesInChunk called ignoreDeleteWhenMessageUnreconciled="+ignoreDeleteWhenMessageUnreconciled);
		
		try {
        	// Sid and Eid share a prefix, and [1] of each split is the numeric index. When both
        	// split, every local message of that prefix with an index from start to end is deleted
        	// at the end of this method, except the indices in excludeDeleteBackendIds; each rule
        	// that adds to that list is therefore what keeps a local message.
        	String startBackendID = chunk.startId;                			
			String endBackendID = chunk.endId;

			Log.v(TAG,"handleReceivedMessagesInChunk Eid=" + endBackendID + " Sid=" + startBackendID);
			
			String[] splitStartBackendID = MessageUtils.splitBackendID(startBackendID);
			String[] splitEndBackendID = MessageUtils.splitBackendID(endBackendID);
			
			if (splitStartBackendID != null && splitEndBackendID != null) {
				
				String chunkBackendIDsStringPrefix = splitStartBackendID[0];

				ArrayList<String> excludeDeleteBackendIds = new ArrayList<String>();
				
                if ((chunk.summariesMessages != null) && (chunk.summariesMessages.size() > 0)) { // make sure the chunk isn't empty        				        			
        
					ArrayList<Long> noSummariesMessagesBackendIds = null;
					// In an incremental sync, lists every index from start to end that is not
					// above the highest index known locally. Summaries then remove their own
					// index, so the ones left are indices the server skipped. Example: start 5,
					// end 9 and max 7 give [5,6,7]; summaries for 5 and 7 leave [6].
					if (ignoreDeleteWhenMessageUnreconciled) {									
						
						noSummariesMessagesBackendIds = new ArrayList<Long>();								
						
						long startBackendId = Long.valueOf(splitStartBackendID[1]);
						long endBackendId = Long.valueOf(splitEndBackendID[1]);
						
						long maxBackendId = CpmUtils.getMaxBackendIndex(chunkBackendIDsStringPrefix);
						
						for (long i = startBackendId; i<=endBackendId && i<=maxBackendId; i++) {						
							Log.i(TAG,"nextBackendId=" + i+ " added to noSummariesMessagesBackendIds"); 
							noSummariesMessagesBackendIds.add(i);
						}
					}
                	
                	final List<UnReconciledMessage> messagesList = chunk.summariesMessages;
                	
                	final int numberOfMessages = messagesList.size();
                	
        	        Log.i(TAG,"handleReceivedMessagesChunkFromSync(), Current chunk's number of messages is: " + numberOfMessages);
        	        
        	        // The highest local index for this prefix. Non-SMS/MMS summaries at or below
        	        // it are treated as already known, and those above it as new.
        	        final long newestBackendIDIndex = mBox.getNewestBackendIDIndex(chunkBackendIDsStringPrefix);
        	        
        	        Log.i(TAG,"newestBackendIDIndex=" + newestBackendIDIndex);
        	        
                	ArrayList<String> newReceivedMsgsBackendIds = new ArrayList<String>();                	                	                	
                	ArrayList<UnReconciledMessage> existingReceivedMsgs = new ArrayList<UnReconciledMessage>();
                	
                	ArrayList<Long> changedThreads = new ArrayList<Long>();

                	boolean isUnreconciledMessageInserted = false;
                	
                	for (UnReconciledMessage jsonMessage : messagesList) {  
                		
                		if (jsonMessage == null)
                        {
                        	Log.w(TAG,"handleReceivedMessagesChunkFromSync bad jsonMessage");
                        	continue;
                        }

                		Log.i(TAG,"next message " + jsonMessage.toString());
                		
                		if (ignoreDeleteWhenMessageUnreconciled) {
                			// The argument is boxed to Long, so List.remove(Object) removes the
                			// value; an int argument would select remove(int) and delete by
                			// position.
                			boolean b = noSummariesMessagesBackendIds.remove(Long.valueOf(MessageUtils.splitBackendID(jsonMessage.backendId)[1]));
                			Log.i(TAG,"next message removed from noSummariesMessagesBackendIds="+ b);                			
                		}
                		
                		boolean wasMessageDeleted = MetaswitchUtils.wasMessageDeleted(jsonMessage.messageFlag);
                		
                		Log.i(TAG,"wasMessageDeleted=" + wasMessageDeleted);
                		
                		// A summary not flagged deleted keeps its local copy from the chunk
                		// delete, whatever happens to it below.
                		if (!wasMessageDeleted && !TextUtils.isEmpty(jsonMessage.backendId)) {
                			excludeDeleteBackendIds.add(MessageUtils.splitBackendID(jsonMessage.backendId)[1]);
                			Log.d(TAG, "handleReceivedMessagesInChunk: Exclude this message from messages to be deleted. message=" + jsonMessage.toString());
                		}
                		
                		// Ignoring deleted message during first sync.                		
                		boolean isInitialSyncCompleted = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsInitialSyncDownloadMswCompleted", false);
                		// Until the initial sync has completed, deleted summaries are skipped
                		// entirely, so nothing is created or updated for them.
                		if (!isInitialSyncCompleted && wasMessageDeleted) {
          			
                			Log.d(TAG, "handleReceivedMessagesInChunk: Ignore this deleted message during initial sync. message=" + jsonMessage.toString());                			
                			                			
                			continue;
                		}

                		// Messages other than SMS and MMS are sorted into new and existing messages by their backend index.
                		if (jsonMessage.messageType != IUMessage.MESSAGE_TYPE_SMS && jsonMessage.messageType != IUMessage.MESSAGE_TYPE_MMS) {
                			String[] splitMessageBackendID = MessageUtils.splitBackendID(jsonMessage.backendId);
                			if (splitMessageBackendID == null) {
                				Log.i(TAG, "splitMessageBackendID == null");
                				continue;
                			}
                			long messageBackendIDIndex = Long.parseLong(splitMessageBackendID[1]);
                			Log.i(TAG, "messageBackendIDIndex=" + messageBackendIDIndex + " newestBackendIDIndex=" + newestBackendIDIndex + " wasMessageDeleted=" + wasMessageDeleted);
                			if (messageBackendIDIndex <= newestBackendIDIndex) {
                				existingReceivedMsgs.add(jsonMessage);
                				continue;
                			}
                			if (!wasMessageDeleted && !newReceivedMsgsBackendIds.contains(jsonMessage.backendId)) {
                				newReceivedMsgsBackendIds.add(jsonMessage.backendId);
                			}
                			continue;
                		}

            			// MMS summaries need a backend id. One already in the unreconciled table
            			// is skipped, and if it is flagged deleted it is still kept from the chunk
            			// delete.
            			if (jsonMessage.messageType == IUMessage.MESSAGE_TYPE_MMS) {
            				
            				Log.i(TAG,"jsonMessage.backendId=" + jsonMessage.backendId);
            				if (TextUtils.isEmpty(jsonMessage.backendId)) {
            					Log.w(TAG, "handleReceivedMessagesChunkFromSync bad jsonMessage");
            					continue;
            				}
            				if (CpmUtils.isBackendIdExistInUnreconciled(jsonMessage, !wasMessageDeleted)) {
            					
            					Log.w(TAG,"handleReceivedMessagesChunkFromSync received duplicate jsonMessage backendId="+jsonMessage.backendId+" segmentIndex="+jsonMessage.segmentIndex);
            					
                        		if (wasMessageDeleted) {                            			
                        			excludeDeleteBackendIds.add(MessageUtils.splitBackendID(jsonMessage.backendId)[1]);                            			
                        		}
            					
            					continue;
            				}
            				
            				// The MMS hash costs a SubscriberMessage request per message through
            				// getHashForMMS. Without a hash, the summary is stored in the
            				// unreconciled table with source 11 and not matched any further.
            				jsonMessage.hashCode = calculateMMSHashLocally(jsonMessage);
            				
            				Log.w(TAG,"jsonMessage.hashCode=" + jsonMessage.hashCode);
            				
                        	if (TextUtils.isEmpty(jsonMessage.hashCode)) {                            		
                        		Log.i(TAG,"handleReceivedMessagesInChunk hashCode is empty.");
                        		jsonMessage.source = 11L;
                        		MBox.getInstance().getUnReconciledMsgsDB().insertEntry(jsonMessage);
                        		continue;
                        	}
            			}

                    	// CpmUtils.filterUnreconcileMessage can take a summary out of the normal
                    	// path; it is given the newest index and the existing list, which it may
                    	// add to.
                    	if (CpmUtils.filterUnreconcileMessage(jsonMessage, newestBackendIDIndex, existingReceivedMsgs)) {
                    		Log.i(TAG,"filterUnreconcileMessage newestBackendIDIndex=" + newestBackendIDIndex + " jsonMessage=" + jsonMessage.toString());                        		                        		
                    		continue;
                    	}
                    	
                    	// A negative result skips the summary, and -15 also keeps the local copy
                    	// from the chunk delete; a positive result records that an unreconciled
                    	// message was inserted.
                    	int result = CpmUtils.handleMessageRecievedFromCloud(jsonMessage, changedThreads);
                    	
                    	Log.i(TAG,"handleMessageRecievedFromCloud result=" + result);
                    	
                		if (result < 0) {
                			Log.i(TAG,"result < " + result + " -> continue");
                			if (result == -15L) {
                				excludeDeleteBackendIds.add(MessageUtils.splitBackendID(jsonMessage.backendId)[1]);
                			}
                			continue;
                		}
                		// Set once any message that reaches this point returns a positive result,
                		// and stays set after the loop.
                		if (result > 0) {
                			isUnreconciledMessageInserted = true;
                		}
                		
                		Log.i(TAG,"isUnreconciledMessageInserted=" + isUnreconciledMessageInserted);
            	 	}
                	
                	
                	Log.i(TAG,"newReceivedMsgsBackendIds.size=" + newReceivedMsgsBackendIds.size() + " existingReceivedMsgs.size=" + existingReceivedMsgs);
                	
                	// Extracting all new messages information from server
                	if (newReceivedMsgsBackendIds.size() > 0) {
                		
                		// Downloads all queued new ids in batches; res takes that result,
                		// replacing its earlier value.
                		res = getNewMessagesForSync(newReceivedMsgsBackendIds, false);
                	}
                	
                	Log.i(TAG,"res=" + res);
                	
                	// Syncing already existing messages on the Encore device. 
                	Log.i(TAG,"existingReceivedMsgs.size=" + existingReceivedMsgs.size());
                	if (existingReceivedMsgs.size() > 0) {                				
                				
                		// Combined with the result of the new-message download above, so a failed
                		// download is still reported.
                		res &= updateExistingMessagesFromSync(existingReceivedMsgs, changedThreads);
            		}                	                 	
                	
                	if (isUnreconciledMessageInserted) {
                		
                		// When something was inserted: in airplane mode with Wi-Fi, unreconciled
                		// messages are downloaded at once. Otherwise, once the initial sync is
                		// done, outgoing cloud messages found in the unreconciled table get an
                		// alarm set 15000 ms ahead.
                		if ((NetworkConnectivityManager.isAirplaneModeOn()) && (NetworkConnectivityManager.isWiFiConnected())) {
                			Log.v(TAG,"handleReceivedMessagesInChunk airplane mode - download message immediatly");
                			CpmUtils.downloadUnreconciledMsgs(true);
                			
                		} else {
                			boolean isInitialSyncCompleted = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsInitialSyncDownloadMswCompleted", false);
                			if (isInitialSyncCompleted) {
	                    		String backendIDToSync = MBox.getInstance().getUnReconciledMsgsDB()
	                    				.getOutgoingCloudBackendIds(null);
	                    		
	                    		if (backendIDToSync != null) {
	                    			Log.v(TAG,
	                    					"Sync Sent Messages: There are outgoing messages from cloud, going to start SYNC_NATIVE_OUTGOING_CLOUD in 5 sec");
	                    			
	                    			Context context = EncoreApplication.getContext();
									AlarmManagerMediator alarmManagerMediator = EncoreApplication.getInstance().getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
		
									alarmManagerMediator.setAlarmForSyncOutgoingCloudMessages(context, backendIDToSync, 
		        								15000L);    			
		        					
	                    		}
                			}
                		}
                	}          
                	

					// Update the MBox DB
					mBox.bulkThreadResync(changedThreads);
					
					// Indices the server skipped but that still have a segment-1 entry in the
					// unreconciled table are kept from the chunk delete.
					if(ignoreDeleteWhenMessageUnreconciled){
						Log.v(TAG,"handleReceivedMessagesInChunk noSummariesMessagesBackendIds.size()="+noSummariesMessagesBackendIds.size());
						for(int index=0;index < noSummariesMessagesBackendIds.size();index++){
							String nextBackendId = splitStartBackendID[0]+String.valueOf(noSummariesMessagesBackendIds.get(index));
							if(CpmUtils.isBackendIdExistInUnreconciled(nextBackendId,1)) {
								Log.v(TAG,"add to excludeDeleteBackendIds id="+String.valueOf(noSummariesMessagesBackendIds.get(index)));
								excludeDeleteBackendIds.add(String.valueOf(noSummariesMessagesBackendIds.get(index)));
							}
						}
					}
				} else if (ignoreDeleteWhenMessageUnreconciled) {					
					Log.i(TAG,"No summaries splitStartBackendID[1]=" + splitStartBackendID[1] +
							" splitEndBackendID[1]=" + splitEndBackendID[1]);
                		
					for(int i = Integer.valueOf(splitStartBackendID[1]); i<=Integer.valueOf(splitEndBackendID[1]); i++ ) {
						
						String nextBackendId = splitStartBackendID[0] + i;
						if(CpmUtils.isBackendIdExistInUnreconciled(nextBackendId,1)) {
							Log.i(TAG,"added to excludeDeleteBackendIds id="+String.valueOf(i));
							excludeDeleteBackendIds.add(String.valueOf(i));
						}
					}					
				}
				
				// Deleting all messages for the current chunk.
				mBox.deleteChunkMessagesAfterSync(chunkBackendIDsStringPrefix, 
						splitStartBackendID[1], splitEndBackendID[1], excludeDeleteBackendIds);
			} else {
				// A chunk whose ids cannot be split deletes nothing and reports false.
				Log.e(TAG, "handleReceivedMessagesInChunk. ERROR. splitStartBackendID or splitEndBackendID are null");
				return false;
			}
			
        } catch (Exception ex) {
            // Exceptions are logged and the method returns res, which is still true unless a
            // download or update step set it false.
            Log.e(TAG,"handleReceivedMessagesChunkFromSync(), an error has occurred", ex);
        }

		Log.v(TAG,"handleReceivedMessagesInChunk return " + res);
		return res;
	}
	
	/**
	 * Updates an existing message from sync with messageFlag data.
	 * 
	 * @param messageBackendId the backend id of the message that is being syncing
	 * @param messageFlag the message meta-switch flag
	 * @param changedThreads the list of threads id to be initiated or created
	 * @throws UInboxException 
	 */
	public static boolean updateMessageFlags(final String messageBackendId, 
			final int messageFlag, final List<Long> changedThreads) throws UInboxException {
				
		Log.d(TAG,"updateMessageFlags messageBackendId=" + messageBackendId);
		
		// An empty id returns false; every other path returns true or throws.
		if (TextUtils.isEmpty(messageBackendId)) {
			
			return false;
		}		
		
		String[] splitMessageBackendID = MessageUtils
				.splitBackendID(messageBackendId);

		final long messageBackendIDIndex = Long
				.parseLong(splitMessageBackendID[1]);

		final MBox mBox = MBox.getInstance();

		// Read before the update so that a change of read state can be detected by comparing the
		// old and new status.
		IUMessage msgBeforeUpdate = mBox.getMessageByBackendId(splitMessageBackendID[0],
				splitMessageBackendID[1]);
		
		boolean markAsRead = wasMessageRead(messageFlag);

		// Applies the read, favourite and deleted bits; the return value is the thread id, or -1
		// when no local message was updated.
		long updatedThread = mBox.updateMessageFromSync(
				splitMessageBackendID[0], messageBackendIDIndex,
				markAsRead,
				MetaswitchUtils.isMessageFavorite(messageFlag), MetaswitchUtils.wasMessageDeleted(messageFlag));		

		
		// A voice message that was unread locally and now reads as read is passed to
		// AluUtils.deleteFromALU by its local id.
		if ((msgBeforeUpdate != null) && msgBeforeUpdate.getMessageType()== IUMessage.MESSAGE_TYPE_VOICE_MESSAGE
				&& markAsRead
				&& msgBeforeUpdate.getMessageStatus() == IUMessage.Status.UNREAD) {
			Log.d(TAG, "Message was updated to read (synced from MSw) - going to delete it from ALU");
			AluUtils.deleteFromALU(msgBeforeUpdate.getId());
		}

		IUMessage msg = mBox.getMessageByBackendId(
				splitMessageBackendID[0], splitMessageBackendID[1]);
		
		Log.d(TAG, "msg=" + msg);
		
		// Only messages with a native id, or voice messages, get the read visitor, and only when
		// the read state actually flips and the message is not DELETED.
		if (msg != null && (msg.getNativeId() != -1 || msg.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_TEXT  || msg.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE)) {// reconciled
			
			if (msgBeforeUpdate != null)
			{
				if(markAsRead && (msgBeforeUpdate.getMessageStatus() == IUMessage.Status.UNREAD) && (msg.getMessageStatus() != IUMessage.Status.DELETED))
				{
					msg.setMessageStatus(IUMessage.Status.READ);
					
					msg.accept(new UMessageReadVisitor(), null);
				}
				else if(!markAsRead && (msgBeforeUpdate.getMessageStatus() == IUMessage.Status.READ) && (msg.getMessageStatus() != IUMessage.Status.DELETED)) {
					msg.setMessageStatus(IUMessage.Status.UNREAD);
					
					msg.accept(new UMessageReadVisitor(), null);
				}
			}
		}
		
		
		// A deleted flag resets the backend id to an empty prefix and index -1, so later syncs no
		// longer match this message.
		if (msg != null && MetaswitchUtils.wasMessageDeleted(messageFlag))
		{
			//reset sync fields in case message was reconciled
			MBox.getInstance().updateMessageBackendId(msg.getId(), "", -1, false);
		}
		
		// If nothing was updated and no local copy exists, the message is downloaded on its own
		// and the flags are applied to the new copy, adding its thread when that succeeds.
		if (updatedThread > -1) // If the message was synced
		{
			addThreadToSync(changedThreads, updatedThread);
		} else if (mBox.getMessageByBackendId(splitMessageBackendID[0],
				splitMessageBackendID[1]) == null ) // If the message does not exist
		{
			ArrayList<String> newMsgId = new ArrayList<String>();
			newMsgId.add(messageBackendId);
			getNewMessagesForSync(newMsgId, false);	
			
			updatedThread = mBox.updateMessageFromSync(
					splitMessageBackendID[0], messageBackendIDIndex,
					wasMessageRead(messageFlag),
					MetaswitchUtils.isMessageFavorite(messageFlag), MetaswitchUtils.wasMessageDeleted(messageFlag));
			
			if (updatedThread > -1) {
				addThreadToSync(changedThreads, updatedThread);
			}
			
		}
		
		return true;
	
	}
	
	/**
	 * Convert cpm message type from String to int.
	 * 
	 * @param messageType
	 * @return the converted type
	 */
	private static int convertCpmMessgaeType(final String messageType) {
		// Maps summary Ty letters: V to VOICE_TEXT, M to MMS, T to SMS and C to CALL_LOG. Anything
		// else, or an empty value, gives -1, which handleReceivedChunk sorts by index like the
		// other non-SMS/MMS types.
		int type = -1;
		
		if (!TextUtils.isEmpty(messageType)) {
			if (messageType.equals("V")) {
				type = IUMessage.MESSAGE_TYPE_VOICE_TEXT;
			} else if (messageType.equals("M")) {
				type = IUMessage.MESSAGE_TYPE_MMS;
			} else if (messageType.equals("T")) {
				type = IUMessage.MESSAGE_TYPE_SMS;
			} else if (messageType.equals("C")) {
				type = IUMessage.MESSAGE_TYPE_CALL_LOG;
			}
		}
		
		return type;
	}

	/**
	 * Update the flags of existing message in Encore from sync where data
	 * includes message flag
	 * 
	 * @param existingReceivedMsgs
	 * @param changedThreads
	 * @return true if all messages updated successfully
	 * @throws JSONException
	 * @throws UInboxException 
	 */
	private static boolean updateExistingMessagesFromSync(final ArrayList<UnReconciledMessage> existingReceivedMsgs, final ArrayList<Long> changedThreads) throws JSONException, UInboxException {
		Log.i(TAG, "updateExistingMessagesFromSync Called ");

		for (final UnReconciledMessage jsonMessage : existingReceivedMsgs) {
			
			// A deleted summary still waiting in the unreconciled table is left alone, and every
			// other one goes through updateMessageFlags. The method returns true unless an
			// exception propagates.
			if (MetaswitchUtils.wasMessageDeleted(jsonMessage.messageFlag)
					&& CpmUtils.isBackendIdExistInUnreconciled(
							jsonMessage.backendId, jsonMessage.segmentIndex)) {

				continue;
			}			

			MetaswitchUtils.updateMessageFlags(
					jsonMessage.backendId, jsonMessage.messageFlag,changedThreads);
			
		}
		return true;
	}
	
	
	/**
	 * Extract all new messages information from server and insert it into Encore
	 * DB through loop for get chunk-of-messages requests.
	 * 
	 * @param newReceivedMsgsBackendIds the chunk summery messages list to be synced
	 * @param isInitialSync whether this is the initial sync
	 * @return true, if successful
	 * @throws UInboxException 
	 */
	public static boolean getNewMessagesForSync(final ArrayList<String> newReceivedMsgsBackendIds, final boolean isInitialSync) throws UInboxException {
		Log.i(TAG, "getChunkNewMessagesForSync Called ");
		
		MetaSwitchSettings metaSwitchSettings = MetaSwitchSettings.INSTANCE;
		
		// Sign-out is checked before starting and again before each message, returning false.
		if ((metaSwitchSettings.getBooleanFromSettings("IsSignOut", false))) {
			Log.e(TAG, "getChunkNewMessagesForSync.ERROR SIGN OUT");
			
			return false;
		}
		
		try {
			final int numberOfNewMessages = newReceivedMsgsBackendIds.size();
			
			// Ids are requested 100 per GET as "id:id:...:", with a trailing ':'; 250 ids make
			// requests of 100, 100 and 50.
			final int NUMBER_OF_MESSAGE_PER_REQUEST = 100;			
	        
	        int newMsgPosition = 0;		        
	        
	        int updateUiCount = 0;
	        int updateUiCountLimit = UI_UPDATE_COUNT_1ST_BATCH;
	        
	        while (newMsgPosition < numberOfNewMessages) {
	        	StringBuffer urlPostfix = new StringBuffer();
	        	urlPostfix.append('/').append("line/data.js?data=").append("SubscriberMessage?id=");
	        	
	        	int loopLimitation = newMsgPosition + NUMBER_OF_MESSAGE_PER_REQUEST;
	        	
	        	// Building the postfix string for the URL. 
	        	while (newMsgPosition < loopLimitation && newMsgPosition < numberOfNewMessages) {
            	
	        		urlPostfix.append(newReceivedMsgsBackendIds.get(newMsgPosition)).append(":");
	        		
	        		newMsgPosition++;
	        	}
	        		        	
	        	Log.i(TAG, "getNewMessagesForSync, Number of new messages to be received for the current chunk are: " +
						(newMsgPosition < numberOfNewMessages ? newMsgPosition - (loopLimitation - NUMBER_OF_MESSAGE_PER_REQUEST) : newMsgPosition % NUMBER_OF_MESSAGE_PER_REQUEST));
	        	
	            Log.i(TAG, "getNewMessagesForSync. Sending get chunk-of-messages.  urlPostfix= " + urlPostfix);
				final String mssSyncURLPrefix = metaSwitchSettings.getMetaSwitchURIFromSettings() + "session";
	            
	            Log.v(TAG, "@@@ getNewMessagesForSync() SENDING REQUEST TO : " + mssSyncURLPrefix
	            		+ urlPostfix.toString() + " Send SubscriberMessage request - Download a messages : " + newReceivedMsgsBackendIds);
	        
				String newMessageResponse = HttpController.INSTANCE.handleGet(mssSyncURLPrefix, urlPostfix.toString(), null);
	       
				// A missing reply returns false at once, so later batches are not requested.
				if (newMessageResponse == null) {
					Log.e(TAG, "@@@ getNewMessagesForSync. newMessageResponse = null ");
					return false;
				}
				
	            JSONArray receivedNewMessagesJArray = null;
	            
	        	try {
		            JSONObject syncResponseJObject = new JSONObject(newMessageResponse);
		            
		            JSONObject data = syncResponseJObject.getJSONArray("data").getJSONObject(0).optJSONObject("data");
		        
		            // With no data object, handleErrorInJsonObject decides: false ends the whole
		            // call, and true moves on as if the batch had returned no messages.
		            if (data != null) {
		            	receivedNewMessagesJArray = data.getJSONArray("Messages");
		            }
		            else if (!handleErrorInJsonObject(numberOfNewMessages, newReceivedMsgsBackendIds, syncResponseJObject))
		            {
		            	return false;
		            }
	        	} catch (JSONException ex) {
					
					Log.e(TAG,
							"@@@ getNewMessagesForSync. JSONException in getChunkNewMessagesForSync",
							ex);
					continue;
				}
		            
	            if (receivedNewMessagesJArray == null) {
	            	
	            	Log.w(TAG,"getNewMessagesForSync recieved no messages");
	            	
	            	continue;
	            }
	            
	            final int chunkReceivedNewMessagesCount = receivedNewMessagesJArray.length();
	            
	            long newThreadId = -1;
	            
    			ArrayList<Long> changedThreads = new ArrayList<Long>();
    			
    			final MBox mBox = MBox.getInstance();
	            		       
	            for (int position = 0; position < chunkReceivedNewMessagesCount; position++) {
	            	
	            	if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsSignOut", false)) {
	        			Log.e(TAG, "getNewMessagesForSync. ERROR SIGN OUT ");
                		return false;
	        		}
	            	
	            	JSONObject currentNewMessageJObject = receivedNewMessagesJArray.getJSONObject(position);
	            
	            	// Dispatches by Type. An unknown type stores nothing and leaves newThreadId
	            	// holding the previous message's value, which addThreadToSync then ignores as
	            	// a duplicate.
	            	String messageType = currentNewMessageJObject.getString("Type");
	            	
	            	if (messageType.equals("TEXT")) {   
	            		
	            		newThreadId = handleChunkReceivedNewSMSMessage(currentNewMessageJObject, newReceivedMsgsBackendIds);
	            	} else if (messageType.equals("CALL")) {
	            		
	            		newThreadId = handleChunkReceivedNewCallLogMessage(currentNewMessageJObject, mBox);
	            	} else if (messageType.equals("MMS")) {		  
	            		
	            		newThreadId = handleChunkReceivedNewMMSMessage(currentNewMessageJObject, mBox);
	            	} else if (messageType.equals("VOICE")) {		            		            		
	            		
	            		newThreadId = handleChunkReceivedNewVoiceMessage(currentNewMessageJObject, mBox, isInitialSync);		            		
	            	} 
	            	
	            	// updateUiCount runs across all batches and is never reset; see
	            	// UI_UPDATE_COUNT_1ST_BATCH.
	            	updateUiCount++;
	            	
	            	if (updateUiCount % updateUiCountLimit == 0) {
	            		
	            		Context context = EncoreApplication.getContext();
	            		Intent uiIntent = new Intent(context,
								BusinessLogicReceiver.class);		
						uiIntent.setAction("com.att.action.UINBOX_UPDATED");
	            		uiIntent.putExtra("isintialsync", isInitialSync);
	            		
	            		context.startService(uiIntent);
	            		
	            		updateUiCountLimit = UI_UPDATE_COUNT_2ND_BATCH;
	            	}
        			
	            	// Only positive thread ids are collected for the bulk resync.
	            	if (newThreadId > 0) {
    		
	            		addThreadToSync(changedThreads, newThreadId);
        			}		            
    		}
            
    		// Update the MBox DB
			mBox.bulkThreadResync(changedThreads);
        		
    		// Each batch ends with a resync of its threads and one UI refresh, whatever the count.
    		Context context = EncoreApplication.getContext();
    		Intent uiIntent = new Intent(context,
					BusinessLogicReceiver.class);		
			uiIntent.setAction("com.att.action.UINBOX_UPDATED");
    		uiIntent.putExtra("isintialsync", isInitialSync);
    		
    		context.startService(uiIntent);
	        }        	
	        
        } catch (Exception ex) {
            
        	// Any exception, including a JSON error in one message, ends the call with
        	// UInboxException, and the threads of the current batch are not resynced.
        	Log.e(TAG, ex);
        	throw new UInboxException("Exception in getNewMessagesForSync");
        }   
		
		return true;
	}
	
	/**
	 * Handle chunk received new voice message and store it in Encore DB and return the thread id after the message was stored in DB.
	 * 
	 * @param newVoiceMailMessageJObject new voice message data JSON
	 * @param mBox the MBox DB
	 * @return the thread of the message that was inserted in, -1 if no message was inserted.
	 */
	private static long handleChunkReceivedNewVoiceMessage(
			final JSONObject newVoiceMailMessageJObject, final MBox mBox, final boolean isInitialSync) {
		
		
		try {
			// The message is built from the JSON first; its text is reused if an earlier copy is
			// found through OriginalId.
			IUMessage newUMessage = UMessageFactory.INSTANCE.createMessageFromJason(newVoiceMailMessageJObject, IUMessage.MESSAGE_TYPE_VOICE_MESSAGE);	

			String backendID= newVoiceMailMessageJObject.getString("Id");
			Log.i(TAG, "handleChunkReceivedNewVoiceMessage,backendID:"+backendID);
			// OriginalId names an earlier version of this voice message. If that version exists
			// locally, it takes the new backend id and text, and no new row or file is created (-1
			// is returned).
			String originalBackendID = newVoiceMailMessageJObject.getJSONObject("Voice").optString("OriginalId", null);
			Log.i(TAG, "handleChunkReceivedNewVoiceMessage,originalBackendID:"+originalBackendID);

			// voice message type decision
			boolean messageTypeDecision = newVoiceMailMessageJObject.getJSONObject("Voice").optBoolean("SubToSub", false);

			IUMessage dbUMessage = null;
			
			if(!TextUtils.isEmpty(originalBackendID)){
				String[] splitOriginalBackendID = MessageUtils
						.splitBackendID(originalBackendID);

				dbUMessage = mBox.getMessageByBackendId(splitOriginalBackendID[0],
						splitOriginalBackendID[1]);
								
				if (dbUMessage != null)
				{
					String [] splitNewBackendID = MessageUtils
					.splitBackendID(backendID);
					
					dbUMessage.setBackendId(splitNewBackendID[0], Long.parseLong(splitNewBackendID[1]));
					dbUMessage.setText(newUMessage.getText());

					mBox.updateMessage(dbUMessage);
					
					return -1;
				}
			}

			// Created without a thread; the thread id returned at the end is read from this
			// created message.
			IUMessage msg = MBox.getInstance().createMessageWithoutThread(newUMessage);
			
			long messageApplicationID = msg.getId();
			
			if (messageApplicationID != -1) {								
				
				Log.i(TAG, "handleChunkReceivedNewVoiceMessages() new Voice-Mail message was received from Meta-Switch and inserted to DB. Its application ID is: " + messageApplicationID);							
				 
		    	// errType starts at 3 and drops to 0 only after the attachment row exists. The
		    	// finally block writes it to incoming messages, so any failure leaves 3 stored.
		    	int errType = 3;
		    	try {
					
					// Passing 0 as errType means getAttachmentForMessage reports no progress for
					// this download.
					String attachmentFileSystemPath = getAttachmentForMessage(backendID, 0, messageApplicationID);
					
					if (attachmentFileSystemPath == null) {
						
						Log.e(TAG, "handleAttachmentRetrivalAndAssignment() cannot get attachment");
						
						return -1;
					}
					
					// The suffix is the text after the last '.', or the whole name when there is
					// none. It is empty only for a name ending in '.', and then amr is assumed.
					String attachmentFileName = attachmentFileSystemPath.substring(attachmentFileSystemPath.lastIndexOf('/') + 1);
					String fileSuffix = attachmentFileName.substring(attachmentFileName.lastIndexOf('.') + 1);
					
					if (TextUtils.isEmpty(fileSuffix)) { // file suffix if needed, for VM atachment 
						fileSuffix = "amr";
					}
					
					String contentType = MetaSwitchSettings.convertSuffixToMimeType(fileSuffix);
					
					long attachmentApplicationID = mBox.findOrCreateAttachment(
							-1, messageApplicationID, -1, 
							attachmentFileSystemPath, contentType, AttachmentsTable.TYPE_ATTACHMENT_METASWITCH, messageTypeDecision ? VT_MMS_VOICE_ATTACHMENT_NAME : attachmentFileName);
					
					if (attachmentApplicationID == -1) {
						
						return -1;
					} else {		
						

						updateMessageStatus(msg,
								newVoiceMailMessageJObject.getBoolean("Read") ? 
										IUMessage.Status.READ : IUMessage.Status.UNREAD);

						// Only incoming messages raise the counter, and a zero counter suppresses
						// the notification below.
						int messageCounter = 0;

						if (newUMessage.isIncomingDirection()) {

							messageCounter = MessageCounters.incrmentCounter(EncoreApplication.getContext(), newUMessage);
						}

						Log.i(TAG, "handleChunkReceivedNewVoiceMessages - new Voice-Mail attachment was received from Meta-Switch for Voice-Mail with ID: " + messageApplicationID + ". Its application ID is: " + attachmentApplicationID);
						
						errType = 0;
						
						// show a notification only if we are not in initial sync download and the notification of this message was not already shown
						final long messageCreatedDate = newUMessage.getModified().getTime();					
						long lastNotificationDate = MetaSwitchSettings.INSTANCE.getLongFromSettings("MarkNotificationCreatedMessageTime", 0L);

						// Notifies only when the message is not older than
						// MarkNotificationCreatedMessageTime, this is not an initial sync, and the
						// counter rose. One intent goes to BusinessLogicReceiver with the message
						// and thread ids, another to NotificationService.
						if ((messageCreatedDate >= lastNotificationDate) && !isInitialSync && messageCounter > 0) {
						
							Context context = EncoreApplication.getContext();
							Intent intent = new Intent(EncoreApplication.getContext(), BusinessLogicReceiver.class);		
							intent.setAction("com.att.action.NEW_MESSAGE_RECEIVED");
							intent.putExtra("messageId", messageApplicationID);
							intent.putExtra("threadId", msg.getThreadId());
							
							context.startService(intent);
							
							Intent intentService = new Intent("com.att.action.NEW_MESSAGE_RECEIVED");
							intentService.putExtra("messageId", messageApplicationID);							
							
							intentService.setClass(context, NotificationService.class);
							
							context.startService(intentService);
						}

						return msg.getThreadId();
					}
		    		
				} catch (EncoreHTTPRequestHandlerException ex) {
					
		    		// A download that failed after its retries is logged. For incoming messages
		    		// the finally block still writes errType 3, -1 is returned, and the created
		    		// message row stays in place.
		    		Log.e(TAG, "handleChunkReceivedNewVoiceMessages - new Voice-Mail attachment was failed download: " + messageApplicationID, ex);		    		
				} finally{
					if (newUMessage.isIncomingDirection()) {
						mBox.updateMessageErrType(
								messageApplicationID, errType);
					}
				}				
			}
		} catch (Exception ex) {

			Log.e(TAG, ex);
		}
		
		return -1;
	}

	/**
	 * Gets the attachment for message for the given message ID.
	 * 
	 * @param messageID the backend id of the message
	 * @param errType the error type of the message in the progress 
	 * @param appId
	 * @return the attachment for message
	 * @throws EncoreHTTPRequestHandlerException 
	 */
	public static String getAttachmentForMessage(final String messageID, int errType, long appId ) throws EncoreHTTPRequestHandlerException {
		String contentType = null;
		String fileName = null;
		ByteArrayBuffer baf = null;
		
		// Allows four attempts: each exception decrements the counter, and a failure while it is 1
		// throws EncoreHTTPRequestHandlerException. A null or non-200 reply returns null at once
		// without retrying.
		int retryVoiceAttachmentDwonload = 4;

		Context context = EncoreApplication.getContext();

		while(true)
		{

			try{

				MetaSwitchSettings metaSwitchSettings = MetaSwitchSettings.INSTANCE;

				// Progress 0.2, 0.4, 0.5, 0.7 and 0.9 is reported only when errType is 3.
				if (errType == 3)
				{
					EventsHelper.reportProgress(context, appId, "VOICE",
							0.2);		
				}

				HttpResponse messageFileResponse = HttpController.INSTANCE.handleGetAsResponse(
						metaSwitchSettings.getMetaSwitchURIFromSettings()
						+ "session", 
						"/voicemail.amr?id=" + messageID + "&markAsRead=false");

				if (errType == 3)
				{
					EventsHelper.reportProgress(context, appId, "VOICE",
							0.4);		
				}

				if (messageFileResponse == null
						|| messageFileResponse.getStatusLine()
						.getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}

				// A stream read failure gives null here, and the method then returns null without
				// retrying.
				baf = readVoiceMsgAttStream(messageFileResponse);

				if (errType == 3)
				{
					EventsHelper.reportProgress(context, appId, "VOICE",
							0.5);		
				}

				contentType = getContenTypeFromHeader(messageFileResponse);

				if (errType == 3)
				{
					EventsHelper.reportProgress(context, appId, "VOICE",
							0.7);		
				}

				Log.i("Metaswitch", "content type = " + contentType);

				if (baf != null) {

					String suffix  = MetaSwitchSettings.convertMimeTypeTosuffix(contentType);

					// The absolute path under getFilesDir and the name passed to openFileOutput
					// refer to the same file, inbox_<id>.<suffix>, so the returned path points at
					// what was written. MODE_PRIVATE replaces an existing file of that name.
					fileName = "inbox_" + messageID + '.' + suffix;

					fileName = context.getFilesDir().getAbsolutePath() + File.separator + fileName;

					Log.i(TAG,  "getAttachmentForMessage. get file Name " + fileName);

					if (errType == 3)
					{
						EventsHelper.reportProgress(context, appId, "VOICE",
								0.9);		
					}

					// Create a file to hold the attachment content
					final FileOutputStream voiceFileOut = context.openFileOutput(("inbox_" + messageID + '.' + suffix), Context.MODE_PRIVATE);		        	  					

					try {
						// Write the file
						voiceFileOut.write(baf.toByteArray());	
						voiceFileOut.flush();
					} finally {
						voiceFileOut.close();
					}
				} else {
					Log.e(TAG,  "getAttachmentForMessage. Error in loading File");
				}

				return fileName;

			}catch(Exception e){
				if(retryVoiceAttachmentDwonload == 1)
					throw new EncoreHTTPRequestHandlerException();
				retryVoiceAttachmentDwonload--;
			}
		}
	}

	private static ByteArrayBuffer readVoiceMsgAttStream(
			HttpResponse messageFileResponse) throws IOException {
		BufferedInputStream bis = null;
		ByteArrayBuffer baf = null;
		try {
			// The content length is -1 when unknown, so it is clamped to 0 for the initial buffer
			// size; the buffer grows as bytes are appended one at a time from the buffered stream.
			int contentLength = (int) messageFileResponse.getEntity()
					.getContentLength();

			InputStream content = messageFileResponse.getEntity()
					.getContent();
			bis = new BufferedInputStream(content);

			baf = new ByteArrayBuffer(Math.max(contentLength, 0));
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

		} catch (Exception e) {
			// Any failure returns null rather than a partial buffer, and the stream is closed
			// either way.
			Log.e(TAG, "readVoiceMsgAttStream", e);
			baf = null;
		}finally{
			if(bis!=null)
				try {
					bis.close();
				} catch (IOException e) {
					Log.e(TAG, "readVoiceMsgAttStream close bis" , e);
				}
		}
		return baf;
	}

	private static String getContenTypeFromHeader(
			HttpResponse messageFileResponse) {
		String returnContentType = null;
		// Only the first Content-Type header counts; without one, null is passed on to
		// convertMimeTypeTosuffix.
		Header contentType = messageFileResponse
				.getFirstHeader("Content-Type");
		if (contentType != null) {
			returnContentType = contentType.getValue();
		}
		return returnContentType;

	}

	/**
	 * Handle chunk received new MMS message and store it in Encore DB and return the thread id after the message was stored in DB.
	 * 
	 * @param newMMSMessageJObject new MMS message data JSON
	 * @param mBox the MBox DB
	 * @return the thread of the message that was inserted in, -1 if no message was inserted.
	 */
	private static long handleChunkReceivedNewMMSMessage(
			final JSONObject newMMSMessageJObject, final MBox mBox) {
		
		long threadId = -1;
		try {
			IUMessage newUMessage = UMessageFactory.INSTANCE.createMessageFromJason(newMMSMessageJObject, IUMessage.MESSAGE_TYPE_MMS);	

			IUMessage	msg = MBox.getInstance().createMessageWithoutThread(newUMessage);
			long messageApplicationID = msg.getId();
			// Attachments are fetched only for a newly created row that has no attachments yet. An
			// id of -1, or existing attachments, goes to handleDupBackendId, which removes the
			// unreconciled entry.
			if (messageApplicationID != -1 && msg.getAttachmentCount() == 0) {								
				
				Log.i(TAG,
						"handleChunkReceivedNewMMSMessage,new MMS message was received and created in Encore DB. Its ID is: "
								+ messageApplicationID);
				
				getNewMMSMessageAttachments(newMMSMessageJObject, msg.getId(), mBox, msg.getSubjectFromNative());
				
				// Reloaded because the attachment download can change the stored type and text.
				msg = MBox.getInstance().getMessageByMessageId(messageApplicationID);
				
				updateMessageStatus(msg, newMMSMessageJObject.getBoolean("Read") ? 					
									     IUMessage.Status.READ : IUMessage.Status.UNREAD);

				threadId = msg.getThreadId();
				
			} else {
				
				Log.w(TAG,"handleChunkReceivedNewMMSMessage error creating the MMS message");
				Log.w(TAG,"handleChunkReceivedNewMMSMessage. Message cannot be created in DB. Message duplication found in META SWITCH !!!!");
				handleDupBackendId(msg);
			}
		} catch (Exception ex) {

			// Any failure, including an attachment error, returns -1; a row that was already
			// created stays.
			Log.e(TAG, "handleChunkReceivedNewMMSMessages(), an error has occurred", ex);
		}
		
		return threadId;
	}
	
	/**
	 * was already received from native
	 * 
	 * @param hashCode            
	 * @param messageType
	 * @param dl the direction
	 * @return
	 */
	private synchronized static boolean wasAlreadyRecivedFromNative(final String hashCode, final int messageType, final String dl) {
		boolean result = false;
		Cursor msgsTableCursor = null;

		try {
			// True when MBox's unreconciled lookup by hash, type and direction returns at least
			// one row; an SQL error counts as not received.
			msgsTableCursor = MBox.getInstance().getMsgFromUnreconciledTable(
					hashCode, messageType, dl, 1, 
					1, -1L);

			if (msgsTableCursor != null && msgsTableCursor.moveToFirst()) {
				result = true;
			}

		} catch (SQLException e) {
			Log.e(TAG, "handleMsgReceivedByCloud. ERROR excecuting SQL : ", e);
		} finally {
        	if (msgsTableCursor != null) {	
        		Log.d(TAG, "handleMsgReceivedByCloud. closing cursor ");
        		msgsTableCursor.close();
        	}
		}
		
		Log.i(TAG, "wasAlreadyRecivedFromNative hashCode=" + hashCode + " messageType=" + messageType + 
				" direction=" + dl + " result=" + result);
		return result;
	}
	
	/**
	 * Handle chunk received new SMS message.
	 *
	 * @param newSMSMessageJObject the new sms message object
	 * @param newReceivedMsgsBackendIds the new received messages backend ids
	 * @return the long any created thread, otherwise -1 if no thread were created
	 */
	private static long handleChunkReceivedNewSMSMessage(final JSONObject newSMSMessageJObject, final List<String> newReceivedMsgsBackendIds) {
		try {

			boolean isUdhEnable = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isUdhEnable", true);
			// optString gives an empty UDH when the key is absent. A non-null segment means this
			// message is one part of a longer SMS.
			String udh = newSMSMessageJObject.getJSONObject("Text").optString("UDH");
			Segment segment = SegmentUtils.getSegmentFromUdh(udh, newSMSMessageJObject.getString("Id"));

			IUMessage newUMessage = null;
			
			String finalText = null;
			String backenId = null;
			List<Segment> segments = null;
			if (isUdhEnable && segment != null) {
				
				Log.d(TAG, "segmented sms - going to downliad backend id " + segment.getBackendID());
				
				JSONObject textJObject = newSMSMessageJObject.getJSONObject("Text");
				
				String tmpText = textJObject.getString("TextPayload");
				
				// Each part's text is saved under its reference id, and the message is built only
				// once the saved count equals the part total, so earlier parts return -1. Example:
				// for a three-part SMS, the first two calls return -1 and the third builds the
				// full text.
				MBox.getInstance().getSegmentTextTable().insertText(tmpText, segment.getSmsReferenceId(), segment.getSegmentNumber(), segment.getBackendID());
				
				Log.d(TAG, "segmented sms - one segment " + segment.getBackendID() + "were downloaded and saved to segment text table text is " + tmpText);
				
				segments = new ArrayList<Segment>();
				
				int consolidatedCount = MBox.getInstance().getSegmentTextTable().getConsolidatedCount(segment.getSmsReferenceId());
				if (segment.getTotalNumOfSegments() == consolidatedCount) {
					Pair<String, String> consolidatedSms = MBox.getInstance().getSegmentTextTable().getConsolidatedSms(segment.getSmsReferenceId(), segments, segment.getTotalNumOfSegments());
					// The joined text and the backend id picked by getConsolidatedSms replace the
					// part's own. The temporary part rows and the unreconciled part entries are
					// then deleted.
					finalText = consolidatedSms.first;
					backenId = consolidatedSms.second;
					Log.d(TAG, "segmented sms - all segmetns were downloaded final text is " + finalText + " backend id is " + backenId);
					int deleted = MBox.getInstance().getSegmentTextTable().deleteSegmentData(segment.getSmsReferenceId());
					int deletedFromUnrec = MBox.getInstance().getUnReconciledMsgsDB().deleteUnreconciledSegmentedMessagesByRefId(segment.getSmsReferenceId());
					Log.d(TAG, "segmented sms - all temp segmetns were deleted number of deleted segments " + deleted + "segment were seleted from unreconciled: " + deletedFromUnrec);
				}
				else{
					return -1;
				}
			}


				// A single-part or ordinary SMS is built from the JSON as is. A joined message
				// then takes the full text, is marked not segmented and takes the joined backend
				// id.
				newUMessage = UMessageFactory.INSTANCE.createMessageFromJason(newSMSMessageJObject, IUMessage.MESSAGE_TYPE_SMS);	
							
				//update text
				if (!TextUtils.isEmpty(finalText)) {
					
					newUMessage.setText(finalText);
					newUMessage.setIsSegmented(false);
					String[] splitBackendID = MessageUtils.splitBackendID(backenId);
					if (splitBackendID != null) {
						
						newUMessage.setBackendId(splitBackendID[0], Long.valueOf(splitBackendID[1]));
					}
				}
			// An authentication SMS is deleted from the server and from the unreconciled table and
			// is never stored; -1 is returned.
			if (SmsAuthenticator.INSTANCE.isSmsAuthenticationMsg(newUMessage.getText())) { 
				if (DeleteManager.INSTANCE.deleteMessagesFromServer(new StringBuilder().append("[" + newUMessage.getBackendID() + "]"))) {
					Log.v(TAG, "Succeed to delete message  " + newUMessage.getBackendID() + " from the cloud");
				} else {
					Log.e(TAG, "Failed to delete message " + newUMessage.getBackendID() + " from the cloud");
				}

				if (MBox.getInstance().getUnReconciledMsgsDB().deleteMessageByBackendId(newUMessage.getBackendID())) {
					Log.v(TAG, "Succeed to delete message " + newUMessage.getBackendID() + " from unreconcile table");
				} else {
					Log.w(TAG, "Failed to delete message " + newUMessage.getBackendID() + " from unreconcile table");
				}
				return -1;
			}

			// The id of the not-yet-stored message; the branches below replace it with the created
			// row's id.
			long messageApplicationID = newUMessage.getId();
			
			// segments is filled only when a multi-part SMS was completed here. Its backend id is
			// added to the caller's list, but getNewMessagesForSync fixed its total before
			// looping, so the added id is not fetched again in that call.
			if (CollectionUtils.isNotEmpty(segments)) {
				
				if (!newReceivedMsgsBackendIds.contains(newUMessage.getBackendID())) {					
					
					newReceivedMsgsBackendIds.add(newUMessage.getBackendID());
				}
				
				// The first entry of the hash visitor's map is taken as the SMS hash.
				IVisitorResponse visitorResponse = newUMessage.accept(new UMessageHashVisitor(), null);	    		    		
				
	    		Map<String, Object> map = visitorResponse.getVisitorResponse();
	    		
	    		String hash = null;
	    	    Iterator<Map.Entry<String, Object>> entries = map.entrySet( ).iterator( );
	    	    
	    	    if (entries.hasNext()) {
	    	      Map.Entry<String, Object> entry = entries.next(); // assume single hash only for SMS message
	    	      hash = (String) entry.getValue();
	    	    }
	    	    
				String direction = CpmUtils.getMessageDirection(newUMessage.getSubType());
				
				// The joined SMS is stored only if no native copy with the same hash, type and
				// direction is known. Either way, an unreconciled record is created and handed to
				// handleMessageRecievedFromCloud, and its threads are resynced at once.
				if (!wasAlreadyRecivedFromNative(hash, newUMessage
						.getMessageType(), direction)) {
					newUMessage = MBox.getInstance().createMessage(newUMessage, false);
					messageApplicationID = newUMessage.getId();
				}
				
				UnReconciledMessage cpmMessage = new UnReconciledMessage(hash, newUMessage.getBackendID(),
						newUMessage.getNativeId(), messageApplicationID, 
						2L, direction, 
						newUMessage.getMessageType(), System.currentTimeMillis(), false, true, 0, 1, null);
												
				Log.i(TAG, "handleChunkReceivedNewSMSMessage. creatinng new  UnReconciledMsgs:  " +cpmMessage.toString()); 
				
				ArrayList<Long> changedThreads = new ArrayList<Long>();

				CpmUtils.handleMessageRecievedFromCloud(cpmMessage, changedThreads);
				
				MBox.getInstance().bulkThreadResync(changedThreads);
			} else {
				newUMessage = MBox.getInstance().createMessage(newUMessage, false);
				messageApplicationID = newUMessage.getId();
			}
			
			// Spam-reply messages are deleted after storing; the thread id is still returned
			// below.
			if (SpamUtils.INSTANCE.isInteralSpamReplyMsgSpam(newUMessage)) {
				boolean isSpamReplyMsg = SpamUtils.INSTANCE.isSpamServiceReplyMessage(newUMessage.getText());
				SpamUtils.INSTANCE.delete(newUMessage, isSpamReplyMsg);
			}
			// -1 means the row was not created, which the log reports as a duplicate backend id.
			if (messageApplicationID != -1) {								
				
				Log.i(TAG, "handleChunkReceivedNewSMSMessage,new SMS message was received and created in Encore DB. Its ID is: " + messageApplicationID);			
				
				return newUMessage.getThreadId();
				
			} else {
				Log.w(TAG,"handleChunkReceivedNewSMSMessage. Message cannot be created in DB. Message duplication found in META SWITCH !!!!");
				handleDupBackendId(newUMessage);
			}
		} catch (Exception ex) {

			Log.e(TAG, "handleChunkReceivedNewSMSMessages(), an error has occurred", ex);
		}
		
		return -1;
	}
	
	/**
	 * Handle chunk received new call log message and store it in Encore DB and return the thread id after the message was stored in DB.
	 * 
	 * @param newCallLogMessageJObject new Call log message data JSON
	 * @param mBox the MBox DB
	 * @return the thread of the message that was inserted in, -1 if no message was inserted.
	 */
	private static long handleChunkReceivedNewCallLogMessage(
			final JSONObject newCallLogMessageJObject, final MBox mBox) {
		
		long threadId = -1;
		try {
			
			IUMessage newUMessage = UMessageFactory.INSTANCE.createMessageFromJason(newCallLogMessageJObject, IUMessage.MESSAGE_TYPE_CALL_LOG);			
						
			// Stored together with its thread at once, unlike voice and MMS messages, which are
			// first created without a thread.
			IUMessage msg = MBox.getInstance().createMessage(newUMessage, false);
			long messageApplicationID = msg.getId();
			
			if (messageApplicationID != -1) {								
				
				Log.i(TAG,"handleChunkReceivedNewCallLogMessage,new Call Log message was received and created in Encore DB. Its ID is: "
								+ messageApplicationID);
			
			return msg.getThreadId();
				
			} else
			{
				Log.w(TAG,"handleChunkReceivedNewCallLogMessage. Message cannot be created in DB. Message duplication found in META SWITCH !!!!");
				handleDupBackendId(msg);
			}
		} catch (Exception ex) {

			Log.e(TAG, "handleChunkReceivedNewCallLogMessage(), an error has occurred", ex);
		}
		
		return threadId;
	}
	
	/**
	 * Update uMessage read state and update UI.
	 *
	 * @param msg            the u message
	 * @param readStatus the read status to set
	 * @throws UInboxException 
	 */
	private static void updateMessageStatus(final IUMessage msg, final int readStatus) throws UInboxException {
		
		try {							
			
			// Sets the status in memory, then MBox's read flag, then starts BusinessLogicReceiver
			// with UINBOX_UPDATED for this message.
			msg.setMessageStatus(readStatus);
			
			MBox.getInstance().markAsRead(msg.getId(),readStatus == IUMessage.Status.READ);
			
			// refresh UI 
			Intent refreshUiIntent = new Intent(EncoreApplication.getContext(), BusinessLogicReceiver.class);
			refreshUiIntent.setAction("com.att.action.UINBOX_UPDATED");
			refreshUiIntent.putExtra("messageId", msg.getId());
	
			EncoreApplication.getContext().startService(refreshUiIntent);
			
		} catch (UInboxException e) {
			
    		// A failed MBox update is rethrown with a fixed message; the cause is only logged.
    		Log.e(TAG, "updateMessageStatus error while updateing message status", e);
    		throw new UInboxException("updateMessageStatus. Error. MMS Message status cannot be updated in DB");
		}
	}
	
	/**
	 * Converts a JSONObject type message to UMessage type message.
	 * 
	 * @param uMessage the IUMessage to be copied with the input json message data
	 * @param messageJObject the json object to be converted to IUMessage
	 * @param messageType the type of the message
	 * @throws JSONException the jSON exception
	 */
	@SuppressWarnings("static-access")
	public static IUMessage convertJSONMessageToUMessage(final IUMessage uMessage, 
			final JSONObject messageJObject, final int messageType) throws JSONException {
		
		// Id must split into a prefix and a numeric index, otherwise the parse throws.
		String backendID = messageJObject.getString("Id");
		String[] splitBackendID = MessageUtils
				.splitBackendID(backendID);

		uMessage.setBackendId(splitBackendID[0], Long.parseLong(splitBackendID[1]));
		uMessage.setFavourite(messageJObject.optBoolean("Favorite", false));
		// A missing Direction counts as OUT, and any value other than OUT is treated as received.
		uMessage.setSubType(messageJObject
				.optString("Direction", "OUT").equals("OUT") ? 
				IUMessage.MESSAGE_SUBTYPE_SEND : IUMessage.MESSAGE_SUBTYPE_RECEIVED);
		
		final long parsedDate = TimeDateUtils.getParsedDate(messageJObject.optString(
				"DateInUTC", ""));
		
		// Adds the current zone and DST offsets back, undoing the shift made for DateInUTC on
		// upload; with +2 h and +1 h, a parsed 10:00 becomes 13:00.
		final long newTime = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + parsedDate + Calendar.getInstance().get(Calendar.DST_OFFSET);
		uMessage.setModified(newTime);		

		// Voice and MMS messages start HIDDEN without reading Read, while SMS and call logs take
		// their status from Read, which must be present.
		switch (messageType) {
		case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
		case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
			uMessage.setMessageStatus(IUMessage.Status.HIDDEN);
			setVoiceSpecificFieldsFromJSON(uMessage, messageJObject);
			break;
		case IUMessage.MESSAGE_TYPE_SMS:
			
			uMessage.setMessageStatus(messageJObject.getBoolean("Read") ? 
					IUMessage.Status.READ : IUMessage.Status.UNREAD);
			
			setSMSSpecificFieldsFromJSON(uMessage, messageJObject);
			break;
		case IUMessage.MESSAGE_TYPE_MMS:
			uMessage.setMessageStatus(IUMessage.Status.HIDDEN);
			setMMSSpecificFieldsFromJSON(uMessage, messageJObject);
			break;
		case IUMessage.MESSAGE_TYPE_CALL_LOG:
			uMessage.setMessageStatus(messageJObject.getBoolean("Read") ? 
					IUMessage.Status.READ : IUMessage.Status.UNREAD);
			setCallLogSpecificFieldsFromJSON(uMessage, messageJObject);
			break;
		default:
			break;
		}
		
		return uMessage;
	}
	
	/**
	 * Sets the voice message specific fields in the c pm message from the json.
	 * 
	 * @param uMessage the IUMessage with the message data
	 * @param messageJObject the message json object with to set to the m message
	 * @throws JSONException the jSON exception
	 */
	private static void setVoiceSpecificFieldsFromJSON(IUMessage uMessage, JSONObject messageJObject) throws JSONException {
		JSONObject voiceJObject = messageJObject.getJSONObject("Voice");
		
		uMessage.setSender(voiceJObject);
		
		final String myPhoneNumber = PlatformUtils.getMyPhoneNumber();
		
		// Incoming: each Op entry containing the own number or the sender is skipped, and a
		// withheld entry makes the sender withheld. Other entries go through
		// extractAddresFromEmailFormat and are appended only when the sender is known. The own
		// number ends the list whenever Op exists; with no Op, the recipients are empty.
		if(messageJObject.getString("Direction").equalsIgnoreCase("IN")) {
			StringBuffer recipientsSB = new StringBuffer();
			
			String senderNumber = null;
			
			try {
				senderNumber = voiceJObject.getString("From");
			} catch (JSONException e) {
				Log.e(TAG, "setVoiceSpecificFieldsFromJSON(), an error has occurred", e);
			}
			
			JSONArray opJArray = messageJObject.optJSONArray("Op");
			
			if (opJArray != null) {			
				
				final int numberOfRecipients = opJArray.length();
				
				for (int position = 0; position < numberOfRecipients; position++) {
					
					String fieldValue = opJArray.getString(position);
					
					if ((fieldValue.contains(myPhoneNumber)) || (!TextUtils.isEmpty(senderNumber) && fieldValue.contains(senderNumber))) {
						
						continue;
					}
				
					fieldValue = ContactUtils.extractAddresFromEmailFormat(fieldValue);
					
					if (!fieldValue.equals("withheld") && !TextUtils.isEmpty(senderNumber)) {
					
						recipientsSB.append(fieldValue).append(",");
					} else if (fieldValue.equals("withheld")) {
					
						uMessage.setSender("withheld");
					}
				}
				
				recipientsSB.append(myPhoneNumber);
			}
			
			uMessage.setRecipients(recipientsSB.toString());
		} else {		
			
			StringBuffer recipientsSB = new StringBuffer();
			
			JSONArray receipientsJArray = messageJObject.getJSONArray("Op"); // "Op" is the recipient of the call			
			
			final int numberOfRecipients = receipientsJArray.length();	
			
			int position;
			
			for (position = 0; position < numberOfRecipients; position++) {
				
				String currentRecipientNumber = receipientsJArray.getString(position);		
				// Outgoing: the first two characters of each Op entry are dropped, so "ab5551234"
				// becomes "5551234", and the entries are joined with commas. An empty Op gives the
				// own number, and a missing Op throws.
				currentRecipientNumber = currentRecipientNumber.substring(2, currentRecipientNumber.length());	
				
				recipientsSB.append(currentRecipientNumber).append(',');
			}			
			
			if (position > 0) {
				
				recipientsSB.deleteCharAt(recipientsSB.length() - 1);
			}
			
			if (position == 0) {
				
				recipientsSB.append(myPhoneNumber);
			}
			
			uMessage.setRecipients(recipientsSB.toString());
		}
		
		Log.i(TAG,"setVoiceSpecificFieldsFromJSON() Voice transcription is: "+ voiceJObject.optString("SimpleTranscriptionText", ""));
				
		uMessage.setText(voiceJObject, "SimpleTranscriptionText");		
	}	
	
	/**
	 * Sets the call log specific fields in the c pm message from the json.
	 * 
	 * @param uMessage the c pm message to be copied to
	 * @param messageJObject the message json object to be copied from
	 * @throws JSONException the jSON exception
	 */
	private static void setCallLogSpecificFieldsFromJSON(IUMessage uMessage, JSONObject messageJObject) throws JSONException {
		JSONObject callJObject = messageJObject.getJSONObject("Call");
		
		uMessage.setSender(callJObject, "CallerNumber");
		final boolean incomingCall = messageJObject.getString("Direction").equals("IN");		
		final String callDisposition = callJObject.getString("CallDisposition");
		
		final String myPnoneNumber = PlatformUtils.getMyPhoneNumber();
		
		if (incomingCall) {
	        if (callDisposition.equals("ANSWERED") || callDisposition.equals("REJECTED")) {
	        	uMessage.setSubType(IUMessage.MESSAGE_SUBTYPE_RECEIVED);
	        } else {
	        	uMessage.setSubType(IUMessage.MESSAGE_SUBTYPE_CALL_MISSED);
	        }	
			
			// Incoming calls take the own number as recipient; outgoing calls take DialedNumber,
			// which defaults to the own number.
			uMessage.setRecipients(myPnoneNumber); // My phone number
		} else {
			
			if (callDisposition.equals("ANSWERED") || callDisposition.equals("LEFT_MESSAGE")) {
				uMessage.setSubType(IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED);
			} else
			{
				uMessage.setSubType(IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED);				
			}
			
			uMessage.setRecipients(callJObject.optString("DialedNumber", myPnoneNumber));
		}
		
		((UCallLogMessage)uMessage).setCallDuration(Integer.parseInt(callJObject.optString("CallDuration", "0")));
		
		// Call logs carry no text. The duration was parsed just above from CallDuration with a
		// default of "0", and a non-numeric value throws NumberFormatException.
		uMessage.setText("");
	}
	
	/**
	 * Sets the sms specific fields in the c pm message from the json.
	 * 
	 * @param uMessage the c pm message
	 * @param messageJObject the message json object to be copied from
	 * @throws JSONException the jSON exception
	 */
	private static void setSMSSpecificFieldsFromJSON(IUMessage uMessage, JSONObject messageJObject) throws JSONException {
		JSONObject textJObject = messageJObject.getJSONObject("Text");
		
		uMessage.setSender(textJObject);
		uMessage.setRecipients(textJObject);
		uMessage.setText(textJObject, "TextPayload");		
	}
	
	/**
	 * Sets the mms specific fields in the c pm message from the json.
	 * 
	 * @param uMessage the c pm message to be copied to
	 * @param messageJObject the message json object to be copied from
	 * @throws JSONException the jSON exception
	 */
	@SuppressWarnings("static-access")
	private static void setMMSSpecificFieldsFromJSON(IUMessage uMessage, JSONObject messageJObject) throws JSONException {
		
		Log.i(TAG, "JSON : " + messageJObject.toString());
		
		JSONObject mmsJObject = messageJObject.getJSONObject("MMS");
		// Subject is required, and a missing key throws. The text stays empty here and is filled
		// after download from a .txt attachment or the voice transcript.
		String subject = mmsJObject.getString(KEY_SUBJECT);
		
		uMessage.setSubject(subject);
		uMessage.setSender(mmsJObject);
		uMessage.setRecipients(mmsJObject);
		uMessage.setText(""); // the text would be inserted when completing the download of the attachment
	}
	
	/**
	 * Adds the given thread id parameter to the changedThreads list.
	 * 
	 * @param changedThreads the changed threads in the current insertion.
	 * @param updatedThread the thread is that was inserted/synced
	 */
	private static void addThreadToSync(List<Long> changedThreads, long updatedThread) {
		// Ignores -1 and a null list, and keeps the list free of duplicates; contains boxes the
		// long, so it compares by value.
		if (updatedThread > -1) {
			
			if (changedThreads != null) {
				
				final Long val = updatedThread;
				
				if (!changedThreads.contains(updatedThread)) {
					
					changedThreads.add(val);
				}
			}
		}
	}
	
	/**
	 * Gets the new mms message attachments by the given MMS message JSON Object.
	 * For any given attachment, the content is fetched from meta-switch and stored
	 * in the Encore uinbox DB.
	 * 
	 * @param currentNewMessageJObject the new message object cotaining the file to be fetched from METASWITCH
	 * @param mmsMessageApplicatioID the application id of the new inserted message
	 * @param mBox the MBox DB
	 * @throws JSONException the jSON exception
	 * @throws UInboxException
	 */
	private static void getNewMMSMessageAttachments(final JSONObject currentNewMessageJObject, 
			final long mmsMessageApplicatioID, final MBox mBox, final String subjectFromJSON) throws JSONException, UInboxException {
	
		// Without MMSContent nothing is downloaded, and the message keeps its type and its empty
		// text.
		JSONArray mmsContentJArray = currentNewMessageJObject.getJSONObject("MMS").optJSONArray("MMSContent");

		if (mmsContentJArray == null) {
			
			Log.e(TAG, "getNewMMSMessageAttachments(). MMSContent does not exists, exit function.");
			
			return;
		}
		
		String backendID = currentNewMessageJObject.getString("Id");
		
		String attachmentMimeType;
		String attachmentFileName;
		
		// Voicemail is tested first, and voice text only when that fails. Both need a Voicemail or
		// forwarded subject, at most three parts and the matching audio name.
		boolean isVoiceMailMMS = isVoicemailMMS(subjectFromJSON, mmsContentJArray);
		
		boolean isVoiceTextMMS = false;
		
		if (!isVoiceMailMMS) {
		
			isVoiceTextMMS = isVoiceTextMMS(subjectFromJSON, mmsContentJArray);
		}

		final int numberOfAttachments = mmsContentJArray.length();
		String[] attachmentsName = null;
		if (numberOfAttachments <= 3)
			attachmentsName = new String[numberOfAttachments];
		
		for (int position = 0; position < numberOfAttachments; position++) {
			
			if ((MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsSignOut", false))) {
				Log.e(TAG, "getNewMSSMessageAttachments(), Error, user is LOGGED OUT");
				return;
			}
			
			JSONObject currentAttachment = mmsContentJArray.getJSONObject(position);
			
			attachmentFileName = currentAttachment.optString("Name", "unknownFileNameFromServer");
			
			if (attachmentsName != null && position < attachmentsName.length)
				attachmentsName[position] = attachmentFileName;
			
			attachmentMimeType = currentAttachment.getString("ContentType");
			// Parameters after ';' are dropped and the type is lowercased, so "Text/Plain;
			// charset=utf-8" becomes "text/plain".
			final int semiColonIndex = attachmentMimeType.indexOf(";");
			if (semiColonIndex > -1) {
				attachmentMimeType = attachmentMimeType.substring(0, attachmentMimeType.indexOf(";"));
			}
			attachmentMimeType = attachmentMimeType.toLowerCase();
			
			// The SMIL parts of voice MMS are not stored.
			if ((isVoiceMailMMS || isVoiceTextMMS) && attachmentMimeType.equals(VM_VT_MMS_SMIL_ATTACHMENT_MIMETYPE)) {
				
				continue;
			}
			
			final MetaSwitchSettings metaSwitchSettings = MetaSwitchSettings.INSTANCE;
			
			StringBuffer urlPostfix = new StringBuffer();
			
			// messagepart is the index in the full MMSContent array, skipped parts included, so it
			// matches the server's numbering of parts.
			urlPostfix.append('/')
	         		.append("line/mmscontent?")
	         		.append("id=")
	         			.append(backendID)
	         			.append("&")
	         			.append("messagepart=")
	         					.append(position)
	         					.append("&")
	         					.append("markAsRead=false");

			InputStream attachmentInputStream;
			
			try {
				
				attachmentInputStream = HttpController.INSTANCE.handleBinaryGet(metaSwitchSettings.getMetaSwitchURIFromSettings()
						+ "session", urlPostfix.toString());
					
				if (attachmentInputStream == null)
				{
					Log.e(TAG, "getNewMSSMessageAttachments binary attachment stream received from MS is null");
					throw new UInboxException("getNewMSSMessageAttachments binary attachment stream received from MS is null");
				}
				
				
				//the text of vm and vt mms is saved in the text column of the message
				if((isVoiceMailMMS && attachmentFileName.equals(VM_MMS_TEXT_ATTACHMENT_NAME)) || (isVoiceTextMMS && attachmentFileName.equals(VT_MMS_TEXT_ATTACHMENT_NAME))){
					String transcription = MmsUtils.convertStreamToString(attachmentInputStream);
					mBox.updateMessageText(mmsMessageApplicatioID, transcription);					
				}else{

				Log.i(TAG, "getNewMSSMessageAttachments. urlPostfix=" + urlPostfix);
				Log.i(TAG, "getNewMSSMessageAttachments. calling createAttachment: attachmentInputStream=" + attachmentInputStream + " attachmentMimeType = " + attachmentMimeType + " attachmentFileName=" + attachmentFileName);
				// Every other part is stored from the stream with attachment type value 901 under
				// its server Name.
				final long attachmentApplicationID = mBox.createAttachment(attachmentInputStream,					
						mmsMessageApplicatioID, -1, attachmentMimeType,
						901, attachmentFileName);
				
				if (attachmentApplicationID > 0)
				{
					Log.i(TAG, "getNewMSSMessageAttachments new MMS attachment was received from Meta-Switch for MMS with ID: " + mmsMessageApplicatioID + ". Its application ID is: " + attachmentApplicationID);
				} else
				{
					Log.e(TAG, "getNewMSSMessageAttachments Error in createAttachment");
					throw new UInboxException("getNewMSSMessageAttachments Error in createAttachment");
				}
			
			}
			} catch (Exception ex) {

				// Any failure aborts the remaining parts and skips the type and text updates
				// below; the caller logs it and returns -1.
				Log.e(TAG, ex);
				throw new UInboxException("getNewMSSMessageAttachments Error in createAttachment");
			}

		}
		
		
		// The MMS row is retyped as VOICE_MESSAGE or VOICE_TEXT; a failed retype is only logged.
		if (isVoiceMailMMS)	{
			try {					
				
				mBox.updateMessageType(mmsMessageApplicatioID, IUMessage.MESSAGE_TYPE_VOICE_MESSAGE);
				
			} catch (UInboxException e) {
				
	    		Log.e(TAG, e);
	    	}
		} else if (isVoiceTextMMS) {
			
			try {					
				
				mBox.updateMessageType(mmsMessageApplicatioID, IUMessage.MESSAGE_TYPE_VOICE_TEXT);												    	
				
			} catch (UInboxException e) {
	    		Log.e(TAG, e);
	    	}			
		}
		
		 // An ordinary MMS takes its text from its first .txt attachment.
		 if(!isVoiceMailMMS && !isVoiceTextMMS){
			 updateTextForMms(mmsMessageApplicatioID, mBox, subjectFromJSON);
		 }
	}



	/**
	 * checks if it is a VM MMS or a forwarded VM MMS
	 * 
	 * @param subjectFromJSON
	 * @param mmsContentJArray
	 * @throws JSONException
	 */
	private static boolean isVoicemailMMS(String subjectFromJSON,
			JSONArray mmsContentJArray) throws JSONException {
		// Voicemail and voice text both use the subject Voicemail, so only the audio attachment
		// name separates them.
		return isVoiceMMS(subjectFromJSON, mmsContentJArray, VM_MMS_SUBJECT, VM_MMS_VOICE_ATTACHMENT_NAME, VM_MMS_TEXT_ATTACHMENT_NAME);
	}
	
	private static boolean isVoiceTextMMS(String subjectFromJSON,
			JSONArray mmsContentJArray) throws JSONException {
		
		return isVoiceMMS(subjectFromJSON, mmsContentJArray, VT_MMS_SUBJECT, VT_MMS_VOICE_ATTACHMENT_NAME, VT_MMS_TEXT_ATTACHMENT_NAME);
	}
	
	/**
	 * Checks if the subject is the subject of a voice message sent as MMS or of its forward.
	 *
	 * @param subject the subject to check
	 * @return true, if it is a voice message subject
	 */
	public static boolean isVoiceMessageToMMSSubject(final String subject){
		
		boolean result = false;
				
		// Matches exactly Voicemail or FW: Voicemail; unlike isVoiceMMS, no other forwarded
		// subject qualifies.
		if(subject != null && (subject.equals(VM_MMS_SUBJECT)||subject.equals(VT_FW_PREFIX + VM_MMS_SUBJECT))){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Checks if MMS is VOICE or not.
	 * 
	 * @param subjectFromJSON
	 * @param mmsContentJArray
	 * @param voiceSubject
	 * @param voiceAttachment
	 * @param voiceText
	 * @return true, if is voice mms
	 * @throws JSONException
	 */
	private static boolean isVoiceMMS(String subjectFromJSON,
			JSONArray mmsContentJArray, String voiceSubject,
			String voiceAttachment, String voiceText) throws JSONException {
		
		boolean isVoiceAttachment = false;
		
		int numberOfAttachments = mmsContentJArray.length();

		// forwardedSubject is built from the received subject, not from voiceSubject, so it equals
		// the subject only when the subject already starts with FW:. Example: "FW: Hello" passes
		// the subject test, while "Hello" fails unless it equals voiceSubject.
		StringBuilder forwardedSubject = new StringBuilder();
		forwardedSubject.append(subjectFromJSON);
		if (!subjectFromJSON.startsWith(VT_FW_PREFIX)) {
			forwardedSubject.insert(0, VT_FW_PREFIX);
		}

		// More than three parts is never a voice MMS; otherwise, any part whose Name equals
		// voiceAttachment decides it.
		if ((!(subjectFromJSON.equals(voiceSubject) || subjectFromJSON.equals(forwardedSubject.toString())))
				|| (numberOfAttachments > 3)) {
			
			return isVoiceAttachment;
		}
		
		isVoiceAttachment = false;
		
		for (int position = 0; position < numberOfAttachments; position++){
			
			String fileName = mmsContentJArray.getJSONObject(position).optString("Name", "unknownFileNameFromServer");	
			if(fileName.equals(voiceAttachment)){
				isVoiceAttachment = true;
				break;
			}
			
		}
		
		return isVoiceAttachment;
	}

	
	/**
	 * The first attachment URL ending in .txt supplies the text, with a subject containing wrote:
	 * put in front of it. No such attachment leaves the text unchanged.
	 */
	private static void updateTextForMms(long msgId, MBox mBox, String subject) throws UInboxException{
		try {
			final ArrayList<String> allAttachments = mBox.getAllAttachmentUrls(msgId);

			for(final String attachmentUrl : allAttachments){
				if (attachmentUrl.endsWith(".txt")){
					String firstText = MessageManager.getPlainTextAttachment(attachmentUrl);
					if(!TextUtils.isEmpty(subject) && subject.contains("wrote:")){
						firstText = subject + " " +firstText;
					}
					mBox.updateMessageText(msgId, firstText);
					break;
				}
			}
		} catch (UInboxException e) {
			Log.e(TAG, e);
    		throw new UInboxException("updateTextForMms Error");
		}

	}
	
	/**
	 * Sets if is sync is on.
	 * 
	 * @param isSyncOn
	 *            the sets the flag for if the sync is on and by this make the
	 *            deposit sync when the sync flag is one
	 */
	public static void setIsSyncIsOn(final boolean isSyncOn) {
		isSyncIsOn = isSyncOn;
	}	
	
	/**
	 * Gets the messages block from meta switch.
	 *
	 * @param cursor the cursor marking the start of the request
	 * @return the messages block from meta switch
	 */
	public static String getMessagesBlockFromMetaSwitch(final String cursor) {
		String s = null;
		
		try {
			MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
			
			final StringBuffer syncURLPostfixSB = new StringBuffer();

			syncURLPostfixSB.append('/')
	                		.append("line/data.js?data=")
	                			.append("SubscriberMessageBlock");
			
			final StringBuffer countAndcursorSB = new StringBuffer();
			
			// Requests at most 100 messages per block.
			countAndcursorSB.append("?count=" + 100);
			
			if (!TextUtils.isEmpty(cursor)) {
				countAndcursorSB.append("&cursor=").append(URLEncoder.encode(cursor, "UTF-8"));				
			}

			// The query text, including its leading '?', is encoded as a whole after the cursor
			// was encoded on its own, so "?count=100" becomes "%3Fcount%3D100".
			final String encodedPostfix = URLEncoder.encode(countAndcursorSB.toString(),"UTF-8");			
			syncURLPostfixSB.append(encodedPostfix);
			
			final String syncURLPostfix = syncURLPostfixSB.toString();
			
	        final String metaSwitchURI = settings.getMetaSwitchURIFromSettings() + "session";
	        
	        Log.v(TAG, "metaSwitchURI=" + metaSwitchURI);
	        Log.v(TAG, "syncURLPostfix=" + syncURLPostfix);
					
			// The URI is read from settings again for the request. Any exception returns null,
			// which deleteAllMessagesFromServer treats as a failure.
			s = HttpController.INSTANCE.handleGet(
					settings
					.getMetaSwitchURIFromSettings()
					+ "session", syncURLPostfix, null);			

		} catch (Exception ex) {
			
			Log.e(TAG, "getMessagesBlockFromMetaSwitch error", ex);
		} 
		
		return s;
	}
	
	/**
	 * Sync partial loaded messages block.
	 *
	 * @return true, if successful
	 */
	public static boolean syncPartialLoadedMessagesBlock() {
		
		try {
			boolean result = true;
			
			// No partial messages, or none still needing download, returns true.
			final IUMessage[] hiddenMessages = MBox.getInstance().getAllPartialLoadedMessages();
			
			if((hiddenMessages == null) || (hiddenMessages.length == 0)){
				Log.d(TAG,"syncPartialLoadedMessagesBlock() there are no hidden messages to download");
				
			} else {
				
				ArrayList<String> hiddenMessageIDs = new ArrayList<String>();
				
				for (int i = 0; i < hiddenMessages.length; i++) {
					
					// A partial message whose backend id already has a complete copy is deleted
					// and skipped. The rest are collected once each, as prefix plus index.
					if (isMessageNeedToBeDownloaded(hiddenMessages[i])) {
						
						final String id = hiddenMessages[i].getBackendIDPrefix() + hiddenMessages[i].getBackendIDIndex();
						
						if (!hiddenMessageIDs.contains(id)) {
						
							hiddenMessageIDs.add(id);	
						}						
					}
				}
				
				if (hiddenMessageIDs.isEmpty()) {
					
					Log.d(TAG,"syncPartialLoadedMessagesBlock. " +
							"all hidden messages already exists, there is nothing to download");
				} else {
					
					boolean isInitialSyncCompleted = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsInitialSyncDownloadMswCompleted", false);
					// Downloaded as an initial sync while the initial sync has not completed,
					// which suppresses voice message notifications.
					result = MetaswitchUtils.getNewMessagesForSync(hiddenMessageIDs, !isInitialSyncCompleted);
				}
				
			}
			
			return result;
			
		} catch(Exception ex){
			// Any exception returns false.
			Log.e(TAG, "syncPartialLoadedMessagesBlock. an error has occurred in syncPartialLoadedMessagesBlock", ex); 
		}
		
		return false;
	}
	
	/**
	 * Checks if is message need to be downloaded.
	 *
	 * @param hiddenMessage the hidden message
	 * @return true, if is message need to be downloaded
	 */
	private static boolean isMessageNeedToBeDownloaded(IUMessage hiddenMessage) {
		
		Log.i(TAG, "isMessageNeedToBeDownloaded: hiddenMessage: " + hiddenMessage);

		if (MBox.getInstance().
				hasNonHiddenMessagesByBackendId(
						hiddenMessage.getBackendIDPrefix(),
						hiddenMessage.getBackendIDIndex())) {
			
			Log.i(TAG, "isMessageNeedToBeDownloaded: Backend-id already exists.");
			// The current time is passed to deleteMessages as the cutoff for the hidden message's
			// id. A delete failure is logged, and the message is still reported as not needing
			// download.
			final long cretedBefore = System.currentTimeMillis();
			try {
				Log.i(TAG, "isMessageNeedToBeDownloaded: deleting hidden message");
				MBox.getInstance().deleteMessages(new long[]{hiddenMessage.getId()}, cretedBefore);
			} catch (UInboxException e) {
				Log.e(TAG, "isMessageNeedToBeDownloaded: error while deleting hidden message", e);
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends a delete request messages to meta-switch.
	 *
	 * @param deletedMessagesBackendIds the string buffer representer of the array of the message ids to be deleted
	 * @return true, if successful
	 */
	public static boolean sendDeleteRequest(final StringBuilder deletedMessagesBackendIds) throws EncoreHTTPRequestHandlerException, JSONException {
		boolean isSucceeded = false;
		
		MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
		
		// The caller's buffer must already hold a JSON array text of quoted ids, because it is
		// sent as is.
		MultipartEntity requestEntity = HTTPRequestHandler.buildMultiPartEntity("SubscriberMessageAction?action=Delete", deletedMessagesBackendIds.toString());
		
		// Storing the deleted ids before sending the delete request. 
		CpmUtils.storeDeletedMessagesBeforeDeleteFromMS(deletedMessagesBackendIds);
		
		// The URL is the configured URI plus "session", with /line/data.js? as the suffix.
		final String mssSyncURLPrefix = settings
				.getMetaSwitchURIFromSettings();

		final String mssSyncURLSuffix = "session";
		Log.v(TAG,
				"@@@ sendDeleteRequest() SENDING REQUEST TO : "
						+ mssSyncURLPrefix + mssSyncURLSuffix
			+ " Delete rquest @@@");

		String [] responseContent = HttpController.INSTANCE.handlePost(mssSyncURLPrefix
				+ mssSyncURLSuffix,
				"/line/data.js?", requestEntity, null, false);

		if (responseContent != null && responseContent[1] != null) {

			// A 400 whose first updateErrors type mentions unknown or noSuchObject counts as
			// success, since those ids are already gone; other 400s and any non-200 status give
			// false. An unparsable 400 body throws JSONException to the caller.
			if (responseContent[1].equals(String.valueOf(HttpStatus.SC_BAD_REQUEST))) {
				Log.i(TAG, "@@@ sendDeleteRequest(). Delete response is SC_BAD_REQUEST");
				
				final JSONObject mainobj = new JSONObject(responseContent[0]);
				final JSONArray errorArray = mainobj.getJSONArray("data").getJSONObject(0).getJSONArray("updateErrors");
				
		        final JSONObject errorObject = errorArray.getJSONObject(0);
			   
		        final String resultDetail = errorObject.getString("type");
		        
		        if(resultDetail.contains("unknown") || resultDetail.contains("noSuchObject") ) {
		        	
		        	Log.v(TAG, "@@@ sendDeleteRequest(). UID does not exist on MS - delete from local");
		        	isSucceeded = true;
		        }
			} else if (!responseContent[1].equals(String.valueOf(HttpStatus.SC_OK))) {
		        	
			       Log.i(TAG, "@@@ sendDeleteRequest(). Delete response is :" + responseContent[1]);
			} else {
    		
				Log.i(TAG, "@@@ sendDeleteRequest(). Delete response is SC_OK");		
				isSucceeded = true;
			}
		} else {
			
			Log.e(TAG, "@@@ sendDeleteRequest()", "An empty response has been received from MetaSwitch - message(s) not deleted.");
		}
		
		return isSucceeded;
	}
	
	/**
	 * Delete all messages from server.
	 *
	 * @return true, if successful
	 */
	public static boolean deleteAllMessagesFromServer() {
		
		boolean isSucceeded = false;
		
		Log.i(TAG, "deleteAllMessagesFromServer(), DELETE ALL Messages from Meta-Switch Started");		
		
		MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
				
		try {					
				
			String receivedSyncCursor = null;
						
			// Each pass resumes from the lastdeletecursor setting, which is empty on the first
			// run. It fetches a block, saves its State as syncState, deletes the block's messages
			// and saves the next cursor, looping until the cursor is empty. Because the cursor is
			// saved after each block, a run that stops early resumes from the next block.
			do {
				
				if (settings.getBooleanFromSettings("IsSignOut", false)) {
					
					// Sign-out stops the loop with false.
					return isSucceeded;
				}				
				
				receivedSyncCursor = settings.getStringFromSettings("lastdeletecursor", "");
				
				Log.v(TAG,"deleteAllMessagesFromServer. receivedSyncCursor="+ receivedSyncCursor);
																						
				final String contentResponse = getMessagesBlockFromMetaSwitch(receivedSyncCursor);

				Log.v(TAG, "deleteAllMessagesFromServer. Recieved messages block from metaswitch");
			
				if (contentResponse == null) {
					
					Log.v(TAG, "deleteAllMessagesFromServer. contentResponse returned null");
					
					return isSucceeded;
				}
				Log.v(TAG, "deleteAllMessagesFromServer. contentResponse = "+ contentResponse);
				
	            JSONObject dataJObject = new JSONObject(contentResponse).getJSONArray("data").getJSONObject(0).getJSONObject("data");

	            String receivedSyncState = dataJObject.getString("State");
	            
	            Log.i(TAG, "deleteAllMessagesFromServer. Received sync state: " + receivedSyncState);
	            
	            settings.saveInSettings("syncState", receivedSyncState, false);
	            
	            receivedSyncCursor = dataJObject.getString("Cursor");

	            Log.i(TAG, "deleteAllMessagesFromServer. Received sync cursor: " + receivedSyncCursor);
	            
	            try {
	            	JSONArray messagesJArray = dataJObject.getJSONArray("Messages");
	            	
	                final int numberOfMessages = messagesJArray.length();
	    
	            	Log.i(TAG, "deleteAllMessagesFromServer. Number of received messages in block: " + numberOfMessages + " messages.");
	        	
	            	// A block that cannot be deleted ends with false. Its cursor is not saved, so
	            	// a later run retries that block.
	            	if (!deleteMessagesBlock(messagesJArray)) {
	            		
	            		// Message block couldn't be deleted from metaswitch.
		            	Log.e(TAG,"deleteAllMessagesFromServer. Error occured while deleting all messages");
		            	
	            		return isSucceeded;
	            	}
	            	
	            } catch (JSONException e) {
	            	
	            	Log.i(TAG, "deleteAllMessagesFromServer No messages in this mailbox");
	            	
	            	// A block without Messages ends the loop as success, without saving its
	            	// cursor.
	            	return true;
	            }
				
            	settings.saveInSettings("lastdeletecursor", receivedSyncCursor, false);
            
				settings.finish();
				
			} while (!TextUtils.isEmpty(receivedSyncCursor));
			
			isSucceeded = true; // the entire loop is completed.
			
		} catch (Exception ex){
			
			Log.e(TAG, ex);
			return isSucceeded;
		} finally{
		
			settings.finish();	
		}
		
		Log.i(TAG, "deleteAllMessagesFromServer, DELETE ALL Messages from Meta-Switch ended");		
		
		return isSucceeded;
	}
	
	/**
	 * Delete messages block.
	 *
	 * @param messagesJArray the j array of the messages data to be deleted
	 * @return true, if successful
	 */
	private static boolean deleteMessagesBlock(final JSONArray messagesJArray) {
		try{
			
			final int numberOfMessages = messagesJArray.length(); 
			
	        Log.i(TAG, "deleteMessagesBlock. Current chunk's number of messages is: " + numberOfMessages);
		            
			// Collects each Id in order; sign-out returns false before any request is sent.
			final ArrayList<String> newMessageIDs = new ArrayList<String>();
	                    
			for(int messagePosition = 0; messagePosition < numberOfMessages; messagePosition++){
	        	
				if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsSignOut", false)) {
					
					return false;
				}
				
				JSONObject messageJObject = messagesJArray.getJSONObject(messagePosition);
				
				final String messageBackendID = messageJObject.getString("Id");
				
				newMessageIDs.add(messageBackendID);			    		           
		    }
		    	
			String [] messagesBackEndIds = new String[newMessageIDs.size()];
			messagesBackEndIds = newMessageIDs.toArray(messagesBackEndIds);	
			
		    // Only after the server delete succeeds is the unreconciled table updated for these
		    // ids, converted with Utils.convertToLong. A failure there is logged, and true is
		    // still returned.
		    if (deleteMessagesFromServer(messagesBackEndIds)) {
		    	
		    	try {
						MBox.getInstance().getUnReconciledMsgsDB().updateMessagesByBackendIds(Utils.convertToLong(messagesBackEndIds));
					
				} catch (UInboxException e) {
					
					Log.e(TAG, e);
				}
		    	
		    	return true;
		    }
		} catch (Exception ex) {

			Log.e(TAG, "deleteMessagesBlock. an error has occurred in deleteMessagesBlock", ex);
		}
		
		return false;
		
	}
	
	/**
	 * Send all delete message requests to meta-switch server.
	 *
	 * @param messagesBackEndIds the back end ids of the messages to be deleted
	 * @return true, if successful
	 */
	public static boolean deleteMessagesFromServer(final String[] messagesBackEndIds) {
		
		boolean isSucceeded = false;
		
		final MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;

		try {
			final StringBuilder requestContentStringBuffer = new StringBuilder();
			requestContentStringBuffer.append('[');
			
			int numberOfMessagesAdded = 0;

			// Null ids are skipped, and each other id is quoted and followed by a comma, so ["A",
			// null, "B"] becomes ["A","B"].
			for (String backEndId : messagesBackEndIds) {

				if (backEndId != null) {
					
					requestContentStringBuffer.append('"');
					requestContentStringBuffer.append(backEndId);
					requestContentStringBuffer.append('"');
					requestContentStringBuffer.append(',');
					numberOfMessagesAdded++;
				}
			}

			// Replacing last char, that is also a comma, with the closing array characters.
			requestContentStringBuffer.setCharAt(
					requestContentStringBuffer.length() - 1, ']');

			// No messages were added to the array.
			if (numberOfMessagesAdded == 0) {

				// With no ids, the lone '[' was just overwritten by ']', but nothing is sent and
				// the call counts as success.
				return true; // Nothing was deleted.
			}

			Log.i(TAG,"@@@ deleteMessagesFromServer(). Delete from server the following " + requestContentStringBuffer.toString());
			
			MultipartEntity requestEntity = HTTPRequestHandler.buildMultiPartEntity("SubscriberMessageAction?action=Delete", requestContentStringBuffer.toString());

			final String mssSyncURLPrefix = settings
					.getMetaSwitchURIFromSettings();

			final String mssSyncURLSuffix = "session";
			Log.v(TAG,
					"@@@ deleteMessagesFromServer() SENDING REQUEST TO : "
							+ mssSyncURLPrefix
							+ mssSyncURLSuffix
							+ " Delete request ");

			String[] responseContent = HttpController.INSTANCE.handlePost(
					mssSyncURLPrefix + mssSyncURLSuffix,
					"/line/data.js?", requestEntity, null, false);

			if (responseContent != null && responseContent[1] != null) {
					
				
				// Same 400 rule as sendDeleteRequest, but here a parse failure is caught below and
				// gives false.
				if (responseContent[1].equals(String
						.valueOf(HttpStatus.SC_BAD_REQUEST))) {				
					
					final JSONObject mainobj = new JSONObject(responseContent[0]);
					final JSONArray errorArray = mainobj.getJSONArray(
							"data")
							.getJSONObject(0)
							.getJSONArray("updateErrors");

					final JSONObject errorObject = errorArray.getJSONObject(0);

					final String resultDetail = errorObject
							.getString("type");
				
					if(resultDetail.contains("unknown") || resultDetail.contains("noSuchObject") ) {
					
						Log.v(TAG,"@@@ deleteMessagesFromServer(). UID does not exist on MS - delete from local");
						isSucceeded = true;
					}
										
				}
				else if(responseContent[1].equals(String
						.valueOf(HttpStatus.SC_OK))){					
					
					Log.v(TAG,
							"@@@ deleteMessagesFromServer(). Delete response is SC_OK");					
					
					
					isSucceeded = true;					
				}
				else {
					Log.v(TAG,
							"@@@ deleteMessagesFromServer(). Delete response is "+ responseContent[1]);					
				}
			} else {
				Log.e(TAG, "@@@ deleteMessagesFromServer())", "An empty response has been received from MetaSwitch - message(s) not deleted.");
			}
			
		} catch (final Exception t) {
			
			Log.e(TAG, "@@@ deleteMessagesFromServer()", t);
		} 
			
		return isSucceeded;
	}
	
	/**
	 * Clear the Message waiting indicator
	 */
	public static int clearMWI() {
		// Sends {"Device":[{"PhoneNumber":own number,"MWIState":"Off"}]} under the SubscriberMWI
		// tag and returns the reply's status code. A missing reply or status, or an exception,
		// leaves the 200 default.
		int retVal = HttpStatus.SC_OK;
		try {
			
		    final JSONObject obj = new JSONObject();

		    final JSONArray devicesObj = new JSONArray(); 
		    
		    final JSONObject deviceObj = new JSONObject();
		    
		    final String myPhoneNumber = PlatformUtils.getMyPhoneNumber(); 
		    
		    deviceObj.put("PhoneNumber", myPhoneNumber);		    
		    deviceObj.put("MWIState", "Off");  
		    
		    devicesObj.put(deviceObj);
		     
		    obj.put("Device", devicesObj);		    
		    
			final MultipartEntity requestEntity = HTTPRequestHandler
					.buildMultiPartEntity("SubscriberMWI", obj.toString());
			
			final String[] responseContent = HttpController.INSTANCE.handlePost(
					MetaSwitchSettings.INSTANCE
					.getMetaSwitchURIFromSettings() + "session",
					"/line/data.js", requestEntity, null, false);
			
			if(responseContent!=null && responseContent[1] != null)
				retVal = Integer.valueOf(responseContent[1]);
			
			Log.i(TAG,obj.toString());
		
		} catch (Exception th) {
			Log.e(TAG, th);
		}
		
		return retVal;
	}
	
	/**
	 * Reads the sync state from the response and iterates over system
	 * deletions, marking them as system deletion messages.
	 * 
	 * @param jsonReader
	 *            the reader of the sync response
	 * @return the received sync state
	 */
	private static String saveNewSyncStateAndHandleSystemDeletion(JsonReader jsonReader) {
		String value = null;
		
		try {
			// Walks the document depth-first: objects and arrays are entered, scalar values
			// skipped and each property name checked. State returns its string at once.
			// systemdeletions opens the array and hands it to markMessagesAsSystemDeletion, which
			// consumes it. Reaching the end without State gives null.
			JsonToken token = jsonReader.peek();
		
			do {

				Log.v(TAG, "saveNewSyncStateAndHandleSystemDeletion token="+token);
				
				if (token == JsonToken.NAME) {				
					String name = null;			
	
					// skip everything until we reach the desired property
					name = jsonReader.nextName();
					
					Log.v(TAG, "saveNewSyncStateAndHandleSystemDeletion name="+name);

					if (name.equals("State")) {
						value = jsonReader.nextString();						
						return value; // got what we came for, stop
					}
					
					if (name.equals("systemdeletions")) {
						jsonReader.beginArray();
						markMessagesAsSystemDeletion(jsonReader);
					}				

				} else if (token == JsonToken.BEGIN_ARRAY) {
					jsonReader.beginArray();
				} else if (token == JsonToken.BEGIN_OBJECT) {
					jsonReader.beginObject();
				} else if (token == JsonToken.END_OBJECT) {
					jsonReader.endObject();
				} else if (token == JsonToken.END_ARRAY) {
					jsonReader.endArray();
				} else {
					jsonReader.skipValue();				
				}
				
				token = jsonReader.peek();
			} while (token != JsonToken.END_DOCUMENT); // no state value, stop
		
		} catch (IOException e) {
			// Read errors give null, and a JSONException from the deletion handling also leaves
			// the value null.
			Log.e(TAG, "IOException in saveNewSyncStateAndHandleSystemDeletion ", e);
			value = null;
		} catch (JSONException e){
			Log.e(TAG, "JSONException in saveNewSyncStateAndHandleSystemDeletion ", e);
		} 
			
		return value;
	}	
	
	private static boolean moveToArray(JsonReader jsonReader, String arrayName) throws IOException {
		try {
			// Same depth-first walk as the state reader. On the named property it opens the array
			// and returns true, with the reader at its first element. The end of the document
			// gives false, and an IOException is logged and also gives false.
			JsonToken token = jsonReader.peek();
			
			do {

				Log.v(TAG, "moveToArray token="+token);
				
				
				if (token == JsonToken.NAME) {				
					String name = null;			

					// skip everything until we reach the desired property
					name = jsonReader.nextName();
					
					Log.v(TAG, "moveToArray property name=" + name);

					if (name.equals(arrayName)) {
						jsonReader.beginArray();
						return true;
					}

				} else if(token == JsonToken.BEGIN_ARRAY)
				{
					jsonReader.beginArray();
				} else if(token == JsonToken.END_ARRAY)
				{
					jsonReader.endArray();					
				}else if(token == JsonToken.BEGIN_OBJECT)
				{
					jsonReader.beginObject();
				} else if(token == JsonToken.END_OBJECT)
				{
					jsonReader.endObject();					
				} else {
					jsonReader.skipValue();
				}
				
				token = jsonReader.peek();
				if (token == JsonToken.END_DOCUMENT) {
					break; // no such array, stop
				}
			} while (true);
			
			return false;
		
		} catch (IOException e) {
			Log.e(TAG, "IOException in moveToArray ", e);
		} 
		
		return false;
	}	
	
	private static ArrayList<Chunk> readChunksArray(JsonReader reader) throws IOException {
		ArrayList<Chunk> chunks = new ArrayList<Chunk>();
	    // Expects the reader to be inside the Chunks array; reads each chunk object, then closes
	    // the array.
	    while (reader.hasNext()) {
	    	chunks.add(readChunk(reader));
	    }
	    reader.endArray();
	    return chunks;
	  }
	
	private static ArrayList<SystemDeletion> readSystemDeletions(JsonReader reader) {
		// Reads Sid/Eid objects until the array ends and closes it. An IOException returns null,
		// which markMessagesAsSystemDeletion treats as no deletions.
		ArrayList<SystemDeletion> systemDeletion = new ArrayList<SystemDeletion>();
		try {
			while (reader.hasNext()) {
			    systemDeletion.add(readSystemDeletion(reader));
			}
			reader.endArray();
		} catch (IOException e) {
			Log.e(TAG, "getSystemDeletionArry: failed to handle the response!", e);
			systemDeletion = null;
		}
		return systemDeletion;
	}
	
	private static SystemDeletion readSystemDeletion(JsonReader reader) throws IOException {
		// A missing Sid or Eid stays an empty string, and other keys are skipped.
		String sid = "";
		String eid = ""; 
	    reader.beginObject();
	    while (reader.hasNext()) {
	      String name = reader.nextName();
	      if (name.equals("Eid")) {
	        eid = reader.nextString();
	      } else if (name.equals("Sid")){
	        sid = reader.nextString();
	      } else {
	        reader.skipValue();
	      }
	    }
	    
	    reader.endObject();
	    Log.v(TAG, "readChunk: sid="+sid+" eid="+eid+" messagesList.size()=");
	    return new SystemDeletion(sid, eid);
	}
	
	private static Chunk readChunk(JsonReader reader) throws IOException {
	    String sid = "";
	    String eid = ""; 
	    // Summaries is optional. Without it the list is empty, which handleReceivedChunk treats as
	    // a chunk with no summaries.
	    ArrayList<UnReconciledMessage> messagesList = new ArrayList<UnReconciledMessage>();
	    reader.beginObject();
	    while (reader.hasNext()) {
	      String name = reader.nextName();
	      if (name.equals("Eid")) {
	        eid = reader.nextString();
	      } else if (name.equals("Sid")){
	        sid = reader.nextString();
	      } else if (name.equals("Summaries")){
	    	// The array is opened here and closed by readSummariesArray.
	    	reader.beginArray();
	        messagesList = readSummariesArray(reader);
	      } else {
	        reader.skipValue();
	      }
	    }
	    
	    reader.endObject();
	    Log.v(TAG, "readChunk: sid="+sid+" eid="+eid+" messagesList.size()="+messagesList.size());
	    return new Chunk(sid, eid, messagesList);
	}
	
	private static ArrayList<UnReconciledMessage> readSummariesArray(JsonReader reader) throws IOException {
		ArrayList<UnReconciledMessage> messages = new ArrayList<UnReconciledMessage>();

		    while (reader.hasNext()) {
		    	messages.add(readMessage(reader));
		    }
		    reader.endArray();
		    return messages;
	  }
	
	private static UnReconciledMessage readMessage(JsonReader reader) throws IOException {
		// Reads Id, Fl, Ty, Hc, Di and UDH, skipping other keys. Missing values keep these
		// defaults, so a summary without Ty gets type -1.
		String backendId = "";
		String hashCode = null;
		int flag = 0;
		int encoreMessageType = -1;
		String direction = null;
		int segmentIndex = 1;
		Long smsRefId = null;
		String udh = null;

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("Id")) {
				backendId = reader.nextString();
			} else if (name.equals("Fl")){
				flag = reader.nextInt();
			} else if (name.equals("Ty")) {
				encoreMessageType = convertCpmMessgaeType(reader.nextString());
			} else if (name.equals("Hc")) {
				hashCode  = reader.nextString();
			} else if (name.equals("Di")) {
				direction  = reader.nextString();
			} else if (name.equals("UDH")) {
				udh = reader.nextString();
			} else {
				reader.skipValue();
			}
	    }
	    
	    reader.endObject();

		// A UDH that yields a segment supplies the segment number and the SMS reference id;
		// otherwise the segment index is 1 and there is no reference id.
		Segment segment = SegmentUtils.getSegmentFromUdh(udh, backendId);
		if (segment != null) {
			
			segmentIndex = Long.valueOf(segment.getSegmentNumber()).intValue();
			smsRefId = segment.getSmsReferenceId();
		}
	    
	    Log.v(TAG, "readMessage: Hc="+hashCode+" Fl="+flag+" encoreMessageType="+encoreMessageType+" Id=" + backendId + " Di="+direction+" segmentIndex="+segmentIndex+" smsRefId="+smsRefId);
	    // The local ids are -1 because a summary has no local row yet; the remaining constructor
	    // arguments are fixed values.
	    return new UnReconciledMessage(hashCode, backendId, -1L, -1L, 2L, direction, 
				encoreMessageType, System.currentTimeMillis(), false, false, flag, segmentIndex, smsRefId);
	}	
	
	/**
	 * One entry of Chunks: its start and end backend ids (Sid, Eid) and its parsed summaries.
	 */
	private static class Chunk {
		public String startId = null;
		public String endId = null;
		public ArrayList<UnReconciledMessage> summariesMessages = null;
		
		public Chunk(String sid, String eid, ArrayList<UnReconciledMessage> messages) {
			startId = sid;
			endId = eid;
			summariesMessages = messages; 
		}
	}
	
	/**
	 * One systemdeletions range: its start and end backend ids from Sid and Eid.
	 */
	private static class SystemDeletion {
		public String startId = null;
		public String endId = null;
		
		public SystemDeletion(String sid, String eid) {
			startId = sid;
			endId = eid; 
		}
	}
	
	private static String calculateMMSHashLocally(UnReconciledMessage jsonMessage) {
		// Returns an empty hash for a missing message or backend id and for any getHashForMMS
		// failure; handleReceivedChunk then stores the summary unmatched.
		String ret = "";
		
		if (jsonMessage != null && !TextUtils.isEmpty(jsonMessage.backendId)) {
			try {
				
				ret = getHashForMMS(jsonMessage);
				
			} catch (UInboxException e) {
				Log.e(TAG,"calculateMMSHashLocally exception in getHeaderForMMS", e);
				ret = "";
			}
		}
		else
		{
			Log.e(TAG,"calculateMMSHashLocally recieve non valid jsonMessage");
		}
		
		return ret;
	}
	
	/**
	 * Gets the MMS hash 
	 * 
	 * @param unreconciledMessage the unreconciled mms message
	 * 
	 * @return the hash string
	 */
	public static String getHashForMMS(UnReconciledMessage unreconciledMessage)
				throws UInboxException {
		Log.i(TAG,"getHashForMMS Called ");
		
		String hash = "";
		// The test_mms_no_header_for_hash setting forces an empty hash without any request.
		if(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("test_mms_no_header_for_hash", false))
		{
			Log.w(TAG,"get MMSmsg id - we are testing MMS no header mode!!!!!!!!!!!");
			return hash;
		}
		else
		{
			String backendId = unreconciledMessage.backendId;
			final MetaSwitchSettings metaSwitchSettings = MetaSwitchSettings.INSTANCE;
			try {
				StringBuffer urlPostfix = new StringBuffer();
	        
				// Fetches this one message with the same SubscriberMessage request used for batch
				// downloads: the id followed by ':'.
				urlPostfix.append('/').append("line/data.js?data=").append("SubscriberMessage?id=");
				
				urlPostfix.append(backendId).append(":");
				
	            Log.i(TAG,
	            		"getHeaderForMMS. Sending get chunk-of-messages.  urlPostfix= "
	            		+ urlPostfix);
	            final String mssSyncURLPrefix = metaSwitchSettings.getMetaSwitchURIFromSettings()
	            		+ "session";
	            
	            Log.v(TAG, "@@@ getHeaderForMMS() SENDING REQUEST TO : " + mssSyncURLPrefix
	            		+ urlPostfix.toString() + " Send SubscriberMessage request - Download a message : " + backendId);
	        
	            String newMessageResponse = HttpController.INSTANCE.handleGet(
						mssSyncURLPrefix, urlPostfix.toString(), null);
				if (newMessageResponse == null) {
					Log.e(TAG, "@@@ getHeaderForMMS. newMessageResponse = null ");
					
					return hash;
				}
				
        	    JSONObject syncResponseJObject;
				JSONArray receivedNewMessagesJArray = null;
        	  
				try {
					syncResponseJObject = new JSONObject(newMessageResponse);
				
		            JSONObject data = syncResponseJObject.getJSONArray("data").getJSONObject(0).optJSONObject("data");
		        
		            if (data != null)
		            {
		            	receivedNewMessagesJArray = data.getJSONArray("Messages");
		            }
		            else
		            {
		            	// An error reply of type unknown or noSuchObject tells CpmUtils that the
		            	// message is gone from the server and returns an empty hash; other error
		            	// types also end with an empty hash.
		            	JSONArray errorArray = syncResponseJObject.getJSONArray("data").getJSONObject(0).getJSONArray("errors");
							
				        JSONObject errorObject = errorArray.getJSONObject(0);
					   
				        String resultDetail = errorObject.getString("type");
					   
				        if(resultDetail.contains("unknown") || resultDetail.contains("noSuchObject")){
				        	Log.v(TAG, "@@@ getHeaderForMMS(). UID does not exist on MS - update unreconcilemsgs table entry with backend id " + backendId);
						   
				        	CpmUtils.handleMessageNotExistsInCloud(backendId);
						   
				        	return hash;
				        }
		            }
	            } catch (JSONException ex) {
					
					Log.e(TAG, "@@@ getHeaderForMMS. JSONException in getChunkNewMessagesForSync", ex);
					return hash;
				}
		            
	            if (receivedNewMessagesJArray == null) {		            	
	            	Log.w(TAG,"getHeaderForMMS recieved no messages");		            	
	            	
	            	return hash;
	            }
	            
	            
	            final MBox mBox = MBox.getInstance();
	            // Only the first returned message is used, and only an MMS is hashed.
	            JSONObject currentNewMessageJObject = receivedNewMessagesJArray.getJSONObject(0);
            
            	String messageType = currentNewMessageJObject.getString("Type");

            	if (messageType.equals("MMS")) {				
            		
					hash = calculateMMSMsgId(currentNewMessageJObject, mBox,
							unreconciledMessage);
            	} 
            	else
            	{
            		Log.e(TAG, "getHeaderForMMS - wrong flow, got none MMS message type:" + messageType);	            		
            	}
	        } catch (Exception ex) {
	        	// Other failures become UInboxException, which calculateMMSHashLocally turns into
	        	// an empty hash.
	        	Log.e(TAG, ex);
	        	throw new UInboxException("Exception in getHeaderForMMS");
	        }			
		}
		
		return hash;
	}
	
	/**
	 * Calculates the hash of the given MMS message from its message id.
	 * 
	 * @param newMMSMessageJObject new MMS message data JSON
	 * @param mBox the MBox DB
	 * @return the hash of the message, or an empty string if it cannot be calculated.
	 */
	private static String calculateMMSMsgId(
			final JSONObject newMMSMessageJObject, final MBox mBox,
			final UnReconciledMessage unreconciledMessage) {
		String hash = "";

		try {
			JSONObject mmsJObject = newMMSMessageJObject.getJSONObject("MMS");
			
			JSONArray mmsContentJArray = newMMSMessageJObject.getJSONObject(
					"MMS").optJSONArray("MMSContent");
			final String backendID = newMMSMessageJObject
					.optString("Id");
		
			// No MMSContent and a From without '@' set the unreconciled row's message_source to 99
			// and return an empty hash.
			if (mmsContentJArray == null && !mmsJObject.optString("From", "").contains("@")) {
				Log.e(TAG,
						"calculateMMSHash(). MMSContent does not exists, exit function.");
				
				final ContentValues values = new ContentValues();
		        values.put("message_source", Integer.valueOf(99));
		        MBox.getInstance().getUnReconciledMsgsDB()
		                .updateUnreconciledMsgByBackendId(backendID, values);
				
				return hash;
			}
		
        	UMmsMessage tempMMSMessage = (UMmsMessage) UMessageFactory.INSTANCE.createMessageFromJason(newMMSMessageJObject, IUMessage.MESSAGE_TYPE_MMS);
			String mmsMessageId = mmsJObject.optString("MessageID", "");
			
			Log.v(TAG,"MMS - MsgId: calculateMMSHash MsW mmsMessageId=" + mmsMessageId);
			
			// Removes one double quote at the start and one at the end, so a quoted id such as
			// "abc" becomes abc.
			mmsMessageId= mmsMessageId.replaceAll("^\"|\"$", "");
			
			Log.v(TAG,"MMS - MsgId: calculateMMSHash. MsW mmsMessageId with no quotation marks=" + mmsMessageId);
			
			if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isMessageIdEncoded", false)) {
				
				mmsMessageId = new String(mmsMessageId.getBytes(), "UTF8");
				
				Log.v(TAG, "MMS - MsgId: calculateMMSHash. MsW decoded mmsMessageId=" + mmsMessageId);
			}
			
			Log.v(TAG,"MMS - MsgId: MsW final messageId=" + mmsMessageId + " (backend_id=" + backendID + ")");
			
			// The hash comes from UMessageHashVisitor run over a temporary message carrying this
			// id. Here the map entry named hash is read, while the SMS path takes the map's first
			// entry.
			tempMMSMessage.setMetaSwitchMmsMessageId(mmsMessageId);
			
    		IVisitorResponse visitorResponse = tempMMSMessage.accept(new UMessageHashVisitor(), null);
    		
    		if(visitorResponse!=null) {
    			hash = (String) visitorResponse.getVisitorResponse().get("hash");
    			
    			Log.v(TAG,"calculateMMSHash hash code = "+ hash);
    		}												    	
	
		} catch (Exception ex) {
			
			Log.e(TAG, "calculateMMSHash(), an error has occurred", ex);
			hash = "";
		}
		
		return hash;
	}
	
	/**
	 * Handle error in j object.
	 *
	 * @param numberOfNewMessages the number of the new messages
	 * @param newReceivedMsgsBackendIds the new received messages backend ids list 
	 * @param syncResponseJObject the sync response jobject to handle if error exists.
	 * @return true, if needs to continue
	 * @throws JSONException the jSON exception
	 */
	private static boolean handleErrorInJsonObject(final int numberOfNewMessages,
			final ArrayList<String> newReceivedMsgsBackendIds, final JSONObject syncResponseJObject) throws JSONException {
		
		boolean canContinue = true;
		// Reads data[0].errors[0].type. A missing errors array throws JSONException, which
		// getNewMessagesForSync catches in order to skip the batch.
		final JSONArray errorArray = syncResponseJObject.getJSONArray("data").getJSONObject(0).getJSONArray("errors");
		
        final JSONObject errorObject = errorArray.getJSONObject(0);
	   
        final String resultDetail = errorObject.getString("type");
	   
        // The message doesn't exist on the MS server
        if(resultDetail.contains("unknown")||resultDetail.contains("noSuchObject")) {
        					
        	// With a single requested id, the missing message is reported to CpmUtils. In a batch
        	// the failing id is not known, so nothing is reported. Either way, false stops
        	// getNewMessagesForSync.
        	if (numberOfNewMessages  == 1) { // Only if we got a single message for update.
        		
				final String backendId = newReceivedMsgsBackendIds.get(0);
				Log.v(TAG, "@@@ getNewMessagesForSync(). UID does not exist on MS - delete from unreconcilemsgs table backend id " + backendId);
				CpmUtils.handleMessageNotExistsInCloud(backendId);
        	}
        	
        	canContinue = false;
        }	        	      	
		
		return canContinue;
	}

	private static void handleDupBackendId(final IUMessage msg) {
		Log.d(TAG, "handleDupBackendId started.  msg=" + msg.toString());
		Log.d(TAG, "handleDupBackendId, backend-id already exists in messages table. going to delete entry from unreconciled table (to prevent endless loop of downloading)");
		// Deletes the unreconciled entry by the message's backend id, so the same summary is not
		// downloaded again on the next sync.
		MBox.getInstance().deleteUnreconciledMessageByBackendId(msg.getBackendID());
	}	
	
	
	public enum VmClassOfService{
		UNKNOWN,
		METASWITCH,
		ALU
	}
}
