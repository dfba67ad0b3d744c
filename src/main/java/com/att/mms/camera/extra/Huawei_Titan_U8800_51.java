/*
 * Points the given intent at com.android.camera.VideoCamera and asks for the lowest video quality
 * with a byte limit taken from freeSpace.
 */
package com.att.mms.camera.extra;

import android.content.Intent;
import android.provider.MediaStore;

import com.att.logger.Log;

public class Huawei_Titan_U8800_51 extends PhoneExtraDataBuiler {

	/**
	 * A null intent is rejected here, so later calls can use the field without a check.
	 */
	public Huawei_Titan_U8800_51(Intent intent) {
		super();
		if(intent==null)
		{
			throw new NullPointerException("The given intent instance is null");
		}
		this.intent=intent;
		nativeCameraPkgName="com.android.camera";
		nativeCameraActivityName="VideoCamera";
	}

	@Override
	public Intent getIntentWithExtra() {
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long)freeSpace);
		Log.d("building intent with extra params: EXTRA_VIDEO_QUALITY=0, EXTRA_SIZE_LIMIT="+(long)freeSpace);				
		return intent;
	}

}
