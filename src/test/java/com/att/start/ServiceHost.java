package com.att.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.Map;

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
	@SuppressWarnings("unchecked")
	public int runStarted() {
		int count = 0;
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
			if (name == null) {
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				name = info != null ? info.serviceInfo.name : null;
			}
			Class<? extends Service> cls;
			try {
				cls = (Class<? extends Service>) Class.forName(name);
			} catch (ClassNotFoundException | NullPointerException e) {
				System.out.println("[start] no service for " + intent);
				continue;
			}
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(cls, intent).create();
				running.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			count++;
		}
		return count;
	}
}
