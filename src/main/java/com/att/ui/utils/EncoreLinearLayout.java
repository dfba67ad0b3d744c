/*
 * LinearLayout that, after each layout pass, compares its own height with the threshold set by
 * setScreenHeight and picks one of two background resources, showing an optional header TextView
 * only with the long one. setResources and setScreenHeight must be called first; until then both
 * resource ids and the threshold are 0.
 */
package com.att.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EncoreLinearLayout  extends LinearLayout {

	private int shortResId, longResId ;
	private int screenHeight;
	private TextView convPartyTop;
	
	public EncoreLinearLayout (Context context) {
		super(context);
	}
	public EncoreLinearLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int layoutHeight = this.getHeight();
		
		// Strictly greater: a height equal to the threshold still gets the short background.
		if ( layoutHeight > screenHeight) {
			// sets the long balloon background when layout height is more than the given screen height.
			this.setBackgroundResource(longResId);
			if(convPartyTop != null){
				convPartyTop.setVisibility(View.VISIBLE);
			}
		} else {
			this.setBackgroundResource(shortResId);
			if(convPartyTop != null){
				convPartyTop.setVisibility(View.GONE);
			}
		}
	}
	
	public void setScreenHeight(int screenHeight)
	{
		this.screenHeight = screenHeight;
	}
	
	/**
	 * convPartyTop may be null; the layout then only switches backgrounds.
	 */
	public void setResources(int shortResId, int longResId, TextView convPartyTop)
	{
		this.shortResId = shortResId;
		this.longResId  = longResId;
		this.convPartyTop = convPartyTop;
	}
}
