package com.att.ui.attachments_gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.att.logger.Log;

/**
 * Pager of the picture gallery. Its pages zoom by pinching; a zoomed page says it can scroll
 * sideways, so the pager pages only once the picture is panned to its edge. Multi-touch gestures
 * can make ViewPager's pointer tracking throw ("pointerIndex out of range"); such an event is
 * dropped instead of crashing the screen.
 */
public class CustomViewPager extends ViewPager {

	private static final String TAG = "CustomViewPager";

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "onInterceptTouchEvent: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "onTouchEvent: " + e.getMessage());
			return false;
		}
	}
}
