/*
 * Lets the user edit one ring schedule (a start time, an end time and a set of weekdays),
 * prefilled from the launching intent. onCreate reads the list positions, the contact label and
 * number, and an optional times label and days string. It then parses those into the two
 * MyTimePicker widgets and the day CheckedTextViews. Every click goes through onClick, which
 * toggles day boxes by hand and routes Done, Delete and Cancel. Done returns the times and a
 * packed day array to the caller through setResult, while Delete and Cancel start AddPhoneScreen
 * with the identifying extras built by setBasicIntent.
 */
package com.att.ui.mnm.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.ui.data.IRequestCodes;
import com.att.ui.mnm.utils.MyTimePicker;

public class AddRingScheduleScreen extends EncoreActivity implements OnClickListener,OnItemClickListener{

	private MyTimePicker startTime;
	private MyTimePicker endTime;
	private Button bDone,bCancel,bDelete;
	private CheckedTextView cbMonday,cbTuesday,cbWednesday,cbThursday,cbFriday,cbSaturday,cbSunday;
	/**
	 * mIndex and mSchIndex are the caller's list positions, -1 when the intent lacks them;
	 * EMPTY_VALUE is the -1 marker that Delete sends for every time and day.
	 */
	private int mIndex,mSchIndex,EMPTY_VALUE = -1;
	private String mLabel,mNumber,mDaysNumber,mTimesLabel;
	/**
	 * Carried through only: read from the callPresentation extra and written back out in
	 * setBasicIntent.
	 */
	private boolean mBCallPres;
	public AddRingScheduleScreen() {
		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mnm_add_ring_schedule);
		startTime = (MyTimePicker) findViewById(R.id.startTime);
		endTime = (MyTimePicker) findViewById(R.id.endTime);
		bDone = (Button)findViewById(R.id.done);
		bDone.setOnClickListener(this);
		bCancel = (Button)findViewById(R.id.cancel);
		bCancel.setOnClickListener(this);
		bDelete = (Button)findViewById(R.id.deleteSchedule);
		bDelete.setOnClickListener(this);
		ListItems list = new ListItems();
		initCheckedTextView();
		
		if(getIntent()!= null)
		{
			// Both positions are echoed back on Done and Delete so the receiver gets the contact
			// row and schedule row this edit came from.
			mIndex = getIntent().getIntExtra("listPosition", -1);
			mLabel = getIntent().getStringExtra("Label"); 
			mNumber 	= getIntent().getStringExtra("Number");
			mBCallPres = getIntent().getBooleanExtra("callPresentation", false);
			mSchIndex = getIntent().getIntExtra("schListPosition", -1);
			mTimesLabel = getIntent().getStringExtra("timesLabel");
			mDaysNumber = getIntent().getStringExtra("daysNumber");
			// These parsers run after initCheckedTextView because setDaysNumber checks boxes that
			// method looks up; a missing extra leaves the pickers and boxes as they were.
			if(mTimesLabel != null)
				setTimeHourMin(mTimesLabel);// set start and end time
			if(mDaysNumber != null)
				setDaysNumber(mDaysNumber);//set days number
			
		}

