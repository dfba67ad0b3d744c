/*
 * Runs a recipient entry field made of a ViewFlipper with two children: an editable
 * multi-autocomplete field (child 0) and a one-line summary view (child 1). Each recipient is a
 * RecipientSpan laid over a chip bitmap (an ImageSpan) on the same range of text. Every change
 * clears rbContentBuilder, re-adds the spans through addSpanToBuilder and pushes the result
 * through setText, which appends a comma and a trailing hint span. Typing, keys, taps and
 * suggestion clicks reach selectRecipientAtPosition, removeRecipient or deleteRecipient, and the
 * text watcher is detached around each programmatic edit so those edits don't re-enter it. A
 * per-contact popup plus a broadcast receiver edit or delete the numbers of selectedSpan.
 */
package com.att.encore.ui.recipientbox;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Annotation;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.views.OutOfFoucsTextView;
import com.att.encore.views.RecipientBoxMultiAutoComplete;
import com.att.logger.Log;
import com.att.ui.data.Contact;
import com.att.ui.data.NumberSelectionInfo;
import com.att.ui.model.ContactsManager;
import com.att.ui.screen.AlertDlg;
import com.att.ui.screen.MultiNumberPopup2;
import com.att.ui.utils.AccessibilityUtils;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * class handles the recipient box, handling recipient spans, multi channel
 * recipients , deletion / creation of recipients, etc @class
 * RecipientBoxManager2
 */
@SuppressLint("NewApi")
public class RecipientBoxManager2 {
	/**
	 * Counts numbers, not chips: isLimitReached sums getNumbers() over every span, so one contact
	 * carrying three numbers uses three of the ten places.
	 */
	public static final int MAX_RECIPIENTS_NUM = 10;
	private static final String TAG = "RecipientBoxManager2";
	protected RecipientBoxActivityInterface mUiInterface;
	Context context;
	RecipientsAdapter adapter;
	RecipientBoxTextWatcher rbTextWatcher;
	public boolean mIsLimitReached;
	MultiNumberPopup2 multiChannelPopup;
	BroadcastReceiver multiBroadcastReceiver;
	/**
	 * Offset just past the comma that setText appends after the last chip. Typed text is inserted
	 * here and moveCursorToEnd puts the cursor here; it is 0 when the box is empty.
	 */
	int recipientEndCursorPos;

	/**
	 * Span whose multi-number popup was opened last. MultiPopupListener and the broadcast receiver
	 * add, remove or delete numbers on this span, and getInstanceState saves its index.
	 */
	RecipientSpan selectedSpan;

	public boolean mIsPopupVisible;
	/**
	 * Scratch builder that is cleared and refilled from the field's current spans before each
	 * setText. hasAnyRecipients tests this builder rather than the field, so it must stay in step
	 * with the field; onDestroy sets it to null.
	 */
	private SpannableStringBuilder rbContentBuilder;
	ViewFlipper viewFlipper;
	OutOfFoucsTextView outOfFocusTv;
	RecipientBoxMultiAutoComplete macTv;
	/**
	 * Last touch point recorded by RBTouchListener; getSpanByTapPosition turns it into a text
	 * offset on the click that follows.
	 */
	int viewXLocation;
	int viewYLocation;
	/**
	 * The two focus constants double as ViewFlipper child indices in handleFocusState and
	 * handleOutOfFocusState, so child 0 must be the editable field and child 1 the summary.
	 * setState logs a warning for any other value, including STATE_RECIPIENT_ENTRY.
	 */
	public static final int IN_FOCUS_STATE = 0;
	public static final int OUT_OF_FOCUS_STATE = 1;
	public static final int STATE_RECIPIENT_ENTRY = 2;
	private int mState;
	/**
	 * Static, so shared by all instances. concatLastSapn sets it while under the limit and clears
	 * it when it shows the max-recipients dialog, so with accessibility on the dialog appears once
	 * each time the limit is reached.
	 */
	private static boolean shouldShowTalkbackDialog = false;

	public static final String RECIPIENT_CHANGED_KEY = "recipientChangedKey";
	public static final String RECIPIENTS_NUMBERS_KEY = "recipientNumbersKey";
	public static final String SPAN_POS_KEY = "spanPosKey";
	public static final String POPUP_VISIBLE_KEY = "isPopupVisibleKey";

