/*
 * Extends the Apache DefaultHttpClient so that, on Wi-Fi, each request first decides whether the
 * current network can reach the platform, and otherwise sends the request through
 * HTTPRequestHandler.sendRequestOverHipri over mobile data. executeRequest is the entry point. It
 * consults the login state, a cached BSSID that passed a probe, and a five-minute back-off stamped
 * in brokenWifiTime, and then runs super.execute. It falls back to resendUsingOtherNetwork on an
 * invalid Wi-Fi response, or through handleHttpRequestError on any exception. wifiBssId and
 * brokenWifiTime belong to each instance, but the probe runs under a static lock shared by all
 * instances.
 */
package com.att.http;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * This class is extend of DefaultHttpClient and added available to handle all Encore platform
 * http requests, abstract connection in an efficient way.
 *
 */
public class EncoreDefaultHttpClient extends DefaultHttpClient {

    private static final String TAG = "EncoreDefaultHttpClient";

    private static final long ONE_MINUTE_MS = (1000 * 60);
    /**
     * executeRequest returns null without sending when the passed tryCount equals this value; the
     * method itself never increments the count.
     */
    private static final long MAX_HTTP_EXECUTE_RETRIES = 2;

    /**
     * Static, so the reachability probe and its updates to brokenWifiTime and wifiBssId are
     * serialized across all client instances, not just within one.
     */
    private static final Object lock = new Object();

    /**
     * Only passed on to sendRequestOverHipri when a request is rerouted; the direct execute path
     * does not read it.
     */
    private boolean forceHttps = false;
    /**
     * Time in ms of the last failed reachability probe on Wi-Fi; 0 means no recent failure, so the
     * next unverified Wi-Fi request probes again.
     */
    private long brokenWifiTime = 0;
    /**
     * BSSID of the access point on which the platform was last found reachable; empty means
     * nothing is cached, which forces a probe.
     */
    private String wifiBssId = "";
    /**
     * Looked up once when the class loads; getWifiInfo null-checks it, and a null result makes
     * executeRequest reroute.
     */
    private static WifiManager wifiManager =
            (WifiManager) EncoreApplication.getContext().getSystemService(Context.WIFI_SERVICE);

    /**
     * When false, an exception during executeRequest yields null instead of stopping
     * PersistentHTTP and rerouting.
     */
    public boolean isToPerformFallback = true;

    public EncoreDefaultHttpClient() {
        super();
    }

    public EncoreDefaultHttpClient(ClientConnectionManager conman, HttpParams params,
                                   boolean forceHttps) {
        super(conman, params);
        this.forceHttps = forceHttps;
    }

    public EncoreDefaultHttpClient(HttpParams params, boolean forceHttps) {
        super(params);
        this.forceHttps = forceHttps;
    }

    /**
     * Set connection to be https or http
     *
     * @param forceHttps is return https or http
     */
    public void setForceHttps(boolean forceHttps) {
        this.forceHttps = forceHttps;
    }

