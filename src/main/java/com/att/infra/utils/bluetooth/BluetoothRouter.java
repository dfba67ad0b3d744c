/*
 * Keeps a saved set of connected Bluetooth device addresses and routes audio over Bluetooth SCO
 * when at least one device is known. Connection changes arrive as messages on a private handler
 * thread, which adds or removes addresses and rewrites the file. Removing the last address also
 * stops SCO if routing had been confirmed. startRouteAudioToBluetooth starts SCO, posts two
 * delayed timeout messages, and blocks on the shared lock object until notifyRouted or a timeout
 * handler calls notify. That one lock object guards the singleton, the device set and the routed
 * flag.
 */
package com.att.infra.utils.bluetooth;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.att.infra.utils.FileUtils;
import com.att.infra.utils.LogWrapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BluetoothRouter {
	private static final String TAG = LogWrapper.getTag(BluetoothRouter.class);
	
	/**
	 * Codes 1 and 2 are the delayed timeouts posted by startRouteAudioToBluetooth, and codes 3 and
	 * 4 come through deviceConnectionStateChanged. All four go to one handler, so the values must
	 * stay distinct.
	 */
	public static final int BLUETOOTH_ROUTE_TIMEOUT_EVENT = 1;
	public static final int BLUETOOTH_ROUTE_RESPONSE_TIMEOUT_EVENT = 2;
	/**
	 * The 500 ms response timeout normally releases the waiting caller first. The 1500 ms route
	 * timeout fires later and stops SCO unless a connected notice has set routed and removed it.
	 */
	private static final int BLUETOOTH_ROUTE_TIMEOUT_MILLIS = 1500;
	private static final int BLUETOOTH_ROUTE_RESPONSE_TIMEOUT_MILLIS = 500;
	private static final String BT_FILE_NAME = "connectedbt.ser";
	public static final int ADD_CONNECTED_DEVICE = 3;
	public static final int REMOVE_CONNECTED_DEVICE = 4;

	/**
	 * Never null after construction, because loadConnectedDevices falls back to an empty
	 * synchronized set.
	 */
	private Set<String> connectedDevices;
	private static BluetoothRouter instance = null;
	private static Object bluetoothLockObject = new Object();
	private HandlerThread helperHandlerThread;
	private BluetoothRouterHandler bluetoothRouterHandler;
	private Context context;
	/**
	 * Set by notifyRouted and cleared before each routing attempt and after the last device is
	 * removed. The timeout handler reads it under the lock.
	 */
	private boolean routed = false;
	
	/**
	 * The thread is started before the handler is built, because the handler needs the thread's
	 * looper. The device set is loaded here, so it exists before any message can be handled.
	 */
	private BluetoothRouter(Context context) {
		this.context = context;
		helperHandlerThread = new HandlerThread("BluetoothRouter");
		helperHandlerThread.start();
		while (!helperHandlerThread.isAlive());
		bluetoothRouterHandler = new BluetoothRouterHandler(helperHandlerThread.getLooper());
		loadConnectedDevices();
	}
	
	/**
	 * Runs on the handler thread. A duplicate address leaves the set unchanged but still rewrites
	 * the file. Save errors are logged, not thrown.
	 */
	private void addConnectedDevice(String connectedDeviceAddress) {
		try {
			synchronized (bluetoothLockObject) {
				if (connectedDevices != null && !connectedDevices.contains(connectedDeviceAddress)) {
					connectedDevices.add(connectedDeviceAddress);
				}
				saveConnectedDevices(context);
			}
		} catch (Exception e) {
			LogWrapper.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Creates the instance on the first call. Every call replaces the stored context with the
	 * caller's, so the handler uses whichever context was passed last.
	 */
	public static BluetoothRouter getInstance(Context context) {
		synchronized (bluetoothLockObject) {
			if (BluetoothRouter.instance == null) {
				synchronized (bluetoothLockObject) {
					if (BluetoothRouter.instance == null) {
						BluetoothRouter.instance = new BluetoothRouter(context);
					}
				}
			}
			BluetoothRouter.instance.setContext(context);
		}
		return BluetoothRouter.instance;
	}

	/**
	 * If the file is missing or unreadable, the set stays null (read errors are logged) and a new
	 * empty set is used, so a first run starts with zero devices.
	 */
	private void loadConnectedDevices() {
		try {
			connectedDevices = (Set<String>) FileUtils.loadSerializable(context, BT_FILE_NAME);
		} catch (Exception e) {
			LogWrapper.e(TAG, e.getMessage(), e);
		}
		if (connectedDevices == null) {
			connectedDevices = Collections.synchronizedSet(new HashSet<String>());
		}
		LogWrapper.d(TAG, "BluetoothRouterHandler.loadConnectedDevices() " + connectedDevices.size()
				+ " connected devices");
	}
	
	/**
	 * Removing an unknown address changes nothing. When the set becomes empty while routing is
	 * confirmed, SCO is stopped before saving, and the empty set then deletes the file.
	 */
	private void removeConnectedDevice(Context context, String connectedDeviceAddress) {
		try {
			synchronized (bluetoothLockObject) {
				if (connectedDevices != null) {
					connectedDevices.remove(connectedDeviceAddress);
				}
				if ((connectedDevices == null || connectedDevices.size() == 0) && routed) {
					stopRouteAudioToBluetooth(context);
					routed = false;
				}
				saveConnectedDevices(context);
			}
		} catch (Exception e) {
			LogWrapper.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * An empty set deletes the file instead of writing it, so a later load gets nothing and falls
	 * back to an empty set.
	 */
	private void saveConnectedDevices(Context context) {
		if (connectedDevices != null && !connectedDevices.isEmpty()) {
			LogWrapper.d(TAG, "BluetoothRouterHandler.saveConnectedDevices() " + connectedDevices.size()
					+ " connected Bluetooth devices");
			if (FileUtils.saveSerializable(context, connectedDevices, BT_FILE_NAME)) {
				LogWrapper.d(TAG, "BluetoothRouterHandler.saveConnectedDevices() file saved");
			} else {
				LogWrapper.d(TAG, "BluetoothRouterHandler.saveConnectedDevices() failed to save file");
			}
		} else {
			LogWrapper.d(TAG, "BluetoothRouterHandler.saveConnectedDevices() no connected Bluetooth devices");
			if (FileUtils.deleteInternalFile(context, BT_FILE_NAME)) {
				LogWrapper.d(TAG, "BluetoothRouterHandler.saveConnectedDevices() file deleted");
			} else {
				LogWrapper.d(TAG, "BluetoothRouterHandler.saveConnectedDevices() failed to delete file");
			}
		}
	}
	
	/**
	 * Queues the address as the message object on the handler thread, so set updates run one at a
	 * time in arrival order.
	 */
	public void deviceConnectionStateChanged(int what, String connectedDeviceAddress) {
		this.bluetoothRouterHandler.sendMessage(this.bluetoothRouterHandler.obtainMessage(what, connectedDeviceAddress));
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Cancels the pending route timeout (code 1) so it will not stop SCO, then wakes the caller
	 * blocked in startRouteAudioToBluetooth.
	 */
	public void notifyRouted() {
		LogWrapper.d(TAG, "BluetoothUtils.notifyRouted()");
		synchronized (bluetoothLockObject) {
			routed = true;
			bluetoothRouterHandler.removeMessages(1);
			bluetoothLockObject.notify();
		}
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void startRouteAudioToBluetooth(Context context) {
		this.context = context;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		LogWrapper.d(TAG, "VVMApplication.setApplicationAudioMode() isBluetoothScoAvailableOffCall = "
				+ audioManager.isBluetoothScoAvailableOffCall());
		LogWrapper.d(TAG, "VVMApplication.setApplicationAudioMode() isBluetoothScoOn = "
				+ audioManager.isBluetoothScoOn());
		LogWrapper.d(TAG, "VVMApplication.setApplicationAudioMode() isBluetoothA2dpOn = "
				+ audioManager.isBluetoothA2dpOn());
		// If a device is known but SCO cannot be used off-call, or SCO or A2DP is already on, the
		// method returns at once without blocking.
		if (connectedDevices.size() > 0 && audioManager.isBluetoothScoAvailableOffCall()
				&& !audioManager.isBluetoothScoOn() && !audioManager.isBluetoothA2dpOn()) {
			LogWrapper.d(TAG, "BluetoothUtils.routeAudioToBluetooth() going to route audio to Bluetooth device");
			synchronized (bluetoothLockObject) {
				// Cleared before starting, so a confirmation left over from an earlier attempt
				// cannot keep the timeout from stopping this one.
				routed = false;
			}
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
			// Both timeouts are posted before waiting, so the wait below ends even if no SCO
			// connected broadcast arrives.
			bluetoothRouterHandler.sendEmptyMessageDelayed(BLUETOOTH_ROUTE_TIMEOUT_EVENT,
					BLUETOOTH_ROUTE_TIMEOUT_MILLIS);
			bluetoothRouterHandler.sendEmptyMessageDelayed(BLUETOOTH_ROUTE_RESPONSE_TIMEOUT_EVENT,
					BLUETOOTH_ROUTE_RESPONSE_TIMEOUT_MILLIS);
			// Block until SCO is reported connected or one of the timeouts fires
			synchronized (bluetoothLockObject) {
				try {
					LogWrapper.d(TAG, "BluetoothUtils.routeAudioToBluetooth() waiting");
					bluetoothLockObject.wait();
					// The response timeout is dropped whatever ended the wait. The route timeout
					// stays queued unless notifyRouted removed it.
					bluetoothRouterHandler.removeMessages(BLUETOOTH_ROUTE_RESPONSE_TIMEOUT_EVENT);
					LogWrapper.d(TAG, "BluetoothUtils.routeAudioToBluetooth() notified, wait is released!");
				} catch (Exception e) {
					LogWrapper.e(TAG, e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Undoes the two start calls. The route timeout calls it when no confirmation came, and the
	 * last device removal calls it too.
	 */
	public synchronized void stopRouteAudioToBluetooth(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.stopBluetoothSco();
		audioManager.setBluetoothScoOn(false);
	}
	
	/**
	 * Timeout messages carry no object, while device messages carry the address string in obj.
	 */
	private class BluetoothRouterHandler extends Handler {
		public BluetoothRouterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BLUETOOTH_ROUTE_TIMEOUT_EVENT) {
				LogWrapper.d(TAG, "BluetoothRouterHandler.handleMessage() BLUETOOTH_ROUTE_TIMEOUT");
				synchronized (bluetoothLockObject) {
					// When SCO never reported connected, it is torn down here. The waiter is
					// notified in either case.
					if (!routed) {
						stopRouteAudioToBluetooth(context);
					}
					bluetoothLockObject.notify();
				}
			} else if (msg.what == BLUETOOTH_ROUTE_RESPONSE_TIMEOUT_EVENT) {
				LogWrapper.d(TAG, "BluetoothRouterHandler.handleMessage() BLUETOOTH_ROUTE_RESPONSE_TIMEOUT_EVENT");
				synchronized (bluetoothLockObject) {
					bluetoothLockObject.notify();
				}
			} else if (msg.what == ADD_CONNECTED_DEVICE) {
				LogWrapper.d(TAG, "BluetoothRouterHandler.handleMessage() ADD_CONNECTED_DEVICE");
				addConnectedDevice((String) msg.obj);
			} else if (msg.what == REMOVE_CONNECTED_DEVICE) {
				LogWrapper.d(TAG, "BluetoothRouterHandler.handleMessage() REMOVE_CONNECTED_DEVICE");
				removeConnectedDevice(BluetoothRouter.this.context, (String) msg.obj);
			} else {
				super.handleMessage(msg);
			}
		}
	}
}
