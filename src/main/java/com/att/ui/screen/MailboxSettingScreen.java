/*
 * Builds and drives the mailbox settings list. populateOptionsList adds OptionData rows in display
 * order and records each row's index in int fields (sync, voicemail1, voicemail2,
 * enableTranscription, proximity, group, notifications, termsAndPolicies); the adapter and
 * handleOptionSelected compare a row's position with those fields to decide checkbox visibility
 * and which screen or dialog to open. The list is rebuilt in every onResume, so the indexes follow
 * the current sync and voicemail-setup state. The three toggle rows share boolean fields that are
 * loaded from MetaSwitchSettings and written back when a checkbox changes.
 */
package com.att.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.ApplicationSettings;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.data.IRequestCodes;
import com.att.ui.tc.TCVmAluSetup;
import com.att.ui.utils.AccessibilityUtils;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.syncmanager.SyncManagerRefresh;

import java.util.ArrayList;
import java.util.List;

public class MailboxSettingScreen extends AbstractFilterBarScreen {

	private static final String TAG = "MailboxSettingScreen";

	/**
	 * Assigned in createOptionsList, so it stays null until the first onResume.
	 */
	private ListView listView = null;
	/**
	 * Row-index fields hold the list position of their row, or -1 when the row is not shown; -1
	 * never equals a real position.
	 */
	private int enableTranscription = -1;
	private int voicemail1 = 0;
	private int voicemail2 = 0;
	private int sync = 0;
	private int proximity = -1;
	private int group = -1;
	private int engineeringScreen;
	private int termsAndPolicies;
	private int notifications;

	/**
	 * Reassigned on every getView call, so it refers to the checkbox of whichever row was bound
	 * last.
	 */
	private CheckBox cbGroup = null;
	/**
	 * Toggle states mirrored from MetaSwitchSettings; getView reads them to check the boxes and
	 * onCheckboxClicked updates them.
	 */
	private boolean isGroup = true;
	private boolean isTranscriptionEnabled = false;
	private boolean isProximityOn = true;
	/**
	 * Read once when the screen is constructed; it picks the password row and screen instead of
	 * the PIN row and screen.
	 */
	private boolean isAluUser = ApplicationSettings.isAluVoicemailCos();

    /**
     * Consulted on each row click; when isAfterEol() is true the voicemail and sync rows only show
     * a dialog.
     */
    private EolManager mEolManager = new EolManager();


