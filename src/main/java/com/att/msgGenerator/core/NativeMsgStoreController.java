/*
 * Writes generated test messages straight into the platform's native stores. SMS rows and call-log
 * entries go through the content resolver; MMS messages are built as a PDU and handed to
 * PduPersister. storeMessages is the entry point: it builds an IUMessage on each iteration and
 * dispatches on the message type to the matching store method. The MMS path copies an attachment
 * file to local storage and reads it into a body part. It then checks the running size against
 * MAX_MMS_SIZE, may add a SMIL part, persists the PDU and updates the stored row. The SMS and
 * call-log methods parse the new row ID from the returned URI and return 0 on failure.
 */
package com.att.msgGenerator.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog.Calls;
import android.provider.Telephony;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.text.TextUtils;

import com.android.mms.dom.smil.parser.SmilXmlSerializer;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.SmilHelper;
import com.att.logger.Log;
import com.att.msgGenerator.ui.MessageDisplayer;
import com.att.ui.UInboxException;
import com.att.ui.utils.MutableBoolean;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.google.android.mms.util.SqliteWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import org.w3c.dom.smil.SMILDocument;

/**
 * Adds no instance state of its own; every store method works through the inherited mContext.
 */
public class NativeMsgStoreController extends MsgStoreController 
{
	/**
	 * Upper bound on the summed body part sizes, 600 * 1024 = 614,400 bytes; reaching the bound,
	 * not only passing it, aborts the MMS build.
	 */
	public static final int MAX_MMS_SIZE = 600 * 1024;
	/**
	 * Column name written only when SDK_INT is above 7, where the seen flag is cleared along with
	 * read.
	 */
	private static final String MMS_SEEN = "seen";
	private static final String TAG = "NativeMsgStoreController";
	
	/**
	 * Holder for one attachment between reading the file and turning it into a PduPart; name and
	 * mimeType start as empty strings.
	 */
	public static class MMSPart {
	    public String name = "";
	    public String mimeType = "";
	    public byte[] data;
	    public Uri pduUri;
	}
	
	
	public NativeMsgStoreController(Context context) 
	{
		super(context);
	}

	/**
	 * Repeats the build-and-store cycle numOfMessages times and returns the ID from the last
	 * iteration, so a count of 0 returns -1. An MMS request stores nothing when the inherited
	 * mbMMSFileExist flag is false, and a type value matching no branch stores nothing; in both
	 * cases messageId keeps its previous value.
	 */
	@Override
	public long storeMessages(int msgType, String recipiants, int numOfMessages, boolean isOutgoing, String msgText, boolean transferAttachment, long msgTimeStamp) throws Exception 
	{
		long messageId = -1;
		
		for(int i=0; i<numOfMessages; i++)
		{
			try { 
				// A message is created on every pass from the same arguments.
				IUMessage message = createUmessage(msgType, recipiants, isOutgoing, msgText, false, false, msgTimeStamp);
			
				// 102 = MMS, 101 = SMS, 104 = call log
				if(msgType == IUMessage.MESSAGE_TYPE_MMS && mbMMSFileExist)
				{
					// The attachment path is fixed here, and msgText also serves as the MMS
					// subject text.
					messageId = storeNativeMMS(message, isOutgoing, "/mnt/sdcard/mmsAtt.png", msgText);
				}
				else if(msgType == IUMessage.MESSAGE_TYPE_SMS)
				{
					messageId = storeNativeSMS(message, isOutgoing);
				}
				else if(msgType == IUMessage.MESSAGE_TYPE_CALL_LOG)
				{
					messageId = storeNativeCalllog(message, isOutgoing);
				}
			}catch(Exception e) { 
				((Activity) mContext).runOnUiThread(new MessageDisplayer(mContext, "ERROR while creating a message")); 
				// The notice is posted via runOnUiThread, which requires mContext to be an
				// Activity; rethrowing ends the loop at the first failing message.
				throw e; 
			}
		}
		
		return messageId;
	}

