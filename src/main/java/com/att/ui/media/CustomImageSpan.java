/*
 * Image span that carries a caller-set accessibility description for IContentDescriptionSpan
 * users. It stores the text in mContentDescription and returns it unchanged.
 */
package com.att.ui.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

/**
 * Custom image span implementation that uses custom content description
 */

public class CustomImageSpan extends ImageSpan implements IContentDescriptionSpan {
	String mContentDescription; 

	 public CustomImageSpan(Context context, Bitmap b, int verticalAlignment) {
		 super(context, b, verticalAlignment);
	}

	public CustomImageSpan(Context context, int resId,
			int verticalAlignmentConstant) {
		super(context, resId, verticalAlignmentConstant);
	}

	@Override
	public String getContentDescription() {
		return mContentDescription;
	}

	/**
	 * Returns the same value as getContentDescription(). Both are null until setContentDescription
	 * is called.
	 */
	@Override
	public String getContentDescription_2() {
		return mContentDescription;
	}

	@Override
	public void setContentDescription(String contentDescription) {
		this.mContentDescription = contentDescription;
	}
	
}
