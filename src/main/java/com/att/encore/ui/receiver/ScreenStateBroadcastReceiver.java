/*
 * Logs screen and headset-plug broadcasts and records whether a headset is present on the
 * application object. Only the headset case changes state; the screen actions are only logged.
 */
package com.att.encore.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;

public class ScreenStateBroadcastReceiver extends BroadcastReceiver {

	private final static String TAG = "ScreenStateBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "received screen " + action);

		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Log.i(TAG, "received android.intent.action.SCREEN_OFF");
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			Log.i(TAG, "received android.intent.action.USER_PRESENT");
		} else if(action.equals(Intent.ACTION_HEADSET_PLUG)){
			// The headset broadcast carries an integer "state" extra: 0 records the headset as
			// unplugged, and any other value, such as 1, records it as plugged in.
			int state = intent.getExtras().getInt("state");
			Log.i(TAG, "received android.intent.action.HEADSET_PLUG, state = "+ state);
			
			if(state == 0){
				//headset is off
				EncoreApplication.getInstance().setHeadsetState(false);
			}else{
				//headset is on
				EncoreApplication.getInstance().setHeadsetState(true);
			}

		}

	}

	private void updateSpeakerStateUI() {
		Log.i(TAG, "TODO - remove this if Enc00035311 dosent reproduce!");
	}


}
