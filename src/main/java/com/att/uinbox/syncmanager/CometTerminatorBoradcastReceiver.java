/*
 * Receives the broadcast that ends the comet connection, clears the application's comet-enabled
 * flag and then stops the comet thread; ACTION holds the intent action string.
 */
package com.att.uinbox.syncmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;

public class CometTerminatorBoradcastReceiver extends BroadcastReceiver{
	static public final String ACTION = "com.att.action.TERMIANTE_COMET";

	@Override
	public void onReceive(Context context, Intent intent) {
		
        Log.i("Comet termine", "comet should die now");
        
        EncoreApplication.setCometEnabled(false);
		CometManager.stopThread();
	}

}
