/*
 * RelativeLayout for a conversation bubble that measures its children, checks the measured height
 * of the conversationBubble child against a threshold, switches that child's background and the
 * visibility of two header TextViews, and then measures again. One-on-one conversations always get
 * the short background with the headers hidden. The child with id conversationBubble must exist,
 * since it is used without a null check. Drawing cache is turned off in both constructors.
 */
package com.att.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;

public class EncoreRelativeLayout extends RelativeLayout{

	private int shortResId, longResId ;
	private int screenHeight;
	/**
	 * When true, the long background and headers are never shown, whatever the height.
	 */
	private boolean isOneOnOneConv = false;
	
	public EncoreRelativeLayout(Context context) {
		super(context);
		setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(true);
	}
	
	public EncoreRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(true);
	}

	public void setIsOneOnOneConversation(boolean isOneOnOneConv)
	{
		this.isOneOnOneConv = isOneOnOneConv;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// In the layout editor the extra lookup and second measure are skipped.
		if(isInEditMode()){
			return;
		}
		LinearLayout conversationBalloon  = (LinearLayout)findViewById(R.id.conversationBubble);
		TextView convPartyTop = (TextView)findViewById(R.id.conversationUsernameTop);
		TextView convPhoneTypeTop = (TextView)findViewById(R.id.conversationPhoneTypeTop);
		// This height comes from the first measure pass, taken with the headers' previous
		// visibility.
		int layoutHeight = conversationBalloon.getMeasuredHeight();		
		
		if ( layoutHeight > screenHeight && isOneOnOneConv == false) {
			// sets the long balloon background when layout height is more than the given screen height.
			conversationBalloon.setBackgroundResource(longResId);
			if(convPartyTop != null){
				convPartyTop.setVisibility(View.VISIBLE);
			}
			if(convPhoneTypeTop != null) {
				convPhoneTypeTop.setVisibility(View.VISIBLE);
			}
			// A second measure pass is needed because making the header views visible changes the
			// children's sizes. The short branch likewise remeasures after hiding them.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			conversationBalloon.setBackgroundResource(shortResId);
			if(convPartyTop != null){
				convPartyTop.setVisibility(View.GONE);
			}
			if(convPhoneTypeTop != null) {
				convPhoneTypeTop.setVisibility(View.GONE);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * Threshold in pixels; a bubble taller than it counts as long.
	 */
	public void setScreenHeight(int screenHeight)
	{
		this.screenHeight = screenHeight;
	}
	
	public void setResources(int shortResId, int longResId)
	{
		this.shortResId = shortResId;
		this.longResId  = longResId;
	}
}
