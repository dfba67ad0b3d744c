/*
 * Checks that OutOfFoucsTextView reports its laid-out bounds to its listener only once, even when
 * the listener changes the text and a new layout is requested.
 */
package com.att.encore.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutOfFoucsTextViewTest {

	@Test
	public void listenerIsToldTheWidthOnceEvenWhenItSetsText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final OutOfFoucsTextView summary = new OutOfFoucsTextView(activity);
		activity.setContentView(summary);
		// The first layout runs before the listener is set, so only layouts after registration can
		// call it.
		ShadowLooper.idleMainLooper();
		final List<Integer> widths = new ArrayList<Integer>();

		summary.setOnSizeKnownListener(new OutOfFoucsTextView.OnSizeKnownListener() {
			@Override
			public void onSizeKnown(TextView tv, int left, int top, int right, int bottom) {
				widths.add(right - left);
				// Setting text here can cause another layout, and the test expects that layout not
				// to call the listener again.
				tv.setText("Dana, Lee, +2");
			}
		});
		ShadowLooper.idleMainLooper();
		summary.requestLayout();
		ShadowLooper.idleMainLooper();

		assertEquals(1, widths.size());
		assertEquals(summary.getWidth(), (int) widths.get(0));
	}
}
