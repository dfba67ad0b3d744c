/*
 * Runs as a background intent service that sends a voicemail audio file to a speech-to-text
 * service and stores the resulting text for a message. onHandleIntent routes each request to
 * requestTranscription, which updates the message's stored status, fetches an OAuth token through
 * getToken when none is saved, and calls getTranscription to post the audio and parse the JSON
 * reply. Afterwards it refreshes the UI and either deposits the message through SyncManager or
 * hands the failure to onHttpError, which schedules a timed retry, parks the message for a later
 * retry-all, or writes error text. The token is shared through MetaSwitchSettings under
 * "aluToken". The json, jObj and is fields are reused by both HTTP methods; IntentService handles
 * intents one at a time on its worker thread.
 */
package com.att.uinbox.protocol.alu.watson;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.http.TLSSocketFactory;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.alu.model.ImapMessageDo;
import com.att.uinbox.syncmanager.SyncManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatsonHandler extends IntentService {

    private static final String TAG = "WatsonHandler";
	private static final String GET_TOKEN_URL = "https://api.att.com/oauth/token";
	private static final String GET_TRANSCRIPTION_URL = "https://api.att.com/speech/v3/speechToText";
	private static final String client_ID = "YOUR_CLIENT_ID";
	private static final String client_Secret = "YOUR_CLIENT_SECRET";

    private static final String PhoneTagStart = "_PHONE";
    private static final String PhoneTagEnd = "_END_PHONE";
	/**
	 * Second failure code from getToken, next to 504: used when the reply cannot be read off
	 * Wi-Fi, or when its JSON has no "access_token".
	 */
	private static final int HTTP_EXPECTATION_FAILED = 417;
	/**
	 * 1000 * 60 * 60 ms = 3,600,000 ms, so one hour for both the connect and the read timeout of
	 * the transcription request.
	 */
	private static final int TIMEOUT_CONNECTION = 1000 * 60 * 60;

	/**
	 * Application context, taken when the instance is built; used for string resources, the UI
	 * service intent and the retry alarm.
	 */
	public Context context = EncoreApplication.getContext();
	/**
	 * Delay before the single timed retry: 60,000 ms, added to SystemClock.elapsedRealtime() in
	 * scheduleRetry.
	 */
	private static final int RETRY_TIME = 1000*60;
    /**
     * Reply buffers shared by getToken and getTranscription; each method overwrites them before
     * use.
     */
    private String json;
	private JSONObject jObj;
    private InputStream is;
	/**
	 * Extra keys that callGetTranscription writes and onHandleIntent reads; a missing message id
	 * reads as -1.
	 */
	public interface IntentExtraNames {
		String MESSAGE_ID = "encoreMessageId";
		String FILE_PATH = "fullFileName";
	}

    public WatsonHandler() {
        super("WatsonHandler");
        Log.i(TAG, "CTOR");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (action.equals(ACTION_GET_TRANSCRIPTION)) {
            long messageId = intent.getLongExtra(WatsonHandler.IntentExtraNames.MESSAGE_ID, -1);
            String fileName = intent.getStringExtra(
                    WatsonHandler.IntentExtraNames.FILE_PATH);
            Log.i(TAG, "onHandleIntent.action ACTION_GET_TRANSCRIPTION messageId=" + messageId + " fullFileName=" + fileName);
            requestTranscription(messageId, fileName);
        } else if (action.equals(ACTION_RETRY)) {
            long messageId = intent.getLongExtra(WatsonHandler.IntentExtraNames.MESSAGE_ID, -1);
            String fileName = intent.getStringExtra(
                    WatsonHandler.IntentExtraNames.FILE_PATH);
            Log.i(TAG, "onHandleIntent.action ACTION_RETRY messageId=" + messageId + " fullFileName=" + fileName);
            requestTranscription(messageId, fileName);
        }
        else if (action.equals(ACTION_RETRY_ALL)) {
            Log.i(TAG, "onHandleIntent.action ACTION_RETRY_ALL");

            ImapMessageDo[] messages = MBox.getInstance().getALUMessagesDB()
                    .getMessagesIdsByWatsonStatus(6);
            if (messages != null && messages.length > 0) {
                for (ImapMessageDo msg: messages) {
                    requestTranscription(msg.getMessageId(), msg.getFileName());
                }
            }
        }
	}

    /**
     * Posts the audio file with the saved bearer token and returns an HTTP status. It maps any
     * exception, including a reply that cannot be parsed, to 504. On 200 it writes the chosen text
     * to the database, if the transcription setting allows it.
     */
    private int getTranscription(long messageID, String fullFileName) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        FileInputStream fileIs = null;
        OutputStream out = null;
		int status_code = HttpURLConnection.HTTP_OK;
		String transcription = null;

        Log.d(TAG, "getTranscription() messageID=" + messageID + " fileName=" + fullFileName);

        File file_audio = new File(fullFileName);

        String _aluToken = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluToken", null);

        // No saved token, or the message is waiting for deletion: returns 200 without contacting
        // the service. requestTranscription then treats this as a success and deposits the
        // message.
        if (_aluToken == null || MBox.getInstance().getALUMessagesDB().isMessagePendingForDelete(messageID)) {
            return status_code;
        }

        // create and configure connection to the service
        try {
            URL url = new URL(MetaSwitchSettings.INSTANCE.getStringFromSettings("watsonUrl", GET_TRANSCRIPTION_URL));
            urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                Log.d(TAG, "connection instanceof HttpsURLConnection");
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new TLSSocketFactory());
            }
            urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
            urlConnection.setReadTimeout(TIMEOUT_CONNECTION);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // A chunk length of 0 selects the default chunk size, so the file is streamed and not
            // buffered in memory to compute a length.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestProperty("Authorization", "Bearer "
                    + _aluToken);
            urlConnection.setRequestProperty("Content-type", "audio/amr");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("X-SpeechContext", "VoiceMail");
            urlConnection.setRequestProperty("X-Arg",
                    "Language=en-us,NBest=0,FormatFlag=1");


			// The request body must be fully written before the response code is read;
			// getResponseCode sends the request and waits for the reply.
			out = urlConnection.getOutputStream();

            // write the audio from a file to the HTTP stream
            fileIs = new FileInputStream(file_audio);
            writeStream(out, fileIs);
            out.flush();
			urlConnection.connect();
			status_code = urlConnection.getResponseCode();
			Log.d(TAG, "getTranscription()  status_code - " +  status_code);

        } catch (Exception ex) {
			// Connection, file and I/O failures are all reported as 504. requestTranscription and
			// onHttpError treat 504 as a retryable error, unlike 400/401.
			status_code = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
			Log.d(TAG, "getTranscription() Exception status_code - " +  status_code + " exception : " + ex.getMessage());
			ex.printStackTrace();
        } finally {
			if(fileIs != null) {
				try {
					fileIs.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		// Either setting can turn a real 200 into 504. For example, with "simulatetranslerror" on
		// and the message status 1, the first attempt fails, which drives the normal retry path.
		// "TranslRetryFail" does the same for status 7.
		boolean simulateTranslError = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("simulatetranslerror", false);
		boolean translRetryFail = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("TranslRetryFail", false);
		if(simulateTranslError || translRetryFail) {
			int watson_status_sim = MBox.getInstance().getALUMessagesDB().getMessageWatsonStatus(messageID);
			Log.d(TAG, "getTranscription() error simulation " + "simulateTranslError=" + simulateTranslError +
					" translRetryFail=" + translRetryFail +
					" watson_status=" + watson_status_sim);
			if((simulateTranslError && (watson_status_sim == 1)) ||
					(translRetryFail && (watson_status_sim == 7))) {
				status_code = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
				Log.d(TAG, "getTranscription() simulate Transcription error Error code - " +  status_code);
			}
		}
		if (status_code == HttpURLConnection.HTTP_OK) {
			if (urlConnection != null) {
				// read response data from Speech To Text service
				try {
					is = urlConnection.getInputStream();
					reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) { // Read line by line
						sb.append(line + "\n");
					}

					json = sb.toString();
					// Expects {"Recognition":{"NBest":[{"Confidence":..,"ResultText":..}, ...]}}.
					// A missing key throws JSONException, which the catch below turns into 504.
					jObj = new JSONObject(json).getJSONObject("Recognition");
					JSONArray NBestObj = jObj.getJSONArray("NBest");

					// The minimum confidence is 0.0, so an entry is accepted when its confidence
					// is zero or more; a negative one yields the error text.
					double Confidence = Double.parseDouble("0.0");
					String ResultText;
					double res_confidence;

					Log.d(TAG, "getTranscription() minimal shown Confidence - " + Confidence);
					// Each entry overwrites transcription, so the last NBest entry decides the
					// stored text. An empty array leaves it null, and setTranscriptionToDB then
					// stores the error text.
					for (int i = 0; i < NBestObj.length(); i++) {
						JSONObject object = NBestObj.getJSONObject(i);

						res_confidence = object.getDouble("Confidence");
						ResultText = object.getString("ResultText");
						Log.d(TAG, "getTranscription() got transcription - "+ResultText+" with Confidence - "+res_confidence);
						if (res_confidence >= Confidence) {
							transcription = object.getString("ResultText");
							Log.d(TAG, "getTranscription() succeeded transcription - "+transcription);
							transcription = parsePhoneFromTranscription(transcription);
							Log.d(TAG, "getTranscription() after parsing transcription - "+transcription);
						} else {
							transcription = context.getString(R.string.trascriptionErrorText);
						}
					}

					// The text is written only when the transcription switch setting is on; the
					// status code stays 200 either way.
					if(needRequestWatson(messageID)) {
						setTranscriptionToDB(messageID, transcription);
					}
				} catch (Exception e) {
					status_code = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
					Log.e("Buffer Error", "Error converting result " + e.toString());
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
						}
					}
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
        }
		if (urlConnection != null)
			urlConnection.disconnect();
		return status_code;
    }

    /**
     * Null or empty text becomes the localized error string, so the message body is always set to
     * something.
     */
    private void setTranscriptionToDB(long messageID, String transcription) {
        Log.i(TAG, "setTranscriptionToDB messageID=" + messageID + " transcription=" + transcription);
        if (TextUtils.isEmpty(transcription)) {
            transcription = context.getString(R.string.trascriptionErrorText);
        }
        MBox.getInstance().getALUMessagesDB().setMessageDetailsFromBodyText(context, messageID, transcription);
    }

    /**
     * Copies the file to the request in 1 KB reads until read returns -1; a zero-length file sends
     * an empty body.
     */
    private void writeStream(OutputStream out, FileInputStream fileIs) throws IOException {
		final byte[] buffer = new byte[1024];
		for (int count = fileIs.read(buffer); count != -1; count = fileIs.read(buffer)) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Reads the stored status and returns at once for a negative value. It then records the
	 * attempt, runs the token and transcription calls, and ends in updateUi plus either
	 * depositVmToMsW (200) or onHttpError.
	 */
	private void requestTranscription(long messageID, String fileName) {

        Log.d(TAG, "requestTranscription() messageID=" + messageID + " fileName=" + fileName);
        int status_code = HttpURLConnection.HTTP_OK;
        int watson_status = MBox.getInstance().getALUMessagesDB().getMessageWatsonStatus(messageID);
        Log.d(TAG, "requestTranscription() start watson_status=" + watson_status);
        if (watson_status< 0) {
            return;
        }

        String _aluToken = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluToken", null);

        // Status changes before the attempt: 5 or 7 becomes 2, 6 becomes 7, and any other
        // non-negative value becomes 1. Later checks read these values to tell a first attempt
        // from a repeat.
        if(watson_status == 5 || watson_status == 7) {
            MBox.getInstance().getALUMessagesDB().setMessageWatsonStatus(messageID, 2);
        } else if (watson_status == 6) {
            MBox.getInstance().getALUMessagesDB().setMessageWatsonStatus(messageID, 7);
        } else {
            MBox.getInstance().getALUMessagesDB().setMessageWatsonStatus(messageID, 1);
        }

        // Offline: no request is made and status_code becomes -1, so onHttpError finds no network
        // and stores 6.
        if(NetworkConnectivityManager.isNetworkConnected()) {
            if(TextUtils.isEmpty(_aluToken)) {
                status_code = getToken(messageID,fileName);
                _aluToken = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluToken", null);
            }
            // An empty token, either never saved or cleared by resetToken, triggers getToken
            // first; the transcription call runs only if that returned 200 and saved a token.
            if(status_code == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(_aluToken)){
                status_code = getTranscription(messageID, fileName);
                watson_status = MBox.getInstance().getALUMessagesDB().getMessageWatsonStatus(messageID);
                Log.d(TAG, "getTranscription return status_code=" + status_code + " watson_status=" + watson_status);
                // 400 or 401 on any attempt except a status-2 repeat stores 5. onHttpError then
                // sees the 400/401 code, clears the token and writes error text.
                if((status_code == HttpURLConnection.HTTP_BAD_REQUEST
                        || status_code == HttpURLConnection.HTTP_UNAUTHORIZED) && (watson_status != 2)) {
                    MBox.getInstance().getALUMessagesDB().setMessageWatsonStatus(messageID, 5);
                    Log.d(TAG, "requestTranscription() received status_code - " +  status_code + " scheduling retry");
                } else if (status_code != HttpURLConnection.HTTP_OK) {
                    // Trace: a first attempt (status 1) gets 503 and stores 5, and onHttpError
                    // schedules a retry. That retry moves 5 to 2, fails again and stores 4, so
                    // onHttpError ends in error text.
                    int msgStatus = (watson_status == 1) ? 5 : 4;
                    MBox.getInstance().getALUMessagesDB().setMessageWatsonStatus(messageID, msgStatus);
                }
            }
            else if(status_code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT
                    && MBox.getInstance().getALUMessagesDB().getMessageWatsonStatus(messageID) == 1) {
                MBox.getInstance().getALUMessagesDB().setMessageWatsonStatus(messageID, 5);
            }
            else {
                MBox.getInstance().getALUMessagesDB().setMessageWatsonStatus(messageID, 4);
            }
        }else {
            status_code = -1;
        }
        Log.d(TAG, "requestTranscription() status_code=" + status_code);
        // The UI is notified whatever the outcome, before the deposit or the error handling.
        updateUi(messageID);
        if(status_code == HttpURLConnection.HTTP_OK) {
            depositVmToMsW(messageID);
        } else {
            onHttpError(status_code, messageID, fileName);
        }
    }

    /**
     * Starts BusinessLogicReceiver as a service with the "com.att.action.UINBOX_UPDATED" action
     * and the message id.
     */
    private void updateUi(long messageId) {
		Log.d(TAG, "UpdateUi messageId=" + messageId);
        Intent uiintent = new Intent(context,
                BusinessLogicReceiver.class);
        uiintent.setAction("com.att.action.UINBOX_UPDATED");
        uiintent.putExtra("messageId", messageId);
        context.startService(uiintent);
    }

	private void depositVmToMsW(long messageId) {
		Log.d(TAG, "depositVmToMsW messageId=" + messageId);
		SyncManager.depositMessage(messageId);
	}

	/**
	 * Recursively replaces each _PHONE ... _END_PHONE span with its digits, spaces removed. It
	 * then deletes every remaining underscore-plus-letters token.
	 */
	private String parsePhoneFromTranscription(String transcription) {
		int endposition = transcription.indexOf(PhoneTagEnd);
		if(endposition == -1) {
			Log.d(TAG, "parsePhoneFromTranscription() before final transcription - "+transcription);
			transcription = transcription.replaceAll("_\\p{L}+","");
			Log.d(TAG, "parsePhoneFromTranscription() final transcription - "+transcription);
		} else {
			int startposition = transcription.indexOf(PhoneTagStart);
			// The +1 skips the space after the tag. "call _PHONE 5 5 5 1 2 1 2 _END_PHONE now"
			// gives "call " + "5551212" + " now".
			String phonenumber = transcription.substring(startposition+PhoneTagStart.length()+1, endposition);
			Log.d(TAG, "parsePhoneFromTranscription() phonenumber - "+phonenumber);
			phonenumber = phonenumber.replace(" ", "");
			transcription = transcription.substring(0, startposition) + phonenumber + transcription.substring(endposition+PhoneTagEnd.length());

			Log.d(TAG, "parsePhoneFromTranscription() parsing transcription - "+transcription);
			transcription = parsePhoneFromTranscription(transcription);
			Log.d(TAG, "parsePhoneFromTranscription() before final transcription - "+transcription);
			transcription = transcription.replaceAll("_\\p{L}+","");
			Log.d(TAG, "parsePhoneFromTranscription() final transcription - "+transcription);
		}
		return transcription;
	}

	/**
	 * Decides what happens after a non-200 result, based on the status requestTranscription left
	 * stored.
	 */
	private void onHttpError(int status_code, long messageID, String fileName) {
		Log.d(TAG, "onHttpError status_code="+status_code+" messageID="+messageID+" fileName="+fileName);
        int watson_status = MBox.getInstance().getALUMessagesDB().getMessageWatsonStatus(messageID);
		Log.d(TAG, "onHttpError watson_status="+watson_status);
        // A message whose status is 2 (timed retry) or 7 (retry-all) gets no further attempt; it
        // is finished with error text and deposited.
        if(watson_status == 2 ||
				watson_status == 7) {
            setErrorTranscription(messageID);
        }
        else if (NetworkConnectivityManager.isNetworkConnected()) {
            // Rejected request or already-final status: clear the saved token, so the next message
            // fetches a new one, and store error text.
            if (status_code == HttpURLConnection.HTTP_BAD_REQUEST ||
                    status_code == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    watson_status == 2 ||
                    watson_status == 4 ) {
				Log.d(TAG, "onHttpError() messageID - " + messageID + " reset Token ");
                resetToken();
                setErrorTranscription(messageID);
            }
            else {
                // Any other error while online: store status 5 and set an alarm one minute ahead.
                scheduleRetry(messageID, fileName, RETRY_TIME, 5);
            }
        }
        else {
            // Offline: store 6, the status that startErrorTranscriptionRetry's retry-all action
            // reloads.
            MBox.getInstance().getALUMessagesDB().setMessageWatsonStatus(messageID, 6);
        }
	}

	/**
	 * Marks the message 4, stores the localized error text as its body, and deposits it just like
	 * a successful transcription.
	 */
	private void setErrorTranscription(long messageID) {
		Log.d(TAG, "setErrorTranscription messageID="+messageID);
        MBox.getInstance().getALUMessagesDB().setMessageWatsonStatus(messageID, 4);
		setTranscriptionToDB(messageID, null);
		depositVmToMsW(messageID);
	}

	/**
	 * Requests a client-credentials token for the SPEECH scope and saves it as "aluToken". It
	 * returns 200 on success, 504 on a connection failure, and 504 or 417 on a bad reply.
	 */
	private int getToken(long messageID, String fileName) {

		Log.d(TAG, "getToken messageID=" + messageID + " fileName=" + fileName);

		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		int status_code;
		OutputStream os = null;
		BufferedWriter writer = null;

		try {
			URL url = new URL(MetaSwitchSettings.INSTANCE.getStringFromSettings("watsonTokenUrl", GET_TOKEN_URL));
			urlConnection = (HttpURLConnection) url.openConnection();
			if (urlConnection instanceof HttpsURLConnection) {
				((HttpsURLConnection)urlConnection).setSSLSocketFactory(new TLSSocketFactory());
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			// The parameters are form-encoded with Uri.Builder and sent as the POST body, not in
			// the URL.
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("client_id", client_ID)
					.appendQueryParameter("client_secret", client_Secret)
					.appendQueryParameter("grant_type", "client_credentials")
					.appendQueryParameter("scope", "SPEECH");
			String query = builder.build().getEncodedQuery();
			Log.d(TAG, "getToken() query prepared");
			os = urlConnection.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			urlConnection.connect();
			status_code = urlConnection.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
			status_code = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
			Log.d(TAG, "getToken() Exception status_code - " +  status_code);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
		if (status_code == HttpURLConnection.HTTP_OK) {
			// read response data from the token service

			try {

				json = null;
				is = urlConnection.getInputStream();
				// The 8-character buffer only sets the reader's internal size; readLine still
				// returns whole lines.
				reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) { // Read line by line
					sb.append(line + "\n");
				}

				if (sb != null) {
					json = sb.toString();
				}

			} catch (Exception e) {
				// A failed read is retryable (504) on Wi-Fi and reported as 417 otherwise;
				// requestTranscription maps a non-504 token failure straight to status 4.
				if (NetworkConnectivityManager.isWiFiConnected()) {
					status_code = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
				} else {
					status_code = HTTP_EXPECTATION_FAILED;
				}
				Log.e("Buffer Error", "Error converting result " + e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			// Only the "access_token" value is stored; the saveInSettings flag is passed as true
			// as in resetToken.
			if (json != null) {
				try {
					jObj = new JSONObject(json);
					String accessToken = jObj.getString("access_token");
					Log.d(TAG, "getToken() succeeded");
					MetaSwitchSettings.INSTANCE.saveInSettings(
							"aluToken",
							accessToken, true);
				} catch (JSONException e) {
					status_code = HTTP_EXPECTATION_FAILED;
					Log.e("JSON Parser", "Error parsing data " + e.toString());
				}
			} else {
				Log.e("JSON Parser", "Error parsing data, json = null ");
			}
		}
		if (urlConnection != null)
			urlConnection.disconnect();
		return status_code;
	}

	/**
	 * Stores the given status before arming the alarm, so the retry sees 5 and moves it to 2. The
	 * trigger time is relative to elapsedRealtime, which counts from boot.
	 */
	private void scheduleRetry(long messageID, String fileName, int retryTime, int messageStatus) {
        MBox.getInstance().getALUMessagesDB().setMessageWatsonStatus(messageID, messageStatus);
        Log.d(TAG, "scheduleRetry() messageID="+messageID+" retryTime="+new Date(retryTime).toString() + " messageStatus="+messageStatus);

        AlarmManagerMediator alarmMediator = EncoreApplication.getInstance()
                .getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
        alarmMediator.setWatsonTranscriptionRetryAlarm(context, messageID, fileName, SystemClock.elapsedRealtime() + retryTime);
	}

    /**
     * Stores an empty string rather than removing the key; requestTranscription's isEmpty check
     * then treats the token as absent.
     */
    public static void resetToken() {

        MetaSwitchSettings.INSTANCE.saveInSettings("aluToken", "", true);
        Log.d(TAG, "resetToken()");
    }

    /**
     * The result comes only from the transcription switch setting.
     */
    public static boolean needRequestWatson(long messageID) {
        return MetaSwitchSettings.INSTANCE.getTranscriptionSwitcher();
    }

    /**
     * Action strings matched in onHandleIntent; ACTION_RETRY_ALL is used by
     * startErrorTranscriptionRetry.
     */
    public static final String ACTION_GET_TRANSCRIPTION = "android.intent.action.ACTION_GET_TRANSCRIPTION";
    public static final String ACTION_RETRY = "android.intent.action.ACTION_RETRY";
    public static final String ACTION_RETRY_ALL = "android.instent.action.ACTION_RETRY_ALL";

    public interface WiFiConnectivityInterface {
        public void requestWiFi();
    }

    /**
     * Queues the retry-all action, which re-requests every message stored with status 6.
     */
    public static void startErrorTranscriptionRetry(Context context) {
        Log.i(TAG, "startErrorTranscriptionRetry");
        Intent intent = new Intent(context, WatsonHandler.class);
        intent.setAction(ACTION_RETRY_ALL);
        context.startService(intent);
    }

    /**
     * Queues one transcription request with the message id and audio file path as extras.
     */
    public static void callGetTranscription(Context context, long messageId, String filePath) {
        Log.i(TAG, "callGetTranscription messageId=" +messageId + " filePath=" + filePath);
        Intent intent = new Intent(context, WatsonHandler.class);
        intent.setAction(WatsonHandler.ACTION_GET_TRANSCRIPTION);
        intent.putExtra(WatsonHandler.IntentExtraNames.MESSAGE_ID, messageId);
        intent.putExtra(WatsonHandler.IntentExtraNames.FILE_PATH, filePath);
        context.startService(intent);
    }
}
