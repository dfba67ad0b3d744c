/*
 * Builds outgoing MMS requests and starts their sending, and imports the parts of native MMS
 * messages into the local attachment store. An outgoing send begins in sendMmsToMmsc, which either
 * starts the transaction service for the message or splits a broadcast into child messages first.
 * getSendRequest checks connectivity, compresses and loads the message, and hands its attachment
 * lists to createSendRequest. That method fills recipients and gets the body from
 * createMMSPduBody, which reads each file into memory, adds the parts under a size cap and puts a
 * SMIL part first when there is more than one part. Several methods are synchronized on the class
 * lock, and one static EolManager gates every send.
 */
package com.att.uinbox.protocol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.android.mms.dom.smil.parser.SmilXmlSerializer;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.SmilHelper;
import com.android.mms.util.SendingProgressTokenManager;
import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.utils.FileUtils;
import com.att.ui.utils.MutableBoolean;
import com.att.ui.utils.MutableInteger;
import com.att.uinbox.db.AttachmentsTable;
import com.att.uinbox.db.MBox;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.mms.MMSCompress;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.syncmanager.EventsHelper;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.ReadRecInd;
import com.google.android.mms.pdu.SendReq;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.smil.SMILDocument;

public class MmsUtils {
	
	private static final String TAG = "MmsUtils";

	/**
	 * Values picked by getRecipientType and used by the switch in setRecipients to choose addTo,
	 * addCc or addBcc. getRecipientType only ever returns TO or BCC.
	 */
	public static final int RECIPIENT_TO = 1;
	public static final int RECIPIENT_CC = 2;
	public static final int RECIPIENT_BCC = 3;

	public static HashMap<String, NotificationInd> mNotifPduMap = new HashMap<String, NotificationInd>();
	public static HashMap<Long, ReadRecInd> mReadPduMap = new HashMap<Long, ReadRecInd>();
	
	/**
	 * Single shared instance that sendMmsToMmsc consults before each send.
	 */
	private static EolManager mEolManager = new EolManager();
	
	/**
	 * Because it is static and synchronized, it shares the class lock with getSendRequest and
	 * convertStreamToString. Example: a message whose send type is MESSAGE_SEND_TYPE_MMS_BROADCAST
	 * maps to BCC and goes to sendMMSBroadcast, while any unmapped type maps to TO and gets a
	 * single service start.
	 */
	public synchronized static void sendMmsToMmsc(final IUMessage message) {
		Context context = EncoreApplication.getContext();
		final long messageId = message.getId();
		// After end of life nothing is sent, and only an error event is reported for the message
		// id.
		if(mEolManager.isAfterEol()) {
			EventsHelper.reportSendError(context, messageId, "MMS", "error while tried to split to broadcast");
		} else {
			int recipientType = getRecipientType(message.getMessageSendType());
			if(recipientType ==  MmsUtils.RECIPIENT_BCC) {
				sendMMSBroadcast(message,context);
			} else {
				startSendingService(context, messageId);
			}
		}
	}
	
	/**
	 * Gets the mms directory.
	 * 
	 * @return the mms directory
	 */
	public static File getMmsDirectory() {
		// The path is built from the external storage root with no check of its mount state.
		String path = Environment.getExternalStorageDirectory().toString() + "/ATTMessages/mms";
		File directory = new File(path);
		// The result of mkdirs is only printed, so the returned directory may not exist and
		// callers must check it.
		if (!directory.exists()) {
			boolean dirCreated = directory.mkdirs();
			System.out.println("#### dirCreated="+dirCreated);
		}	
		return directory;
	}
	
	/**
	 * Indicates whether the mobile operation has support for the MMS Content-Disposition header.
	 * @return true if MMS Content-Disposition is supported or false.
	 */
    @SuppressLint("NewApi")
	public static boolean shouldParseContentDisposition() {
        // If the carrier config lacks the key, the default true is returned.
        return SmsManager.getDefault().getCarrierConfigValues().getBoolean("supportMmsContentDisposition", true);
    }

	/**
	 * Gets the SendReq, stamps it with the current time and composes it into bytes. It returns
	 * null after reporting an error when the request is null or composing fails.
	 */
	private static byte[] getPdu(Context context, final long messageId) {
		Log.i("#### getPdu");
		byte[] pduDataCompos = null;
		SendReq sendRequest = null;
		try {
			// A UInboxException, such as the size-limit error from chkMaxMmsSize, is only logged
			// here, so sendRequest stays null and the branch below reports the error.
			sendRequest = getSendRequest(messageId);
		} catch (UInboxException e)  {
			Log.e(TAG , "#### getPdu UInboxException: "+e.getMessage(), e);
		}
		Log.i( "#### sendRequest="+sendRequest);
		if (sendRequest == null)
		{
			//report
			EventsHelper.reportSendError(context, messageId, "MMS", "Exception in send MMS : SendReq is NULL.");
		}
		else
		{
			final long currentMilis = System.currentTimeMillis();
			// The date header is in whole seconds. For example, 12345678 ms becomes 12345 s.
			final long currentTimeInSecond = (currentMilis / 1000L);
			sendRequest.setDate(currentTimeInSecond);
			try
			{
				Log.i("#### before PduComposer");
				pduDataCompos = (new PduComposer(context, sendRequest)).make();
				Log.i("#### after pduDataCompos="+pduDataCompos);
			}
			catch (OutOfMemoryError e)
			{
				try
				{
					// After an OutOfMemoryError, composing is tried once more. A second failure is
					// logged and reported, and null is returned.
					pduDataCompos = (new PduComposer(context, sendRequest)).make();
				}
				catch (OutOfMemoryError err)
				{
					Log.e(TAG , err);
					EventsHelper.reportSendError(context, messageId, "MMS", "Exception in send SMS");
				}
			}
			catch (Exception ep)
			{
				Log.e(TAG , "", ep);
				EventsHelper.reportSendError(context, messageId, "MMS", "Exception in send MMS");
			}
		}
		
		return pduDataCompos;
	}
	
