package com.att.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.stubs.ApnTable;
import com.att.stubs.MmsStore;
import com.att.stubs.SmsStore;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.CometManager;
import com.att.uinbox.syncmanager.MessageCounters;
import com.att.uinbox.syncmanager.WapPushDeliveredBroadcastReceiver;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's application on a Robolectric phone, where the system does what Robolectric leaves out:
 * - binding: Robolectric connects every bindService, with a null binder, even to another app that
 *   is not installed. Here the app's own services are created (through the ServiceHost that also
 *   runs the services it starts) and connected with their binder, and binding another app's
 *   service fails;
 * - the running task: Robolectric reports none, so the app would think it is in the background.
 *   Here the task's top activity is the app's activity resumed last;
 * - a fresh phone for each test: Robolectric gives each test new preference files, but the app's
 *   settings object (an enum) and its unread counters keep the preferences of the first test's
 *   application. Each later start clears them and stops the Comet thread of the test before;
 * - the phone's parts that Robolectric lacks: its SMS store (sms, mms-sms), APN table (telephony)
 *   and MMS store (mms) are the stand-ins of com.att.stubs, mobile data is on and the storage has
 *   room, as on a phone.
 */
public class HostApplication extends EncoreApplication {

	/** Set once an application has started in this class loader (an earlier test). */
	private static boolean startedBefore;

	private ServiceHost services;

	@Override
	public void onCreate() {
		if (startedBefore) {
			CometManager.stopThread();
			MetaSwitchSettings.INSTANCE.clearSettings();
			MetaSwitchSettings.INSTANCE.forceCommit();
			MetaSwitchSettings.setUserInProvisioningProcess(false);
			MessageCounters.resetCounters(this);
		}
		startedBefore = true;
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		Robolectric.setupContentProvider(SmsStore.class, "mms-sms");
		Robolectric.setupContentProvider(ApnTable.class, "telephony");
		Robolectric.setupContentProvider(MmsStore.class, "mms");
		shadowOf(getSystemService(TelephonyManager.class)).setDataEnabled(true);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
				task.topActivity = activity.getComponentName();
				task.baseActivity = activity.getComponentName();
				shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
		super.onCreate();
	}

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

	/**
	 * Hands a WAP push (such as the MMS centre's m-notification-ind) to the app as a phone's system
	 * does for the default SMS app: to its receiver by name, since Robolectric drops the receiver's
	 * mimeType filter.
	 */
	public void deliverWapPush(byte[] pdu) {
		shadowOf(this).grantPermissions("android.permission.BROADCAST_WAP_PUSH");
		sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
				.setClass(this, WapPushDeliveredBroadcastReceiver.class).setType("application/vnd.wap.mms-message")
				.putExtra("data", pdu));
	}

	/** Writes the given app settings (flags and texts), e.g. those that point the app at the stand-ins. */
	public static void useSettings(Map<String, Object> settings) {
		for (Map.Entry<String, Object> e : settings.entrySet()) {
			if (e.getValue() instanceof Boolean) {
				MetaSwitchSettings.INSTANCE.saveInSettings(e.getKey(), (Boolean) e.getValue(), true);
			} else {
				MetaSwitchSettings.INSTANCE.saveInSettings(e.getKey(), (String) e.getValue(), true);
			}
		}
	}
}
