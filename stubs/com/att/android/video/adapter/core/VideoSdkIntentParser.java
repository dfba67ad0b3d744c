/*
 * Stand-in for the video SDK adapter's VideoSdkIntentParser (outside code: the video calling SDK's
 * adapter library, not served). It reads the JSON payload ("DATA" extra) of the event intents the
 * video SDK sends: "responseCode" of a provisioning result; "msisdn" of the peer of a call; and for
 * an ended call its "direction", "callType" and "callStatus" (enum names) and "callDuration" (ms).
 */
package com.att.android.video.adapter.core;

import android.content.Intent;

import com.att.android.video.adapter.objects.CallDirection;
import com.att.android.video.adapter.objects.CallStatus;
import com.att.android.video.adapter.objects.CallSummary;
import com.att.android.video.adapter.objects.MSISDN;
import com.att.android.video.adapter.objects.ProvisioningResponseCode;
import com.att.android.video.adapter.objects.SDKCallType;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSdkIntentParser {

	private VideoSdkIntentParser() {
	}

	/** The provisioning result; UNKNOWN when the intent carries no known code. */
	public static ProvisioningResponseCode parseProvisioningSuccessOrFailureIntent(Intent intent) {
		JSONObject data = getData(intent);
		ProvisioningResponseCode code = data.has("responseCode")
				? ProvisioningResponseCode.parseFromInt(data.optInt("responseCode")) : null;
		return code != null ? code : ProvisioningResponseCode.UNKNOWN;
	}

	public static CallSummary parseVideoCallEndedIntent(Intent intent) {
		JSONObject data = getData(intent);
		CallSummary summary = new CallSummary(
				parseEnum(CallDirection.class, data.optString("direction"), CallDirection.DIRECTION_INCOMING),
				new MSISDN(data.optString("msisdn")),
				parseEnum(SDKCallType.class, data.optString("callType"), SDKCallType.UNKNOWN));
		summary.setCallStatus(parseEnum(CallStatus.class, data.optString("callStatus"), null));
		summary.setCallDuration(data.optLong("callDuration"));
		// the call has just ended, so it started its duration ago (VideoSyncService keys calls by this)
		summary.setTimeCallStarted();
		return summary;
	}

	public static MSISDN parseVideoCallArrivedIntent(Intent intent) {
		return new MSISDN(getData(intent).optString("msisdn"));
	}

	private static JSONObject getData(Intent intent) {
		String data = intent.getStringExtra(VideoSdkIntentMaker.EXTRA_DATA);
		if (data != null) {
			try {
				return new JSONObject(data);
			} catch (JSONException e) {
				// not a payload of the SDK: read as empty
			}
		}
		return new JSONObject();
	}

	private static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E defaultValue) {
		for (E value : type.getEnumConstants()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		return defaultValue;
	}
}
