package com.att.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Conversation info of a group thread: lists the thread's participants by name (or number) and
 * phone type. A participant opens its contact info screen; a message sent from there is handed
 * back to the thread screen as this screen's result.
 *
 * Extras in: "recipients" (String[], the participants' numbers or addresses), "phone_lookup_pairs"
 * (the thread's number/contact-lookup pairs), "is_remove_contact_me" (the user's own "Me:" entries
 * are left out of the list).
 */
public class PeopleListScreen extends EncoreActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "PeopleListScreen";

	/** Request code of the contact info screen (as ContactInfoCommand uses). */
	private static final int REQUEST_CONTACT_INFO = 107;

	/** One row: the participant's address, contact lookup and the name shown. */
	static class Participant {
		String address;
		String lookup;
		String name;
		String type;

		@Override
		public String toString() {
			return name;
		}
	}

	private final ArrayList<Participant> participants = new ArrayList<Participant>();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.conversation_info);

		Intent intent = getIntent();
		String[] recipients = intent.getStringArrayExtra("recipients");
		HashMap<String, String> lookups = IUMessage.getPhoneLookupsMap(intent.getStringExtra("phone_lookup_pairs"));
		boolean removeMe = intent.getBooleanExtra("is_remove_contact_me", false);
		participants.addAll(buildParticipants(recipients, lookups, removeMe));
		Log.i(TAG, "participants: " + participants.size());

		listView = new ListView(this);
		listView.setId(android.R.id.list);
		listView.setAdapter(new ArrayAdapter<Participant>(this, android.R.layout.simple_list_item_2, android.R.id.text1,
				participants) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Participant p = getItem(position);
				TextView second = (TextView) row.findViewById(android.R.id.text2);
				// The number is shown under a contact's name; a bare number is shown once.
				String detail = TextUtils.equals(p.name, p.address) ? "" : p.address;
				if (!TextUtils.isEmpty(p.type)) {
					detail = TextUtils.isEmpty(detail) ? p.type : p.type + " " + detail;
				}
				second.setText(detail);
				return row;
			}
		});
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	/**
	 * The rows for the given addresses, each once, in the given order; "Me:" entries are dropped
	 * when removeMe is set, and so are empty ones.
	 */
	private ArrayList<Participant> buildParticipants(String[] recipients, HashMap<String, String> lookups,
			boolean removeMe) {
		ArrayList<Participant> list = new ArrayList<Participant>();
		if (recipients == null) {
			return list;
		}
		ArrayList<String> seen = new ArrayList<String>();
		for (String r : recipients) {
			if (TextUtils.isEmpty(r)) {
				continue;
			}
			String address = r.trim();
			if (removeMe && address.toLowerCase().startsWith(ContactUtils.ME_PREFIX.toLowerCase())) {
				continue;
			}
			if (seen.contains(address)) {
				continue;
			}
			seen.add(address);
			Participant p = new Participant();
			p.address = address;
			p.lookup = lookups.get(address);
			ContactUtils.FormattedSender formatted = ContactUtils.getFormattedName(this, p.lookup, address);
			p.name = (formatted != null && !TextUtils.isEmpty(formatted.name)) ? formatted.name : address;
			p.type = (formatted != null) ? formatted.type : null;
			list.add(p);
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Participant p = participants.get(position);
		Intent intent = new Intent(this, ContactInfoScreen.class);
		intent.putExtra("lookup", p.lookup);
		intent.putExtra("phone_number", p.address);
		intent.putExtra("phone_type", p.type);
		startActivityForResult(intent, REQUEST_CONTACT_INFO);
	}

	/**
	 * A message sent to a participant from the contact info screen closes this screen and goes back
	 * to the thread screen as a sent one-recipient message, so the thread screen can show it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CONTACT_INFO || resultCode != RESULT_OK || data == null) {
			return;
		}
		long msgId = data.getLongExtra("message_id", 0);
		if (msgId <= 0) {
			return;
		}
		Intent result = new Intent();
		result.putExtra("message_id", msgId);
		result.putExtra("thread_id", data.getLongExtra("thread_id", 0));
		result.putExtra("message_was_sent", true);
		result.putExtra("recipients_count", 1);
		result.putExtra("isGroupMode", false);
		setResult(RESULT_OK, result);
		finish();
	}
}
