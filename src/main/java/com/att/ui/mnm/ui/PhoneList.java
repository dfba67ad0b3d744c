/*
 * Opens the contacts picker as soon as it is created and hands the picked contacts straight back
 * to its own caller. The listPosition from the launching intent is stored and returned unchanged,
 * together with the picked names and numbers.
 */
package com.att.ui.mnm.ui;

import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.R;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.ui.data.IRequestCodes;
import com.att.ui.screen.ContactsPicker;

public class PhoneList extends EncoreBaseActivity{

	public static final String TAG = "PhoneList";
	private int listPosition ;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mnm_add_phone);
		if(getIntent()!= null)
		{
			listPosition = getIntent().getIntExtra("listPosition", -1);
		}
		// Only on a fresh start; after recreation savedInstanceState is non-null, and the picker
		// that was already launched is not opened again.
		if (savedInstanceState == null)
		{
			openContactsPicker(null);
		}
	}
	public void openContactsPicker(String recipients)
	{
		// Creating Contacts Picker Intent
		Intent intent = new Intent(this, ContactsPicker.class);

		    startActivityForResult(intent, IRequestCodes.PICK_CONTACT);
			
	}
	
	@Override
	public  void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
		
		case IRequestCodes.PICK_CONTACT:			
			// Names become Label and numbers become Number, the keys AddRingScheduleScreen reads.
			// Any other result code sets no result and does not finish.
			if (resultCode == RESULT_OK) {
				// Get Addresses Returned from the Picker
				String contactIds= data.getStringExtra("com.att.encore.contactspicker.CONTACT_ID");
				String contactPhoneNumbers = data
						.getStringExtra("com.att.encore.contactspicker.NUMBERS");
				String contactDisplayNames = data
						.getStringExtra("com.att.encore.contactspicker.NAMES");
				
 
				Log.i(TAG,"picked phone numbers:" +  contactPhoneNumbers);
				Log.i(TAG,"picked contact names: " + contactDisplayNames);
				Log.i(TAG,"picked contact ids:"+ contactIds);
				Intent it = new Intent();
				it.putExtra("listPosition", listPosition);
				it.putExtra("Label", contactDisplayNames);
				it.putExtra("Number", contactPhoneNumbers);
				it.putExtra("screenIndex", IRequestCodes.SCREEN_NAME_ADD_CONTACT_FROM_ADDRESS_BOOK);
				setResult(RESULT_OK, it);
				finish();

				
			}
			break;
		default:
			break;
	}
}
}
