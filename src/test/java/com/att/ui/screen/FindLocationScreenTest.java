/*
 * Tests the find-location screen against a LocationServer started before each test. That server's
 * settings are copied into MetaSwitchSettings and MmsConfig is initialised before any screen
 * opens. The search helper opens the screen, fills it and presses search, then pumps the main
 * looper and the service host until a test's condition holds. The business test passes the results
 * intent through a parcel into the results screen and checks the row order. The address test
 * checks the returned result and the image file it points to. After each test the screen is
 * destroyed, the server is stopped and the settings are cleared.
 */
package com.att.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mms.MmsConfig;
import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.stubs.LocationServer;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Location sharing: searches from the find screen against the location stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FindLocationScreenTest {

	/**
	 * A new server for each test, keyed "key-1" and stopped in stopServer.
	 */
	private LocationServer server;
	private Application app;
	/**
	 * Set only by search, and stopServer destroys it, so every test must open the screen through
	 * search.
	 */
	private ActivityController<FindLocationScreen> controller;

	@Before
	public void pointAppAtServer() throws Exception {
		server = new LocationServer("key-1");
		server.start(0);
		app = RuntimeEnvironment.getApplication();
		// Cleared first so that no settings from an earlier test remain beside the server's.
		MetaSwitchSettings.INSTANCE.clearSettings();
		for (Map.Entry<String, String> e : server.appSettings().entrySet()) {
			MetaSwitchSettings.INSTANCE.saveInSettings(e.getKey(), e.getValue(), true);
		}
		// Initialised only after the server's settings are saved.
		MmsConfig.init(app);
	}

	@After
	public void stopServer() {
		// The screen is destroyed before the server stops.
		controller.destroy();
		server.stop();
		MetaSwitchSettings.INSTANCE.clearSettings();
	}

	/** Opens the screen, fills its fields, presses search and runs the services until done. */
	private FindLocationScreen search(boolean business, String term, String address, BooleanSupplier done) throws Exception {
		// The "searchType" extra is true for a business search and false for an address search.
		controller = Robolectric.buildActivity(FindLocationScreen.class, new Intent(app, FindLocationScreen.class).putExtra("searchType", business)).setup();
		FindLocationScreen screen = controller.get();
		((EditText) screen.findViewById(R.id.serachLocationBuisness)).setText(term);
		((EditText) screen.findViewById(R.id.searchLocationField)).setText(address);
		screen.findViewById(R.id.locaitonSearchButton).performClick();
		ServiceHost services = ((HostApplication) app).getServiceHost();
		// The deadline is 20 seconds of wall time. Each pass moves the main looper's clock 50 ms,
		// runs the started services, and sleeps 20 ms so work on other threads can progress. The
		// screen is returned even if done never became true, and the callers' assertions catch
		// that case.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			services.runStarted();
			Thread.sleep(20);
		}
		return screen;
	}

	@Test
	public void businessSearchNearAnAddressShowsTheMatchesNearestFirst() throws Exception {
		// A one-slot array lets the lambda store the started intent, since locals captured by a
		// lambda must be effectively final.
		final ShadowActivity.IntentForResult[] results = new ShadowActivity.IntentForResult[1];
		// Robolectric's getNextStartedActivityForResult removes what it returns, so the first
		// non-null result is kept, and the results[0] != null check stops any further polling.
		search(true, "pizza", "Springfield, IL", () -> results[0] != null
				|| (results[0] = shadowOf(controller.get()).getNextStartedActivityForResult()) != null);
		assertNotNull("no results screen", results[0]);

		// the system hands the intent on as a parcel
		Parcel parcel = Parcel.obtain();
		results[0].intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The results screen is built from the parcelled copy, so it reads only what survives
		// parcelling.
		ActivityController<FindLocationResultsScreen> list = Robolectric.buildActivity(FindLocationResultsScreen.class, delivered).setup();
		ListView rows = list.get().findViewById(R.id.findLocationResultsList);
		// Two matches, and the rows come in the order given by the test's name: nearest first.
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Capitol Pizza", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.businessName)).getText().toString());
		assertEquals("Lincoln Pizza House", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.businessName)).getText().toString());
		// Destroyed here because stopServer destroys only the find screen.
		list.destroy();
	}

	@Test
	public void addressSearchReturnsTheMapPictureOfTheAddress() throws Exception {
		// External storage is reported mounted before the search runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// There is no business term; the search is done once the screen finishes with its result.
		FindLocationScreen screen = search(false, "", "Seattle WA", () -> controller.get().isFinishing());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// statusCode 0 is what a successful search returns; the default of -1 would show that the
		// extra is missing.
		assertEquals(0, result.getIntExtra("statusCode", -1));
		assertEquals("Seattle WA", result.getStringExtra("locationAddress"));
		byte[] picture = Files.readAllBytes(Paths.get(result.getStringExtra("locationImage")));
		// A JPEG file starts with the bytes FF D8. Each byte is masked with 0xFF because Java
		// bytes are signed (0xFF reads as -1), so FF, D8 gives (0xFF << 8) | 0xD8 = 0xFFD8.
		assertEquals("a JPEG", 0xFFD8, ((picture[0] & 0xFF) << 8) | (picture[1] & 0xFF));
	}
}
