/*
 * Runs a tabbed picker that returns one attachment to the activity that started it. The first tab
 * lists camera and gallery sources for pictures and video, the second lists audio files found in
 * the media store, and location rows lead to the device position or to address, business or
 * recent-location screens. A completed pick ends in setResult with a CONTENT_TYPE code, usually a
 * data URI and a message_text name, followed by finish. Camera, gallery and search screens are
 * started for a result, and onActivityResult turns their answers into that reply; for new photos
 * it uses the static imageUri written by createImageFile. Getting the device position goes through
 * a permission dialog, then GPS with a 20 second timeout, then the network provider with another
 * 20 seconds, then a request to the SyncManager service, and the answer arrives through
 * locationRetrieved while the listener registered in onCreate stays in place until onDestroy.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.location.EncoreLocationListener;
import com.att.logger.Log;
import com.att.mms.camera.extra.HTC_Aria;
import com.att.mms.camera.extra.Huawei_Titan_U8800_51;
import com.att.mms.camera.extra.LG_P925;
import com.att.mms.camera.extra.Motorola_Enzo;
import com.att.mms.camera.extra.Motorola_FlipSide_MB508;
import com.att.mms.camera.extra.PhoneExtraDataBuiler;
import com.att.mms.camera.extra.Samsung;
import com.att.mms.camera.extra.SonyErricson_R800at;
import com.att.mobile.android.sdkenhancements.content.ContentResolverEnhancer;
import com.att.ui.data.IRequestCodes;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.Business;
import com.att.uinbox.syncmanager.SyncManager;
import com.att.utils.EncoreMimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Implements BusinessLogicListener only to receive locationRetrieved; the other callbacks are
 * empty or just log.
 */
public class InsertExtraTabs extends TabActivity implements BusinessLogicListener {

	/**
	 * Codes placed in the CONTENT_TYPE extra of the result intent so the caller can tell what was
	 * chosen; the negative ones report a pick that could not be used.
	 */
	public static final int RESULT_UNKNOWN = -1;
	public static final int RESULT_UNSUPPORTED_TYPE = -2;
	public static final int RESULT_UNSUPPORTED_PROVIDER = -3;
	public static final int RESULT_IMAGE_URI = 10;
	public static final int RESULT_VIDEO_URI = 12;
	public static final int RESULT_AUDIO_URI = 11;
	public static final int RESULT_EMOTICON = 13;
	public static final int RESULT_MY_LOCATION = 14;
	public static final int RESULT_BUSINESS_LOCATION = 15;
	public static final int RESULT_SENT_LOCATION = 16;
	public static final int RESULT_ADDRESS_LOCATION = 17;
	public static final int RESULT_VCALENDAR_URI = 18;
	public static final int RESULT_VCARD_URI = 19;
	/**
	 * FROM_LIB_PICTURE and FROM_LIB_VIDEO serve both as positions in the picture/video list and as
	 * request codes for the gallery pickers, so onActivityResult switches on the same values.
	 */
	public static final int FROM_LIB_AUDIO = 0;
	public static final int FROM_LIB_PICTURE = 2;
	public static final int FROM_LIB_VIDEO = 3;
	public static final int TAKE_VIDEO = 1;
	/**
	 * Positions in the location row list; the tapped one is stored in mLocationItemSelected so the
	 * permission dialog knows which action to continue.
	 */
	public static final int FIND_ADDRESS = 1;
	public static final int FIND_BUSINESS = 2;
	public static final int MY_LOCATION = 0;
	public static final int RECENTLY_SENT = 3;
	/**
	 * Extra keys shared with the caller: ORINATION carries image orientation, CONTENT_TYPE carries
	 * one of the RESULT codes, and IS_AUDIO_ONLY is read in onCreate to hide the picture tab.
	 */
	public static final String ORINATION = "orination";
	public static final String CONTENT_TYPE = "ExtraType";
	public static final String IS_AUDIO_ONLY = "iao";

	/**
	 * Title for the MediaStore values built on each photo tap, with sPhotoCount between name and
	 * extension, e.g. new-photo-name0.jpg and then new-photo-name1.jpg.
	 */
	private static final String NEW_PHOTO_FILE_NAME = "new-photo-name";
	private static final String NEW_PHOTO_FILE_EXTENTION = ".jpg";
	/**
	 * Prefix and suffix around the timestamp in createImageFile, giving names of the form
	 * IMG_yyyyMMdd_HHmmss.jpg.
	 */
	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SURFIX = ".jpg";
	/**
	 * Values stored under the PermissionDialogState setting; NEVER_SHOWN is only the default when
	 * reading, and only ALLOWED lets shouldShowPermissionDialog skip the dialog.
	 */
	private static final long LOCATION_PERMISSION_DIALOG_NEVER_SHOWN = -1;
	private static final long LOCATION_PERMISSION_DIALOG_DECLINED = 0;
	private static final long LOCATION_PERMISSION_DIALOG_ALLOWED = 1;
	private static final long LOCATION_PERMISSION_DIALOG_ALLOW_THIS_TIME = 2;

	/**
	 * Message id sent when the GPS provider does not return a location
	 * within 20 seconds
	 */
	private static final int MESSAGE_WAIT_FOR_GPS_LOCATION = 8001;
	/**
	 * Posted when the network provider has not answered within 20 seconds; the handler then falls
	 * back to the empty-location service request.
	 */
	private static final int MESSAGE_WAIT_FOR_WIRELESS_LOCATION = 8002;

	/**
	 * Static, so the counter keeps rising across instances in the same process; it only varies the
	 * title put in the ContentValues.
	 */
	private static int sPhotoCount = 0;

	public static final int TAKE_PHOTO = 0;
	/**
	 * Tab indices into the TabHost; EMOTICON_TAB shares index 1 with AUDIO_TAB.
	 */
	public static final int PICTURE_TAB = 0;
	public static final int AUDIO_TAB = 1;
	public static final int EMOTICON_TAB = 1;

	private final static String TAG = "InsertExtraTabs";
	/**
	 * Number of tabs built in onCreate; each TAB_* array below must hold this many entries,
	 * indexed by tab position.
	 */
	private final static int NUM_TABS = 2;
	/**
	 * Set by createImageFile to the absolute path of the capture target and read back in
	 * onActivityResult for NEW_PHOTO; being static, it stays set while the process lives even if
	 * this activity instance is replaced.
	 */
	private static Uri imageUri = null;
	/**
	 * Read by the timeout handler: while false, a lapsed GPS timer tries the network provider and
	 * a lapsed network timer sends the empty-location request. startGpsRequest resets it to false,
	 * and other code can set it through the static setter.
	 */
	private static boolean isGetMyLocationIntentSent = false;

	ListView picList;
	private int densityDpi;

	/**
	 * Row labels from the pictureOrVideoTabList array; their order must match TAKE_PHOTO,
	 * TAKE_VIDEO, FROM_LIB_PICTURE and FROM_LIB_VIDEO because getView and the click listener
	 * switch on position.
	 */
	private String[] picOrVideoListItems = null;
	private ExtraPicAdapter picOrVideoListAdapter = null;

	private ListView mAudioList;

	/**
	 * Parallel lists filled in pairs by initAudioFileListFor, so index i of the display names
	 * belongs to index i of the file paths. sortedDisplayNames is the sorted copy the audio
	 * adapter shows, and rows map back to paths through indexOf.
	 */
	private ArrayList<String> audioFileName = null;
	private ArrayList<String> audioDisplayName = null;
	private String[] sortedDisplayNames = null;

	private String[] tabDescription = null;
	private View tabView[];
	private ExtraAudioAdapter audioListAdapter = null;
	/**
	 * Index of the highlighted tab; the tab change listener uses it to clear the old highlight
	 * before storing the new index.
	 */
	private int lastTabSelection = 0;
	private TextView tabDescriptionTV = null;

