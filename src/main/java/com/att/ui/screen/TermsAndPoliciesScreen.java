/*
 * Shows a three-row menu where tapping a row opens the about screen, the terms screen, or the
 * privacy page in a browser through the platform facade service. onCreate sets the layout and the
 * title. Each onResume builds a fresh adapter over the cached option list. The adapter tags every
 * row view with its position, and the click handler reads that tag back to pick the action, so the
 * order in populateOptionsList must match the OPTION_ constants.
 */
package com.att.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.ui.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class TermsAndPoliciesScreen extends EncoreActivity {

	private static final String TAG = "TermsAndPoliciesScreen";

	/**
	 * Built on the first populateOptionsList call and reused on later resumes, so the rows are
	 * created once per activity instance.
	 */
	private List<OptionData> optionsArr;

	/**
	 * List of options in the settings screen
	 */
	private ListView listView;

	/**
	 * Row positions in the order populateOptionsList adds them; handleOptionSelected compares the
	 * tagged position against these, so reordering the list without changing these values opens
	 * the wrong screen.
	 */
	static final int OPTION_ABOUT = 0;
	static final int OPTION_TERMS = 1;
	static final int OPTION_POLICIES = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox_setting_screen);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(FontUtils.getCVTypeface(
				2, this));
		title.setText(R.string.termsAndPoliciesTitle);

	}

	@Override
	protected void onResume() {
		super.onResume();
		createOptionsList();
	}

	/**
	 * Runs on every resume, so a new adapter is set each time over the same cached options. The
	 * list itself is not clickable; clicks come from the per-row listeners the adapter attaches,
	 * and FOCUS_AFTER_DESCENDANTS with items-can-focus lets those row views take focus.
	 */
	private void createOptionsList() {

		List<OptionData> options = populateOptionsList();
		listView = (ListView) findViewById(R.id.listView);
		TermsAndPoliciesOptionsAdapter listAdapter = new TermsAndPoliciesOptionsAdapter(
				TermsAndPoliciesScreen.this, R.layout.mailbox_setting_row,
				options);
		listView.setAdapter(listAdapter);
		listView.setClickable(false);
		listView.setEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

	}

	private List<OptionData> populateOptionsList() {

		// if the list is initialized, return it
		if (optionsArr != null) {
			return optionsArr;
		}

		optionsArr = new ArrayList<OptionData>();
		// 0. About unified Inbox
		OptionData aboutUnifiedInbox = new OptionData();
		aboutUnifiedInbox.title = R.string.AboutUnifiedInbox;
		// The empty string resource makes the adapter hide the body and center the title; a value
		// of 0 would have the same effect, because no lookup is done and the text stays null.
		aboutUnifiedInbox.text = R.string.emptyString;
		optionsArr.add(aboutUnifiedInbox);

		// 1. Term and conditions
		OptionData tremAndConditions = new OptionData();
		tremAndConditions.title = R.string.ATTtermsAndCondistionTitle;
		// no body text needed for this option
		tremAndConditions.text = R.string.emptyString;
		optionsArr.add(tremAndConditions);

		// 2. Privacy policy
		OptionData privacyLinkOptionData = new OptionData();
		privacyLinkOptionData.title = R.string.SettingsPrivacyLinkTitle;
		privacyLinkOptionData.text = R.string.SettingsPrivacyLinkText;
		optionsArr.add(privacyLinkOptionData);

		return optionsArr;
	}

	private void handleOptionSelected(View v) {
		
		// The tag is set in getView as an Integer position; unboxing it relies on every clicked
		// view coming from that adapter. A position outside 0 to 2 matches no branch and does
		// nothing.
		int positionInList = (Integer) v.getTag(R.id.POSITION);

		if (positionInList == OPTION_ABOUT) {

			Intent intent = new Intent(this, AboutUnifiedInboxScreen.class);
			startActivity(intent);

		} else if (positionInList == OPTION_TERMS) {

			Intent intent = new Intent(this, TermsAndConditionScreen.class);
			startActivity(intent);

		} else if (positionInList == OPTION_POLICIES) { // open
			// the privacy policy URL
			Log.i(TAG, "handleOptionSelected URL_SETTINGS_PRIVACY_LINK");
			PlatformActivitiesFacade platformFacade = getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
			// Only the privacy row leaves the app, opening an external browser through the facade
			// service instead of starting an activity.
			platformFacade.openInternetBrowser(this, Uri.parse("http://www.carrier.example/gen-mobile/privacy-policy?pid=2506"));
		}

	}

	/**
	 * Keeps its own reference to the list it is given, which is the cached optionsArr, and reads
	 * each row's title and text resources from it by position.
	 */
	private class TermsAndPoliciesOptionsAdapter extends ArrayAdapter<OptionData> {
		private LayoutInflater inflater = null;
		private List<OptionData> objects = null;

		public TermsAndPoliciesOptionsAdapter(Context context,
				int textViewResourceId, List<OptionData> objectsList) {
			super(context, textViewResourceId, objectsList);
			objects = objectsList;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			// Inflates a new row only when the list has no recycled view to reuse.
			if (convertView == null) {
				view = inflater.inflate(R.layout.mailbox_setting_row, parent,
						false);
			} else {
				view = convertView;
			}

			TextView title = (TextView) view.findViewById(R.id.title);
			TextView body = (TextView) view.findViewById(R.id.body);
			CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);

			String txt = null;
			if (title != null) {
				title.setText(objects.get(position).title);
				title.setTypeface(FontUtils.getCVTypeface(
						2,
						TermsAndPoliciesScreen.this));
			}

			if (body != null) {

				// A text of 0 means no resource, so getString is skipped and txt stays null, which
				// TextUtils.isEmpty treats like an empty string. For example, the about row
				// resolves to an empty string and takes the else branch, while the privacy row
				// shows its body.
				if (objects.get(position).text != 0) {
					txt = getString(objects.get(position).text);
				}
				if (!TextUtils.isEmpty(txt)) {
					body.setText(objects.get(position).text);
					body.setTypeface(FontUtils.getCVTypeface(
							2,
							TermsAndPoliciesScreen.this));
				} else {
					// in case no body text, style the title
					body.setVisibility(View.GONE);
					title.setPadding(0, 0, 0, 0);
					LinearLayout layout = (LinearLayout) view
							.findViewById(R.id.greetingTitle);
					layout.setGravity(Gravity.CENTER_VERTICAL);
				}
			}
			// These rows have no checkbox state, so the checkbox in the shared row layout is
			// hidden.
			cb.setVisibility(View.GONE);

			// set tag for click event to handle
			view.setTag(R.id.POSITION, position);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleOptionSelected(v);
				}
			});

			return view;
		}

	}

	static final class OptionData {
		public int title;
		public int text;
	}

}
