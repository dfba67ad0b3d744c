package com.att.ui.mnm.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * Time picker of the ring schedule's start and end times; it shows the clock the way the phone
 * is set (12 or 24 hours).
 */
public class MyTimePicker extends TimePicker {

	public MyTimePicker(Context context) {
		super(context);
		setIs24HourView(DateFormat.is24HourFormat(context));
	}

	public MyTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIs24HourView(DateFormat.is24HourFormat(context));
	}

	public MyTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setIs24HourView(DateFormat.is24HourFormat(context));
	}
}
