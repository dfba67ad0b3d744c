package com.att.video;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.att.android.video.adapter.objects.MSISDN;
import com.att.ui.model.ContactsManager;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *        This abstract class contains utility methods which invokes by the whole Video app.
 * 
 */
public abstract class VideoUtils {
	
	/**
	 * VIDEO_STATUS holds one enum ordinal, and every setter below overwrites it. Because ordinals
	 * are stored, reordering VideoStatus changes the meaning of values that are already saved.
	 */
	private static final String TAG = "VideoUtils";
	
    /**
     * Set the new video status in the application settings.
     * @param status the requested new status.
     */
    public static void setVideoStatus(VideoConsts.VideoStatus status) {
		MetaSwitchSettings.INSTANCE.saveInSettings("VIDEO_STATUS",
				status.ordinal(), true);
    }
    
    /**
     * Set the new video status in the application settings to Provisioned.
     */
    public static void setProvisioned() {
		MetaSwitchSettings.INSTANCE.saveInSettings("VIDEO_STATUS",
				VideoConsts.VideoStatus.PROVISION.ordinal(), true);
    }
    
    /**
     * Set the new video status in the application settings to De provisioned.
     */
    public static void setDeprovisioned() {
		MetaSwitchSettings.INSTANCE.saveInSettings("VIDEO_STATUS",
				VideoConsts.VideoStatus.NO_PROVISION.ordinal(), true);
    }
    
    /**
     * Set the new video status in the application settings to NOT installed.
     */
    public static void setVideoNotInstalled() {
		MetaSwitchSettings.INSTANCE.saveInSettings("VIDEO_STATUS",
				VideoConsts.VideoStatus.NOT_INSTALLED.ordinal(), true);
    }
    
    /**
     * Set the new video status in the application settings to SKIPPED.
     */
    public static void setVideoSkipped() {
    	// Skipping is stored under its own key, so it survives changes to VIDEO_STATUS.
    	MetaSwitchSettings.INSTANCE.saveInSettings ("videoSkipped", true, true);
    }
	
	/**
	 * Check whether the video is skipped.
	 * @return <b>true</b> if video is skipped, otherwise <b>false</b>.
	 */
	public static boolean isVideoSkipped() {
		boolean status = MetaSwitchSettings.INSTANCE.getBooleanFromSettings (
				"videoSkipped", false);
		return status;
	}
	
	/**
	 * Store the current time as the last skip time stamp.
	 */
	public static void setSkippedTimeStamp() {
		// Stored in epoch milliseconds. getSkippedTimeStamp returns 0 when nothing was ever
		// stored.
		MetaSwitchSettings.INSTANCE.saveInSettings("lastSkipTimeStamp", System.currentTimeMillis(), true);
	}
	
	/**
	 * Retrieve the last skip time stamp.
	 * @return the stored time stamp, or 0 if none was stored.
	 */
	public static long getSkippedTimeStamp() {
		return MetaSwitchSettings.INSTANCE.getLongFromSettings("lastSkipTimeStamp", 0L);
	}
	
    /**
     * Set the new video status in the application settings to Don't Show Me Again.
     */
    public static void setDontShowMeAgain() {
    	MetaSwitchSettings.INSTANCE.saveInSettings ("dontShowMeAgain", true, true);
    }
	
	/**
	 * Check whether Don't Show Me Again was set.
	 * @return <b>true</b> if Don't Show Me Again was set, otherwise <b>false</b>.
	 */
	public static boolean isDontShowMeAgain() {
		return MetaSwitchSettings.INSTANCE.getBooleanFromSettings ("dontShowMeAgain", false);
	}
	
	/**
	 * Set the application setting value to indicate whether the video package is in the market.
	 * 
	 * @param (boolean) isOnMarket Indicates whether the video package is in the market.
	 */
	public static void setVideoPkgOnMarket(boolean isOnMarket) {
		MetaSwitchSettings.INSTANCE.saveInSettings("hasVideoOnMarket", isOnMarket, true);
	}
	
