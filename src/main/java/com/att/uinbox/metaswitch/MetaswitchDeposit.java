/*
 * Talks to the MetaSwitch server's session endpoint to upload audio files and greeting settings
 * and to read back the default greeting type. Each instance holds one URL prefix, fixed at
 * construction, and every post appends a /line/... path to it. The upload methods wrap content in
 * a multipart entity through HTTPRequestHandler and post it through HttpController, reading the
 * second element of the returned array as the HTTP status text. A greeting file upload comes
 * before depositGreetingMessage, which then names that file in the settings JSON, while
 * getGreetingTypeMessage builds its URL from settings instead of the prefix.
 */
package com.att.uinbox.metaswitch;

import com.android.internal.http.multipart.MultipartEntity;
import com.att.http.EncoreHTTPRequestHandlerException;
import com.att.http.HTTPRequestHandler;
import com.att.http.HttpController;
import com.att.logger.Log;
import com.att.ui.UInboxException;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaswitchDeposit {
	private static final String TAG = "MetaswitchDeposit";

	/**
	 * Address plus the literal 'session' with no separator added; for example, an address 'X/'
	 * gives 'X/session'.
	 */
	private String serverPrefix;

	public MetaswitchDeposit(String address) {

		serverPrefix = address + "session";
	}
	
	/**
	 * Uploads with the WAV content type and turns a false result into an exception, so callers
	 * only handle UInboxException.
	 */
	public void uploadWav(boolean isGreeting, File multipartFile) throws UInboxException{
			
		 if (!uploadWav(isGreeting, multipartFile, "audio/x-wav",false))
			 throw new UInboxException("Failed to upload file: " + multipartFile.getName());
	}
	
	/**
	 * Same as uploadWav but uses the AMR content type and the .amr naming rule.
	 */
	public void uploadAmr(boolean isGreeting, File multipartFile) throws UInboxException{
		
		 if (!uploadWav(isGreeting, multipartFile, "audio/amr", true))
			 throw new UInboxException("Failed to upload file: " + multipartFile.getName());
	}
	
	/**
	 * Posts the file to /line/mmscontent under destFileName, which goes into the URL unencoded. A
	 * non-null response ends the call at once and gives true only for status 200. A null response
	 * or an exception uses up one of two tries and waits 10 seconds before the next. After the
	 * second try it returns false for a null response or throws UInboxException for an exception.
	 */
	public boolean upLoadFile(File multipartFile, String multipartContentType,
			 String destFileName)  throws UInboxException{
		String suffixpostURL = "/line/mmscontent?filename=" + destFileName;
        Log.i(TAG, "UpLoadFile filename:" + destFileName);
        BasicHeader header = new BasicHeader("Accept", "*/*");
        ArrayList<Header> headers = new ArrayList<Header>();
        headers.add(header);
		
        
		MultipartEntity reqEntity = HTTPRequestHandler.buildMultiPartEntity(
				destFileName, multipartFile, multipartContentType);

		int retry = 2;
		boolean result = false;
		while (retry > 0) {
			try {

				Log.v(TAG, "@@@ upLoadFile() SENDING REQUEST TO : " 
						+ serverPrefix + suffixpostURL + " Upload file : " + destFileName
						+ ", tryCount is = " + retry);
				String responseText[] = HttpController.INSTANCE.handlePost(serverPrefix,
						suffixpostURL, reqEntity, headers, true);

				if (responseText != null) {

					if (!responseText[1].equals(String.valueOf(HttpStatus.SC_OK))) {

						Log.v(TAG, "@@@ upLoadFile() response is not 200 OK, response = " +
								 responseText[1]);
						result =  false;
					} else {
						Log.v(TAG, "@@@ upLoadFile()upLoadFile, response is 200 OK");
						result = true;
					}

					return result;
				}
				retry--; 
				Log.v(TAG, "@@@ upLoadFile() response is null, retry is = " + retry);
				if(retry == 0){
					Log.v(TAG, "@@@ upLoadFile() response is null, no more retries!!!");
					return false;
				}
				Thread.sleep(10000);
			} catch (Exception e1) {

				retry--;
				Log.e(TAG, "@@@ upLoadFile()Error in UpLoadFile filename:" + destFileName + 
						", retry is = " + retry, e1);
				if(retry == 0)
					throw new UInboxException("@@@ upLoadFile()Failed to upload binary file:", e1);
				else {
					try {
						// An interrupt during the wait is ignored, and the next try goes ahead.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		return false;
	}

	/**
	 * This method posts an audio file to the server
	 * 
	 * @param multipartFile
	 *            file to upload
	 * @return operation result
	 * @throws UInboxException
	 */
	public boolean uploadWav(boolean isGreeting, File multipartFile,
			String multipartContentType, boolean isAmr) throws UInboxException {

		// The extension is added only when it is missing; for example, 'hello' with isAmr gives
		// 'hello.amr', while 'hello.amr' stays as it is.
		String filename = multipartFile.getName();
		if(isAmr){
			if(!filename.endsWith(".amr"))
				filename += ".amr";
		}
		else{
			if(!filename.endsWith(".wav"))
				filename += ".wav";
		}
		String typeOfMsg = "voicemail";

		String suffixpostURL = "/line/" + typeOfMsg + ".wav?filename="
				+ filename;

		// A greeting always goes to /line/greeting.amr whatever its content type, and every other
		// upload goes to /line/voicemail.wav.
		if (isGreeting) {

			suffixpostURL = "/line/greeting.amr?filename=" + filename;
		}
		
		int tryCount = 2;
		BasicHeader header = new BasicHeader("Accept", "*/*");
        ArrayList<Header> headers = new ArrayList<Header>();
        headers.add(header);

		Log.v(TAG, "Start upload file = " + filename);
		MultipartEntity reqEntity = null;
		reqEntity = HTTPRequestHandler.buildMultiPartEntity(filename,
				multipartFile, multipartContentType);
		boolean result = false;
		// A non-200 response returns false at once with no retry. Only an exception uses up a try,
		// and the second exception is rethrown as UInboxException.
		while (tryCount > 0) {
			try {
				String responseText[] = HttpController.INSTANCE.handlePost(serverPrefix,
						suffixpostURL, reqEntity, headers, true);

				if (responseText[1].equals(String.valueOf(HttpStatus.SC_OK))) {

					Log.v(TAG, "End upload file = " + filename + "sucessfuly.");
					result = true;

				} else {
					tryCount = 0;
					Log.v(TAG, "Upload file = " + filename + " failed.");
					result = false;
				}
				return result;
			} catch (Exception e1) {

				tryCount--;
				if(tryCount == 0)
					throw new UInboxException("Failed to upload binary file: " + e1);
			}
		}

		Log.v(TAG, "Upload file = " + filename + " failed.");
		return result;
	}
	
	/**
	 * This method posts the greetings settings to the server
	 * 
	 * @param audioFileName
	 *            name of the uploaded greeting file, or null
	 * @return operation result
	 * @throws UInboxException
	 */
	public boolean depositGreetingMessage(String audioFileName,
			String greetingType) throws UInboxException {

		Log.i(TAG, "start to depositGreetingMessage");
		// Builds a settings object whose GreetingsList holds a placeholder entry for each known
		// greeting type plus a full entry for greetingType. greetingType must not be null, since
		// equals is called on it below.
		JSONObject jsonGreeting = new JSONObject();

		JSONArray greetingArr = new JSONArray();
		JSONObject jsonObject = new JSONObject();

		try {

			JSONObject jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "BGCall");
			greetingArr.put(jsonObjectBGCall)	;

			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "BGExtendedAbsence");
			greetingArr.put(jsonObjectBGCall);
			
			// SystemNumber, SpokenName and AllCalls are left out only when they are the chosen
			// type; every other placeholder is always added.
			if(!greetingType.equals("SystemNumber")){

				jsonObjectBGCall = new JSONObject();
				jsonObjectBGCall.put("GreetingType", "SystemNumber");
				greetingArr.put(jsonObjectBGCall);
			}

			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "SystemAnonymous");
			greetingArr.put(jsonObjectBGCall);

			if (!greetingType.equals("SpokenName")) {

				jsonObjectBGCall = new JSONObject();
				jsonObjectBGCall.put("GreetingType", "SpokenName");
				greetingArr.put(jsonObjectBGCall);
			}
			
			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "ForwardAll");
			greetingArr.put(jsonObjectBGCall);
			
			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "GroupMailbox");
			greetingArr.put(jsonObjectBGCall);
			
			if (!greetingType.equals("AllCalls")) {

				jsonObjectBGCall = new JSONObject();
				jsonObjectBGCall.put("GreetingType", "AllCalls");
				greetingArr.put(jsonObjectBGCall);
			}
			
			
			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "Busy");
			greetingArr.put(jsonObjectBGCall);

			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "OutOfHours");
			greetingArr.put(jsonObjectBGCall);

			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "Extended_Absence");
			greetingArr.put(jsonObjectBGCall);

			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "MultipleGreeting1");
			greetingArr.put(jsonObjectBGCall);

			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "MultipleGreeting2");
			greetingArr.put(jsonObjectBGCall);
			
			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "MultipleGreeting3");
			greetingArr.put(jsonObjectBGCall);
			
			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "MultipleGreeting4");
			greetingArr.put(jsonObjectBGCall);
			
			jsonObjectBGCall = new JSONObject();
			jsonObjectBGCall.put("GreetingType", "MultipleGreeting5");
			greetingArr.put(jsonObjectBGCall);

			// The chosen greeting is marked as recorded and made the default. GreetingFilename is
			// present only when a file name was passed in after an upload.
			jsonObject.put("GreetingType", greetingType);
			jsonObject.put("IsRecorded", true);
			jsonObject.put("AvailableForDefault", true);
			jsonObject.put("Recordable", true);
			if (audioFileName != null) {

				jsonObject.put("GreetingFilename", audioFileName);
			}

			greetingArr.put(jsonObject);

			jsonGreeting.putOpt("GreetingsList", greetingArr);
			jsonGreeting.put("AllowMessageOnExtendedAbsence", true);
			jsonGreeting.put("DefaultGreetingType", greetingType);
			jsonGreeting.put("OutOfHoursRecorded", false);
			jsonGreeting.put("BusyRecorded", true);
			jsonGreeting.put("BusyEnabled", false);
			jsonGreeting.put("OutOfHoursEnabled", false);

		} catch (JSONException e) {
			// A JSONException is only logged, so whatever was built before it is still sent.
			Log.e(TAG, "Catched JSONException", e);
		}

		Log.w("[depositVoiceMailMessage]", "Sending payload:"	+ jsonGreeting.toString());

		try {
			BasicHeader header = new BasicHeader("Accept", "*/*");
	        ArrayList<Header> headers = new ArrayList<Header>();
	        headers.add(header);

			// The JSON is sent as one multipart part whose name carries the returnheader query.
			MultipartEntity reqEntity = HTTPRequestHandler.buildMultiPartEntity(
					"SubscriberGreetingsData?returnheader=true",
					jsonGreeting.toString());

			Log.w("[depositVoiceMailMessage]", "Executing HTTP POST ");
			String[] responseText = HttpController.INSTANCE.handlePost(serverPrefix,
					"/line/data.js", reqEntity, headers, false);
			boolean result = false;
			// A missing response gives false instead of an exception, and a non-200 status also
			// gives false.
			if (responseText == null) {
				Log.i(TAG, "sendGreetingMessage was null");
				result = false;
			
			} else {

				Log.i(TAG, "responseText is " + responseText[1]);
				if (responseText[1].equals(String.valueOf(HttpStatus.SC_OK))) {
					Log.i(TAG, "sendGreetingMessage was good");

					result = true;
				}
				
			}
			
			return result;

		} catch (Exception t) {
			Log.e(TAG, t);
			throw new UInboxException("Failed to upload Greeting: "
					+ t.getMessage(), t);

		}
	}

	/**
	 * Reads DefaultGreetingType at data[0].data; for example,
	 * {"data":[{"data":{"DefaultGreetingType":"AllCalls"}}]} gives AllCalls. It returns null when
	 * the server sends no body, and an empty string when parsing or the HTTP handler fails.
	 */
	public String getGreetingTypeMessage() throws UInboxException {
		String retype = "";
		try {

			Log.w("[depositVoiceMailMessage]", "Executing HTTP GET ");
			String responseText = HttpController.INSTANCE.handleGet(
					MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings() + "session",
							"/line/data.js?data=SubscriberGreetingsData", null);

			if (responseText == null) {
				Log.i(TAG, "sendGreetingMessage was null");
				return null;
			} else {

				JSONObject readData = new JSONObject(responseText);

				retype = readData.getJSONArray("data").getJSONObject(0)
						.getJSONObject("data").getString("DefaultGreetingType");

				Log.i(TAG, "sendGreetingMessage was good" + retype);

			}

		} catch (JSONException e) {
			Log.e(TAG, e);

		} catch (EncoreHTTPRequestHandlerException e) {
			Log.e(TAG, e);
		}

		return retype;
	}

	/**
	 * Splits on commas without trimming; for example, 'a, b,,c' gives ['a', ' b', '', 'c'].
	 * String.split drops trailing empty items, and a null argument throws.
	 */
	public ArrayList<String> formatRecipiantsFromMessage(String recipiants) {

		ArrayList<String> recList = new ArrayList<String>();

		String[] arr = recipiants.split(",");

		for (int i = 0; i < arr.length; i++) {

			recList.add(arr[i]);
		}

		return recList;
	}


}
