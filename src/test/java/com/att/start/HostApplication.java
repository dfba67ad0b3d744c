package com.att.start;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.att.android.mobile.attmessages.EncoreApplication;

/**
 * The app's application on a Robolectric phone: Robolectric connects every bindService, with a
 * null binder, even to another app that is not installed. Here binding goes as on a phone: the
 * app's own services are created (through the ServiceHost that also runs the services it starts)
 * and connected with their binder, and binding another app's service fails.
 */
public class HostApplication extends EncoreApplication {

	private ServiceHost services;

	public synchronized ServiceHost getServiceHost() {
		if (services == null) {
			services = new ServiceHost(this);
		}
		return services;
	}

	@Override
	public boolean bindService(final Intent service, final ServiceConnection conn, int flags) {
		ResolveInfo info = getPackageManager().resolveService(service, 0);
		if (info == null) {
			return false;
		}
		final ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				IBinder binder = getServiceHost().bind(service);
				if (binder != null) {
					conn.onServiceConnected(name, binder);
				}
			}
		});
		return true;
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		// the services stay up for the run
	}
}
