package com.att.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

/**
 * The Class TextViewExtra.
 */
public class TextViewExtra extends TextView {
	
	/**
	 * Instantiates a new text view extra.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public TextViewExtra(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every constructor installs the factory; any added constructor must do the same.
		setSpannableFactory(new CustomSpannableFactory());
	}
	
	/**
	 * Instantiates a new text view extra.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public TextViewExtra(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSpannableFactory(new CustomSpannableFactory());
	}
	
	/**
	 * Instantiates a new text view extra.
	 *
	 * @param context the context
	 */
	public TextViewExtra(Context context) {
		super(context);
		setSpannableFactory(new CustomSpannableFactory());
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {		
		// The requested buffer type is ignored, so text always goes through the spannable factory
		// installed by the constructors.
		super.setText(text, BufferType.SPANNABLE);
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		CharSequence text = getText();
		// For this builder type, accessibility services receive its content description instead of
		// the displayed text.
		if (text instanceof CustomSpannableStringBuilder) {
			CustomSpannableStringBuilder span = (CustomSpannableStringBuilder) getText();
			text = span.getContentDescription();
		}
		info.setText(text);
	}
}
