package com.att.ui.utils;

import android.text.SpannableStringBuilder;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;

import java.util.regex.Matcher;

public class CustomSpannableStringBuilder extends SpannableStringBuilder
{
    private static final String TAG = "CustomSpannableStringBuilder";
    private static final String SPACE = " ";
    String contentDescription = "";
    /**
     * Maps each text index to its position in the description buffer after earlier replacements.
     */
    private int[] mSpanContentDescStarts = new int[0];
    SmileyParser smileyParser = SmileyParser.getInstance(EncoreApplication.getContext());
    boolean buildContentDescription = false;
    /**
     * Starts out true, so the first getContentDescription call builds the description.
     */
    boolean wasChanged = true;

    /**
     * Create a new SpannableStringBuilder with empty contents
     */
    public CustomSpannableStringBuilder()
    {
        super();
    }

    /**
     * Create a new SpannableStringBuilder containing a copy of the specified text, including its spans if any.
     */
    public CustomSpannableStringBuilder(CharSequence text, int start, int end)
    {
        super(text, start, end);
    }

    /**
     * Create a new SpannableStringBuilder containing a copy of the specified text, including its spans if any.
     */
    public CustomSpannableStringBuilder(CharSequence text)
    {
        this(text, 0, text.length());
    }

    @Override
    public char charAt(int which)
    {
        // An index out of range returns a space instead of throwing. For example, charAt(-1) and
        // charAt(length()) both give ' '.
        char text = SPACE.charAt(0);
        if (which >= 0 && which < length())
        {
            text = super.charAt(which);
        }
        return text;
    }

    @Override
    public void getChars(int start, int end, char[] dest, int destoff)
    {
        int length = length();
        // An invalid range copies nothing and leaves dest unchanged, with no exception.
        if (start <= length && end <= length && start >= 0 && end >= 0 && end >= start)
        {
            super.getChars(start, end, dest, destoff);
        }
    }

    /**
     * Parse <code>dataText</code> and set <code>contentDescription</code> whis is used in accessibility mode.
     * 
     * @param start
     * @param end
     * @param source
     * @param tbStart
     * @param tbEnd
     */
    private void updateContentDescription(int start, int end, CharSequence source, int tbStart, int tbEnd)
    {
        try
        {
            String text = source.subSequence(tbStart, tbEnd).toString();
            StringBuilder buf = new StringBuilder(text);

            int len = end;
            // The array is indexed by builder position from 0 to end - 1. Match offsets are
            // shifted by start to fit it.
            mSpanContentDescStarts = new int[len];

            // Begins as an identity map. For a 5-character text this gives [0,1,2,3,4].
            initSpanContentDescStarts(start, end, 0);
            Matcher matcher = Utils.attachmentsPattern.matcher(text);
            while (matcher.find())
            {
                int matcherStart = matcher.start();
                int matcherEnd = matcher.end();
                String spanDescr = Utils.attachmentsToRes.get(matcher.group());
                insertContentDesc(buf, start + matcherStart, start + matcherEnd, spanDescr);
            }

            // Smiley matches are found in the original text and placed in the buffer through the
            // map, which already includes the attachment replacements.
            if (text.length() > 1)
            {
                Matcher m1 = smileyParser.getPattern().matcher(text);
                while (m1.find())
                {
                    int matcherStart = m1.start();
                    int matcherEnd = m1.end();
                    int resInd = smileyParser.getSmileyToRes().get(m1.group());
                    String emoticonContentDesc = SPACE + Smileys.getContentDesc(resInd) + SPACE;
                    insertContentDesc(buf, start + matcherStart, start + matcherEnd, emoticonContentDesc);
                }
            }

            contentDescription = buf.toString();
            wasChanged = false;
        }
        catch (Exception e)
        {
            Log.e(TAG, "contentDescription parsing Exception : " + e.getMessage(), e);
        }

    }

    /**
     * Fill <code>mSpanContentDescStarts</code> with initial values
     * 
     * @param start
     * @param end
     * @param initial
     */
    private void initSpanContentDescStarts(int start, int end, int initial)
    {
        int currSpanContentDescStart = initial;
        for (int i = start; i < end && i < mSpanContentDescStarts.length; i++)
        {
            mSpanContentDescStarts[i] = currSpanContentDescStart++;
        }
    }

    /**
     * Replaces the given interval of <code>buf</code> with <code>spanDescr</code> and shifts the following indexes.
     * 
     * @param buf
     * @param intervalStartInd
     * @param intervalEndInd
     * @param spanDescr
     */
    private void insertContentDesc(StringBuilder buf, int intervalStartInd, int intervalEndInd, String spanDescr)
    {

        int intervalStart = mSpanContentDescStarts[intervalStartInd];

        // An end index equal to the array length maps to the end of the buffer.
        int intervalEnd = intervalEndInd < mSpanContentDescStarts.length ? mSpanContentDescStarts[intervalEndInd] : buf
                .length();
        buf.replace(intervalStart, intervalEnd, spanDescr);
        // Example: in [0,1,2,3,4], characters 1..3 are replaced by a 6-character description.
        // Entry 2 becomes 1 + 6 - 1 = 6, entries from 3 shift by 6 - 2 = 4, and the map becomes
        // [0,1,6,7,8].
        mSpanContentDescStarts[intervalEndInd - 1] = mSpanContentDescStarts[intervalStartInd] + spanDescr.length() - 1;
        updateContentDescStartsBound(intervalEndInd, spanDescr.length() - (intervalEnd - intervalStart));
    }

    /**
     * Update indexes, which are kept in mSpanContentDescStarts.
     * 
     * @param startInd
     * @param diff
     */
    private void updateContentDescStartsBound(int startInd, int diff)
    {
        for (int i = startInd; i < mSpanContentDescStarts.length; i++)
        {
            mSpanContentDescStarts[i] += diff;
        }
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend)
    {
        super.replace(start, end, tb, tbstart, tbend);
        // Edits that pass through replace mark the description as stale, so it is rebuilt when
        // next read.
        wasChanged = true;
        return this;
    }

    /**
     * @return content descrption of text calculated at <code>updateContentDescription</code>.
     */
    public String getContentDescription()
    {
        // The description is rebuilt whenever the text changed. It is also rebuilt on every call
        // while the accessibility check returned false.
        if (!buildContentDescription || wasChanged)
        {
            buildContentDescription = AccessibilityUtils.isAccessibilityActivated();
            updateContentDescription(0, length(), toString(), 0, length());
        }

        return contentDescription;
    }

}
