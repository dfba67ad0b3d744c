/*
 * Requests a cellular network with internet capability through ConnectivityManager.requestNetwork
 * and blocks the caller until a callback reports it available or 50 seconds pass. Each
 * ConnectionNetworkCallback's onAvailable binds the process to the arriving network, sets the
 * shared networkAvailable flag and wakes the waiter on syncObj. stopHipriRoute releases the
 * cellular request, then places a second request for Wi-Fi or cellular, optionally waits on it,
 * releases it and clears the process binding.
 */
package com.att.uinbox.mms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;

/**
 * Forces a mobile connection by requesting a cellular network with internet capability.
 */
public class HiPriConnectivityLHandler implements NetworkConnectivityManager.MobileConnectivityInterface {

	private final static String TAG = "HiPriConnectivityLHandler";
	private static final Object syncObj = new Object();
	/**
	 * Static and guarded by syncObj; reset to false before each requestNetwork and set true by
	 * onAvailable, so a wait that starts after the callback already fired returns at once.
	 */
	private static boolean networkAvailable;
	private static ConnectivityManager connectivityManager = (ConnectivityManager) EncoreApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Callback of the cellular request currently held, or null when none is; replaced by each
	 * beginHipriConnectivity and cleared by stopHipriRoute.
	 */
	private ConnectionNetworkCallback hipriNetworkCallback;

	/** {@inheritDoc} */
	@Override
	public boolean forceMobileConnectionForAddress(String address) {
		// The returned value is ignored, so true comes back even when the wait timed out without
		// any network.
		beginHipriConnectivity();
		// TODO handle return value...
		return true;
	}

	/**
	 * Begins the teardown process for HIPRI connectivity.
	 */
	@Override
	@SuppressLint("NewApi")
	public void stopHipriRoute(boolean waitToFinishStopProcess) {
		Log.i(TAG, "stopHipriRoute("+waitToFinishStopProcess+")");
		// Releasing the cellular request lets the system drop the forced network; the null check
		// skips unregistering when no request is held.
		if (hipriNetworkCallback != null)  {
			Log.i(TAG, "unregister Hipri Network Callback");
			connectivityManager.unregisterNetworkCallback(hipriNetworkCallback);
			hipriNetworkCallback = null;
		}
		// Requests Wi-Fi when it is connected and cellular otherwise. onAvailable then binds the
		// process to whichever network arrives until the request is released, after which the
		// process follows the system default network.
		int transportType = NetworkCapabilities.TRANSPORT_CELLULAR;
		if (NetworkConnectivityManager.isWiFiConnected()) {
			transportType =  NetworkCapabilities.TRANSPORT_WIFI;
		}
		Log.i(TAG, "unregisterNetworkCallback change to transportType=" + transportType);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(transportType);
        NetworkRequest networkRequest = builder.build();
        
        // A local callback keeps hipriNetworkCallback null; its onAvailable still rebinds the
        // process, which setProcessDefaultNetwork(null) below undoes.
        ConnectionNetworkCallback wifiNetworkCallback = new ConnectionNetworkCallback();
        synchronized (syncObj) {
            // Reset before requestNetwork so a true left over from the earlier cellular request
            // cannot end the wait early.
            networkAvailable = false;
        }
        connectivityManager.requestNetwork(networkRequest, wifiNetworkCallback);
        
        if (waitToFinishStopProcess) {
            waitForConnectivityChange(NetworkInfo.State.CONNECTED, 50000L);
        }
        // Runs whether or not the network arrived, so this second request is never kept past the
        // method.
        connectivityManager.unregisterNetworkCallback(wifiNetworkCallback);
        ConnectivityManager.setProcessDefaultNetwork(null);
        Log.i(TAG, "stopHipriRoute finish");
	}

	/**
	 * Begins the request process for HIPRI connectivity.
	 */
	@SuppressLint("NewApi")
	private synchronized int beginHipriConnectivity()  {
        // Holds the instance lock through the wait of up to 50 seconds, so a concurrent call on
        // the same instance blocks until it returns; stopHipriRoute is not synchronized and can
        // still run meanwhile.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        Log.i(TAG, "beginHipriConnectivity() requestNetwork");
		// Unregistering the previous callback first keeps at most one cellular request held by
		// this object.
		if (hipriNetworkCallback != null) {
			connectivityManager.unregisterNetworkCallback(hipriNetworkCallback);
		}
		hipriNetworkCallback = new ConnectionNetworkCallback();
		synchronized (syncObj) {
			networkAvailable = false;
		}
		connectivityManager.requestNetwork(builder.build(), hipriNetworkCallback);
	    Log.i(TAG, "beginHipriConnectivity() registerNetworkCallback");
        waitForConnectivityChange(NetworkInfo.State.CONNECTED, 50000L);
        Log.i(TAG, "beginHipriConnectivity() finish");
        // Returns 1 whether or not onAvailable fired before the timeout.
        return 1;
	}
	
	/**
	 * Waits once, not in a loop: an interrupt ends the wait silently, and matchState is only
	 * logged, since the flag checked is networkAvailable alone.
	 */
	private void waitForConnectivityChange(NetworkInfo.State matchState, long waitTimeout) {
		synchronized (syncObj) {
			try {
				Log.i(TAG, "waitForConnectivityChange() waiting for " +
						waitTimeout + " millis for Macro connection. will " +
						"notify when MARCO state is " +
						matchState);
				// If onAvailable already ran after requestNetwork, the flag is true and no wait
				// happens, so its notify is not missed.
				if (!networkAvailable) {
					syncObj.wait(waitTimeout);
				}
				Log.i(TAG, "waitForConnectivityChange() wait is over, " +
						"Macro connection should be in state " +
						matchState);
			} catch (InterruptedException e) {
				//nop
			}
		}
	}
	
    @SuppressLint("NewApi")
    private class ConnectionNetworkCallback extends ConnectivityManager.NetworkCallback {
    	
        @Override
        public void onAvailable(Network network) {
        	Log.i(TAG, "NetworkCallback.onAvailable network=" + network);
            // New sockets the process opens are bound to this network until stopHipriRoute passes
            // null.
            ConnectivityManager.setProcessDefaultNetwork(network);
            synchronized (syncObj) {
                networkAvailable = true;
                // notify wakes a single thread waiting on syncObj; a second waiter runs on until
                // its own timeout.
                syncObj.notify();
            }
        }
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        	Log.i(TAG, "NetworkCallback.onCapabilitiesChanged ");
        }
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        	Log.i(TAG, "NetworkCallback.onLinkPropertiesChanged ");
        }
        @Override
        public void onLosing(Network network, int maxMsToLive) {
        	Log.i(TAG, "NetworkCallback.onLosing ");
        }
        @Override
        public void onLost(Network network) {
        	// Only logs; the process stays bound to the lost network until stopHipriRoute clears
        	// it.
        	Log.i(TAG, "NetworkCallback.onLost -> stopHipriRoute");
        }
    }
}
