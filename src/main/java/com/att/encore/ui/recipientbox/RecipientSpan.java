/*
 * Models one entry in the recipient box: a contact, the numbers or addresses grouped under it, and
 * the text shown for it. Numbers are kept twice, as a comma-joined raw string and as a list of
 * undecorated numbers. The list size is the group count that drives the " (n)" suffix.
 * getDisplayedString builds the name through RecipientBoxTextUtilities and truncates it to a width
 * measured from a view in the owning activity. Mutators clear mAdjustedDisplayName, the last built
 * text.
 */
package com.att.encore.ui.recipientbox;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.Contact;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.Utils;

import java.util.ArrayList;

public class RecipientSpan {

	public static final String NUMBERS_DELIMITER = ",";
	public static final String RAW_NUMBER_DELIMITER = " ,";
	private Contact mContact;
	private String mRawNumber;
	private ArrayList<String> numbers;
	private boolean isSelected;
	private Drawable mDefaultBackground, mSelectedBackground;
	private int mDefaultColor, mSelectedColor;
	CharSequence mAdjustedDisplayName;
	private int maxWidth = 200;
	private static final String DOTS = "...";

	/**
	 * Position of this entry in the edited text; -1 until a caller assigns it.
	 */
	public int spanStartPos = -1;
	public int spanEndPos = -1;
	Context cont;
	/**
	 * Held per instance; each span keeps the view found in its own activity.
	 */
	private View mView = null;
	private String displayName;

	/**
	 * The context must be an Activity, since it is cast to look up the view with the id passed as
	 * view, and that view sets the width limit. mRawNumber is set before addNumber runs, so the
	 * first number is not appended a second time but still enters the list.
	 */
	public RecipientSpan(Context context, Contact contact, String rawNumber,
			int view) {
		cont  = context;
		mContact = contact;
		mRawNumber = rawNumber;
		numbers = new ArrayList<String>();
		addNumber(rawNumber);
		mDefaultBackground = context.getResources().getDrawable(
				R.drawable.add_contact_focus);
		mSelectedBackground = context.getResources().getDrawable(
				R.drawable.add_contact_selected);
		mDefaultColor = context.getResources().getColor(
				R.color.recipient_box_add_contact_focus);
		mSelectedColor = context.getResources().getColor(
				R.color.recipient_box_add_contact_selected);
		setmView(((Activity) context).findViewById(view));
		setMaxWidth();
		mAdjustedDisplayName = null;
	}

	public void setMaxWidth() {
		if(getmView() != null)
		maxWidth = (int) Utils.convertPxToDp(getmView().getWidth()
				- getmView().getPaddingLeft() - getmView().getPaddingRight()
				- 40, cont);
		// A negative result falls back to 1000, and a one-shot layout listener recomputes the
		// width later and then removes itself. On API 21 and up in landscape the value is halved
		// on both paths, so the fallback becomes 500.
		if (maxWidth < 0) {
			// view not laid out yet, recompute after layout
			maxWidth = 1000;
			getmView().getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							getmView().getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							maxWidth = (int) Utils
									.convertPxToDp(
											getmView().getWidth()
													- getmView()
															.getPaddingLeft()
													- getmView()
															.getPaddingRight()
													- 40, cont);
							if(Build.VERSION.SDK_INT >= 21 && cont.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							maxWidth /= 2;
						}
					});
		}
		if(Build.VERSION.SDK_INT >= 21 && cont.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		maxWidth /= 2;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
		mAdjustedDisplayName = null;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public Contact getContact() {
		return mContact;
	}

	public String getRawNumber() {
		return mRawNumber;
	}

	public ArrayList<String> getNumbers() {
		return numbers;
	}

	public void set(Contact contact, String rawNumber) {
		mContact = contact;
		mRawNumber = rawNumber;
		// With a single number, the contact's own phoneNumber is overwritten with the new raw
		// number; a grouped entry leaves the contact unchanged.
		if (getCount() == 1) {
			mContact.phoneNumber = rawNumber;
		}
		mAdjustedDisplayName = null;
	}

	public void addNumber(String rawNumber) {
		if (TextUtils.isEmpty(mRawNumber))
		{
			mRawNumber = rawNumber;
		} else {
				// The check is substring containment, so if "5551234" is already held, "1234" is
				// not appended to the raw string, though its undecorated form may still join the
				// list.
				if (!mRawNumber.contains(rawNumber))
				mRawNumber += NUMBERS_DELIMITER + rawNumber;
		}
		if (!numbers.contains(ContactUtils.getUndecoratedPhoneNumber(rawNumber))) {
			numbers.add(ContactUtils.getUndecoratedPhoneNumber(rawNumber));
		}
		mAdjustedDisplayName = null;
	}

	public void removeNumber(String number) {
		// Only the list changes; the raw string keeps the number.
		if (numbers.contains(number))
			numbers.remove(number);
	}
	
	public void resetNumber()//clear all numbers from this grouped cell
	{
		// numbers is left as is. Because getCount treats only a null raw string as empty, the
		// count does not drop to zero here.
		mRawNumber = "";
	}

	public CharSequence getDisplayedString(Paint paint) {
		String suffix = "";

		int count = getCount();
		boolean appendPhoneType = false;

		if (count > 1)
		{
			suffix = " (" + count + ") ";
		}

		if (count > 1)
			appendPhoneType = false;
		else
			appendPhoneType = true;
		
		SpannableStringBuilder t = new SpannableStringBuilder();

		t.append(RecipientBoxTextUtilities.getContactName(mContact, appendPhoneType, 0,
				new ArrayList<String>()));
		// displayName keeps the full name before truncation.
		displayName = t.toString();
		// breakText counts how many leading characters fit within maxWidth. Example: for a
		// 20-character name where 12 fit, 9 characters are kept plus the three dots, 12 in all.
		// The count suffix is added afterwards and is not measured.
		int maxsize = paint.breakText(t, 0, t.length(), true, maxWidth,
				null);

		// truncate with dots if the name does not fit
		if (maxsize < t.length()) {
			maxsize = (maxsize - DOTS.length()) > 0 ? (maxsize - DOTS.length())
					: 0;
			t = new SpannableStringBuilder(t.subSequence(0, maxsize));
			t.append(DOTS);
		}

		t.append(suffix);
		Log.v("RecipientSpan", "getDisplayedString - " + t);
		mAdjustedDisplayName = t;

		return mAdjustedDisplayName;

	}

	public int getCount() {

		return mRawNumber == null ? 0 : numbers.size();
	}

	@Override
	public String toString() {
		return "RecipientSpan [mContact=" + mContact + ", mRawNumber="
				+ mRawNumber + ", numbers=" + numbers + ", isSelected="
				+ isSelected + ", mDefaultBackground=" + mDefaultBackground
				+ ", mSelectedBackground=" + mSelectedBackground
				+ ", mDefaultColor=" + mDefaultColor + ", mSelectedColor="
				+ mSelectedColor + ", mAdjustedDisplayName="
				+ mAdjustedDisplayName + ", maxWidth=" + maxWidth
				+ ", spanStartPos=" + spanStartPos + ", spanEndPos="
				+ spanEndPos + ", cont=" + cont + ", displayName="
				+ displayName + "]";
	}


	public void setContact(Contact contact2) {
		mContact = contact2;
	}

	private void setmView(View mView) {
		this.mView = mView;
	}

	private View getmView() {
		return mView;
	}

	public String getDisplayName() {
		return displayName;
	}
}
