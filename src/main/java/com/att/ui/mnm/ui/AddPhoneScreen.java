/*
 * Lets the user add or edit one phone profile (a label, a number, a call-presentation flag and
 * ring schedules with on/off flags A to C) and keeps it in shared preferences. A profile lives in
 * a preferences file named "Profile_" plus its list position, and a separate "numberProfiles" file
 * holds a count; a listPosition of -1 marks a new profile. onCreate and onActivityResult fill the
 * fields and build dataProfile, from storage via readFromDB or from intent extras via
 * createProfile, and only then call setScheduleResult, which needs that profile. The list adapter
 * changes the profile's on-flags in place, and pressDone saves the profile and hands its fields
 * back to the caller as result extras.
 */
package com.att.ui.mnm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.ui.data.IRequestCodes;
import com.att.ui.mnm.logic.DataProfile;
import com.att.ui.mnm.logic.DataSchedule;
import com.att.ui.mnm.utils.Utility;
import com.att.ui.screen.AlertDlgInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddPhoneScreen extends EncoreActivity implements View.OnClickListener {
	private Button bCancel;
	private Button bDelete;
	private Button bDone;
	private Button bRingSchedule;
	private CheckBox cbCallPresentation;
	private DataProfile dataProfile;
	private String label;
	private String number;
	private EditText mEditTextLabel;
	private EditText mEditTextNumber;

	/**
	 * Position of the profile in the caller's list and the suffix of its preferences file; -1
	 * means a new, unsaved profile, and 0 locks the label and number fields.
	 */
	private int listPosition = -1;
	/**
	 * Slot of the schedule being edited; -1 makes setScheduleResult append a schedule instead of
	 * overwriting one.
	 */
	private int schListPosition = -1;
	private ListView list = null;
	/**
	 * Backs the schedule list's adapter; setScheduleResult clears and refills it from dataProfile
	 * each time.
	 */
	private ArrayList<DataSchedule> arrListSchduleProfile = new ArrayList<DataSchedule>();
	/**
	 * On-flags for the three schedule rows as last read or tapped; getView checks a row if either
	 * this or the profile's own flag is set.
	 */
	private boolean[] arrCbSchduleProfile = new boolean[3];
	private ImageButton mBContact = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data are ignored. The profile-list case reloads from storage, the
		// schedule and contact cases share the tail below, and the delete case refreshes the
		// fields and drops the row from the shown list, not from dataProfile.
		if (data != null) {
			switch (requestCode) {
			case IRequestCodes.SCREEN_NAME_CALL_MANAGER:
				listPosition = data.getIntExtra("listPosition", -1);
				// Position 0 cannot have its label or number edited.
				if (listPosition == 0) {
					mEditTextLabel.setEnabled(false);
					mEditTextNumber.setEnabled(false);
				}

				if (listPosition != -1) {
					TextView tvTitle = (TextView) findViewById(R.id.TitleAddPhone);
					label = data.getStringExtra("Label");
					number = data.getStringExtra("Number");

					if (label != null) {
						tvTitle.setText(label);
						mEditTextLabel.setText(label);
						mEditTextNumber.setText(number);
					}
					// readFromDB creates dataProfile, so it must run before setScheduleResult.
					readFromDB();
					setScheduleResult(data);
				}

				return;
			case IRequestCodes.SCREEN_NAME_ADD_SCHEDULE:
				break;
			case IRequestCodes.SCREEN_NAME_ADD_CONTACT_FROM_ADDRESS_BOOK:
				bDelete.setEnabled(true);
				break;
			case IRequestCodes.SCREEN_NAME_DEL_SCHEDULE:
				setDataFromAddRingSchedule(data);
				// Relies on the result having set schListPosition just above to the removed row.
				arrListSchduleProfile.remove(schListPosition);
				return;

			default:
				return;
			}
			// 121 and 122 both take over the returned values and schedule
			setDataFromAddRingSchedule(data);
			setScheduleResult(data);
		}
	}

	/**
	 * Copies label, number and both positions from a returned intent into the fields and state.
	 * The title falls back to the add-new-phone text when the label is empty. A profile is only
	 * made when none exists, so one already loaded keeps its schedules and flags.
	 */
	private void setDataFromAddRingSchedule(Intent data) {
		TextView tvTitle = (TextView) findViewById(R.id.TitleAddPhone);
		this.label = data.getStringExtra("Label");
		this.number = data.getStringExtra("Number");

		if (TextUtils.isEmpty(label)) {
			tvTitle.setText(R.string.addNewPhone);
		} else {
			tvTitle.setText(label);
		}

		mEditTextLabel.setText(label);
		mEditTextNumber.setText(number);

		// This position decides in setScheduleResult whether a schedule is overwritten or
		// appended.
		this.schListPosition = data.getIntExtra("schListPosition", -1);
		this.listPosition = data.getIntExtra("listPosition", -1);

		// The contact list returns no flag, so the checkbox's state is kept then.
		boolean bCallPresentation = data.getBooleanExtra("callPresentation",
				cbCallPresentation.isChecked());
		if (this.dataProfile == null) {
			this.dataProfile = createProfile(this.label, this.number,
					bCallPresentation);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mnm_add_phone);

		// Wires every button to this activity's onClick, which tells them apart by view id.
		this.bDone = (Button) findViewById(R.id.done);
		this.bDone.setOnClickListener(this);

		this.bCancel = (Button) findViewById(R.id.cancel);
		this.bCancel.setOnClickListener(this);

		this.bDelete = (Button) findViewById(R.id.deletePhone);
		this.bDelete.setOnClickListener(this);

		this.bRingSchedule = (Button) findViewById(R.id.addRings);
		this.bRingSchedule.setOnClickListener(this);

		mBContact = (ImageButton) findViewById(R.id.addContact);
		mBContact.setOnClickListener(this);

		this.cbCallPresentation = (CheckBox) findViewById(R.id.EnableCallPresentation);

		this.mEditTextLabel = (EditText) findViewById(R.id.label);
		this.mEditTextNumber = (EditText) findViewById(R.id.number);

		Intent inIntent = getIntent();
		int indx = -1;
		if (inIntent != null) {
			this.listPosition = inIntent.getIntExtra("listPosition", -1);

			// Position 0 also disables picking a contact, unlike the same check in
			// onActivityResult.
			if (listPosition == 0) {
				mEditTextLabel.setEnabled(false);
				mEditTextNumber.setEnabled(false);
				this.mBContact.setEnabled(false);
			}
			if (listPosition != -1) {
				TextView tvTitle = (TextView) findViewById(R.id.TitleAddPhone);
				label = inIntent.getStringExtra("Label");
				number = inIntent.getStringExtra("Number");
				if (label != null) {
					tvTitle.setText(label);
					mEditTextLabel.setText(label);
					mEditTextNumber.setText(number);
				}
				readFromDB();
				setScheduleResult(inIntent);
			} else {
				// With no position, screenIndex says which screen sent the extras; any other value
				// leaves the fields empty.
				indx = inIntent.getIntExtra("screenIndex", -1);
				switch (indx) {
				case IRequestCodes.SCREEN_NAME_ADD_SCHEDULE:
				case IRequestCodes.SCREEN_NAME_ADD_CONTACT_FROM_ADDRESS_BOOK:
					TextView tvTitle = (TextView) findViewById(R.id.TitleAddPhone);
					label = inIntent.getStringExtra("Label");
					number = inIntent.getStringExtra("Number");
					tvTitle.setText(label);
					mEditTextLabel.setText(label);
					mEditTextNumber.setText(number);
					listPosition = inIntent.getIntExtra("listPosition", -1);
					boolean bCallPresentation = inIntent.getBooleanExtra(
							"callPresentation", false);
					cbCallPresentation.setChecked(bCallPresentation);
					if (this.dataProfile == null) {
						this.dataProfile = createProfile(this.label,
								this.number, bCallPresentation);
					}
					setScheduleResult(inIntent);
					break;

				default:
					break;
				}
			}
		}
		// Ring schedule and delete start enabled only when label or number is non-empty; a null in
		// either disables both.
		if (label != null && number != null) {
			if (label.length() == 0 && number.length() == 0) {
				this.bRingSchedule.setEnabled(false);
				this.bDelete.setEnabled(false);
			} else {
				this.bRingSchedule.setEnabled(true);
				this.bDelete.setEnabled(true);
			}
		} else {
			this.bRingSchedule.setEnabled(false);
			this.bDelete.setEnabled(false);
		}

		this.mEditTextLabel.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enables adding a schedule once the label is non-empty and the number has more
				// than one character; clearing the label disables it.
				if (s.toString().length() > 0) {
					if (mEditTextNumber.getText().length() > 1) {
						bRingSchedule.setEnabled(true);
						bRingSchedule.setClickable(true);
					}
				} else {
					bRingSchedule.setEnabled(false);
					bRingSchedule.setClickable(false);
				}
			}

		});
		this.mEditTextNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The number needs at least seven characters, e.g. "5551234", and the label must
				// be non-empty; six or fewer disables the button.
				if (s.toString().length() > 6) {
					if (mEditTextLabel.getText().length() > 0) {
						bRingSchedule.setEnabled(true);
						bRingSchedule.setClickable(true);
					}
				} else {
					bRingSchedule.setEnabled(false);
					bRingSchedule.setClickable(false);
				}
			}

		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves like Done: the fields are read, a bare profile is made if none exists, and
		// pressDone stores it and finishes. The key still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(getClass().getName(), "back button pressed");
			this.label = this.mEditTextLabel.getText().toString();
			this.number = this.mEditTextNumber.getText().toString();
			if (this.dataProfile == null) {
				this.dataProfile = new DataProfile(this.label, this.number);
			}
			this.pressDone();
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void setScheduleResult(Intent intent) {
		// Keeps the 24-hour time and adds Am or Pm, the form AddRingScheduleScreen reads back.
		// Example: startHour 14, startMintue 5 gives "14:05 Pm"; hours up to 12 get "Am". The
		// "startMintue" and "endMintue" keys must match the sender's spelling.
		String sHour = Integer.toString(intent.getIntExtra("startHour", -1));
		String sMin = Integer.toString(intent.getIntExtra("startMintue", -1));
		String AmOrPM = null;
		// A missing startHour (-1) skips the time and day handling; the list below is still
		// rebuilt.
		if (!(sHour == null || sHour.equals("-1"))) {
			if (Integer.parseInt(sHour) > 12) {
				AmOrPM = "Pm";
			} else {
				AmOrPM = "Am";

			}
			if (sHour.length() == 1) {
				sHour = "0" + sHour;

			}
			if (sMin.length() == 1) {
				sMin = "0" + sMin;

			}
			String rv1 = sHour + ":" + sMin + " " + AmOrPM;
			// The end time is formatted the same way, without its own -1 check.
			String eHour = Integer.toString(intent.getIntExtra("endHour", -1));
			String eMin = Integer.toString(intent.getIntExtra("endMintue", -1));
			if (Integer.parseInt(eHour) > 12) {
				AmOrPM = "Pm";
			} else {
				AmOrPM = "Am";

			}

			if (eHour.length() == 1) {
				eHour = "0" + eHour;

			}
			if (eMin.length() == 1) {
				eMin = "0" + eMin;

			}
			StringBuffer sb = new StringBuffer();
			String rv2 = eHour + ":" + eMin + " " + AmOrPM;
			sb.append(rv1 + "-" + rv2);
			int[] dayArr = intent.getIntArrayExtra("dayArr");

			// Without days the time is dropped; with days, schListPosition -1 appends a schedule
			// and any other value overwrites that slot's days and time.
			if (!(dayArr == null || dayArr.length <= 0)) {
				if (this.schListPosition == -1) {
					this.dataProfile.addSchedule(sb.toString(), dayArr);
				} else {
					this.dataProfile.getSchedule()[schListPosition]
							.setDays(dayArr);
					this.dataProfile.getSchedule()[schListPosition]
							.setTime(sb.toString());
				}

			}
		}

		// Lists the profile's schedules afresh, up to the first empty slot. dataProfile must already
		// exist here, set by readFromDB or createProfile.
		this.arrListSchduleProfile.clear();
		for (int i = 0; i < this.dataProfile.getSchedule().length; i++) {
			if (this.dataProfile.getSchedule()[i] != null) {
				this.arrListSchduleProfile.add(this.dataProfile.getSchedule()[i]);
			} else {
				break;
			}

		}

		// The adapter is only set when the profile reports schedules, so an empty profile leaves
		// the list as it was.
		if (this.dataProfile.isProfilehasSchedule()) {
			this.list = (ListView) findViewById(R.id.listSchedule);
			ScheduleList cia = new ScheduleList(this,
					R.layout.mnm_list_item_schedule,
					this.arrListSchduleProfile);
			this.list.setAdapter(cia);
			Utility.setListViewHeightBasedOnChildren(this.list);
			((ArrayAdapter<DataSchedule>) this.list.getAdapter())
					.notifyDataSetChanged();
		}

	}

	/**
	 * Joins day names with commas, stopping at the first -1 after the first entry. Example: {1, 3,
	 * -1, ...} gives "Monday,Wednesday".
	 */
	private String getDaysName(int[] days) {
		StringBuffer sb = new StringBuffer();
		if (days[0] != -1) {
			sb.append(getDayNameFromIndex(days[0]));
		}
		for (int i = 1; i < days.length; i++) {
			if (days[i] != -1) {
				sb.append(',');
				sb.append(getDayNameFromIndex(days[i]));
			} else {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Maps 0 to Sunday through 6 to Saturday; any other value gives an empty string.
	 */
	private String getDayNameFromIndex(int day) {
		String sDay = "";
		switch (day) {
		case 0:
			sDay = "Sunday";
			break;
		case 1:
			sDay = "Monday";
			break;
		case 2:
			sDay = "Tuesday";
			break;
		case 3:
			sDay = "Wednesday";
			break;
		case 4:
			sDay = "Thursday";
			break;
		case 5:
			sDay = "Friday";
			break;
		case 6:
			sDay = "Saturday";
			break;
		default:
			break;
		}
		return sDay;
	}

	@Override
	public void onClick(View view) {
		// Every click first copies the fields into label and number and makes a profile if none
		// exists, so each branch below sees the current text.
		this.label = this.mEditTextLabel.getText().toString();
		this.number = this.mEditTextNumber.getText().toString();
		if (this.dataProfile == null) {
			this.dataProfile = new DataProfile(this.label, this.number);
		}

		if (view.getId() == bDone.getId()) {
			// The dialog shows only when the label is empty and the number has six or fewer
			// characters; either a label or a longer number is enough to save.
			if (label.length() < 1 && number.length() <= 6) {
				createDialog().show();
			} else {
				pressDone();
			}
		} else if (view.getId() == bCancel.getId()) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();

		} else if (view.getId() == this.mBContact.getId()) {
			Intent intent = new Intent(AddPhoneScreen.this, PhoneList.class);
			intent.putExtra("listPosition", this.listPosition);
			startActivityForResult(intent, IRequestCodes.SCREEN_NAME_ADD_CONTACT_FROM_ADDRESS_BOOK);
		}

		else if (view.getId() == bRingSchedule.getId()) {

			// The profile is saved first under the current listPosition without taking a new
			// index, then the schedule screen opens with the field values.
			if (label.length() >= 1 || number.length() > 6) {
				saveProfileInDB(this.dataProfile, false);
				Intent intent = new Intent(this, AddRingScheduleScreen.class);
				intent = setIntentValues(intent);
				startActivityForResult(intent, IRequestCodes.SCREEN_NAME_ADD_SCHEDULE);
			}
		} else if (view.getId() == bDelete.getId()) {
			// Delete clears this profile's file and lowers the count, never below zero; a new
			// profile (-1) just closes. Both paths return RESULT_OK.
			if (this.listPosition != -1) {
				SharedPreferences sp = getSharedPreferences("Profile_"
						+ this.listPosition, 0);
				SharedPreferences.Editor edit = sp.edit();
				edit.clear();
				edit.commit();

				SharedPreferences spProfileCount = getSharedPreferences(
						"numberProfiles", MODE_PRIVATE);
				int index = spProfileCount.getInt("numberProfiles", 0);
				if (index > 0) {
					SharedPreferences.Editor edt = spProfileCount.edit();
					index--;
					edt.putInt("numberProfiles", index);
					edt.commit();
				}

			}
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Sends label, number, position and checkbox state under the same keys that onCreate and
	 * setDataFromAddRingSchedule read.
	 */
	private Intent setIntentValues(Intent intent) {
		intent.putExtra("listPosition", this.listPosition);
		intent.putExtra("Label", this.label);
		intent.putExtra("Number", this.number);
		intent.putExtra("callPresentation", this.cbCallPresentation.isChecked());
		return intent;
	}

	/**
	 * Copies the fields into dataProfile, adds a schedule from the launch intent's time extras for
	 * a new profile, saves, and returns the fields, schedule summary and three on-flags. Times
	 * here are not zero-padded: hour 9, minute 5 gives "9:5" plus the Am text.
	 */
	private void pressDone() {
		dataProfile.setLabel(label);
		dataProfile.setNumber(number);
		dataProfile.setCallPresentation(cbCallPresentation.isChecked());

		String startHour = Integer.toString(getIntent().getIntExtra(
				"startHour", -1));
		if (Integer.parseInt(startHour) != -1) {
			String startMinute = Integer.toString(getIntent().getIntExtra(
					"startMintue", -1));

			String text = (String) getText(R.string.Am);
			String amOrPm;

			if (Integer.parseInt(startHour) > 12) {
				amOrPm = (String) getText(R.string.Pm);
			} else {
				amOrPm = (String) getText(R.string.Am);

			}
			String start = startHour + ":" + startMinute + " " + amOrPm;

			String endHour = Integer.toString(getIntent().getIntExtra("endHour",
					-1));
			String endMinute = Integer.toString(getIntent().getIntExtra(
					"endMintue", -1));
			String amOrPm1;
			// An end hour of -1 still gets the Am text.
			if (Integer.parseInt(endHour) != -1) {
				if (Integer.parseInt(endHour) > 12) {
					amOrPm1 = (String) getText(R.string.Pm);
				} else {
					amOrPm1 = (String) getText(R.string.Am);

				}
			} else {
				amOrPm1 = (String) getText(R.string.Am);
			}
			String end = endHour + ":" + endMinute + " " + amOrPm1;
			String time = start + "-" + end;
			int[] days = getIntent().getIntArrayExtra("dayArr");

			// Only a new profile (listPosition -1) takes the launch intent's schedule here.
			if (this.listPosition == -1) {
				dataProfile.addSchedule(time, days);
			}
		}
		boolean isNewProfile = false;
		if (this.listPosition == -1) {
			isNewProfile = true;
		}
		// A new profile is saved under an index taken from the numberProfiles count, an existing
		// one under its listPosition.
		saveProfileInDB(dataProfile, isNewProfile);

		Intent intent = new Intent();

		intent.putExtra("Label", label);
		intent.putExtra("Number", number);
		intent.putExtra("listPosition", this.listPosition);
		intent.putExtra("schedule", dataProfile.getAvailableSchedule());

		intent.putExtra("callPresentation", this.cbCallPresentation.isChecked());

		intent.putExtra("scheduleA", this.dataProfile.getScheduleTrunOn()[0]);
		intent.putExtra("scheduleB", this.dataProfile.getScheduleTrunOn()[1]);
		intent.putExtra("scheduleC", this.dataProfile.getScheduleTrunOn()[2]);
		setResult(RESULT_OK, intent);

		finish();
	}

	private DataProfile createProfile(String lb, String nb,
			boolean isCallPresentation) {
		DataProfile rv = null;

		// The flag is the caller's: the stored one, or the one the schedule screen returned.
		rv = new DataProfile(lb, nb, isCallPresentation);
		return rv;
	}

	/**
	 * Writes the profile to "Profile_" plus an index. For a new profile at position 0 or below the
	 * index is the numberProfiles count, e.g. a count of 2 writes Profile_2; otherwise it is
	 * listPosition. The count itself is not changed here.
	 */
	private void saveProfileInDB(DataProfile dataProfile, boolean isNewProfile) {
		int index = this.listPosition;
		if (isNewProfile) {
			if (this.listPosition <= 0) {
				SharedPreferences spProfileCount = getSharedPreferences(
						"numberProfiles", MODE_PRIVATE);
				index = spProfileCount.getInt("numberProfiles", 0);
			}
		}
		SharedPreferences sp = getSharedPreferences("Profile_" + index, 0);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("Label", dataProfile.getLabel());
		editor.putString("Number", dataProfile.getNumber());
		editor.putBoolean("callPresentation",
				dataProfile.getCallPresentation());
		editor.putBoolean("scheduleA", dataProfile.getScheduleTrunOn()[0]);
		editor.putBoolean("scheduleB", dataProfile.getScheduleTrunOn()[1]);
		editor.putBoolean("scheduleC", dataProfile.getScheduleTrunOn()[2]);
		// lenofSchedule is one past the first empty slot, capped at 3: one schedule gives 2 (slot
		// 1 is empty), three filled give 3. With no slots, nothing is stored and no schedule is
		// written.
		int lenofSchedule = 0;
		for (int i = 0; i < dataProfile.getSchedule().length; i++) {
			if (dataProfile.getSchedule()[i] == null || i == 2) {
				lenofSchedule = i + 1;
				editor.putInt("lenofSchedule", lenofSchedule);

				break;

			}
		}
		for (int i = 0; i < lenofSchedule; i++) {
			// Empty slots within that range get no dayAr key, which stops readFromDB at that slot.
			if (dataProfile.getSchedule()[i] != null) {
				int[] dayAr = dataProfile.getSchedule()[i].getDays();
				if (dayAr != null) {
					editor.putInt("dayAr" + i, dayAr.length);
					for (int j = 0; j < dayAr.length; j++) {
						if (dayAr[j] != -1) {
							// Keys join i and j as text, so schedule 1, day 2 is "days_12". Only
							// real days are stored, and readFromDB stops at the first missing one;
							// a day an edit took off is removed, so it is not read back.
							editor.putInt("days_" + i + j, dayAr[j]);
						} else {
							editor.remove("days_" + i + j);
						}
					}
				}
				editor.putString("time_" + i, dataProfile.getSchedule()[i]
						.getTime());
			}

		}
		editor.commit();
	}

	@SuppressWarnings("unchecked")
	private void readFromDB() {
		SharedPreferences sp = getSharedPreferences("Profile_"
				+ this.listPosition, 0);
		Map<String, Object> arr = (Map<String, Object>) sp.getAll();

		if ((String) arr.get("Label") != null) {
			this.label = (String) arr.get("Label");
		}
		if ((String) arr.get("Number") != null) {
			this.number = (String) arr.get("Number");
		}
		if (arr.get("callPresentation") != null) {
			boolean isCallPresentation = (Boolean) arr.get("callPresentation");
			cbCallPresentation.setChecked(isCallPresentation);
		}
		if (this.label != null && this.label.length() > 0) {
			TextView tv = (TextView) findViewById(R.id.TitleAddPhone);
			tv.setText(this.label);
			EditText et = (EditText) findViewById(R.id.label);
			et.setText(this.label);
		}
		if (this.number != null && this.number.length() > 0) {
			EditText et = (EditText) findViewById(R.id.number);
			et.setText(this.number);
		}

		// The stored call-presentation flag, if any, was put in the checkbox just above.
		this.dataProfile = createProfile(this.label, this.number,
				this.cbCallPresentation.isChecked());

		// The three flags are read together, keyed on scheduleA being present, and go into both
		// the profile and arrCbSchduleProfile.
		if (arr.get("scheduleA") != null) {
			this.arrCbSchduleProfile[0] = this.dataProfile
					.getScheduleTrunOn()[0] = (Boolean) arr.get("scheduleA");
			this.arrCbSchduleProfile[1] = this.dataProfile
					.getScheduleTrunOn()[1] = (Boolean) arr.get("scheduleB");
			this.arrCbSchduleProfile[2] = this.dataProfile
					.getScheduleTrunOn()[2] = (Boolean) arr.get("scheduleC");
		}
		
		if (arr.get("lenofSchedule") != null) {
			int lenofSchedule = (Integer) arr.get("lenofSchedule");

			// Each schedule's days start as seven -1 values and are filled up to the stored count
			// or the first missing key. Example: dayAr0 = 2, days_00 = 1, days_01 = 3 gives {1, 3,
			// -1, -1, -1, -1, -1}. A slot with no dayAr key ends loading there, later slots
			// included.
			for (int i = 0; i < lenofSchedule; i++) {
				int[] dd = null;

				dd = new int[] { -1, -1, -1, -1, -1, -1, -1 };

				if ((Integer) arr.get("dayAr" + i) == null) {
					return;
				}

				int lenofDayAr = (Integer) arr.get("dayAr" + i);
				for (int j = 0; j < lenofDayAr; j++) {
					if (arr.containsKey("days_" + i + j)) {
						dd[j] = (Integer) arr.get("days_" + i + j);
					} else {
						break;
					}
				}
				this.dataProfile.addSchedule((String) arr.get("time_" + i),
						dd);
			}
		}
	}

	/**
	 * Builds the invalid-number dialog with only an OK button whose handlers do nothing, shows it,
	 * and also returns it.
	 */
	public MnmDlg createDialog() {
		MnmDlg newDialog = new MnmDlg(this, R.string.Sorry,
				R.string.PleaseEnterAValidNumber, 0, R.string.ok, 0,
				new AlertDlgInterface() {
					@Override
					public void handlePrimaryButton(View v,
							boolean checkBoxisChecked) {
					}

					@Override
					public void handleSecondary1Button(View v,
							boolean checkBoxisChecked) {
					}

					@Override
					public void handleSecondary2Button(View v,
							boolean checkBoxisChecked) {
					}
				});
		newDialog.show();
		return newDialog;
	}

	/******* Adapter class extends with ArrayAdapter ******/
	private class ScheduleList extends ArrayAdapter<DataSchedule> implements
			AdapterView.OnItemSelectedListener, View.OnClickListener {

		private LayoutInflater inflater = null;

		/**
		 * Holds the same list as arrListSchduleProfile, so refilling that list changes what the
		 * rows show.
		 */
		private List<DataSchedule> objects = null;

		public ScheduleList(Context context, int textViewResourceId,
				List<DataSchedule> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Fills a row with its schedule's time and day names and its on-checkbox. The position
		 * indexes the three-element flag arrays, so the list must not show more than three rows.
		 * Tapping the checkbox writes its new state into both arrays.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = inflater.inflate(R.layout.mnm_list_item_schedule,
						parent, false);
			} else {
				view = convertView;
			}
			list = (ListView) findViewById(R.id.listSchedule);
			list.setOnItemSelectedListener(this);
			list.setItemsCanFocus(true);

			TextView timesLabel = (TextView) view
					.findViewById(R.id.mnmScreen_timesLabel);
			TextView daysNumber = (TextView) view
					.findViewById(R.id.mnmScreen_daysNumber);
			DataSchedule ds = null;
			ds = objects.get(position);
			if (ds != null) {
				String StrTime;
				StrTime = ds.getTime();
				int[] dayArr = ds.getDays();
				timesLabel.setText(StrTime);
				daysNumber.setText(getDaysName(dayArr));
			}

			view.setOnClickListener(this);

			final CheckBox cbox = (CheckBox) view
					.findViewById(R.id.bcheckBoxSchedules);
			// A checked row also sets the profile's flag, so the two arrays agree before pressDone
			// reads them.
			if (arrCbSchduleProfile[position]
					|| dataProfile.getScheduleTrunOn()[position]) {
				cbox.setChecked(true);
				dataProfile.setScheduleTrunOn(position, true);
			}
			cbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dataProfile.setScheduleTrunOn(position, cbox.isChecked());
					arrCbSchduleProfile[position] = cbox.isChecked();
				}
			});

			return view;
		}

		@Override
		public void onClick(View v) {
			// A row tap opens the schedule screen for editing with the row's shown time and day
			// texts.
			String timesLabel = ((TextView) v
					.findViewById(R.id.mnmScreen_timesLabel)).getText()
					.toString();
			String daysNumber = ((TextView) v
					.findViewById(R.id.mnmScreen_daysNumber)).getText()
					.toString();

			Intent intent = new Intent(AddPhoneScreen.this,
					AddRingScheduleScreen.class);
			intent.putExtra("timesLabel", timesLabel);
			intent.putExtra("daysNumber", daysNumber);
			// The schedule's position is the tapped row's; the profile's is this screen's. The label
			// and number come back in the result and refill the fields, so the fields' text is sent.
			intent.putExtra("schListPosition", list.getPositionForView(v));
			intent.putExtra("listPosition", listPosition);
			intent.putExtra("Label", mEditTextLabel.getText().toString());
			intent.putExtra("Number", mEditTextNumber.getText().toString());

			// The result comes back under the add-schedule code, where a returned schListPosition
			// other than -1 makes setScheduleResult overwrite that slot.
			startActivityForResult(intent, IRequestCodes.SCREEN_NAME_ADD_SCHEDULE);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v,
				int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

}
