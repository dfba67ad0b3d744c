package com.att.android.video.adapter.objects;

/**
 * Intents that can be broadcasted by the VideoSdk to notify about different Video SDK
 * events.
 */
public class VideoSdkIntents {

	/**
	 * This intent is broadcasted when an incoming video call has arrived.
	 */
	public final static String VIDEO_SDK_CALL_ARRIVED_INTENT = "com.att.android.video.action.VIDEO_CALL_ARRIVED";

	/**
	 * This intent is broadcasted when the application receives the device
	 * provisioning needed indication
	 */
	public final static String VIDEO_SDK_PROVISIONING_NEEDED_INTENT = "com.att.android.video.action.VIDEO_PROVISIONING_NEEDED";

	/**
	 * This intent is to start the video call.
	 */
	public final static String VIDEO_SDK_MAKE_VIDEO_CALL_INTENT = "com.att.android.video.action.MAKE_VIDEO_CALL";

	/**
	 * This intent is to make the voice call.
	 */
	public final static String VIDEO_SDK_MAKE_HQ_VOICE_CALL_INTENT = "com.att.android.video.action.MAKE_HQ_VOICE_CALL";

	/**
	 * This intent is to refresh provision contacts.
	 */
	public final static String VIDEO_SDK_REFRESH_PROVISION_CONTACTS_INTENT = "com.att.android.video.action.REFRESH_PROVISION_CONTACTS";

	/**
	 * This intent is to process C2DM messages.
	 */
	public final static String VIDEO_SDK_C2DM_MESSAGE_RECEIVED_INTENT = "com.att.android.video.action.C2DM_MESSAGE_RECEIVED";

	/**
	 * This intent is to intent to provision user device
	 */
	public final static String VIDEO_SDK_PROVISION_USER_DEVICE_INTENT = "com.att.android.video.action.PROVISION_USER_DEVICE";

	/**
	 * This intent is to intent to re-provision user device
	 */
	public final static String VIDEO_SDK_REPROVISION_USER_DEVICE_INTENT = "com.att.android.video.action.REPROVISION_USER_DEVICE";

	/**
	 * This intent is to intent to provision user tablet
	 */
	public final static String VIDEO_SDK_PROVISION_USER_TABLET_INTENT = "com.att.android.video.action.PROVISION_USER_TABLET";

	/**
	 * This intent is to intent to deprovision user
	 */
	public final static String VIDEO_SDK_DEPROVISION_USER_INTENT = "com.att.android.video.action.DEPROVISION_USER";

	/**
	 * This intent is to intent to push all contacts to server
	 */
	public final static String VIDEO_SDK_MAKE_BULK_UPLOAD_INTENT = "com.att.android.video.action.MAKE_BULK_UPLOAD";

	/**
	 * This intent is to intent to get "Diff" of changed GDS
	 */
	public final static String VIDEO_SDK_MAKE_DIFF_INTENT = "com.att.android.video.action.MAKE_DIFF";

	/**
	 * This intent is broadcasted when an ongoing video call has ended.
	 */
	public final static String VIDEO_SDK_CALL_ENDED_INTENT = "com.att.android.video.action.VIDEO_CALL_ENDED";

	/**
	 * This intent is broadcasted when the device is being successfully re-provisioned.
	 */
	public final static String VIDEO_SDK_REPROVISIONING_SUCCESS_INTENT = "com.att.android.video.action.REPROVISIONING_SUCCESS";

	/**
	 * This intent is broadcasted when the re-provisioning of the device fails.
	 */
	public final static String VIDEO_SDK_REPROVISIONING_FAILURE_INTENT = "com.att.android.video.action.REPROVISIONING_FAILURE";

	/**
	 * This intent is broadcasted when the device is being successfully provisioned.
	 */
	public final static String VIDEO_SDK_PROVISIONING_SUCCESS_INTENT = "com.att.android.video.action.PROVISIONING_SUCCESS";

	/**
	 * This intent is broadcasted when the provisioning of the device fails.
	 */
	public final static String VIDEO_SDK_PROVISIONING_FAILURE_INTENT = "com.att.android.video.action.PROVISIONING_FAILURE";

	/**
	 * This intent is broadcasted when the device is being successfully de-provisioned.
	 */
	public final static String VIDEO_SDK_DEPROVISIONING_SUCCESS_INTENT = "com.att.android.video.action.DEPROVISIONING_SUCCESS";

	/**
	 * This intent is broadcasted when the de-provisioning of the device fails.
	 */
	public final static String VIDEO_SDK_DEPROVISIONING_FAILURE_INTENT = "com.att.android.video.action.DEPROVISIONING_FAILURE";


	/**
	 * This intent is sent from the application to the SDK in order to start change locale
	 */
	public final static String VIDEO_SDK_CHANGE_LOCALE_INTENT = "com.att.android.video.action.CHANGE_LOCALE";

	/**
	 * This intent is broadcasted when change locale finished successfully.
	 */
	public final static String VIDEO_SDK_CHANGE_LOCALE_SUCCESS_INTENT = "com.att.android.video.action.CHANGE_LOCALE_SUCCESS";

	/**
	 * This intent is broadcasted when change locale failed when some objects in the apk are in used.
	 */
	public final static String VIDEO_SDK_CHANGE_LOCALE_FAILURE_INTENT = "com.att.android.video.action.CHANGE_LOCALE_FAILURE";

	/**
	 * This intent is sent from the application to the SDK in order to start change environment
	 */
	public final static String VIDEO_SDK_CHANGE_ENVIROMENT_INTENT = "com.att.android.video.action.CHANGE_ENVIROMENT";

	/**
	 * This intent is broadcasted when change environment finished successfully.
	 */
	public final static String VIDEO_SDK_CHANGE_ENVIROMENT_SUCCESS_INTENT = "com.att.android.video.action.CHANGE_ENVIROMENT_SUCCESS";

	/**
	 * This intent is broadcasted when change environment failed when some objects in the apk are in used.
	 */
	public final static String VIDEO_SDK_CHANGE_ENVIROMENT_FAILURE_INTENT = "com.att.android.video.action.CHANGE_ENVIROMENT_FAILURE";

	/**
	 * This intent is sent from the application to the SDK in order to start provisioning contacts added locally.
	 */
	public final static String VIDEO_SDK_CONTACTS_PROVISION_ADDED_INTENT = "com.att.android.video.action.CONTACTS_PROVISION_ADDED";

	/**
	 * This intent is sent from the application to the SDK in order to start provisioning contacts removed locally.
	 */
	public final static String VIDEO_SDK_CONTACTS_PROVISION_REMOVED_INTENT = "com.att.android.video.action.CONTACTS_PROVISION_REMOVED";
	
	/**
	 * This intent is broadcasted by the SDK uppon termination of bulk upload request.
	 */
	public final static String VIDEO_SDK_BULK_UPLOAD_COMPLETED_SUCCESSFULLY_INTENT = "com.att.android.video.action.BULK_UPLOAD_COMPLETED_SUCCESSFULLY";
}