	/**
	 * Records the message as pending with the current time and reports the send start before it
	 * starts the transaction service. The intent carries the message id and the transaction type
	 * 128 as extras.
	 */
	private static void startSendingService(Context context, final long messageId) {
        MBox.getInstance().updatePendingMsgs(messageId, System.currentTimeMillis());
        EventsHelper.reportSendStart(context, messageId, "MMS");
  		
		Intent sendMMSIntent = new Intent(context, EncoreApplication.getTransactionServiceClass());
		sendMMSIntent.putExtra("messageId", messageId);
		sendMMSIntent.putExtra("TransactionType", 128);
		sendMMSIntent.setAction(EncoreApplication.getTransactionServiceSendAction());
		Log.i(TAG, "sendMmsToMmsc. Staring MMS TransactionService for Message  "+messageId);
		context.startService(sendMMSIntent);
	}

	/**
	 * Voice text, voice message and MMS broadcast map to BCC. Every other send type keeps the
	 * default TO.
	 */
	private static int getRecipientType(int messageSendType) {
		int recType = RECIPIENT_TO;
		switch (messageSendType) {
		case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
		case IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST:
		case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
			recType = RECIPIENT_BCC;
			break;
		}
		return recType;
	}

	/**
	 * Returns null when the connection check fails, when the message is not found or when voice
	 * handling fails. Connection failures are already reported inside validateConnection.
	 * Compression runs on the id before the message and its attachment lists are read from the
	 * database.
	 */
	public synchronized static SendReq getSendRequest(long messageId) throws UInboxException
	{
		Log.i( TAG, "#### sendMmsToMmsc. sending MMS  Message ID = " + messageId);
		Context context = EncoreApplication.getContext();

		if (!validateConnection(messageId, context)) {
			return null;
		}

		MBox mbox = MBox.getInstance();
		// compress this MMS before building the request
		MMSCompress compressMMS = new MMSCompress();
		compressMMS.compressMMS(messageId);

		// get from DB
		IUMessage message = mbox.getMessageByMessageId(messageId);

		if (message == null)
		{
			Log.e(TAG, "getSendRequest() - cannot get persistent message by id = " +  messageId);
			return null;
		}
		
		// The URL and mime-type lists are read separately, and entry i of each is taken to be the
		// same attachment. createMMSPduBody checks that the three lists have the same size.
		ArrayList<String> attachmentsUrls = mbox.getAllAttachmentUrls(message.getId());
		ArrayList<String> attachmentsMimeTypes = mbox.getAllAttachmentsColumns(message.getId(), "mimetype", false);
		boolean shouldSendAsVoiceText = false;
		ArrayList<String> attachmentsFilenames = null;
        if (IUMessage.MESSAGE_TYPE_VOICE_TEXT == message.getMessageType() || IUMessage.MESSAGE_TYPE_VOICE_MESSAGE == message.getMessageType())
        	shouldSendAsVoiceText = true;
        
		// For voice messages the filenames are not read from the database. handleVoiceTextSendReq
		// appends them to the empty list and may also grow the URL and mime lists.
		if(shouldSendAsVoiceText) {
			attachmentsFilenames = new ArrayList<String>();
			if (!handleVoiceTextSendReq(messageId, attachmentsUrls, attachmentsMimeTypes, attachmentsFilenames, context)) {
				return null;
			}
		} else {
			attachmentsFilenames = mbox.getAllAttachmentsColumns(message.getId(), "filename",false);
		}
		
		return createSendRequest(message, shouldSendAsVoiceText, context, attachmentsUrls, attachmentsMimeTypes, attachmentsFilenames);
	}
	
