/*
 * Shows a three-row list of voicemail greeting choices (default, name, custom), marks the one
 * currently set, and lets the user switch to the default or go on to record a name or custom
 * greeting. When isAluUser is set, the work goes through ImapOperationsQueue, and the replies
 * arrive in notifyImapResult through the BusinessLogicReceiver listener registered in onCreate.
 * Otherwise GetLastSelectedGreetingTask reads the current type and GetGreetingTask applies a
 * choice, both on background threads. In both paths startGauge greys the rows and shows a spinner
 * overlay while a request is pending, and stopGauge removes the overlay and enables the rows
 * again. The static currentTask lets onResume restart a task that onPause cancelled.
 */
package com.att.ui.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.ApplicationSettings;
import com.att.encore.EncoreActivity;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.data.IRequestCodes;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.MetaswitchDeposit;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.protocol.alu.data.Greeting;
import com.att.uinbox.protocol.alu.data.GreetingFactory;
import com.att.uinbox.protocol.alu.data.GreetingFactory.SUPPORTED_GREETING_TYPES;
import com.att.uinbox.protocol.alu.utils.AluConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself for IMAP events only on the isAluUser path; every other listener callback at
 * the end of the class is left empty.
 */
public class GreetingOptionsScreen extends EncoreActivity implements BusinessLogicListener
{
	private static final String TAG = "GreetingOptionsScreen";
	protected static final String GreetingSystemNumberString = "SystemNumber";
	protected static final String GreetingSpokenNameString = "SpokenName";
	protected static final String GreetingAllCallsString = "AllCalls";
	private static final int ERROR = -1;

	/**
	 * Each option value is also a row index in listViewObjects and in the adapter, so the three
	 * rows must stay in this order.
	 */
	static final int OPTION_NONE = -1;
	static final int OPTION_DEFAULT_GREETING = 0;
	static final int OPTION_NAME_GREETING = 1;
	static final int OPTION_CUSTOM_GREETING = 2;

	/**
	 * Records which background task is running. onResume reads it to restart a task that onPause
	 * cancelled.
	 */
	private static final int TASK_NONE = -1;
	private static final int TASK_GET_LAST_SET = 0;
	private static final int TASK_GET_CURRENT = 1;
	private boolean isCalledFromCongratulationsScreen = false;
	private ListView listView;

	/**
	 * Index of the greeting the server reports as active. Picking row 0 again while this is
	 * already 0 sends no request.
	 */
	private int greetingTypeFromtheServer = 0;
	/**
	 * Row last passed to GetGreetingTask, kept so onResume can run the same request again.
	 */
	private int lastSelectedOption = -1;
	/**
	 * Set by getGreetingFile on the background thread, or from the stored greeting on the
	 * isAluUser path, then passed to the recording screen as the "hasFile" extra.
	 */
	private boolean hasFile;
	/**
	 * Written by saveNewGreeting on the background thread and read in
	 * GetGreetingTask.onPostExecute to decide whether row 0 becomes selected.
	 */
	private boolean mDefaultGreetingSaved = false;
	private GetGreetingTask mGetGreetingAsyncTask = null;
	private GetLastSelectedGreetingTask mGetLastGreetingAsyncTask = null;
	private List<OptionData> listViewObjects = null;
	/**
	 * True while an IMAP request is pending. onResume uses it to bring the gauge back, and failure
	 * events show their dialog only while it is set.
	 */
	private boolean mLoading = false;
	private boolean isAluUser = ApplicationSettings.isAluVoicemailCos();

	/**
	 * Static, so it is shared by every instance of this screen. The background tasks set it and
	 * onPostExecute and onDestroy reset it.
	 */
	private static int currentTask = TASK_NONE;

