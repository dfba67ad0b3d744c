package com.att.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.util.List;

/**
 * Keeps the app's home-screen widgets up to date: asks each widget provider of this package that
 * has widgets placed to update them, remembers whether any are placed, and refreshes them when
 * the screen turns on (counts may have changed while it was off).
 */
public final class EncoreWidgetHelper {

	private static final String TAG = "EncoreWidgetHelper";

	/** Setting: whether a widget of the app was placed when last looked at. */
	static final String WIDGET_INSTALLED_SETTING = "widget_installed";

	private static BroadcastReceiver sScreenOnReceiver;

	private EncoreWidgetHelper() {
	}

	/**
	 * Looks up at start whether any widget of the app is placed, keeps the answer in the settings
	 * and brings placed widgets up to date.
	 */
	public static void initiateWidgetInstalled() {
		Context context = EncoreApplication.getContext();
		if (context == null) {
			return;
		}
		boolean installed = updateWidget(context, true);
		MetaSwitchSettings.INSTANCE.saveInSettings(WIDGET_INSTALLED_SETTING, installed, true);
		Log.i(TAG, "initiateWidgetInstalled: " + installed);
	}

	/** Asks every placed widget of the app to update itself. */
	public static void updateWidget(Context context) {
		boolean installed = updateWidget(context, false);
		if (installed != MetaSwitchSettings.INSTANCE.getBooleanFromSettings(WIDGET_INSTALLED_SETTING, false)) {
			MetaSwitchSettings.INSTANCE.saveInSettings(WIDGET_INSTALLED_SETTING, installed, true);
		}
	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE with the placed ids to each of the package's widget providers
	 * that has widgets placed. Returns whether any widget is placed.
	 */
	private static boolean updateWidget(Context context, boolean atStart) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager == null) {
			return false;
		}
		boolean anyPlaced = false;
		List<AppWidgetProviderInfo> providers = manager.getInstalledProviders();
		if (providers == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (AppWidgetProviderInfo info : providers) {
			ComponentName provider = info.provider;
			if (provider == null || !packageName.equals(provider.getPackageName())) {
				continue;
			}
			int[] ids = manager.getAppWidgetIds(provider);
			if (ids == null || ids.length == 0) {
				continue;
			}
			anyPlaced = true;
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			update.setComponent(provider);
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			context.sendBroadcast(update);
			Log.d(TAG, "updateWidget " + provider.getClassName() + " ids " + ids.length + (atStart ? " at start" : ""));
		}
		return anyPlaced;
	}

	/** Refreshes the widgets whenever the screen turns on, until unregistered. */
	public static synchronized void registerScreenOnReceiver(Context context) {
		if (sScreenOnReceiver != null) {
			return;
		}
		sScreenOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())
						&& MetaSwitchSettings.INSTANCE.getBooleanFromSettings(WIDGET_INSTALLED_SETTING, false)) {
					updateWidget(ctx);
				}
			}
		};
		context.registerReceiver(sScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}

	public static synchronized void unregisterScreenOnReceiver(Context context) {
		if (sScreenOnReceiver == null) {
			return;
		}
		try {
			context.unregisterReceiver(sScreenOnReceiver);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "screen-on receiver was not registered");
		}
		sScreenOnReceiver = null;
	}
}