	/**
	 * Deletes only text/plain entries named Voicemail.txt or Voice_Text.txt whose path is the
	 * transcription temp file (message id followed by send_text.txt). The filenames list
	 * must be at least as long as the mime list. Always returns true.
	 */
	private static boolean deleteFileCreatedFromVoiceMessageTranscription(IUMessage message,
            ArrayList<String> attachmentsUrls, ArrayList<String> attachmentsMimeTypes, ArrayList<String> attachmentsFilenames) {
		Log.v(TAG, "Send Voice Message As MMS. deleted added attachment files for message " + message.toString());
		boolean flag = true;
		int countofAttatchments = attachmentsMimeTypes.size();
		for(int index = 0; index < countofAttatchments; index++) {
			String currentType = attachmentsMimeTypes.get(index);
			String currentFilename = attachmentsFilenames.get(index);
			boolean delete = false;
			// The match against the URL suffix ties the deletion to the temp file that
			// handleVoiceTextSendReq names as the message id followed by send_text.txt.
			if(currentType.equals("text/plain")&& (currentFilename.equals("Voicemail.txt") || currentFilename.equals("Voice_Text.txt"))
					&& attachmentsUrls.get(index).endsWith(message.getId() + "send_text.txt")) {
				delete = true;
			}
			if(delete) {
				String path = attachmentsUrls.get(index);
				File fl = new File(path);
				// A file that is already gone is skipped without a log entry.
				if(fl.exists()) {
					boolean result = fl.delete();
					Log.v(TAG, "Send Voice Message As MMS. delete temp file " + currentFilename + " path " + path + " returned with flag " +result);
				} 
			}
		}
		return flag;
	}

	/**
	 * Reloads the message by id and changes the caller's lists in place. It may append a
	 * transcription temp file to the URL and mime lists, and then appends one filename per
	 * attachment. It returns false if the message is missing or the temp file cannot be written.
	 */
	private static boolean handleVoiceTextSendReq(long messageId,
            ArrayList<String> attachmentsUrls, ArrayList<String> attachmentsMimeTypes, ArrayList<String> attachmentsFilenames, Context context) {
		Log.v(TAG, "Send Voice Message As MMS. handle attachment from message Id " + messageId);
		
		MBox mbox = MBox.getInstance();
		IUMessage message = mbox.getMessageByMessageId(messageId);
		if(message == null) return false;

		String voiceMessageAttachmentName = "Voicemail.amr";
		String textAttachmentName = "Voicemail.txt";
		String tempTextAttachmentName = null;
		
		String path  = null;
		int countofAttatchments = attachmentsUrls.size();
		String subject  = message.getSubjectFromNative();
		
		// Forwarded subjects and voice-text messages use the Voice_Text names. Everything else
		// uses the Voicemail names.
		if((subject.startsWith("FW: ")) || (message.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_TEXT)) {
			voiceMessageAttachmentName = "Voice_Text.amr";
			textAttachmentName = "Voice_Text.txt"; 
		}

		String messageText = message.getText();
		
		// Example: with one attachment (the audio) and non-empty text that is not the
		// transcription error string, the text is written to the temp file, its path and
		// text/plain are appended, and the count becomes 2. No filename is added here, because the
		// loop below does that.
		if(countofAttatchments == 1 && !TextUtils.isEmpty(messageText) && !messageText.equals(context.getString(R.string.trascriptionErrorText))) {
			// this message has transcription and no text attachment handle it
			Log.v(TAG, "Send Voice Message As MMS. handle transcription.  message " + message.toString());
			path = FileUtils.getTempDirecory()+ File.separator;
			tempTextAttachmentName = message.getId() + "send_text.txt";
			// create temp file and add it to the attachments
			try {
				File aFile = new File(path + tempTextAttachmentName);
				FileUtils.writeTextToFile(aFile, message.getText());
				attachmentsUrls.add(aFile.getPath());
				attachmentsMimeTypes.add("text/plain");
				countofAttatchments++;
				Log.v(TAG, "Send Voice Message As MMS. Create transcription temp file " + textAttachmentName + " path " + aFile.getPath());
			} catch (Exception e) {
				Log.e(TAG, "Failed to create file", e);
				return false;
			}
		}
		// filename keeps its value across iterations. An entry whose type matches none of the
		// three cases takes the name of the entry before it, or the empty string if it is the
		// first entry.
		String filename = "";
		for(int index = 0; index < countofAttatchments; index++) {
			String currentType = attachmentsMimeTypes.get(index);
			if(currentType.equals("audio/amr")) {
				filename = voiceMessageAttachmentName;
			}
			else if (currentType.equals("text/plain")) {
					filename = textAttachmentName;
			} else if (currentType.equals("application/smil")) {
					filename = "template.smil";
			} 

			attachmentsFilenames.add(filename);
		}
        return true;
	}

	/**
	 * Runs three checks in order, and the first one that fails reports an error and returns false.
	 * Roaming fails only when the device is roaming and data on roaming is disabled, and that
	 * report passes an extra argument of 1.
	 */
	private static boolean validateConnection(long messageId, Context context) {
		// check mobile connectivity for send message
		if (!NetworkConnectivityManager.isMobileAvailable())
		{
			EventsHelper.reportSendError(context, messageId, "", "MMS conectivity is off - cannot send MMS");
			return false;
		}

		// check if flight mode is ON
		if (NetworkConnectivityManager.isAirplaneModeOn())
		{
			EventsHelper.reportSendError(context, messageId, "", "flight mode is on - cannot send MMS");
			return false;
		}

		if (NetworkConnectivityManager.isNetworkRoaming(context))
		   if (!NetworkConnectivityManager.getDataOnRoamingEnabled(context))
		   {
		         EventsHelper.reportSendError(context, messageId, "MMS", "Send MMS Failed due to roaming",
		                     1);
		        return false;
		   }
		return true;
	}