	/**
	 * Inserts a call log entry into the native call log.
	 *
	 * @return The ID of the new entry, 0 upon failure.
	 */
	private long storeNativeCalllog(IUMessage message, boolean isOutgoing) 
	{
		ContentValues callLogValues = new ContentValues();
		Uri newlyInsertedUri = null;
	
		try
	    {
			// NUMBER holds the recipients string for outgoing calls and the sender for incoming
			// ones, matching the direction stored in TYPE.
			if (isOutgoing) {
	    		callLogValues.put(Calls.NUMBER, message.getRecipients());
	    		callLogValues.put(Calls.TYPE, Calls.OUTGOING_TYPE);
	    	}
	    	else { 
	    		callLogValues.put(Calls.NUMBER, message.getSender());
	    		callLogValues.put(Calls.TYPE, Calls.INCOMING_TYPE);
	    	}
	      
	    	// Call-log DATE takes milliseconds, unlike the MMS path, which stores seconds.
	    	callLogValues.put(Calls.DATE, message.getModified().getTime());
	    	callLogValues.put(Calls.DURATION, message.getCallDuration());
	    	// NEW = 1 marks the entry as not yet acknowledged.
	    	callLogValues.put(Calls.NEW, 1);
	    	
	    	newlyInsertedUri = mContext.getContentResolver().insert(Calls.CONTENT_URI, callLogValues);
	    }catch(Exception e) { 
	    	// Insert failures are logged and swallowed, leaving newlyInsertedUri null so the
	    	// method returns 0 instead of throwing.
	    	Log.e(e); 
	    }
	    
		long messageId = 0; // Error. the call was not inserted to DB.
		if(newlyInsertedUri != null)
		{
			// The row ID is the last path segment: a path ending in /57 gives sId "57" and
			// messageId 57.
			String sUri = newlyInsertedUri.getPath();
			String sId = sUri.substring(sUri.lastIndexOf('/')+1);
		    messageId = Long.parseLong(sId);
		}
		else
		{
			Log.i("storeNativeCalllog - Error. could not store calllog. MSG = " + message.toString());
		}
		
		return messageId;
	}

	/**
	 * Columns fetched when looking up existing SMS rows for an address; storeNativeSMS reads
	 * THREAD_ID from the first row.
	 */
	private static final String[] SMS_PROJECTION = new String[] {
        Telephony.Sms._ID,
        Telephony.Sms.THREAD_ID,
        Telephony.Sms.ADDRESS,
        Telephony.Sms.BODY,
        Telephony.Sms.STATUS,
	};

	/**
	 * Inserts an SMS into the native SMS store, reusing the thread of the address if one exists.
	 *
	 * @return The ID of the new SMS, 0 upon failure.
	 */
	private long storeNativeSMS(IUMessage message, boolean isOutgoing) 
	{
		Uri newlyAddedSMS = null;
		ContentResolver resolver = mContext.getContentResolver();
		
		String address = null;
		if (isOutgoing) 
			address = message.getRecipients(); 
		else 
			address = message.getSender();

		// sqlEscapeString quotes the address so it can be placed directly in the selection,
		// turning 555 into '555'.
		Cursor cursor = SqliteWrapper.query(mContext, resolver,
							Sms.CONTENT_URI,
        					SMS_PROJECTION,
                            Telephony.Sms.ADDRESS + "=" + DatabaseUtils.sqlEscapeString(address), 
                            null, null);
        try
        {
			ContentValues smsValues = new ContentValues(8);
			long threadid = 0;

			// Reuses the thread of the first existing SMS with the same address, so the new
			// message joins that conversation.
			if (cursor != null && cursor.moveToFirst()) {
                threadid = cursor.getLong(cursor.getColumnIndex(Sms.THREAD_ID));
            }

            // With no matching row, a thread is looked up or created for the address; a null
            // address leaves thread ID 0.
            if (threadid == 0 && address != null) {
                threadid = Threads.getOrCreateThreadId(mContext, address);
            }
			
			smsValues.put(Sms.THREAD_ID, threadid);
			smsValues.put(Sms.DATE, message.getModified().getTime());
			smsValues.put(Sms.ADDRESS, address);
			smsValues.put(Sms.BODY, message.getText());
			// New rows are stored unread with status 0 whatever the direction.
			smsValues.put(Sms.READ, false);
			smsValues.put(Sms.STATUS, 0);
			smsValues.put(Sms.LOCKED, false); // Always false
			// Direction only selects the folder type: sent for outgoing, inbox for incoming.
			if (isOutgoing) 
				smsValues.put(Sms.TYPE, Sms.MESSAGE_TYPE_SENT);
			else 
				smsValues.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
			
    		newlyAddedSMS = SqliteWrapper.insert(mContext, resolver, Sms.CONTENT_URI, smsValues);	
    	}catch(Exception e) { 
    		Log.e(e); 
    	}
        finally
        {
        	// The cursor is closed on both the success and the failure path.
        	if(cursor != null)
        		cursor.close();
        }
		
		long messageId = 0; // Error. SMS was not inserted to the MBox
		if(newlyAddedSMS != null)
		{
			// Same last-segment parsing as the call log: a path ending in /12 gives ID 12.
			String sUri = newlyAddedSMS.getPath();
			String sId = sUri.substring(sUri.lastIndexOf('/')+1);
		    messageId = Long.parseLong(sId);
		}
		else
		{
			Log.i("storeNativeSMS - Error. could not store native SMS. MSG = " + message.toString());
		}
		return messageId;
	}
	
