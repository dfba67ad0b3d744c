/*
 * Replaces a spanned range with a fixed string drawn in its own typeface and, if set, its own
 * color. The string is padded horizontally on both sides and vertically by stretching the line's
 * font metrics. getSize swaps the paint's typeface in and back out so the measured width matches
 * what draw renders.
 */
package com.att.encore.ui.recipientbox;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

/**
 * This helper class draws a padded string in place of the spanned text of a Spannable object.
 *
 */
public class TextSpan extends ReplacementSpan {
    
	private static final int RECIPIENT_BACKGROUND_PADDING = 5;
	/**
	 * Integer division makes this (5 / 3) + 1 = 2.
	 */
	private static final int RECIPIENT_BACKGROUND_VERTICAL_PADDING = (RECIPIENT_BACKGROUND_PADDING / 3) + 1;
    private String mText = null;
    private Typeface mTypeface = null;
    /**
     * Zero means keep the paint's current color, and setColor(0) returns to that behavior.
     */
    private int mColor = 0;
    
    // Start and end position of the span in the text.
    public int startPos = 0;
    public int endPos = 0;
    
    public TextSpan(String text, Typeface typeface, int color) {
        super();
        mText = text;
        mTypeface = typeface;
        if (color != 0) {
            mColor = color;
        }
    }
    
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
		float x, int top, int y, int bottom, Paint paint) {
	    paint.setTypeface(mTypeface);
        if (mColor != 0) {
            paint.setColor(mColor);
        }
        // The text starts one padding in from x, and y is the baseline.
        canvas.drawText(mText, x + RECIPIENT_BACKGROUND_PADDING, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
		Paint.FontMetricsInt fm) {
        
	    if (fm != null) {
            paint.getFontMetricsInt(fm);
            // Moving top and ascent up and bottom and descent down by 2 each gives the line room
            // for the vertical padding.
            fm.top -= RECIPIENT_BACKGROUND_VERTICAL_PADDING;
            fm.ascent -= RECIPIENT_BACKGROUND_VERTICAL_PADDING;
            fm.bottom += RECIPIENT_BACKGROUND_VERTICAL_PADDING;
            fm.descent += RECIPIENT_BACKGROUND_VERTICAL_PADDING;
        }
	    final Typeface oldTypeface = paint.getTypeface();
	    paint.setTypeface(mTypeface);
	    int width = getDisplayedTotalWidth(paint);
	    // Restoring the typeface means later text measured with this paint keeps its own typeface.
	    paint.setTypeface(oldTypeface);
		return width;
	}
    
    private int getDisplayedStringWidth(final Paint paint) {
        return (int) paint.measureText(mText);
    }

    private int getDisplayedTotalWidth(final Paint paint) {
        final int stringWidth = getDisplayedStringWidth(paint);
        // For example, a string 40 wide gives 40 + 10 = 50.
        return (stringWidth + (RECIPIENT_BACKGROUND_PADDING * 2));
    }

    public void setColor(final int color) {
        mColor = color;
    }
    
    public void setTypeface(final Typeface typeface) {
        mTypeface = typeface;
    }
}
