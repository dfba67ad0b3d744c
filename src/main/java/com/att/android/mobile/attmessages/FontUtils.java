/*
 * Loads font files from the app's assets on first request and caches each resulting Typeface in a
 * static array, so later requests for the same index reuse it. The int constants are positions
 * shared by the cache array and the file list. A caller passes one of these indices plus any
 * Context whose assets hold the font files.
 */
package com.att.android.mobile.attmessages;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils
{
     public static final int CLEARVIEW_LIGHT = 0;
     public static final int CLEARVIEW_LIGHT_ITALIC = 1;
     public static final int CLEARVIEW_BOOK = 2;
     public static final int CLEARVIEW_BOOK_ITALIC = 3;
     public static final int CLEARVIEW_BOLD = 4;
     public static final int CLEARVIEW_BOLD_ITALIC = 5;
     public static final int OMNES_ATT_MEDUME_ITALIC = 6;
     public static final int RADIO_ATT_REGULAR = 7;
     /**
      * Equals the number of font files (eight), so it is one past the last usable index, 7.
      */
     public static final int CLEARVIEW_MAX_INDEX = 8;
     
    /**
     * Parallel to sFontFiles by position; each slot stays null until its font is first requested.
     */
    private static Typeface[] sTypefaces = new Typeface[8];
    private static String[] sFontFiles = new String[]
    {
        "fonts/ClvATT_Light.otf",
        "fonts/ClvATT_Light_Ital.otf",
        "fonts/ClvATT_Book.otf",
        "fonts/ClvATT_Book_Ital.otf",
        "fonts/ClvATT_Bold.otf",
        "fonts/ClvATT_Bold_Ital.otf",
        "fonts/OmnesATT-MediumItalic.otf",
        "fonts/RadioATT-Regular.otf"
    };

    public static Typeface getCVTypeface(int inIndex, Context inContext)
    {
        Typeface f = sTypefaces[inIndex];
        if ( f == null )
        {
            // The assets are read only on the first call for an index; the result is stored so
            // later calls skip the read.
            f = Typeface.createFromAsset(inContext.getAssets(), sFontFiles[inIndex]);
            sTypefaces[inIndex] = f;
        }
        return f;
    }
}