	/**
	 * Retrieve the application setting value that indicates whether the video package is in the market.
	 * 
	 * @return <b>true</b> if the video package is in the market, <b>false</b> otherwise.
	 */
	public static boolean isVideoPkgOnMarket() {
		// The force flag takes precedence over the stored value.
		boolean isOnMarket = VideoConsts.isFORCE_VIDEO_ON_MARKET() ? 
				       true : MetaSwitchSettings.INSTANCE.getBooleanFromSettings("hasVideoOnMarket", false); 
		
		return isOnMarket;
	}
	
	/**
	 * Set the device certification status
	 * 
	 * @param certStatus The requested certification status
	 */
	public static void setDeviceCertificationStatus(VideoConsts.DeviceCertificationStatus certStatus) {
		MetaSwitchSettings.INSTANCE.saveInSettings("DEVICE_CERTIFICATION_STATUS", certStatus.ordinal(), true);
	}
	
	/**
	 * Check whether the video is activated on this phone
	 * @return <b>true</b> if video is activated, otherwise <b>false</b>.
	 */
	public static boolean isVideoProvisioned() {
		long status = MetaSwitchSettings.INSTANCE.getLongFromSettings("VIDEO_STATUS");
		return status == VideoConsts.VideoStatus.PROVISION.ordinal();
	}
	
	/**
	 * Check whether the video is deActivated on this phone
	 * @return <b>true</b> if video is deactivated, otherwise <b>false</b>.
	 */
	public static boolean isVideoDeProvisioned() {
		long status = MetaSwitchSettings.INSTANCE.getLongFromSettings("VIDEO_STATUS");
		return status == VideoConsts.VideoStatus.NO_PROVISION.ordinal();
	}
	
	   /**
     * Check whether the video package still has to be looked up in the market
     * @return <b>true</b> if the market check is needed, otherwise <b>false</b>.
     */
    public static boolean isNeedToCheckForVideoInMarket() {
        long status = MetaSwitchSettings.INSTANCE.getLongFromSettings("VIDEO_STATUS");
        return status == VideoConsts.VideoStatus.NEED_TO_CHECK_FOR_VIDEO_IN_MARKET.ordinal();
    }
	
	public static void setNeedToCheckForVideoInMarket() {
		MetaSwitchSettings.INSTANCE.saveInSettings("VIDEO_STATUS",
				VideoConsts.VideoStatus.NEED_TO_CHECK_FOR_VIDEO_IN_MARKET.ordinal(), true);
	}
	
    public static void setNumberOfSessionsSinceInstallation(long numOfSessionsSinceInstallation) {
        // The key string must stay exactly as written, because existing counts are read back under
        // it.
        MetaSwitchSettings.INSTANCE.saveInSettings("numberOfSeesionsSinceInstallation",
        		numOfSessionsSinceInstallation, true);
    }
    
    public static long getNumberOfSessionsSinceInstallation() {
        return MetaSwitchSettings.INSTANCE.
                getLongFromSettings("numberOfSeesionsSinceInstallation", 0L);
    }
	
	public static boolean shouldShowVideoPluginScreen() {
		
		// Don't Show Me Again takes precedence. Example: with it set, the screen is hidden even
		// when the status is NOT_INSTALLED.
		boolean shouldShow = !isDontShowMeAgain() && ( isVideoNotInstalled() || isVideoSkipped());
		
		return shouldShow;
	}
	
	/**
	 * Check whether the video NOT installed on this phone
	 * @return <b>true</b> if video is NOT installed, otherwise <b>false</b>.
	 */
	public static boolean isVideoNotInstalled() {
		long status = MetaSwitchSettings.INSTANCE.getLongFromSettings("VIDEO_STATUS");
		return status == VideoConsts.VideoStatus.NOT_INSTALLED.ordinal();
	}
	
	
	/**
	 * This method checks whether the video plugin is installed.
	 * 
	 * @param context the Context to use.
	 * @return <b>true</b> if video app is installed, <b>false</b> otherwise.
	 */	
	public static boolean isVideoInstalled(Context context) {
	
		boolean isVideoPluginInstalled = false; 
		Log.i(TAG, "Check is video plugin installed?");

		if (context != null) {			
			List<PackageInfo> installedPkgs = context.getPackageManager().getInstalledPackages(256);
			
			for (PackageInfo pkgInfo : installedPkgs){		        
				// The package name is matched ignoring case. A hit returns at once and leaves
				// VIDEO_STATUS unchanged.
				if (pkgInfo.packageName.equalsIgnoreCase("com.att.android.video.plugin")) {
					Log.i(TAG, "video plugin installed");
					isVideoPluginInstalled = true;
					return isVideoPluginInstalled;
				}			
			}
			
			Log.i(TAG, "video plugin not installed"); 
			// A miss overwrites VIDEO_STATUS with NOT_INSTALLED as a side effect. A null context
			// returns false and leaves the status alone.
			setVideoNotInstalled( ); 
		} else {
			Log.e( "VideoUtils.isVideoInstalled()", "The given context is NULL");
		}

		return isVideoPluginInstalled;
	}
	
