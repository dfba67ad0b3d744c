/*
 * Starts a one-off background check that a package page exists on the market and records the
 * result in VideoUtils.
 */
package com.att.marketutils;

import android.os.Handler;
import android.os.Message;

import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.video.VideoConsts;
import com.att.video.VideoUtils;

public class MrktUtils {
	public final static int APK_NOT_IN_THE_MARKET = 0;
	public final static int NETWORK_PROBLEM = 1;
	public final static int APK_FOUND = 2;
	public final static int DEFAULT_PROBLEM = -1;
	public final static int DEVICE_CERTIFIED = 3;
	public final static int DEVICE_NOT_CERTIFIED = 4;
			
	
	public static void checkMarketOnBackground(String packagename){
		// With testVideoPlugin on, a fixed package name is looked up instead of the given one.
		boolean useTestPackage = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("testVideoPlugin", false);
		String marketPackage = useTestPackage ? "com.att.android.mobile.attmessages" : packagename;
		// A one-slot array lets the handler, built before the thread, quit it after the single
		// reply.
		final MarketThread[] threadHolder = new MarketThread[1];
		// Bound to the calling thread's looper, so callers need one and replies run on their
		// thread.
		Handler mHandler = new Handler() {  
			public void handleMessage(Message msg) {
				if (threadHolder[0] != null) {
					threadHolder[0].quit();
					threadHolder[0] = null;
				}
				switch (msg.what){
				case APK_FOUND:
					VideoUtils.setVideoPkgOnMarket(true);
					VideoUtils.setVideoNotInstalled();
					break;	
				// Every other result, network problems included, marks the package as off the
				// market unless VideoConsts forces it on.
				default:
					if (VideoConsts.isFORCE_VIDEO_ON_MARKET()) {
						VideoUtils.setVideoPkgOnMarket(true);
						VideoUtils.setVideoNotInstalled();
					} else {

					VideoUtils.setVideoPkgOnMarket(false);
					VideoUtils.setVideoStatus(VideoConsts.VideoStatus.NEED_TO_CHECK_FOR_VIDEO_IN_MARKET);
					}
					break;
				}
			}
		};
		MarketThread thread = new MarketThread("MarketThread",mHandler, marketPackage);
		threadHolder[0] = thread;
		thread.start();
		thread.connectToMarket();
	}

}