    /**
     * Builds an MMS PDU with the given attachment and persists it into the native MMS store.
     *
     * @return		The random message ID assigned to the newly added MMS.
     * @throws UInboxException
     * @throws MmsException
     * @throws IOException
     */
    private long storeNativeMMS(IUMessage message, boolean isOutgoing, String filePath, String subject) throws UInboxException, MmsException, IOException 
    {
        // SendReq represents a sent message and RetrieveConf a received one; the later casts to
        // SendReq or RetrieveConf depend on this choice.
        GenericPdu pdu = null;
        if (isOutgoing)
            pdu = new SendReq();
        else
            pdu = new RetrieveConf();

        String[] recipients = null;

        // Recipients are comma separated, and split is called directly on getRecipients(), so that
        // value must not be null for either direction.
        recipients = message.getRecipients().split(",");
        
        // For outgoing messages each non-empty comma item is trimmed and may expand into several
        // addresses through EncodedStringValue.extract; each one is added as a To address.
        if (isOutgoing) {
			 HashSet<String> numberSet = new HashSet<String>();
			
			 for (String address : recipients) {
				 if (TextUtils.isEmpty(address)) {
					 continue;
				 }
				 EncodedStringValue[] phoneNumbers =
				 EncodedStringValue.extract(address.trim());
				
				 if (phoneNumbers != null && phoneNumbers.length > 0) {
					 for (int j = 0; j < phoneNumbers.length; j++) {
						 String phoneTo = phoneNumbers[j].getString();
						 EncodedStringValue oneRecpient = null;
						 // A leading "Me:" is stripped before use, so "Me:5551234" is added as
						 // "5551234".
						 if (phoneTo.startsWith("Me:")) {
							 String patchMYNumber = phoneTo.substring("Me:".length());
							 
							 oneRecpient = new EncodedStringValue(patchMYNumber);
							 
							 numberSet.add(patchMYNumber);
						 } else {
						 numberSet.add(phoneTo);
						 oneRecpient = phoneNumbers[j];
						 }
						 ((MultimediaMessagePdu) pdu).addTo(oneRecpient);
					 }
				 }
			 }
			 // The local side is written as the literal address token: as From on sent messages,
			 // and as the only To on received ones, whose From is the real sender.
			 pdu.setFrom(new EncodedStringValue("insert-address-token"));
        } else {
       	 ((MultimediaMessagePdu) pdu).addTo(new EncodedStringValue("insert-address-token"));
       	 pdu.setFrom(new EncodedStringValue(message.getSender()));
        }
        
        Random randomObject = new Random();
        
        // The subject is the prefix line followed by the given text, so "hi" becomes
        // "GenerateMailbox:\nhi".
        EncodedStringValue value = new EncodedStringValue("GenerateMailbox:\n" + subject);
        ((MultimediaMessagePdu) pdu).setSubject(value);

		// Build the body; hasSmil tells whether a SMIL part was added
        MutableBoolean hasSmil = new MutableBoolean();
        // createMMSPduBody sets hasSmil to true only if it adds a SMIL part.
        hasSmil.value = false;
        PduBody body = createMMSPduBody(hasSmil, filePath);
        ((MultimediaMessagePdu) pdu).setBody(body);

        // The body content type follows hasSmil for both PDU kinds: multipart.related when a SMIL
        // part leads the body, multipart.mixed otherwise.
        if (!isOutgoing) {
       	 if(hasSmil.value){
       	 ((RetrieveConf) pdu).setContentType("application/vnd.wap.multipart.related".getBytes());
       	 } else {
       	 ((RetrieveConf) pdu).setContentType("application/vnd.wap.multipart.mixed".getBytes());
       	 }
        } else {
       	 if(hasSmil.value){
       	 ((SendReq) pdu).setContentType("application/vnd.wap.multipart.related".getBytes());
       	 } else {
       	 ((SendReq) pdu).setContentType("application/vnd.wap.multipart.mixed".getBytes());
       	 }
        }
		// MMS dates are in seconds: a modified time of 90,500 ms becomes 90.
		long startTime = (message.getModified().getTime() / 1000);
		
		((MultimediaMessagePdu) pdu).setDate(startTime); //Timestamp of message
       
        PduPersister persister = PduPersister.getPduPersister(mContext);
        // Outgoing (SendReq) PDUs are persisted under the Sent URI and incoming (RetrieveConf)
        // PDUs under the Inbox URI.
        Uri newMessageUri = Utils.runPersist(persister, pdu, isOutgoing ? Mms.Sent.CONTENT_URI : Mms.Inbox.CONTENT_URI);
       
        ContentValues updateValues = new ContentValues(1);
        updateValues.put(Mms.DATE, startTime);
        // After persisting, the stored row's DATE is written again with the same seconds value
        // through the returned URI.
        SqliteWrapper.update(mContext, mContext.getContentResolver(), newMessageUri, updateValues, null, null);
       
        // The second update marks the message unread, and on SDK levels above 7 also unseen. It
        // also stores the response status and a message ID.
        updateValues = new ContentValues(3);
        updateValues.put(Mms.DATE, startTime);
        updateValues.put(Mms.READ, 0);
        if(Build.VERSION.SDK_INT > 7){
       	 updateValues.put(MMS_SEEN, 0);
        }
        updateValues.put(Mms.RESPONSE_STATUS, 128);

        // nextInt(2592) yields 0 to 2591, already non-negative; a draw of 1234 is stored as
        // MESSAGE_ID "1234" and returned as 1234. The return value is this random ID, not the row
        // ID in newMessageUri, so separate calls can return the same number.
        int randomNumber = randomObject.nextInt(2592);
        int number = Math.abs(randomNumber);
        String randomStr = Integer.toString(number);

        updateValues.put(Mms.MESSAGE_ID, randomStr);
        SqliteWrapper.update(mContext, mContext.getContentResolver(), newMessageUri, updateValues, null, null);

        return Long.parseLong(randomStr);
	}

