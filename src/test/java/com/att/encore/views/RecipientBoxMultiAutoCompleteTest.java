/*
 * Checks that a backspace sent through the box's input connection, the way a soft keyboard sends
 * it, reaches the key listener as exactly one KEYCODE_DEL press.
 */
package com.att.encore.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecipientBoxMultiAutoCompleteTest {

	@Test
	public void softKeyboardBackspaceReachesTheKeyListenerAsDel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecipientBoxMultiAutoComplete box = new RecipientBoxMultiAutoComplete(activity);
		activity.setContentView(box);
		box.setText("Dana, ");
		// key events reach only a window that has focus
		box.getViewRootImpl().windowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		box.requestFocus();
		final List<Integer> keys = new ArrayList<Integer>();
		box.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-downs are recorded, so one press adds one entry.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					keys.add(keyCode);
				}
				// Returning true consumes the key, so the box's own handling deletes nothing and
				// the text stays "Dana, ".
				return true;
			}
		});

		InputConnection ic = box.onCreateInputConnection(new EditorInfo());
		// Deleting one character before the cursor is what a soft keyboard's backspace sends.
		ic.deleteSurroundingText(1, 0);
		ShadowLooper.idleMainLooper();

		assertEquals(1, keys.size());
		assertEquals(KeyEvent.KEYCODE_DEL, (int) keys.get(0));
		assertEquals("Dana, ", box.getText().toString());
	}
}
