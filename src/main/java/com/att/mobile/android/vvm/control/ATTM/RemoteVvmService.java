package com.att.mobile.android.vvm.control.ATTM;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;

/**
 * Every bind returns the same binder, whatever the intent's action.
 */
public class RemoteVvmService extends Service {

	public static final String INTENT_BIND_VVM_SERVICE = "com.att.action.BIND_VVM_SERVICE";

	private static final String TAG = "RemoteVvmService";	

    //The implementation of the service side of this bindable service	
	private final IRemoteVvmService.Stub remoteVvmServiceBinder = new IRemoteVvmService.Stub() {

		/**
		 * Service side implementation of isUibReadyToReplaceLegacyVvm().
		 * Notice that this is an override of the Stub method, with
		 * same signature as the API defined in the AIDL file, so the caller will
		 * get the UIB readiness from this method
		 */
		@Override
		public boolean isUibReadyToReplaceLegacyVvm() throws RemoteException {	

			boolean returnValue = false;		

			boolean IsExternallyLoggedIn = LoginController.INSTANCE.isExternalStatusLoginOk();
			// Missing settings read as false, so a device that was never set up reports not ready.
			boolean wasInitialized = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("wasEverProvisioned", false);
			boolean tcAccepted = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsTcAccepted", false);
			boolean aluEnabled = AluUtils.isVoiceMailEnabled();
			boolean aluSetupDone = AluUtils.isVoiceMailSetupDone();

			Log.d(TAG, "isUibReadyToReplaceLegacyVvm(): wasInitialized="+wasInitialized+
					", IsExternallyLoggedIn="+IsExternallyLoggedIn+
					" tcAccepted="+tcAccepted);
			Log.d(TAG, "isUibReadyToReplaceLegacyVvm(): aluEnabled="+
					aluEnabled+", aluSetupDone="+aluSetupDone);						

			// True only if voicemail is enabled and set up, the terms are accepted, and the user
			// is either logged in externally or was provisioned before.
			if (aluEnabled && aluSetupDone && ((IsExternallyLoggedIn || (wasInitialized)) && tcAccepted)) {					
				returnValue = true;
			}

			Log.d(TAG, "isUibReadyToReplaceLegacyVvm(): returns "+returnValue);
			return returnValue;
		}		
	};

	@Override
	public void onCreate(){

		super.onCreate();

		Log.d(TAG, "The RemoteVvmService was created.");

	}

	@Override
	public void onDestroy() {

		Log.d(TAG, "The RemoteVvmService was destroyed.");
		super.onDestroy();

	}

	// This is the service side implementation of the bindService()		
	@Override
	public IBinder onBind(Intent intent) {

		Log.d(TAG, "The RemoteVvmService was binded.");
		return remoteVvmServiceBinder;

	}

}
