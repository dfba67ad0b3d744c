package com.att.uinbox.syncmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.att.uinbox.metaswitch.PlatformUtils;

/**
 * On com.att.android.ACTION_LAUNCH_ATTM, starts the app's launching intent with the extra
 * vvm_intent_extra_action set to com.att.android.ACTION_SHOW_VOICE_FILTER.
 */
public class LaunchByVvmReceiver extends BroadcastReceiver {
	
	/**
	 * Intent actions handled by this receiver.
	 */
	public interface ACTIONS {  
		
		String ACTION_LAUNCH_ATTM = "com.att.android.ACTION_LAUNCH_ATTM";

		String ACTION_SHOW_VOICE_FILTER = "com.att.android.ACTION_SHOW_VOICE_FILTER";
		
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Calling equals on the constant means a null action is ignored instead of throwing.
		if(ACTIONS.ACTION_LAUNCH_ATTM.equals(action)) {
			Intent launchingIntent = PlatformUtils.getLaunchingIntent(context, true); 
			// The receiving activity reads this extra to decide what to show.
			launchingIntent.putExtra("vvm_intent_extra_action", ACTIONS.ACTION_SHOW_VOICE_FILTER);
			context.startActivity(launchingIntent);
		}
	}

}
