/*
 * Reports and steers the device's network connections for the messaging app: static queries read
 * ConnectivityManager, TelephonyManager and system settings to tell WiFi, mobile, roaming,
 * airplane and radio state. The single enum instance holds the mutable state: a count of open
 * HIPRI requests, a mobile connectivity handler chosen by API level at construction, and a
 * background handler that reacts to data state events. forceMobileConnectionForAddress raises the
 * count, starts that handler and delegates to the mobile handler; stopHipriRoute lowers the count
 * and tears the route down only at zero, so the two calls must be paired. Data state events from
 * NetworkConnectivityListener are handled on a dedicated thread, where loss of connectivity stops
 * comet and recovery restarts comet and the reconnection sync. WiFi switching disables WiFi and
 * re-enables it later through timers.
 */
package com.att.uinbox.mms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.mms.transaction.Transaction;
import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ApplicationSettings;
import com.att.http.HTTPRequestHandler;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.protocol.alu.watson.WatsonHandler;
import com.att.uinbox.syncmanager.CometManager;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * As an enum with one constant, the instance is built once by the JVM, so the instance fields
 * below are shared by every caller and the synchronized methods all lock on this one object.
 */
public enum NetworkConnectivityManager {
	INSTANCE; // singleton

	/**
	 * Implemented per API level; the instance forwards HIPRI start and stop requests to whichever
	 * implementation the constructor picked.
	 */
	public interface MobileConnectivityInterface{
        public boolean forceMobileConnectionForAddress(String destinationHost);
        public void stopHipriRoute(boolean waitToFinishStopProcess);
    }

	// Extra timeout
	public static final int APN_EXTENSION_WAIT = 30 * 1000;

	// APN states
	// Mobile connection is connected
	public static final int MOBILE_CONNECTION_STATE_CONNECTED = 1;
	// Mobile connection is not connected
	public static final int MOBILE_CONNECTION_STATE_NOT_CONNECTED = 2;
	// Mobile connection is not available ( device in airplane mode or mobile data disabled )
	public static final int MOBILE_CONNECTION_STATE_NOT_AVAILABLE = 3;

	/**
	 * Message code under which initHandlers registers the connectivity handler with
	 * NetworkConnectivityListener and which handleMessage acts on.
	 */
	public static final int EVENT_DATA_STATE_CHANGED = 2;
	public static final int EVENT_CONTINUE_HIPRI_CONNECTIVITY = 3;

	private static final String TAG = "NetworkConnectivityManager";

    /**
     * These statics call getSystemService on EncoreApplication.getContext() during class
     * initialization, so the application context must already be set the first time this enum is
     * touched.
     */
    private static TelephonyManager telephonyManager = (TelephonyManager) EncoreApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	private static ConnectivityManager connectivityManager = (ConnectivityManager) EncoreApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    private static WifiManager wifiManager = (WifiManager) (EncoreApplication.getContext().getSystemService(Context.WIFI_SERVICE));

	/**
	 * Created lazily by initHandlers and released by closeHandlers; null means no handler thread
	 * is running.
	 */
	private ConnectivityHandler connectivityHandler;

	/**
	 * Cache of host name to resolved address, filled only on successful lookups by getHostAddress
	 * and never cleared, so a name is resolved at most once per process.
	 */
	private static Map<String, Integer> hostNameToHostAddress = new HashMap<String, Integer>();

	/**
	 * Starts true and is set true again whenever the listener reports no connection; the first
	 * successful reconnection sync clears it, so the refresh service and transcription retry run
	 * once per recovery rather than on every connectivity event.
	 */
	private boolean backFromNoConnectivity = true;

	/**
	 * Number of forceMobileConnectionForAddress calls not yet matched by stopHipriRoute; guarded
	 * by the instance lock of those synchronized methods.
	 */
	private int openHiPriConnectionsCounter = 0;

	/**
	 * On Lollipop devices mobile connectivity must be handled by system API
	 * while on previous devices only by programmatic way using Telephony ConnectivityManager
	 */
	private MobileConnectivityInterface mobileConnectivityHandler;

