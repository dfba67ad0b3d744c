/*
 * Provides one shared controller for MetaSwitch voicemail greetings. It uploads a recorded
 * greeting and makes it the default, and it downloads the current greeting into app-private
 * storage. Uploads are refused once EolManager reports isAfterEol, and they hand the HTTP work to
 * a MetaswitchDeposit built from the configured server address. Downloads call HttpController
 * directly, hold the whole body in memory and then write it out as Greeting.amr.
 */
package com.att.uinbox.metaswitch;

import android.content.Context;

import com.att.http.HttpController;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.syncmanager.IController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.HttpStatus;

public class MetaSwitchController implements IController {

	public static final String CONTROLLER_KEY_METASWITCH = "MetaSwitch";
	private static final String TAG = "MetaSwitchController";
	public static final String KEY_SUBJECT = "Subject";
	/**
	 * Created lazily by init, so every caller shares this one instance and its EolManager.
	 */
	private static MetaSwitchController mInstance;
	
	public static final int USER_IS_ENCORE_USER = 1;
	public static final int USER_IS_NON_ENCORE_USER = 2;
	public static final int USER_IS_UNKNOWN_ENCORE_USER = 3;//something went wrong
	
	private EolManager mEolNotification = new EolManager();

	private MetaSwitchController(){
		Log.i(TAG, TAG);
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MetaSwitchController init(){
		if ( mInstance == null ) {
			mInstance = new MetaSwitchController();
		}
		return mInstance;
	}
	
	@Override
	public String getControlerKey(){
		return CONTROLLER_KEY_METASWITCH;
	}
	
	@Override
	public List<IUMessage> getAllMessages(Context context, int offset, int limit) {
		return null;
	}
	
	/**
	 * Returns false without any network call once past EOL. With a non-empty path and setDefault
	 * false, the file is first uploaded as an AMR greeting, and its bare file name is then sent in
	 * the greeting settings. With setDefault true or no path, only the settings are posted, with
	 * no file name. An upload failure throws from uploadAmr, so the settings post is skipped.
	 */
	public boolean sendGreetingMessage(String greetingType, String audioFilePath,
			boolean setDefault) throws UInboxException {
		
		
		if (mEolNotification.isAfterEol()) {
			Log.d(TAG, "after EOL, aborting");
			return false;
		}

		MetaswitchDeposit deposit = new MetaswitchDeposit(MetaSwitchSettings.INSTANCE
				.getMetaSwitchURIFromSettings());

		if (audioFilePath != null && audioFilePath.length() > 0) {

			// upload audio file
			File sentFile = null;
			String uploadFileName = null;
			if (!setDefault) {

				sentFile = new File(audioFilePath);
				Log.i(TAG, "start to upload Amr file");
				deposit.uploadAmr(true, sentFile);
				Log.i(TAG, "finish to upload Amr file");
				// Only the name goes into the settings, not the path; for example,
				// /sdcard/rec/g1.amr becomes g1.amr.
				uploadFileName = sentFile.getName();
			}

			// upload message
			
			boolean ret = deposit.depositGreetingMessage(uploadFileName,
					greetingType);

			Log.i(TAG, "sendGreetingMessage was " + ret);
			return ret;

		} else {
			return deposit.depositGreetingMessage(null, greetingType);
		}
	}
	
	/**
	 * Returns null for any non-200 status. Otherwise it reads the body one byte at a time until
	 * end of stream into a growable buffer. The stream is closed in finally, and a failure while
	 * closing is only logged.
	 */
	private ByteArrayBuffer getVoiceMessageAttachment(HttpResponse messageFileResponse) throws IOException{
		ByteArrayBuffer baf = null;
        if (messageFileResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        	return baf;
        }else{
            BufferedInputStream bis = null;
        	try {
           	     int contentLength = (int) messageFileResponse.getEntity()
                          .getContentLength();

                 // buffer the input stream for improved performance
                 InputStream content;

            	 content = messageFileResponse.getEntity().getContent();
                  bis = new BufferedInputStream(
                      content);
                  // An unknown length (-1) starts the buffer at capacity 0. The buffer grows as
                  // bytes are appended, so the length only sets its first size.
                  baf = new ByteArrayBuffer(Math.max(contentLength, 0));
				while (true) {
					  int current = bis.read();
					  if (current == -1) {
					     break;
					  }
					  baf.append((byte) current);
				}
			} finally {
				if ( bis != null ) {
					try{
						bis.close();
					}catch(Exception ex){
						Log.e(TAG, "getVoiceMessageAttachment() " + ex.getMessage(), ex);
					}
				}
			}
        }
        return baf;
	}
	
	/**
	 * Returns the value of the first Content-Type header, or null when the response has none.
	 */
	private String getContenTypeFromHeader(HttpResponse messageFileResponse){
		  String returnContentType = null;
		  Header contentType = messageFileResponse.getFirstHeader("Content-Type");
		  if(contentType != null){
			  returnContentType = contentType.getValue();
		  }
      	  return (returnContentType != null ? returnContentType : null);
	}

	/**
	 * Fetches the greeting of the given type from the session URL and returns false for a missing
	 * or non-200 response. On success the body replaces any earlier Greeting.amr in the app's
	 * private files directory. Every exception, including I/O errors while writing, is wrapped in
	 * UInboxException.
	 */
	public boolean getGreetingFile(Context context, String mGreetingType) throws UInboxException {
		try{
			Log.w(TAG, "getGreetingFile");
			HttpResponse messageFileResponse = HttpController.INSTANCE.handleGetAsResponse(
					MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings() + "session",
							"/line/greeting.amr?type=" + mGreetingType);
			boolean success = true;
			if ( messageFileResponse == null || (messageFileResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) ) {
				success = false;
			} else{
				ByteArrayBuffer baf = getVoiceMessageAttachment(messageFileResponse);
	        	String content_type = getContenTypeFromHeader(messageFileResponse);

	        	Log.i(TAG, "Metaswitch, content type = " + content_type);
	        	if(baf != null){
	        		FileOutputStream greetingFileOut = context.openFileOutput("Greeting.amr", Context.MODE_PRIVATE); // default mode, no conversion 
	        		try {
	        			greetingFileOut.write(baf.toByteArray());
	        			greetingFileOut.flush();
	        		} finally {
	        			// Closed in finally so the file handle is released even when write or
	        			// flush throws.
	        			greetingFileOut.close();
	        		}
	        	} else{
	        		Log.e(TAG, "Error in loading File");
	        	}
			}
			return success;
		}catch (Exception ex) {
			Log.e(TAG, ex);
			throw new UInboxException("Failed to upload Greeting: " + ex.getMessage(),ex );

		}
	}
	
}
