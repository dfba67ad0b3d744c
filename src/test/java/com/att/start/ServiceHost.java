package com.att.start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the services the app starts, as the system would: under Robolectric startService only
 * records the intent. Each service class is created once and then gets every start command sent
 * to it (an IntentService works on its own thread as usual).
 */
public final class ServiceHost {

	private final Application app;
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	public ServiceHost(Application app) {
		this.app = app;
	}

	/** Starts every service asked for since the last call; returns how many were run. */
	public int runStarted() {
		int count = 0;
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			ServiceController<? extends Service> controller = controllerFor(intent);
			if (controller == null) {
				System.out.println("[start] no service for " + intent);
				continue;
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			count++;
		}
		return count;
	}

	/** The binder of the app's own service the intent names, or null for none of its services. */
	public IBinder bind(Intent intent) {
		ServiceController<? extends Service> controller = controllerFor(intent);
		return controller == null ? null : controller.get().onBind(intent);
	}

	/** The app's own service for the intent, created on first use; null for another app's. */
	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controllerFor(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
			return null;
		}
		String name = info.serviceInfo.name;
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				return null;
			}
			running.put(name, controller);
		}
		return controller;
	}

	/** Runs the main looper and the started services until the value shows (at most 20 s). */
	public <T> T settle(Supplier<T> value) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		T result = value.get();
		while (result == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			runStarted();
			Thread.sleep(50);
			result = value.get();
		}
		assertNotNull(result);
		return result;
	}
}
