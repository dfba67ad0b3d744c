package com.att.encore.ui.recipientbox;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span that draws recipient box text (phone types, hint) in one of the app's own typefaces.
 * TypefaceSpan alone takes only a family name; this one applies the given Typeface object.
 */
public class RecipientTypeFaceSpan extends TypefaceSpan {

	private static final String TAG = "RecipientTypeFaceSpan";

	private final Typeface mTypeface;

	public RecipientTypeFaceSpan(String family, Typeface typeface) {
		super(family);
		mTypeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyTypeface(ds);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypeface(paint);
	}

	private void applyTypeface(Paint paint) {
		if (mTypeface == null) {
			return;
		}
		// Keep the bold/italic the text asked for, faking what the typeface lacks.
		Typeface old = paint.getTypeface();
		int oldStyle = (old == null) ? 0 : old.getStyle();
		int fake = oldStyle & ~mTypeface.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(mTypeface);
	}
}