	/**
	 * Fixed view ids that let startGauge find an overlay it already added instead of adding a
	 * second one.
	 */
	protected static final int GAUGE_LAYOUT_ID = 536149756;
	protected static final int GAUGE_ID = 536149757;
	protected LinearLayout gaugeLayout;
	/**
	 * Created when the activity is constructed on the main thread, so saveNewGreeting can post
	 * dialogs to the UI thread from its background thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears the static task marker so a later instance does not restart a request that
		// belonged to this one.
		currentTask = TASK_NONE;
		if (isAluUser)
		{
			// Pairs with the registration in onCreate so events stop reaching a destroyed
			// activity.
			BusinessLogicReceiver.removeBusinessLogicListener(this);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDlg dlg;
		Dialog dialog;
		switch (id)
		{
		// Dialog 8 is shown when GetGreetingTask returns ERROR. It only informs the user, and OK
		// just dismisses it.
		case 8:
		{
			AlertDlg.Builder builder = new AlertDlg.Builder(this);
			dlg = builder.addTitle(getString(R.string.titleGreetingCantRetreive)).addBody(getString(R.string.bodyGreetingCantRetreive))
					.addPrimaryButton(getString(R.string.ok)).build();
			dialog = dlg;
			dlg.setAlertDlgInterface(new AlertDlgInterface()
			{

				@Override
				public void handleSecondary2Button(View v, boolean isCheckedState)
				{
				}

				@Override
				public void handleSecondary1Button(View v, boolean isCheckedState)
				{
				}

				@Override
				public void handlePrimaryButton(View v, boolean isCheckedState)
				{
				}
			});
			break;
		}
		// Dialog 9 reports a failed save of the default greeting, or an IMAP greeting get or set
		// failure.
		case 9:
		{
			AlertDlg.Builder builder = new AlertDlg.Builder(this);
			dlg = builder.addTitle(getString(R.string.titleGreetingDB)).addBody(getString(R.string.bodyGreetingDB))
					.addPrimaryButton(getString(R.string.ok)).build();
			dialog = dlg;
			dlg.setAlertDlgInterface(new AlertDlgInterface()
			{

				@Override
				public void handleSecondary2Button(View v, boolean isCheckedState)
				{
				}

				@Override
				public void handleSecondary1Button(View v, boolean isCheckedState)
				{
				}

				@Override
				public void handlePrimaryButton(View v, boolean isCheckedState)
				{
				}
			});
			break;
		}
		// Dialog 17 is shown when the current greeting type cannot be read. Its OK button closes
		// the screen.
		case 17:
		{
			AlertDlg.Builder builder = new AlertDlg.Builder(this);
			dlg = builder.addTitle(getString(R.string.titleGreetingCantRetreive)).addBody(getString(R.string.bodyGreetingCantRetreive))
					.addPrimaryButton(getString(R.string.ok)).build();

			dialog = dlg;
			dlg.setAlertDlgInterface(new AlertDlgInterface()
			{

				@Override
				public void handleSecondary2Button(View v, boolean isCheckedState)
				{
					Log.i(TAG, "handleSecondary2Button");

				}

				@Override
				public void handleSecondary1Button(View v, boolean isCheckedState)
				{
					Log.i(TAG, "handleSecondary1Button");
				}

				@Override
				public void handlePrimaryButton(View v, boolean isCheckedState)
				{
					Log.i(TAG, "handlePrimaryButton");
					// Drops the finished task reference so a later onResume does not treat it as
					// still running.
					mGetLastGreetingAsyncTask.cancel(true);
					mGetLastGreetingAsyncTask = null;
					if (isCalledFromCongratulationsScreen)
					{
						Intent intent = new Intent();
						// Returns RESULT_FIRST_USER, which the launching screen can tell apart
						// from the Continue result (2) and from a back press (RESULT_CANCELED).
						setResult(Activity.RESULT_FIRST_USER, intent);
					}
					finish();
				}
			});
			break;
		}
		// Dialog 62 is shown when no mobile connection is available on the isAluUser path. It
		// cannot be cancelled, so the user must press OK, which closes the screen.
		case 62:
		{
			AlertDlg.Builder builder = new AlertDlg.Builder(this);
			dlg = builder.addBody(getString(R.string.failed_getting_voicemail_greeting)).addPrimaryButton(getString(R.string.ok)).build();

			dialog = dlg;
			dlg.setCancelable(false);
			dlg.setAlertDlgInterface(new AlertDlgInterface()
			{

				@Override
				public void handleSecondary2Button(View v, boolean isCheckedState)
				{
					Log.i(TAG, "handleSecondary2Button");
				}

				@Override
				public void handleSecondary1Button(View v, boolean isCheckedState)
				{
					Log.i(TAG, "handleSecondary1Button");
				}

				@Override
				public void handlePrimaryButton(View v, boolean isCheckedState)
				{
					Log.i(TAG, "handlePrimaryButton");
					finish();
				}
			});
			break;
		}
		default:
		{
			// Any id not handled above goes to the base activity.
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "-------->onCreate");
		Intent intent = getIntent();
		if (intent != null)
		{
			// When true, the screen is part of a setup flow: a Continue bar is shown and the
			// result codes matter to the caller.
			isCalledFromCongratulationsScreen = intent.getBooleanExtra("is_called_from_congratulations_screen", false);
		}
		setContentView(R.layout.greeting_options_list);
		listView = (ListView) findViewById(R.id.listView);
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(FontUtils.getCVTypeface(2, this));
		LinearLayout ll = (LinearLayout) findViewById(R.id.bottom);
		// The bottom bar with the Continue button is shown only when the screen is opened from the
		// congratulations flow.
		ll.setVisibility(isCalledFromCongratulationsScreen ? View.VISIBLE : View.GONE);
		if (isCalledFromCongratulationsScreen)
		{
			Button contBtn = (Button) findViewById(R.id.contin);
			contBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					onContinuePressed();
				}
			});
		}
		// On the isAluUser path, createOptionsList starts the IMAP details request itself, and
		// onResume shows the gauge because mLoading is set by then. The other path starts
		// GetLastSelectedGreetingTask here.
		if(isAluUser){
			BusinessLogicReceiver.addBusinessLogicListener(this);
			createOptionsList();
		} else {
		createOptionsList();
			if (mGetLastGreetingAsyncTask == null)
			{
				mGetLastGreetingAsyncTask = new GetLastSelectedGreetingTask();
			}
			mGetLastGreetingAsyncTask.execute();
			// Rows stay greyed until GetLastSelectedGreetingTask.onPostExecute calls stopGauge.
			startGauge();
		}
	}

	private void onContinuePressed()
	{
		Intent intent = new Intent();
		// Result code 2 tells the caller that Continue was pressed.
		setResult(2, intent);
		finish();
	}

	public static SUPPORTED_GREETING_TYPES convertOptionGreetingTypeToAluGreetingType(int greetType)
	{
		SUPPORTED_GREETING_TYPES result = SUPPORTED_GREETING_TYPES.StandardWithNumber;
		switch (greetType)
		{
		// OPTION_NONE (-1) also maps to StandardWithNumber, so an unset selection is treated as
		// the default greeting.
		case OPTION_DEFAULT_GREETING:
		case OPTION_NONE:
			result = SUPPORTED_GREETING_TYPES.StandardWithNumber;
			break;
		case OPTION_NAME_GREETING:
			result = SUPPORTED_GREETING_TYPES.StandardWithName;
			break;
		case OPTION_CUSTOM_GREETING:
			result = SUPPORTED_GREETING_TYPES.Personal;
			break;
		}
		return result;
	}

	public static int convertAluGreetingTypeToOptionGreetingType(SUPPORTED_GREETING_TYPES greetType)
	{
		int i = OPTION_DEFAULT_GREETING;
		switch (greetType)
		{
		case StandardWithName:
			i = OPTION_NAME_GREETING;
			break;
		case Personal:
			i = OPTION_CUSTOM_GREETING;
			break;
		// StandardWithNumber and any type not listed above map to OPTION_DEFAULT_GREETING (0).
		default:
			// nothing to do
		}
		return i;
	}

	private void startRecordingScreen(int greetingType)
	{
		// ERROR (-1) means no greeting type was resolved, so no recording screen is opened.
		if (greetingType != ERROR)
		{
			Intent intent = new Intent(this, GreetingRecordScreen.class);
			intent.putExtra("greetint_type", greetingType);

			// Tells the recording screen whether the greeting being recorded is the one currently
			// active on the server.
			if (greetingTypeFromtheServer == greetingType)
			{
				intent.putExtra("current_default", true);
			}
			else
			{
				intent.putExtra("current_default", false);
			}
			if (isAluUser)
			{
				// Scales the stored limit by 1000. For example, a stored value of 60 is sent as
				// 60000. If no greeting matches, the value sent is 0.
				intent.putExtra("greeting_max_duration", getSelectedGreetingMaxDuration(greetingType) * 1000);
				// Uses the row position directly as an index into the stored greeting list, so
				// that list must follow the same default/name/custom order.
				Greeting greeting = MBox.getInstance().getALUMessagesDB().getGreetingList().get(greetingType);
				hasFile = greeting.hasExistingRecording();
				Log.i(TAG, "greeting " + greeting.getDisplayName() + " has a record file: " + hasFile);
			}
			intent.putExtra("hasFile", hasFile);
			startActivityForResult(intent, IRequestCodes.START_RECORD_SCREEN);
		}
	}

	/**
	 * Finds the first stored greeting whose original type matches the row's type, after the row is
	 * converted by convertOptionGreetingTypeToAluGreetingType. Returns 0 when none matches.
	 */
	private int getSelectedGreetingMaxDuration(int greetingType)
	{
		int maxAllowedRecordTime = 0;
		SUPPORTED_GREETING_TYPES requestedGreetingType = convertOptionGreetingTypeToAluGreetingType(greetingType);
		for (Greeting greeting : MBox.getInstance().getALUMessagesDB().getGreetingList())
		{
			if (greeting.getOriginalType() == requestedGreetingType)
			{
				maxAllowedRecordTime = greeting.getMaxAllowedRecordTime();
				break;
			}
		}
		return maxAllowedRecordTime;
	}

