/*
 * Checks how many dots DotMeterView lights for a meter value: none while it is inactive, a count
 * that follows the amplitude while it is active, and a gradual fall while the refresh loop runs.
 */
package com.att.encore.views;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DotMeterViewTest {

	@Test
	public void litDotsFollowTheAmplitudeWhileActive() {
		DotMeterView meter = new DotMeterView(RuntimeEnvironment.getApplication());
		meter.setMeterValue(16);
		assertEquals(0, meter.getLitDotsCount());

		meter.activate();
		// Activating shows the value that was set while inactive: 16 lights 8 dots, and 500 lights
		// 16.
		assertEquals(8, meter.getLitDotsCount());
		meter.setMeterValue(500);
		assertEquals(16, meter.getLitDotsCount());

		meter.deactivate();
		assertEquals(0, meter.getLitDotsCount());
	}

	@Test
	public void runningLoopLetsTheBarFallBack() {
		DotMeterView meter = new DotMeterView(RuntimeEnvironment.getApplication());
		meter.activate();
		meter.startRefreshingLoop();
		meter.setMeterValue(32);
		// a quieter value does not cut the bar at once
		meter.setMeterValue(0);
		assertEquals(16, meter.getLitDotsCount());

		// Idling the main looper for 500 ms lets the running loop lower the bar from 16 lit dots
		// to 11.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(11, meter.getLitDotsCount());
		meter.killRefreshingLoop();
	}
}
