/*
 * Runs one background thread that keeps reopening a long-poll GET for MetaSwitch message-count
 * events while the user is logged in and the network is on. A 200 reply with events saves the sync
 * hint, starts a SYNC run of SyncManagerRefresh and waits on this object; empty replies while
 * connected and 504 replies reopen the poll at once. A faulty reply clears isServerConnecting, so
 * the next good one uploads device data and drops the stored hint. stopThread ends the loop and
 * clears the singleton for getInstance to recreate.
 */
package com.att.uinbox.syncmanager;

import android.content.Context;
import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.http.HttpController;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.networkperformance.NetworkPerformanceEnhancer;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.provisioning.NimbusLogin;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CometManager extends Thread {

	private static final String TAG = "CometManager"; 
	private static final String JSON_FIELD_NAME_EVENTS = "events"; 
	private static final String JSON_FIELD_NAME_DATA = "data"; 
	private static final String JSON_FIELD_NAME_SYNC_HINT = "syncHint"; 
	/**
	 * More than this many consecutive requests with no HTTP code (11 in a row) stop the thread;
	 * any positive code resets the count.
	 */
	private static final int MAX_ERROR_COUNTER = 10;
		
	private static CometManager instance = null;

	/**
	 * False after a faulty reply or an exception; the next 200 reply then uploads device data,
	 * clears the stored sync hint and sets it back to true.
	 */
	public static boolean isServerConnecting = true;
		
	private EolManager mEolManager = new EolManager();
	
	private volatile boolean isAlive = false;
	
	/**
	 * private constructor for singleton policy enforce
	 */
	private CometManager() {
		super("CometManager");
	}

	public synchronized static CometManager getInstance() {
		if (instance == null) 
			createInstance(EncoreApplication.getContext());
		return instance;
	}

	private synchronized static CometManager createInstance(Context context) {
		if (instance == null) {
			instance  = new CometManager();
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		Log.d(TAG, "run()  Start commet");

		// Past EOL the thread ends before isAlive is set while instance stays assigned, so
		// isCometAlive reports false and getInstance returns this finished thread.
		if (mEolManager.isAfterEol()) {
			Log.d(TAG, "after EOL, aborting");
			return;
		}

		MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
		int errCounter = 0;
		isAlive = true;

		while(isAlive) {
			Log.d(TAG, "run() Going to check if Comet can be opened");

			try {
				Log.d(TAG, "run() Check if user is logged in");
				// If login is lost the thread stops itself and leaves run without sending any
				// request.
				if (!isLoggedIn())
				{
					try {
						Log.d(TAG, "User is not logged in -> Stop Comet!");
						stopThread();
						return;
					}
					catch (Exception ex) {
						Log.e(TAG, ex);
					}
				}
				Log.d(TAG, "run() User is logged in!");
				
				// Check if network is available
				if(!NetworkConnectivityManager.isNetworkOn())
				{
					Log.d(TAG, "No Network -> Stop Comet!");
					// stopThread clears isAlive, so the while condition ends the loop after this
					// pass.
					stopThread();															
				}
				else
				{
						Log.d(TAG, "run() going to start comet");

						if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isNetworkPerformanceEnabled", false))
							NetworkPerformanceEnhancer.mapTidToComponentName(Thread.currentThread().getId(), getClass().getSimpleName());

						String httpResponse = null;
						int httpCode = 0;

						try {
							final String metaSwitchURIPrefix = settings.getMetaSwitchURIFromSettings() + "session";
							final String metaSwitchURIPostfix = "/line/events.js?events=SubscriberMessageCounts&timeout=300000";
							
							Log.d(TAG, "run() SENDING REQUEST TO : " + metaSwitchURIPrefix + metaSwitchURIPostfix +  " Comet get request ");

							Log.d(TAG, "run() waiting for Comet response...");

							// send comet get request
							HttpController.HttpResponseReturnedParameters httpResponseReturnedParamenters = HttpController.INSTANCE.handleGetWithResponseParameters(metaSwitchURIPrefix, metaSwitchURIPostfix, null, false);

							// get the http code and the json of the response from the comet as a String
							if (httpResponseReturnedParamenters != null)
							{
								httpResponse = httpResponseReturnedParamenters.getContentFromHTTP();
								httpCode = httpResponseReturnedParamenters.getHttpCode();
                                // Only a reply with a positive HTTP code resets errCounter; a null
                                // result or a code of zero or below counts as a failure.
                                if(httpCode <= 0)
                                    errCounter++;
                                else
                                    errCounter = 0;
							}
							else
							{
								errCounter++;
							}

							Log.d(TAG, "httpCode=" + httpCode);
							
							// Each failed request pauses 15 seconds, so the eleven failures that
							// stop the thread take at least 165 seconds of sleeping.
							if (httpCode <= 0)
							{
								try
								{
									Thread.sleep(15000);
								}
								catch (Exception e)
								{
									Log.e(TAG, "run() Comet sleep exception", e);
								}
							}
						}
						catch( Exception ex) {
							// An exception here leaves errCounter unchanged and httpCode 0, so the
							// reply is handled below as faulty and isServerConnecting is cleared
							// without a pause.
							Log.e(TAG, "run() Comet suffered problem",  ex);
							httpResponse = null;
							httpCode = 0;
						}

						Log.d(TAG, "errCounter=" + errCounter);
                        if(errCounter > MAX_ERROR_COUNTER)
                        {
                            Log.d(TAG, "errCounter=" + errCounter + " -> Stop Comet!");
                            stopThread();
                            break;
                        }
						
                        //The following used by QA for simulation http_code=504 (Gateway Timeout)
                        final boolean SIMULATE_COMET_504 = settings.getBooleanFromSettings("simulateComet504", false);
                        // Debug setting that turns any reply into a 504 so the loop just reopens
                        // the poll, leaving first if stopThread has run.
                        if(SIMULATE_COMET_504)
                        {
                            Log.d(TAG, "run() Simulate Comet response 504 (HttpStatus.SC_GATEWAY_TIMEOUT)");
                            {
                                try { if(!isAlive) break; }
                                catch(Exception ex) {
                                    Log.e(TAG, "run() sleep error " + ex);
                                }
                            }
                            
                            httpCode = HttpStatus.SC_GATEWAY_TIMEOUT;
                            httpResponse = null;
                        }
                        
						Log.d(TAG, "run() Comet response received:");

						Log.d(TAG, "run() Comet httpCode = " + httpCode);
						Log.d(TAG, "run() Comet Json = " + httpResponse);
						
						// A 200 with a body is parsed; when the previous exchange was faulty,
						// device data is first uploaded to MetaSwitch for the new connection.
						if (httpCode == HttpStatus.SC_OK && httpResponse != null)
						{
                            // Need to download all exist devices information and push it to MS for new Comet connection to Server.
                            if(!isServerConnecting) EventsHelper.uploadDeviceDataToMetaswitch();
	
							Log.d(TAG, "run() Comet response is valid.");
	
							// Comet is valid, parse to get events
							JSONObject cometJsonObject = new JSONObject(httpResponse);
							JSONArray events = cometJsonObject.getJSONArray(JSON_FIELD_NAME_EVENTS);
	
							// comet response is valid and empty - re open comet immediately
							if (events.length() == 0 && isServerConnecting) {
								Log.d(TAG, "run() Comet response is valid and empty");							
								continue;
							}
							else {
								if(isServerConnecting)
								{
									Log.d(TAG, "run() save sync hint");
									extractSyncHintFromJSONAndSaveToSetting(events);
								}
								else
								{
									// The flag goes back to true here, so only the first good
									// reply after a fault clears the stored hint.
									isServerConnecting = true;//Because after the "while" we wait for sync response that uses synchrint so
															  // should be aware that it can include top data		
									// Some problem, clear local sync hint and get all data
									settings.saveInSettings("syncHint", null, true);
								}

								Log.d(TAG, "run() going to start sync download from MS");
								
								startSyncWithCloud();
	                        
								// isAlive is checked under the same lock stopThread takes before
								// clearing it and notifying, so a stop that comes before the wait
								// skips it.
								synchronized (this) {
									if(isAlive) {
										Log.d(TAG, "run() wait till sync download is done..");
										this.wait();
										Log.d(TAG, "run() wait in over");
										
										// Woken by stopThread, the loop ends here; any other
										// wake-up leaves isAlive true and the poll reopens.
										if(!isAlive)
										{
											Log.d(TAG, "run() comet thread interupped by stopThread()");
											break;
										}
									}
									else
										Log.d(TAG, "run() Comet dead no wait");
								}
							}
						}
						else if (httpCode == HttpStatus.SC_OK || httpCode == HttpStatus.SC_GATEWAY_TIMEOUT)
						{
							// Server returned with 504, this is new way of server to ask Comet -> close it and open new
							continue;
						}
						else
						{
							// The comet response was faulty, try again
							isServerConnecting = false;
							Log.d(TAG, "run() wrong comet response was received, will try again...");
							{
								try { if(!isAlive) break; }
								catch(Exception ex) {
									Log.e(TAG, "run() sleep error " + ex);
								}
							}
						}

				} // end of else network is available

			} catch (Exception e) {
				// Any other failure, such as JSON without the expected fields, clears
				// isServerConnecting and waits 15 seconds unless the thread was stopped.
				Log.e(TAG, "run() had exception, will start in 15 seconds again.", e);
				isServerConnecting = false;
				try 
				{
					if (isAlive){ Thread.sleep(15 * 1000);}
					else break;
				}
				catch (Exception ex) {
					Log.e(TAG, "Catched Exception", ex);
				}
			}
		}// end of while(isAlive)
		Log.d(TAG, "end of commet thread");
	} // end of run method

	private boolean isLoggedIn()
	{
		// Requires all four: internal login state 200, a Nimbus login, accepted terms and no
		// freeze.
		return LoginController.INSTANCE.getInternalLoginState() == 200L
				&& NimbusLogin.isLoggedIn()
				&& MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsTcAccepted", false)
				&& !LoginController.INSTANCE.isFreeze();
	}
	
	private static void startSyncWithCloud()
	{
		// Explicit service intent with the REFRESH action and a SYNC extra; run then waits for a
		// notify on the Comet thread.
		Intent recintent = new Intent("com.att.action.REFRESH", null, EncoreApplication.getContext(), SyncManagerRefresh.class);
        recintent.putExtra("synmanager-action", "SYNC");
		EncoreApplication.getContext().startService(recintent);
	}

	/**
	 * get the sync hint from the JSON to the settings
	 * @param events
	 * @throws JSONException
	 */
	private static void extractSyncHintFromJSONAndSaveToSetting(JSONArray events) throws JSONException {
		// Takes events[0].data.syncHint and appends it to the stored value: saved "ab" plus new
		// "cd" is stored as "abcd".
		JSONObject metaSwitchSyncHint = events.getJSONObject(0);
		JSONObject dataJsonObject = metaSwitchSyncHint.getJSONObject(JSON_FIELD_NAME_DATA);
		String syncHint = dataJsonObject.getString(JSON_FIELD_NAME_SYNC_HINT);
		String savedSyncHint = MetaSwitchSettings.INSTANCE.getStringFromSettings("syncHint", "");
		
		syncHint = savedSyncHint.concat(syncHint);
		
		// save the entire sync-hint buffer to settings
		MetaSwitchSettings.INSTANCE.saveInSettings("syncHint", syncHint, true);
	}

	// Public method
	public synchronized static void stopThread()
	{
		if(instance == null)
		{
			Log.d(TAG, "stopThread - thread already stoped");
			return;
		}
		
		Log.d(TAG, "stopThread commet gracefuly...");

		// async method for thread terminating
		synchronized(instance){	
			// Clearing isAlive and notifying under the instance lock wakes a wait in run; nulling
			// instance lets getInstance start a new thread.
			instance.isAlive = false;
			instance.notify();
			instance = null;
		}		
	}

	public static boolean isCometAlive()
	{
		// False when no thread exists, before run has set isAlive, or after it has stopped.
		return instance != null ? instance.isAlive : false;
	}
}
