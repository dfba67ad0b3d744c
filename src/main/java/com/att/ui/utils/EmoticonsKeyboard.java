/*
 * Soft keyboard that types emoticon text, space, newline and delete into one registered EditText
 * and can stretch its keys to fill a given height. getInstance must run before the constructor,
 * because the Keyboard super constructor parses the XML layout and calls the overridden
 * createRowFromXml and createKeyFromXml, which read the static sizing fields it sets. The
 * constructor attaches the keyboard to the KeyboardView and installs the action listener.
 * registerEditText supplies the text target and the length limit. Each handled key press also
 * fires an accessibility announcement describing what was typed or deleted.
 */
package com.att.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.att.android.mobile.attmessages.R;
import com.att.ui.media.IContentDescriptionSpan;

public class EmoticonsKeyboard extends Keyboard {
	private static final String TAG = "EmoticonsKeyboard";
	private static final int KEYCODE_NEWLINE = 33;
	private static final int KEYCODE_SPACE = 32;
	private Context mContext = null;
	private EditText mEditText = null;
	/**
	 * Maximum total length set by registerEditText; insertEmoticon refuses any emoticon that would
	 * push the text past it.
	 */
	private int TEXT_SIZE_LIMIT;
	private KeyboardView mKeyboardView = null;
	private MaxLengthCounter mmaxLengthListener;
	/**
	 * Static sizing state written by getInstance and read while the super constructor parses the
	 * layout, so it applies to whichever keyboard is built next.
	 */
	private static int key_height;
	private static int first_vertical_gap;
	private static boolean resize;
	private static final int ROW_COUNT_PORTRATE = 4;
	private static final int ROW_COUNT_LANDSCAPE = 3;
	
	/**
	 * Synchronized because it writes the shared static sizing fields that the following
	 * constructor call reads back.
	 */
	public static synchronized EmoticonsKeyboard getInstance(MaxLengthCounter maxLengthListener,
			int row_count, int keyboard_height, Context context,KeyboardView kbView,int layoutid) {
		int r_count = 0;
		// A row_count of 1 selects 4 rows; any other value selects 3.
		if(row_count ==1)//portrate
			r_count = ROW_COUNT_PORTRATE;
		else
			r_count = ROW_COUNT_LANDSCAPE;
		// A negative height turns resizing off and leaves the key sizes from XML; zero or a
		// positive height is tried in calculateKeyboardProps.
		if(keyboard_height <0){resize =false;}
		else
			calculateKeyboardProps(context,keyboard_height,r_count);
		Log.i(TAG,"EmoticonsKeyboard CTOR : height "+keyboard_height+" resize "+resize);
		return new EmoticonsKeyboard(context, maxLengthListener,kbView,layoutid);
	}
	/**
	 * Example with key_height dimension 40, vertical_gap 2 and 4 rows: height 203 gives total gap
	 * 8 and spare 203-8-160=35, so keys become 40+35/4=48 and first_vertical_gap is 203-8-192=3;
	 * height 170 leaves spare 2, which is below 4, so resize stays false.
	 */
	private static void calculateKeyboardProps(Context c, int keyboardheight, int row_count) {

		// Reset first so a true value from an earlier call does not survive when the new height is
		// too small.
		resize =false;
		int keyheight = c.getResources().getDimensionPixelSize(R.dimen.key_height);
		int vertical_gap = c.getResources().getDimensionPixelSize(R.dimen.vertical_gap);
		int total_vertical_gap = vertical_gap * row_count ;
		int keyboard_vertical_gap = keyboardheight - total_vertical_gap - keyheight * row_count;
		if( keyboard_vertical_gap >=row_count ){// at least one extra pixel per row
			resize = true;
			// The spare height is spread evenly over the rows as extra key height;
			// the remainder of the division goes to the vertical gap of the first row.
			key_height = keyheight  + keyboard_vertical_gap / row_count;
			first_vertical_gap = keyboardheight - total_vertical_gap - key_height * row_count;
			
		}
	}

