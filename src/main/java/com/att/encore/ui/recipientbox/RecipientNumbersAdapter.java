package com.att.encore.ui.recipientbox;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.Utils;

/**
 * Adapter listing the phone numbers and e-mail addresses of a single contact
 * for the recipient box.
 */
public class RecipientNumbersAdapter extends ResourceCursorAdapter {
	private final Context mContext;
	private final ContentResolver mContentResolver;

	final public static String ANNOTATION_CONTACT_ID = "contact_id";
	final public static String ANNOTATION_CONTACT_LOOKUP = "contact_lookup";

	/**
	 * These indexes match positions in PROJECTION_PHONE, where index 0 is _ID. Reordering the
	 * projection means updating them.
	 */
	public static final int CONTACT_ID_INDEX = 1;
	public static final int TYPE_INDEX = 2;
	public static final int NUMBER_INDEX = 3;
	public static final int LABEL_INDEX = 4;
	public static final int NAME_INDEX = 5;
	public static final int MAX_INDEX = NAME_INDEX;
	public static final int CONTACT_LOOKUP_INDEX = 6;
	
	private final static String[] PROJECTION_PHONE = {
			Phone._ID,
			Phone.CONTACT_ID,
			Phone.TYPE,
			Phone.NUMBER,
			Phone.LABEL,
			Phone.DISPLAY_NAME,
			Phone.LOOKUP_KEY
	};

	/**
	 * Most contacted numbers come first, then rows are ordered by display name, then by phone
	 * type.
	 */
	private static final String SORT_ORDER = Phone.TIMES_CONTACTED + " DESC," + "display_name" + "," + Phone.TYPE;

	private long mContactId;
	private String mRawNumber;

	public RecipientNumbersAdapter(Context context) {
		// Starts with no cursor; rows appear once runQueryOnBackgroundThread returns one.
		super(context, R.layout.recipient_number_item, null);

		mContext = context;
		mContentResolver = context.getContentResolver();
	}

	/**
	 * Sets the contact whose numbers are listed and the currently selected raw number.
	 */
	public void setContact(long contactId, String rawNumber) {
		mContactId = contactId;
		mRawNumber = rawNumber;
		
		// Dropping the cursor closes it and empties the list, so no rows from the previous contact
		// are shown until the next query.
		changeCursor(null);

	}

	/**
	 * @return the trimmed number of the row, annotated with the contact's lookup key if available
	 */
	@Override
	final public CharSequence convertToString(final Cursor cursor)
	{
		// The number is read by column name, but the lookup key is read by fixed index 6. The
		// cursor must therefore have the lookup key in column 6.
		final String rawNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		final SpannableString rawNumberSpanable = new SpannableString(rawNumber.trim());
		final int len = rawNumberSpanable.length();
		
		final String clookup = cursor.getString(CONTACT_LOOKUP_INDEX);

		if (!TextUtils.isEmpty(clookup))
		{
			// The annotation covers the whole trimmed number and is added only when a lookup key
			// exists.
			rawNumberSpanable.setSpan(new Annotation(ANNOTATION_CONTACT_LOOKUP, clookup), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return rawNumberSpanable;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		final TextView typeTV = (TextView) view.findViewById(R.id.type);
		final TextView numberTV = (TextView) view.findViewById(R.id.number);
		final ImageView checkedView = (ImageView) view.findViewById(R.id.selectedCheck);
		
		String numberStr = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		// Taken from the stored value before numberStr is reformatted below, so the selection
		// check never sees display formatting.
		final String rawNumber = ContactUtils.getUndecoratedPhoneNumber(numberStr);
		int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
		String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));

		final CharSequence typeStr;

		// E-mail rows get the fixed label "Email" and are shown unformatted; only phone numbers
		// are formatted.
		if (!ContactUtils.isEmail(numberStr))
		{

			// These two types show the row's own label. Others get the platform label for the
			// type, with "Label" as the fallback text for custom types.
			if (type == Phone.TYPE_CUSTOM || type == 19)
			{
				typeStr = label;
			}
			else
			{
				typeStr = Phone.getTypeLabel(mContext.getResources(), type, "Label");
			}

			numberStr = Utils.formatPhoneNumberToString(numberStr);
		}
		else
		{
			typeStr = "Email";

		}

		typeTV.setText(typeStr);//data2 or data3
		numberTV.setText(numberStr);//data1

		
		// mRawNumber from setContact must be in the same undecorated form, or no row is ever shown
		// as checked.
		if (rawNumber.equals(mRawNumber))
		{
			checkedView.setVisibility(View.VISIBLE);
			// Both branches set the check icon and both typefaces, so a recycled row never keeps
			// the previous row's look.
			typeTV.setTypeface(FontUtils.getCVTypeface(2, mContext));
			numberTV.setTypeface(FontUtils.getCVTypeface(2, mContext));

		}
		else
		{
			checkedView.setVisibility(View.GONE);
			typeTV.setTypeface(FontUtils.getCVTypeface(1, mContext));
			numberTV.setTypeface(FontUtils.getCVTypeface(1, mContext));
		}

	}
	/*
	 * Runs on a worker thread and performs the query in response to
	 * {@link AutoCompleteTextView#performFiltering(CharSequence)}.
	 * 
	 * @param constraint User input constraint
	 * @return Cursor
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// The rows depend only on mContactId, so every constraint text gives the same cursor.
		Cursor c = ContactUtils.getContactPhonesAndEmails(mContext, mContactId);
		
		return c;
	}

	/** Returns the recipient string of the row at the given position,
	 * or null if there is no such row
	 */
	public SpannableString getRecipientString(int position)
	{
		Cursor c = (Cursor) getItem(position);
		// getItem returns the cursor moved to that position, or null if there is no such row.
		return c  == null ? null : (SpannableString) convertToString(c);
	}
}
