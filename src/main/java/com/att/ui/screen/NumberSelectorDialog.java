/*
 * Dialog that lets the user pick among one contact's phones and emails, read from a cursor. The
 * constructor parses the comma-separated current numbers, or falls back to the contact's default
 * number when none are given. onCreate builds the content, reads the cursor to set the title and
 * the adapter, and closes the cursor in a finally block. A data-set observer enforces a ten-number
 * limit by flashing a max-selected title for two seconds, and otherwise refreshes the title with
 * the selected count. The Done button hands the adapter's selection to ChooseNumberListener and
 * dismisses.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.adapters.NumbersAdapter;
import com.att.ui.data.Contact;
import com.att.ui.data.NumberSelectionInfo;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.FontUtils;

public class NumberSelectorDialog extends Dialog {

	private static final String TAG = "NumberSelectorDialog";
	
	private ListView mListView;
	private NumbersAdapter mNumbersAdapter;
	private Context context = null;
	private ChooseNumberListener mChooseNumListener;
	private String[] mCurrentNumbers = null;
	/**
	 * Passed to the adapter; incremented when a default number is loaded.
	 */
	private int mCurrentNumberCount = 0;
	private CharSequence mDisplayName = "";
	private Handler mHandler = new Handler();
	private TextView mTvTitle;
	private long mContactId;
	private static final int MAX_NUMBER_LIMIT = 10;
	/**
	 * True while the limit message is showing, so repeated limit hits post no further restore
	 * runnables.
	 */
	private boolean mTitlePulsed;
	
	public interface ChooseNumberListener {
		void choose(NumberSelectionInfo[] numberList);
	}
	
	public NumberSelectorDialog(Context context, ChooseNumberListener listener, long contactId, String currentNumbers
			,int currentNumberCount){
			// Delegates with isVideo false and contactVideoType -1.
			this(context, listener, contactId, currentNumbers, currentNumberCount, false, -1);
	}
	
	public NumberSelectorDialog(Context context, ChooseNumberListener listener, long contactId, String currentNumbers
			,int currentNumberCount,boolean isVideo,int contactVideoType){
		super(context, R.style.Encore_Theme_Dialog);
		Log.i(TAG, "Constructor");
		this.context = context;

		mContactId = contactId;
		mChooseNumListener = listener;
		mCurrentNumberCount = currentNumberCount;

		setCurNumbers(currentNumbers);

	}


	/**
	 * A null or empty string falls back to the contact's default number lookup.
	 */
	private void setCurNumbers(String currentNumbers) {
		// check to see if there are any default numbers for record name

		if (TextUtils.isEmpty(currentNumbers)) {
			initCurNumbers();			
		} else {
			initCurNumbers(currentNumbers);
		}
	}


	private void initCurNumbers(String numbers) {
		mCurrentNumbers = getUndecoratedNumbersArrFromStr(numbers);
	}
	
	
	private void initCurNumbers() {
		// check to see if there are any default numbers for record name
		Contact contact = ContactUtils.getDefaultNum(context, mContactId);
		String currentNumbers = null;
		if (contact != null) {
			currentNumbers = contact.getPhoneNumbersStr();
			// A default number found adds one to the count passed to the adapter.
			mCurrentNumberCount++;
		}

		
		mCurrentNumbers = getUndecoratedNumbersArrFromStr(currentNumbers);
	}
	
	/**
	 * Splits on commas and strips decoration from each part: "x,y" yields two entries, while null
	 * or "" yields an empty array rather than null.
	 */
	private String[] getUndecoratedNumbersArrFromStr(String nums){
		String[] tmpNumbers;
		if(!TextUtils.isEmpty(nums)){
			tmpNumbers = nums.split(",");
		}else{
			tmpNumbers = new String[0];	
		}
		
		int len = tmpNumbers.length;
		String[] numsArr = new String[len];
		for (int i = 0; i < len; i++) {
			numsArr[i] = ContactUtils
					.getUndecoratedPhoneNumber(tmpNumbers[i]);
		}		
		
		return numsArr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.i(TAG, "onCreate");	
		
		super.onCreate(savedInstanceState);
	
	    // initContentView requests the no-title feature before setting the layout, so it must run
	    // before any findViewById.
	    initContentView();
		Cursor cursor = null;
		try {
			cursor = ContactUtils.getContactPhonesAndEmails(context, mContactId);
		    // Execution continues after dismiss; setTitle checks for a null cursor itself.
		    if (cursor == null){
			    Log.v(TAG, "Error in getting cursor");
			    dismiss();
		    }
		   
		    if(mCurrentNumbers == null){
		    	setCurNumbers(null);
		    }
		    
		    // mTvTitle is assigned only when the cursor has a first row; otherwise it stays null
		    // and updateTitle skips its work.
		    setTitle(cursor);
		
		    mNumbersAdapter = new NumbersAdapter(context, cursor, mContactId, mCurrentNumbers,mCurrentNumberCount);
		    mNumbersAdapter.registerDataSetObserver(new MyDataSetObserver() );
		    mListView = (ListView)findViewById(R.id.listView);
		    mListView.setAdapter(mNumbersAdapter);
		    mListView.setItemsCanFocus(true);
    		mListView.setClickable(false);
	
	    mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	     
	    updateTitle();
		}
		finally {
			// The cursor is closed once the adapter and title have been built from it.
			if (cursor != null) {
				cursor.close();
			}
		}
		
	}
	
	@Override
	public void show(){
		if(!isShowing()){
			super.show();
		}
	}

	private class MyDataSetObserver extends DataSetObserver {
		
		@Override
		public void onChanged() {			
			if(ensureRecipientLimit()){
			    updateTitle();
			}
		}
		
	}
	
    private boolean ensureRecipientLimit(){

		// Example: at a count of 10, the title shows the max-selected string formatted with 10 in
		// the pulse color and is restored after 2000 ms; returning false stops the observer from
		// overwriting it with updateTitle.
		if (mNumbersAdapter.getNumberCount() >= MAX_NUMBER_LIMIT) {
			String fmt = context.getResources().getString(R.string.contactpicker_title_maxselected);
			String str = String.format(fmt, MAX_NUMBER_LIMIT);
			if(!mTitlePulsed){
				mTitlePulsed = true;
				mTvTitle.setTextColor(context.getResources().getColor(R.color.contactpicker_title_pulse));
				mTvTitle.setText(str);
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mTitlePulsed = false;
						mTvTitle.setTextColor(context.getResources().getColor(R.color.contactpicker_text_color));
						updateTitle();
					}
				}, 2000);
			}
			return false;	
		}
		return true;
	}

	protected void initContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.number_selector_dialog);	
		final Button doneButton = ((Button) findViewById(R.id.numbers_dialog_done_button));
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setTypeface(FontUtils.getCVTypeface(2,
				context));
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "onClick");
				mHandler.removeMessages(0);
				packSelection();
			}
		});
		
	}
	
	protected void setTitle(Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			// get the contact's display name
			mDisplayName = ContactUtils.getContactDisplayName(cursor);
			
			mTvTitle = (TextView)findViewById(R.id.title);
			mTvTitle.setText(mDisplayName);
			mTvTitle.setTypeface(FontUtils.getCVTypeface(2,
					context));
		}
	}
	/**
	 * The selection is delivered to the listener before the dialog closes.
	 */
	protected void packSelection() {
		NumberSelectionInfo[] infoList = mNumbersAdapter.getSelection();
		mChooseNumListener.choose(infoList);
		dismiss();
	}
	
	private void updateTitle(){
		if(mTvTitle!=null){
			CharSequence title = mDisplayName;			
			// The adapter is null before onCreate, and the count then counts as 0. Example: with 2
			// selected, the title reads the display name followed by " (2)".
			int selectedCount = mNumbersAdapter==null ? 0 : mNumbersAdapter.getSelectedCount();
			if(selectedCount > 0){
				title = mDisplayName + " (" + selectedCount + ")";
			}
			mTvTitle.setTextColor(context.getResources().getColor(R.color.contactpicker_text_color));
			mTvTitle.setText(title);
		}
	}

}