	private final int TAB_TEXT_ID[] = { R.string.extraPicVideo,
			R.string.extraAudio };
	private final int TAB_BACK_ID[] = { R.drawable.insert_pic_video,
			R.drawable.insert_audio };
	private final int TAB_CONTENT_ID[] = { R.id.pic_video_items,
			R.id.audio_items };

	private final int TAB_CONTENT_DESCRIPTION[] = {
			R.string.picture_video_tab_content_description,
			R.string.audio_tab_content_description };

	/**
	 * Size limit for recorded video, read from the videoLimit extra (604160 when absent) and
	 * passed to the camera intents.
	 */
	private int availableSpace;

	/**
	 * Location row last tapped, kept so the permission dialog buttons can continue with that
	 * action.
	 */
	protected int mLocationItemSelected;

	// LOCATION

	private LocationManager locationManager = null;
	/**
	 * Created anew by each startGpsRequest; it receives the GPS and network timeout messages.
	 */
	private Handler handlerWaitingForLocation;

	/**
	 * One listener is registered for whichever provider is active, so cancelGpsRequest removes GPS
	 * and network updates in a single call.
	 */
	private LocationListener mlocListener = new EncoreLocationListener();
	/**
	 * Holds the AlertDlg that onCreateDialog built most recently, apart from the searching dialog,
	 * which has its own field.
	 */
	private AlertDlg alertDialog;

	public static boolean isGetMyLocationIntentSent() {
		return isGetMyLocationIntentSent;
	}

	public static void setGetMyLocationIntentSent(
			boolean isGetMyLocationIntentSent) {
		InsertExtraTabs.isGetMyLocationIntentSent = isGetMyLocationIntentSent;
	}

