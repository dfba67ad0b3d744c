/*
 * Runs blocking HTTP checks on its own looper thread. connectToMarket or connectToServer posts a
 * request code to a handler bound to that looper, and handleMessage runs the matching GET. The
 * resulting MrktUtils status goes back to the caller's handler as an empty message. retStatus and
 * mHttpget hold the latest check's outcome and request; stopMarketThread aborts that request
 * before quitting.
 */
package com.att.marketutils;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class MarketThread extends HandlerThread  implements Handler.Callback{
	private Handler mHandler;
	/**
	 * Starts at 0 (APK_NOT_IN_THE_MARKET) and keeps its last value when a response is null.
	 */
	private int retStatus;
	private HttpRequestBase mHttpget;
	private String TAG = "MarketThread";
	private String MARKET_URL = "https://market.android.com/details?id=";
	private String PACKAGE_NAME;
	
	private Handler mBackendHandler;

	private static final int  CONNECT_MARKET  = 1 ;
	private static final int  CONNECT_SERVER  = 2 ;

	public MarketThread(String name,Handler passedHandler) {
		super(name);
		mHandler = passedHandler;

	}
	
	public MarketThread(String name,Handler passedHandler,String packagename) {
		super(name);
		mHandler = passedHandler;
		PACKAGE_NAME = packagename;

	}
	

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what){
		case CONNECT_MARKET:
			checkApkOnMarket();

			break;
		case CONNECT_SERVER:
			checkDeviceCertified();
			
			break;
		}
		// Sends whatever the check left in retStatus; the caller reads it as msg.what.
		mHandler.sendEmptyMessage(retStatus);
		return true;
	}
	
	
	public void connectToMarket(){
		if (mBackendHandler==null){
			// Created lazily on this thread's looper, so start must be called first; getLooper
			// waits for the looper once the thread is started.
			mBackendHandler = new Handler(getLooper(),this);
		}
		mBackendHandler.sendEmptyMessage(CONNECT_MARKET);

	}
	
	public void connectToServer(){
		if (mBackendHandler==null){
			mBackendHandler = new Handler(getLooper(),this);
		}
		mBackendHandler.sendEmptyMessage(CONNECT_SERVER);

	}

	private synchronized void checkApkOnMarket(){
		
		String url=MARKET_URL+PACKAGE_NAME;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
            Log.v(TAG, "checkApkOnMarket -> url = " + url);
            mHttpget = new HttpGet(url);
            HttpResponse response = httpclient.execute(mHttpget);
            int res;
            if (response != null) {
				res = response.getStatusLine().getStatusCode();
				Log.v(TAG, "checkApkOnMarket -> res = " + res);
				// Any status but 200, such as a 404, means not in the market. Exceptions give
				// NETWORK_PROBLEM, and finally shuts the client down either way.
				if (res != 200) {
					retStatus= MrktUtils.APK_NOT_IN_THE_MARKET;
				}else{
					retStatus= MrktUtils.APK_FOUND;
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG,  "ClientProtocolException" +e);
			
			retStatus = MrktUtils.NETWORK_PROBLEM;

		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
			retStatus = MrktUtils.NETWORK_PROBLEM;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	private synchronized void checkDeviceCertified(){
		// Example: model "Model x 2" on release 4.0 gives MODEL+X+2/version/Android+4.0, which is
		// appended to the DeviceSURL setting or the default prefix.
		String devicen= Build.MODEL.toUpperCase().replace(" ", "+")+"/version/Android+"+Build.VERSION.RELEASE;
		String url = MetaSwitchSettings.INSTANCE.getStringFromSettings("DeviceSURL", "http://provisioning.example/provisioning/v1/devices/plguinMetaData/model/")+devicen;
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			Log.i(TAG, "checkDeviceCertified -> url = " + url);
			mHttpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(mHttpget);
			int res;
			if (response != null) {
				res = response.getStatusLine().getStatusCode();
				Log.i(TAG, "checkDeviceCertified -> res = " + res);
				// Only 404 means not certified. Other non-200 codes become NETWORK_PROBLEM, as
				// does an IllegalArgumentException from HttpGet on a URL it cannot parse.
				if (res == 200) {
					retStatus= MrktUtils.DEVICE_CERTIFIED;
				} else if (res==404){
					retStatus = MrktUtils.DEVICE_NOT_CERTIFIED;
				} else{
					retStatus = MrktUtils.NETWORK_PROBLEM;
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException" + e);
			retStatus = MrktUtils.NETWORK_PROBLEM;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException", e);
			retStatus = MrktUtils.NETWORK_PROBLEM;

		}  catch (IOException e) {
			Log.e(TAG, "IOException", e);
			retStatus = MrktUtils.NETWORK_PROBLEM;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	public void stopMarketThread(){
		if(mHttpget!= null){
			// abort runs off the caller's thread and can break an execute blocked on the looper
			// thread; quit then drops queued requests.
			new Thread(){
				@Override
				public void run() {
					mHttpget.abort();
				}
				
			}.start();
		}
		quit();
	}


}
