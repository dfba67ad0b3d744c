/*
 * Forwards each airplane-mode broadcast to NetworkChangeService, passing the new state as a
 * boolean extra that defaults to false when the broadcast lacks it.
 */
package com.att.uinbox.syncmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AirplaneModeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
    {
		 Intent recintent = new Intent(context, NetworkChangeService.class);
         recintent.putExtra("networkChangedAction", "airplaneModeChanged");
         recintent.putExtra("state", intent.getBooleanExtra("state", false));
         context.startService(recintent);
    }
}
