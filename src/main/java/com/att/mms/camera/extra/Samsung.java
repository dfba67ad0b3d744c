/*
 * Points the given intent at com.sec.android.app.camera.Camcorder and adds showfilesize and mms
 * flags, video quality 0 and the freeSpace byte limit.
 */
package com.att.mms.camera.extra;

import android.content.Intent;
import android.provider.MediaStore;

import com.att.logger.Log;

public class Samsung extends PhoneExtraDataBuiler {

	/**
	 * The intent is kept by reference, not copied, so the extras and the component are written
	 * onto the caller's object.
	 */
	public Samsung(Intent intent) {

		if(intent==null)
		{
			throw new NullPointerException("The given intent instance is null");
		}
		this.intent=intent;
		nativeCameraPkgName="com.sec.android.app.camera";
		nativeCameraActivityName="Camcorder";
	}

	@Override
	public Intent getIntentWithExtra() {
		intent.putExtra("showfilesize", true);
		intent.putExtra( "mms", true);		
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long)freeSpace);
		Log.d("building intent with extra params: EXTRA_VIDEO_QUALITY=0, EXTRA_SIZE_LIMIT="+(long)freeSpace);				
		return intent;
	}

}