	/**
	 * Check whether the device was certified for video
	 * 
	 * @return <b>true</b> if device is certified according to the application settings value, <b>false</b> otherwise
	 */
	public static boolean isDeviceCertified() {
		return MetaSwitchSettings.INSTANCE.getLongFromSettings("DEVICE_CERTIFICATION_STATUS") == VideoConsts.DeviceCertificationStatus.CERTIFIED.ordinal();
	}
	
	/**
	 * Checks whether the given number is a member of the given array of video numbers.
	 * @param inputNumber the number to check
	 * @param videoMsisdns the video numbers
	 * @return <b>true</b> if the number matches one of the video numbers, <b>false</b> otherwise
	 */
    public static boolean checkIsVideoNumber(String inputNumber, ArrayList<String> videoMsisdns) {
        boolean isVideoCall = false;
		if (videoMsisdns != null) {
			// Both sides are compared in E164 form when it is non-empty, and in their original
			// form otherwise.
			inputNumber = ContactsManager.getInstance().getOriginalMSISDNNumberAfterUndercoratedAndTrim(
					inputNumber);
			MSISDN inputMSISDN = new MSISDN(inputNumber);
			final String msisdnNumber1 = inputMSISDN.getE164Msisdn();
			String inputNumberE164 = TextUtils.isEmpty(msisdnNumber1) ? inputMSISDN
					.getOriginalMsisdn() : msisdnNumber1; 

            for (int i = 0; i < videoMsisdns.size(); i++) {
                MSISDN videoMSISDN = new MSISDN(videoMsisdns.get(i));
                final String msisdn2 = videoMSISDN.getE164Msisdn();
                final String videoMsisdn = TextUtils.isEmpty(msisdn2) ? videoMSISDN
                        .getOriginalMsisdn() : msisdn2;

                if (videoMsisdn.equals(inputNumberE164)) {
                    isVideoCall = true;
                    break;
                } else {
                    // Compare the tail of the video number, as long as the undecorated input number
                    int len1 = inputNumber.length();
                    int len2 = videoMsisdn.length();
                    String newVideoMsisdn = videoMsisdn;
                    if (len2 - len1 >= 0) {
                        int trimLen = len2 - len1;
                        newVideoMsisdn = videoMsisdn.substring(trimLen, len2);
                    }
                    if (newVideoMsisdn.equals(inputNumber)) {
                        isVideoCall = true;
                        break;
                    }
                }
            }            
        }
        
        return isVideoCall;
    }
    
    public static void setFirstLoginTimeStamp() {
    	long currentTimeStampMillis = System.currentTimeMillis();
    	Log.v(TAG, "Set first login time stamp to: " + currentTimeStampMillis);
		MetaSwitchSettings.INSTANCE.saveInSettings("firstLoginTimeStamp",
				currentTimeStampMillis, true);
    }
    
    public static void increaseDontShowMeAgainCounter() {
		// The counter is read back as a long and narrowed to int. A missing value starts the count
		// at 0, so the first call stores 1.
		int counterValue = getDontShowMeAgainCounter() + 1;
		MetaSwitchSettings.INSTANCE.saveInSettings("skipCounterKey", counterValue,
				true);
    }
    
    public static int getDontShowMeAgainCounter() {
    	return (int) MetaSwitchSettings.INSTANCE.getLongFromSettings("skipCounterKey", 0L);
    }
}
