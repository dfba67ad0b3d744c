/*
 * Finds smiley texts in a CharSequence and marks each one with a CustomImageSpan that shows its
 * drawable. The single instance, built on the first getInstance call, holds a map from every
 * smiley text to its row in the Smileys tables and one regex alternating all the texts. Each span
 * method matches that regex, looks the matched text up in the map, and takes the drawable and
 * content description for that row from Smileys.
 */
package com.att.ui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.DynamicDrawableSpan;

import com.att.ui.media.CustomImageSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {
    public final static int MAX_TEXT_SIZE = 4;
    private final static int MAX_ALLOWED_SMILEYS = 1000;
    private final HashMap<String, Integer> mSmileyToRes;
    private final Pattern mPattern;
    private static SmileyParser sInstance;

    public synchronized static SmileyParser getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new SmileyParser(ctx);
        }
        return sInstance;
    }

    private SmileyParser(Context ctx) {
        mSmileyToRes = buildSmileyToRes();
        mPattern = buildPattern();
    }

    public Pattern getPattern() {
        return mPattern;
    }

    public HashMap<String, Integer> getSmileyToRes() {
        return mSmileyToRes;
    }

    /**
     * Maps every text of row i to i, which is how a matched string is turned back into a row for
     * the Smileys tables.
     */
    private HashMap<String, Integer> buildSmileyToRes() {
        HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(Smileys
                .getSmileytexts().length);
        for (int i = 0; i < Smileys.getSmileytexts().length; i++) {
            for (int j = 0; j < Smileys.getSmileytexts()[i].length; j++) {
                smileyToRes.put(Smileys.getSmileytexts()[i][j], i);
            }
        }
        return smileyToRes;
    }

    private Pattern buildPattern() {
        ArrayList<String> patternList = new ArrayList<String>();

        for (int i = 0; i < Smileys.getSmileytexts().length; i++) {
            for (int j = 0; j < Smileys.getSmileytexts()[i].length; j++) {
                String s = Smileys.getSmileytexts()[i][j];
                patternList.add(s);
            }
        }

        // Longest smileys first so the alternation prefers the longest match
        Collections.sort(patternList, new PatternStringComparable());

        StringBuilder patternString = new StringBuilder();
        patternString.append('(');

        for (String s : patternList) {
            // Quoting is required because the texts contain regex metacharacters such as (, ), |,
            // $ and *.
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }

        // Turns the trailing '|' into the closing parenthesis.
        patternString.replace(patternString.length() - 1, patternString.length(),
                             ")");

        return Pattern.compile(patternString.toString());
    }

    /**
     * Orders longer strings first, and Collections.sort is stable, so equal lengths keep table
     * order. Thus ":-)*" is tried before ":-)", and "hi :-)*" yields one kiss span rather than a
     * smiling span followed by a bare "*".
     */
    private static class PatternStringComparable implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            int l1 = o1.length();
            int l2 = o2.length();
            return l1 < l2 ? 1 : l1 > l2 ? -1 : 0;
        }
    }

    public CustomSpannableStringBuilder addSmileySpans(Context context, CharSequence text) {

    	if (text == null) text = "";

    	CustomSpannableStringBuilder builder = new CustomSpannableStringBuilder(text);

        int counter = 0;
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            // counter is tested before it is incremented, so at most MAX_ALLOWED_SMILEYS (1000)
            // matches get spans and the 1001st match stops the scan.
            if (counter++ >= MAX_ALLOWED_SMILEYS) {
                break;
            }
            // Every match is one of the map's keys, so the lookup always finds a row.
            int resInd = mSmileyToRes.get(matcher.group());
            int resId = Smileys.getSmileyRes()[resInd];
            CustomImageSpan newSpan = new CustomImageSpan(context, resId, DynamicDrawableSpan.ALIGN_BOTTOM);
            newSpan.setContentDescription(Smileys.getContentDesc(resInd));
            builder.setSpan(newSpan, matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
    /**
     * Spans only matches that start before min(useLimit, MAX_ALLOWED_SMILEYS), treated as a
     * character offset. Example: useLimit 10 on "hi :) there :(" spans ":)" at 3 and stops at ":("
     * at 12. With no match at all, start equals limit and the loop is skipped.
     */
    public CharSequence addSmileySpans(Context context, CharSequence text, int useLimit) {
        CustomSpannableStringBuilder builder = new CustomSpannableStringBuilder(text);

        Matcher matcher = mPattern.matcher(text);
        int limit = MAX_ALLOWED_SMILEYS >= useLimit ? useLimit : MAX_ALLOWED_SMILEYS;
        int start = limit;

        if(matcher.find()){
        	start = matcher.start();
        }

        while (start < limit) {
            int resInd = mSmileyToRes.get(matcher.group());
            int resId = Smileys.getSmileyRes()[resInd];
            CustomImageSpan newSpan = new CustomImageSpan(context, resId, DynamicDrawableSpan.ALIGN_BOTTOM);
            newSpan.setContentDescription(Smileys.getContentDesc(resInd));
            builder.setSpan(newSpan, start, matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (matcher.find()) {
                start = matcher.start();
            } else
            	break;
        }
        return builder;
    }
    /**
     * Adds spans for matches from start onward and skips any match already covered by a
     * CustomImageSpan, so repeated calls do not stack spans. A match starting at or past limit
     * ends the scan without a span; a match starting before limit but ending at or past it gets a
     * span and then ends the scan.
     */
    public void updateSmileySpans(Context context, CustomSpannableStringBuilder text, int start, int limit) {
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find(start)) {
            int resInd = mSmileyToRes.get(matcher.group());
            int resId = Smileys.getSmileyRes()[resInd];
            // The next search resumes after this match; find(int) resets the matcher each time.
            start = matcher.end();
            if(matcher.start()>=limit)
            	break;

            CustomImageSpan[] spans = text.getSpans(matcher.start(), matcher.end(), CustomImageSpan.class);
            if(spans.length == 0){
                CustomImageSpan newSpan = new CustomImageSpan(context,resId, DynamicDrawableSpan.ALIGN_BOTTOM);
                newSpan.setContentDescription(Smileys.getContentDesc(resInd));
                text.setSpan(newSpan, matcher.start(), matcher.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if(matcher.end() >= limit)
            	break;
        }
    }
}
