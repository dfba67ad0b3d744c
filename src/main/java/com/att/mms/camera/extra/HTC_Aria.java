/*
 * Points the given intent at com.android.camera.ServiceEntry and adds size-limit extras built from
 * the inherited freeSpace value.
 */
package com.att.mms.camera.extra;

import android.content.Intent;

import com.att.logger.Log;

public class HTC_Aria extends PhoneExtraDataBuiler {

	public HTC_Aria(Intent intent) {

		if(intent==null)
		{
			throw new NullPointerException("The given intent instance is null");
		}
		this.intent=intent;
		nativeCameraPkgName="com.android.camera";
		nativeCameraActivityName="ServiceEntry";
	}

	/**
	 * Both size extras carry freeSpace, the MAX_BYTES key as a long and maxfilesize as an int, so
	 * the two stay equal; a repeated call overwrites the same keys.
	 */
	@Override
	public Intent getIntentWithExtra() {
		
		intent.putExtra("android.provider.MediaStore.extra.MAX_BYTES", (long)freeSpace);
		intent.putExtra("RequestedFrom", "mms");
        intent.putExtra( "showfilesize", true);
		intent.putExtra("maxfilesize", freeSpace );
		
		Log.d("building intent with extra params: EXTRA_VIDEO_QUALITY=0, EXTRA_SIZE_LIMIT="+(long)freeSpace);				
		return intent;
	}

}