	private PduBody createMMSPduBody(MutableBoolean hasSmil, String attFileName) throws UInboxException, IOException 
	{
		ArrayList<MMSPart> mmsPartList = new ArrayList<MMSPart>();
		PduBody body = new PduBody();
		
		File attachmentFile =null;
    	
    	// The attachment is copied to local storage under a new name first. The returned path is
    	// what the part's data and URI come from, while the part name keeps attFileName.
    	String path = saveAttachmentFileToSDCard(attFileName); 
		// Text after the last dot picks the MIME type, so "mmsAtt.png" gives "png"; a name without
		// a dot passes the whole string.
		String extension = attFileName.substring(attFileName.lastIndexOf(".") + 1);
		
		// Map the suffix to a mime type so that we can determine the type
		String mime = MetaSwitchSettings.convertSuffixToMimeType(extension);
		
    	try {
            MMSPart part = new MMSPart();
            attachmentFile = new File(path);
            
	    	// Both branches fill the part the same way, so image, audio and other types end up
	    	// with identical fields.
	    	if (mime != null && (ContentType.isImageType(mime)
				       || ContentType.isAudioType(mime))){
	    		
	    		part.name = attFileName;
		        part.mimeType = mime;
		        File file = new File(path);
		           
		        part.data = getData(file);
		        part.pduUri = Uri.fromFile(attachmentFile);
		        mmsPartList.add(part);
	    	}
	    	else{
	    		part.name = attFileName;
	            part.mimeType = mime;
	            part.pduUri = Uri.fromFile(attachmentFile);
	            part.data = getData(attachmentFile);
	            mmsPartList.add(part);
	    	}
        } catch (OutOfMemoryError e) {
            throw e;
         } catch (IOException ioe) {
        	// Read failures are logged before being passed to the caller.
        	Log.e(ioe);
			throw ioe;
        }
    	
		// Set Body Parts
    	long size = 0;
    	// size starts at 0 and carries the running total into the SMIL step, so the limit covers
    	// every part.
    	if (mmsPartList != null) 
	        size = addBodyParts(mmsPartList, body, size);
    	
    	// Add Smil Part
    	if (mmsPartList.size() > 1) {
    		// SMIL is added only for more than one part; the list built above holds one entry, so
    		// hasSmil stays false on this path.
    		addSmilPart(body, size, hasSmil);
    	}
		return body;
	}
	
