/*
 * Reuses the Motorola camcorder extras but with the lowercase package com.motorola.camera.
 */
package com.att.mms.camera.extra;

import android.content.Intent;

public class Motorola_Enzo extends Motorola_FlipSide_MB508 {

	public Motorola_Enzo(Intent intent) {
		super(intent);
		nativeCameraPkgName="com.motorola.camera";
	}

}
