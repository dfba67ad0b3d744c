/*
 * Checks which widgets EncoreWidgetHelper asks to update, using Robolectric's shadow
 * AppWidgetManager to register widgets and the shadow application to capture broadcasts. setUp
 * fetches both before each test, provider builds an entry for a package and class, and
 * widgetUpdates keeps the APPWIDGET_UPDATE broadcasts. Only bound widgets of this app may get an
 * update, and the WIDGET_INSTALLED setting must be true only when such a widget exists.
 */
package com.att.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;

import com.att.uinbox.metaswitch.MetaSwitchSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EncoreWidgetHelperTest {

	private Application app;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
	}

	private static AppWidgetProviderInfo provider(String pkg, String cls) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(pkg, cls);
		return info;
	}

	private List<Intent> widgetUpdates() {
		List<Intent> updates = new ArrayList<Intent>();
		// The shadow keeps every broadcast the application sent, so filtering by action stops
		// other broadcasts from counting.
		for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) {
				updates.add(i);
			}
		}
		return updates;
	}

	@Test
	public void placedWidgetsOfThisAppAreAskedToUpdate() {
		// a bound widget's provider counts as installed
		AppWidgetProviderInfo own = provider(app.getPackageName(), "com.att.widget.SomeWidget");
		widgets.addBoundWidget(7, own);
		// Bound, but from another package, so it must get no update.
		widgets.addBoundWidget(8, provider("other.app", "other.app.Widget"));
		// Installed for this app but never placed, so it gets no update either.
		widgets.addInstalledProvider(provider(app.getPackageName(), "com.att.widget.NotPlaced"));

		EncoreWidgetHelper.initiateWidgetInstalled();

		List<Intent> updates = widgetUpdates();
		assertEquals(1, updates.size());
		assertEquals(own.provider, updates.get(0).getComponent());
		assertArrayEquals(new int[] { 7 }, updates.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		assertTrue(MetaSwitchSettings.INSTANCE.getBooleanFromSettings(EncoreWidgetHelper.WIDGET_INSTALLED_SETTING, false));
	}

	@Test
	public void noWidgetPlacedSendsNothing() {
		widgets.addInstalledProvider(provider(app.getPackageName(), "com.att.widget.NotPlaced"));

		// With no bound widget of this app, updateWidget must broadcast nothing and leave the
		// setting false.
		EncoreWidgetHelper.updateWidget(app);

		assertTrue(widgetUpdates().isEmpty());
		assertFalse(MetaSwitchSettings.INSTANCE.getBooleanFromSettings(EncoreWidgetHelper.WIDGET_INSTALLED_SETTING, false));
	}
}