    /**
     * Execute http requests on a given connection
     *
     * @param request  the http request
     * @param tryCount how many retries have been made
     * @return the response if succeeded else null
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse executeRequest(HttpRequestBase request, long tryCount) throws
            ClientProtocolException, IOException {


        HttpResponse response = null;

        // Only equality is tested, so with the constant 2 a call with tryCount 2 returns null at
        // once, while 0 or 1 proceeds.
        if (tryCount == MAX_HTTP_EXECUTE_RETRIES) {
            Log.v(TAG, "executeRequest -> MAX_HTTP_EXECUTE_RETRIES("
                    + tryCount + ") has been reached, aborting request!!!");
            return null;
        }

        try {

            boolean resendUsingOtherNetwork = false;
            // Starts true so the probe runs unless a failure within the last five minutes says
            // otherwise.
            boolean checkEncorePlatformAccessable = true;
            if (HTTPRequestHandler.isWifiConnection()) {
                Log.v(TAG, "executeRequest -> isWifiConnection is true");
                WifiInfo wifiInfo = getWifiInfo();
                if (wifiInfo != null) {
                    Log.v(TAG, "executeRequest isLoginOk="+LoginController.INSTANCE.isLoginOk()+" -> cached wifiBssId = " + wifiBssId
                            + " current wifi network bssid = " + wifiInfo.getBSSID());
                    // When login is OK, the request goes out on Wi-Fi directly, with no probe and
                    // no BSSID check.
                    if (LoginController.INSTANCE.isLoginOk()) {
                    	resendUsingOtherNetwork = false;
                    } else {
                    	// A match with the cached BSSID means this access point already passed a
                    	// probe; the isEmpty guard keeps an empty cache from matching.
                    	if (!TextUtils.isEmpty(wifiBssId) && wifiBssId.equalsIgnoreCase(wifiInfo.getBSSID())) {
                    		resendUsingOtherNetwork = false;
                    	} else {
                    		synchronized (lock) {
                    			// Back-off check. A failure stamped 3 minutes ago skips the probe
                    			// and reroutes, while one stamped 6 minutes ago (360000 > 300000
                    			// ms) probes again.
                    			if (brokenWifiTime > 0) {
                    				long currentTime = System.currentTimeMillis();
                    				if ((currentTime - brokenWifiTime) > (5 * ONE_MINUTE_MS)) {
                    					Log.v(TAG, "executeRequest -> 5 minutes passed will check EP again");
                    					checkEncorePlatformAccessable = true;
                    				} else {
                    					Log.v(TAG, "executeRequest -> 5 minutes did not passed, no need to check EP");
                    					checkEncorePlatformAccessable = false;
                    				}
                    			}
                    			if (checkEncorePlatformAccessable) {
                    				if (!NetworkConnectivityManager.isEncorePlatformAccessable()) {
                    					// Clearing the cache and stamping the time starts the
                    					// five-minute back-off for later requests.
                    					wifiBssId = "";
                    					brokenWifiTime = System.currentTimeMillis();
                    					resendUsingOtherNetwork = NetworkConnectivityManager.isMobileAvailable();
                    					// With no mobile data there is no other route, so the
                    					// request is dropped with null rather than sent over the
                    					// failing Wi-Fi.
                    					if (!resendUsingOtherNetwork) {
                    						Log.v(TAG, "Mobile Data enabled false -> show limited connection toast");
                    						return null;
                    					}
                    					Log.v(TAG, "wifi is on but Encore Platform is not Accessable " );
                    					resendUsingOtherNetwork = true;
                    					Log.v(TAG, "executeRequest -> EP IS NOT ACCESSABLE, cached wifiBssId = " + wifiBssId
                    							+ " brokenWifiTime = " + brokenWifiTime + " resendUsingOtherNetwork = " + resendUsingOtherNetwork);
                    				} else {
                    					// Caching the BSSID lets later requests on the same access
                    					// point skip the probe; resetting brokenWifiTime ends any
                    					// back-off.
                    					wifiBssId = wifiInfo.getBSSID();
                    					brokenWifiTime = 0;
                    					resendUsingOtherNetwork = false;
                    					Log.v(TAG, "executeRequest -> EP IS ACCESSABLE, cached wifiBssId = " + wifiBssId
                    							+ " brokenWifiTime = " + brokenWifiTime + " resendUsingOtherNetwork = " + resendUsingOtherNetwork);
                    				}
                    			} else {
                    				// Still inside the back-off window, so the request is rerouted
                    				// without probing.
                    				resendUsingOtherNetwork = true;
                    			}
                    		}
                    	}
                    }
                } else {
                    // Missing Wi-Fi info is treated like broken Wi-Fi and rerouted.
                    resendUsingOtherNetwork = true;
                }

                if (resendUsingOtherNetwork) {
                    Log.v(TAG, "executeRequest -> fire resendUsingOtherNetwork method...");
                    return resendUsingOtherNetwork(request);
                } 
            } else {
                Log.v(TAG, "executeRequest -> isWifiConnection is false");
                // Leaving Wi-Fi clears the cache and the back-off, so the next Wi-Fi session
                // starts with a probe.
                wifiBssId = "";
                brokenWifiTime = 0;
                // Neither Wi-Fi nor mobile data is available, so null is returned without sending.
                if (!NetworkConnectivityManager.isMobileAvailable()) {
                    return null;
                }

            }

            Log.v(TAG, "executeRequest -> request headers:");
            printHeaders(request.getAllHeaders());
            response = super.execute(request);
            if (response == null) {
                Log.e(TAG, "executeRequest -> Response is NULL");
            } else {
                Log.v(TAG, "executeRequest -> StatusCode = " + response.getStatusLine().getStatusCode());
                Log.v(TAG, "executeRequest -> response headers:");
                printHeaders(response.getAllHeaders());
            }

            // The tGuard URL comes from settings, defaulting to the production string resource;
            // matching requests return the raw response, skipping the validity check and fallback.
            String tGuardServerUrl = MetaSwitchSettings.INSTANCE.getStringFromSettings(
                    "tguardServerUrl", EncoreApplication.getContext().getString(R.string.tGuardUrlProd));
            if (request.getURI().toString().contains(tGuardServerUrl)) {

                return response;

            } else if (HTTPRequestHandler.isResponseValid(response)) {

                return response;

            } else {
                // An invalid response is retried via HiPri only on Wi-Fi; on mobile there is no
                // second route, so null is returned.
                if (HTTPRequestHandler.isWifiConnection()) {
                    if (response != null && response.getEntity() != null) {
                        try {
                            // The failed response's body is consumed before the reroute so its
                            // connection is released; a failure here is only logged.
                            response.getEntity().consumeContent();
                        } catch (IOException e) {
                            Log.e(TAG, "executeRequest -> failed to consume response content", e);
                        }
                    }
                    response = resendUsingOtherNetwork(request);
                    return response;
                } else {
                    return null;
                }

            }

        } catch (Exception e) {
            Log.e(TAG, "Execute error - closing the persistant connection", e);

            // Every exception from the try block ends here and becomes a rerouted response or null
            // instead of propagating.
            return handleHttpRequestError(request);

        }
    }

    private void printHeaders(Header[] headers) {
        // Headers are dumped only in debuggable builds.
        if (EncoreApplication.isDebuggable()) {
            if (headers != null && headers.length > 0) {
                for (Header header : headers) {
                    Log.v(TAG, "header: " + header.getName() + " = " + header.getValue());
                }
            } else {
                Log.v(TAG, "printHeaders -> No headers");
            }
        }
    }

    private WifiInfo getWifiInfo() {
        return wifiManager != null ? wifiManager
                .getConnectionInfo() : null;
    }

    private HttpResponse handleHttpRequestError(HttpRequestBase request) {
        // With fallback on, PersistentHTTP is stopped and the request rerouted; otherwise the
        // error yields null.
        if (isToPerformFallback) {
            PersistentHTTP.stopHttpClient();
            return resendUsingOtherNetwork(request);

        } else {
            return null;
        }

    }

    public HttpResponse resendUsingOtherNetwork(HttpRequestBase request) {
        HttpResponse response = null;
        boolean isWifiOn = HTTPRequestHandler.isWifiConnection();

        // Rerouting applies only on Wi-Fi outside airplane mode; in any other case null is
        // returned.
        if ((!NetworkConnectivityManager.isAirplaneModeOn()) && isWifiOn) {

            String urlStrWithoutHttpPrefix = getUrlWithoutHttpPrefix(request
                    .getURI().toString());
            // a URL without a path has no '/' after the host
            int hostEnd = urlStrWithoutHttpPrefix.indexOf("/");
            String hostAddress = hostEnd >= 0
                    ? urlStrWithoutHttpPrefix.substring(0, hostEnd)
                    : urlStrWithoutHttpPrefix;

            if (isWifiOn) {
                Log.v(TAG, "send Request over HiPri.");
                // HiPri needs mobile data; without it null is returned at once.
                if (NetworkConnectivityManager.isMobileAvailable()) {
                    response = HTTPRequestHandler.sendRequestOverHipri(request, urlStrWithoutHttpPrefix,
                            hostAddress, forceHttps);
                } else {
                    Log.v(TAG, "Mobile data might be disable, No HiPri or MMS can be sent.");
                    return null;
                }
            }

            if (response == null) {
                Log.v(TAG, "send Request over HIPRI failed.");
            } else {
                Log.v(TAG, "send Request over HIPRI successful.");
            }

        } else {
            Log.v(TAG, "Airplane mode is on or there is no wifi, "
                    + "thus no need to resendUsingOtherNetwork");
        }

        return response;
    }



    private String getUrlWithoutHttpPrefix(String urlStr) {
        // Only strings starting with http are stripped, up to and including the first "://";
        // others come back unchanged.
        if (urlStr.startsWith("http")) {
            String delim = "://";
            return urlStr.substring(urlStr.indexOf(delim) + (delim.length()),
                    urlStr.length());
        }
        return urlStr;
    }
}