		list.setVisible(true);
	}
	/**
	 * Splits on commas and checks the box whose full English day name matches a token exactly.
	 * Matching is case-sensitive and untrimmed, so "Monday, Friday" checks only Monday, and
	 * unknown tokens are ignored. Boxes are only ever set here, never cleared.
	 */
	private void setDaysNumber(String daysNumber) {
		
		String[] DaysNumberArr=daysNumber.split(",");
		for(int i =0;i < DaysNumberArr.length;i++){
			if(DaysNumberArr[i].equals("Monday"))
				cbMonday.setChecked(true);
			if(DaysNumberArr[i].equals("Tuesday"))
				cbTuesday.setChecked(true);
			if(DaysNumberArr[i].equals("Wednesday"))
				cbWednesday.setChecked(true);
			if(DaysNumberArr[i].equals("Thursday"))
				cbThursday.setChecked(true);
			if(DaysNumberArr[i].equals("Friday"))
				cbFriday.setChecked(true);
			if(DaysNumberArr[i].equals("Saturday"))
				cbSaturday.setChecked(true);
			if(DaysNumberArr[i].equals("Sunday"))
				cbSunday.setChecked(true);
		}
		
	}
	/**
	 * Walks the label by index. For example, "14:00 pm-16:01 pm" gives hour 14 before the first
	 * colon and minute 0 up to the next space, then, after the dash, hour 16 and minute 1. The
	 * am/pm text is skipped, not applied. A label with no colon or space makes substring throw
	 * StringIndexOutOfBoundsException, and non-digits make parseInt throw NumberFormatException.
	 */
	private void setTimeHourMin(String TimesLabel) {
		//expected format: "14:00 pm-16:01 pm"
		int indx =TimesLabel.indexOf(":");
		int shour=Integer.parseInt(TimesLabel.substring(0, indx));
		String s = TimesLabel.substring(indx+1);
		startTime.setCurrentHour(shour);
		indx =s.indexOf(" ");
		int smin=Integer.parseInt(s.substring(0,indx ));
		String s1 = s.substring(indx+1);
		startTime.setCurrentMinute(smin);
		//end time
		indx = s1.indexOf("-")+1;
		String s2 = s1.substring(indx);
		indx =s2.indexOf(":");
		int ehour=Integer.parseInt(s2.substring(0, indx));
		String s3 = s2.substring(indx+1);
		endTime.setCurrentHour(ehour);
		indx =s3.indexOf(" ");
		int emin=Integer.parseInt(s3.substring(0,indx ));
		endTime.setCurrentMinute(emin);
		
	}
    private void initCheckedTextView() 
    {
    	// Looks up the day views and registers this activity as their click listener, so every day
    	// tap reaches onClick.
    	cbMonday = (CheckedTextView)findViewById(R.id.cbMonday);
    	cbMonday.setOnClickListener(this);
    	cbMonday.setChecked(false);
		cbTuesday = (CheckedTextView) findViewById(R.id.cbTuesday);
		cbTuesday.setOnClickListener(this);
    	cbTuesday.setChecked(false);
		cbWednesday = (CheckedTextView)findViewById(R.id.cbWednesday);
		cbWednesday.setOnClickListener(this);
    	cbWednesday.setChecked(false);
		cbThursday = (CheckedTextView)findViewById(R.id.cbThursday);
		cbThursday.setOnClickListener(this);
		cbFriday = (CheckedTextView)findViewById(R.id.cbFriday);
		cbFriday.setOnClickListener(this);
    	cbFriday.setChecked(false);
		cbSaturday = (CheckedTextView)findViewById(R.id.cbSaturday);
		cbSaturday.setOnClickListener(this);
		cbSunday = (CheckedTextView)findViewById(R.id.cbSunday);
		cbSunday.setOnClickListener(this);
    	cbSunday.setChecked(false);
	}

	@Override
	public void onClick(View v) {
		Log.i("AddRingSchedukeScreen" , "onClick was press");
		// Built up front but used only by the Delete and Cancel branches, which open
		// AddPhoneScreen.
		Intent it = new Intent(this, AddPhoneScreen.class);
		// CheckedTextView does not toggle itself on click, so each day branch flips its own state
		// here; getDayArr later reads these states.
		if (v.getId() == cbFriday.getId()){
			 if (cbFriday.isChecked()) 
			        cbFriday.setChecked(false);
			    else 
			        cbFriday.setChecked(true);
			}
		if (v.getId() == cbSaturday.getId()){
			if (cbSaturday.isChecked()) 
		        cbSaturday.setChecked(false);
		    else 
		        cbSaturday.setChecked(true);
			
		}
		
		if (v.getId() == cbSunday.getId()){
			if (cbSunday.isChecked()) 
		        cbSunday.setChecked(false);
		    else 
		        cbSunday.setChecked(true);
			
		}
		if (v.getId() == cbMonday.getId()){
			if (cbMonday.isChecked()) 
		        cbMonday.setChecked(false);
		    else 
		        cbMonday.setChecked(true);
			
		}
		if (v.getId() == cbTuesday.getId()){
			if (cbTuesday.isChecked()) 
		        cbTuesday.setChecked(false);
		    else 
		        cbTuesday.setChecked(true);
			
		}
		if (v.getId() == cbWednesday.getId()){
			if (cbWednesday.isChecked()) 
		        cbWednesday.setChecked(false);
		    else 
		        cbWednesday.setChecked(true);
			
		}
		if (v.getId() == cbThursday.getId()){
			if (cbThursday.isChecked()) 
		        cbThursday.setChecked(false);
		    else 
		        cbThursday.setChecked(true);
			
		}
		
		if(v.getId() == bDone.getId())
		{
			pressDone();
		}
		if(v.getId() == bDelete.getId())
		{
			// Delete is expressed as a schedule with -1 for all four times and all seven days,
			// sent along with both positions.
			int []arr = {EMPTY_VALUE,EMPTY_VALUE,EMPTY_VALUE,EMPTY_VALUE,EMPTY_VALUE,EMPTY_VALUE,EMPTY_VALUE};
			it.putExtra("Label", mLabel);
			it.putExtra("Number", mNumber);
			it.putExtra("startHour", EMPTY_VALUE);
			it.putExtra("startMintue", EMPTY_VALUE);
			it.putExtra("endHour", EMPTY_VALUE);
			it.putExtra("endMintue", EMPTY_VALUE);
			it.putExtra("screenIndex", IRequestCodes.SCREEN_NAME_DEL_SCHEDULE);
			it.putExtra("dayArr",arr);
			// This second screenIndex put replaces SCREEN_NAME_DEL_SCHEDULE from above, so the
			// intent carries SCREEN_NAME_ADD_SCHEDULE.
			it.putExtra("screenIndex", IRequestCodes.SCREEN_NAME_ADD_SCHEDULE);
			it.putExtra("schListPosition", mSchIndex);
			it.putExtra("listPosition", mIndex);
			// setBasicIntent writes listPosition, Label and Number again with the same values and
			// adds callPresentation.
			it = setBasicIntent(it);
            startActivity(it);
		}
		else if (v.getId() == bCancel.getId()){
			it = setBasicIntent(it);
			it.putExtra("screenIndex", IRequestCodes.SCREEN_NAME_ADD_SCHEDULE);
			startActivity(it);
	
		}
		
	}
	/**
	 * Adds the extras shared by every exit and returns the same intent object, so callers can
	 * reassign it.
	 */
	private Intent setBasicIntent(Intent it) 
	{
		it.putExtra("listPosition", mIndex);
		it.putExtra("Label", mLabel);
		it.putExtra("Number", mNumber);
		it.putExtra("callPresentation", mBCallPres);
		return it;
	}
	/**
	 * Reads the pickers at the moment Done is pressed and returns them to the activity that
	 * started this one for a result. The extra keys, including the spellings startMintue and
	 * endMintue, must match what the receiver reads.
	 */
	private void pressDone()
	{
		Intent it = new Intent();
		int startHour = startTime.getCurrentHour();
		int  startMinute = startTime.getCurrentMinute();
		int  endHour = endTime.getCurrentHour();
		int  endMinute = endTime.getCurrentMinute();
		
		it.putExtra("startHour", startHour);
		it.putExtra("startMintue", startMinute);
		it.putExtra("endHour", endHour);
		it.putExtra("endMintue", endMinute);
		it.putExtra("screenIndex", IRequestCodes.SCREEN_NAME_ADD_SCHEDULE);
		it.putExtra("dayArr", getDayArr());
		it.putExtra("schListPosition", mSchIndex);
		it.putExtra("listPosition", mIndex);
		it = setBasicIntent(it);
		// setResult must come before finish for the caller's onActivityResult to receive RESULT_OK
		// and this intent.
		setResult(RESULT_OK, it);
		finish();
		
	}
	@Override
   public void onBackPressed()
   {
      // Finishing without a setResult call reports RESULT_CANCELED to a caller waiting for a
      // result.
      super.onBackPressed();//calling super onBackPressed() will finish the Activity
   }
	//update int array according to chaeked CheckedTextView
	private int[] getDayArr() 
	{
		// Packs the checked days from index 0, with Sunday=0 through Saturday=6, and pads the rest
		// with -1. For example, Monday and Friday checked give {1,5,-1,-1,-1,-1,-1}. Saturday does
		// not increment i because nothing is written after it.
		int dayArr[] = {-1,-1,-1,-1,-1,-1,-1};
		int i = 0;

		if(cbSunday.isChecked()){
			dayArr[i] = 0;
			i++;
		}
		if(cbMonday.isChecked()){
			dayArr[i] = 1;
			i++;
		}
		if(cbTuesday.isChecked()){
			dayArr[i] = 2;
			i++;
		}
		if(cbWednesday.isChecked()){
			dayArr[i] = 3;
			i++;
		}
		if(cbThursday.isChecked()){
			dayArr[i] = 4;
			i++;
		}
		if(cbFriday.isChecked()){
			dayArr[i] = 5;
			i++;
		}
		if(cbSaturday.isChecked()){
			dayArr[i] = 6;
		}
		return dayArr;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i("AddRingSchedukeScreen" , "onItemClick was press");
		
	}
	
    /**
     * A separate ListActivity that shows the daysaweek string array as a multiple-choice list; its
     * handlers either sync a row's check mark to the list's checked state or flip it directly.
     */
    public static class ListItems extends ListActivity implements OnClickListener
    {

		   /** Called when the activity is first created.
			* @param savedInstanceState */
		 @Override
		      public void onCreate(Bundle savedInstanceState) 
		      {
		      super.onCreate(savedInstanceState);
		      this.setListAdapter(new ArrayAdapter<String>(this, 
		                                              android.R.layout.simple_list_item_multiple_choice, 
		                                              getResources().getStringArray(R.array.daysaweek)));
		  
		      ListView listView = getListView();
		      // Keeps focus on the list rather than on row children, so taps arrive as list item
		      // clicks.
		      listView.setItemsCanFocus(false);
		      listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		    
		      }
		     @Override
		     protected void onListItemClick(ListView l, View v, int position, long id) 
		      {
		      super.onListItemClick(l, v, position, id);
		      // findViewById checks the view itself first, so this finds row v, whose check mark
		      // is then set from the ListView's checked state for that position.
		      CheckedTextView cbox= (CheckedTextView)v.findViewById(v.getId());
		      cbox.setChecked(l.isItemChecked(position));
		      v.refreshDrawableState();

		      }
			@Override
			public void onClick(View v) {
				CheckedTextView cbox= (CheckedTextView)v.findViewById(v.getId());
				if (cbox.isChecked()) 
			        cbox.setChecked(false);
			    else 
			        cbox.setChecked(true);
			
		}
	}
}
