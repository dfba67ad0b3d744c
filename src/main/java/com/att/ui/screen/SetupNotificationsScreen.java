/*
 * Shows a notification settings list where each row toggles a stored flag, opens the system
 * ringtone picker, or opens a vibrate choice dialog. onCreate reads every value from
 * MetaSwitchSettings into fields. populateOptionsList turns those fields into row data in a fixed
 * order whose indexes equal the public position constants, and NotificationsSettingAdapter draws
 * rows from that data and the fields. Clicks reach onClick with the row position in a view tag; it
 * flips or replaces the field, saves it back and redraws the list. Ringtone titles are resolved on
 * a background task that may also reset a missing ringtone to the default.
 */
package com.att.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.ui.data.IRequestCodes;
import com.att.ui.utils.AccessibilityUtils;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SetupNotificationsScreen extends EncoreActivity implements
		View.OnClickListener {
	private static final String TAG = "SetupNotificationsScreen";
	/**
	 * These flags mirror the stored settings and also decide whether the matching ringtone row is
	 * drawn as enabled.
	 */
	private boolean isTxtMsgNotifEnabled = true;// Defaults to
												// ON(SharedPreferences(Default)txtnotif).Used
												// to enable/disable TxtRingTone

	private boolean isVoiceMsgNotifEnabled = true;// Defaults to
													// ON(SharedPreferences(Default)voicenotif)Used
													// to enable/disable
													// VoiceRingTone
	private boolean isMissedCallNotifEnabled = true;// Defaults to
													// ON(SharedPreferences(Default)mcallnotif)

	private boolean isIlluminateWhenSilent = true;// Defaults to
													// ON(SharedPreferences(Default)illnotif)
	private long whenVibrate = VIBRATE_ALWAYS;
	/**
	 * Held as URI strings, or as the localized silent label when silent is chosen.
	 * onActivityResult writes them on the main thread and getValidRingtone on a background thread,
	 * both inside synchronized(this).
	 */
	private String curTxtRingTone = null;
	private String curVoiceRingTone = null;
	/**
	 * Built once by populateOptionsList and reused across adapter rebuilds; each row's index must
	 * equal the position constants below.
	 */
	private ArrayList<OptionNotificationsData> optionsArr;

	/**
	 * Row positions in optionsArr that onClick switches on, so reordering the rows in
	 * populateOptionsList requires changing these values too.
	 */
	public static final int VOICE_RINGTONE = 3;
	public static final int TXT_RINGTONE = 1;
	public static final int TXT_NOTIFICATIONS = 0;
	public static final int VOICE_NOTIFICATIONS = 2;
	public static final int MISSED_CALL_NOTIFICATIONS = 4;

	public static final int VIBRATE = 5;
	/**
	 * Also the item indexes of the vibrate dialog: choosing item 0 stores 0 (always) and item 1
	 * stores 1 (never).
	 */
	public static final long VIBRATE_ALWAYS = 0;
	public static final int VIBRATE_NEVER = 1;
	public static final int SCREEN_ILLUMINATION = 6;

	/**
	 * The system default notification URI captured in onCreate; when it is null, defaults fall
	 * back to the silent label and the picker hides its default entry.
	 */
	private Uri ringURI;

	private ListView lstView;
	private MetaSwitchSettings msSettings;
	private static final String LIST_INSTANCE_STATE = "ListInstanceState";
	/**
	 * Sentinel value in OptionNotificationsData.picture that marks a row showing a checkbox
	 * instead of the image.
	 */
	private int DISPLAY_ONLY_CHECKBOX = -1;
	/**
	 * List scroll state saved in onPause or restored from the Bundle in onCreate, then reapplied
	 * in onResume after the adapter is rebuilt.
	 */
	private Parcelable mListInstanceState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String ring;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_setting_screen);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(FontUtils.getCVTypeface(2,
				SetupNotificationsScreen.this));

		// This becomes the default for both ringtone settings when none is stored.
		ringURI = Settings.System.DEFAULT_NOTIFICATION_URI;
		if (ringURI != null)
			ring = ringURI.toString();
		else
			ring = getString(R.string.silent);

		msSettings = MetaSwitchSettings.INSTANCE;
		isTxtMsgNotifEnabled = msSettings.getBooleanFromSettings(
				"txtnotif", true);
		isVoiceMsgNotifEnabled = msSettings.getBooleanFromSettings(
				"voicenotif", true);
		isMissedCallNotifEnabled = msSettings.getBooleanFromSettings(
				"mcallnotif", true);
		isIlluminateWhenSilent = msSettings.getBooleanFromSettings(
				"illnotif", true);
		whenVibrate = msSettings.getLongFromSettings(
				"whenvibr", VIBRATE_ALWAYS);

		curTxtRingTone = msSettings.getStringFromSettings(
				"txtrng", ring);
		curVoiceRingTone = msSettings.getStringFromSettings(
				"voicerng", ring);

		// The list is built before the saved list state is read; that state is only applied in
		// onResume.
		createOptionsList();
		if (savedInstanceState != null) {
			mListInstanceState = savedInstanceState
					.getParcelable(LIST_INSTANCE_STATE);
		}
	}

	/**
	 * Verify whether the ringtone exists: it can be loaded and its URI is
	 * accessible. Otherwise the setting is reset to the default notification
	 * sound.
	 * 
	 * @param ringToneUri
	 * @return the valid ringtone, or the default one
	 */
	private Ringtone getValidRingtone(Context context, Uri ringToneUri,
			String ringToneType) {
		// The ringtone is reset when RingtoneManager returns none or when its content cannot be
		// opened.
		Ringtone ringTone = RingtoneManager.getRingtone(context, ringToneUri);
		boolean resetRingTone = false;
		if (ringTone == null) {
			resetRingTone = true;
		} else {
			if (!isNotificationUriExists(ringToneUri))
				resetRingTone = true;
		}

		if (resetRingTone) {
			Log.i(TAG, "Ringtone does not exist, update to default ("
					+ ringToneType + ")");
			String ring;
			if (ringURI != null)
				ring = ringURI.toString();
			else
				ring = getString(R.string.silent);
			// Only "txtrng" and "voicerng" are saved. Any other type string leaves settings
			// untouched and just returns the default ringtone.
			// Settings are only reset while the checked ringtone is still the current choice.
			synchronized (this) {
				// Runs on the AsyncTask thread; locking the activity keeps this check-and-save
				// from interleaving with onActivityResult's update of the same fields.
				if (ringToneType.equals("txtrng")
						&& ringToneUri.toString().equals(curTxtRingTone)) {
					MetaSwitchSettings.INSTANCE.saveInSettings(
							"txtrng", ring, true);
					curTxtRingTone = MetaSwitchSettings.INSTANCE
							.getStringFromSettings("txtrng", ring);
				} else if (ringToneType.equals("voicerng")
						&& ringToneUri.toString().equals(curVoiceRingTone)) {
					MetaSwitchSettings.INSTANCE.saveInSettings(
							"voicerng", ring, true);
					curVoiceRingTone = MetaSwitchSettings.INSTANCE
							.getStringFromSettings("voicerng",
									ring);
				}
			}
			// Returns the default ringtone even when no setting was reset, so the row shows the
			// default title whenever the checked one is unusable.
			ringTone = RingtoneManager.getRingtone(context, Uri.parse(ring));
		}

		return ringTone;
	}

	/**
	 * Check if the notification ring tone exists.
	 * 
	 * @param uri
	 *            notification ring tone URI
	 * @return true if uri exists and accessible
	 */
	private boolean isNotificationUriExists(Uri uri) {
		boolean result = false;
		ContentResolver cr = getContentResolver();
		InputStream is = null;
		try {
			is = cr.openInputStream(uri);
			// Opening succeeds only if the content exists and is readable; the stream serves only
			// as a probe and is closed below.
			result = true;
		} catch (FileNotFoundException fnfex) {
			Log.e(TAG, "isNotificationUriExists " + uri + " not found: "
					+ fnfex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioex) {
					Log.e(TAG, "isNotificationUriExists " + uri
							+ " IOException" + ioex);
					// A failed close also counts as not accessible.
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		if (lstView != null) {
			// Captures the scroll position so onResume can restore it on the rebuilt list.
			mListInstanceState = lstView.onSaveInstanceState();
		}
	}

	/**
	 * Asynchronous task for loading the ring tone to display its title in the
	 * screen, to avoid the main thread getting blocked.
	 */

	private class GetValidRingtoneAsync extends AsyncTask<Object, Void, Ringtone> {
		/**
		 * Set in doInBackground and read in onPostExecute, which runs after it on the main thread.
		 */
		private TextView body;

		@Override
		protected Ringtone doInBackground(Object... params) {
			// Params are expected as row body TextView, settings key, then ringtone URI string,
			// the order used by getView's execute calls.
			body = (TextView) params[0];
			Ringtone ringTone = getValidRingtone(
					SetupNotificationsScreen.this, Uri.parse((String)params[2]),(String)params[1]);
			return ringTone;
		}

		@Override
		protected void onPostExecute(Ringtone result) {
			// A null result means neither the stored nor the default ringtone loaded, so the row
			// shows the unknown-ringtone text.
			if (null != result) {
				body.setText(result.getTitle(SetupNotificationsScreen.this));
			} else {
				body.setText(R.string.UnknownRingtone);
			}

		}

	}

	private ArrayList<OptionNotificationsData> populateOptionsList(
			View.OnClickListener listener) {

		// Later calls return the cached list, so onResume's rebuild keeps rows already updated by
		// onClick instead of rereading settings.
		if (optionsArr != null)
			return optionsArr;
		optionsArr = new ArrayList<OptionNotificationsData>();
		OptionNotificationsData txtmsgnotifications = new OptionNotificationsData(
				listener);
		txtmsgnotifications.title = R.string.TxtMsgNotificationsTitle;
		txtmsgnotifications.text = R.string.TxtMsgNotificationsBody;
		txtmsgnotifications.picture = DISPLAY_ONLY_CHECKBOX;
		txtmsgnotifications.checkBox = isTxtMsgNotifEnabled;
		// From KitKat on, the text notification row is shown checked and disabled regardless of
		// the stored txtnotif value, which stays unchanged.
		if(ApplicationUtils.isKitKatAndAbove()) {
			txtmsgnotifications.isViewEnabled = false;
			txtmsgnotifications.checkBox = true;
		}
		optionsArr.add(txtmsgnotifications);
		OptionNotificationsData txtmsgringtone = new OptionNotificationsData(
				listener);
		txtmsgringtone.title = R.string.SelectTxtMsgRingtonTitle;
		txtmsgringtone.text = R.string.SelectTxtMsgRingtonBody;
		// Rows with an image open a picker or dialog instead of toggling.
		txtmsgringtone.picture = android.R.drawable.ic_menu_more;
		optionsArr.add(txtmsgringtone);
		OptionNotificationsData vcmsgnotifications = new OptionNotificationsData(
				listener);
		vcmsgnotifications.title = R.string.VoiceMsgNotificationTitle;
		vcmsgnotifications.text = R.string.VoiceMsgNotificationBody;
		vcmsgnotifications.picture = DISPLAY_ONLY_CHECKBOX;
		vcmsgnotifications.checkBox = isVoiceMsgNotifEnabled;
		optionsArr.add(vcmsgnotifications);
		OptionNotificationsData vcmsgringtone = new OptionNotificationsData(
				listener);
		vcmsgringtone.title = R.string.SelectVoiceMsgRingtonTitle;
		vcmsgringtone.text = R.string.SelectVoiceMsgRingtonBody;
		vcmsgringtone.picture = android.R.drawable.ic_menu_more;
		optionsArr.add(vcmsgringtone);

		OptionNotificationsData mcallnotifications = new OptionNotificationsData(
				listener);
		mcallnotifications.title = R.string.MissedCallsNotificationTitle;
		mcallnotifications.text = R.string.MissedCallNotificationsBody;
		mcallnotifications.picture = DISPLAY_ONLY_CHECKBOX;
		mcallnotifications.checkBox = isMissedCallNotifEnabled;
		optionsArr.add(mcallnotifications);

		OptionNotificationsData whenvibr = new OptionNotificationsData(listener);
		whenvibr.title = R.string.VibrateTitle;
		whenvibr.text = R.string.VibrateBody;
		whenvibr.picture = android.R.drawable.ic_menu_more;
		optionsArr.add(whenvibr);

		OptionNotificationsData scrilluminate = new OptionNotificationsData(
				listener);
		scrilluminate.title = R.string.ScreenIlluminationTitle;
		scrilluminate.text = R.string.ScreenIlluminationBody;
		scrilluminate.picture = DISPLAY_ONLY_CHECKBOX;
		scrilluminate.checkBox = isIlluminateWhenSilent;
		optionsArr.add(scrilluminate);

		return optionsArr;
	}

	private void createOptionsList() {
		// Called from onCreate and from every onResume, so a fresh adapter is attached over the
		// same option objects each time.
		ArrayList<OptionNotificationsData> options = populateOptionsList(this);
		lstView = (ListView) findViewById(R.id.listView);
		NotificationsSettingAdapter listAdapter = new NotificationsSettingAdapter(
				this, R.layout.notifications_setting_row, options);
		lstView.setAdapter(listAdapter);
		// Rows handle their own clicks through the listener set in getView rather than through
		// list item clicks.
		lstView.setClickable(false);
		lstView.setItemsCanFocus(true);
		lstView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

	}

	static final class OptionNotificationsData {
		public int picture;
		public int text;
		public int title;

		public boolean checkBox;

		/**
		 * Receives row clicks; onClick reads the row's POSITION tag to decide the action.
		 */
		View.OnClickListener listener;
		/**
		 * When false, the row and all its children are drawn disabled.
		 */
		public boolean isViewEnabled = true;

		public OptionNotificationsData(View.OnClickListener listener) {
			this.listener = listener;
		}

	}

	private class NotificationsSettingAdapter extends
			ArrayAdapter<OptionNotificationsData> {

		private List<OptionNotificationsData> objects = null;

		private LayoutInflater inflater = null;

		public NotificationsSettingAdapter(Context context, int textViewRes,
				ArrayList<OptionNotificationsData> objects) {
			super(context, textViewRes, objects);
			this.objects = objects;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View view;
			// A new row is inflated on every call and convertView is not reused, so each redraw of
			// a ringtone row starts a new background title lookup.
			view = inflater.inflate(R.layout.notifications_setting_row, parent,
					false);
			TextView title;
			title = (TextView) view.findViewById(R.id.title);
			CheckBox cb;

			if (title != null) {
				title.setText(objects.get(position).title);
				title.setTypeface(FontUtils.getCVTypeface(2,
						SetupNotificationsScreen.this));

			}

			TextView body;
			body = (TextView) view.findViewById(R.id.body);

			if (body != null) {
				if (position == TXT_RINGTONE) {
					// The silent label is compared directly because silent is stored as that text
					// rather than as a URI; any other value is looked up in the background, with a
					// blank placeholder meanwhile.
					if (curTxtRingTone.equals(getString(R.string.silent)))
						body.setText(R.string.silent);
					else {
						body.setText(R.string.emptyString);
						new GetValidRingtoneAsync().execute(body,
								"txtrng", curTxtRingTone);
					}
					// Greys the ringtone row when its notification toggle is off; this enabled
					// state decides body and icon visibility below.
					view.setEnabled(isTxtMsgNotifEnabled);

				} else if (position == VOICE_RINGTONE) {
					if (curVoiceRingTone.equals(getString(R.string.silent)))
						body.setText(R.string.silent);
					else {
						body.setText(R.string.emptyString);
						new GetValidRingtoneAsync().execute(body,
								"voicerng", curVoiceRingTone);
					}

					view.setEnabled(isVoiceMsgNotifEnabled);
				} else {
					body.setText(objects.get(position).text);
				}
				body.setTypeface(FontUtils.getCVTypeface(2,
						SetupNotificationsScreen.this));
				body.setVisibility(view.isEnabled() ? View.VISIBLE
						: View.INVISIBLE);
			}

			int res = objects.get(position).picture;
			ImageView btn = (ImageView) view.findViewById(R.id.imageView1);

			cb = (CheckBox) view.findViewById(R.id.checkBox);
			// The checkbox carries its row position so checkBoxClick can route its click to
			// onClick.
			cb.setTag(R.id.POSITION, position);

			if (res == DISPLAY_ONLY_CHECKBOX) {
				cb.setVisibility(View.VISIBLE);
				btn.setVisibility(View.GONE);
				cb.setChecked(objects.get(position).checkBox);
				cb.setTag(R.id.POSITION, position);
				if (title != null
						&& body != null) {
					String cbCDstr;
					cbCDstr = title.getText().toString();
					cbCDstr += " " + body.getText().toString();
					// Builds the spoken description from the displayed title and body plus the
					// checked state.
					AccessibilityUtils.createContentDescriptionForViewWithCheckBox(
							null, view, cbCDstr, objects.get(position).checkBox);
				}
			} else {
				// Image rows hide the arrow while disabled, e.g. the text ringtone row when text
				// notifications are off.
				btn.setVisibility(view.isEnabled() ? View.VISIBLE : View.GONE);
				cb.setVisibility(View.GONE);
			}

			view.setTag(R.id.POSITION, position);
			view.setOnClickListener(objects.get(position).listener);

			// Applied last, so it overrides the earlier enabled state: ringtone rows end up
			// enabled here because their isViewEnabled is true, while body and icon visibility
			// keep the values chosen above.
			boolean isViewEnabled = objects.get(position).isViewEnabled;
			// Assumes the root of the row layout is a LinearLayout.
			LinearLayout ll = (LinearLayout) view;
			for (int i = 0; i < ll.getChildCount(); i++)
				ll.getChildAt(i).setEnabled(isViewEnabled);
			view.setEnabled(isViewEnabled);

			return view;
		}
	}

	// list row item click handler
	public void checkBoxClick(View v) {
		// Copies the position from the checkbox to its parent row, so onClick sees the same tag as
		// for a row click; the parent must be the row view.
		int position = (Integer) v.getTag(R.id.POSITION);
		View view = (View) v.getParent();
		view.setTag(R.id.POSITION, position);
		this.onClick(view);
	}

	@Override
	public void onClick(View v) {
		// Position tag set in getView or copied by checkBoxClick.
		int id = (Integer) v.getTag(R.id.POSITION);
		switch (id) {
		case TXT_NOTIFICATIONS:
			// Each toggle flips the field, saves it, mirrors it into the row data and redraws. The
			// redraw also updates the dependent ringtone row's enabled look, because getView reads
			// the field.
			isTxtMsgNotifEnabled = !isTxtMsgNotifEnabled;
			msSettings.saveInSettings("txtnotif",
					isTxtMsgNotifEnabled, true);
			optionsArr.get(TXT_NOTIFICATIONS).picture = DISPLAY_ONLY_CHECKBOX;
			optionsArr.get(TXT_NOTIFICATIONS).checkBox = isTxtMsgNotifEnabled;
			((NotificationsSettingAdapter) lstView.getAdapter())
					.notifyDataSetChanged();
			break;
		case TXT_RINGTONE:
			// Request code 138 marks the text ringtone and 139 marks the voice ringtone.
			// callRingTonePicker and onActivityResult compare against these exact values.
			callRingTonePicker(IRequestCodes.TXT_RINGTONE);
			break;
		case VOICE_NOTIFICATIONS:
			isVoiceMsgNotifEnabled = !isVoiceMsgNotifEnabled;
			msSettings.saveInSettings("voicenotif",
					isVoiceMsgNotifEnabled, true);
			optionsArr.get(VOICE_NOTIFICATIONS).picture = DISPLAY_ONLY_CHECKBOX;
			optionsArr.get(VOICE_NOTIFICATIONS).checkBox = isVoiceMsgNotifEnabled;
			((NotificationsSettingAdapter) lstView.getAdapter())
					.notifyDataSetChanged();
			break;

		case VOICE_RINGTONE:
			callRingTonePicker(IRequestCodes.VOICE_RINGTONE);
			break;

		case MISSED_CALL_NOTIFICATIONS:
			isMissedCallNotifEnabled = !isMissedCallNotifEnabled;
			msSettings.saveInSettings("mcallnotif",
					isMissedCallNotifEnabled, true);
			optionsArr.get(MISSED_CALL_NOTIFICATIONS).picture = DISPLAY_ONLY_CHECKBOX;
			optionsArr.get(MISSED_CALL_NOTIFICATIONS).checkBox = isMissedCallNotifEnabled;
			((NotificationsSettingAdapter) lstView.getAdapter())
					.notifyDataSetChanged();
			break;
		case SCREEN_ILLUMINATION:
			isIlluminateWhenSilent = !isIlluminateWhenSilent;
			msSettings.saveInSettings("illnotif",
					isIlluminateWhenSilent, true);
			optionsArr.get(SCREEN_ILLUMINATION).picture = DISPLAY_ONLY_CHECKBOX;
			optionsArr.get(SCREEN_ILLUMINATION).checkBox = isIlluminateWhenSilent;
			((NotificationsSettingAdapter) lstView.getAdapter())
					.notifyDataSetChanged();
			break;

		case VIBRATE:
			showDialog(VIBRATE); // handled below by the
									// overridden
									// onCreateDialog
			break;

		}
	}

	public void callRingTonePicker(int reqcode) {
		// Any request code other than the text one opens the picker for the voice ringtone.
		String curURI = reqcode == IRequestCodes.TXT_RINGTONE ? curTxtRingTone : curVoiceRingTone;
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Ringtones");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
				ringURI != null);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		if (curURI != null && !curURI.equals(getString(R.string.silent)))
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Uri.parse(curURI));
		else // NULL URI here must be SILENT selection
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					(Uri) null);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
				Settings.System.DEFAULT_NOTIFICATION_URI);
		// The request code comes back in onActivityResult and chooses which setting to update.
		startActivityForResult(intent, reqcode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or other results leave both settings unchanged.
		if (resultCode == RESULT_OK) {
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// The picker returns a null URI for silent, which is stored as the silent label so
			// getView and callRingTonePicker recognise it.
			String ringTonePath = uri != null ? uri.toString() : getString(R.string.silent);
			// Shares the lock used by getValidRingtone's reset on the background thread.
			synchronized (this) {
				if (requestCode == IRequestCodes.TXT_RINGTONE) {
					curTxtRingTone = ringTonePath;
					msSettings.saveInSettings("txtrng",
							curTxtRingTone, true);
				} else if (requestCode == IRequestCodes.VOICE_RINGTONE) {
					curVoiceRingTone = ringTonePath;
					msSettings.saveInSettings("voicerng",
							curVoiceRingTone, true);
				}
			}
			((NotificationsSettingAdapter) lstView.getAdapter())
					.notifyDataSetChanged();

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Only the vibrate dialog is built here, whatever the id; the items must stay in the order
		// always then never to match the stored values.
		CharSequence[] items = {getString(R.string.alwaysItem),
				getString(R.string.neverItem)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.VibrateTitle));
		// whenVibrate (0 or 1) preselects the matching item.
		builder.setSingleChoiceItems(items, (int) whenVibrate,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The clicked index is saved as the new value, e.g. tapping never stores
						// 1.
						whenVibrate = item;
						msSettings.saveInSettings("whenvibr",
								whenVibrate, true);
						dialog.dismiss();
					}
				});
		// Cancel closes the dialog without saving.
		builder.setNeutralButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();

					}
				});

		AlertDialog alert = builder.create();
		return (alert);

	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		// Rebuilds the adapter so ringtone rows rerun their title lookup, then restores the scroll
		// state over it.
		createOptionsList();
		if (mListInstanceState != null && lstView != null) {
			lstView.onRestoreInstanceState(mListInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under LIST_INSTANCE_STATE for onCreate to read back.
		if (lstView != null) {
			outState.putParcelable(LIST_INSTANCE_STATE,
					lstView.onSaveInstanceState());
		}
	}

}