	protected void stopGauge()
	{
		if (gaugeLayout != null)
		{
			gaugeLayout.setVisibility(View.GONE);
		}
		// Re-enables every row; the adapter then restores black text and makes the rows clickable.
		for (OptionData optionData : listViewObjects)
		{
			optionData.isEnabled = true;
		}
		((GreetingOptionsAdapater) listView.getAdapter()).notifyDataSetChanged();
	}

	protected void startGauge()
	{
		// The overlay is built on the UI thread. When startGauge is already called on the UI
		// thread, this runs at once.
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				Log.i(TAG, "GreetingRecordScreen showGauge");
				View gaugeView = findViewById(GAUGE_LAYOUT_ID);
				// The first call adds a full-screen overlay with a centred spinner; later calls
				// find it by GAUGE_LAYOUT_ID and only show it again.
				if (gaugeView == null)
				{
					gaugeLayout = new LinearLayout(getApplicationContext());
					ProgressBar gauge = new ProgressBar(getApplicationContext());
					gaugeLayout.setId(GAUGE_LAYOUT_ID);
					gaugeLayout.setGravity(Gravity.CENTER);

					gauge.setId(GAUGE_ID);

					gauge.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_indicator_animator));

					// Converts 80 dp to pixels so the spinner keeps the same physical size on any
					// screen density.
					int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

