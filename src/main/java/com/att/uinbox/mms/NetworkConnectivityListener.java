package com.att.uinbox.mms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the connectivity broadcasts of the system and tells each registered handler, by a
 * message with the "what" it was registered with, that the state of the network has changed. The
 * handlers then read the network the change is about (getNetworkInfo) and the overall state
 * (getState). It listens from the first handler registered on.
 */
public enum NetworkConnectivityListener {

	INSTANCE;

	private static final String TAG = "NetworkConnectivityListener";

	public enum State {
		UNKNOWN,
		/** At least one network is connected. */
		CONNECTED,
		/** No network is connected. */
		NOT_CONNECTED
	}

	private final Map<Handler, Integer> handlers = new HashMap<Handler, Integer>();
	private volatile State state = State.UNKNOWN;
	private volatile NetworkInfo networkInfo;
	private boolean listening;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			state = noConnectivity ? State.NOT_CONNECTED : State.CONNECTED;
			networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			Log.d(TAG, "onReceive() state = " + state + " network = " + networkInfo);
			synchronized (handlers) {
				for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
					Handler handler = entry.getKey();
					handler.sendMessage(handler.obtainMessage(entry.getValue()));
				}
			}
		}
	};

	public void registerHandler(Handler handler, int what) {
		synchronized (handlers) {
			handlers.put(handler, what);
			if (!listening) {
				EncoreApplication.getContext().registerReceiver(receiver,
						new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				listening = true;
			}
		}
	}

	public void unregisterHandler(Handler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	public NetworkInfo getNetworkInfo() {
		return networkInfo;
	}

	public State getState() {
		return state;
	}
}