	@SuppressLint("NewApi")
	private static SendReq createSendRequest(IUMessage message, boolean shouldSendAsVoiceText, Context context, 
			ArrayList<String> attachmentsUrls, ArrayList<String> attachmentsMimeTypes, ArrayList<String> attachmentsFilenames) throws UInboxException {
		
		int recipientType = getRecipientType(message.getMessageSendType());

		// Create sendReq PDU
		SendReq sendRequest = new SendReq();
		// set recipients
		Log.i( TAG, "#### sendMmsToMmsc. Setting the Recipients.  Message ID = " + message.getId());
		HashSet<String> recipientsHash = new HashSet<String>();
		// Collects each distinct recipient number, without any Me: prefix, for the thread-id
		// lookup below.
		setRecipients(message, sendRequest, recipientType, recipientsHash);

		// hasSmil and totalMMSSize are filled in by createMMSPduBody and read back after the call.
		MutableBoolean hasSmil = new MutableBoolean();
		hasSmil.value = false;

		MutableInteger totalMMSSize = new MutableInteger(0);
		// set body
		Log.i(TAG, "sendMmsToMmsc. Creating MMS body.  Message ID = " + message.getId());
		PduBody pduBody = createMMSPduBody(attachmentsFilenames, attachmentsMimeTypes, attachmentsUrls,
				message.getId(), hasSmil, totalMMSSize, shouldSendAsVoiceText);

		// A null body means every attachment failed to load. The request is then discarded and an
		// error is reported.
		if (pduBody != null) {
			sendRequest.setBody(pduBody);
			// Set SUBJECT
			String sbj = message.getSubjectFromNative();
			if (!TextUtils.isEmpty(sbj)) {
				sendRequest.setSubject(new EncodedStringValue(sbj));
			}
			
			// The temp transcription file can be deleted now because its bytes were already copied
			// into the body parts.
			if(shouldSendAsVoiceText) {
				// delete the tmp files created for the body
				deleteFileCreatedFromVoiceMessageTranscription(message, attachmentsUrls, attachmentsMimeTypes, attachmentsFilenames);
			}
			// Set Content Type
			Log.i(TAG, "#### sendMmsToMmsc. Setting message body content type  " + new String(sendRequest.getContentType()));
			// multipart.related is used only when addSmilPart put a SMIL part first. Otherwise,
			// including when there is a single part, multipart.mixed is used.
			if (hasSmil.value) {
				sendRequest.setContentType("application/vnd.wap.multipart.related".getBytes());
			}
			else {
				sendRequest.setContentType("application/vnd.wap.multipart.mixed".getBytes());
			}

			// Set ThreadId
			long retVal = 0;
			// The thread id is looked up from the distinct recipient set and stored in
			// SendingProgressTokenManager under the message id.
			retVal = Telephony.Threads.getOrCreateThreadId(context, recipientsHash);
			SendingProgressTokenManager.put(message.getId(), retVal);

			// set preferences headers
			try {
				updatePreferencesHeaders(sendRequest);
			} catch (MmsException e) {
				Log.e(TAG ,e);
				// The header failure is wrapped as a UInboxException and stops the build.
				throw new UInboxException(e);
			}

			sendRequest.setMessageClass("personal"
					.getBytes());

			// Set Message-size
			sendRequest.setMessageSize(totalMMSSize.value);

			// Set From
			sendRequest.setFrom(new EncodedStringValue(
					"insert-address-token"));
		} else {
			sendRequest = null;
			// report
			EventsHelper.reportSendError(context, message.getId(), "Message", "error while tried to send message type "+ message.getMessageType());
		}
		return sendRequest;
	}

