/*
 * Tracks whether app data can be sent right now, and over which network, through one shared
 * instance. init stores the Application, fetches the connectivity, telephony and Wi-Fi services,
 * and registers for call-state changes. Each recompute in onNetworkChanged reads Wi-Fi state, the
 * mobile subtype, the call state and the mobile-data and airplane settings. From these it derives
 * the network class, the data-enabled flag and the active network type. Changes to the data flag
 * and the active network are pushed to registered NetworkStateListener objects, which the class
 * itself also implements.
 */
package com.att.infra.network.manager;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.att.infra.utils.LogWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Instance methods that read settings or system services need init to have run first, because
 * application and the three managers stay null until initInstance sets them.
 */
public final class NetworkManager implements NetworkStateListener {

	/**
	 * 2G Network
	 */
	public static final int _2G = 0x22;

	/**
	 * 3G or better
	 */
	public static final int _3G = 0x33;

	/**
	 * 4G or better
	 */
	public static final int _4G = 0x44;

	public static final int ERROR_NETWORK = 2342;

	public static final int ERROR_NETWORK_AUDIO_NOT_AVAILABLE = 0x02;

	public static final int ERROR_NETWORK_DATA_NOT_AVAILABLE = 0x00;

	public static final int NETWORK_DATA_AVAILABLE = 0x01;

	/* Network Priorities */
	private static final int MOBILE_NETWORK_PRIORITY = 0x04;

	/**
	 * The two network priority values only pick a branch in onNetworkChanged; their numeric order
	 * is never compared.
	 */
	private static final int WIFI_NETWORK_PRIORITY = 0x03;

	/* Feature Priorities */
	private static final int PRIORITY_AUDIO = 0x00;

	/**
	 * Chosen from the call state in onNetworkChanged: audio while a call is ringing or off-hook,
	 * data when idle.
	 */
	private static final int PRIORITY_DATA = 0x01;

	/**
	 * Mobile subtypes counted as 2G. A subtype in neither array leaves both isConnectedTo_xG
	 * checks false, so onNetworkChanged still reports _2G.
	 */
	private static final int[] NETWORK_TYPE_2G = { TelephonyManager.NETWORK_TYPE_GPRS,
		TelephonyManager.NETWORK_TYPE_EDGE };

	/**
	 * LTE is in this list, so an LTE link is reported as _3G.
	 */
	private static final int[] NETWORK_TYPE_3G_PLUS = { TelephonyManager.NETWORK_TYPE_UMTS,
		TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA,
		TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EVDO_0,
		TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
		TelephonyManager.NETWORK_TYPE_LTE };

	public static final int getHostAsId(String hostString) throws Exception {
		Uri uri = Uri.parse(hostString);
		String hostName = uri.getHost();

		hostName = (!TextUtils.isEmpty(hostName)) ? hostName : hostString;
		return lookupHost(hostName);
	}

	public static final NetworkManager getInstance() {
		return NetworkManagerSingleTone.instance;
	}

	public static final void init(Application application) {
		getInstance().initInstance(application);
	}

