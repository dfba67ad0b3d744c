package com.att.encore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.MultiAutoCompleteTextView;

/**
 * Recipient entry field of the recipient box: comma separated recipients shown as chips, with
 * contact suggestions. A soft keyboard deletes by deleteSurroundingText, not by key events; that
 * call is handed on as a DEL key event, so the box's key listener can remove a whole chip.
 */
public class RecipientBoxMultiAutoComplete extends MultiAutoCompleteTextView {

	private static final String TAG = "RecipientBoxMultiAutoComplete";

	public RecipientBoxMultiAutoComplete(Context context) {
		super(context);
	}

	public RecipientBoxMultiAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecipientBoxMultiAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection target = super.onCreateInputConnection(outAttrs);
		if (target == null) {
			return null;
		}
		return new DelKeyInputConnection(target);
	}

	private static class DelKeyInputConnection extends InputConnectionWrapper {

		DelKeyInputConnection(InputConnection target) {
			super(target, true);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// A single backspace becomes a DEL key press and release.
			if (beforeLength == 1 && afterLength == 0) {
				return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
						&& sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
	}
}
