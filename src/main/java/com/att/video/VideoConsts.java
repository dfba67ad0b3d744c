/*
 * Holds string keys and names for the video components, the status and picker enums, and one
 * mutable static flag with its accessors. VideoHandler stores VideoStatus values by ordinal, so
 * the order of that enum's constants is part of what is saved.
 */
package com.att.video;

/**
 *Define constants using in Video components
 *
 */
public abstract class VideoConsts {

	public final static String VIDEO_PCKG_NAME = "com.att.android.video.plugin";
	public final static String IS_VIDEO_ON_MARKET = "hasVideoOnMarket";
	public final static String IS_VIDEO_SUPPORT = "hasVideo";
	public final static String OPEN_VIDEO_CONTACTS_PICKER = "OpenVideoContactsPicker";
	public final static String VIDEO_PORVISION_NUMBER = "video_provision";
	public final static String MarkNotificationCreatedVideoCall = "MarkNotificationCreatedVideoCall";

	public final static String DEVICE_CERTIFICATION_STATUS = "DEVICE_CERTIFICATION_STATUS";
	public enum DeviceCertificationStatus{NOT_CHECKED_YET, CERTIFIED, NOT_CERTIFIED, NO_ANSWER}

    public final static String VIDEO_STATUS = "VIDEO_STATUS";
    /**
     * VideoHandler saves ordinals under VIDEO_STATUS and compares them with PROVISION.ordinal(),
     * so reordering or inserting constants changes how stored values read back.
     */
    public enum VideoStatus{PROVISION, NO_PROVISION,PROVISION_IN_PROGRESS,PROVISION_DONE_WAIT_FOR_USERS, NOT_INSTALLED,NOT_SUPPORTED_DEVICE, NEED_TO_CHECK_FOR_VIDEO_IN_MARKET}

	/**
	 * The key string ends with a space that is part of the key.
	 */
	public final static String CONTACT_PICKER_TYPE = "contact_picker_type ";
	public enum ContactPickerType{CONTACT_PICKER, VIDEO_PICKER,DATA_CALL_PICKER}
	/**
	 * Both request codes equal 3, so a result callback cannot tell them apart by code alone.
	 */
	public static final int ACTIVITY_RESULT_NEW_VIDEO_CALL = 3;
	public static final int ACTIVITY_RESULT_NEW_VIDEO_MSG = 3;
	
	//The period of time in number of sessions following the installation
	public static long TEMP_NUMBER_OF_SESSIONS = 10;
	//For the sessions counting 
	public final static String LAST_SKIP_TIME_STAMP = "lastSkipTimeStamp"; 
	public final static String VIDEO_SKIPPED = "videoSkipped"; 
	/**
	 * Both keys hold the same string and so address the same stored value.
	 */
	public final static String REMINDER_NUMBER_OF_SEESIONS_SINCE_INSTALLATION = "numberOfSeesionsSinceInstallation";
	public final static String NUMBER_OF_SEESIONS_SINCE_INSTALLATION = "numberOfSeesionsSinceInstallation";
	/**
	 * Not initialized, so it reads 0 until something assigns it.
	 */
	public static long TEMP_PERIOD_OF_TIME_FOLLOWING_THE_INSTALLATION ;
	//When the user checks the DONT_SHOW_ME_AGAIN checkBock on the no thanks dialog
	public final static String DONT_SHOW_ME_AGAIN = "dontShowMeAgain";
	public final static String DONT_SHOW_ME_AGAIN_COUNTER_KEY = "skipCounterKey";
	
	public final static String VIDEO_STATUS_LOG = "VIDEO_STATUS_LOG";
	
	/**
	 * Starts false and can be changed at runtime through the accessors below, so every caller in
	 * the process sees the same value.
	 */
	private static boolean FORCE_VIDEO_ON_MARKET = false;

	public static boolean isFORCE_VIDEO_ON_MARKET() {
		return FORCE_VIDEO_ON_MARKET;
	}

	public static void setFORCE_VIDEO_ON_MARKET(boolean fORCE_VIDEO_ON_MARKET) {
		FORCE_VIDEO_ON_MARKET = fORCE_VIDEO_ON_MARKET;
	}

}