	/**
	 *
	 * Lookup DNS for the specified host name, return it id
	 *
	 */
	private static final int lookupHost(String hostName) throws Exception {
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
			// The host name goes into the message and the original lookup failure is kept as the
			// cause.
			throw new Exception("Error resolving host: '" + hostName + "'", e);
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8)
				| (addrBytes[0] & 0xff);
		/* Convert to Little Endian */
		return addr;
	}

	private Application application;
	private boolean audioEnabled;

	private ConnectivityManager connectivityManager;

	/**
	 * Starts true, so the first recompute notifies only if data turns out to be unavailable.
	 */
	private boolean dataEnabled = true;
	/**
	 * Only consulted on the Wi-Fi path; the mobile path and any data-enabled result reset it to
	 * true.
	 */
	private boolean routeToHost = true;
	private boolean wifiEnabled = false;
	/* Network */
	/* Misc */
	private int activeNetwork = -1;
	private int featurePriority = PRIORITY_AUDIO;
	/**
	 * Stays -1 until the first onNetworkChanged, which then sets it to _3G or _2G.
	 */
	private int networkType = -1;
	private Vector<NetworkStateListener> listeners = new Vector<NetworkStateListener>();

	private final String TAG = getClass().getSimpleName();
	/**
	 * 0 means not started, 1 means init is running, 2 means init is done; listener forwarding of
	 * data changes waits for 2.
	 */
	private int initialized = 0;

	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;

	/* ************************************************ */

	/**
	 *
	 * Private Constructor for singleton class.
	 *
	 */
	private NetworkManager() {

	}

	public final void addListener(NetworkStateListener listener) {
		listeners.add(listener);
	}

	/**
	 * True on 3G or better, or on 2G while Wi-Fi carries data; false before the first recompute,
	 * while networkType is -1.
	 */
	public final boolean canSupportBothDataAndAudio() {
		return (networkType == _2G && wifiEnabled) || (networkType == _3G);
	}

	/**
	 *
	 * @return the current call state
	 */
	public int getCallState() {
		return telephonyManager.getCallState();
	}

	/**
	 * @return the networkType
	 */
	public int getNetworkType() {
		return networkType;
	}

	/**
	 * Recomputes only when the value actually changes, so repeated calls with the same flag cost
	 * nothing.
	 */
	public void hasRouteToHost(boolean hasRouteToHost) {
		if (routeToHost != hasRouteToHost) {
			routeToHost = hasRouteToHost;
			onNetworkChanged();
		}
	}

	public boolean hasRouteToHost() {
		return routeToHost;
	}

	public final boolean isAirplaneModeEnabled() {
		// A missing setting counts as off.
		return (android.provider.Settings.System.getInt(application.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
	}

	public final boolean isAudioEnabled() {
		return audioEnabled;
	}

	public final boolean isDataEnabled() {
		return dataEnabled;
	}

	public final boolean isDataRoamingEnabled() {
		// A missing setting counts as roaming off.
		return Settings.Secure.getInt(application.getContentResolver(), "data_roaming", 0) > 0;
	}

	public final boolean isMobileDataEnabled() {
		// Here a missing setting counts as enabled, the opposite default to roaming.
		return (Settings.Secure.getInt(application.getContentResolver(), "mobile_data", 1) == 1);
	}

	public final boolean isWifiEnabled() {
		return wifiEnabled;
	}

	@Override
	public void onActiveNetworkChanged(int type) {
		LogWrapper.i(TAG, "Active Network changed to: " + type);
	}

	@Override
	public void onDataFeatureChanged(boolean dataEnabled) {
		// The field is stored even during init, but listeners hear about it only once initialized
		// reaches 2.
		this.dataEnabled = dataEnabled;
		LogWrapper.i(TAG, "Data feature changed to: " + (dataEnabled ? "Enabled" : "Disabled"));
		if (initialized == 2) {
			for (NetworkStateListener l : listeners) {
				l.onDataFeatureChanged(this.dataEnabled);
			}
		}
	}

	void onNetworkChanged() {
		// Despite the variable name, this is the Wi-Fi connection info; it decides below which
		// path is taken.
		NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		final boolean isConnectedTo_3G;
		final boolean isConnectedTo_2G;

		final boolean mobileDataEnabled;
		final boolean airplaneModeEnabled;
		/* If DATA connection is active and available */
		isConnectedTo_3G = isConnectedTo_xG(NETWORK_TYPE_3G_PLUS);
		isConnectedTo_2G = isConnectedTo_xG(NETWORK_TYPE_2G);

		// Anything not matched as 3G-plus, including no mobile link at all, is recorded as _2G.
		if (isConnectedTo_3G) {
			networkType = _3G;
		} else {
			networkType = _2G;
		}

		mobileDataEnabled = isMobileDataEnabled();
		airplaneModeEnabled = isAirplaneModeEnabled();

		LogWrapper.d(TAG, "-------- Network Details ---------");
		LogWrapper.d(TAG, "WiFi Enabled: " + wifiManager.isWifiEnabled());
		LogWrapper.d(TAG, "WiFi Available: " + mobileNetwork.isAvailable());
		LogWrapper.d(TAG, "WiFi Connected: " + mobileNetwork.isConnected());
		LogWrapper.d(TAG, "Route To Host: " + routeToHost);
		LogWrapper.d(TAG, "isConnectedTo_3G: " + isConnectedTo_3G);
		LogWrapper.d(TAG, "isConnectedTo_2G: " + isConnectedTo_2G);
		LogWrapper.d(TAG, "Mobile Data Enabled: " + mobileDataEnabled);
		LogWrapper.d(TAG, "Airplane Mode Enabled: " + airplaneModeEnabled);

		/* Audio has priority while a call is active, otherwise Data */
		final int phoneCallState = telephonyManager.getCallState();

		// Ringing and off-hook both count as non-idle, so audio takes priority as soon as a call
		// rings.
		featurePriority = (phoneCallState != TelephonyManager.CALL_STATE_IDLE) ? PRIORITY_AUDIO : PRIORITY_DATA;

		String _priority = null;
		switch (featurePriority) {
		case PRIORITY_AUDIO:
			_priority = "Audio";
			break;
		case PRIORITY_DATA:
			_priority = "Data";
			break;
		default:
			_priority = "UNKNOWN";
			break;
		}

		LogWrapper.d(TAG, "priority: " + _priority);

		boolean dataEnabled = false;

		/* Set the Highest active Network Priority one. */
		int networkPriority = ((mobileNetwork.isConnected()) ? WIFI_NETWORK_PRIORITY : MOBILE_NETWORK_PRIORITY);

		// A connected Wi-Fi link takes the Wi-Fi path; otherwise the mobile rules apply.
		switch (networkPriority) {
		case WIFI_NETWORK_PRIORITY:
			// Wi-Fi must be switched on, available and, by the last report, able to reach the
			// host.
			dataEnabled = wifiManager.isWifiEnabled() && (mobileNetwork.isAvailable() && routeToHost);
			wifiEnabled = dataEnabled;
			break;
		case MOBILE_NETWORK_PRIORITY:
			routeToHost = true;// Irrelevant for mobile network

			// Example: EDGE during an active call gives false, because 2G data is allowed only
			// when no call holds the radio; UMTS gives true if mobile data is on and airplane mode
			// off.
			dataEnabled = (isConnectedTo_3G || (isConnectedTo_2G && featurePriority == PRIORITY_DATA)) && mobileDataEnabled
					&& !airplaneModeEnabled;
			wifiEnabled = false;
			break;

		default:
			wifiEnabled = false;
			break;
		}

		// A working data path means any earlier unreachable-host report no longer applies.
		if (dataEnabled) {
			routeToHost = true;
		}

		LogWrapper.d(TAG, "dataEnabled: " + dataEnabled);
		LogWrapper.d(TAG, "----------------------------------");

		/* Notify on Data enabling / disabling */
		if (dataEnabled != this.dataEnabled) {
			// Compared with the stored field so listeners hear only real transitions.
			onDataFeatureChanged(dataEnabled);
		}

		/* Notify on Active Network change */
		int active = activeNetwork;

		// With no active network the value becomes -1; otherwise it becomes the connectivity type
		// reported by the system.
		if (activeNetworkInfo == null) {
			active = -1;
		} else if (activeNetworkInfo.getType() != activeNetwork) {
			active = activeNetworkInfo.getType();
		}

		// Listeners are called on whatever thread ran this recompute, such as the call-state
		// callback.
		if (activeNetwork != active) {
			activeNetwork = active;

			for (NetworkStateListener l : listeners) {
				l.onActiveNetworkChanged(activeNetwork);
			}
		}

	}

	public final void removeListener(NetworkStateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Only writes the setting; cached state changes on the next onNetworkChanged.
	 */
	public final void setAirplaneModeEnabled(boolean enabled) {
		android.provider.Settings.Global.putInt(application.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1
				: 0);
	}

	public final void setDataRoamingEnabled(boolean enabled) {
		Settings.Secure.putInt(application.getContentResolver(), "data_roaming", enabled ? 1 : 0);
	}

	public final void setMobileDataEnabled(boolean enabled) {

		/* Let's just modify the Settings control */
		Settings.Secure.putInt(application.getContentResolver(), "mobile_data", enabled ? 1 : 0);

	}

	private final boolean isConnectedTo_xG(final int[] networkTypes) {
		// Requires the mobile link to be available, not connected, before its subtype is matched.
		NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		/* If DATA connection is active and available */
		return activeNetwork != null && activeNetwork.isAvailable() && isNetworkSubType(activeNetwork.getSubtype(), networkTypes);
	}

	private boolean isNetworkSubType(int networkSubtype, final int[] networkTypes) {
		boolean iSubType = false;
		for (final int n : networkTypes) {
			if (n == networkSubtype) {
				iSubType = true;
				break;
			}
		}

		return iSubType;
	}

	/**
	 *
	 * Inner Class for SingleTone
	 *
	 */
	private static final class NetworkManagerSingleTone {

		/**
		 * Built when the holder class is first loaded, so getInstance creates the instance lazily
		 * and once.
		 */
		static final NetworkManager instance = new NetworkManager();
	}

	/**
	 * Synchronized, and guarded by initialized, so later init calls do nothing.
	 */
	private synchronized void initInstance(Application application) {
		if (initialized == 0) {
			initialized = 1;
			this.application = application;

			connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
			telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
			wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);

			telephonyManager.listen(new PhoneStateListener() {

				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					// Called when the call state changes. The incomingNumber
					// will be set if the
					// state is RINGING.
					onNetworkChanged();
				}
			}, PhoneStateListener.LISTEN_CALL_STATE);
			/* Network Connectivity */
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			// Seeding activeNetwork here means the recompute below sees no change and sends no
			// initial active-network callback.
			if ((activeNetworkInfo != null) && (activeNetworkInfo.getType() != activeNetwork)) {
				activeNetwork = activeNetworkInfo.getType();
			}

			onNetworkChanged();

			// Set after the first recompute, so its data-flag change reaches no listener.
			initialized = 2;

		}
	}
}
