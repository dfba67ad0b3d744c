package com.att.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * The composer's text field, the editable sibling of TextViewExtra: its text is a
 * CustomSpannableStringBuilder, Back reaches an OnBackKeyListener before the keyboard takes it,
 * DEL with nothing before the cursor reaches an OnDelKeyListener, and the spoken text-change
 * announcements can be switched off while the composer makes its own.
 */
public class EditTextExtra extends EditText {

	/** Back pressed in the field. */
	public interface OnBackKeyListener {
		/** @return true when the press was handled and goes no further */
		boolean onBackPressed(View view);
	}

	/** DEL pressed with nothing left before the cursor. */
	public interface OnDelKeyListener {
		void onDelKeyPressed(View view);
	}

	private OnBackKeyListener onBackKeyListener;
	private OnDelKeyListener onDelKeyListener;
	private boolean announceChanges = true;

	public EditTextExtra(Context context) {
		super(context);
		init();
	}

	public EditTextExtra(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextExtra(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setEditableFactory(CustomFactory.getInstance());
		setSpannableFactory(CustomSpannableFactory.getInstance());
		// The text set by the layout was made before the factories: make it again through them.
		setText(getText());
	}

	public void setOnBackKeyListener(OnBackKeyListener l) {
		onBackKeyListener = l;
	}

	public void setOnDelKeyListener(OnDelKeyListener l) {
		onDelKeyListener = l;
	}

	/** @param announceChanges false keeps the text changes from being spoken */
	public void setChangeAccessabilityMode(boolean announceChanges) {
		this.announceChanges = announceChanges;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackKeyListener != null
				&& onBackKeyListener.onBackPressed(this)) {
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	private void notifyDelIfAtStart() {
		if (onDelKeyListener != null && getSelectionStart() <= 0 && getSelectionEnd() <= 0) {
			onDelKeyListener.onDelKeyPressed(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			notifyDelIfAtStart();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (connection == null) {
			return null;
		}
		// Soft keyboards delete through the input connection rather than by key events.
		return new InputConnectionWrapper(connection, true) {
			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				if (beforeLength > 0 && afterLength == 0) {
					notifyDelIfAtStart();
				}
				return super.deleteSurroundingText(beforeLength, afterLength);
			}
		};
	}

	@Override
	public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
		if (!announceChanges && event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
			return;
		}
		super.sendAccessibilityEventUnchecked(event);
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		CharSequence text = getText();
		// The attachments and smileys are spoken by their descriptions.
		if (text instanceof CustomSpannableStringBuilder) {
			info.setText(((CustomSpannableStringBuilder) text).getContentDescription());
		}
	}
}
