/*
 * Stand-in for the video SDK adapter's VideoSdkIntentMaker (outside code: the video calling SDK's
 * adapter library, not served). It builds the request intents that the app sends to the video SDK
 * service in the video plug-in's package: the action from VideoSdkIntents and a JSON payload in the
 * "DATA" extra, {"msisdn": ...} (and "headerEnrichmentStatus" for provisioning).
 */
package com.att.android.video.adapter.core;

import android.content.Intent;

import com.att.android.video.adapter.objects.HeaderEnrichmentStatus;
import com.att.android.video.adapter.objects.VideoSdkIntents;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSdkIntentMaker {

	static final String EXTRA_DATA = "DATA";
	/** The video plug-in, whose service takes the SDK's requests (VideoConsts.VIDEO_PCKG_NAME). */
	static final String SDK_PACKAGE = "com.att.android.video.plugin";

	private VideoSdkIntentMaker() {
	}

	public static Intent createProvisionDeviceIntent(String msisdn, HeaderEnrichmentStatus status) {
		return create(VideoSdkIntents.VIDEO_SDK_PROVISION_USER_DEVICE_INTENT, msisdn, status);
	}

	public static Intent createReProvisionDeviceIntent(String msisdn) {
		return create(VideoSdkIntents.VIDEO_SDK_REPROVISION_USER_DEVICE_INTENT, msisdn, null);
	}

	public static Intent createMakeVideoCallIntent(String msisdn) {
		return create(VideoSdkIntents.VIDEO_SDK_MAKE_VIDEO_CALL_INTENT, msisdn, null);
	}

	public static Intent createMakeHQCallIntent(String msisdn) {
		return create(VideoSdkIntents.VIDEO_SDK_MAKE_HQ_VOICE_CALL_INTENT, msisdn, null);
	}

	private static Intent create(String action, String msisdn, HeaderEnrichmentStatus status) {
		JSONObject data = new JSONObject();
		try {
			data.put("msisdn", msisdn);
			if (status != null) {
				data.put("headerEnrichmentStatus", status.name());
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return new Intent(action).setPackage(SDK_PACKAGE).putExtra(EXTRA_DATA, data.toString());
	}
}