	/**
	 * Builds dialogs by id for showDialog: 15 location permission, 6 SD card not found, 16 no
	 * location found, 14 searching, 33 service unavailable. The platform creates each id once and
	 * reuses it on later shows, so the listeners set here remain in effect.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDlg.Builder builder;

		switch (id) {
		case 15:
			builder = new AlertDlg.Builder(this);
			alertDialog = builder
					.addTitle(getString(R.string.locationPermissionDialogTitle))
					.addBody(getString(R.string.locationPermissionDialogMessage))
					.addPrimaryButton(
							getString(R.string.locationPermissionDialogAllow))
					.addSecondaryButton1(
							getString(R.string.locationPermissionDialogAllowThisTime))
					.addSecondaryButton2(
							getString(R.string.locationPermissionDialogDecline))
					.build();

			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handlePrimaryButton(View v,
						boolean checkBoxIsChecked) {
					// Storing ALLOWED makes shouldShowPermissionDialog return false from now on;
					// the chosen action then proceeds, and any item other than MY_LOCATION opens
					// business search.
					MetaSwitchSettings.INSTANCE.saveInSettings(
							"PermissionDialogState",
							LOCATION_PERMISSION_DIALOG_ALLOWED, true);
					if (mLocationItemSelected == MY_LOCATION) {
						getMyLocation();
					} else {
						startFindaBusinessView();
					}
				}

				@Override
				public void handleSecondary1Button(View v,
						boolean checkBoxIsChecked) {
					// ALLOW_THIS_TIME lets this request go on but leaves
					// shouldShowPermissionDialog returning true, so the dialog appears again next
					// time.
					MetaSwitchSettings.INSTANCE.saveInSettings(
							"PermissionDialogState",
							LOCATION_PERMISSION_DIALOG_ALLOW_THIS_TIME, true);
					if (mLocationItemSelected == MY_LOCATION) {
						getMyLocation();
					} else {
						startFindaBusinessView();
					}

				}

				@Override
				public void handleSecondary2Button(View v,
						boolean checkBoxIsChecked) {
					// On decline, MY_LOCATION falls back to the address search, FIND_BUSINESS
					// still opens business search, and any other item does nothing.
					MetaSwitchSettings.INSTANCE.saveInSettings(
							"PermissionDialogState",
							LOCATION_PERMISSION_DIALOG_DECLINED, true);
					if (mLocationItemSelected == MY_LOCATION) {
						startFindanAddressView();
					} else if (mLocationItemSelected == FIND_BUSINESS) {
						startFindaBusinessView();
					}
				}
			});

			dialog = alertDialog;
			break;
		case 6:
			builder = new AlertDlg.Builder(this);
			alertDialog = builder.addBody(getString(R.string.sdcardNotFound))
					.addPrimaryButton(getString(R.string.ok)).build();

			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v,
						boolean checkBoxIsChecked) {
				}

				@Override
				public void handleSecondary1Button(View v,
						boolean checkBoxIsChecked) {
				}

				@Override
				public void handlePrimaryButton(View v,
						boolean checkBoxIsChecked) {
					// This alert is shown from the camera rows and from locationRetrieved, so its
					// OK button also clears location timers, provider updates and the service
					// lookup.
					cancelMyLocationRequest();

				}
			});

			dialog = alertDialog;
			break;
		case 16:
			builder = new AlertDlg.Builder(this);
			alertDialog = builder
					.addBody(getString(R.string.noLocationFoundMessage))
					.addPrimaryButton(getString(R.string.ok)).build();

			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v,
						boolean checkBoxIsChecked) {
				}

				@Override
				public void handleSecondary1Button(View v,
						boolean checkBoxIsChecked) {
				}

				@Override
				public void handlePrimaryButton(View v,
						boolean checkBoxIsChecked) {
					// Closing the no-location alert also clears any timer or provider registration
					// still pending.
					cancelMyLocationRequest();

				}
			});

			dialog = alertDialog;
			break;
		case 14:
			builder = new AlertDlg.Builder(this);
			// Kept in its own field so locationRetrieved can check isShowing before dismissing id
			// 14.
			locationRetreiviengDialog = builder
					.addBody(getString(R.string.searchingLocationMsg))
					.addPrimaryButton(getString(R.string.cancel)).build();

			locationRetreiviengDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v,
						boolean checkBoxIsChecked) {
				}

				@Override
				public void handleSecondary1Button(View v,
						boolean checkBoxIsChecked) {
				}

				@Override
				public void handlePrimaryButton(View v,
						boolean checkBoxIsChecked) {
					// Cancel clears both timeouts, the provider listener and the service-side
					// lookup.
					cancelMyLocationRequest();

				}
			});

			dialog = locationRetreiviengDialog;
			break;
		case 33:
			builder = new AlertDlg.Builder(this);
			alertDialog = builder
					.addBody(getString(R.string.service_temporarily_unavailable))
					.addPrimaryButton(getString(R.string.ok)).build();

			alertDialog.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v,
						boolean checkBoxIsChecked) {
				}

				@Override
				public void handleSecondary1Button(View v,
						boolean checkBoxIsChecked) {
				}

				@Override
				public void handlePrimaryButton(View v,
						boolean checkBoxIsChecked) {

				}
			});

			dialog = alertDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private AlertDlg locationRetreiviengDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Value of lastTabSelection on entry, put back at the end of the audio-only branch after
		// setCurrentTab has changed it through the tab listener.
		int lastHolder = lastTabSelection;
		setContentView(R.layout.extra_tabs);
		Resources res = getResources();
		// One indicator view per tab, read again by the tab change listener to swap highlight
		// colours.
		tabView = new View[NUM_TABS];
		// Registers for callbacks such as locationRetrieved; onDestroy removes this registration.
		BusinessLogicReceiver.addBusinessLogicListener(this);
		picOrVideoListItems = res.getStringArray(R.array.pictureOrVideoTabList);
		tabDescription = res.getStringArray(R.array.insertExtraDescription);
		tabDescriptionTV = (TextView) findViewById(R.id.tab_description);
		tabDescriptionTV.setTypeface(FontUtils.getCVTypeface(2, this));
		picList = (ListView) findViewById(R.id.pic_video_items);
		picOrVideoListAdapter = new ExtraPicAdapter();
		picList.setAdapter(picOrVideoListAdapter);
		// Rows take focus and handle their own clicks through listeners set in
		// ExtraPicAdapter.getView, so the list itself is not clickable.
		picList.setItemsCanFocus(true);
		picList.setClickable(false);
		picList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		Intent intent = getIntent();
		availableSpace = intent.getIntExtra("videoLimit", 604160);
		mAudioList = (ListView) findViewById(R.id.audio_items);
		final TabHost tabHost = getTabHost();

		// Set the divider of the tabs
		getTabWidget().setDividerDrawable(R.drawable.insert_icon_divider);

		LayoutInflater li = getLayoutInflater();
		// Builds each tab indicator from extra_tab, taking icon, label, content description and
		// content view from the TAB_* arrays at index i.
		for (int i = 0; i < NUM_TABS; i++) {
			tabView[i] = li.inflate(R.layout.extra_tab, null, false);
			ImageView tabImage = (ImageView) tabView[i]
					.findViewById(R.id.tabImage);
			TextView tabText = (TextView) tabView[i].findViewById(R.id.tabText);
			tabText.setTypeface(FontUtils.getCVTypeface(2, this));
			tabImage.setImageResource(TAB_BACK_ID[i]);
			tabImage.setFocusable(true);
			tabImage.setClickable(false);
			tabImage.setFocusableInTouchMode(true);
			// The tag holds the tab index so the shared focus listener can tell which tab its view
			// belongs to.
			tabImage.setTag(Integer.valueOf(i));
			tabImage.setContentDescription(getString(TAB_CONTENT_DESCRIPTION[i]));
			// When a tab icon gains focus, for example through keypad navigation, its tab becomes
			// current unless that tab was disabled.
			tabImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					int index = ((Integer) v.getTag()).intValue();
					if (hasFocus) {
						if (tabHost.getTabWidget().getChildTabViewAt(index)
								.isEnabled()) {
							tabHost.setCurrentTab(index);
						}
					}
				}
			});
			tabText.setText(TAB_TEXT_ID[i]);
			TabHost.TabSpec spec = tabHost.newTabSpec("tab" + i);
			spec.setContent(TAB_CONTENT_ID[i]);
			spec.setIndicator(tabView[i]);
			getTabHost().addTab(spec);
		}
		// Must run after all tabs are added because it looks them up with getChildTabViewAt.
		disableTabsIfNeeded(tabHost);
		// lastTabSelection is 0 here unless disableTabsIfNeeded has set it to 1.
		tabHost.setCurrentTab(lastTabSelection);
		tabDescriptionTV.setText(tabDescription[lastTabSelection]);
		FrameLayout frame = (FrameLayout) tabView[lastTabSelection]
				.findViewById(R.id.tab);
		frame.setBackgroundResource(R.color.insert_extra_pic_selected);
		// Runs on every tab switch: loads audio the first time the audio tab shows with an empty
		// list, moves the highlight from the previous tab to the current one and updates the
		// description text.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				TabHost tabHost = getTabHost();
				int currTabIndex = tabHost.getCurrentTab();
				if (currTabIndex == AUDIO_TAB && mAudioList.getCount() == 0) {
					initAudioContent();
				}
				FrameLayout frameLast = (FrameLayout) tabView[lastTabSelection]
						.findViewById(R.id.tab);
				FrameLayout frameCurrent = (FrameLayout) tabView[currTabIndex]
						.findViewById(R.id.tab);
				String tabDescriptionTV_Text = "";
				// Guards the array lookup; an index outside tabDescription leaves the highlights
				// unchanged and clears the description.
				if (currTabIndex >= 0 && currTabIndex < tabDescription.length) {
					frameLast
							.setBackgroundResource(R.color.insert_extra_pic_background);
					frameCurrent
							.setBackgroundResource(R.color.insert_extra_pic_selected);
					tabDescriptionTV_Text = tabDescription[currTabIndex];
				}
				tabDescriptionTV.setText(tabDescriptionTV_Text);
				lastTabSelection = currTabIndex;
			}
		});

		// disable focus on children in content view
		picList.setFocusable(false);
		picList.setClickable(false);
		mAudioList.setFocusable(false);
		mAudioList.setClickable(false);
		// densityDpi is read later, when a photo is taken, to choose the capture quality.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		densityDpi = displaymetrics.densityDpi;
		// Audio-only mode hides and disables the picture tab and shows audio. If audio is already
		// current, setCurrentTab would fire no change event, so an empty list is loaded directly;
		// otherwise switching tabs triggers the listener, which loads it.
		boolean isAudioOnly = getIntent().getBooleanExtra(IS_AUDIO_ONLY, false);
		if(isAudioOnly){
			View tabPic = getTabHost().getTabWidget().getChildTabViewAt(0);
			tabPic.setVisibility(View.GONE);
			if (lastTabSelection == AUDIO_TAB && mAudioList.getCount() == 0) {
				initAudioContent();
			} else{
				tabHost.setCurrentTab(AUDIO_TAB);
			}
			tabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
			// Restores the entry value after setCurrentTab let the listener store the audio index.
			lastTabSelection = lastHolder;
		}else if(lastTabSelection == AUDIO_TAB && mAudioList.getCount() == 0){
			// Covers the case where disableTabsIfNeeded left the audio tab current with no change
			// event to load it.
			initAudioContent();
		}


	}

	/**
	 * When the launching intent has disableMedia set to true, both tabs are disabled, made
	 * unfocusable and greyed, and lastTabSelection becomes 1 so onCreate opens on the audio tab;
	 * otherwise nothing changes.
	 */
	private void disableTabsIfNeeded(final TabHost tabHost) {
		boolean disableCurrentTab = false;
		Intent intent = getIntent();
		if (intent != null) {
			disableCurrentTab = intent.getBooleanExtra("disableMedia", false);
		}
		if (disableCurrentTab) {
			tabHost.getTabWidget().getChildTabViewAt(PICTURE_TAB)
					.setEnabled(false);
			tabHost.getTabWidget().getChildTabViewAt(PICTURE_TAB)
					.setFocusable(false);
			tabHost.getTabWidget().getChildTabViewAt(PICTURE_TAB)
					.setClickable(false);
			tabHost.getTabWidget()
					.getChildTabViewAt(PICTURE_TAB)
					.setBackgroundColor(
							getResources().getColor(
									R.color.insert_extra_pic_disabled));

			tabHost.getTabWidget().getChildTabViewAt(AUDIO_TAB).setEnabled(false);
			tabHost.getTabWidget().getChildTabViewAt(AUDIO_TAB)
					.setFocusable(false);
			tabHost.getTabWidget().getChildTabViewAt(AUDIO_TAB)
					.setClickable(false);
			tabHost.getTabWidget()
					.getChildTabViewAt(AUDIO_TAB)
					.setBackgroundColor(
							getResources().getColor(
									R.color.insert_extra_pic_disabled));

			lastTabSelection = 1;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so no further business logic callbacks reach
		// this instance.
		BusinessLogicReceiver.removeBusinessLogicListener(this);
		super.onDestroy();
	}

	/**
	 * Reads the stored state (default NEVER_SHOWN) and returns true for every value except
	 * ALLOWED; for example ALLOW_THIS_TIME gives true and ALLOWED gives false.
	 */
	private boolean shouldShowPermissionDialog() {
		boolean shouldShowDialog = true;
		MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
		long permissionState = settings.getLongFromSettings(
				"PermissionDialogState",
				LOCATION_PERMISSION_DIALOG_NEVER_SHOWN);

		// On the first call DECLINED is recorded, so later reads take the declined branch; the
		// dialog is still shown this time.
		if (permissionState == LOCATION_PERMISSION_DIALOG_NEVER_SHOWN) {
			settings.saveInSettings(
					"PermissionDialogState",
					LOCATION_PERMISSION_DIALOG_DECLINED, true);
		} else if (permissionState == LOCATION_PERMISSION_DIALOG_DECLINED) {
			shouldShowDialog = true;
		} else if (permissionState == LOCATION_PERMISSION_DIALOG_ALLOW_THIS_TIME) {
			shouldShowDialog = true;
		} else if (permissionState == LOCATION_PERMISSION_DIALOG_ALLOWED) {
			shouldShowDialog = false;
		}
		return shouldShowDialog;
	}

	/**
	 * Backs the picture/video list with its source rows; each row's click listener starts a camera
	 * or gallery screen whose answer arrives in onActivityResult.
	 */
	class ExtraPicAdapter extends ArrayAdapter<String> {

		ExtraPicAdapter() {
			super(InsertExtraTabs.this, R.layout.extra_pic_row,
					picOrVideoListItems);
		}

		/**
		 * Sends the limit as an int under maxfilesize and as a long under the size-limit keys,
		 * with video quality 0, then starts capture for NEW_VIDEO with no transition animation.
		 */
		private void buildDefaultNativeCameraExtra(Intent intent,
				int availableSpace) {
			intent.putExtra("RequestedFrom", "mms");
			intent.putExtra("showfilesize", true);
			intent.putExtra("maxfilesize", availableSpace);
			intent.putExtra("mms", true);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			intent.putExtra("android.provider.MediaStore.extra.MAX_BYTES",
					(long) availableSpace);
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,
					(long) availableSpace);
			startActivityForResult(intent, IRequestCodes.NEW_VIDEO);
			overridePendingTransition(0, 0);
		}

		/**
		 * Probes the extra-data builders in array order; the first whose canBuldExtraData passes
		 * gets the free space and its intent is started for NEW_VIDEO. If none passes, or every
		 * matching launch fails, the default capture intent is used.
		 */
		private void buildNativeCameraExtra(int availableSpace) {
			Intent intentBase = new Intent(
					MediaStore.ACTION_VIDEO_CAPTURE);
			Intent intent = intentBase;
			// Each builder wraps the same intent object.
			PhoneExtraDataBuiler[] extraBuilder = { new HTC_Aria(
					intent), new Motorola_Enzo(intent),
					new Motorola_FlipSide_MB508(intent), new Samsung(
							intent), new LG_P925(intent),
					new Huawei_Titan_U8800_51(intent),
					new SonyErricson_R800at(intent) };

			for (PhoneExtraDataBuiler extra : extraBuilder) {
				if (extra.canBuldExtraData(getPackageManager())) {
					try {
						Log.i(TAG, "Free Space in message is "
								+ availableSpace);
						extra.setFreeSpaceExtra(availableSpace);

						Intent newIntent = extra.getIntentWithExtra();
						startActivityForResult(newIntent, IRequestCodes.NEW_VIDEO);

					} catch (ActivityNotFoundException e) {
						// A missing target activity moves on to the next builder, and the fallback
						// below gets a fresh capture intent instead of the shared one.
						intent = new Intent(
								MediaStore.ACTION_VIDEO_CAPTURE);
						continue;
					}
					// Reached only after a successful launch, so the default launch below is
					// skipped.
					overridePendingTransition(0, 0);
					return;
				}
			}

			buildDefaultNativeCameraExtra(intent, availableSpace);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Standard view recycling: a reused row is rebound, so icon, text, tag and listener
			// are all set again for the new position.
			View row = convertView;
			if (null == row) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.extra_pic_row, parent, false);
			}
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			TextView text = (TextView) row.findViewById(R.id.pic_source);
			text.setText(picOrVideoListItems[position]);
			text.setTypeface(FontUtils.getCVTypeface(2,
					InsertExtraTabs.this));
			switch (position) {
			case TAKE_PHOTO:
				icon.setImageResource(R.drawable.ic_launcher_camera);
				break;
			case TAKE_VIDEO:
				icon.setImageResource(R.drawable.ic_launcher_video_camera);
				break;
			case FROM_LIB_PICTURE: // fall through
			case FROM_LIB_VIDEO:
				icon.setImageResource(R.drawable.ic_launcher_gallery);
				break;
			}
			// The position tag lets the click listener pick the action; it is set on every bind
			// because rows are reused.
			row.setTag(Integer.valueOf(position));
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					int viewItem = ((Integer) view.getTag()).intValue();
					// Disabling the visible rows blocks a second launch while the picker is open;
					// onActivityResult and the error paths enable them again.
					setPicListEnabled(false);
					try {
						switch (viewItem) {

						case TAKE_PHOTO:
							Log.d(TAG, "TAKE_PHOTO clicked");

							// Show an alert instead of capturing when the
							// SDcard is missing
							if (!isSDCardMounted()) {
								// With no mounted external storage the capture file cannot be
								// created, so the rows come back and the SD card alert is shown.
								setPicListEnabled(true);
								showDialog(6);
								return;
							}

							ContentValues values = new ContentValues();
							String photoFileName = NEW_PHOTO_FILE_NAME
									+ sPhotoCount + NEW_PHOTO_FILE_EXTENTION;
							// Increments on every photo tap, whether or not the capture completes.
							sPhotoCount++;
							values.put(MediaStore.Images.Media.TITLE,
									photoFileName);
							values.put(MediaStore.Images.Media.DESCRIPTION,
									"Image capture by camera");

							ContentResolver cr = getContentResolver();
							ContentResolverEnhancer.acquireProvider(cr,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

							if (values != null) {
								Log.d(TAG, "TAKE_PHOTO got values");

								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);

								/*
								 * Create the output file in the Pictures
								 * directory on the external storage
								 */
								File f = createImageFile();

								// createImageFile also stores the target in imageUri for
								// onActivityResult. When the Pictures folder cannot be made it
								// returns null, Uri.fromFile then throws, and the catch below
								// enables the rows again.
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(f));
								Log.d(TAG, "EXTRA_OUTPUT uri="
										+ Uri.fromFile(f).toString());

								// set camera quality
								int quality = 0;
								// Screens below 240 dpi get quality 1 and denser ones 0; for
								// example 160 gives 1 and 320 gives 0.
								if (densityDpi < 240) { // 240 = hdpi
									quality = 1;
								}
								intent.putExtra(
										MediaStore.EXTRA_VIDEO_QUALITY,
										quality);

								startActivityForResult(intent, IRequestCodes.NEW_PHOTO);
								overridePendingTransition(0, 0);
							}
							break;
						case TAKE_VIDEO:
							Log.d(TAG, "TAKE_VIDEO clicked");
							// Show an alert when the SDcard is missing
							if (!isSDCardMounted()) {
								setPicListEnabled(true);
								showDialog(6);
								return;
							}
							buildNativeCameraExtra(availableSpace);
							break;
						case FROM_LIB_PICTURE:
							Log.d(TAG, "FROM_LIB_PICTURE clicked");

							// The gallery pick uses FROM_LIB_PICTURE as its request code, matched
							// by the same case in onActivityResult.
							PlatformActivitiesFacade platformFacade = EncoreApplication.getInstance().getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
							platformFacade.pickImageWithResult(InsertExtraTabs.this, FROM_LIB_PICTURE);
							break;

						case FROM_LIB_VIDEO:
							Log.d(TAG, "FROM_LIB_VIDEO clicked");

							platformFacade = EncoreApplication.getInstance().getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
							platformFacade.pickVideoWithResult(InsertExtraTabs.this, FROM_LIB_VIDEO);
							break;
						}

					} catch (Exception e) {
						// Any failure while launching enables the rows again so the user can
						// retry.
						Log.e(TAG, e);
						setPicListEnabled(true);
					}

				}
			});
			return row;
		}
	}

	/**
	 * Backed by a one-element array, so it yields a single row at position 0, which the click
	 * switch treats as MY_LOCATION. getView sets only the typeface, not the row text.
	 */
	class ExtraLocationListAdapter extends ArrayAdapter<String> {

		ExtraLocationListAdapter() {
			super(InsertExtraTabs.this, R.layout.extra_location_row,
					new String[1]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (null == row) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.extra_location_row, parent, false);
			}
			TextView tv = (TextView) row.findViewById(R.id.location_item);
			tv.setTypeface(FontUtils.getCVTypeface(2, InsertExtraTabs.this));
			// Stored under the POSITION key rather than the plain tag.
			row.setTag(R.id.POSITION, Integer.valueOf(position));
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					int viewItem = ((Integer) view.getTag(R.id.POSITION))
							.intValue();
					try {
						mLocationItemSelected = viewItem;
						switch (viewItem) {
						case MY_LOCATION:
							// Actions that need the device position pass through the permission
							// dialog first; its buttons continue the action using
							// mLocationItemSelected.
							if (shouldShowPermissionDialog()) {
								showDialog(15);
								break;
							}
							getMyLocation();
							break;
						case FIND_ADDRESS:
							startFindanAddressView();
							break;
						case FIND_BUSINESS:
							if (shouldShowPermissionDialog()) {
								showDialog(15);
								break;
							}
							startFindaBusinessView();
							break;
						case RECENTLY_SENT:
							Intent intent = new Intent(
									EncoreApplication.getContext(),
									RecentLocationsScreen.class);
							startActivityForResult(intent, IRequestCodes.ACTIVITY_REQUEST_RECENTLY_SENT);
							break;
						default:
							Toast.makeText(InsertExtraTabs.this,
									"Unknown Location Case", Toast.LENGTH_LONG)
									.show();
							break;
						}
					} catch (Exception e) {
						Log.e(TAG, e);
					}
				}
			});
			return row;
		}
	}

	/**
	 * Collects audio from internal then external storage, substitutes a single not-found entry
	 * when nothing qualifies and builds the case-insensitive sorted copy that the adapter shows.
	 */
	private void initAudioFileList() {
		audioDisplayName = null;
		initAudioFileListFor(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
		initAudioFileListFor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		// Null means neither query added anything. An empty list gets the not-found text, and
		// audioFileName is set to null so the adapter renders that entry as a message rather than
		// a playable row.
		if (null == audioDisplayName)
			audioDisplayName = new ArrayList<String>(1);
		if (audioDisplayName.size() == 0) {
			audioDisplayName.add(getResources()
					.getString(R.string.filesNotFound));
			audioFileName = null;
		}
		// Sort the display audio names
		final int count = audioDisplayName.size();
		sortedDisplayNames = new String[count];
		for (int i = 0; i < count; ++i) {
			sortedDisplayNames[i] = audioDisplayName.get(i);
		}
		// Case-insensitive order, e.g. beta, Alpha, alpha2 becomes Alpha, alpha2, beta.
		Arrays.sort(sortedDisplayNames,
				String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Queries one audio store and appends qualifying rows to the shared lists, creating them on
	 * first use; the cursor is closed in finally even if a column lookup throws.
	 */
	private void initAudioFileListFor(final Uri contentUri) {
		Cursor audioCursor = null;
		String[] proj = { MediaStore.MediaColumns._ID,
				MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.SIZE };

		ContentResolver cr = getContentResolver();
		try {
			audioCursor = cr.query(contentUri, proj, null, null, null);
			if (null != audioCursor) {
				final int count = audioCursor.getCount();
				if (count > 0) {
					if (audioFileName == null)
						audioFileName = new ArrayList<String>(count);
					if (audioDisplayName == null)
						audioDisplayName = new ArrayList<String>(count);
					int dataColIndex = audioCursor
							.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
					int nameColIndex = audioCursor
							.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);

					for (int i = 0; i < count; ++i) {
						audioCursor.moveToPosition(i);

						String filename = audioCursor.getString(dataColIndex);
						String displayName = audioCursor.getString(nameColIndex);
						// Rows without a display name are skipped, and only paths ending in .amr,
						// .mp3 or .m4a are kept, matched case-sensitively: song.mp3 is kept,
						// song.MP3 and song.wav are not.
						if (displayName == null) {
							continue;
						}

						// skip unsupported formats
						if (!((filename.endsWith(".amr")
								|| filename.endsWith(".mp3") || filename
									.endsWith(".m4a"))))
							continue;

						// Both lists grow together so one index names the same entry in each.
						audioFileName.add(filename);
						audioDisplayName.add(displayName);
					}
				}
			}
		} finally {
			if (null != audioCursor) {
				audioCursor.close();
			}
		}
	}

	/**
	 * Renders sortedDisplayNames with an alphabet header letter, a play button that opens the file
	 * in a media player and a row click that returns the file as the result.
	 */
	class ExtraAudioAdapter extends ArrayAdapter<String> {

		ExtraAudioAdapter() {
			super(InsertExtraTabs.this, R.layout.extra_audio_row,
					sortedDisplayNames);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			if (null == row) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.extra_audio_row, parent, false);
			}
			TextView text = (TextView) row.findViewById(R.id.audioFileName);
			String filename = sortedDisplayNames[position];
			text.setTypeface(FontUtils.getCVTypeface(2,
					InsertExtraTabs.this));
			text.setText(filename);
			TextView headLetterView = (TextView) row
					.findViewById(R.id.itemLetterHead);
			final LinearLayout rowBackground = (LinearLayout) row
					.findViewById(R.id.audioItemBackground);
			Button b = (Button) row.findViewById(R.id.audioItemPlayerButton);
			// Not-found case: the message from initAudioFileList goes in the header view, the name
			// is blanked, and the row gets no button or click action.
			if ((null == audioFileName) || audioFileName.size() == 0) {
				headLetterView.setTypeface(FontUtils.getCVTypeface(
						4, InsertExtraTabs.this));
				headLetterView.setText(audioDisplayName.get(0));
				text.setText("");
				b.setVisibility(View.GONE);
			} else {
				// A header letter shows only when this name starts with a different upper-cased
				// letter than the previous sorted name; for Alpha, apple, Bee the rows show A,
				// nothing, B.
				final char headLetter = filename.toUpperCase().charAt(0);
				final boolean showHeaderLetter;
				if (position >= 1
						&& headLetter == sortedDisplayNames[position - 1]
								.toUpperCase().charAt(0))
					showHeaderLetter = false;
				else
					showHeaderLetter = true;
				if (showHeaderLetter) {
					headLetterView.setTypeface(FontUtils.getCVTypeface(
							4, InsertExtraTabs.this));
					headLetterView.setText(filename.toUpperCase()
							.substring(0, 1));
					headLetterView.setVisibility(View.VISIBLE);
				} else
					headLetterView.setVisibility(View.GONE);

				String tag = "";
				if (null != audioFileName) {
					// Maps the sorted name back to its path through the first equal display name
					// in the unsorted list, so two files with the same name both resolve to the
					// first one's path.
					int index = audioDisplayName
							.indexOf(sortedDisplayNames[position]);
					tag = audioFileName.get(index);
				}
				b.setVisibility(View.VISIBLE);
				b.setTag(tag);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty tag means no file path, and the press is ignored.
						String fname = (String) v.getTag();
						if (fname.equals(""))
							return;
						Uri data = Uri.fromFile(new File(fname));
						String contentType = null;
						// The ending picks the MIME type through the settings helper, e.g. a path
						// ending .m4a is looked up as m4a; any other ending leaves contentType
						// null and the press only logs.
						if (fname.endsWith(".amr"))
							contentType = MetaSwitchSettings
									.convertSuffixToMimeType(".amr"
											.substring(1));
						else if (fname.endsWith(".mp3"))
							contentType = MetaSwitchSettings
									.convertSuffixToMimeType(".mp3"
											.substring(1));
						else if (fname.endsWith(".m4a"))
							contentType = MetaSwitchSettings
									.convertSuffixToMimeType(".m4a"
											.substring(1));
						if ((null != data) && (null != contentType)) {
							PlatformActivitiesFacade platformFacade = EncoreApplication
									.getInstance().getAppService(
											AppServices.PLATFORM_ACTIVITIES_FACADE);
							platformFacade.openMediaPlayer(
									InsertExtraTabs.this, data, contentType);
						} else {
							Log.e(TAG, "cannot play file = " + fname
									+ " of content type = " + contentType);
						}
					}
				});
				rowBackground.setTag(R.id.POSITION, Integer.valueOf(position));
				// Returns RESULT_OK with the file URI, the sorted display name as message_text and
				// RESULT_AUDIO_URI as content type; with no file list, RESULT_CANCELED is
				// returned. Either way the activity finishes.
				rowBackground.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						int viewItem = ((Integer) view.getTag(R.id.POSITION))
								.intValue();
						Intent intent = new Intent();
						intent.putExtra(CONTENT_TYPE, RESULT_AUDIO_URI);
						int index = audioDisplayName
								.indexOf(sortedDisplayNames[viewItem]);
						Log.i(TAG, audioDisplayName.get(index));
						if (null != audioFileName) {
							String s = audioFileName.get(index);
							File f = new File(s);
							Uri data = Uri.fromFile(f);
							intent.setData(data);
							intent.putExtra("message_text",
									sortedDisplayNames[viewItem]);
							setResult(RESULT_OK, intent);
						} else
							setResult(RESULT_CANCELED, intent);
						finish();
					}
				});
				// Lets keypad focus move right from the row to its play button and back left.
				rowBackground.setNextFocusRightId(R.id.audioItemPlayerButton);
				b.setNextFocusLeftId(R.id.audioItemBackground);
			}
			return row;
		}
	}

	/**
	 * Turns the answer from a camera, gallery or search screen into this activity's result; media
	 * cases end at the shared check at the bottom, which sends a result only when a file name was
	 * found.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult: requestCode=" + requestCode
				+ " resultCode=" + resultCode);

		// With no returned data the launching intent stands in, so the NEW_PHOTO branch, which may
		// get no data back from the camera, still passes its null check.
		if (data == null)
			data = getIntent();

		// Rows disabled on click are enabled again whatever the outcome.
		setPicListEnabled(true);
		if (Utils.isLgP870Device(resultCode) || resultCode == RESULT_OK) {

			Log.d(TAG, "onActivityResult: RESULT_OK");
			Intent intent = new Intent();

			String fname = "";
			int resultType = RESULT_UNKNOWN;
			switch (requestCode) {
			case FROM_LIB_PICTURE:
				if (null != data) {
					Uri resultUri = data.getData();
					if (resultUri != null) {
						// A URI containing that provider string is refused: the caller gets
						// RESULT_UNSUPPORTED_PROVIDER with the incoming result code, and fname
						// stays empty so the shared finish below is skipped.
						if (resultUri.toString().contains("com.google.android.apps.photos.content")) {
							resultType = RESULT_UNSUPPORTED_PROVIDER;
							intent.putExtra(CONTENT_TYPE, resultType);
							setResult(resultCode, intent);
							finish();
						} else {
						resultType = getURIType(resultUri,
								InsertExtraTabs.this);
						// An unknown type stops here with fname empty, so no result is set and
						// this screen stays open.
						if (resultType == RESULT_UNKNOWN) {
							resultType = RESULT_UNSUPPORTED_TYPE;
							break;
						}
						intent.setData(resultUri);
						fname = getMediaFileNameFor(resultUri);
						// Only images get the orientation extra.
						if(resultType==RESULT_IMAGE_URI)
							intent.putExtra(ORINATION,Utils.getImageOrientation(resultUri));
						}
					}
				}
				break;
			case FROM_LIB_VIDEO:
				Log.d(TAG, "onActivityResult: FROM_LIB_VIDEO");
				if (null != data) {
					Uri resultUri = data.getData();
					if (resultUri != null) {
						resultType = getURIType(resultUri, InsertExtraTabs.this);
						// Unlike the picture case, an unknown type is still returned, with
						// RESULT_UNSUPPORTED_TYPE as its content type, whenever a file name is
						// found.
						if (resultType == RESULT_UNKNOWN) {
							resultType = RESULT_UNSUPPORTED_TYPE;
						} 
						intent.setData(resultUri);
						fname = getMediaFileNameFor(resultUri);
					}
				}
				break;
			case IRequestCodes.NEW_PHOTO:
				Log.d(TAG, "onActivityResult: NEW_PHOTO");
				Log.d(TAG, "onActivityResult: NEW_PHOTO - data is null? "
						+ (data == null));
				Log.d(TAG, "onActivityResult: NEW_PHOTO - imageUri is null? "
						+ (imageUri == null));
				// The photo comes from imageUri, set by createImageFile before capture, not from
				// the returned data.
				if (null != data && imageUri != null) {
					resultType = RESULT_IMAGE_URI;
					Log.i(TAG, "onActivityResult: " + (imageUri.toString()));
					intent.setData(imageUri);
					intent.putExtra(ORINATION,Utils.getImageOrientation(imageUri));
					fname = getMediaFileNameFor(imageUri);
					// Fallback when the media query gives no name: imageUri holds a bare absolute
					// path, so the name is cut at the last slash and keeps it, e.g.
					// /sdcard/Pictures/IMG_1.jpg gives /IMG_1.jpg.
					if(TextUtils.isEmpty(fname)) {
						String imgUri = imageUri.toString();
						File f = new File(imgUri);
						  if(f.exists()) {
							int indx = imgUri.lastIndexOf('/');
							fname = imgUri.substring(indx);
						}
					}
					// Asks the media scanner to index the new file so it shows up in the media
					// store.
					MediaScannerConnection.scanFile(this,
							new String[] { imageUri.toString() }, null, null);
				}
				break;
			case IRequestCodes.NEW_VIDEO:
				Log.d(TAG, "onActivityResult: NEW_VIDEO");
				if (null != data) {
					Uri resultUri = data.getData();
					if (resultUri != null) {
						resultType = RESULT_VIDEO_URI;
						Log.i(TAG,
								"onActivityResult: " + data.getDataString());
						intent.setData(resultUri);
						fname = getMediaFileNameFor(resultUri);
					}
				}
				break;
			case IRequestCodes.ACTIVITY_REQUEST_FIND_ADDRESS:

				// Returns RESULT_ADDRESS_LOCATION with the address in location_address and the
				// locationImage path both as message text and as a file URI.
				if (data != null) {
					final String displayedTextUI = data
							.getStringExtra("locationImage");
					final String address = data
							.getStringExtra("locationAddress");
					Intent insertIntent = new Intent();

					insertIntent.putExtra("location_address", address);
					insertIntent.putExtra(CONTENT_TYPE, RESULT_ADDRESS_LOCATION);
					insertIntent.putExtra("message_text", displayedTextUI);

					File file = new File(displayedTextUI);
					insertIntent.setData(Uri.fromFile(file));

					setResult(RESULT_OK, insertIntent);
					finish();
				}

				break;
			// Same shape as the address case but carries the Business parcelable; it returns
			// directly, so the shared file name check is skipped even when data is null.
			case IRequestCodes.ACTIVITY_REQUEST_FIND_BUSINESS:
				if (data != null) {
					final String displayedTextUI = data
							.getStringExtra("locationImage");
					final Business bItem = data
							.getParcelableExtra("businessItem");
					Intent insertIntent = new Intent();
					insertIntent.putExtra(CONTENT_TYPE, RESULT_BUSINESS_LOCATION);
					insertIntent
							.putExtra("location_business_item",
									bItem);
					insertIntent.putExtra("message_text", displayedTextUI);
					File file = new File(displayedTextUI);
					insertIntent.setData(Uri.fromFile(file));
					setResult(RESULT_OK, insertIntent);
					finish();
				}
				return;
			case IRequestCodes.ACTIVITY_REQUEST_RECENTLY_SENT:
				// The recent-locations screen's data goes to the caller unchanged.
				setResult(RESULT_OK, data);
				finish();
				return;
			case IRequestCodes.PICTURE_OR_VIDEO:
				Log.d(TAG, "onActivityResult: PICTURE_OR_VIDEO");
				if (null != data) {
					Uri resultUri = data.getData();
					if (resultUri != null) {
						// No unsupported-type mapping here; an unknown type goes out as
						// RESULT_UNKNOWN if a name is found.
						resultType = getURIType(resultUri, InsertExtraTabs.this);
						intent.setData(resultUri);
						fname = getMediaFileNameFor(resultUri);
					}
				}
				break;
			default:
				Log.d(TAG, "onActivityResult: unknown requestCode (default)");
				break;
			}

			Log.d(TAG, "onActivityResult: fname is null? "
					+ TextUtils.isEmpty(fname));
			// Shared exit for media cases: a result is sent only when a name was found, using the
			// incoming result code; otherwise the activity stays open.
			if (!TextUtils.isEmpty(fname)) {
				intent.putExtra("message_text", fname);
				intent.putExtra(CONTENT_TYPE, resultType);
				setResult(resultCode, intent);
				finish();
			}
		}
	}

	/**
	 * Returns the DATA column of the first row for the URI, or null for a null URI or any query
	 * failure, which is logged.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		Cursor cursor = null;
		try {
			if (contentUri == null) {
				return null;
			}
			String[] projx = { MediaStore.Images.Media.DATA };
			cursor = managedQuery(contentUri, projx, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception e) {
			Log.e(TAG, "Error getRealPathFromURI:", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Classifies a URI as image or video. Content URIs use the resolver's MIME type; file URIs
	 * derive it from the path's extension; any other scheme leaves the type null and gives
	 * RESULT_UNKNOWN.
	 */
	static public int getURIType(Uri mediaUri, Context context) {
		int retval = RESULT_UNKNOWN;
		String type = null;
		String contentType = null;
		String scheme = mediaUri.getScheme();
		if (scheme.equals("content")) {
			type = context.getContentResolver().getType(mediaUri);
		} else if (scheme.equals("file")) {

			String uri = mediaUri.getPath();
			// Strips every character that is not a dot, letter, digit or backslash before taking
			// the extension, e.g. /sdcard/DCIM/My Pic.JPG becomes sdcardDCIMMyPic.JPG, whose
			// extension JPG is lower-cased to jpg.
			uri = uri.replaceAll("[^\\.a-zA-Z0-9\\\\]*", "");
			String extenssion = EncoreMimeTypeMap
					.getFileExtensionFromUrl(uri);
			extenssion = extenssion.toLowerCase(Locale.ENGLISH);
			contentType = MetaSwitchSettings
					.convertSuffixToMimeType(extenssion);
			type = contentType;		
		}

		if (type != null) {
			if (type.startsWith("image/")) {
				retval = RESULT_IMAGE_URI;
			} else if (type.startsWith("video/")) {
				retval = RESULT_VIDEO_URI;
			} 
		}
		return retval;
	}

	/**
	 * Returns the last path segment for file URIs, otherwise the DISPLAY_NAME of the first row,
	 * falling back to the file name of the resolved path when that name is empty; the result is
	 * empty when nothing is found.
	 */
	private String getMediaFileNameFor(Uri anUri) {
		String fname = "";

		String scheme = anUri.getScheme();
		if (!TextUtils.isEmpty(scheme) && scheme.equals("file")) {
			fname = anUri.getLastPathSegment();
		} else {
			Cursor mediaCursor = null;
			try {
				String[] proj = { MediaStore.MediaColumns.DISPLAY_NAME };
				ContentResolver cr = getContentResolver();
				mediaCursor = cr.query(anUri, proj, null, null, null);

				if (null != mediaCursor && mediaCursor.getCount() > 0) {
					mediaCursor.moveToPosition(0);
					int nameColIndex = mediaCursor
							.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);

					fname = mediaCursor.getString(nameColIndex);

					if(TextUtils.isEmpty(fname)){

						fname = Utils.getFileNameFromPath(Utils.getRealPathFromURI(anUri, getContentResolver()));
					}
				}
			} catch (IllegalArgumentException e) {
				// IllegalArgumentException, such as a missing column, is only logged; any other
				// failure also shows an unsupported-provider toast. Either way fname keeps what it
				// held, usually empty.
				Log.e(TAG, anUri.toString() + " cannot get media file name", e);
			}catch (Exception e) {
				Toast.makeText(EncoreApplication.getContext(),
                        "UnSupported Provider", Toast.LENGTH_SHORT).show();
				Log.e(TAG, e);
			} finally {
				if (null != mediaCursor)
					mediaCursor.close();
			}
		}

		return fname;
	}

	/**
	 * Toggles only the row views currently attached to the list.
	 */
	private void setPicListEnabled(boolean isEnable) {
		for (int i = 0; i < picList.getChildCount(); i++) {
			picList.getChildAt(i).setEnabled(isEnable);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Shows the searching dialog (id 14) and starts the provider chain; the result arrives later
	 * through locationRetrieved.
	 */
	private void getMyLocation() {
		showLocationRetrievingDialog();
		startGpsRequest();
	}

	/**
	 * The two starters differ only in the searchType flag and request code: true with
	 * FIND_BUSINESS here, false with FIND_ADDRESS below.
	 */
	private void startFindaBusinessView() {
		Intent intent = new Intent(EncoreApplication.getContext(),
				FindLocationScreen.class);
		intent.putExtra("searchType", true);
		startActivityForResult(intent, IRequestCodes.ACTIVITY_REQUEST_FIND_BUSINESS);
	}

	private void startFindanAddressView() {
		Intent intent = new Intent(EncoreApplication.getContext(),
				FindLocationScreen.class);
		intent.putExtra("searchType", false);
		startActivityForResult(intent, IRequestCodes.ACTIVITY_REQUEST_FIND_ADDRESS);
	}

	/**
	 * Handles a null handler and a null location manager, so it can run before any request has
	 * started.
	 */
	private void cancelMyLocationRequest() {

		if (handlerWaitingForLocation != null) {
			handlerWaitingForLocation.removeMessages(MESSAGE_WAIT_FOR_GPS_LOCATION);
			handlerWaitingForLocation.removeMessages(MESSAGE_WAIT_FOR_WIRELESS_LOCATION);
		}
		cancelGpsRequest();
		SyncManager.EncoreLocationManager.cancelGetLocation();

	}

	private void showLocationRetrievingDialog() {
		showDialog(14);
	}

	/**
	 * This method start the GPS location requiest. If a GPS provider exists on
	 * the device the GPS provider is called. If the provider does not return
	 * result in 20 seconds an attemt to start NETWORK provider is made.
	 *
	 */
	private void startGpsRequest() {
		setGetMyLocationIntentSent(false);
		Log.d("in startGpsRequest");
		// Clears earlier timers and listener registration before the handler and listener are
		// replaced; cancelGpsRequest only knows the current listener, so doing this afterwards
		// would leave the old one registered.
		cancelMyLocationRequest();
		 // Handles both timeouts: after GPS it tries the network provider, after network it sends
		 // the empty-location request, each only while no location intent has been marked as sent.
		 handlerWaitingForLocation = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_WAIT_FOR_GPS_LOCATION) {
					Log.d("in startGpsRequest handleMessage GPS timer passed ");
					cancelGpsRequest();
					if (!isGetMyLocationIntentSent) {
						tryGetLocationFromNetworkProvider();
					}
				}
				if (msg.what == MESSAGE_WAIT_FOR_WIRELESS_LOCATION) {
					Log.d("in startGpsRequest handleMessage WIRELESS timer passed ");
					// Removing the shared listener also ends the network provider updates.
					cancelGpsRequest();
					if (!isGetMyLocationIntentSent) {
						Log.d("startGpsRequest handleMessage  - did not receive location from WIRELESS . try to get location from LBS");
						SendEmptyLocationIntent();
					}
				}
				super.handleMessage(msg);
			}
		};
		if  ( locationManager == null)
			locationManager =(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		mlocListener = new EncoreLocationListener();
		// Disabled GPS goes straight to the network provider; otherwise GPS updates are requested
		// with no minimum time or distance and a 20 second timer starts.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Log.d("startGpsRequest  - GPS is not enabled on the device");
			// GPS is disabled on the device try to get NETWORK provider
			Log.d("startGpsRequest  - try NETWORK_PROVIDER");
			tryGetLocationFromNetworkProvider();
		}else{
			Log.d("startGpsRequest  - requestLocationUpdates GPS_PROVIDER");
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
			// waits GPS provider for 20 seconds
			handlerWaitingForLocation.sendEmptyMessageDelayed(MESSAGE_WAIT_FOR_GPS_LOCATION,
					20000L);
			Log.d("startGpsRequest  - staring timer 20 secs for GPS");
		}
	}

	private void cancelGpsRequest() {
		if (locationManager != null) {
			locationManager.removeUpdates(mlocListener);
		}
	}

	/**
	 * Last step of the chain: starts the SyncManager service with the GET_MY_LOCATION action and
	 * coordinates 0.0, 0.0; its answer comes back through locationRetrieved.
	 */
	private void SendEmptyLocationIntent() {
		// Ask the SyncManager for the location with coordinates 0,0

		Log.d("SendEmptyLocationIntent sending GET_MY_LOCATION intent ");
		Intent intent = new Intent(
				"com.att.action.REFRESH",
				null, EncoreApplication.getContext(), SyncManager.class);
		intent.putExtra("synmanager-action", "GET_MY_LOCATION");

		intent.putExtra("lat", 0.0);
		intent.putExtra("lon", 0.0);
		startService(intent);
	}

	/**
	 * Try to get location from NETWORK provider; if it is not enabled sends
	 * an empty location intent
	 */
	private void tryGetLocationFromNetworkProvider() {
		Log.d("startGpsRequest  - try NETWORK_PROVIDER");
		// Relies on locationManager and handlerWaitingForLocation, both set by startGpsRequest
		// before any path reaches here.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Log.d("startGpsRequest  - requestLocationUpdates NETWORK_PROVIDER");
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
			// waits Wireless provider for 20 seconds
			handlerWaitingForLocation.sendEmptyMessageDelayed(MESSAGE_WAIT_FOR_WIRELESS_LOCATION,
					20000L);
			Log.d("startGpsRequest  - staring timer 20 secs for NETWORK_PROVIDER ");
		} else {
			// No Network provider: send empty location intent to get the
			// location from LBS
			Log.d("startGpsRequest  - GPS is not enabled on the device. try to get location from LBS ");
			SendEmptyLocationIntent();
		}
	}

	@Override
	public void messageSent(long msgId) {
	}

	@Override
	public void messageSendError(long msgId, String errMess) {
	}

	@Override
	public void messageSendProgress(long msgId, double progress) {
	}

	@Override
	public void newMessageReceived(long msgId, long threadId) {
		Log.i(TAG, "readStateChanged - DO NOTHING");
	}

	/**
	 * Closes the searching dialog and handles only the GET_MY_LOCATION_FINISHED action: a non-zero
	 * status shows an error dialog, while zero returns RESULT_MY_LOCATION with the address and
	 * image path and finishes.
	 */
	@Override
	public void locationRetrieved(Intent intent) {
		if (null != locationRetreiviengDialog
				&& locationRetreiviengDialog.isShowing()) {
			dismissDialog(14);
		}
		String action = intent.getAction();
		// A missing statusCode counts as 0, the success value.
		int status = intent.getIntExtra("statusCode", 0);
		final String address = intent.getStringExtra("locationAddress");
		final String imagePath = intent.getStringExtra("locationImage");
		if (action.equals("com.att.action.GET_MY_LOCATION_FINISHED")) {
			if (status != 0) {
				Log.e("Could not get location. error= " + status);
				// A locationImage equal to the exact string unmouted shows the SD card alert; any
				// other error shows the no-location alert.
				if("unmouted".equals(intent.getStringExtra("locationImage")))
						showDialog(6);
				else
				{showDialog(16);}
			} else {

				Intent insertIntent = new Intent();
				insertIntent.putExtra(CONTENT_TYPE, RESULT_MY_LOCATION);
				insertIntent.putExtra("location_address", address);
				insertIntent.putExtra("message_text", imagePath);

				File file = new File(imagePath);
				insertIntent.setData(Uri.fromFile(file));
				setResult(RESULT_OK, insertIntent);
				finish();
			}
		}
	}

	@Override
	public void showBarber(boolean isShow) {
	}

	@Override
	public void updateUploadBar(double progress) {
	}

	@Override
	public void notifyDeleteCompleted() {
	}

	@Override
	public void mergeCompleted(Intent msg) {
	}

	@Override
	public void uinboxUpdated(long timestamp) {
	}

	@Override
	public void notifyVoiceMailAluSetupUpdate() {
	}

	@Override
	public void notifyImapResult(int operationType, int result) {
	}

	@Override
	public void notifyFirstALUSyncCompleted() {
	}

	/**
	 * True only for the mounted read-write state; read-only and absent media both count as not
	 * mounted.
	 */
	private boolean isSDCardMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The timestamp has one-second resolution, so two captures within the same second get the
		// same name.
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + JPEG_FILE_SURFIX;
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		boolean success = storageDir.exists();
		if (!success) {
			success = storageDir.mkdirs();
		}
		File image = null;
		if (success) {
			image = new File(storageDir, imageFileName);
			// Stored as a parsed absolute path with no file scheme, which is why onActivityResult
			// can build a File from its string form.
			imageUri = Uri.parse(image.getAbsolutePath());
		}
		return image;
	}

	/**
	 * Loads the audio list once per activity instance on a background task, showing the empty view
	 * as a placeholder until the adapter is ready.
	 */
	private void initAudioContent() {
		if (!isAudioSearchDone) {
			// Set before the task starts, so another tab switch during loading does not start a
			// second query.
			isAudioSearchDone = true;
			new AsyncTask<Void, Void, ExtraAudioAdapter>() {

				@Override
				protected void onPreExecute() {
					// Clearing the adapter and setting the empty view gives a placeholder while
					// loading.
					mAudioList.setAdapter(null);
					mAudioList.setEmptyView(findViewById(android.R.id.empty));
				}

				@Override
				protected ExtraAudioAdapter doInBackground(Void... params) {
					// The media store queries and adapter construction run off the UI thread; the
					// adapter takes sortedDisplayNames as built here.
					initAudioFileList();
					audioListAdapter = new ExtraAudioAdapter();
					return audioListAdapter;
				}

				@Override
				protected void onPostExecute(ExtraAudioAdapter result) {
					if (result != null) {
						mAudioList.setAdapter(result);
						mAudioList.setItemsCanFocus(true);
						mAudioList.setClickable(false);
						mAudioList
								.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
						result.notifyDataSetChanged();
					}
					// Removes the placeholder once the adapter is attached.
					mAudioList.setEmptyView(null);
				}

			}.execute();
		}
	}

	/**
	 * Per instance, so a recreated activity queries the media store again.
	 */
	private boolean isAudioSearchDone = false;

}
