/*
 * Provides one shared Editable.Factory whose editables are CustomSpannableStringBuilder instances
 * rather than the platform default.
 */
package com.att.ui.utils;

import android.text.Editable;

/**
 * Custom factory to provide instance of <code>CustomSpannableStringBuilder</code>.
 * 
 */
public class CustomFactory extends Editable.Factory
{

    private static CustomFactory sInstance = new CustomFactory();

    public static Editable.Factory getInstance()
    {
        return sInstance;
    }

    @Override
    public Editable newEditable(CharSequence source)
    {
        // Copies the whole source, from 0 to source.length(), including its spans.
        return new CustomSpannableStringBuilder(source);
    }

}