	private String saveAttachmentFileToSDCard(String attFileName) throws FileNotFoundException, UInboxException
	{
	   File attachmentFile = new File(attFileName);
       // A missing source file throws FileNotFoundException before anything is saved.
       FileInputStream fileInputStream = new FileInputStream(attachmentFile);
		
		String extension = attFileName.substring(attFileName.lastIndexOf(".") + 1);
		String timestamp = "" + System.currentTimeMillis();
        // The copy is named from the current millisecond time and the original extension, such as
        // inbox__draft_1000.png for time 1000 and extension png.
        String inputAttachmentFileName = "inbox__draft_" + timestamp + "." + extension;

        String pdu = MBox.getInstance().saveAttachmentToLocal(mContext, inputAttachmentFileName, fileInputStream);
        // A null path from MBox means the copy failed, which is reported as UInboxException.
        if (pdu == null) {
            throw new UInboxException("Failed to save file to local FS " + attFileName);
        }
        return pdu;
	}

	/**
	 * Adds the parts to the PDU body.
	 *
	 * @return The accumulated size of the body parts.
	 * @throws UInboxException if the size reaches MAX_MMS_SIZE
	 */
	private long addBodyParts(ArrayList<MMSPart> list, PduBody pduBody, long size) throws UInboxException
	{
		Log.i("addBodyParts - Adding MMS body parts ");
        for (MMSPart part : list) {
             PduPart partPdu = new PduPart();
             // Each part is tagged UTF-8 and carries its name and content type as bytes, with the
             // file URI set beside the data.
             partPdu.setCharset(CharacterSets.UTF_8);

             partPdu.setName(part.name.getBytes());
             partPdu.setContentType(part.mimeType.getBytes());
             try {
                partPdu.setData(part.data);
             } 
             catch (OutOfMemoryError e) {
                 // On OutOfMemoryError the part's size is added and checked against the limit
                 // before setData is tried a second time.
                 Log.e("out of memory err before GC ", e);
                 size += part.data.length;
                 if(size >= MAX_MMS_SIZE) {
                    Log.e("MMS Size exceeds maximum size " + MAX_MMS_SIZE + " bytes");
                    throw new UInboxException("MMS Size exceeds maximum size " + MAX_MMS_SIZE + " bytes");
                 }
                 partPdu.setData(part.data);
             }
             partPdu.setDataUri(part.pduUri);
             pduBody.addPart(partPdu);
             size += part.data.length;
             // The limit is checked after each part: with parts of 400,000 and 214,400 bytes the
             // total reaches 614,400 on the second part and throws, after that part was added to
             // the body.
             if(size >= MAX_MMS_SIZE) {
             	Log.e("MMS Size exceeds maximum size " + MAX_MMS_SIZE + " bytes");
                throw new UInboxException("MMS Size exceeds maximum size " + MAX_MMS_SIZE + " bytes");
             }
        }
        
        return size;
	}
   
