package com.att.encore.views;

import android.content.Context;
import android.util.AttributeSet;

import com.att.ui.utils.CustomSpannableFactory;

/**
 * CustomTextView whose text goes through the app's spannable factory, like TextViewExtra, so
 * media and smiley spans set on it are kept.
 */
public class CustomTextViewExtra extends CustomTextView {

	private static final String TAG = "CustomTextViewExtra";

	public CustomTextViewExtra(Context context) {
		super(context);
		setSpannableFactory(new CustomSpannableFactory());
	}

	public CustomTextViewExtra(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSpannableFactory(new CustomSpannableFactory());
	}

	public CustomTextViewExtra(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSpannableFactory(new CustomSpannableFactory());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, BufferType.SPANNABLE);
	}
}
