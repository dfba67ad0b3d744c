/*
 * An ImageSpan that draws a resource drawable at a given width and height instead of its natural
 * size.
 */
package com.att.ui.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Like an ImageSpan, but allows scaling to other than actual size.
 *
 */
public class ScaledImageSpan extends ImageSpan {
	private int imageResId;
	private int width;
	private int height;
	private Drawable image;
	private Context myContext;

	public ScaledImageSpan(Context context, int drawableRes, int verticalAlignment,
			int scaledWidth, int scaledHeight) {

		super(context, drawableRes, verticalAlignment);

		width = scaledWidth;
		height = scaledHeight;
		imageResId = drawableRes;
		myContext = context;
		image = null;
	}

	@Override
	public Drawable getDrawable() {

		// Loaded on the first call and then reused, so later calls return the same instance with
		// the same bounds.
		if (image == null) {
			image = myContext.getResources().getDrawable(imageResId);
			image.setBounds(0, 0, width, height);
		}
		return image;
	}
}
