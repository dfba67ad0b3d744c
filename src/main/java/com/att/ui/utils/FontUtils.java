/*
 * Lazily loads typefaces from the asset font files and caches them in a static array, so each font
 * file is read at most once per process except when two threads miss the cache together. Each
 * public index constant is a position in sFontFiles and in the cache. The two getCVTypeface
 * overloads differ only in which Context supplies the AssetManager.
 */
package com.att.ui.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.att.android.mobile.attmessages.EncoreApplication;

public class FontUtils {

	/**
	 * An index outside 0 to CLEARVIEW_MAX_INDEX-1 throws ArrayIndexOutOfBoundsException.
	 */
	public static Typeface getCVTypeface(int fontIndex, Context context) {
		Typeface font = sTypefaces[fontIndex];
		if (null == font) {
			font = Typeface.createFromAsset(context.getAssets(), sFontFiles[fontIndex]);
			sTypefaces[fontIndex] = font;

		}
		return font;
	}
	
	/**
	 * Uses the application context, so it works without a caller-supplied Context.
	 */
	public static Typeface getCVTypeface(int fontIndex) {
		Typeface font = sTypefaces[fontIndex];
		if (null == font) {
			font = Typeface.createFromAsset(EncoreApplication.getContext().getAssets(), sFontFiles[fontIndex]);
			sTypefaces[fontIndex] = font;

		}
		return font;
	}

	/**
	 * Indices chain from 0 up to ROBOTO_REGULAR at 13, and each must match the position of its
	 * file in sFontFiles.
	 */
	public static final int DEFAULT_LIGHT_FONT_INDEX = 0;
	public static final int DEFAULT_LIGHT_ITALIC_FONT_INDEX = 1;
	public static final int DEFAULT_FONT_INDEX = 2;
	public static final int DEFAULT_ITALIC_FONT_INDEX = DEFAULT_FONT_INDEX + 1;
	public static final int DEFAULT_BOLD_FONT_INDEX = DEFAULT_ITALIC_FONT_INDEX + 1;
	public static final int DEFAULT_BOLD_ITALIC_FONT_INDEX = DEFAULT_BOLD_FONT_INDEX + 1;
	public static final int OMNEST_LIGHT = DEFAULT_BOLD_ITALIC_FONT_INDEX + 1;
	public static final int OMNEST_LIGHT_ITALIC = OMNEST_LIGHT + 1;
	public static final int OMNEST_MEDIUM = OMNEST_LIGHT_ITALIC + 1;
	public static final int OMNEST_MEDIUM_ITALIC = OMNEST_MEDIUM + 1;
	public static final int OMNEST_REGULAR = OMNEST_MEDIUM_ITALIC + 1;
	public static final int OMNEST_REGULAR_ITALIC = OMNEST_REGULAR + 1;
	public static final int ROBOTO_BOLD = OMNEST_REGULAR_ITALIC+ 1;
	public static final int ROBOTO_REGULAR = ROBOTO_BOLD + 1;
	
	/**
	 * One past the last index, 14, which is also the number of entries in sFontFiles and the size
	 * of the cache.
	 */
	public static final int CLEARVIEW_MAX_INDEX = ROBOTO_REGULAR + 1;
	
	private static final int CLEARVIEW_LIGHT = 0;
	private static final int CLEARVIEW_LIGHT_ITALIC = CLEARVIEW_LIGHT + 1;
	private static final int CLEARVIEW_BOOK = CLEARVIEW_LIGHT_ITALIC + 1;
	private static final int CLEARVIEW_BOOK_ITALIC = CLEARVIEW_BOOK + 1;
	private static final int CLEARVIEW_BOLD = CLEARVIEW_BOOK_ITALIC + 1;
	private static final int CLEARVIEW_BOLD_ITALIC = CLEARVIEW_BOLD + 1;

	/**
	 * Order defines the indices: six ClearView files, then six Omnes files, then two Roboto files.
	 */
	public static String[] sFontFiles = new String[] { "fonts/ClvATT_Light.otf", "fonts/ClvATT_Light_Ital.otf",
			"fonts/ClvATT_Book.otf", "fonts/ClvATT_Book_Ital.otf", "fonts/ClvATT_Bold.otf",
			"fonts/ClvATT_Bold_Ital.otf", "fonts/OmnesATT-Light.otf", "fonts/OmnesATT-LightItalic.otf",
			"fonts/OmnesATT-Medium.otf", "fonts/OmnesATT-MediumItalic.otf",
			"fonts/OmnesATT-Regular.otf", "fonts/OmnesATT-RegularItalic.otf",
			"fonts/Roboto-Bold.ttf", "fonts/Roboto-Regular.ttf"};

	private static Typeface[] sTypefaces = new Typeface[CLEARVIEW_MAX_INDEX];
}
