package com.att.uinbox.mms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;

/**
 * Forces a mobile connection for an address through the HIPRI network feature
 * and keeps the connectivity alive by re-requesting it periodically.
 * To stop requesting connectivity, call stopHipriRoute().
 */
public class HiPriConnectivityHandler implements NetworkConnectivityManager.MobileConnectivityInterface {

	private final static String TAG = "HiPriConnectivityHandler";
	/**
	 * Static, so it is shared by every instance. waitForConnectivityChange blocks on it and
	 * ForceHipriHandler wakes it when the watched state is reached.
	 */
	private static final Object syncObj = new Object();
	/** Set under syncObj when the watched state is reached. */
	private static boolean stateReached = false;
	private static ConnectivityManager connectivityManager = (ConnectivityManager) EncoreApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	private ForceHipriHandler forceHipriHandler = null;
	
	/** {@inheritDoc} */
	@Override
	public boolean forceMobileConnectionForAddress(String address) {
		boolean success = false;
		// The result is the raw startUsingNetworkFeature code: -1 is an error, 0 means already
		// active, 1 means the request started, and 2 means not available.
		int result = beginHipriConnectivity();
		if (result == -1) {
			Log.e(TAG, "forceMobileConnectionForAddress() Error result of startUsingNetworkFeature, maybe problems");
		} else {
			// Only code 1 needs a wait. For code 0 the route is requested at once, and for code 2
			// teardown has already run inside beginHipriConnectivity.
			if (result == 1) {
				waitForConnectivityChange(NetworkInfo.State.CONNECTED,
							50000L);
			}
			
			// -1 means the address could not be resolved, so no route is requested.
			int hostAddress = NetworkConnectivityManager.addressToHostResolution(address);
			if (hostAddress == -1) {
				Log.e(TAG, "forceMobileConnectionForAddress() Could not resolve host address");
			} else {
				success = connectivityManager.requestRouteToHost(5, hostAddress);
				Log.i(TAG, "forceMobileConnectionForAddress() requestRouteToHost result: " + success);
			}
		}
		return success;
	}

	/*
	 * Network feature name for HIPRI connectivity
	 */
	private final static String NETWORK_FEATURE_ENABLE_HIPRI = "enableHIPRI";

	/**
	 * Begins the request process for HIPRI connectivity.
	 */
	private synchronized int beginHipriConnectivity() {
		// Every keep-alive tick on the handler thread calls this again, so the codes below are
		// seen repeatedly while the connection stays up.
		int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
						NETWORK_FEATURE_ENABLE_HIPRI);
		Log.i(TAG, "beginHipriConnectivity() startUsingNetworkFeature for " +
					"FEATURE_ENABLE_HIPRI result: "	+ resultInt);
		switch (resultInt) {
			case -1:
				// HIPRI connectivity failed, remove extensions from handler
				Log.i(TAG, "beginHipriConnectivity(): HIPRI connectivity failed, remove extensions from handler");
				// Cancels the keep-alive and, while still holding the instance lock, waits up to
				// 50 seconds for DISCONNECTED unless running on the handler thread.
				stopHipriRoute(true);
				break ;

			case 0:
				// the requested network is currently available (no need to wait)
				Log.i(TAG, "beginHipriConnectivity(): APN_ALREADY_ACTIVE");
				
			    if (forceHipriHandler == null) { 
                    initHandlers();
                }
                // At most one keep-alive message is pending at a time. A second caller with code 0
                // must not start a parallel 30 second cycle.
                if (forceHipriHandler.hasMessages(ForceHipriHandler.EVENT_CONTINUE_HIPRI_CONNECTIVITY)) {
                    return resultInt;
                }
                Log.i(TAG, "START EVENT_CONTINUE_HIPRI_CONNECTIVITY");
			    // The tick calls beginHipriConnectivity again, and code 0 schedules the next tick.
			    // This repeats every 30 seconds until stopHipriRoute removes the message.
			    forceHipriHandler.sendMessageDelayed(forceHipriHandler.obtainMessage(
                                ForceHipriHandler.EVENT_CONTINUE_HIPRI_CONNECTIVITY),
                                30000L);

			    	break ;

			case 1:
				// corresponds to the remote procedure call was successful and the
				// caller should begin counting the number of seconds it is willing
				// to wait for the requested network utility to become available so
				// it can be used
				Log.i(TAG, "beginHipriConnectivity(): APN_REQUEST_STARTED");
				break;

			case 2:
				// HIPRI connectivity is not available, remove extensions from handler
				Log.i(TAG, "beginHipriConnectivity(): HIPRI connectivity is not available, remove extensions from handler");
				stopHipriRoute(true);
				break ;

			default:
				break;
		}
		