	public RecipientBoxManager2(final ViewGroup vg, Context cont,
			RecipientBoxActivityInterface uiInterface,
			ArrayList<String> recipientList) {

		mIsLimitReached = false;
		mIsPopupVisible = false;
		recipientEndCursorPos = 0;
		viewXLocation = 0;
		viewYLocation = 0;

		rbTextWatcher = new RecipientBoxTextWatcher();
		// Both child views are looked up through the flipper, so the layout passed in must contain
		// the flipper with these two ids inside it.
		viewFlipper = (ViewFlipper) vg.findViewById(R.id.recipientBoxFlipper);
		context = cont;
		mUiInterface = uiInterface;
		macTv = (RecipientBoxMultiAutoComplete) viewFlipper
				.findViewById(R.id.recipientListField);
		// The builder must exist before populateRecipientBoxFromStrings runs below, because that
		// method clears and fills it.
		rbContentBuilder = new SpannableStringBuilder();
		macTv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		outOfFocusTv = (OutOfFoucsTextView) viewFlipper
				.findViewById(R.id.recipientFieldOutOfFocus);
		if (null != recipientList) {
			populateRecipientBoxFromStrings(recipientList);
		}
		macTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus converts any half-typed entry into a recipient and swaps in the
				// summary view.
				if (!hasFocus) {
					switchToOutOfFocus();
				}
			}
		});

		// Runs after the initial population so that updateAdapterSelectedRecipients hands the
		// adapter the numbers already present.
		initRecipientBox();
	}

	public void switchToOutOfFocus() {
		// the text which was typed by user but not converted to contact yet
		// (e.g pressed send directly) will be converted
		prepareTextAndSelect();
		setState(OUT_OF_FOCUS_STATE);
	}

	/**
	 * Strips the hint, then looks at whatever follows the last comma. For "Ann ,jo add another"
	 * the hint cut leaves "Ann ,jo" and the tail ",jo" gives "jo", which is not empty, so the
	 * first adapter suggestion is taken. With no comma, any non-empty text counts. It returns
	 * false when the limit is reached or nothing is typed; "Ann ," has an empty tail.
	 */
	private boolean prepareTextAndSelect() {
		boolean ret = false;
		if (!isLimitReached()) {
			String text = removeAddAnotherSpan(macTv.getText().toString());
			int lastIndex = text.lastIndexOf(",");
			if (lastIndex != -1) {
				if (!text.substring(lastIndex).replace(",", "").isEmpty()) {
					selectRecipientAtPosition(0);
					ret = true;
				}
			} else if (!text.isEmpty()) {
				selectRecipientAtPosition(0);
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Returns current info of the recipient box
	 * 
	 * @return
	 */
	public Bundle getInstanceState() {
		Bundle b = new Bundle();
		// Refreshes the flag from the popup itself, because the popup can be closed without this
		// class setting the flag.
		mIsPopupVisible = (null != multiChannelPopup && multiChannelPopup
				.isShowing());

		RecipientSpan[] spans = getAllSpans();
		ArrayList<RecipientSpan> lSpans = new ArrayList<RecipientSpan>(
				Arrays.asList(spans));
		ArrayList<String> allNumbers = createNumbersArray(lSpans);
		// Gives -1 when no popup was ever opened or the span is no longer in the field;
		// restoreInstance then skips reopening.
		int spanPos = lSpans.indexOf(selectedSpan);
		b.putBoolean(POPUP_VISIBLE_KEY, mIsPopupVisible);
		b.putInt(SPAN_POS_KEY, spanPos);
		b.putStringArrayList(RECIPIENTS_NUMBERS_KEY, allNumbers);
		return b;
	}

	/**
	 * Flattens the numbers in span order, one entry per number. On restore, addSpan groups them
	 * back under one chip for each contact it resolves.
	 */
	private ArrayList<String> createNumbersArray(ArrayList<RecipientSpan> lSpans) {
		ArrayList<String> numbers = new ArrayList<String>();
		for (RecipientSpan rec : lSpans) {
			for (String num : rec.getNumbers()) {
				numbers.add(num);
			}
		}
		return numbers;
	}

	/**
	 * Reads from the live field text, not from rbContentBuilder. Every rebuild treats the field as
	 * the source of truth.
	 */
	private RecipientSpan[] getAllSpans() {
		return macTv.getText().getSpans(0, macTv.length(),
				RecipientSpan.class);
	}

	/**
	 * restores the data of the recipients to the recipient box
	 * 
	 * @param b
	 */
	public void restoreInstance(Bundle b) {
		// Repopulates the box from the saved numbers. If the popup was showing, it waits for the
		// first layout pass before clicking the saved span, so the popup is anchored to a laid-out
		// field.
		ArrayList<String> recipientList = b
				.getStringArrayList(RECIPIENTS_NUMBERS_KEY);
		populateRecipientBoxFromStrings(recipientList);
		boolean shouldShowPopup = b.getBoolean(POPUP_VISIBLE_KEY, false);
		if (shouldShowPopup) {
			final int pos = b.getInt(SPAN_POS_KEY, -1);
			if (pos != -1) {
				ViewTreeObserver vto = macTv.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The listener removes itself so the reopen happens only once. An index
						// that no longer matches a span throws and is only logged.
						macTv.getViewTreeObserver().removeGlobalOnLayoutListener(
								this);
						try {
							ArrayList<RecipientSpan> lSpans = new ArrayList<RecipientSpan>(
									Arrays.asList(getAllSpans()));
							RecipientSpan span = lSpans.get(pos);
							clickSpan(span);
						} catch (Exception e) {
							Log.e(TAG, e);
						}
					}
				});
			}
		}
	}

	public boolean hasAnyRecipients() {
		// Empty means the builder holds no chip text; the typed fragment and the hint live only in
		// the field.
		return !TextUtils.isEmpty(rbContentBuilder);
	}

	@SuppressWarnings("static-access")
	public void setState(int state) {
		switch (state) {
		case IN_FOCUS_STATE: {
			Log.v(TAG, "set state - In Focus");
			handleFocusState();
			break;
		}
		case OUT_OF_FOCUS_STATE: {
			Log.v(TAG, "set state - Out of Focus");
			handleOutOfFocusState();
			break;
		}

		default: {
			Log.w(TAG, "unrecognized state");
			break;
		}
		}
	}

	/**
	 * Making the summary view unfocusable first matters: its focus listener calls
	 * setState(IN_FOCUS_STATE), so if it could still take focus it would re-trigger this switch.
	 * The field then takes focus, opens the soft keyboard and gets its watcher back.
	 */
	private void handleFocusState() {
		viewFlipper.setDisplayedChild(IN_FOCUS_STATE);
		mState = IN_FOCUS_STATE;
		outOfFocusTv.setFocusable(false);
		outOfFocusTv.setFocusableInTouchMode(false);
		macTv.setFocusableInTouchMode(true);
		macTv.setFocusable(true);
		macTv.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(macTv, 0);
		addTextWatcher();
	}

	/**
	 * The summary text is set at once, but at that moment its width may still be zero. The
	 * size-known listener fits it again once the real width, less the compound padding, is known.
	 * A click on the summary or focus landing on it returns to the editable field.
	 */
	public void handleOutOfFocusState() {

		viewFlipper.setDisplayedChild(OUT_OF_FOCUS_STATE);
		mState = OUT_OF_FOCUS_STATE;
		macTv.setFocusableInTouchMode(false);
		macTv.setFocusable(false);
		final CharSequence str = buildOutOfFocuseText();
		outOfFocusTv
				.setOnSizeKnownListener(new OutOfFoucsTextView.OnSizeKnownListener() {

					@Override
					public void onSizeKnown(TextView tv, int left, int top,
							int right, int bottom) {
						if (!TextUtils.isEmpty(str)) {

							int width = right - left;
							width -= tv.getCompoundPaddingLeft()
									+ tv.getCompoundPaddingRight();
							adjustTextToTextView(tv, width, str, ", ");
						}
					}
				});
		outOfFocusTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setState(IN_FOCUS_STATE);
			}
		});
		outOfFocusTv.setFocusableInTouchMode(true);
		outOfFocusTv.setFocusable(true);
		outOfFocusTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					setState(IN_FOCUS_STATE);
				}
			}
		});
	}

	private CharSequence buildOutOfFocuseText() {
		// Joins the display names of all spans, starting from index 0. When getWidth() is still 0,
		// adjustTextToTextView falls back to the measured width.
		CharSequence str = RecipientBoxTextUtilities.concatContactNames(
				getAllSpans(), 0);
		outOfFocusTv.setText(str);
		adjustTextToTextView(outOfFocusTv, outOfFocusTv.getWidth(), str, ", ");
		return str;
	}

	private void clearRbContentBuilder() {
		// Null check because onDestroy sets the builder to null.
		if (null != rbContentBuilder) {
			rbContentBuilder.clearSpans();
			rbContentBuilder.clear();
		}
	}

	/**
	 * populates the recipient box from list of strings
	 * 
	 * @param recipientList
	 */
	public void populateRecipientBoxFromStrings(ArrayList<String> recipientList) {
		clearRbContentBuilder();
		for (String number : recipientList) {
			addSpan(rbContentBuilder, number);
		}
		setText(rbContentBuilder);
		buildOutOfFocuseText();
	}

	/**
	 * When a span for the same contact is already in the builder, the undecorated number is added
	 * to it and the chip is redrawn in place. Otherwise a new span is created with the number
	 * exactly as given and appended at the end.
	 */
	private void addSpan(SpannableStringBuilder ssb, String numberToAdd) {
		Contact contact = ContactsManager.getInstance().lookupContactByRawString(
				context, numberToAdd);
		if (contact != null) {
			RecipientSpan span = getExistingContact(ssb, numberToAdd, contact);
			if (span != null) {
				span.addNumber(ContactUtils
						.getUndecoratedPhoneNumber(numberToAdd));
			} else {
				span = createNewRecipientSpan(numberToAdd, contact);
			}
			if (span != null) {
				addSpanToBuilder(ssb, span);
			}
		}
	}

	/**
	 * Decides whether addSpanToBuilder redraws a chip at its stored range or appends a new range.
	 */
	private boolean isBuilderContainsSpan(SpannableStringBuilder ssb,
			RecipientSpan span) {
		RecipientSpan[] spans = ssb.getSpans(0, ssb.length(),
				RecipientSpan.class);
		ArrayList<RecipientSpan> list = new ArrayList<RecipientSpan>(
				Arrays.asList(spans));
		return list.contains(span);
	}

	/**
	 * Draws the chip as a styled TextView, shortened by the span to fit the view's paint, and
	 * turns it into a bitmap. The chip text plus one space forms the range. An ImageSpan over it
	 * makes the field show the bitmap, and the RecipientSpan on the same range carries the data.
	 * Appending "Ann" then "Bob" to an empty builder gives ranges 0..4 and 4..8.
	 */
	private void addSpanToBuilder(SpannableStringBuilder ssb,
			RecipientSpan span) {
		String contactName = span.getContact().displayName;
		TextView tv = createContactTextView(contactName, span);
		contactName = span.getDisplayedString(tv.getPaint()).toString();
		tv.setText(contactName);
		tv.setPadding(10, 5, 10, 5);
		BitmapDrawable bd = convertViewToDrawable(tv);
		bd.setBounds(5, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
		int startPos;
		int endPos;
		// check if span already exists
		if (isBuilderContainsSpan(ssb, span)) {
			// The stored offsets are reused, so a span already in the builder must still sit at
			// the range recorded when it was appended.
			startPos = span.spanStartPos;
			endPos = span.spanEndPos;
		} else {
			startPos = ssb.length();
			ssb.append(contactName + " ");
			endPos = ssb.length();
			span.spanStartPos = startPos;
			span.spanEndPos = endPos;
		}
		ssb.setSpan(new ImageSpan(bd), startPos,
				endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(span, startPos, endPos,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * The chip's colours and background follow span.isSelected(), which is how highlightSpan makes
	 * a selected chip look different once the box is rebuilt.
	 */
	public TextView createContactTextView(String text, RecipientSpan span) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(macTv.getTextSize());
		tv.setTypeface(FontUtils
				.getCVTypeface(8));
		if (span.isSelected()) {
			tv.setBackgroundResource(R.drawable.add_contact_selected);
			tv.setTextColor(context.getResources().getColor(
					R.color.recipient_box_add_contact_selected));
		} else {
			tv.setBackgroundResource(R.drawable.add_contact_focus);
			tv.setTextColor(context.getResources().getColor(
					R.color.recipient_box_add_contact_focus));
		}

		return tv;
	}

	/**
	 * An unmeasured view is measured with UNSPECIFIED specs, so it wraps its content. It is then
	 * laid out at that size and drawn onto an ARGB bitmap of the same size.
	 */
	private BitmapDrawable convertViewToDrawable(View view) {
		view.setPadding(4, 1, 4, 2);
		if (view.getMeasuredHeight() <= 0) {
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(spec, spec);
		}
		Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(c);
		return new BitmapDrawable(b);
	}

	private RecipientSpan createNewRecipientSpan(String number, Contact contact) {
		return new RecipientSpan(context, contact, number,
				R.id.recipientListField);
	}

	/**
	 * A contactId of -1 marks a number that is not a stored contact; such numbers match only a
	 * span holding the same number string exactly. Stored contacts match on equal contactId. The
	 * first match in span order wins, and null is returned when nothing matches.
	 */
	private RecipientSpan getExistingContact(SpannableStringBuilder ssb,
			String number, Contact contact) {
		RecipientSpan existingSpan = null;
		try {
			RecipientSpan[] existingSpans = ssb.getSpans(0, ssb.length(),
					RecipientSpan.class);
			for (RecipientSpan span : existingSpans) {
				if (contact.contactId == -1L) {
					// special case - non contacts are matched by comparing
					// the number strings
					for (String num : span.getNumbers()) {
						if (num.equals(number)) {
							existingSpan = span;
							return existingSpan;
						}
					}
				} else if (span.getContact().contactId == contact.contactId) {
					existingSpan = span;
					return existingSpan;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "No existing contanct for this number", e);
		}

		return existingSpan;
	}

	private void initRecipientBox() {
		// A threshold of 1 makes suggestions appear after the first typed character.
		macTv.setThreshold(1);
		adapter = new RecipientsAdapter(context);
		macTv.setAdapter(adapter);
		updateAdapterSelectedRecipients();
		macTv.setOnItemClickListener(new SuggestedItemClickListener());
		macTv.setOnKeyListener(new RBKeyListener());
		macTv.setOnTouchListener(new RBTouchListener());
		macTv.setOnClickListener(new RBClickListener());
	}

	/**
	 * Only one chip is selected at a time. spanEndPos is already past the chip's trailing space,
	 * so +1 also steps over the comma: for a chip at 0..4 the cursor lands at 5. The popup is not
	 * opened a second time while the flag says it is showing.
	 */
	private void clickSpan(RecipientSpan span) {
		unSelectAllSpans();
		highlightSpan(span);
		macTv.setSelection(span.spanEndPos + 1);
		if (!mIsPopupVisible) {
			showMultiChanelPopup(span);
		}
	}

	/**
	 * True only for a stored contact (contactId >= 0) whose phones-and-emails cursor has more than
	 * one row. The cursor is closed in finally, even if reading the count throws.
	 */
	protected boolean shouldShowMultiChanelPopup(RecipientSpan span) {
		boolean ret = false;
		Contact contact = span.getContact();
		if (contact.contactId >= 0) {
			Cursor c = ContactUtils.getContactPhonesAndEmails(context,
					contact.contactId);
			if (c != null) {
				try {
					if (c.getCount() > 1) {
						ret = true;
					}
				} catch (Exception e) {
					Log.e(TAG, "shouldShowMultiChanelPopup", e);
				} finally {
					c.close();
				}
			}
		}
		return ret;
	}

	/**
	 * Clears the flags only; the chips keep their selected look until the box is rebuilt.
	 */
	protected void unSelectAllSpans() {
		RecipientSpan[] spans = getAllSpans();
		for (RecipientSpan span : spans) {
			span.setSelected(false);
		}
	}

	/**
	 * Also refreshes the public mIsLimitReached flag. Nine numbers give false and ten give true.
	 */
	private boolean isLimitReached() {
		int count = 0;
		RecipientSpan[] spans = getAllSpans();
		for (RecipientSpan span : spans) {
			count += span.getNumbers().size();
		}
		if (count >= MAX_RECIPIENTS_NUM) {
			mIsLimitReached = true;
		} else {
			mIsLimitReached = false;
		}
		return mIsLimitReached;
	}

	/**
	 * Appends the spans in array order, so the chip order in the field follows getSpans order.
	 */
	protected void rebuildRecipients(SpannableStringBuilder ssb,
			RecipientSpan[] spans) {
		Log.v(TAG, "rebuild spans");
		for (RecipientSpan span : spans) {
			addSpanToBuilder(ssb, span);
		}
	}

	public RecipientBoxMultiAutoComplete getEditText() {
		return macTv;
	}

	/**
	 * The typed tail after the last comma is read from the field before setText replaces the field
	 * text. Each span's maximum width is recomputed, the chips are rebuilt, and the tail is put
	 * back at recipientEndCursorPos with the watcher off so the insert is not treated as typing.
	 */
	public void rebuildRecipientBox() {
		clearRbContentBuilder();
		RecipientSpan[] spans = getAllSpans();
		String fullText = macTv.getText().toString();
		fullText = removeAddAnotherSpan(fullText);
		String extraText = getNonSpanText(fullText);
		for (RecipientSpan span : spans) {
			span.setMaxWidth();
		}
		rebuildRecipients(rbContentBuilder, spans);

		setText(rbContentBuilder);
		removeTextWatcher();
		macTv.getText().insert(recipientEndCursorPos, extraText);
		addTextWatcher();

	}

	/**
	 * Gives the text after the last comma, or the whole string when there is none. "Ann ,jo" gives
	 * "jo".
	 */
	private String getNonSpanText(String origText) {
		int pos = origText.lastIndexOf(",");
		if (pos >= 0) {
			String enteredText = origText.substring(pos + 1);
			origText = enteredText;
		}
		return origText;
	}

	/**
	 * Backspace works in two steps: the first press next to an unselected chip highlights it, the
	 * second deletes it. Returns true whenever a chip was next to the cursor, which tells the key
	 * listener to consume the key.
	 */
	private boolean removeRecipient() {
		Log.v(TAG, "remove recipient");
		boolean ret = false;
		RecipientSpan span = findSpanForCursorPosition();
		if (span != null) {
			Log.i(TAG, "span: " + span.toString());
			if (!span.isSelected()) {
				highlightSpan(span);
			} else {
				deleteRecipient(span);
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * The display name is captured before the builder is cleared, for the announcement one second
	 * later. The remaining spans are rebuilt in their old order; when none remain, the empty
	 * builder sends setText into its clearing branch.
	 */
	private void deleteRecipient(RecipientSpan span) {
		Log.v(TAG, "delete recipient");
		RecipientSpan[] spans = getAllSpans();
		ArrayList<RecipientSpan> spansList = new ArrayList<RecipientSpan>(
				Arrays.asList(spans));
		spansList.remove(span);
		final String displayName = span.getDisplayName();
		clearRbContentBuilder();
		if (spansList.size() == 0) {
			Log.v(TAG, "all recipients deleted");
		} else {
			rebuildRecipients(
					rbContentBuilder,
					spansList.toArray(new RecipientSpan[spansList.size()]));
		}

		setText(rbContentBuilder);
		notifyRecipientsChanged();
		updateAdapterSelectedRecipients();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				AccessibilityUtils.sendAccessibilityEvent("Contact "
						+ displayName + "deleted", macTv);

			}
		}, 1000);

	}

	private void updateAdapterSelectedRecipients() {
		// Gives the adapter the current flattened numbers, presumably so its suggestions account
		// for recipients already chosen.
		adapter.setSelectedRecipients(getRecipientsAsList());
	}

	/**
	 * A chip counts as being at the cursor when it ends exactly at the cursor or one character
	 * before it. With "Ann ," the chip ends at 4, and a cursor at 5, just past the comma, matches
	 * through cursorPos - 1.
	 */
	private RecipientSpan findSpanForCursorPosition() {
		Log.v(TAG, "find span for cursor position");
		RecipientSpan[] spans = getAllSpans();
		int cursorPos = macTv.getSelectionEnd();
		int index = -1;
		for (int i = 0; i < spans.length; i++) {
			if (spans[i].spanEndPos == cursorPos - 1
					|| spans[i].spanEndPos == cursorPos) {
				index = i;
				break;
			}
		}
		RecipientSpan span;
		if (index != -1) {
			Log.v(TAG, "span found");
			span = spans[index];
		} else {
			Log.v(TAG, "span not found");
			span = null;
		}
		return span;
	}

	/**
	 * The rebuild is what redraws the chip, because createContactTextView reads isSelected when it
	 * draws the bitmap.
	 */
	private void highlightSpan(RecipientSpan span) {
		if (null != span) {
			final String displayName = span.getDisplayName();
			Log.v(TAG, "highlight span");
			span.setSelected(true);
			clearRbContentBuilder();
			RecipientSpan[] spans = getAllSpans();
			rebuildRecipients(rbContentBuilder, spans);
			setText(rbContentBuilder);

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					AccessibilityUtils.sendAccessibilityEvent("Contact "
							+ displayName + " selected", macTv);
				}
			}, 1000);

		}
	}

	/**
	 * Non-empty text gets a comma, then recipientEndCursorPos is taken, then the hint is appended.
	 * The cursor is set back to that position, so typing lands between the comma and the hint.
	 * "Ann Bob " becomes "Ann Bob ," with the end position at 9. Empty text clears every span,
	 * which drops the hint, and resets the position to 0.
	 */
	private void setText(SpannableStringBuilder ssb) {

		removeTextWatcher();
		Log.v(TAG, "set text: " + ssb.toString());
		macTv.setText(ssb);
		if (!ssb.toString().isEmpty()) {
			macTv.append(",");
			recipientEndCursorPos = macTv.length();
			concatLastSapn();
			macTv.setSelection(recipientEndCursorPos);
		} else {
			macTv.getText().clearSpans();
			macTv.setText(ssb);
			recipientEndCursorPos = 0;
		}
		addTextWatcher();
		macTv.scrollTo(0, macTv.getBottom());
	}

	/**
	 * The hint is the add-another text while under the limit and the limit text once the limit is
	 * reached. A TextSpan is laid over the appended hint only when the add-another text was not
	 * already in the field before this append.
	 */
	protected void concatLastSapn() {
		String spanText;
		Resources res = EncoreApplication.getContext().getResources();
		if (!isLimitReached()) {
			spanText = res.getString(R.string.addanother);
			shouldShowTalkbackDialog = true;
		} else {
			spanText = res.getString(R.string.limit_recipient);
			if (AccessibilityUtils.isAccessibilityActivated()
					&& shouldShowTalkbackDialog) {
				shouldShowTalkbackDialog = false;
				displayMaxRecipientsDialog();
			}
		}

		Log.v(TAG, "concat last span - " + spanText);

		Typeface tf = FontUtils
				.getCVTypeface(8);
		TextSpan addAnotherSpan = new TextSpan(spanText, tf,
				res.getColor(R.color.recipient_box_hint_color));
		macTv.append(" ");
		int start = macTv.length();
		addAnotherSpan.startPos = start;
		boolean hintPresent = macTv
				.getText()
				.toString()
				.contains(
						context.getResources()
								.getString(R.string.addanother));
		macTv.append(spanText);
		int end = macTv.length();
		addAnotherSpan.endPos = end;
		if (!hintPresent) {
			macTv.getText().setSpan(addAnotherSpan, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private void displayMaxRecipientsDialog() {
		AlertDlg.Builder builder = new AlertDlg.Builder(context);
		// The resource string is a format that takes the limit as its argument.
		String text = String.format(
				context.getString(R.string.recipientbox_maxselected),
				MAX_RECIPIENTS_NUM);
		AlertDlg alertDialog = builder
				.addTitle(context.getString(R.string.warning_title))
				.addBody(text)
				.addPrimaryButton(context.getString(R.string.btn_dismiss))
				.build();

		alertDialog.show();
	}

	/**
	 * Puts the cursor back after the last comma with the watcher off. A position past the text
	 * length throws and is only logged.
	 */
	private void moveCursorToEnd() {
		try {
			removeTextWatcher();
			macTv.setSelection(recipientEndCursorPos);
			macTv.getText().insert(recipientEndCursorPos, "");
			addTextWatcher();
		} catch (Exception e) {
			Log.e(TAG, "moveCursorToEnd", e);
		}
	}

	/**
	 * Takes the adapter's suggestion at pos. If it carries an Annotation, its value is parsed as a
	 * contact id and resolved through the lookup key; the chip is then merged or created as in
	 * addSpan. Without a resolved contact, the raw number goes through addSpan's own lookup. A
	 * missing suggestion or a bad id is caught and logged.
	 */
	private void selectRecipientAtPosition(int pos) {
		try {
			removeTextWatcher();
			SpannableString str = adapter.getRecipientString(pos);
			String rawNumber = ContactUtils.getUndecoratedPhoneNumber(str
					.toString());

			Contact c = null;
			Annotation[] spans = str.getSpans(0, str.length(), Annotation.class);
			if (null != spans && spans.length > 0) {
				String clookup = ContactUtils.getContactLookupKeyByContactId(Long
						.parseLong(spans[0].getValue()));
				if (!TextUtils.isEmpty(clookup)) {
					c = ContactsManager.getInstance().lookupContact(context,
							clookup);
				}
			}
			RecipientSpan span;
			if (null != c) {
				span = getExistingContact(rbContentBuilder, rawNumber, c);
				if (span != null) {
					span.addNumber(ContactUtils
							.getUndecoratedPhoneNumber(rawNumber));
				} else {
					span = createNewRecipientSpan(rawNumber, c);
				}
				if (span != null) {
					addSpanToBuilder(rbContentBuilder, span);
				}
			} else {
				this.addSpan(rbContentBuilder, rawNumber);
			}
			setText(rbContentBuilder);

			notifyRecipientsChanged();
			updateAdapterSelectedRecipients();
		} catch (Exception e) {
			Log.e(TAG, "selectRecipientAtPosition", e);
		}
	}

	/**
	 * The match ignores case. The cut is placed one character before the hint to drop the space
	 * that concatLastSapn put in front of it, so "Ann , add another" becomes "Ann ,". The
	 * add-another text is checked first.
	 */
	private String removeAddAnotherSpan(String text) {
		String addAnotherSpanText = context.getResources().getString(
				R.string.addanother);
		String limitReachedSpanText = context.getResources().getString(
				R.string.limit_recipient);
		String lowerCaseText = text.toLowerCase();
		if (lowerCaseText.contains(addAnotherSpanText.toLowerCase())) {
			text = text.substring(
					0,
					lowerCaseText.indexOf(addAnotherSpanText.toLowerCase()) - 1);
		} else if (lowerCaseText.contains(limitReachedSpanText.toLowerCase())) {
			text = text.substring(
					0,
					lowerCaseText.indexOf(limitReachedSpanText.toLowerCase()) - 1);
		}
		return text;
	}

	/**
	 * True when the cursor sits before the position just past the last chip's comma. With the last
	 * chip ending at 8 the limit is 9, so a cursor at 5 returns true. With no chips it is always
	 * false.
	 */
	private boolean isCursorNotAtEnd() {
		Log.v(TAG, "Check if cursor is at end or not");
		boolean ret = false;
		int lastRecSpanEndPos = getLastRecSpanEndPos();
		Log.v(TAG, "Last span end position is: " + lastRecSpanEndPos);
		if (lastRecSpanEndPos != -1
				&& macTv.getSelectionEnd() < lastRecSpanEndPos) {
			Log.v(TAG, "isCursorNotAtEnd return true");
			ret = true;
		} else {
			Log.v(TAG, "isCursorNotAtEnd return false");
		}
		return ret;
	}

	public void notifyRecipientsChanged() {
		mUiInterface.notifyRecipientListModified();
	}

	/**
	 * Uses the last span in getSpans order; the +1 covers the comma after it. Returns -1 when
	 * there are no chips.
	 */
	private int getLastRecSpanEndPos() {
		int ret = -1;
		try {
			RecipientSpan[] spans = getAllSpans();
			int length = spans.length;
			if (length > 0) {
				ret = spans[length - 1].spanEndPos + 1;
			} else {
				ret = -1;
			}
		} catch (Exception e) {
			Log.e(TAG, "getLastRecSpanEndPos", e);
		}

		return ret;
	}

	/**
	 * Removing first ensures only one watcher is registered. A new instance is created each time,
	 * so its per-edit fields start fresh after every programmatic edit.
	 */
	private void addTextWatcher() {
		try {
			removeTextWatcher();

		} catch (Exception e) {
			Log.e(TAG,
					"remove text watcher without registering it",
					e);
		}
		rbTextWatcher = new RecipientBoxTextWatcher();
		Log.v(TAG, "TW - Add text watcher");
		macTv.addTextChangedListener(rbTextWatcher);
	}

	private void removeTextWatcher() {
		Log.v(TAG, "TW - Remove text watcher");
		macTv.removeTextChangedListener(rbTextWatcher);
		rbTextWatcher = null;
	}

	/**
	 * Turns the touch point into content coordinates by subtracting the padding and adding the
	 * scroll, then finds the text offset under it. This changes the stored touch point, so it
	 * should run only once per touch.
	 */
	private RecipientSpan getSpanByTapPosition() {
		RecipientSpan ret = null;
		viewXLocation -= macTv.getTotalPaddingLeft();
		viewYLocation -= macTv.getTotalPaddingTop();
		viewXLocation += macTv.getScrollX();
		viewYLocation += macTv.getScrollY();
		Layout layout = macTv.getLayout();
		int line = layout.getLineForVertical(viewYLocation);
		int offset = layout.getOffsetForHorizontal(line, viewXLocation);
		RecipientSpan[] spans = ((Spannable) macTv.getText()).getSpans(offset,
				offset, RecipientSpan.class);
		int length = spans.length;
		// At the boundary between two adjacent chips, the end of one and the start of the next
		// share an offset, so both are returned. The x position is compared with the offset's
		// horizontal position to choose between them. More than two spans gives null.
		switch (length) {
		case 0: {
			ret = null;
			break;
		}
		case 1: {
			ret = spans[0];
			break;
		}
		case 2: {
			if (viewXLocation > layout.getSecondaryHorizontal(offset)) {
				ret = spans[1];
			} else {
				ret = spans[0];
			}
			break;
		}
		default: {
			Log.e(TAG, "Too much spans found");
			break;
		}
		}
		return ret;
	}

	/**
	 * The flag is set before the popup is built so clickSpan won't open a second one. The dismiss
	 * listener clears it again. The popup is given the contact id, the span's numbers and the
	 * total number count. A new receiver is registered each time a popup opens.
	 */
	private void showMultiChanelPopup(RecipientSpan span) {
		mIsPopupVisible = true;
		long contactId = span.getContact().contactId;
		ArrayList<String> number = span.getNumbers();
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(
				R.layout.multiple_number_dialog_new, null);
		MultiPopupListener mMultiPopupListener = new MultiPopupListener();
		multiChannelPopup = new MultiNumberPopup2(contentView, context,
				mMultiPopupListener, contactId, number, getRecipientsAmount());
		multiChannelPopup
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						mIsPopupVisible = false;
					}
				});
		selectedSpan = span;
		if (null != multiChannelPopup) {
			multiChannelPopup
					.setAnimationStyle(R.style.PopupAnimation);
			multiChannelPopup.showAsDropDown(macTv);
			hideSoftKB();
			registerForReceiver();
		}
	}

	private int getRecipientsAmount() {
		int count = 0;
		RecipientSpan[] spans = getAllSpans();
		for (RecipientSpan span : spans) {
			count += span.getNumbers().size();
		}
		return count;
	}

	/**
	 * Applies each row's choice to selectedSpan. If no numbers remain, the whole recipient is
	 * deleted. Otherwise the chip is redrawn in rbContentBuilder at its stored range, but the
	 * builder is not pushed into the field here.
	 */
	private class MultiPopupListener implements MultiNumberPopup2.PopupNumberListener {

		@Override
		public void choose(NumberSelectionInfo[] info, boolean isRedAlert,
				boolean switchState) {
			if (null != info && info.length != 0) {
				for (NumberSelectionInfo i : info) {
					if (i.isSelected) {
						selectedSpan.addNumber(i.number);
					} else {
						selectedSpan.removeNumber(i.number);
					}
				}
				if (selectedSpan.getNumbers().size() == 0) {
					deleteRecipient(selectedSpan);
				} else {
					addSpanToBuilder(rbContentBuilder, selectedSpan);
					unSelectAllSpans();
					macTv.setSelection(0);
					macTv.setSelection(recipientEndCursorPos);
				}
			}
		}
	}

	private void registerForReceiver() {
		// Two actions are handled. On dismiss, the receiver unregisters itself and the box is
		// rebuilt from the field's spans, refreshing the adapter and the listener. On delete, the
		// popup is closed and selectedSpan is removed.
		multiBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("popupDismissFilter")) {
					Log.v(TAG, "Broadcast received - popup dismissed");
					context.unregisterReceiver(this);
					clearRbContentBuilder();
					RecipientSpan[] spans = getAllSpans();
					rebuildRecipients(rbContentBuilder, spans);
					setText(rbContentBuilder);
					updateAdapterSelectedRecipients();
					notifyRecipientsChanged();

				} else if (action
						.equals("deleteMultiChannelRecFilter")) {
					Log.v(TAG, "Broadcast received - delete span");
					multiChannelPopup.dismiss();
					mIsPopupVisible = false;
					deleteRecipient(selectedSpan);
				}
			}
		};

		IntentFilter filter = new IntentFilter(
				"deleteMultiChannelRecFilter");
		filter.addAction("popupDismissFilter");
		context.registerReceiver(multiBroadcastReceiver, filter);
		Log.v(TAG, "Broadcast receiver registered");
	}

	/**
	 * Joins every number with commas and drops the trailing comma: spans holding "1" and "2","3"
	 * give "1,2,3". No spans give "".
	 */
	public String getRecipientsAsString() {
		StringBuilder sb = new StringBuilder();
		RecipientSpan[] spans = getAllSpans();
		for (RecipientSpan span : spans) {
			ArrayList<String> nums = span.getNumbers();
			for (String num : nums) {
				sb.append(num);
				sb.append(",");
			}
		}
		String string = sb.toString();
		if (string.length() > 0) {
			if (string.charAt(string.length() - 1) == ',') {
				string = string.substring(0, string.length() - 1);
			}
		}
		return string;
	}

	public String[] getRecipientsAsArray() {
		RecipientSpan[] spans = getAllSpans();
		ArrayList<String> ret = new ArrayList<String>();
		for (RecipientSpan span : spans) {
			ArrayList<String> nums = span.getNumbers();
			for (String num : nums) {
				ret.add(num);
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	public ArrayList<String> getRecipientsAsList() {
		RecipientSpan[] spans = getAllSpans();
		ArrayList<String> ret = new ArrayList<String>();
		for (RecipientSpan span : spans) {
			ret.addAll(span.getNumbers());
		}
		return ret;
	}

	/**
	 * Fits names greedily. On each pass it reserves room for " +n", with n being the names left
	 * after this one, and takes the first unused name that fits. Width 100, names 60/50/20,
	 * separator 5 and a " +n" width of 15: pass one takes the first (60+15<100), pass two skips
	 * the second (125) and takes the third (95), pass three finds nothing. The result is "first,
	 * third +1".
	 */
	private void adjustTextToTextView(TextView textView, int width,
			CharSequence text, CharSequence separator) {

		CharSequence[] subNames = splitContacts(text, separator);
		if (subNames != null) {
			if (width <= 0) {
				width = textView.getMeasuredWidth();
			}
			int count = subNames.length;
			int remaining = count;
			float separatorLength = getTextLength(textView, separator);
			float[] stringLength = new float[count];
			boolean[] stringUsed = new boolean[count];

			for (int index = 0; index < count; index++) {
				stringLength[index] = getTextLength(textView, subNames[index]);
				stringUsed[index] = false;
			}
			// Build names in correct order, only build what fit, but sort
			// in the right order
			float currentLength = 0;
			SpannableStringBuilder fin = new SpannableStringBuilder();
			while (remaining > 0) {
				float moreLength = getTextLength(textView, " +"
						+ (remaining - 1));
				int index = 0;
				for (; index < count; index++) {
					if (!stringUsed[index]
							&& (stringLength[index] + currentLength + moreLength < width)) {
						if (remaining != count) {
							fin.append(separator);
							currentLength += separatorLength;
						}
						fin.append(subNames[index]);
						currentLength += stringLength[index];
						stringUsed[index] = true;
						remaining -= 1;
						break;
					}
				}
				if (index == count) {
					// No names found this time through, stop
					break;
				}
			}
			// Nothing fit at all, so the first name is shortened and followed by an ellipsis and "
			// +n" for the others. The pre-decrement makes remaining count - 1, and a single name
			// gets no suffix.
			if (remaining == count) {
				// Not enough space for anything, so first name and ellipsis
				TextPaint paint = textView.getPaint();
				// Find name +n string,
				float moreLength;
				// if only one name, no more
				if (--remaining == 0) {
					moreLength = 0;
				} else {
					moreLength = getTextLength(textView, " +" + remaining);
				}
				// Find how much of the first name can fit
				int lastCharacter = paint.breakText(subNames[0], 0,
						subNames[0].length(), true, width - moreLength, null);
				// See if a partial (or all) of a word fit
				int lastSpace = subNames[0].subSequence(0, lastCharacter)
						.toString().lastIndexOf(" ");
				String ellipisis = textView.getResources().getString(
						R.string.names_text_ellipsis);
				// A cut at a space keeps whole words. Otherwise a name of more than four
				// characters loses a trailing run: one character when that character is no wider
				// than the ellipsis; otherwise the loop widens the run, at most to lastCharacter -
				// 2.
				if (lastSpace > 0) {
					// At least one word fit, use that space
					lastCharacter = lastSpace;
				} else {
					int ellipisisSize = (int) paint.measureText(ellipisis);
					// Word too long to fit, remove a character at a time
					if (lastCharacter > 4) {
						int substract = 1;
						while (substract < lastCharacter - 2) {
							if (paint.measureText(subNames[0], lastCharacter
									- substract, lastCharacter) > ellipisisSize) {
								// Not small enough, take off a character
								substract += 1;
							} else {
								break;
							}
						}
						lastCharacter -= substract;
					}
				}
				fin.append(subNames[0], 0, lastCharacter).append(ellipisis);
			}
			if (remaining != 0) {
				fin.append(" +" + remaining);
			}

			textView.setText(fin);

		}
	}

	/**
	 * Returns 0 for a null view or empty text, so an empty separator adds no width.
	 */
	private float getTextLength(TextView textView, CharSequence text) {
		float width = 0.0f;
		if ((textView != null) && !TextUtils.isEmpty(text)) {
			width = textView.getPaint().measureText(text, 0, text.length());
		}

		return width;
	}

	/**
	 * The parts are rebuilt as subSequences of the original text, so any styling it carries is
	 * kept. "Ann, Bob" with ", " gives 0..3 and then 5..8, because each step adds the part length
	 * plus the separator length. Empty text returns null, and adjustTextToTextView then does
	 * nothing.
	 */
	private CharSequence[] splitContacts(CharSequence text,
			CharSequence separator) {
		CharSequence[] result = null;
		if (!TextUtils.isEmpty(text)) {
			if (TextUtils.isEmpty(separator)) {
				result = new CharSequence[1];
				result[0] = text;

			} else {
				String[] tempSplice = TextUtils.split(text.toString(),
						separator.toString());
				int count = tempSplice.length;
				result = new CharSequence[count];
				int firstPosition = 0;
				for (int index = 0; index < count; index++) {
					result[index] = text.subSequence(firstPosition,
							firstPosition + tempSplice[index].length());

					firstPosition += tempSplice[index].length()
							+ separator.length();
				}
			}

		}

		return result;
	}

	private final class RBKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			try {
				// On a backspace press, the cursor first moves to the end unless the suggestion
				// dropdown is showing. If removeRecipient finds no chip it returns false, which
				// lets the field delete a typed character. The key-up is always consumed.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						Log.v(TAG, "Delete was pressed");
						if (!macTv.isPopupShowing()) {
							moveCursorToEnd();
						}
						return removeRecipient();
					} else {
						return true;
					}
				} else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
					if (!macTv.isPopupShowing()) {
						moveCursorToEnd();
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_ENTER
						&& !isLimitReached()) {
					selectRecipientAtPosition(0);
				}

			} catch (Exception e) {
				Log.e(TAG, e);
			}
			return false;
		}
	}

	private final class RBTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only records the point and returns false, so normal touch handling continues;
			// RBClickListener uses the point afterwards.
			viewXLocation = (int) event.getX();
			viewYLocation = (int) event.getY();
			return false;
		}
	}

	private final class RBClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Converting typed text takes priority. Only when nothing was pending is the chip
			// under the tap opened, and the cursor always goes back to the end.
			if (!prepareTextAndSelect()) {
				RecipientSpan span = getSpanByTapPosition();
				if (span != null) {
					clickSpan(span);
				}
				moveCursorToEnd();
			}
		}
	}

	private final class SuggestedItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long arg3) {
			Log.v(TAG, "Item clicked");
			selectRecipientAtPosition(pos);
		}
	}

	/**
	 * Per-edit fields: count and startPos come from onTextChanged, and text holds the characters
	 * that were removed. Because addTextWatcher makes a new instance, these fields reset after
	 * every programmatic edit.
	 */
	private final class RecipientBoxTextWatcher implements TextWatcher {
		String charToMov;
		String textBefor;
		int startPos = 0;
		int count = -1;
		boolean isEnterOrSpecialCharPressed = false;
		String text = "";

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d(TAG, "RecipientBoxTextWatcher - beforeTextChanged");
			textBefor = s.toString();
		};

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				Log.d(TAG, "RecipientBoxTextWatcher - onTextChanged");
				this.count = count;
				this.startPos = start;
				// Takes the characters the edit replaced from the pre-change snapshot, empty for a
				// pure insertion, for the deletion announcement.
				text = textBefor.substring(start, start + before);
				// A ',' or ';' typed at the edit point, or text ending in a newline (optionally
				// followed by a space and the hint), counts only while the suggestion dropdown is
				// showing. The flag makes afterTextChanged take the first suggestion.
				if ((s.charAt(startPos) == ',' || s.charAt(startPos) == ';'
						|| s.toString().matches(".+\n") || s.toString()
						.matches(
								".+\n "
										+ context.getResources().getString(
												R.string.addanother)))
						&& macTv.isPopupShowing()) {
					isEnterOrSpecialCharPressed = true;
				}
			} catch (Exception e) {
				Log.e(TAG, e);
			}
		}

		/**
		 * Takes the character just before the cursor, which was typed somewhere among the chips,
		 * deletes it and re-inserts it at recipientEndCursorPos, with the watcher off so the move
		 * is not seen as typing.
		 */
		private void moveCursorAndText(Editable s) {
			try {
				charToMov = s
						.toString()
						.substring(macTv.getSelectionEnd() - 1,
								macTv.getSelectionEnd());

				Log.v(TAG, "chars to move: " + charToMov);
				removeTextWatcher();
				// remove recent entered char
				s.delete(macTv.getSelectionEnd() - 1, macTv.getSelectionEnd());
				macTv.setSelection(recipientEndCursorPos);
				macTv.getText().insert(recipientEndCursorPos, charToMov);
				addTextWatcher();
			} catch (Exception e) {
				Log.e(TAG,"afterTextChanged", e);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// count is the number of inserted characters, so 0 means a pure deletion; a
			// replacement that inserts text takes this branch.
			if (count != 0) {
				Log.d(TAG, "RecipientBoxTextWatcher - afterTextChanged");
				RecipientSpan[] spans = getAllSpans();
				// Typing while a chip is highlighted cancels the highlight: the character is moved
				// to the end and the box is rebuilt in the unselected style. Only the first
				// selected span is handled.
				for (RecipientSpan span : spans) {
					if (span.isSelected()) {
						span.setSelected(false);
						handleCursorPosition(s);
						handleEnteredText(s);
						break;
					}
				}

				try {
					if (isEnterOrSpecialCharPressed && !isLimitReached()) {
						selectRecipientAtPosition(0);
						return;
					}
				} catch (Exception e) {
					Log.e(TAG,"afterTextChanged", e);
				}
				handleCursorPosition(s);
				// Once the limit is reached, the box is re-rendered so the hint switches to the
				// limit text.
				handleLimitReached();

			} else {
				// it's delete
				if (!macTv.isPopupShowing()) {
					moveCursorToEnd();
				}
				if (!AccessibilityUtils.isAccessibilityActivated()) {
					removeRecipient();
				} else if (!removeRecipient() || text.length() == 1) {

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							AccessibilityUtils
									.sendAccessibilityEvent(text
											+ " "
											+ context
													.getString(R.string.Deleted),
											macTv);
						}
					}, 100);

				}

			}
		};

		private void handleLimitReached() {
			if (isLimitReached()) {
				removeTextWatcher();
				clearRbContentBuilder();
				RecipientSpan[] spans = getAllSpans();
				rebuildRecipients(rbContentBuilder, spans);
				setText(rbContentBuilder);
				addTextWatcher();
			}

		}

		private void handleCursorPosition(Editable s) {
			if (isCursorNotAtEnd()) {
				moveCursorAndText(s);
			}

		}

		/**
		 * Keeps only the typed fragment after the last comma, rebuilds the chips, then puts the
		 * fragment back only when it is consistent: no chips and no comma, or chips and a comma.
		 * "Ann ,j" gives one comma and one chip, so "j" is put back. For "Ann ," split drops the
		 * empty tail, leaving no comma, so "Ann " is not reinserted.
		 */
		private void handleEnteredText(Editable s) {
			removeTextWatcher();
			String text = s.toString();
			text = removeAddAnotherSpan(text);
			// split drops trailing empty strings, so a text ending in a comma counts one comma
			// fewer.
			int commaCount = text.split(",").length - 1;
			String[] tokens = text.split(",");
			String enteredText = tokens[tokens.length - 1];
			clearRbContentBuilder();
			RecipientSpan[] spans = getAllSpans();
			rebuildRecipients(rbContentBuilder, spans);
			setText(rbContentBuilder);
			if ((spans.length == 0 && commaCount == 0)
					|| (spans.length > 0 && commaCount > 0)) {
				removeTextWatcher();
				macTv.getText().insert(recipientEndCursorPos, enteredText);
				addTextWatcher();
			}
		}
	}

	public String getRecipientContactLookups() {

		// Reads the spans from rbContentBuilder, not from the field. Each raw number, split on "
		// ,", is converted to E.164 and paired with the contact's lookup key, and the pairs are
		// joined with ", ".
		RecipientSpan spans[] = getRecipientsSpans(rbContentBuilder);
		StringBuilder lookups_phones = new StringBuilder();

		for (int i = 0; i < spans.length; i++) {
			Contact nextContact = spans[i].getContact();
			String[] rawNumbers = spans[i].getRawNumber().split(" ,");
			for (String rawNumber : rawNumbers) {
				if (lookups_phones.length() > 0) {
					lookups_phones.append(", ");
				}

				if (nextContact != null) {
					lookups_phones.append(IUMessage
							.createPhoneLookupsPair(
									ContactUtils.convertNumberToE164(rawNumber),
									nextContact.lookupKey));
				}

			}
		}

		return lookups_phones.toString();
	}

	private RecipientSpan[] getRecipientsSpans(Spanned str) {
		RecipientSpan[] result = str.getSpans(0, str.length(),
				RecipientSpan.class);
		return result;

	}

	public String getMainRecipientListText() {
		// Raw field text, including the chip names, the comma and the trailing hint.
		return macTv.getText().toString();
	}

	public int getState() {
		return mState;
	}

	/**
	 * Closing and reopening re-anchors the popup to the field's current position. clickSpan opens
	 * it again only when mIsPopupVisible is false, which the dismiss listener set in
	 * showMultiChanelPopup takes care of. A span left with no numbers is not reopened.
	 */
	public void reopenPopupIfNeed() {
		if (mIsPopupVisible && null != multiChannelPopup) {
			multiChannelPopup.dismiss();
			if (selectedSpan.getNumbers().size() != 0) {
				try {
					clickSpan(selectedSpan);
				} catch (Exception e) {
					Log.e(TAG, e);
				}
			}
		}
	}

	/**
	 * The popup is dismissed first. Unregistering can throw when the receiver was never registered
	 * or already removed itself on dismiss; that is logged. setText re-adds the watcher, so
	 * removeTextWatcher must come after it. Once rbContentBuilder is null, methods that fill it
	 * must not run again.
	 */
	public void onDestroy() {
		if (null != multiChannelPopup && multiChannelPopup.isShowing()) {
			multiChannelPopup.dismiss();
			mIsPopupVisible = false;
			multiChannelPopup = null;
		}

		try {
			context.unregisterReceiver(multiBroadcastReceiver);
		} catch (Exception e) {
			Log.e(TAG,
					"multiBroadcastReceiver not registered yet", e);
		}

		// empty current recipient box
		setText(new SpannableStringBuilder());
		outOfFocusTv.setText("");

		removeTextWatcher();

		macTv.setTokenizer(null);

		macTv.setOnFocusChangeListener(null);
		macTv.setOnItemClickListener(null);
		macTv.setOnClickListener(null);
		macTv.setOnKeyListener(null);
		macTv.setOnTouchListener(null);

		outOfFocusTv.setOnFocusChangeListener(null);
		outOfFocusTv.setOnSizeKnownListener(null);
		outOfFocusTv.setOnClickListener(null);

		rbContentBuilder = null;

		if (null != adapter) {
			adapter.changeCursor(null);
			adapter = null;
		}
	}

	public void hideSoftKB() {
		Log.i(TAG, "hideSoftKB");
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(macTv.getWindowToken(), 0);
	}

	public void showSoftKB() {
		Log.i(TAG, "showSoftKB");
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// In landscape the keyboard is forced visible before showSoftInput is called.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

		imm.showSoftInput(macTv, 0);
	}

}
