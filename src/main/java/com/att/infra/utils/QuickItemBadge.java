/*
 * An ImageView that handles its own clicks: the shorter constructors chain to the three-argument
 * one with null attributes and style 0, which registers the view as its listener.
 */
package com.att.infra.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class QuickItemBadge extends ImageView implements View.OnClickListener {
	public QuickItemBadge(Context context) {
		this(context, null);
	}

	public QuickItemBadge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QuickItemBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	}
}