	/**
	 * Runs once when the singleton is created, so the handler choice is fixed for the life of the
	 * process.
	 */
	NetworkConnectivityManager() {
        if (Build.VERSION.SDK_INT < 21) {
            mobileConnectivityHandler = new HiPriConnectivityHandler();
        } else {
            mobileConnectivityHandler = new HiPriConnectivityLHandler();
        }
	}

	/**
	 * The context argument is ignored; the answer comes from the TelephonyManager cached at class
	 * load.
	 */
	public static boolean isNetworkRoaming(Context context) {
		return telephonyManager.isNetworkRoaming();
	}

	/**
	 * True only when mobile data is enabled and the secure DATA_ROAMING setting is above zero; a
	 * missing setting counts as roaming data off.
	 */
	public static boolean getDataOnRoamingEnabled(Context context) {
		boolean dataRoaming = false;
		try {
            dataRoaming = getMobileDataEnabled() && Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.DATA_ROAMING) > 0;
		} catch (Settings.SettingNotFoundException e) {
			dataRoaming = false;
		}
		return dataRoaming;
	}

	public static void displayRoamingSettingsScreen(Context context) {
		try {
			// Opens the phone app's settings activity by explicit component;
			// FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
			Intent dataRoamingSettingsIntent = new Intent(Intent.ACTION_MAIN).setClassName(
					"com.android.phone", "com.android.phone.Settings").addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(dataRoamingSettingsIntent);
		} catch (ActivityNotFoundException e) {
			// Devices without that component end up here, and the call returns with nothing shown.
			Log.e(TAG, e);
		}
	}

	public static boolean isMobileAvailable() {
		// When there is no active network or it is WiFi, the loop below substitutes the first
		// available non-WiFi network, so a phone on WiFi can still report its mobile network as
		// available.
		NetworkInfo net = connectivityManager.getActiveNetworkInfo();
		Log.i(TAG, "NetworkInfo: " + net);
		if (net == null || net.getType() == ConnectivityManager.TYPE_WIFI) {
			NetworkInfo[] nets = connectivityManager.getAllNetworkInfo();
			if (nets != null) {
				for (NetworkInfo n : nets) {
					if (n.isAvailable() && n.getType() != ConnectivityManager.TYPE_WIFI) {
						net = n;
						Log.i(TAG, "isConnected: " + net + " type " + net.getTypeName());
						break;
					}
				}
			}
		}

		int type = -1;
		if (net != null)
			type = net.getType();

		boolean isAvailable = (net == null) ? false : net.isAvailable();
		// Unlike isMobileConnected, this set includes TYPE_MOBILE_MMS, so an available MMS-only
		// network counts here.
		boolean isMobileNet = type == ConnectivityManager.TYPE_MOBILE
				|| type == ConnectivityManager.TYPE_MOBILE_DUN
				|| type == ConnectivityManager.TYPE_MOBILE_MMS
				|| type == ConnectivityManager.TYPE_MOBILE_HIPRI
				|| type == ConnectivityManager.TYPE_MOBILE_SUPL;

		Log.i(TAG, "isMobileConnectionAvailable: " + isMobileNet + " isAvailable "
				+ isAvailable);
		return isMobileNet && isAvailable;
	}

	public static boolean isMobileConnected() {
		NetworkInfo net = connectivityManager.getActiveNetworkInfo();
		Log.i(TAG, "NetworkInfo: " + net);
		// Same fallback as isMobileAvailable, but the substitute must be connected or connecting
		// rather than merely available.
		if (net == null || net.getType() == ConnectivityManager.TYPE_WIFI) {
			NetworkInfo[] nets = connectivityManager.getAllNetworkInfo();
			if (nets != null) {
				for (NetworkInfo n : nets) {
					if (n.isConnectedOrConnecting() && n.getType() != ConnectivityManager.TYPE_WIFI) {
						net = n;
						Log.i(TAG, "isConnected: " + net + " type " + net.getTypeName());
						break;
					}
				}
			}
		}

		int type = -1;
		if (net != null)
			type = net.getType();

		boolean isConnected = (net == null) ? false : net.isConnectedOrConnecting();
		// TYPE_MOBILE_MMS is left out here, so a connection that exists only for MMS does not
		// count as mobile connected.
		boolean isMobileNet = type == ConnectivityManager.TYPE_MOBILE
				|| type == ConnectivityManager.TYPE_MOBILE_DUN
				|| type == ConnectivityManager.TYPE_MOBILE_SUPL
				|| type == ConnectivityManager.TYPE_MOBILE_HIPRI;

		Log.i(TAG, "isMobileConnectionAvailable: " + isMobileNet + " isConnected "
				+ isConnected);
		return isMobileNet && isConnected;
	}

	public static boolean isWiFiConnected() {
		NetworkInfo netInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Requires a fully connected WiFi network; a WiFi link still connecting counts as not
		// connected, unlike isWiFiConnected2.
		return netInfo.isConnected();

	}

	public static boolean isWiFiConnected2() {
        boolean isConnected = false;
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        // Uses the active network if it is WiFi, otherwise the first WiFi entry in the full list;
        // connecting also counts as connected.
        if (net != null && net.getType() == ConnectivityManager.TYPE_WIFI) {
            isConnected = net.isConnectedOrConnecting();
        } else {
            NetworkInfo[] nets = connectivityManager.getAllNetworkInfo();
            if (nets != null) {
                for (NetworkInfo n : nets) {
                    if (n.getType() == ConnectivityManager.TYPE_WIFI) {
                        isConnected = n.isConnectedOrConnecting();
                        break;
                    }
                }
            }
        }
        return isConnected;
    }

	@SuppressLint("NewApi")
	public static boolean isAirplaneModeOn() {
        // The initial value is always overwritten; a missing setting reads as 0, which means
        // airplane mode off.
        boolean result = true;
        // API 17 moved the airplane mode setting from Settings.System to Settings.Global.
        if (Build.VERSION.SDK_INT >= 17) {
            result = Settings.Global.getInt(EncoreApplication.getContext().getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        } else {
            result = Settings.System.getInt(EncoreApplication.getContext().getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        }
        Log.i(TAG, "isAirplaneModeOn returning " + result);
		return result;
	}

    //check for radio is on, by the phone's service state (Android 8 and up, with the phone-state
    // permission); without it the radio counts as on
    @SuppressLint({"NewApi", "MissingPermission"})
    public static boolean isRadioOn() {
        Context context = EncoreApplication.getContext();
        ServiceState serviceState = Build.VERSION.SDK_INT >= 26
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                ? ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getServiceState() : null;
        // With no service state the radio is treated as in service; only emergency-only and
        // power-off count as off, so STATE_OUT_OF_SERVICE still returns true.
        int servstate = serviceState != null ? serviceState.getState() : ServiceState.STATE_IN_SERVICE;
        return servstate != ServiceState.STATE_EMERGENCY_ONLY && servstate != ServiceState.STATE_POWER_OFF;
    }

    /**
     * Returns true if a network of the given type is available
     */
    public static boolean isNetworkAvailable(int networkType) {
        NetworkInfo ni = connectivityManager.getNetworkInfo(networkType);
        if (ni == null) return false;
        return ni.isAvailable();
    }

	/**
	 * Returns true if network connection is established
	 */
	public static boolean isNetworkConnected() {
		boolean isConnected = false;
		String networkTypeName = "None"; // the last working network
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

		// With no active network, any connected entry in the full list is enough; the name of the
		// first one found is only used for the log.
		if (ni == null) {
			NetworkInfo[] infoArray = connectivityManager.getAllNetworkInfo();
			for (NetworkInfo nInf : infoArray) {
				if (nInf.isConnected()) {
					isConnected = true;
					networkTypeName = nInf.getTypeName();
					break;
				}
			}
		} else {
			isConnected = ni.isConnected();
			networkTypeName = ni.getTypeName();
		}

		Log.i(TAG, "isNetworkAvailable() return " + isConnected + " (" + networkTypeName + ")");
		return isConnected;
	}

	public static boolean isNetworkOn() {
		boolean isConnected = false;
		String networkTypeName = "None"; // the last working network
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

		if (ni == null) {
			NetworkInfo[] infoArray = connectivityManager.getAllNetworkInfo();
			for (NetworkInfo nInf : infoArray) {
				if (nInf.isConnectedOrConnecting()) {
					isConnected = true;
					networkTypeName = nInf.getTypeName();
					break;
				}
			}
		} else {
			// Differs from isNetworkConnected: an active network counts when it is merely
			// available, and the fallback accepts networks that are still connecting.
			isConnected = ni.isAvailable();
			networkTypeName = ni.getTypeName();
		}

		Log.i(TAG, "isNetworkOn() return " + isConnected + " (" + networkTypeName + ")");
		return isConnected;
	}

	/**
	 * Synchronized, so the ten second sleep below also holds off forceMobileConnectionForAddress,
	 * stopHipriRoute and switchFromMobileToWiFi on this instance for that time.
	 */
	public synchronized boolean switchFromWiFiToMobile() {
		boolean isWifiOn = isWiFiConnected();
		boolean isMobileOn = isMobileConnected();
		boolean retVal = false;

		Log.i(TAG, "switchFromWiFiToMobile wifi: " + isWifiOn +  " mobile: " + isMobileOn);

		// Roaming with data roaming off refuses the switch and leaves WiFi untouched.
		if (isNetworkRoaming(EncoreApplication.getContext()) && !getDataOnRoamingEnabled(EncoreApplication.getContext())) {
			Log.i(TAG, "Switching to mobile is not allowed while roaming");
			retVal = false;
		} else {
			// The return value only reflects disabling WiFi: it is true only when WiFi was
			// connected and setWifiEnabled(false) reported success, so with WiFi already off the
			// method returns false even if mobile is up.
			if (isWifiOn) {
				Log.i(TAG, "turn off wifi");
				retVal = disconnectWiFi();
				Log.i(TAG, "Switched from WiFi to mobile. Reference: " + retVal);
				// Schedules WiFi to be restored one minute later, so the switch to mobile is
				// temporary.
				pendingSwitchToWifi(60 * 1000);
			}

			if ((!isMobileOn)) {
				Log.i(TAG, "turn on Mobile connection");
				try {
					// Gives the mobile connection time to come up on its own before the caller
					// proceeds; nothing here actively enables mobile data.
					Thread.sleep(10000);
				} catch (Exception ex) {
					Log.e(TAG, "Catched Exception", ex);
				}
			}
		}

		Log.i(TAG, "switchFromWiFiToMobile returns: " + retVal);

		return retVal;
	}

	public synchronized boolean switchFromMobileToWiFi() {
		Log.i(TAG, "tring to switchFromMobileToWiFi");

		// Re-enables WiFi and checks immediately; if it is still not connected, another attempt is
		// scheduled in 30 seconds, and that attempt may schedule the next, so retries continue
		// every 30 seconds until WiFi reports connected.
		if (!isWiFiConnected()) {
			reconnectWiFi();
			if (!isWiFiConnected()) {
				pendingSwitchToWifi(30 * 1000);
			}
		}

		Log.i(TAG, "switchFromMobileToWiFi succus");


		// Always returns true, whether or not WiFi came back.
		return true;
	}

	
	public static boolean isEncorePlatformAccessable() {
		DefaultHttpClient client = null;
		try {
			// Sends an HTTP HEAD, not a GET, to the host from MetaSwitch settings, following
			// redirects; true only when HTTPRequestHandler.isResponseValid accepts the response.
			String url = "http://" + MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings();
			Log.i(TAG, "Going to check if EP is accessible by HTTP GET to url: " + url);
			
			HttpHead httpHead = new HttpHead(url);
			long startTime = System.currentTimeMillis();
			
			client = new DefaultHttpClient();
			HttpClientParams.setRedirecting(client.getParams(), true);
			// Any exception, including an unreachable host or a bad URI, is caught below and
			// reported as not accessible.
			HttpResponse res = client.execute(httpHead);
			
			long endTime = System.currentTimeMillis();
			long resTime = endTime - startTime;
			
			Log.i(TAG, "EP response time is(ms): = " + resTime + ", (sec) = " + resTime/1000);
			
			if (res == null) {
				Log.i(TAG, "EP isn't accessable!!!");
				return false;
			} else if (HTTPRequestHandler.isResponseValid(res)) {
				Log.i(TAG, "EP is accessable!!!");
				return true;
			}

		} catch (Exception e) {
			Log.e(TAG, "EP isn't accessable!!!", e);
			return false;
		} finally {
			if (client != null) {
				// Shutting down the connection manager releases the client's sockets on every
				// path, including the early returns.
				client.getConnectionManager().shutdown();
			}
		}
		
		Log.i(TAG, "EP isn't accessable!!!");
		
		return false;
	}

	private boolean disconnectWiFi() {
		// disable the wifi
		wifiManager.disconnect();
		// The result of setWifiEnabled(false) is returned; disconnect() is called first to drop
		// the current association.
		boolean ret = wifiManager.setWifiEnabled(false);
		Log.i(TAG, "WiFi connection disconnected and disabled " + ret);
		return ret;
	}

	private boolean reconnectWiFi() {
		wifiManager.setWifiEnabled(true);
		// Only the result of reconnect() is returned; whether enabling WiFi succeeded is not
		// checked.
		boolean ret = wifiManager.reconnect();
		Log.i(TAG, "WiFi connection restored " + ret);
		return ret;
	} 
	
	public void pendingSwitchToWifi(long milliseconds) {
		// Each call creates its own Timer thread; the task cancels that timer when it runs so the
		// thread ends after the single run.
		final Timer timer = new Timer();

		TimerTask scanTask = new TimerTask() {
			public void run() {
				timer.cancel();
				switchFromMobileToWiFi();
			}
		};

		timer.schedule(scanTask, milliseconds);
	}


    /**
     *  Counts the request and asks the mobile connectivity handler to bring up
     *  the HIPRI mobile connection for the given address.
     */
    public synchronized boolean forceMobileConnectionForAddress(String address) {
        Log.i(TAG, "forceMobileConnectionForAddress address: " + address);

        // number of open HIPRI connection requests
        openHiPriConnectionsCounter++;
        Log.i(TAG, "up openHiPriConnectionsCounter=" + openHiPriConnectionsCounter);

        NetworkInfo.State state;
        // The HIPRI state is read only for logging; it does not change the path taken.
        state =  connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
        Log.i(TAG, "forceMobileConnectionForAddress() network type: " +
                ConnectivityManager.TYPE_MOBILE_HIPRI + " network state: " + state);

        // Makes sure the data state handler thread exists before the HIPRI route is requested;
        // repeated calls reuse it.
        initHandlers();
        return mobileConnectivityHandler.forceMobileConnectionForAddress(address);
    }

    private static int getHostAddress(String hostName) {
        int hostAddress = -1;

        int count = 0;
        if (!hostNameToHostAddress.containsKey(hostName)) {
            // Tries up to seven lookups (count 0 through 6), sleeping one second after each -1
            // result, so an unresolvable name blocks about seven seconds and returns -1 without
            // being cached.
            while (hostAddress < 0 && count++ < 7) {
                hostAddress = Transaction.lookupHost(hostName);
                if (hostAddress == -1) {
                    Log.i(TAG, "getHostAddress() LookupHost failed. Wait 1 sec...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) { }
                } else {
                    Log.i(TAG, "getHostAddress() Cache Host hostName = " + hostName
                            + " to hostAddress = " + hostAddress);
                    hostNameToHostAddress.put(hostName, hostAddress);
                    break;
                }
            }
        } else {
            // A cached name skips DNS entirely, so a host whose address changes keeps its first
            // resolved value.
            hostAddress = hostNameToHostAddress.get(hostName);
        }

        String ip = intToIp(hostAddress);
        Log.i(TAG, "getHostAddress() ip =  "+ip);

        return hostAddress;
    }

    public static String intToIp(int ipAddress) {
        return ( ipAddress & 0xFF)+ "." +
                ((ipAddress >> 8 ) & 0xFF) + "." +
                ((ipAddress >> 16 ) & 0xFF) + "." +
                ( ipAddress >> 24 & 0xFF) ;
    }

    public static boolean getMobileDataEnabled() {
        boolean res = true;

        Log.i(TAG, "getMobileDataEnabled() Build.VERSION.SDK_INT =  " + Build.VERSION.SDK_INT);
        // From API 21 the setting comes from TelephonyManager; older versions call the hidden
        // ConnectivityManager method by reflection.
        if (Build.VERSION.SDK_INT >= 21) {
            // android 5.0+
            res = getMobileDataState();
            Log.i(TAG, "getMobileDataEnabled() getMobileDataState returning " + res);
        } else {
            try {
                Class cmClass = Class.forName(connectivityManager.getClass().getName());
                Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true); // Make the method callable
                // get the setting for "mobile data"
                res = (Boolean) method.invoke(connectivityManager);
            } catch (Exception e) {
                // Some problem accessing private API
                Log.i(TAG, "getMobileDataEnabled() Exception "+e);
            }
        }
        return res;
    }

    public static boolean getMobileDataState() {
        boolean mobileDataState = false;
        try {
            TelephonyManager telephonyService =
                    (TelephonyManager) EncoreApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

            // getDeclaredMethod throws rather than returning null when the method is absent, so a
            // missing method ends in the catch and the state stays false.
            Method getMobileDataEnabledMethod = telephonyService.getClass().getDeclaredMethod("getDataEnabled");
            if (null != getMobileDataEnabledMethod) {
                mobileDataState = (Boolean) getMobileDataEnabledMethod.invoke(telephonyService);
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error getting mobile data state" + ex);
        }
        return mobileDataState;
    }

    public synchronized void stopHipriRoute(boolean waitToFinishStopProcess) {
        Log.i(TAG, "stopHipriRoute() going to stop HIPRI connectivity openHiPriConnectionsCounter=" +
                openHiPriConnectionsCounter + " waitToFinishStopProcess=" + waitToFinishStopProcess);

		// The count never drops below zero, so an unmatched stop still reaches the handler below.
		if (openHiPriConnectionsCounter > 0) {
			openHiPriConnectionsCounter--;
		}

		Log.i(TAG, "stopHipriRoute down openHiPriConnectionsCounter=" + openHiPriConnectionsCounter);

		// With two forced requests open, the first stop lowers the count to 1 and keeps the route;
		// the second lowers it to 0 and asks the handler to stop HIPRI.
		if (openHiPriConnectionsCounter <= 0) {
			mobileConnectivityHandler.stopHipriRoute(waitToFinishStopProcess);
		}
	}

    // It will parse url and address to host to route or it will simply return address to host what returns by calling getHostAddress
    public static int addressToHostResolution(String address) {
        int hostAddress = -1;
        String hostName;
        Uri uri = Uri.parse(address);
        if (uri != null) {
            hostName = uri.getHost();
            Log.i(TAG, "addressToHostResolution() Source address: " + address +
                    " Destination host address to route: " + hostName);
            // A bare host name with no scheme yields no URI host, so the whole input string is
            // looked up instead.
            hostName = (!TextUtils.isEmpty(hostName)) ? hostName : address;
            hostAddress = getHostAddress(hostName);
            if(-1 == hostAddress){
                Log.e(TAG, "addressToHostResolution() Could not resolve host address");
                hostAddress = -1;
            }
        }
        return hostAddress;
    }

    /**
     * Routes traffic for the given address over the given network type; the address is the int
     * form from addressToHostResolution.
     */
    public boolean requestRouteToHost(int networkType, int hostAddress) {
        boolean resultBool = connectivityManager.requestRouteToHost(networkType, hostAddress);
        Log.i(TAG, "requestRouteToHost() result: " + resultBool);
        if (!resultBool) {
            Log.e(TAG, "requestRouteToHost() wrong result: expected true, but was false");
        }
        return resultBool;
    }



    public static boolean isMobileConnectionAvailable() {
        //checking AIRPLANE MODE
        boolean airplaneMode = isAirplaneModeOn();
        Log.i(TAG, "isMobileConnectionAvailable() airplaneMode settings = " + airplaneMode);

        //checking MOBILE DATA
        boolean dataEnabled = getMobileDataEnabled();
        Log.i(TAG, "isMobileConnectionAvailable() dataEnabled settings = " + dataEnabled);

        boolean result = false;
        // Mobile counts as available only when airplane mode is off and mobile data is enabled;
        // actual connection state is not checked here.
        if(!airplaneMode && dataEnabled) {
            Log.i(TAG, "isMobileConnectionAvailable() return true");
            result = true;
        } else {
            Log.i(TAG, "isMobileConnectionAvailable() return false");
        }
        return result;
    }

    /**
     * Returns MOBILE_CONNECTION_STATE_NOT_AVAILABLE when airplane mode is on or data is off,
     * CONNECTED when HIPRI or default mobile is connected and WiFi is not, and NOT_CONNECTED
     * otherwise, including when mobile is up but WiFi is also connected.
     */
    public static int getMobileConnectionState(Context context) {
        int result;

        // checking AIRPLANE MODE
        if (isMobileConnectionAvailable() == false) {
            Log.d(TAG, "isMobileConnectionExist() mobile network not available.");
            result = NetworkConnectivityManager.MOBILE_CONNECTION_STATE_NOT_AVAILABLE;
        } else {
            if(context == null)
                context = EncoreApplication.getInstance().getApplicationContext();

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI)
                    .getState();
            boolean isMobileHipriStateConnected = state == NetworkInfo.State.CONNECTED;

            Log.d(TAG, "NetworkStateChangesReceiver.isMobileConnectionExist() - TYPE_MOBILE_HIPRI is "
                            + (isMobileHipriStateConnected ? "CONNECTED" : "NOT CONNECTED"));

            state = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE).getState();

            boolean isMobileStateConnected = state == NetworkInfo.State.CONNECTED;

            Log.d(TAG, "NetworkStateChangesReceiver.isMobileConnectionExist() - TYPE_MOBILE is "
                            + (isMobileStateConnected ? "CONNECTED" : "NOT CONNECTED"));

            if (isMobileHipriStateConnected || isMobileStateConnected) {

                // The host name is read only for the log line below; it does not affect the
                // result.
                String serverHostName =
                        MetaSwitchSettings.INSTANCE.getStringFromSettings("aluHostPref", null);

                Log.d(TAG, "NetworkStateChangesReceiver.isMobileConnectionExist() - going to route to address " + serverHostName);

                boolean isWifiStateConnected = connectivityManager.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
                if (isWifiStateConnected) {
                    Log.d(TAG, "NetworkStateChangesReceiver.isMobileConnectionExist() - " +
                            "TYPE_WIFI is CONNECTED");
                    result = MOBILE_CONNECTION_STATE_NOT_CONNECTED;
                } else {
                    Log.d(TAG, "NetworkStateChangesReceiver.isMobileConnectionExist() - " +
                            "TYPE_WIFI is NOT CONNECTED");
                    result = MOBILE_CONNECTION_STATE_CONNECTED;
                }
            } else {
                result = NetworkConnectivityManager.MOBILE_CONNECTION_STATE_NOT_CONNECTED;
            }


        }

        return result;
    }

    /**
     * Safe to call repeatedly: the null check keeps a single handler thread, and the handler is
     * registered for EVENT_DATA_STATE_CHANGED only when it is created.
     */
    public void initHandlers() {
        Log.i(TAG, "initHandlers");
        // Init connectivity handler
        if (null == connectivityHandler) {
            HandlerThread serviceHandlerThread = new HandlerThread("NetowrkConnectivityHandler");
            serviceHandlerThread.start();
            connectivityHandler = new ConnectivityHandler(serviceHandlerThread.getLooper());
            NetworkConnectivityListener.INSTANCE.registerHandler(connectivityHandler, EVENT_DATA_STATE_CHANGED);
        }
    }

    /**
     * Unregisters before quitting the looper so no further events are sent to a dead thread;
     * nulling the field lets a later initHandlers start a fresh thread.
     */
    public void closeHandlers() {
        Log.i(TAG, "closeHandlers");
        if (connectivityHandler != null) {
            NetworkConnectivityListener.INSTANCE.unregisterHandler(connectivityHandler);
            connectivityHandler.getLooper().quit();
            connectivityHandler = null;
        }
    }

    private final class ConnectivityHandler extends Handler {
		public ConnectivityHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_DATA_STATE_CHANGED:
				NetworkInfo info = NetworkConnectivityListener.INSTANCE.getNetworkInfo();

                // Losing all connectivity stops comet and arms backFromNoConnectivity for the next
                // recovery; connected events on an MMS-only network, or with no network info, fall
                // through and do nothing.
                if (NetworkConnectivityListener.INSTANCE.getState().equals(NetworkConnectivityListener.State.NOT_CONNECTED)) {
                    Log.d(TAG, "ConnectivityHandler EVENT_DATA_STATE_CHANGED "
                            + "No Network Connection, stoping Comet!!!!");
                    CometManager.stopThread();
                    backFromNoConnectivity = true;
                } else if (info != null && info.getType() != ConnectivityManager.TYPE_MOBILE_MMS && info.isConnected()) {
					Log.d(TAG, "ConnectivityHandler EVENT_DATA_STATE_CHANGED connected via: " + info.getTypeName());

					if (LoginController.INSTANCE.isLoginOk()) {
						Log.d(TAG, "ConnectivityHandler EVENT_DATA_STATE_CHANGED "
										+ "Connection is now available. Initiating reconnection-sync.");

						// do not start sync while the ALU voicemail setup is not completed
						if (ApplicationSettings.isAluVoicemailCos()
								&& AluUtils.getVmAluSetupState() != AluUtils.VmAluSetupState.INITIALIZED
								&& AluUtils.isVoiceMailEnabled()) {
							Log.d(TAG, "ConnectivityHandler EVENT_DATA_STATE_CHANGED "
									+ "ALU setup process is not completed yet, ignoring sync");
							return;
						}
						
						/**
						 *  we start syncinhronization ONLY if InitialSyncStartTime was set
						 *  meaning that it was previously started
						 */
						long syncStartTime = MetaSwitchSettings.INSTANCE.getLongFromSettings("InitialSyncStartTime", 0);
						// A stored start time of 0, the default, means initial sync never ran, so
						// the reconnection work is skipped.
						if (( syncStartTime > 0)) {
							
							if (backFromNoConnectivity) {

                                if(EncoreApplication.isCometEnabled()) {
                                    //intent service
                                    Intent i = new Intent("com.att.action.REFRESH", null,
                                            EncoreApplication.getContext(), SyncManagerRefresh.class);
                                    i.putExtra("synmanager-action", "SYNC");
                                    EncoreApplication.getContext().startService(i);
                                }

								//When back from no connectivity, check and re transcript any error transcript messages
								WatsonHandler.startErrorTranscriptionRetry(EncoreApplication.getContext());
								// Cleared only after the refresh and the transcription retry have
								// been started, so they run once until connectivity is lost again.
								backFromNoConnectivity = false;
								
							}

							// Uses the settings-based check (airplane mode off and data enabled),
							// not whether the current connection is mobile.
							if (NetworkConnectivityManager.isMobileConnectionAvailable()) {
								Log.d(TAG, "ConnectivityHandler EVENT_DATA_STATE_CHANGED "
											+ "handleMessage() mobile network available.");
								// notify the IMAP operations queue that the connection is up
								if (ApplicationSettings.isAluVoicemailCos() && AluUtils.isVoiceMailEnabled()) {
									ImapOperationsQueue.getInstance().onConnectionConnected();
								}
							} else {
								Log.d(TAG, "ConnectivityHandler EVENT_DATA_STATE_CHANGED "
														+ "handleMessage() mobile network not available.");
							}

						} else {
							Log.d(TAG, "ConnectivityHandler EVENT_DATA_STATE_CHANGED "
												+ "Initial sync was not started yet, ignoring sync");
						}
                        // Runs whenever the user is logged in and the setup check passed, whether
                        // or not initial sync has started, so comet is revived on any non-MMS
                        // reconnection.
                        if (EncoreApplication.isCometEnabled()) {
                            if (!CometManager.isCometAlive()) {
                                Log.d(TAG, "ConnectivityHandler EVENT_DATA_STATE_CHANGED "
                                        + "Network Connection Restored, Strating Comet!!!!");
                                // Called only when no comet is alive, so an existing comet is
                                // never touched here.
                                CometManager.getInstance();
                            }
                        } else {
                            Log.d(TAG, "ConnectivityHandler EVENT_DATA_STATE_CHANGED Comet should stay off");
                        }
					} else {
						Log.d(TAG, "ConnectivityHandler EVENT_DATA_STATE_CHANGED "
								+ "User is not Logged In, do nothing.");
					}
				}
				break;
			default:
				Log.d(TAG, "ConnectivityHandler what=" + msg.what);
				break;
			}
		}
	}
}
