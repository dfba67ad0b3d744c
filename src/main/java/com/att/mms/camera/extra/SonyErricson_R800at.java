/*
 * Adds the same extras as the Huawei builder, video quality 0 and freeSpace as EXTRA_SIZE_LIMIT,
 * aimed at com.android.camera.VideoCamera.
 */
package com.att.mms.camera.extra;

import android.content.Intent;
import android.provider.MediaStore;

import com.att.logger.Log;

public class SonyErricson_R800at extends PhoneExtraDataBuiler {

	public SonyErricson_R800at(Intent intent) {
		if(intent==null)
		{
			throw new NullPointerException("The given intent instance is null");
		}
		this.intent=intent;
		nativeCameraPkgName="com.android.camera";
		nativeCameraActivityName="VideoCamera";
	}

	/**
	 * The int limit is widened to long because EXTRA_SIZE_LIMIT is read as a long.
	 */
	@Override
	public Intent getIntentWithExtra() {
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long)freeSpace);
		Log.d("building intent with extra params: EXTRA_VIDEO_QUALITY=0, EXTRA_SIZE_LIMIT="+(long)freeSpace);				
		return intent;
	}

}
