package com.att.encore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Contacts list of the contacts picker: a ListView with fast scrolling (turned on by the picker).
 */
public class ScrollableListView extends ListView {

	private static final String TAG = "ScrollableListView";

	public ScrollableListView(Context context) {
		super(context);
	}

	public ScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