		return resultInt;
	}

	/**
	 * Begins the teardown process for HIPRI connectivity.
	 */
	@Override
	public synchronized void stopHipriRoute(boolean waitToFinishStopProcess) {
		Log.i(TAG, "stopHipriRoute() going to stop HIPRI connectivity.");
		// The handler exists only after initHandlers has run, so nothing is pending before that.
		if (forceHipriHandler != null) {
			// remove pending EVENT_CONTINUE_HIPRI_CONNECTIVITY
			forceHipriHandler.removeMessages(ForceHipriHandler.EVENT_CONTINUE_HIPRI_CONNECTIVITY);
		}

		// With true, the caller blocks for up to 50 seconds, except on the handler thread. The
		// wait ends early only when a DISCONNECTED event matches.
		if (waitToFinishStopProcess && (forceHipriHandler == null
				|| Looper.myLooper() != forceHipriHandler.getLooper())) {
			waitForConnectivityChange(NetworkInfo.State.DISCONNECTED, 50000L);
		}
	}
	
	/**
	 * Creates the thread and handler once. The callers in this class hold the instance lock when
	 * they call it.
	 */
	public void initHandlers() {
		Log.i(TAG, "initHandlers");
		if (forceHipriHandler == null) {
			HandlerThread networkConnectivityHandlerThread = new HandlerThread("NetowrkConnectivityHandler");
			networkConnectivityHandlerThread.start();

			forceHipriHandler = new ForceHipriHandler(networkConnectivityHandlerThread.getLooper());
		}
	}
	
	/**
	 * Starts backup network connectivity listener.
	 * @param matchState The state to match the Macro connection to until the 
	 * 		  listener will be stopped.
	 */
	private synchronized void startNetworkConnectivityListener(NetworkInfo.State matchState) {
		if (forceHipriHandler == null) {
            initHandlers();
        }
		Log.i(TAG, "startNetworkConnectivityListener() connectionType = " +
				"TYPE_MOBILE_HIPRI, going to match to network state = " + matchState);
		
		// Set before registering so the first delivered event is compared against the new state,
		// not the previous one.
		forceHipriHandler.matchState = matchState;
		NetworkConnectivityListener.INSTANCE.registerHandler(forceHipriHandler, ForceHipriHandler.EVENT_DATA_STATE_CHANGED);
	}
	
	/**
	 * Wait for the network connectivity change to the wanted state.
	 * @param matchState The wanted network state.
	 * @param waitTimeout Time out to wait before returning even if the network state change didn't occur.
	 */
	private void waitForConnectivityChange(NetworkInfo.State matchState, long waitTimeout) {
		synchronized (syncObj) {
			stateReached = false;
		}
		startNetworkConnectivityListener(matchState);
		synchronized (syncObj) {
			try {
				Log.i(TAG, "waitForConnectivityChange() waiting for " +
						waitTimeout + " millis for Macro connection. will " +
						"notify when MARCO state is " +
						matchState);
				// The wait returns when the state is reached or after the timeout. An
				// interrupt also ends it silently.
				long deadline = System.currentTimeMillis() + waitTimeout;
				long remaining = waitTimeout;
				while (!stateReached && remaining > 0) {
					syncObj.wait(remaining);
					remaining = deadline - System.currentTimeMillis();
				}
				Log.i(TAG, "waitForConnectivityChange() wait is over, " +
						"Macro connection should be in state " +
						matchState);
			} catch (InterruptedException e) {
				//nop
			}
		}
		
		// Unregistered whether the state matched or the wait timed out.
		stopNetworkConnectivityListener();
	}
	
	/**
	 * Remove notification handler from the broadcast messages of the network 
	 * connectivity change.
	 */
	private synchronized void stopNetworkConnectivityListener() {		
		Log.i(TAG, "stopNetworkConnectivityListener()");
		if (forceHipriHandler != null) {
			NetworkConnectivityListener.INSTANCE.unregisterHandler(forceHipriHandler);
		}		
	}
	
	/**
	 * The class which extends the basic Handler and will used as the incoming
	 * handler for the TYPE_MOBILE_HIPRI network connectivity change.
	 */
	private final class ForceHipriHandler extends Handler {
		static final int EVENT_CONTINUE_HIPRI_CONNECTIVITY = 3;
		static final int EVENT_DATA_STATE_CHANGED = 2;
		
		/**
		 * Written on the caller's thread and read on the handler thread.
		 */
		NetworkInfo.State matchState;
		
		public ForceHipriHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case EVENT_CONTINUE_HIPRI_CONNECTIVITY:
					Log.i(TAG, "forceHipriHandler EVENT_CONTINUE_HIPRI_CONNECTIVITY");
					// A result of 0 reschedules the next tick. Any other result lets the cycle
					// stop.
					beginHipriConnectivity();
					break;
					
				case EVENT_DATA_STATE_CHANGED:
					NetworkInfo eventNetworkInfo = NetworkConnectivityListener.INSTANCE.getNetworkInfo();
					if (eventNetworkInfo != null) {
						String networkStateStr = eventNetworkInfo.toString();
						Log.i(TAG, "forceHipriHandler EVENT_DATA_STATE_CHANGED network info : " +
									networkStateStr + ", type " + eventNetworkInfo.getType());							
					}
					
					// Only an available TYPE_MOBILE or TYPE_MOBILE_HIPRI network in exactly
					// matchState counts. Other network types are ignored.
					if ((eventNetworkInfo != null) && eventNetworkInfo.isAvailable() &&
							((eventNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) ||
								(eventNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) && 
								eventNetworkInfo.getState().equals(matchState)) {
						Log.i(TAG, "forceHipriHandler EVENT_DATA_STATE_CHANGED, " +
								"Notify network connectivity listener for state " + matchState);
						
						synchronized (syncObj) {
							// Wakes a single waiter blocked in waitForConnectivityChange.
							stateReached = true;
							syncObj.notify();
						}
						
						// Reaching CONNECTED also starts the 30 second keep-alive, unless a tick
						// is already pending.
						if (matchState == NetworkInfo.State.CONNECTED) {
							if (forceHipriHandler.hasMessages(ForceHipriHandler.EVENT_CONTINUE_HIPRI_CONNECTIVITY)) {
								return;
							}
							
							forceHipriHandler.sendMessageDelayed(forceHipriHandler.obtainMessage(
									ForceHipriHandler.EVENT_CONTINUE_HIPRI_CONNECTIVITY), 
									30000L);
						}
					}
					break;
				default: // nothing
					break;
			}
		}
	}
	
}