	/**
	 * The super call builds the rows and keys from layoutid using the current static sizing, so
	 * calling this directly instead of through getInstance reuses whatever sizing was last
	 * computed.
	 */
	public EmoticonsKeyboard(Context context, MaxLengthCounter maxLengthListener,KeyboardView kbView,int layoutid) {
		super(context, layoutid);
		mContext = context;
		mKeyboardView = kbView;
		mmaxLengthListener = maxLengthListener;
	
		mKeyboardView.setKeyboard(this);
		mKeyboardView.setPreviewEnabled(false);
		mKeyboardView
				.setOnKeyboardActionListener(mOnKeyboardActionListener);
	}
	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
			XmlResourceParser parser) {
		Key key = super.createKeyFromXml(res, parent, x, y, parser);
		// Each key takes the stretched height when resizing is on.
		if(resize) key.height = key_height;
		return key;
	}
	@Override
	protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
		Row row =   super.createRowFromXml(res, parser);
		
		if(resize) {
			row.defaultHeight = key_height;
			// Only the first row created receives the leftover gap; zeroing it keeps every later
			// row at its XML gap.
			if(first_vertical_gap>0){row.verticalGap = first_vertical_gap; first_vertical_gap =0;}
		}
		return row;
	}
	public boolean isCustomKeyboardVisible() {
		return mKeyboardView.getVisibility() == View.VISIBLE;
	}

	public void showCustomKeyboard(boolean b ) {
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
	}

	public void hideCustomKeyboard(boolean b) {
		mKeyboardView.setVisibility(View.GONE);
		mKeyboardView.setEnabled(false);
	}

	public void registerEditText(EditText edittext,int max_text_lenght) {
		mEditText = edittext;
		TEXT_SIZE_LIMIT =max_text_lenght;
	}

	/**
	 * Requires the EditText's text to be a CustomSpannableStringBuilder, or the cast throws.
	 * Example with limit 160 and text length 157: a 3-character emoticon is inserted (160 <= 160);
	 * with length 158 the listener's onMaxLengthExceeded is called instead.
	 */
	private void insertEmoticon(String emoticon,int primaryCode) {
		if (emoticon != null && emoticon.length() > 0 && mEditText != null) {
			CustomSpannableStringBuilder editable = (CustomSpannableStringBuilder) mEditText.getText();
			int cursorPosition = mEditText.getSelectionEnd();
			// With no selection the end is negative, so the emoticon is appended at the end.
			if (cursorPosition < 0)
				cursorPosition = editable.length();
			if(editable.length()+emoticon.length() <= TEXT_SIZE_LIMIT){
				editable.insert(cursorPosition, emoticon);
				// Spans are rebuilt only over the inserted range, then the cursor is moved past
				// it.
				SmileyParser.getInstance(mContext).updateSmileySpans(mContext,editable,
						cursorPosition,cursorPosition+emoticon.length());
				mEditText.setSelection(cursorPosition + emoticon.length());
				mEditText.invalidate();
				sendAccessabilityEvent(Smileys.getContentDesc(primaryCode));
				
			}else{
					mmaxLengthListener.onMaxLengthExceeded();
			}
		}
	}



	private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

		public void swipeUp() {			
		}

		public void swipeRight() {	
		}

		public void swipeLeft() {	
		}

		public void swipeDown() {	
		}

		public void onText(CharSequence text) {
		}

		public void onRelease(int primaryCode) {
		}

		public void onPress(int primaryCode) {
		}

		// Delete, space and newline are forwarded as key-down events to the EditText; any other
		// non-negative code is a row index into Smileys.getSmileytexts(), whose first column is
		// the text inserted. Negative codes other than delete are ignored.
		public void onKey(int primaryCode, int[] arg1) {
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				// The description is read before the key event, since the deleted character or
				// span is gone afterwards.
				String delString = getDeletedString();
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
				mEditText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
				mEditText.invalidate();	
				sendAccessabilityEvent(mContext.getString(R.string.key_delete_content_description)+" "+delString);
			} else if (primaryCode == KEYCODE_SPACE) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
				mEditText.onKeyDown(KeyEvent.KEYCODE_SPACE, event);
				mEditText.invalidate();	
				sendAccessabilityEvent(mContext.getString(R.string.key_space_content_description));
			} else if (primaryCode == KEYCODE_NEWLINE) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
				mEditText.onKeyDown(KeyEvent.KEYCODE_ENTER, event);
				mEditText.invalidate();	
				sendAccessabilityEvent(mContext.getString(R.string.key_new_line_content_description));
			} else if (primaryCode >= 0){
				String code = Smileys.getSmileytexts()[primaryCode][0];
				insertEmoticon(code,primaryCode);
			}
		}
	};
	public static interface MaxLengthCounter {	
		public void onMaxLengthExceeded();
	}
	
	/**
	 * Describes what a delete at the cursor will remove, or returns an empty string when there is
	 * no EditText or the cursor is at 0 or negative. It first checks the last image span in the
	 * five characters before the cursor (cursor 8 searches 3 to 8); if that span carries a content
	 * description and ends exactly at the cursor, its description is used.
	 */
	private String getDeletedString(){
		String delDesc = "";
		if(mEditText != null){
			CustomSpannableStringBuilder editable = (CustomSpannableStringBuilder) mEditText.getText();
			int cursorPosition = mEditText.getSelectionEnd();
			
			if(cursorPosition > 0){
				int startIdx;
				if (cursorPosition > 5) {
					startIdx = cursorPosition - 5;
				} else {
					startIdx = 0;
				}
				ImageSpan[] spans = editable.getSpans(startIdx, cursorPosition, ImageSpan.class);
				
				if (spans != null && spans.length > 0) {
					ImageSpan lastSpan = spans[spans.length - 1];
					if (lastSpan instanceof IContentDescriptionSpan) {
						int imageSpanEnd = editable.getSpanEnd(lastSpan);
						if (imageSpanEnd == cursorPosition) {
							delDesc = ((IContentDescriptionSpan) lastSpan).getContentDescription_2();
							return delDesc;
						}
					}
				}
				
				// Otherwise the single preceding character decides: a plain space gives the space
				// description, other whitespace that Character.isSpace accepts (such as a newline
				// or tab) gives the new-line description, and anything else is announced as
				// itself.
				char selectedString = editable.charAt(cursorPosition-1);
				if (selectedString == ' ') {
					delDesc = mContext.getString(R.string.key_space_content_description);
				} else if (Character.isSpace(selectedString)) {
					delDesc = mContext.getString(R.string.key_new_line_content_description);
				} else {
					delDesc = Character.toString(selectedString);
				}
			}
		}
		return delDesc;
	}
	
	private void sendAccessabilityEvent(String desc) {
		
		AccessibilityUtils.fireAccessibilityEvent(mContext, desc);
	}

}
