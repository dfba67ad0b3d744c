/*
 * LinearLayout root that lets an owner intercept the Back key before the input method sees it,
 * through a handler registered with setOnBackKeyPressedListener.
 */
package com.att.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class CTSRootLayout extends LinearLayout {

	public interface BackKeyHandler {
		boolean onBackKeyPressed();
	}

	private BackKeyHandler backHandler;

	public CTSRootLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CTSRootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CTSRootLayout(Context context) {
		super(context);
	}

	public void setOnBackKeyPressedListener(BackKeyHandler handler) {
		backHandler = handler;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Only the first ACTION_DOWN of Back, with no repeats, reaches the handler, and its return
		// value decides whether the event is consumed; with no handler, any other key, key-up or
		// repeats, dispatch goes on as normal.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0 && backHandler != null ? backHandler
				.onBackKeyPressed() : super.dispatchKeyEventPreIme(event);
	}
}
