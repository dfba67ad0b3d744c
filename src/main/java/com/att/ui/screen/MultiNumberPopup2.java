/*
 * Shows a popup list of one contact's phone numbers for selection, seeded with the numbers already
 * chosen or with the contact's default number. The constructor strips decoration from the current
 * numbers and builds a NumbersAdapter over them. It then wires a delete-key listener and a
 * data-set observer to the list and measures the content view. The caller gets the selection only
 * from dismiss, which broadcasts POPUP_DISMISS_FILTER and passes the adapter's selection to the
 * PopupNumberListener. The observer calls dismiss itself once the adapter reports ten or more
 * numbers.
 */
package com.att.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.ui.adapters.NumbersAdapter;
import com.att.ui.data.Contact;
import com.att.ui.data.NumberSelectionInfo;
import com.att.ui.utils.ContactUtils;

import java.util.ArrayList;

public class MultiNumberPopup2 extends PopupWindow {

	static final float dipToHD = 1.5f; 

	/**
	 * Broadcast action sent when the list receives a delete key press.
	 */
	public static final String DELETE_INTENT_FILTER = "deleteMultiChannelRecFilter";
	public static final String POPUP_DISMISS_FILTER = "popupDismissFilter";
	
	private ListView mListView;
	private NumbersAdapter mNumbersAdapter;
	private PopupNumberListener mChooseNumListener;
	private long mContactId;
	private String[] mCurrentNumbers = null;	
	private View mContentView = null;
	/**
	 * Once the adapter's number count reaches this value, the data-set observer dismisses the
	 * popup.
	 */
	private static final int MAX_NUMBER_LIMIT = 10;
	
	public MultiNumberPopup2(View view, Context context, PopupNumberListener listener, long contactId,
			ArrayList<String> currentNumbers, int currentNumberCount) {
		super(view);
		this.mContentView = view;
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.recipientboxdropdown));
		
		mContactId = contactId;
		mChooseNumListener = listener;
		
		// With no numbers given, the list is seeded with the contact's default number string, or
		// left empty when no contact is found, so the array conversion below never sees null.
		if (currentNumbers == null) {
			final Contact contact = ContactUtils.getDefaultNum(context,
					contactId);
			if (contact != null) {
			    currentNumbers = new ArrayList<String>();
				currentNumbers.add(contact.getPhoneNumbersStr());
			} else {
				currentNumbers = new ArrayList<String>();
			}
		}

		String[] tmpNumbers = currentNumbers.toArray(new String[currentNumbers.size()]);
		mCurrentNumbers = new String[tmpNumbers.length];
		// Each entry is passed through getUndecoratedPhoneNumber before it reaches the adapter.
		for (int i =0; i < mCurrentNumbers.length ; i ++){
			mCurrentNumbers[i] = ContactUtils.getUndecoratedPhoneNumber(tmpNumbers[i]);
		}
		
		mNumbersAdapter = new NumbersAdapter(context, null, mContactId, mCurrentNumbers,currentNumberCount); 
	
		mListView = (ListView)mContentView.findViewById(R.id.listView);
		mListView.setAdapter(mNumbersAdapter);
		mListView.setCacheColorHint(0);
		mListView.setClickable(true);
		
	
		mListView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				 
				 // Only the delete key is handled: events that are not key-down are consumed by
				 // returning true, while key-down broadcasts DELETE_INTENT_FILTER and returns
				 // false so the list still processes it.
				 if (keyCode == KeyEvent.KEYCODE_DEL) {
					 if(event.getAction() != KeyEvent.ACTION_DOWN){
				            return true;
					 } else{
						 EncoreApplication.getContext().sendBroadcast(new Intent(DELETE_INTENT_FILTER));
						 return false;
					 }
				 }
				 return false;
			}
		});
		
		// Registered before changeList is called, so any change notification from that call
		// already reaches the limit check.
		mNumbersAdapter.registerDataSetObserver(new MyDataSetObserver() );   
		
	  
		calculateMeasure();
		mNumbersAdapter.changeList(); 
		
		this.setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
		this.setFocusable(true);
	}
	
	public void calculateMeasure()
	{       
	    
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    // The content is measured with unspecified specs; the popup then uses wrap-content height
	    // and match-parent width.
	    mContentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	    this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
    @Override
    public void dismiss() {
        // Every dismissal, including an outside touch and the limit observer, reports the
        // selection through here with calledFromDismiss set to true.
        EncoreApplication.getContext().sendBroadcast(new Intent(POPUP_DISMISS_FILTER));
        NumberSelectionInfo[] infoList = mNumbersAdapter.getSelection();
        mChooseNumListener.choose(infoList, mNumbersAdapter.isRedAlert(), true);
		super.dismiss();
	}
	
	public interface PopupNumberListener {
		void choose (NumberSelectionInfo[] numberList,boolean isRedAlert, boolean calledFromDismiss);
	}
	
	private class MyDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			if (mNumbersAdapter.getNumberCount() >= MAX_NUMBER_LIMIT){
				dismiss();
			}
		}
		
	}
	
	public NumbersAdapter getmNumbersAdapter() {
		return mNumbersAdapter;
	}

	
}