	/**
	 * Reused across rebuilds and cleared in place, so each new adapter is handed the same list
	 * instance.
	 */
	private List<OptionData> optionsArr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox_setting_screen);
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(FontUtils.getCVTypeface(2, this));
		retrieveParamsFromSettings();
	}

	private void retrieveParamsFromSettings() {
		isGroup = MetaSwitchSettings.INSTANCE.getGroupSwitcher();
		isTranscriptionEnabled = MetaSwitchSettings.INSTANCE.getTranscriptionSwitcher();
		isProximityOn = MetaSwitchSettings.INSTANCE.getProximitySwitcher();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-inflating replaces the previous views; the following onResume fills the new ListView
		// through createOptionsList.
		setContentView(R.layout.mailbox_setting_screen);
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(FontUtils.getCVTypeface(2, this));
		retrieveParamsFromSettings();
	}

	/**
	 * class for holding information for each option to be shown in options list
	 */
	static final class OptionData {
		public static OptionData EMPTY = new OptionData();
		public int title;
		/**
		 * String resource ids; a text of 0 makes getView hide the body and collapse the title
		 * padding.
		 */
		public int text;
		public int checkBox;
	}

	/**
	 * class to handle views availability for options list
	 */
	private class MailboxSettingAdapter extends ArrayAdapter<OptionData> {
		private LayoutInflater inflater = null;
		private List<OptionData> objects = null;

		/**
		 * Keeps the caller's list so getView reads rows by position from the same list
		 * populateOptionsList filled.
		 */
		public MailboxSettingAdapter(Context context, int textViewResourceId, List<OptionData> items) {
			super(context, textViewResourceId, items);
			objects = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Recycled rows keep their earlier state, so visibility, padding and checkbox state
			// are set on every call, not only for new views.
			if (convertView == null) {
				view = inflater.inflate(R.layout.mailbox_setting_row, parent, false);
			}

			TextView title = (TextView) view.findViewById(R.id.title);
			if (title != null) {
				title.setText(objects.get(position).title);
				title.setTypeface(FontUtils.getCVTypeface(2, MailboxSettingScreen.this));
				// The privacy row is recognised by its body text resource, and a tap on its title
				// opens the privacy page in a browser.
				if (objects.get(position).text == R.string.SettingsPrivacyLinkText) {
					title.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.i(TAG, "onClick URL_SETTINGS_PRIVACY_LINK on title");
							PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
							platformFacade.openInternetBrowser(MailboxSettingScreen.this, Uri.parse("http://www.carrier.example/gen-mobile/privacy-policy?pid=2506"));
						}
					});
				}
			}

			TextView body = (TextView) view.findViewById(R.id.body);
			if (body != null) {
				// A text id of 0 becomes null, which TextUtils.isEmpty treats as empty and so
				// takes the hide-body branch.
				String txt = objects.get(position).text != 0 ? getString(objects.get(position).text) : null;
				if (!TextUtils.isEmpty(txt)) {
					body.setVisibility(View.VISIBLE);
					// Restores the padding saved in the title's tag when a recycled row that once
					// had its body hidden now shows a body.
					if (title != null && title.getTag() instanceof int[]) {
						int[] p = (int[]) title.getTag();
						title.setPadding(p[0], p[1], p[2], p[3]);
					}
					body.setText(txt);
					body.setTypeface(FontUtils.getCVTypeface(2, MailboxSettingScreen.this));
					if (objects.get(position).text == R.string.SettingsPrivacyLinkText) {
						body.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.i(TAG, "onClick URL_SETTINGS_PRIVACY_LINK on body");
								PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
								platformFacade.openInternetBrowser(MailboxSettingScreen.this, Uri.parse("http://www.carrier.example/gen-mobile/privacy-policy?pid=2506"));
							}
						});
					}
				} else {
					body.setVisibility(View.GONE);
					// The original padding is saved as {left, top, right, bottom} only the first
					// time, so later calls cannot overwrite it with the zeroed values.
					if (title.getTag() == null) {
						title.setTag(new int[] { title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom() });
					}
					title.setPadding(0, 0, 0, 0);
					LinearLayout greetingTitle = (LinearLayout) view.findViewById(R.id.greetingTitle);
					greetingTitle.setGravity(Gravity.CENTER_VERTICAL);
				}
			}

			cbGroup = (CheckBox) view.findViewById(R.id.checkBox);
			// The checkbox's tag points back to its row; onCheckboxClicked passes it on to the
			// accessibility helper.
			cbGroup.setTag(view);
			// Example: with voicemail set up and no sync row, voicemail1 is 0, voicemail2 1,
			// enableTranscription 2, proximity 3 and group 4, so position 3 shows the box checked
			// from isProximityOn.
			if (position == group || position == proximity || position == enableTranscription) {

				boolean checked = position == group ? isGroup : (position == proximity ? isProximityOn : isTranscriptionEnabled);

				// Accessibility: Add content description to the view with the checkbox.
				if (title != null && body != null) {
					AccessibilityUtils.createContentDescriptionForViewWithCheckBox(null, view, title.getText().toString() + " " + body.getText().toString(), checked);
				}

				cbGroup.setVisibility(View.VISIBLE);
				cbGroup.setChecked(checked);

			} else
				cbGroup.setVisibility(View.GONE);

			// handleOptionSelected reads this tag back to learn which row was tapped.
			view.setTag(R.id.POSITION, Integer.valueOf(position));

			// Row taps are handled here rather than by the ListView, which createOptionsList makes
			// non-clickable.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleOptionSelected(v);

				}
			});
			return view;
		}
	}

	/**
	 * handle checkbox click based on checkbox title
	 * 
	 * @param view
	 */
	public void onCheckboxClicked(View view) {
		// The checkbox's parent must be the layout holding the title and body views. Rows are told
		// apart by title text, not position; an unmatched title changes no setting but still
		// updates the content description.
		Object parent = view.getTag();
		LinearLayout v = (LinearLayout) view.getParent();

		TextView title = (TextView) v.findViewById(R.id.title);
		TextView body = (TextView) v.findViewById(R.id.body);

		boolean checked = ((CheckBox) view).isChecked();
		String titleText = title.getText().toString();
		if (titleText.equals(getString(R.string.groupTitle))) {
			Log.e(TAG, "GROUP is " + checked);
			isGroup = checked;
			MetaSwitchSettings.INSTANCE.saveInSettings("group", checked, true);

		} else if (titleText.equals(getString(R.string.proximityTitle))) {
			Log.e(TAG, "PROXIMITY is " + checked);
			isProximityOn = checked;
			MetaSwitchSettings.INSTANCE.saveInSettings("proximitysnsr", checked, true);
			// Re-initialises the wake lock so the new proximity setting takes effect.
			EncoreApplication.getInstance().initWakeLock();

		} else if (titleText.equals(getString(R.string.enable_transcription_title))) {
			Log.e(TAG, "TRANSCRIPTION is " + checked);
			isTranscriptionEnabled = checked;
			MetaSwitchSettings.INSTANCE.saveInSettings("transcription", checked, true);
		}

		// Accessibility: Add content description to the view with the checkbox.
		AccessibilityUtils.createContentDescriptionForViewWithCheckBox(parent, view, title.getText().toString() + " " + body.getText().toString(), checked);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	/**
	 * populates the options list
	 * 
	 * @return list of options
	 */
	private List<OptionData> populateOptionsList() {
		// numerator counts the rows already added, so each index field equals that row's position
		// in optionsArr.
		int numerator = 0;
		if (optionsArr == null) {
			optionsArr = new ArrayList<OptionData>();
		} else {
			optionsArr.clear();
		}


        // The sync row appears only while syncAllKey is false and the stored initial-sync state
        // equals SYNC_OVER; otherwise sync stays -1.
        sync = -1;
        if ( !MetaSwitchSettings.INSTANCE.getBooleanFromSettings("syncAllKey", false) ) {
            String initialSyncState =  MetaSwitchSettings.INSTANCE.getStringFromSettings(BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name(), null);
            if (initialSyncState != null && initialSyncState.equals(BusinessLogicReceiver.InitialSyncBarStates.SYNC_OVER.name())) {
                sync = numerator;
                ++numerator;
                OptionData syncData = new OptionData();
                syncData.title = R.string.SettingsSyncTitle;
                syncData.text = R.string.SettingsSync;
                optionsArr.add(syncData);
            }
        }

        // Example: with the sync row shown and setup done, sync is 0, voicemail1 1, voicemail2 2,
        // enableTranscription 3, proximity 4, group 5, notifications 6, termsAndPolicies 7.
        // Without either, voicemail1 is 0, proximity 1, group 2, notifications 3 and
        // termsAndPolicies 4.
        voicemail1 = numerator;
        ++numerator;
        enableTranscription = -1;
        if (!AluUtils.isVoiceMailSetupDone()) {
            OptionData voicemail = new OptionData();
            voicemail.title = R.string.SettingsVoicemailAdd;
            optionsArr.add(voicemail);
        } else {
            OptionData voicemailGreeting = new OptionData();
            voicemailGreeting.title = R.string.VoicemailGreeting;
            voicemailGreeting.text = R.string.SetUpaVoicemailGreeting;
            optionsArr.add(voicemailGreeting);

            // voicemail2 and enableTranscription are assigned only on this branch. Without setup
            // enableTranscription stays -1 and voicemail2 keeps its earlier value, so a click
            // opens the password/PIN screen only while setup is done.
            voicemail2 = numerator;
            ++numerator;

            if (isAluUser) {
                OptionData changePassword = new OptionData();
                changePassword.title = R.string.changeVMPasswordTitle;
                changePassword.text = R.string.changeVMPasswordBody;
                optionsArr.add(changePassword);
                Log.d(TAG, "populateOptionsList: ALU change password added");

            } else {
                OptionData pinNumber = new OptionData();
                pinNumber.title = R.string.voiceMailPinNumberTitle;
                pinNumber.text = R.string.voiceMailPinNumberBody;
                optionsArr.add(pinNumber);
                Log.d(TAG, "populateOptionsList: MsW change PIN added");
            }

            enableTranscription = numerator;
            ++numerator;
            OptionData enableTranscriptionOptionData = new OptionData();
            enableTranscriptionOptionData.title = R.string.enable_transcription_title;
            enableTranscriptionOptionData.text = R.string.enable_transcription_body;
            enableTranscriptionOptionData.checkBox = isTranscriptionEnabled ? android.R.drawable.checkbox_on_background
                    : android.R.drawable.checkbox_off_background;
            optionsArr.add(enableTranscriptionOptionData);
        }

        proximity = numerator;
        ++numerator;
        OptionData proximityOptionData = new OptionData();
        proximityOptionData.title = R.string.proximityTitle;
        proximityOptionData.text = R.string.proximityBody;
        proximityOptionData.checkBox = isProximityOn ? android.R.drawable.checkbox_on_background
                : android.R.drawable.checkbox_off_background;

        optionsArr.add(proximityOptionData);


        group = numerator;
        ++numerator;
        OptionData groupOptionData = new OptionData();
        groupOptionData.title = R.string.groupTitle;
        groupOptionData.text = R.string.groupBody;
        groupOptionData.checkBox = isGroup ? android.R.drawable.checkbox_on_background
                : android.R.drawable.checkbox_off_background;
        optionsArr.add(groupOptionData);

        notifications = numerator;
        ++numerator;
        // This local shadows the field of the same name; the field was already set to the row
        // index on the line above.
        OptionData notifications = new OptionData();
        notifications.title = R.string.NotificationsOptionsTitle;
        optionsArr.add(notifications);

        // Post-increment stores the current index and then advances numerator, the same as the
        // two-step form used above.
        termsAndPolicies = numerator++;
        OptionData termsAndPolicies = new OptionData();
        termsAndPolicies.title = R.string.termsAndPoliciesTitle;
        termsAndPolicies.text = R.string.emptyString;
        optionsArr.add(termsAndPolicies);

        return optionsArr;
	}

	/**
	 * creates list of options to display in screen
	 * 
	 */
	private void createOptionsList() {
		// A new adapter is built on every call, so the rows reflect the indexes and flags as they
		// are now.
		List<OptionData> larr = populateOptionsList();

		listView = (ListView) findViewById(R.id.listView);

		MailboxSettingAdapter listAdapter = new MailboxSettingAdapter(this, R.layout.mailbox_setting_row, larr);
		listView.setAdapter(listAdapter);
		// Items can take focus and descendants are offered focus first, so row and checkbox
		// listeners get the clicks instead of the ListView.
		listView.setClickable(false);
		listView.setEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		listView.setEnabled(true);
	}

	/**
	 * handles a click on a row of the options list
	 * 
	 * @param view
	 */
	private void handleOptionSelected(View view) {
		// The end-of-life check runs before any row action so the voicemail and sync rows cannot
		// start their flows once it applies.
		int position = ((Integer) view.getTag(R.id.POSITION)).intValue();

        if(mEolManager.isAfterEol() && (position == voicemail1 || position == voicemail2 || position == sync)) {
            showEolDialog();
            return;
        }

        if ( position == voicemail1 ) {
            Log.i(TAG, "handleOptionSelected voicemail enabled : " + AluUtils.isVoiceMailEnabled());
            // Opens greetings only when voicemail is both enabled and set up; otherwise the setup
            // state is reset to UNKNOWN and the setup flow starts, with the result delivered to
            // onActivityResult.
            if ( AluUtils.isVoiceMailEnabled() && AluUtils.isVoiceMailSetupDone() ) {

                    // voicemail is on, start greeting screen
                    Intent intent = new Intent(this, GreetingOptionsScreen.class);
                    startActivity(intent);
                    listView.setEnabled(false);
            } else {
                AluUtils.setVmAluSetupState(AluUtils.VmAluSetupState.UNKNOWN);

                Intent intent = new Intent(this, TCVmAluSetup.class);
                intent.putExtra("TurnOn", true);
                startActivityForResult(intent, IRequestCodes.RUN_ALULOGIN_FROM_MENU);
                Log.i(TAG, "startActivityForResult TCVmAluSetup ");
            }
            // The list stays disabled until the next onResume rebuilds it, because
            // createOptionsList enables it again.
            listView.setEnabled(false);

		} else if (position == voicemail2 && AluUtils.isVoiceMailSetupDone()) {
			Intent intent = new Intent(this, isAluUser ? VoicemailEnterPassword.class : VoicemailPinNumberScreen.class);
			startActivity(intent);

		} else if (position == sync) {
			showSyncDialog();
		} else if (position == termsAndPolicies) {
            Intent intent = new Intent(this, TermsAndPoliciesScreen.class);
            startActivity(intent);
		} else if( position == engineeringScreen ) {
            Intent intent = new Intent(this, EngineeringScreen.class);
            startActivity(intent);
        } else if( position == notifications ) {
            Intent intent = new Intent(this, SetupNotificationsScreen.class);
            startActivity(intent);
        } else if (position == group || position == proximity || position == enableTranscription) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            // toggle checkbox
            checkBox.setChecked(!checkBox.isChecked());
            onCheckboxClicked(checkBox);
		}
	}
    /**
     * Shows a single-button message whose only button dismisses it; the other two handlers do
     * nothing.
     */
    private void showEolDialog()
    {
        AlertDlg.Builder builder = new AlertDlg.Builder(this);
        final AlertDlg ad = builder.addBody(getString(R.string.eol_message)).addPrimaryButton(getString(R.string.ok)).build();
        ad.setAlertDlgInterface(new AlertDlgInterface()
        {
            @Override
            public void handleSecondary1Button(View v, boolean checkBoxIsChecked)
            {

            }

            @Override
            public void handleSecondary2Button(View v, boolean checkBoxIsChecked)
            {

            }

            @Override
            public void handlePrimaryButton(View v, boolean checkBoxIsChecked)
            {
                ad.dismiss();
            }
        });
        ad.show();
    }

	/**
	 * when Mailbox settings screen is resuming
	 */
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();

		// The list is rebuilt on every resume so row positions match the current sync and
		// voicemail-setup state.
		stopGauge();

		createOptionsList();
		if (cbGroup != null) {
			isGroup = MetaSwitchSettings.INSTANCE.getGroupSwitcher();
			cbGroup.setChecked(isGroup);
		}

	}

	/**
	 * Show alert popup for syncing cloud
	 */
	private void showSyncDialog() {
		// Confirming resets the progress to 0, sets the sync state to UPLOAD and syncAllKey to
		// true, and starts SyncManagerRefresh with a REFRESH action. Because syncAllKey is now
		// true, the relaunched screen builds its list without the sync row. Cancel runs an empty
		// handler.
		AlertDlg ad = new AlertDlg.Builder(this)
		.addTitle("Cloud Sync")
		.addBody(Html.fromHtml(getString(R.string.CloudSyncDialog)))
		.addPrimaryButton(getString(R.string.BackupButton))
		.addSecondaryButton1(getString(R.string.cancel)).build();

		ad.setAlertDlgInterface(new AlertDlgInterface() {

			@Override
			public void handleSecondary1Button(View v, boolean isChecked) {

			}

			@Override
			public void handleSecondary2Button(View v, boolean isChecked) {

			}

			@Override
			public void handlePrimaryButton(View v, boolean isChecked) {
				BusinessLogicReceiver.setLastProgressPercent(0.0);

				MetaSwitchSettings.INSTANCE.saveInSettings(BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name(), BusinessLogicReceiver.InitialSyncBarStates.UPLOAD.name(), true);

				MetaSwitchSettings.INSTANCE.saveInSettings("syncAllKey", true, true);
				Intent syncIntent = new Intent(EncoreApplication.getContext(), SyncManagerRefresh.class);
				syncIntent.setAction("com.att.action.REFRESH");
				syncIntent.putExtra("synmanager-action", "REFRESH");
				MailboxSettingScreen.this.startService(syncIntent);

				finish();
				Intent intentd = new Intent(EncoreApplication.getContext(), MailboxSettingScreen.class);
				MailboxSettingScreen.this.startActivity(intentd);
			}
		});

		ad.show();

	}


	/**
	 * Returns true only for a non-null cursor with at least one row; the cursor is closed on both
	 * paths, and a null cursor gives false.
	 */
	private boolean isMessgesToDepositExists() {
		Cursor cur = MBox.getInstance().isMessageToDeposit();
		if (cur != null) {
			if (cur.getCount() <= 0) {
				cur.close();
				return false;
			} else {
				cur.close();
				return true;
			}
		}
		return false;
	}

}