	/**
	 * Splits the recipient string on commas, trims each piece and extracts one or more encoded
	 * values from it. Example: "Me:111, 222" adds 111 and 222 to both the hash and the request,
	 * with the Me: prefix removed from the first.
	 */
	private static void setRecipients(IUMessage message, SendReq sendRequest,
			int recipientType, HashSet<String> recipientsHash) {
		String rec = message.getRecipients();
		String[] recipients = rec.split(",");
		Log.i(TAG, "setRecipients. Setting recipients:");

		for (String aRecipient : recipients) {
			if (!TextUtils.isEmpty(aRecipient)) {
				EncodedStringValue[] phoneNumbers = EncodedStringValue.extract(aRecipient.trim());
				if (phoneNumbers != null && phoneNumbers.length > 0) {
					for (int i = 0; i < phoneNumbers.length; i++) {
						String phoneTo = phoneNumbers[i].getString();
						Log.i(TAG, "setRecipients. Add recipient:" + phoneTo);
						EncodedStringValue oneRecpient;
						if(phoneTo.startsWith("Me:")) {
							String patchMYNumber = phoneTo.substring("Me:".length());
							oneRecpient = new EncodedStringValue(patchMYNumber);
							recipientsHash.add(patchMYNumber);
						} else {
							recipientsHash.add(phoneTo);
							oneRecpient = phoneNumbers[i];
						}
						switch (recipientType) {
						case RECIPIENT_TO:
							sendRequest.addTo(oneRecpient);
							break;
						case RECIPIENT_CC:
							sendRequest.addCc(oneRecpient);
							break;
						case RECIPIENT_BCC:
							sendRequest.addBcc(oneRecpient);
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * If the three list sizes differ, no file is read and an empty body with size 0 is returned,
	 * not null. It returns null only when every attachment fails, after reporting the error.
	 */
	private static PduBody createMMSPduBody(ArrayList<String> attachmentsFilenames, ArrayList<String> attachmentsMimeTypes, 
			ArrayList<String> attachmentsUrls,	final long messageId, MutableBoolean hasSmil, MutableInteger totalMMSSize,
			boolean shouldSendAsVoiceText) throws UInboxException {
		
		ArrayList<MMSPart> parts = new ArrayList<MMSPart>();
		PduBody pduBody = new PduBody();

		boolean isAttachmentsOk = true;

		int sizeOfAttachmentsFN = 0;
		int sizeOfAttachmentsMT = 0;

		int sizeOfAttachmentsURI = 0;
		if (attachmentsFilenames != null) {
			sizeOfAttachmentsFN = attachmentsFilenames.size();
		}
		if (attachmentsMimeTypes != null) {
			sizeOfAttachmentsMT = attachmentsMimeTypes.size();
		}
		if (attachmentsUrls != null) {
			sizeOfAttachmentsURI = attachmentsUrls.size();
		}
		if ((sizeOfAttachmentsURI != sizeOfAttachmentsFN) || (sizeOfAttachmentsURI != sizeOfAttachmentsMT))
		{
			isAttachmentsOk = false;
		}
		
		Log.i(TAG, "createMMSPduBody. messageId=" + messageId
				+ " Check for attachemnt:" + isAttachmentsOk + " sizeOfAttachmentsURI="
				+ sizeOfAttachmentsURI);
		if (isAttachmentsOk) {
			int counterInvalidSMIL = 0;
			int numbersOfTry = 0;
			for (int i = 0; i < sizeOfAttachmentsURI; i++) {
				Log.i(TAG, "createMMSPduBody. Adding parts patrs-ArrayList "
								+ (i + 1) + ":");
				try {
					String mediaUrl = "";
					String mimetype = "";
					String fileName = "";
					File file = null;
					mediaUrl = attachmentsUrls.get(i);
					mimetype = attachmentsMimeTypes.get(i);
					fileName = attachmentsFilenames.get(i);
					
					// Each attachment is read whole into memory, and its file URI is kept
					// alongside the bytes.
					file = new File(mediaUrl);
					MMSPart mmsPart = new MMSPart();
					mmsPart.name = fileName;
					mmsPart.mimeType = mimetype;
					mmsPart.data = MmsUtils.getFileDataBytes(file);
					mmsPart.pduUri = Uri.fromFile(file);
					parts.add(mmsPart);

					Log.i(TAG,"createMMSPduBody. messageId=" + messageId
							+ " next attachment : Name="+mmsPart.name + " pduUri="+mmsPart.pduUri);

				} catch (OutOfMemoryError e) {
					Log.e(TAG, "createMMSPduBody OutOfMemoryError");
					// numbersOfTry is reset only after the retries run out, so the retries are
					// shared across attachments until then. Example: four out-of-memory failures
					// on one attachment give 1, 2 and 3 (each a retry) and then 4, which exceeds
					// MAX_NUMBERS_OF_TRY, so the attachment is counted as failed.
					numbersOfTry++;
					if (numbersOfTry <= MAX_NUMBERS_OF_TRY) {
						// retry the same attachment after a short pause
						i--;
						try
						{
							Thread.sleep(500);
						} catch (InterruptedException e1) {
						}
					} else {
						counterInvalidSMIL++;
						numbersOfTry = 0;
					}
				} catch (IOException ex) {
					// A failed attachment is counted and skipped, and the loop goes on to the next
					// one.
					counterInvalidSMIL++;
					Log.e(TAG,"createMMSPduBody. messageId=" + messageId
									+ "IOException" + ex.getMessage(), ex);
				} catch (UInboxException  ex) {
					counterInvalidSMIL++;
					Log.e(TAG,"createMMSPduBody. messageId=" + messageId
									+ "UInboxException" + ex.getMessage(), ex);
				}
			}

			// Only a total failure returns null. With zero attachments the counter stays 0, so an
			// empty body is returned, and with partial failure the remaining parts are sent.
			if (counterInvalidSMIL > 0
					&& counterInvalidSMIL == sizeOfAttachmentsURI) {
				//report
				EventsHelper.reportSendError(EncoreApplication.getContext(), messageId, "MMS",  "failed to add attachments to SMIL");
				return null;
			}

		}
		if (parts != null)
		{
			// addBodyParts throws a UInboxException once the running size reaches the limit, and
			// it propagates to createSendRequest.
			totalMMSSize.value = addBodyParts(parts, pduBody);
			Log.i(TAG,"createMMSPduBody. Attachments count :" + parts.size()+ " Total attachemnts size :" + totalMMSSize.value);
		}

		// A single part is sent without SMIL, which makes createSendRequest choose
		// multipart.mixed.
		if (parts.size() > 1)// There are several parts
		{
			hasSmil.value = addSmilPart(pduBody, totalMMSSize, shouldSendAsVoiceText);
		}

		return pduBody;
	}

	/**
	 * Builds a slideshow model from the parts already in the body, derives a SMIL document from it
	 * and inserts the serialized document at index 0 so it comes before all media parts. A
	 * MmsException is logged and false is returned, so the caller falls back to multipart.mixed.
	 */
	private static boolean addSmilPart(PduBody pduBody, MutableInteger totalMMSSize, boolean shouldSendAsVoiceText)
			throws UInboxException {
		Log.i(TAG,"addSmilPart. Adding SMIL part to MMS message ");
		final String smilName = shouldSendAsVoiceText ? "template.smil" : "SMILDocument.smil";
		boolean hasSmil = false;
		try {
			SlideshowModel ssm = null;
			Context context = EncoreApplication.getContext();
			ssm = SlideshowModel.createFromPduBody(context, pduBody);

			SMILDocument smilDocument = SmilHelper.getDocument(ssm);

			if (smilDocument != null) {
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				SmilXmlSerializer.serialize(smilDocument,
						byteArrayOutputStream);

				final byte[] serializedSmilDocument = byteArrayOutputStream
						.toByteArray();
				final PduPart smilPduPart = new PduPart();

				smilPduPart.setCharset(106);
				smilPduPart.setName(smilName.getBytes());

				smilPduPart
						.setContentType("application/smil".getBytes());

				smilPduPart.setData(serializedSmilDocument);

				pduBody.addPart(0, smilPduPart);

				// The check uses the size of the parts alone, because the SMIL bytes are not added
				// to totalMMSSize.
				chkMaxMmsSize(totalMMSSize.value, "addSmilPart");

				hasSmil = true;
			}
		} catch (MmsException ex) {
			Log.e("addSmilPart", "creating a SMIL document for an MMS message failed - " + ex);
		}
		return hasSmil;
	}

	/**
	 * The limit is inclusive: a size of 604160 throws and 604159 passes. funcName only shapes the
	 * log tag.
	 */
	private static void chkMaxMmsSize(int size, String funcName) throws UInboxException {
		if (size >= 604160) {
			final StringBuilder retVal = new StringBuilder("MmsUtils.");
			retVal.append(funcName).append("()");
			Log.e(retVal.toString(),
					"MMS Size exceeds maximum size 604160 bytes");
			throw new UInboxException("MMS Size exceeds maximum size 604160 bytes");
		}
	}

	/**
	 * Converts each part to a PduPart and checks the running total after each part. Example: parts
	 * of 400000 and 300000 bytes reach 700000 after the second, and that throws. The parts already
	 * added stay in pduBody, but the exception ends the build.
	 */
	private static int addBodyParts(ArrayList<MMSPart> parts, PduBody pduBody) throws UInboxException {
		int totalMMSSize = 0;
		for (MMSPart part : parts) {
			PduPart partPdu = new PduPart();
			partPdu.setCharset(106);
			partPdu.setName(part.name.getBytes());
			partPdu.setContentType(part.mimeType.getBytes());
			try {
				partPdu.setData(part.data);
			} catch (OutOfMemoryError e) {
				Log.e(TAG,
						"addBodyParts. out of memory err before GC ", e);
				// On OutOfMemoryError, setData is called once more with the same bytes, and a
				// second error propagates.
				partPdu.setData(part.data);
			}
			partPdu.setDataUri(part.pduUri);
			pduBody.addPart(partPdu);
			Log.i(TAG, "totalMMSSize:" + totalMMSSize + " part.Data.length:" + part.data.length);
			totalMMSSize += part.data.length;
			Log.i(TAG, "totalMMSSize:" + totalMMSSize);
			chkMaxMmsSize(totalMMSSize, "addBodyParts");
		}
		
		return totalMMSSize;
	}
	
	/**
	 * Both report flags are false, so 129 is always written for the delivery report and for the
	 * read report, and the priority is fixed at 129.
	 */
	private static void updatePreferencesHeaders(SendReq sendReq) throws InvalidHeaderValueException	{
		
		// Set Priority
		sendReq.setPriority(129);

		// Delivery report
		boolean deliveryReport = false;
		sendReq.setDeliveryReport(deliveryReport ? 128 : 129);

		// Read report
		boolean readReport = false;
		sendReq.setReadReport(readReport ? 128 : 129);
	}

	/**
	 * Sizes the buffer with available() and fills it with one read call. A missing file leaves
	 * bytes null, which raises a UInboxException naming the file.
	 */
	private static byte[] getFileDataBytes(File file) throws IOException,
			UInboxException {
		byte[] bytes = null;
		if (file.exists()) {
			FileInputStream is = null;
			BufferedInputStream buf = null;
			try {
				is = new FileInputStream(file);
				buf = new BufferedInputStream(is);
			} catch (OutOfMemoryError e) {
				// open the file once more after running out of memory
				is = new FileInputStream(file);
				buf = new BufferedInputStream(is);
			} finally {
				try {
					if (buf != null) {
						byte[] readBytes = new byte[buf.available()];
						buf.read(readBytes);
						bytes = readBytes;
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException ex) {
					Log.e(TAG, "Catched IOException", ex);
				}

				if (buf != null) {
					try {
						buf.close();
					} catch (IOException ex) {
						Log.e(TAG, "Catched IOException", ex);
					}
				}
			}
		}
		if (bytes == null) {
			throw new UInboxException(
					"getFileDataBytes: Error getting the file data. file = "
							+ file.getName());
		}
		return bytes;
	}

	/**
	 * Decodes the stream as UTF-8 one character at a time. On IOException it returns the empty
	 * string. Closing the reader also closes the stream that was passed in.
	 */
	public synchronized static String convertStreamToString(InputStream fin) {
		StringBuffer stringBuffer = new StringBuffer();
		int data;
		try {
			InputStreamReader inputStreamReader = null;
			Reader reader = null;
			inputStreamReader = new InputStreamReader(fin, "UTF8");
			reader = new BufferedReader(inputStreamReader);

			while ((data = reader.read()) > -1) {
				stringBuffer.append((char) data);
			}

			reader.close();

		} catch (IOException e) {
			Log.e(TAG, "convertStreamToString", e);
			return "";
		}

		return stringBuffer.toString();
	}

	/**
	 * Queries the native part rows of the message. Rows with a _data path are streamed in as
	 * binary attachments, and all other rows are stored as text attachments. It returns the number
	 * of rows stored with an id greater than 0 and sets the out flag when a Voice_Text.amr part is
	 * seen. If there is no part row, or the cursor is null, it writes error type 3 for the message
	 * in the database.
	 */
	public static int processAttachments(final Context context, final MBox db,
			MutableBoolean hasVoiceTextAttachment, IUMessage mmsMessage) throws UInboxException {

		int numberOfAttachments = 0;
		Cursor cursor = null;
		boolean hasVoiceTextAttachmemnt = false;
		final long nativeId = mmsMessage.getNativeId();
		final long messageId = mmsMessage.getId();

		try {
			cursor = context.getContentResolver().query(
					Uri.parse("content://mms/" + nativeId + "/part"), null,
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int errType = mmsMessage.getErrorType();
				int numOfAttachments = cursor.getCount();
				// A second query lists the non-SMIL part types in cursor order. These drive the
				// forwarded-voice and single-voice-attachment checks below.
				String[] attachmentsNoSmil = MmsUtils.getAttachmentsTypes(context, nativeId, "application/smil");
				do {
					String ct = cursor.getString(cursor
							.getColumnIndex("ct"));
					if(mmsMessage.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_TEXT && attachmentsNoSmil != null && attachmentsNoSmil.length >= 1
							&& attachmentsNoSmil[0].equals("audio/amr") && ct.equals("application/smil")) {
						// this is forward voicetext but we don't write the smil attachment
						numOfAttachments--;
						// continue in a do-while jumps to the loop condition, so moveToNext still
						// advances the cursor. The decrement lets the two-part SMIL check below
						// see the reduced count.
						continue;
					}
					
					String filename = NativeUtils.getNativeFileName(
							cursor, ct, mmsMessage.getMessageType());
					
					if(filename.equals("Voice_Text.amr")) {
						hasVoiceTextAttachmemnt = true;
					} 
					
					// Handle data attachment
					long attachmentId = cursor.getLong(cursor
							.getColumnIndex("_id"));
					String data = cursor.getString(cursor
							.getColumnIndex("_data"));
					long attachid = 0;
					if (data != null && !data.equals("")) { // This is attachment
						InputStream is = null;
						try {
							is = context.getContentResolver().openInputStream(
									Uri.parse("content://mms/part/" + attachmentId));
						} catch (Exception ex) {
							Log.e(ex);
						}
						
						// An audio part named VoiceMsg.amr, on a message that is not a voice
						// message and has exactly one non-SMIL part, sets the message's send and
						// deposit types to MMS before it is stored.
						if ((filename.equals("VoiceMsg.amr")) && (mmsMessage.getMessageType() != IUMessage.MESSAGE_TYPE_VOICE_MESSAGE) && (attachmentsNoSmil.length == 1)) {
							// this is voice attachment
							mmsMessage.setMessageSendType(IUMessage.MESSAGE_TYPE_MMS);
							mmsMessage.setMessageDepositType(IUMessage.MESSAGE_TYPE_MMS);
							attachid = db.createAttachment(is, messageId, attachmentId, ct, AttachmentsTable.TYPE_ATTACHMENT_NATIVE_MMS_STORAGE, filename);
						} else if(numOfAttachments == 2 && filename.endsWith(".smil")) {
							// we don't write the smil
						} else {
							// this is data attachment
							attachid = db.createAttachment(is, messageId, attachmentId, ct, AttachmentsTable.TYPE_ATTACHMENT_NATIVE_MMS_STORAGE, filename);
						}
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								Log.e(TAG, "processAttachments close", e);
							}
						}

					} else {// Handle text attachment
						String text = cursor.getString(cursor
								.getColumnIndex("text"));
						if(!TextUtils.isEmpty(text)) {
							// A text body that holds a calendar or contact marker is stored with
							// the matching text type in place of the reported one.
							if (text.contains("BEGIN:VCALENDAR")) {
								ct = "text/x-vCalendar";
							}
							else if (text.contains("BEGIN:VCARD")) {
								ct = "text/x-vCard";
							}
						}
						// Concatenate non-SMIL text to the current body text for messages with error type 3.
						if (errType == 3 && !ct.equals("application/smil")) {
							String messageText = mmsMessage.getText();
							if (!TextUtils.isEmpty(messageText) && text != null) {
								messageText  = messageText.concat(" " + text);
								mmsMessage.setText(messageText);
							} else if (!TextUtils.isEmpty(text)) {
								mmsMessage.setText(text);
							}
						}

						// A null text is stored as an empty attachment, so text rows always reach
						// addTextAttachment.
						if (text == null) {
							text = "";
						}
						attachid = db.addTextAttachment(new StringBuffer(text),
								messageId, nativeId, ct,
								filename);
					}
					if (attachid > 0) {
						++numberOfAttachments;
					}
				} while (cursor.moveToNext());
				if(hasVoiceTextAttachmemnt) {
					Log.v(TAG, "Import MMS as Voice Text.  " + mmsMessage.toString());
					hasVoiceTextAttachment.value = true;
				}
			} else {
				db.updateMessageErrType(messageId, 3);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numberOfAttachments;
	}
	
	/**
	 * Returns the types of all part rows except excludeType, in cursor order, or an empty array
	 * when there are none. A null type is kept, because excludeType.equals(null) is false.
	 */
	private static String[] getAttachmentsTypes(Context context, long nativeId, String excludeType) {
		Cursor cursor = null;
		ArrayList<String> attTypes = new ArrayList<String>();
		try {
			cursor = context.getContentResolver().query(
					Uri.parse("content://mms/" + nativeId + "/part"), null,
					null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				final String mimetype = cursor.getString(cursor.getColumnIndex("ct"));
				if(!excludeType.equals(mimetype)) {
					attTypes.add(mimetype);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		String[] result = new String[attTypes.size()];
		return attTypes.toArray(result);
	}

	/**
	 * Carries one attachment from createMMSPduBody to addBodyParts. data holds the whole file
	 * content.
	 */
	public static class MMSPart {
		public String name = "";
		public String mimeType = "";
		public byte[] data;
		public Uri pduUri;
	}
	
	/**
	 * Allows three retries, so each attachment can be read up to four times in createMMSPduBody.
	 */
	private static final int MAX_NUMBERS_OF_TRY = 3;
	
	/**
	 * Splits the message into child messages. Only a true broadcast parent has its error and
	 * subtype reset, is marked deleted and has its attachments removed, using a cutoff time taken
	 * after the split. Voice types that reach this method skip that step. Each child is then
	 * started separately, and a null split is reported as an error.
	 */
	private static void sendMMSBroadcast(IUMessage message, Context context) {
		try {
			Log.e(TAG,"With CPM send  MMS broadcast is wrong flow!!!");
			IUMessage mmsMessagesArr[] = message.splitBroadcastMessage();
			
			long cretedBefore = System.currentTimeMillis();
			if(message.getMessageSendType() == IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST) {
				MBox.getInstance().updateMessageErrAndSubType(message.getId(), 0,  IUMessage.MESSAGE_SUBTYPE_SEND);
				Log.v(TAG, "This is parent broadcast MMS - it now should be deleted message id=" + message.getId());
				MBox.getInstance().markMessageAsDeletedAndUpdateIsDraftExist(message.getId(), message.getThreadId(), true);
				MBox.getInstance().deleteMessagesdAttachments(new long[]{message.getId()}, cretedBefore);
			}
			
			if(mmsMessagesArr != null) {
				for(IUMessage currentMMSMessage : mmsMessagesArr) {
					startSendingService(context, currentMMSMessage.getId());
				}
			} else {
				EventsHelper.reportSendError(context, message.getId(), "MMS", "error while tried to split to broadcast");
			}
		} catch(UInboxException e) {
			Log.e(TAG, e);
			EventsHelper.reportSendError(context, message.getId(), "MMS", "error while tried to split to broadcast");
		}
	}
	
	/**
	 * Read PDU from Content Uri.
	 * @param contentUri : Content Uri.
	 * @return PDU bytes.
	 */
	
	public static byte[] readPduFromContentUri(Context context, Uri contentUri) {
		// Copies the stream in 1024-byte chunks. A null URI or any exception returns null, even if
		// some bytes were already read.
		byte[] inBuffer = null;
		if (contentUri != null) {
			int bytesRead = 0;
			int defaultBufferSize = 1024;
			byte[] buffer = new byte[defaultBufferSize];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = null;
			try {
				is = context.getContentResolver().openInputStream(contentUri);
				while ((bytesRead = is.read(buffer)) != -1) {
					baos.write(buffer, 0, bytesRead);
				}
				inBuffer = baos.toByteArray();
			} catch (Exception e) {
				Log.e(TAG, "readPduFromContentUri exception : " + e.getMessage(), e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "readPduFromContentUri close", e);
					}
				}
			}
		}
		return inBuffer;
	}

}
