/*
 * A list adapter that shows a contact's phone numbers and email addresses as checkable rows and
 * tracks which ones are selected. The constructor copies the caller's current numbers and picks
 * the row layout and font codes by whether the context's class is exactly ContactsPicker. It then
 * reads the given cursor, or one queried by contact id, into mInfoList, marking rows that match a
 * current number; if no rows are read, it falls back to a single "Custom" row built from the first
 * current number. Row clicks go through handleSelection, which toggles a row, keeps a running
 * count and refuses new selections once the count reaches ten. Callers then read getSelection,
 * getSelectedCount, getNumberCount and isRedAlert.
 */
package com.att.ui.adapters;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.NumberSelectionInfo;
import com.att.ui.screen.ContactsPicker;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.Utils;

import java.util.ArrayList;

public class NumbersAdapter extends BaseAdapter {
    private Context mContext = null;
    private LayoutInflater layoutInflater = null;

    /**
     * Private copy of the caller's numbers; every cursor row is compared against these to decide
     * its initial selection.
     */
    private String[] mCurrentNumbers = null;
    private long mContactId = 0;
    /**
     * Rows shown by the list; it stays null when the cursor gives no rows and there is no current
     * number, so getCount is 0.
     */
    private NumberSelectionInfo[] mInfoList = null;
    /**
     * Starts at the caller's currentNumbersCount, not at the number of matched rows, and only
     * handleSelection changes it afterwards.
     */
    private int mNumberCount = 0;
    /**
     * Holds the same NumberSelectionInfo objects as mInfoList, so selection flags set through one
     * are seen through the other.
     */
    private ArrayList<NumberSelectionInfo> unSortedList = new ArrayList<NumberSelectionInfo>();

    private int rowLayoutResourceId;
    private static final int TYPE_PHONE = 0;
    private static final int TYPE_EMAIL = 1;

    private int mLayoutMode;
    private static final int DIALOG_MODE = 0;
    private static final int POPUP_MODE = 1;

    /**
     * Numeric codes passed to FontUtils.getCVTypeface for regular and selected rows; the
     * constructor sets them by layout mode.
     */
    private int mNumRegFont;
    private int mTypeRegFont;
    private int mNumSelectedFont;
    private int mTypeSelectedFont;

    /**
     * Set when a selection is refused at the limit; a successful selection clears it, and a
     * deselection leaves it unchanged.
     */
    private boolean mIsRedAlert = false;
    private static final int MAX_NUMBER_LIMIT = 10;
    /**
     * Text colours read once from resources; the touch listener swaps between them.
     */
    private int origColor;
    private int pressColor;

    /**
     * Delegates with no dialog, ReadOnly false and videoAvail -1.
     */
    public NumbersAdapter(Context mContext, Cursor numCursor, long contactId, String[] currentNumbers, int currentNumbersCount) {
        this(null, mContext, numCursor, contactId, currentNumbers, currentNumbersCount, false, -1);
    }

    /**
     * The parent dialog must be non-null because its context is read before delegating.
     */
    public NumbersAdapter(Dialog parent, Cursor numCursor, long contactId, String[] currentNumbers, int currentNumbersCount, boolean ReadOnly, int videoAvail) {
        this(parent, parent.getContext(), numCursor, contactId, currentNumbers, currentNumbersCount, ReadOnly, videoAvail);
    }

    public NumbersAdapter(Dialog parent, Context mContext, Cursor numCursor, long contactId, String[] currentNumbers, int currentNumbersCount, boolean ReadOnly, int videoAvail) {
        super();

        this.mContext = mContext;
        this.mContactId = contactId;
        // The array is cloned so later changes to the caller's array do not affect matching.
        if (currentNumbers != null) {
        	this.mCurrentNumbers = currentNumbers.clone();
        } else {
        	this.mCurrentNumbers = null;
        }
        this.mNumberCount = currentNumbersCount;

        // This is an exact class match, so a subclass of ContactsPicker gets popup mode and the
        // popup row layout.
        if (this.mContext.getClass().equals(ContactsPicker.class)) {
            this.rowLayoutResourceId = R.layout.number_selector_row;
            this.mLayoutMode = DIALOG_MODE;
            this.mNumRegFont = 2;
            this.mNumSelectedFont = 2;
            this.mTypeSelectedFont = 4;
            this.mTypeRegFont = 4;
        }
        else {
            this.rowLayoutResourceId = R.layout.number_selector_popup_row;
            this.mLayoutMode = POPUP_MODE;
            this.mNumRegFont = 3;
            this.mNumSelectedFont = 4;
            this.mTypeSelectedFont = 4;
            this.mTypeRegFont = 3;
        }
        this.layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        origColor = mContext.getResources().getColor(R.color.contactpicker_text_color);
        pressColor = mContext.getResources().getColor(R.color.pressed_text_color);
        // populateNumbersArray closes the cursor it reads, including a cursor supplied by the
        // caller.
        this.mInfoList = populateNumbersArray(numCursor);
        
        if (mInfoList == null) {
        	setUnknownContact();
        }
    }

