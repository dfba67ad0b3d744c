/*
 * Adapts AlphabetIndexer to a list where extra rows sit between runs of cursor rows.
 * getCursorPosition walks those runs to turn a list position into a cursor position for the base
 * class. getPositionForSection shifts the base class's cursor position by a per-section offset,
 * putting it back in list terms. compare first folds a leading non-ASCII character to ASCII, so
 * such names sort under plain letters.
 */
package com.att.ui.utils;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.AlphabetIndexer;

import com.att.logger.Log;
import com.att.ui.screen.AsciiUtils;

public class MergeAlphabetIndexer extends AlphabetIndexer {

	/**
	 * Sizes of consecutive runs of cursor rows; run i is followed by mGroupsOffsets[i] extra list
	 * rows.
	 */
	private int[] mContactsOffsets;
	private int[] mTotalOffsets;
	private int[] mGroupsOffsets;
	private int mAlphabetLength;
	private int size;

	public MergeAlphabetIndexer(Cursor cursor, int[] groups_offsets,
			int[] contacts_offsets, int[] total_offsets, int sortedColumnIndex,
			CharSequence alphabet) {
		super(cursor, sortedColumnIndex, alphabet);
		mAlphabetLength = alphabet.length();
		// Cloned, so later changes to the caller's arrays do not move the mapping.
		mGroupsOffsets = (groups_offsets != null) ? groups_offsets.clone()
				: null;
		mContactsOffsets = (contacts_offsets != null) ? contacts_offsets.clone()
				: null;
		mTotalOffsets = (total_offsets != null) ? total_offsets.clone() : null;
		size = (mContactsOffsets != null) ? mContactsOffsets.length : 0;
	}

	@Override
	public int getPositionForSection(int section) {
		int section_position = super.getPositionForSection(section);
		if (mTotalOffsets != null && section > 0)
			section_position += mTotalOffsets[section];
		return section_position;
	}

	@Override
	protected int compare(String word, String letter) {
		int relative = 0;
		if (!TextUtils.isEmpty(word)) {
			String firstLetter = word.substring(0, 1);
			try {
				// Map a leading non-ASCII character to its ASCII equivalent before comparing
				if ((int)word.charAt(0) > 127)
					word = word.replaceFirst(firstLetter,
						AsciiUtils.convertNonAscii(firstLetter));
			} catch (Exception e) {
				// On failure the word is compared unchanged.
				Log.e(">>> cant compare contact " + word, e);
			}
			relative = super.compare(word, letter);
		} else if (!TextUtils.isEmpty(letter)) {
			// An empty word sorts before any non-empty letter; two empty values compare equal.
			relative = -1;
		}
		return relative;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		int section = -1;
		
		int cursor_position = getCursorPosition(position);
		if (cursor_position >= 0)
			section = super.getSectionForPosition(cursor_position);
		return section;
	}

	/**
	 * With runs {3, 2} and extra rows {1, 0}: list 0–2 give cursor 0–2, list 3 is an extra row and
	 * gives -1, list 4 and 5 give cursor 3 and 4, and list 6 gives -1.
	 */
	protected int getCursorPosition(int position) {
		int cursor_position = -1;
		int last_cursor_position = -1;
		int last_position = -1;
		for (int i = 0; i < size; i++) {
			if (mContactsOffsets[i] + last_position > position) {
				cursor_position = last_cursor_position
						+ (position - last_position);
				break;
			} else {
				last_position += mContactsOffsets[i];
				last_cursor_position += mContactsOffsets[i];
				if (last_position == position) {
					cursor_position = last_cursor_position;
					break;
				}
				// Without group offsets only the first run is mapped.
				if (mGroupsOffsets != null)
					last_position += mGroupsOffsets[i];
				else
					break;
				if (last_position == position)
					break;
			}
		}
		return cursor_position;
	}
	public int getSectionForString(String string) {
	    for (int i = 0; i < mAlphabetLength; i++) {
	        char letter = mAlphabet.charAt(i);
	        String targetLetter = Character.toString(letter);
	        if (compare(string, targetLetter) == 0) {
	            return i;
	        }
	    }
	    // A string matching no letter falls in section 0.
	    return 0;
	}
}
