package com.att.encore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line summary of the recipient box shown while the box is out of focus. It tells its
 * listener its laid-out bounds, so the owner can fit "name, name, +N" into the real width.
 */
public class OutOfFoucsTextView extends TextView {

	private static final String TAG = "OutOfFoucsTextView";

	/**
	 * Told the bounds of the view once they are known after a listener is set, and again each
	 * time they change.
	 */
	public interface OnSizeKnownListener {
		void onSizeKnown(TextView tv, int left, int top, int right, int bottom);
	}

	private OnSizeKnownListener mOnSizeKnownListener;
	private boolean mSizeReportPending;

	public OutOfFoucsTextView(Context context) {
		super(context);
	}

	public OutOfFoucsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OutOfFoucsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets (or with null, clears) the listener. If the view is laid out already, the listener is
	 * told the current bounds at the next layout pass.
	 */
	public void setOnSizeKnownListener(OnSizeKnownListener l) {
		mOnSizeKnownListener = l;
		mSizeReportPending = (l != null);
		if (l != null && getWidth() > 0) {
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Reported once per new listener and once per change of bounds: the listener usually sets
		// new text, and a report on every pass would lay the view out again and again.
		if (mOnSizeKnownListener != null && (changed || mSizeReportPending) && right > left) {
			mSizeReportPending = false;
			mOnSizeKnownListener.onSizeKnown(this, left, top, right, bottom);
		}
	}
}
