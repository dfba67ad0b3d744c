/*
 * Points the given intent at com.motorola.Camera.Camcorder and sets quality 0 with the freeSpace
 * limit under three keys.
 */
package com.att.mms.camera.extra;

import android.content.Intent;
import android.provider.MediaStore;

import com.att.logger.Log;

public class Motorola_FlipSide_MB508 extends PhoneExtraDataBuiler {

	public Motorola_FlipSide_MB508(Intent intent) {
		if(intent==null)
		{
			throw new NullPointerException("The given intent instance is null");
		}
		this.intent=intent;
		nativeCameraPkgName="com.motorola.Camera";
		nativeCameraActivityName="Camcorder";
	}

	/**
	 * The same byte limit goes under max_recording_size, the MAX_BYTES string and
	 * EXTRA_SIZE_LIMIT, each as a long; a subclass that only changes the package keeps all of
	 * these extras.
	 */
	@Override
	public Intent getIntentWithExtra() {
		
		intent.putExtra("max_recording_size", (long)freeSpace);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);	
		intent.putExtra("android.provider.MediaStore.extra.MAX_BYTES", (long)freeSpace);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long)freeSpace);
		
		Log.d("building intent with extra params: EXTRA_VIDEO_QUALITY=0, EXTRA_SIZE_LIMIT="+(long)freeSpace);				
		return intent;
	}

}
