/*
 * Opens the coming-soon and sorry screens, checks each one's title, then presses back. Back must
 * finish the screen and start the home screen.
 */
package com.att.android.mobile.attmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VplScreensTest {

	/**
	 * Builds the screen through setup, so it is created, started and resumed before checking.
	 */
	private static void showsTextAndBackLeavesHome(Class<? extends Activity> screen, int titleId, String title) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		Activity activity = controller.get();
		assertEquals(title, ((TextView) activity.findViewById(titleId)).getText().toString());

		activity.onBackPressed();

		assertTrue(activity.isFinishing());
		// The home intent is ACTION_MAIN with CATEGORY_HOME.
		Intent home = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void comingSoonShowsItsTextAndBackGoesHome() {
		showsTextAndBackLeavesHome(VPLComingSoonActivity.class, R.id.comingsoonTitle, "Coming soon");
	}

	@Test
	public void sorryShowsItsTextAndBackGoesHome() {
		showsTextAndBackLeavesHome(VPLSorryActivity.class, R.id.wearesorry, "We're sorry");
	}
}