    /**
     * Does nothing when there are no current numbers, which leaves mInfoList null and the list
     * empty.
     */
    private void setUnknownContact() {
        if (mCurrentNumbers != null && mCurrentNumbers.length > 0) {
            NumberSelectionInfo tempInfo = new NumberSelectionInfo();
            tempInfo.label = "Custom";
            tempInfo.number = mCurrentNumbers[0];
            tempInfo.isSelected = true;
            this.mInfoList = new NumberSelectionInfo[1];
            this.mInfoList[0] = tempInfo;
            this.unSortedList = new ArrayList<NumberSelectionInfo>();
            this.unSortedList.add(this.mInfoList[0]);
        }
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return (this.mInfoList != null ? this.mInfoList.length : 0);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Returns null for every position; selection data is read through getSelection instead.
        return null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no rows getCount is 0, so this path only guards direct calls.
        if (this.mInfoList == null) {
            return null;
        }

        View rowview = null;
        // Reuses a recycled row when one is offered; every field below is reset, so stale state
        // from another position does not remain.
        if (convertView == null) {
            rowview = this.layoutInflater.inflate(this.rowLayoutResourceId, parent, false);
        }
        else {
            rowview = convertView;
        }

        CharSequence type = "";
        String number = "";
        
        TextView tvType = (TextView) rowview.findViewById(R.id.contactPhoneNumberType);
        int addrType = this.mInfoList[position].numberType;
        
        // Custom and assistant entries show their stored label, which populateNumbersArray fills
        // with "Custom" or "Assistant" when empty; other phone types use the type string.
        if (this.mInfoList[position].addressType == TYPE_PHONE) {
        	if ((addrType == CommonDataKinds.Phone.TYPE_CUSTOM || addrType == CommonDataKinds.Phone.TYPE_ASSISTANT)) {
        		type = (CharSequence) this.mInfoList[position].label;
        	} else {
        		type = (CharSequence) ContactUtils.getPhoneTypeString(addrType);
        	}
            // Phone numbers are formatted for display, while email addresses are shown as stored.
            number = Utils.formatPhoneNumberToString(this.mInfoList[position].number);
        }

        else {
        	// Email rows are tested against the same Phone type constants; any other type shows
        	// the email type string with " Email" appended.
        	if ((addrType == CommonDataKinds.Phone.TYPE_CUSTOM || addrType == CommonDataKinds.Phone.TYPE_ASSISTANT)) {
        		type = this.mInfoList[position].label;
        	} else {
        		type = ContactUtils.getEmailTypeString(addrType);
        		type = type + " Email";
        	}
            number = this.mInfoList[position].number;
        }

        tvType.setText(type);
        TextView tvNumber = (TextView) rowview.findViewById(R.id.contactPhoneNumber);
        tvNumber.setText(number);
        
        ImageView check = (ImageView) rowview.findViewById(R.id.numberselectedcheck);
        ImageView uncheck = (ImageView) rowview.findViewById(R.id.numberselecteduncheck);
        // These defaults make selected rows show the check in both modes; only DIALOG_MODE also
        // changes the row background.
        check.setVisibility(View.VISIBLE);
        uncheck.setVisibility(View.INVISIBLE);
        if (this.mInfoList[position].isSelected) {
            tvType.setTypeface(FontUtils.getCVTypeface(this.mTypeSelectedFont, this.mContext));
            tvNumber.setTypeface(FontUtils.getCVTypeface(this.mNumSelectedFont, this.mContext));
            if (this.mLayoutMode == DIALOG_MODE) {
            	check.setVisibility(View.VISIBLE);
            	uncheck.setVisibility(View.INVISIBLE);
            	rowview.setBackgroundResource(R.drawable.contactpicker_selected_item_background);
            }
            
        }
        else {
        	check.setVisibility(View.INVISIBLE);
        	uncheck.setVisibility(View.VISIBLE);
        	tvNumber.setTypeface(FontUtils.getCVTypeface(this.mNumRegFont, this.mContext));
            tvType.setTypeface(FontUtils.getCVTypeface(this.mTypeRegFont, this.mContext));
            if (this.mLayoutMode == DIALOG_MODE) {
                rowview.setBackgroundResource(R.drawable.contactpicker_item_background);
            }
        }

        // The position is stored in the tag because recycled views move between positions; the
        // click listener reads it back instead of capturing it.
        rowview.setTag(Integer.valueOf(position));
        // A new listener is attached on every bind, replacing the one from the row's previous
        // position.
        rowview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NumbersAdapter context = NumbersAdapter.this;
                int position = (Integer) v.getTag();
                context.handleSelection(position);
            }
        });

        //handle touch listener event here
       	rowview.setOnTouchListener(new View.OnTouchListener(){
       		// Returns false so the event still reaches the click listener; DOWN sets the pressed
       		// colour, and UP or CANCEL restores it.
       		@Override
       		public boolean onTouch(View v, MotionEvent event){
       			TextView tvNumber = (TextView) v.findViewById(R.id.contactPhoneNumber);
       			TextView tvType = (TextView) v.findViewById(R.id.contactPhoneNumberType);
       			
       			switch(event.getAction()){
       			case MotionEvent.ACTION_DOWN:
       				tvNumber.setTextColor(pressColor);
       				tvType.setTextColor(pressColor);
       				break;
       			case MotionEvent.ACTION_CANCEL:
       			case MotionEvent.ACTION_UP:
       				tvNumber.setTextColor(origColor);
       				tvType.setTextColor(origColor);
       				break;
       			}
       			return false;
       		}
       		
       	});

        rowview.setFocusable(true);

        return rowview;
    }

    /**
     * Update the number array.
     * @param numCursor -
     */
    private NumberSelectionInfo[] populateNumbersArray(Cursor numCursor) {
        NumberSelectionInfo[] infoList = null;
        ArrayList<NumberSelectionInfo> tempList = null;
        NumberSelectionInfo tempInfo = null;
        boolean hasDefault = false;
        // When no cursor is given, the contact's phones and emails are queried by id.
        if (numCursor == null) {
            numCursor = ContactUtils.getContactPhonesAndEmails(this.mContext, this.mContactId);
        }
        if (numCursor != null) {
            try {
                // An empty cursor leaves infoList null, which makes the constructor fall back to
                // setUnknownContact.
                if (numCursor.moveToFirst()) {

                    tempList = new ArrayList<NumberSelectionInfo>();
                    do {
                        tempInfo = new NumberSelectionInfo();
                        tempInfo.contactId = this.mContactId;

                        int columnIndex = 0;
                        // Both phone and email rows are read through the Phone column names.
                        columnIndex = numCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                        String tempNumber = numCursor.getString(columnIndex);

                        columnIndex = numCursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
                        tempInfo.numberType = numCursor.getInt(columnIndex);

                        columnIndex = numCursor.getColumnIndex(CommonDataKinds.Phone.LABEL);
                        tempInfo.label = numCursor.getString(columnIndex);
                        if (tempInfo.numberType == CommonDataKinds.Phone.TYPE_ASSISTANT && TextUtils.isEmpty(tempInfo.label)) {
                        	tempInfo.label = "Assistant";
                        } else if (tempInfo.numberType == CommonDataKinds.Phone.TYPE_CUSTOM && TextUtils.isEmpty(tempInfo.label)) {
                        	tempInfo.label = "Custom";
                        }

                        columnIndex = numCursor.getColumnIndex(CommonDataKinds.Phone.MIMETYPE);
                        // Rows whose MIME type is the phone item type become phone entries with an
                        // undecorated number; all others are kept as email entries with the raw
                        // value.
                        if (numCursor.getString(columnIndex).equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            tempInfo.addressType = TYPE_PHONE;
                            tempInfo.number = ContactUtils.getUndecoratedPhoneNumber(tempNumber);
                        }
                        else {
                            tempInfo.addressType = TYPE_EMAIL;
                            tempInfo.number = tempNumber;
                        }

                        //is this number in the list of current numbers?
                        for (int i = 0; this.mCurrentNumbers != null && i < this.mCurrentNumbers.length; i++) {
                            if (ContactUtils.convertNumberToE164(tempInfo.number)
                                    .equals(ContactUtils.convertNumberToE164(this.mCurrentNumbers[i]))) {
                                tempInfo.isSelected = true;
                                hasDefault = true;
                            }
                        }

                        // Duplicates are dropped according to NumberSelectionInfo.equals, because
                        // ArrayList.contains relies on it.
                        if (!tempList.contains(tempInfo)) {
                            tempList.add(tempInfo);
                        }
                            
                    } while(numCursor.moveToNext());

                    // The last-ten-digit fallback runs only when no exact E.164 match was found.
                    if(!hasDefault){
                    	setDefultIgnoreCountryCode(tempList);
                    }
                    this.unSortedList = new ArrayList<NumberSelectionInfo>(tempList);
                    //prepare the selected array.
                    infoList = tempList.toArray(new NumberSelectionInfo[tempList.size()]);
                }
            } finally {
                numCursor.close();
            }
        }
        
        return infoList;
    }

    /**
     * For example, "1-555-010-0199" becomes "15550100199", which is trimmed to "5550100199" and
     * then matches the current number "+15550100199". Values of ten characters or fewer are kept
     * whole and match any current number ending with them. This also applies to email rows, and it
     * never updates mNumberCount.
     */
    private void setDefultIgnoreCountryCode(ArrayList<NumberSelectionInfo> tempList){
    	// select entries whose last 10 digits match a current number
    	for (NumberSelectionInfo info : tempList){
    		for (int i = 0; this.mCurrentNumbers != null && i < this.mCurrentNumbers.length; i++) {
    			String normalizeNumber = info.number.replace("-","");
    			if(normalizeNumber.length()>10){
    				normalizeNumber = normalizeNumber.substring(normalizeNumber.length()-10, normalizeNumber.length());
    			}
    			if(this.mCurrentNumbers[i].endsWith(normalizeNumber)){
    				info.isSelected = true;
    			}
    		}
    	}
    }
    
    /**
     * When a single item is selected or de-selected within the list.
     * Update the info, that is mInfoList and restrict count to 10 max.
     * @param position -
     */
    private void handleSelection(int position) {

    	// With the count at 10, tapping an unselected row changes nothing but sets the red-alert
    	// flag; tapping a selected row drops the count to 9.
    	if (this.mInfoList != null) {
    		if (this.mInfoList[position].isSelected) {
    			this.mInfoList[position].isSelected = false;
    			this.mNumberCount -= 1;
    		}
    		else {
    			if(!isLimitReached()) {
    				this.mInfoList[position].isSelected = true;
    				this.mNumberCount += 1;
    				mIsRedAlert = false;
    			}
    		}
    	}
    	// The list is refreshed even when nothing changed, so the check marks always match the
    	// flags.
    	notifyDataSetChanged();
    }
    
    /**
     * Checks if max limit is 10 numbers.
     * Sets the isRedAlert flag if limit is reached.
     * @return boolean, true if limit is reached, else false
     */
    private boolean isLimitReached() {
        // The flag is reset on each check, so it reflects only the latest attempt.
        mIsRedAlert = false;
        boolean result = false;
        // Uses >=, so a caller starting count above the limit also blocks every new selection
        // until enough rows are deselected.
        if(this.mNumberCount >= MAX_NUMBER_LIMIT) {
        	mIsRedAlert = true;
        	result = true;
        }
        return result;
    }
    
    public int getNumberCount() {
        return this.mNumberCount;
    }
    
    /**
     * Get the current selection result.
     * @return -
     */
    public NumberSelectionInfo[] getSelection() {
        // The array copy is shallow, so the elements are the same objects the adapter keeps
        // toggling.
        return (this.mInfoList != null ? this.mInfoList.clone() : null);
    }

    /**
     * This counts the flags directly, so it can differ from getNumberCount, which starts from the
     * caller's value and ignores the fallback matches.
     */
    public int getSelectedCount() {
        int count = 0;
        if (this.mInfoList == null) {
            count = 0;
        }
        else {
            for (int i = 0; i < this.mInfoList.length; i++) {
                if (this.mInfoList[i].isSelected) {
                    count += 1;
                }
            }
        }

        return count;
    }
    
    public boolean isRedAlert(){
    	return mIsRedAlert;
    }
    
    /**
     * Rebuilds mInfoList in the cursor's original order with the same objects, keeping their
     * selection flags; it does not call notifyDataSetChanged.
     */
    public void changeList() {
        this.mInfoList = this.unSortedList.toArray(
            new NumberSelectionInfo[this.unSortedList.size()]);
    }
}
