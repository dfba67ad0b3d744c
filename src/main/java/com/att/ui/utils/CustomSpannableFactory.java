package com.att.ui.utils;

import android.text.Spannable;

/**
 * New spannable string builder factory producing custom implementation of SpannableStringBuilder, which has workaround
 * of out of bounds bug in getChars method.
 * 
 */
public class CustomSpannableFactory extends Spannable.Factory
{
    /**
     * One shared instance, because the factory keeps no state.
     */
    private static CustomSpannableFactory sInstance = new CustomSpannableFactory();

    public static Spannable.Factory getInstance()
    {
        return sInstance;
    }

    @Override
    public Spannable newSpannable(CharSequence source)
    {
        // Each Spannable made here has the range guards of CustomSpannableStringBuilder.
        return new CustomSpannableStringBuilder(source);
    }

}
