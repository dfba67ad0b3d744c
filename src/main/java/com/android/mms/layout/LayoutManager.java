package com.android.mms.layout;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The slide layout of the messages the app composes: the screen's width and height in pixels,
 * the top part holding the image region and the rest the text region. init reads the screen;
 * until then a 320x480 portrait screen is assumed.
 */
public class LayoutManager {
	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 480;
	/** The share of the height given to the image region, in percent. */
	private static final int IMAGE_HEIGHT_PERCENT = 80;

	private static LayoutManager sInstance = new LayoutManager(DEFAULT_WIDTH, DEFAULT_HEIGHT);

	private final int mWidth;
	private final int mHeight;

	private LayoutManager(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public static void init(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (dm.widthPixels > 0 && dm.heightPixels > 0) {
			sInstance = new LayoutManager(dm.widthPixels, dm.heightPixels);
		}
	}

	public static LayoutManager getInstance() {
		return sInstance;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getImageHeight() {
		return mHeight * IMAGE_HEIGHT_PERCENT / 100;
	}

	public int getTextHeight() {
		return mHeight - getImageHeight();
	}
}
