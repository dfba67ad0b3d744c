package com.att.utils;

import android.content.Context;

/**
 * The application's access to the routing of its audio to a Bluetooth headset; the work is done
 * by {@link com.att.infra.utils.bluetooth.BluetoothRouter}.
 */
public enum BluetoothRouter {
	INSTANCE;

	/**
	 * Loads the Bluetooth devices known to be connected, kept across restarts.
	 */
	public void loadConnectedDevices(Context context) {
		// The router loads the devices when it is created.
		com.att.infra.utils.bluetooth.BluetoothRouter.getInstance(context);
	}

	/**
	 * Routes the audio to a connected Bluetooth headset, if there is one; waits briefly for the
	 * route.
	 */
	public void startRouteAudioToBluetooth(Context context) {
		com.att.infra.utils.bluetooth.BluetoothRouter.getInstance(context).startRouteAudioToBluetooth(context);
	}

	public void stopRouteAudioToBluetooth(Context context) {
		com.att.infra.utils.bluetooth.BluetoothRouter.getInstance(context).stopRouteAudioToBluetooth(context);
	}
}
