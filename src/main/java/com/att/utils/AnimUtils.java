/*
 * Fades a view in from fully transparent to opaque with an AlphaAnimation. Durations are in
 * milliseconds, and the one-argument form uses DURATION_NORMAL, which is one second.
 */
package com.att.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimUtils {
	public static final int DURATION_FAST = 200;
	public static final int DURATION_NORMAL = 1000;
	public static final int DURATION_SLOW = 2000;
	
	public static void fadeInView(View view) {
		fadeInView(view, DURATION_NORMAL);
	}
	
	public static void fadeInView(View view, int duration) {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(duration);
		// Applies the zero-alpha start state before the animation begins, so the view starts out
		// invisible.
		anim.setFillBefore(true);
		view.startAnimation(anim);
	}
}