					LinearLayout.LayoutParams lpGauge = new LinearLayout.LayoutParams(height, height);
					gaugeLayout.addView(gauge, lpGauge);

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					addContentView(gaugeLayout, lp);
				}
				else
				{
					gaugeLayout = (LinearLayout) gaugeView;
					gaugeLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// Disables the rows right away so no second request can be started while one is pending.
		for (OptionData optionData : listViewObjects)
		{
			optionData.isEnabled = false;
		}
		((GreetingOptionsAdapater) listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (isAluUser)
		{
			// IMAP requests are not tied to the activity's lifecycle, so resuming only brings the
			// gauge back to match mLoading.
			if (mLoading)
			{
				startGauge();
			}
			else
			{
				stopGauge();
			}
		}
		else
		{
			// A task cancelled in onPause does not run onPostExecute, so currentTask still names
			// it here and the request is restarted. The null checks stop a task that is still
			// running from being started twice.
			if (currentTask == TASK_GET_LAST_SET)
			{
				if (mGetLastGreetingAsyncTask == null)
				{
					mGetLastGreetingAsyncTask = new GetLastSelectedGreetingTask();
					mGetLastGreetingAsyncTask.execute();
					startGauge();
				}
			}
			else if (currentTask == TASK_GET_CURRENT)
			{
				if (mGetGreetingAsyncTask == null)
				{
					mGetGreetingAsyncTask = new GetGreetingTask();
					mGetGreetingAsyncTask.execute(lastSelectedOption);
					startGauge();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case IRequestCodes.START_RECORD_SCREEN:
			switch (resultCode)
			{
			case Activity.RESULT_OK:
				// The recording screen sends back the greeting type it saved, and that row becomes
				// the selected one.
				greetingTypeFromtheServer = data.getIntExtra("greetint_type", 0);
				updateSelectedItem(greetingTypeFromtheServer);
				break;
			}
			break;
		}
	}

	private boolean getGreetingFile(int greetingType) throws UInboxException
	{
		String type = getGreetingTypeInStr(greetingType);
		// Looks up the controller registered under the key "MetaSwitch" and asks it for the
		// greeting file. It returns false or throws UInboxException when the file cannot be
		// fetched.
		MetaSwitchController mtc = (MetaSwitchController) EncoreApplication.getUinBoxService().getControllers().get("MetaSwitch");
		return mtc.getGreetingFile(this, type);
	}

	@Override
	public void onPause()
	{
		Log.i(TAG, "onPause");
		super.onPause();
		// On the isAluUser path the pending IMAP request keeps running and only the gauge is
		// hidden; onResume shows it again if mLoading is still set.
		if(isAluUser){
			stopGauge();
		} else {
		if (currentTask == TASK_GET_LAST_SET)
		{
			// Cancels the task but leaves currentTask unchanged, so onResume can start it again.
			if (mGetLastGreetingAsyncTask != null)
			{
				mGetLastGreetingAsyncTask.cancel(true);
				mGetLastGreetingAsyncTask = null;
			}
			stopGauge();
		}
		else if (currentTask == TASK_GET_CURRENT)
		{
			if (mGetGreetingAsyncTask != null)
			{
				mGetGreetingAsyncTask.cancel(true);
				mGetGreetingAsyncTask = null;
				stopGauge();
			}
		}
	}

	}

	/**
	 * Builds the three rows in OPTION order. Each row stores string resource ids, not text, and
	 * each starts unselected and disabled until a load finishes.
	 */
	private ArrayList<OptionData> createOptionsItems()
	{
		ArrayList<OptionData> optionsArr = new ArrayList<OptionData>();

		Log.i(TAG, "populateOptionsList");
		OptionData defaultGreeting = new OptionData();
		defaultGreeting.type = R.string.DefaultGreeting;
		defaultGreeting.text = R.string.DefaultGreetingText;
		defaultGreeting.selected = false;
		defaultGreeting.isEnabled = false;
		optionsArr.add(defaultGreeting);

		OptionData nameGreeting = new OptionData();
		nameGreeting.type = R.string.NameGreeting;
		nameGreeting.text = R.string.NameGreetingText;
		nameGreeting.selected = false;
		nameGreeting.isEnabled = false;
		optionsArr.add(nameGreeting);

		OptionData customGreeting = new OptionData();
		customGreeting.type = R.string.CustomGreeting;
		customGreeting.text = R.string.CustomGreetingText;
		customGreeting.selected = false;
		customGreeting.isEnabled = false;
		optionsArr.add(customGreeting);

		return optionsArr;
	}

	private void createOptionsList()
	{
		listViewObjects = createOptionsItems();
		GreetingOptionsAdapater listAdapter = new GreetingOptionsAdapater(this, R.layout.greeting_options_row, listViewObjects);

		listView.setAdapter(listAdapter);
		if (isAluUser)
		{
			// With no mobile connection, the rows are enabled and dialog 62 is shown instead of
			// sending the request.
			if(NetworkConnectivityManager.isMobileConnectionAvailable()){
				ImapOperationsQueue.getInstance().enqueueGetGreetingsDetailsOperation();
				mLoading = true;
			} else {
				stopGauge();
				showDialog(62);
			}
		}
		else
		{
			// Rows handle their own clicks through listeners set in getView, so the list itself is
			// made non-clickable and lets its children take focus.
			listView.setClickable(false);
			listView.setItemsCanFocus(true);
			listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			if (currentTask == TASK_GET_LAST_SET)
			{
				// Keeps the list disabled when a last-greeting lookup from an earlier instance is
				// still marked as running.
				listView.setEnabled(false);
			}
		}
	}

	private void handleOptionSelected(int position)
	{
		// This is true unless the row is 0 and the server already reports 0. For example, tapping
		// row 0 while greetingTypeFromtheServer is 0 does nothing, while tapping row 2 always
		// proceeds.
		if ((position == 0 && greetingTypeFromtheServer != position) || position != 0)
		{
			if (isAluUser)
			{
				if (position == 0)
				{
					// Choosing the default needs no recording, so only the greeting-type metadata
					// is set to StandardWithNumber. SET_METADATA_GREETING_FINISHED then selects
					// row 0.
					ImapOperationsQueue.getInstance().enqueueSetMetaDataGreetingTypeOperation("/private/vendor/vendor.alu/messaging/GreetingType",
							GreetingFactory.SUPPORTED_GREETING_TYPES.StandardWithNumber.name());
					mLoading = true;
					startGauge();
				}
				else
				{
					// Rows 1 and 2 need a recording, so they open the recording screen.
					startRecordingScreen(position);
				}
			}
			else
			{
				startGauge();
				listView.setEnabled(false);
				lastSelectedOption = position;
				// A task still running from an earlier tap is cancelled so that only the newest
				// choice completes.
				if (mGetGreetingAsyncTask != null)
				{
					mGetGreetingAsyncTask.cancel(true);
				}
				mGetGreetingAsyncTask = new GetGreetingTask();
				mGetGreetingAsyncTask.execute(position);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		if(isAluUser){
			super.onBackPressed();
	} else {
		// The back press is ignored while mLoading is true.
		if (!mLoading)
		{
			stopGauge();
			if (isCalledFromCongratulationsScreen)
			{
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
			}
			super.onBackPressed();
		}
	}
	}

	/**
	 * Maps option 0, 1 or 2 to the greeting names used by the controller. Any other value,
	 * including -1, gives "SystemNumber".
	 */
	public static String getGreetingTypeInStr(int type)
	{
		String str;
		switch (type)
		{
		case 0:
			str = GreetingSystemNumberString;
			break;
		case 1:
			str = GreetingSpokenNameString;
			break;
		case 2:
			str = GreetingAllCallsString;
			break;
		default:
			str = GreetingSystemNumberString;
		}
		return str;
	}

	/**
	 * Reverses getGreetingTypeInStr: null gives ERROR (-1), "SpokenName" gives 1, "AllCalls" gives
	 * 2, and any other non-null string gives 0.
	 */
	public static int getGreetingType(String greetingType)
	{
		int type = ERROR;
		if (greetingType != null)
		{
			if (greetingType.equals(GreetingAllCallsString))
			{
				type = 2;
			}
			else if (greetingType.equals(GreetingSystemNumberString))
			{
				type = 0;
			}
			else if (greetingType.equals(GreetingSpokenNameString))
			{
				type = 1;
			}
			else
			{
				type = 0; // System Number Data
			}
		}
		return type;
	}

	protected void saveNewGreeting()
	{
		MetaSwitchController mtc = (MetaSwitchController) EncoreApplication.getUinBoxService().getControllers().get("MetaSwitch");
		try
		{
			// Runs on the GetGreetingTask background thread, so a failure dialog has to be posted
			// to the UI thread through mHandler.
			boolean res = mtc.sendGreetingMessage(getGreetingTypeInStr(OPTION_DEFAULT_GREETING), null, false);
			mDefaultGreetingSaved = res;
			if (!res)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						showDialog(9);
					}
				});

			}
		}
		catch (UInboxException e)
		{
			Log.e(e);
			// A thrown exception is treated the same as a false result, so onPostExecute leaves
			// the selection unchanged.
			mDefaultGreetingSaved = false;
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					showDialog(9);
				}
			});
		}
	}

	/**
	 * Applies the tapped row in the background. Row 0 saves the default greeting, and rows 1 and 2
	 * fetch the existing file before the recording screen opens. The result is the option index,
	 * or ERROR when there is no network or the fetch throws.
	 */
	private class GetGreetingTask extends AsyncTask<Integer, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Integer... params)
		{
			Integer result = ERROR;

			Thread.currentThread().setName("GetGreetingTask");
			// Set on the worker thread so that onResume can restart the task after it is
			// cancelled.
			currentTask = TASK_GET_CURRENT;
			if (NetworkConnectivityManager.isNetworkOn())
			{
				try
				{
					switch (params[0])
					{
					case OPTION_DEFAULT_GREETING:
						saveNewGreeting();
						result = OPTION_DEFAULT_GREETING;
						break;
					case OPTION_NAME_GREETING:
						hasFile = getGreetingFile(OPTION_NAME_GREETING);
						result = OPTION_NAME_GREETING;
						break;
					case OPTION_CUSTOM_GREETING:
						hasFile = getGreetingFile(OPTION_CUSTOM_GREETING);
						result = OPTION_CUSTOM_GREETING;
						break;
					default:
						result = OPTION_DEFAULT_GREETING;
						break;
					}
				}
				catch (UInboxException e)
				{
					Log.e(e);
				}
			}
			// Stays ERROR when the network is off or getGreetingFile throws, and onPostExecute
			// then shows dialog 8.
			return result;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			currentTask = TASK_NONE;
			switch (result)
			{
			case OPTION_DEFAULT_GREETING:
				// Row 0 is marked selected only when saveNewGreeting succeeded; otherwise the
				// dialog it posted explains the failure.
				if (mDefaultGreetingSaved)
				{
					greetingTypeFromtheServer = result;
					updateSelectedItem(result);
				}
				break;
			case OPTION_NAME_GREETING:
			case OPTION_CUSTOM_GREETING:
				startRecordingScreen(result);
				break;
			default:
				showDialog(8);
				break;
			}
			// Runs for every result, so the rows are enabled again whether the request succeeded
			// or failed.
			stopGauge();
			mLoading = false;
		}

	}

	/**
	 * Reads which greeting type is active on the server by asking a deposit object built from the
	 * configured URI, then maps the returned name with getGreetingType. The result is ERROR when
	 * the network is off or the request throws.
	 */
	private class GetLastSelectedGreetingTask extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Void... params)
		{
			Integer result = -1;
			Thread.currentThread().setName("GetLastSelectedGreetingTask");
			currentTask = TASK_GET_LAST_SET;
			if (!NetworkConnectivityManager.isNetworkOn())
			{
				return result;
			}
			else
			{
				int type = ERROR;
				try
				{
					type = requestForGreetingType();
				}
				catch (UInboxException e)
				{
					Log.e(e);
				}
				// The result stays ERROR when requestForGreetingType throws, so onPostExecute
				// shows dialog 17.
				return type;
			}
		}

		private int requestForGreetingType() throws UInboxException
		{
			MetaswitchDeposit mtd = new MetaswitchDeposit(MetaSwitchSettings.INSTANCE.getMetaSwitchURIFromSettings());
			return getGreetingType(mtd.getGreetingTypeMessage());
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// Enables the rows before either the error dialog or the new selection is shown.
			currentTask = TASK_NONE;
			stopGauge();
			if (!isCancelled())
			{
				if (result == ERROR)
				{
					showDialog(17);
				}
				else
				{
					greetingTypeFromtheServer = result;
					updateSelectedItem(result);
				}
			}
		}
	}

	/**
	 * Model for one row. type and text hold string resource ids, selected shows the check mark,
	 * and isEnabled controls colour and clickability.
	 */
	static final class OptionData
	{
		static public OptionData EMPTY = new OptionData();
		public int type;
		public int text;
		boolean selected;
		boolean isEnabled;
	}

	/**
	 * Binds OptionData rows to the greeting_options_row layout and handles the click on each row.
	 */
	private class GreetingOptionsAdapater extends ArrayAdapter<OptionData>
	{
		private List<OptionData> objects;
		private LayoutInflater inflater = null;
		/**
		 * The row tapped on the isAluUser path, kept until the IMAP reply arrives so
		 * notifyImapResult can hand it to handleOptionSelected.
		 */
		private int lastSelectcedOption = -1;

		public GreetingOptionsAdapater(Context context, int textViewResourceId, List<OptionData> items)
		{
			super(context, textViewResourceId, items);
			objects = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = convertView;

			Holder holder = null;
			// Recycled row views keep their Holder in the view tag, so the layout is inflated only
			// for new views.
			if (view == null)
			{
				view = inflater.inflate(R.layout.greeting_options_row, parent, false);
				holder = new Holder();
				holder.greetingType = (TextView) view.findViewById(R.id.greetingType);
				holder.greetingText = (TextView) view.findViewById(R.id.greetingText);
				holder.selected = (CheckBox) view.findViewById(R.id.greetingSelected);
				view.setTag(holder);
			}
			else
			{
				holder = (Holder) view.getTag();
			}

			// The position is stored on each bind because a recycled view can show a different
			// row; the click listener reads it from the tag.
			holder.position = position;
			holder.greetingType.setText(objects.get(position).type);
			holder.greetingText.setText(objects.get(position).text);
			// INVISIBLE rather than GONE keeps the check-box space, so the text stays in the same
			// place whether or not a row is selected.
			holder.selected.setVisibility(objects.get(position).selected ? View.VISIBLE : View.INVISIBLE);
			if (objects.get(position).isEnabled)
			{
				view.setClickable(true);
				view.setEnabled(true);
				holder.greetingType.setTextColor(Color.BLACK);
				holder.greetingText.setTextColor(Color.BLACK);
			}
			else
			{
				view.setClickable(false);
				view.setEnabled(false);
				holder.greetingType.setTextColor(getResources().getColor(R.color.lightGray_text_color));
				holder.greetingText.setTextColor(getResources().getColor(R.color.lightGray_text_color));

			}
			view.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					if (isAluUser)
					{
						lastSelectcedOption = ((Holder) view.getTag()).position;
						// Uses the same skip rule as handleOptionSelected: tapping row 0 when the
						// server already reports 0 sends nothing.
						if ((lastSelectcedOption == 0 && greetingTypeFromtheServer != lastSelectcedOption) || lastSelectcedOption != 0)
						{
							mLoading = true;
							startGauge();
							// Fetches the row's existing greeting first;
							// GET_METADATA_EXISTING_GREETINGS_FINISHED then continues in
							// handleOptionSelected with the same position.
							Greeting selectedGreeting = MBox.getInstance().getALUMessagesDB().getGreetingList().get(lastSelectcedOption);
							ImapOperationsQueue.getInstance().enqueueGetExistingGreetingOperation(selectedGreeting);
						}
					}
					else
					{
						handleOptionSelected(((Holder) view.getTag()).position);
					}
				}
			});
			return view;
		}

		public int getLastSelectedOption()
		{
			return lastSelectcedOption;
		}

		private class Holder
		{
			public TextView greetingType;
			public TextView greetingText;
			public CheckBox selected;
			public int position;
		}

	}

	/**
	 * Marks only the row whose index equals newItemSelected. A value outside 0 to 2, such as -1,
	 * clears every check mark. It then redraws the list and enables the rows.
	 */
	private void updateSelectedItem(int newItemSelected)
	{
		for (int i = 0; i < listViewObjects.size(); ++i)
		{
			listViewObjects.get(i).selected = newItemSelected == i;
		}
		((ArrayAdapter<OptionData>) listView.getAdapter()).notifyDataSetChanged();
		stopGauge();
	}

	/**
	 * Receives IMAP completion events on the isAluUser path, clears mLoading, and moves the screen
	 * on to its next step.
	 */
	@Override
	public void notifyImapResult(int imapEventId, int imapEventResult)
	{
		switch (imapEventId)
		{
		case AluConstants.EVENTS.GET_METADATA_EXISTING_GREETINGS_FINISHED:
			Log.d(TAG, "imap response: GET_METADATA_EXISTING_GREETINGS_FINISHED");
			mLoading = false;
			// Reads the row saved by the adapter's click listener, because the event itself does
			// not say which greeting was fetched.
			int lastSelectedOption = ((GreetingOptionsAdapater) listView.getAdapter()).getLastSelectedOption();
			handleOptionSelected(lastSelectedOption);
			break;
		case AluConstants.EVENTS.GET_METADATA_GREETING_DETAILS_FINISHED:
			Log.d(TAG, "imap response: GET_METADATA_GREETING_DETAILS_FINISHED");
			mLoading = false;
			List<Greeting> newGreetings = MBox.getInstance().getALUMessagesDB().getGreetingList();
			// Indexes listViewObjects by greeting-list position, so the stored list must not hold
			// more than the three rows. If more than one greeting is selected, the last one sets
			// greetingTypeFromtheServer.
			for (int i = 0; i < newGreetings.size(); i++)
			{
				Greeting newGreeting = newGreetings.get(i);
				listViewObjects.get(i).selected = newGreeting.getIsSelected();
				if (newGreeting.getIsSelected())
				{
					greetingTypeFromtheServer = i;
				}
			}
			((ArrayAdapter<OptionData>) listView.getAdapter()).notifyDataSetChanged();
			stopGauge();
			break;
		case AluConstants.EVENTS.GET_METADATA_GREETING_FAILED:
		case AluConstants.EVENTS.SET_METADATA_GREETING_FAILED:
			Log.d(TAG, "imap response: SET_METADATA_GREETING_FAILED");
			// The dialog is shown only while a request is pending, so a repeated failure event
			// does not show a second dialog.
			if (mLoading)
			{
				mLoading = false;
				stopGauge();
				showDialog(9);
			}
			break;
		case AluConstants.EVENTS.SET_METADATA_GREETING_FINISHED:
			Log.d(TAG, "imap response: SET_METADATA_GREETING_FINISHED");
			mLoading = false;
			// Setting the type always means choosing the default, so row 0 is selected and
			// recorded as the server's current type.
			updateSelectedItem(0);
			greetingTypeFromtheServer = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * The remaining listener callbacks are not used by this screen and are left empty.
	 */
	@Override
	public void uinboxUpdated(long msgId)
	{
	}

	@Override
	public void newMessageReceived(long msgId, long refreshFrom)
	{
	}

	@Override
	public void messageSendProgress(long msgId, double progress)
	{
	}

	@Override
	public void messageSent(long msgId)
	{
	}

	@Override
	public void messageSendError(long msgId, String reason)
	{
	}

	@Override
	public void showBarber(boolean visible)
	{
	}

	@Override
	public void updateUploadBar(double BytesPerSecond)
	{
	}

	@Override
	public void locationRetrieved(Intent intent)
	{
	}

	@Override
	public void notifyDeleteCompleted()
	{
	}

	@Override
	public void mergeCompleted(Intent intent)
	{
	}

	@Override
	public void notifyFirstALUSyncCompleted()
	{
	}

	@Override
	public void notifyVoiceMailAluSetupUpdate()
	{
	}
}
