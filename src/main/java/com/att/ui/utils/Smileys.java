/*
 * Holds three tables indexed by the same row: the texts that stand for a smiley, its drawable
 * resource and its label. SmileyParser turns a matched text into a row and reads the other two
 * tables with that row. The three tables must therefore keep the same length and the same order.
 */
package com.att.ui.utils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;

public class Smileys {

    private static int count = 0;
    /**
     * Each value is the smiley's row in the tables below, which are in alphabetical order: SMILE
     * is 19, ZIP_MOUTH the lips-sealed row 16. BLUSHING, LAUGHING, SILLY and ROBOT have no row
     * there and are -1.
     */
    public final static int SMILE = 19;
    public final static int FROWN = 13;
    public final static int WINK = 24;
    public final static int ZIP_MOUTH = 16;
    public final static int BIG_SMILE = 2;
    public final static int ANGEL = 0;
    public final static int CRYING = 7;
    public final static int ANGRY = 1;
    public final static int BLUSHING = -1;
    public final static int NERD = 17;
    public final static int DEVIL = 9;
    public final static int LAUGHING = -1;
    public final static int SICK = 18;
    public final static int TONGUE_OUT = 22;
    public final static int SILLY = -1;
    public final static int WAITING = 23;
    public final static int SMILING = 20;
    public final static int HEART = 14;
    public final static int SURPRISED = 21;
    public final static int BROKEN_HEART = 3;
    public final static int ROBOT = -1;
    public final static int COOL = 6;
    public final static int DISAPPOINTED = 10;
    public final static int EMBARRASSED = 12;
    public final static int CONFUSED = 4;

    /**
     * Some texts are prefixes of others, such as ":S" and ":S." or ":-)" and ":-)*", and
     * SmileyParser resolves these by trying longer texts first. The CRYING entry is the three
     * characters colon, backslash, apostrophe.
     */
    private static final String[][] smileyTexts = {
            {"(A)"}, // ANGEL
            {":@", ":-@"}, // ANGRY
            {":D", ":-D"}, // BIG_SMILE
            {"=((", "(U)"}, // BROKEN_HEART
            {":S", ":-S"}, // CONFUSED
            {"|))"}, // CONTENT
            {"8-)"}, // COOL
            {":\\'"}, // CRYING
            {"8-}"}, // CUTE
            {":->"}, // DEVIL
            {":|", ":-|"}, // DISSAPPOINTED
            {":S."}, // DOESNOTCOMPUTE
            {":$", ":-$"}, // EMBARRASSED
            {":(", ":-("}, // FROWN
            {"(L)"}, // HEART
            {":-)*", ":-*", ":*", ":-X"}, // KISS
            {":-#"}, // LIPSSEALED
            {"8-|"}, // NERD
            {"+o", ":-&"}, // SICK
            {":)"}, // SMILE
            {":-)"}, // SMILING
            {":-O"}, // SURPRISED
            {":P", ":-P"}, // TONGUE_OUT
            {":-w"}, // WAITING
            {";)", ";-)"} // WINK
    };

    /**
     * Drawable for each row, in the same order as smileyTexts.
     */
    private static final int[] SMILEY_RES = {
            R.drawable.emot_angel, R.drawable.emot_angry, R.drawable.emot_bigsmile, R.drawable.emot_brokenheart,
            R.drawable.emot_confused, R.drawable.emot_content, R.drawable.emot_coolguy, R.drawable.emot_crying,
            R.drawable.emot_cute, R.drawable.emot_devil, R.drawable.emot_dissappointed, R.drawable.emot_doesnotcompute,
            R.drawable.emot_embarrassed, R.drawable.emot_frown, R.drawable.emot_heart, R.drawable.emot_kiss,
            R.drawable.emot_lipssealed, R.drawable.emot_nerdoverlay, R.drawable.emot_sick, R.drawable.emot_smile,
            R.drawable.emot_smiling, R.drawable.emot_surprised, R.drawable.emot_tongueout, R.drawable.emot_waiting,
            R.drawable.emot_wink
    };

    /**
     * Label for each row; getContentDesc appends a localized word to it.
     */
    private static final String[] SMILEY_CONTENT_DESC = {
        "angel", "angry", "big smile", "broken heart", "confused", "content", "cool guy", "crying", "cute", "devil", "dissappointed",
        "does not compute", "embarrassed", "frown", "heart", "kiss", "lips sealed", "nerd", "sick", "smile", "smiling",
        "surprised", "tongue out", "waiting", "wink"
    };

    public final static int MAX_EMOTICON_LENGTH = 5;

    /**
     * Returns the array itself, not a copy, so callers share the table.
     */
    public static String[][] getSmileytexts() {
        return smileyTexts;
    }

    public static int[] getSmileyRes() {
        return SMILEY_RES;
    }

    /**
     * smiley must be a row index from 0 to 24; the -1 constants have no entry here.
     */
    public static int getSmileyResource(int smiley) {
        return SMILEY_RES[smiley];
    }

    public static String getContentDesc (int smiley) {
    	// Built on each call from the row's label plus the emoticon_descriptor string, read
    	// through the application context; for row 19 the result is "smile " followed by that
    	// string.
    	return SMILEY_CONTENT_DESC[smiley] + " " +  EncoreApplication.getContext().getString(R.string.emoticon_descriptor);
    }
}