	private void addSmilPart(PduBody pduBody, long size, MutableBoolean hasSmil) throws UInboxException
	{
		try{
         // The slideshow model is built from the parts already in the body, so addBodyParts must
         // run first.
         SlideshowModel mSlideshowModel = SlideshowModel.createFromPduBody(mContext, pduBody);
         SMILDocument smilDocument = SmilHelper.getDocument(mSlideshowModel);
         if (smilDocument != null) {
    
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SmilXmlSerializer.serialize(smilDocument, out);
            byte[] bytes = out.toByteArray();
            
            PduPart smilpart = new PduPart();
            smilpart.setCharset(CharacterSets.UTF_8);
            smilpart.setName("SMILDocument.smil".getBytes());
            smilpart.setContentType(ContentType.APP_SMIL.getBytes());
            smilpart.setData(bytes);

            // Index 0 places the SMIL part ahead of the media parts it describes.
            pduBody.addPart(0, smilpart);

            // size is a local copy, so the caller's total is not changed; the sum only feeds the
            // limit check below.
            size += bytes.length;

            if(size >= NativeMsgStoreController.MAX_MMS_SIZE) {
               Log.e("MMS Size exceeds maximum size " + MAX_MMS_SIZE + " bytes");

               throw new UInboxException("MMS Size exceeds maximum size " + MAX_MMS_SIZE + " bytes");
            }

            // hasSmil turns true only after the part is added and stays within the limit.
            hasSmil.value = true;
         }
		 } catch(Exception e) {
			 // Any failure, including the size limit exception above, is wrapped in a new
			 // UInboxException that carries only the message.
			 Log.e("creating a SMIL document for an MMS message failed - " + e);
			 throw new UInboxException("creating a SMIL document for an MMS message failed ");
		 }
	}
	
	/**
	 * Another utility for reading the data for a file and returning as a byte
	 * array
	 * 
	 * @throws IOException 
	 */
	private byte[] getData(File file) throws IOException, UInboxException {
	  byte[] data = null;
	
	  // A missing file skips reading and leaves data null, so the check at the end throws
	  // UInboxException.
	  if (file.exists()) {
	      InputStream inputStream = null;
	      BufferedInputStream bufInputStream = null;
	      try {
	         inputStream = new FileInputStream(file);
	         bufInputStream = new BufferedInputStream(inputStream);
	      } catch (OutOfMemoryError e) {
	         // Retry opening the file once
	         inputStream = new FileInputStream(file);
	         bufInputStream = new BufferedInputStream(inputStream);
	      }
	      finally {
	    	  try {
	    		  if (bufInputStream != null) {
	    			  // Reading happens in the finally block: the buffer is sized by available()
	    			  // and filled with a single read call.
	    			  data = new byte[bufInputStream.available()];
	    			  bufInputStream.read(data);
	    		  }
	    		  
	    		  if(inputStream != null){
	    			  inputStream.close(); 
	    		  }
	    	  }
	    	  catch(IOException iex) {
	    		  throw new IOException("IO file exception. file =  " + file.getName());
	    	  }
	    	  // The buffered stream is closed after the raw stream; a close failure from either
	    	  // becomes an IOException naming the file.
	    	  if (bufInputStream != null) {
	    		  try {
	    			  bufInputStream.close();
	    		  }
	    		  catch(IOException iex) {
	    			  throw new IOException("IO file exception. file =  " + file.getName());
	    		  }
	    	  }
	      }
	  }
	  
	  if(data == null){
		throw new UInboxException("getData(): Couldn't write file into PDU");
	  }
	
	  return data;
	}
}
