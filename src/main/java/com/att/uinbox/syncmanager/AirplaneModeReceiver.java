package com.att.uinbox.syncmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AirplaneModeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
    {
		 // No data from the broadcast is passed on; the service only gets the
		 // "airplaneModeChanged" marker.
		 Intent recintent = new Intent(context, NetworkChangeService.class);
         recintent.putExtra("networkChangedAction", "airplaneModeChanged");
         context.startService(recintent);
    }
}
