/*
 * Listens for SCO audio state broadcasts and Bluetooth ACL connect and disconnect broadcasts, and
 * forwards them to the BluetoothRouter singleton, fetched with the receiving context each time.
 */
package com.att.infra.utils.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.att.infra.utils.LogWrapper;

public class BluetoothRouterReceiver extends BroadcastReceiver {
	private static final String TAG = LogWrapper.getTag(BluetoothRouterReceiver.class);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LogWrapper.d(TAG, "BluetoothRouterReceiver.onReceive() action = " + intent.getAction());
		if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
			// Only the connected state releases a routing wait. A missing extra reads as 0 and is
			// ignored like any other state.
			if (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0) == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				LogWrapper.d(TAG, "BluetoothRouterReceiver.onReceive() SCO_AUDIO_STATE_CONNECTED going to notify");
				BluetoothRouter.getInstance(context).notifyRouted();
			}
		} else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			BluetoothDevice connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// ACL events only queue an add or remove on the router's handler thread, so onReceive
			// returns without doing file work.
			BluetoothRouter.getInstance(context).deviceConnectionStateChanged(BluetoothRouter.ADD_CONNECTED_DEVICE, connectedDevice.getAddress());
		} else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BluetoothDevice connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			BluetoothRouter.getInstance(context).deviceConnectionStateChanged(BluetoothRouter.REMOVE_CONNECTED_DEVICE, connectedDevice.getAddress());
		}
	}
}
