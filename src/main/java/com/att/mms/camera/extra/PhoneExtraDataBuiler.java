/*
 * Holds an intent, a target camera package and activity, and a byte limit shared by the per-device
 * subclasses. Callers set the limit, call canBuldExtraData to check that the package is installed
 * and point the intent at it, then take the intent from the subclass's getIntentWithExtra.
 */
package com.att.mms.camera.extra;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.att.logger.Log;

public abstract class PhoneExtraDataBuiler {
	 protected String nativeCameraPkgName = null;
	 protected String nativeCameraActivityName = null;
	 protected Intent intent=null;
	 protected int freeSpace=604160;
	 
	 public void setFreeSpaceExtra(int freeSpace) {
		 this.freeSpace = freeSpace;
	 }
	 
	 public boolean canBuldExtraData(PackageManager packageManager)
	 {
		 if(packageManager==null)
		 {
			 throw new NullPointerException("The given package manager instance is null");
		 }
		 if(intent==null)
		 {
			 throw new NullPointerException("The instance of intent is null");
		 }
		 boolean canBuild=true;
		 try
		 {
			 packageManager.getApplicationInfo(nativeCameraPkgName,
						PackageManager.GET_META_DATA);
			 // This is skipped when the package is missing, so the component stays unset and false
			 // is returned.
			 intent.setComponent(new ComponentName(nativeCameraPkgName,nativeCameraPkgName+"."+nativeCameraActivityName));
		 }
		 catch (PackageManager.NameNotFoundException e) {
			Log.e("PhoneExtraDataBuiler", e);
			canBuild=false;
		}
		 return canBuild;
		 
	 }
	 public abstract Intent getIntentWithExtra();

}
