package com.att.ui.utils;

import a_vcal.android.pim.ICalendar;
import a_vcard.android.syncml.pim.vcard.ContactStruct;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.data.Attachment;
import com.att.ui.data.RichAttachment;
import com.att.ui.media.InsertTextSpan;
import com.att.ui.model.MessageManager;
import com.att.ui.model.UInboxManager;
import com.att.ui.screen.ConversationListScreen;
import com.att.ui.tc.LoginAuthenticationScreen;
import com.att.ui.tc.TCCongratulationsScreen;
import com.att.ui.tc.TCContactingScreen;
import com.att.ui.tc.TCIssueSettingUp;
import com.att.ui.tc.TCNoNewMailboxAvailableScreen;
import com.att.ui.tc.TCSetupIssueScreen;
import com.att.ui.tc.TCSorryScreen;
import com.att.ui.tc.TCTryAgainScreen;
import com.att.ui.tc.TCUnableVerifyUser;
import com.att.uinbox.db.MBox;
import com.att.uinbox.login.LoginConstants;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.VvmUtils;
import com.att.uinbox.syncmanager.PlatformController;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduPersister;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * App-wide helpers: screen metrics, the placeholder characters that carry media spans in message
 * text, attachment, URI and storage helpers, vCard and vCalendar reading, the set-up screen for a
 * login status, and resetting or removing the application.
 */
public final class Utils {

	private static final String TAG = "Utils";

	// Placeholder characters. Each media span covers exactly one of these characters in the text
	// of the composer and of a draft; the character tells the kind of the attachment.
	public static final char TAG_SPAN_IMAGE_CHAR = '\uE001';
	public static final char TAG_SPAN_AUDIO_CHAR = '\uE002';
	public static final char TAG_SPAN_VIDEO_CHAR = '\uE003';
	public static final char TAG_SPAN_LOCATION_CHAR = '\uE004';
	public static final char TAG_SPAN_VCAL_CHAR = '\uE005';
	public static final char TAG_SPAN_VCARD_CHAR = '\uE006';

	public static final String TAG_SPAN_IMAGE = "\uE001";
	public static final String TAG_SPAN_AUDIO = "\uE002";
	public static final String TAG_SPAN_VIDEO = "\uE003";
	public static final String TAG_SPAN_VCAL = "\uE005";
	public static final String TAG_SPAN_VCARD = "\uE006";

	/** The media tags stripped from text before it is stored: the placeholders themselves. */
	public static final String TAG_IMAGE = TAG_SPAN_IMAGE;
	public static final String TAG_AUDIO = TAG_SPAN_AUDIO;
	public static final String TAG_VIDEO = TAG_SPAN_VIDEO;
	public static final String TAG_LOCATION = "\uE004";

	public static final char NEW_LINE_CHAR = '\n';
	public static final String NEW_LINE = "\n";

	private static final String VCARD_BEGIN = "BEGIN:VCARD";
	private static final String VCARD_END = "END:VCARD";
	private static final String VCAL_BEGIN = "BEGIN:VCALENDAR";
	private static final String VCAL_END = "END:VCALENDAR";

	/** The shortest text that can hold a vCalendar: its begin and end lines. */
	public static final int VCAL_MIN_LENGTH = VCAL_BEGIN.length() + VCAL_END.length();
	/** The shortest text that can hold a vCard: its begin and end lines. */
	public static final int VCARD_MIN_LENGTH = VCARD_BEGIN.length() + VCARD_END.length();

	private static final String ALL_SPAN_CHARS = "" + TAG_SPAN_IMAGE_CHAR + TAG_SPAN_AUDIO_CHAR + TAG_SPAN_VIDEO_CHAR
			+ TAG_SPAN_LOCATION_CHAR + TAG_SPAN_VCAL_CHAR + TAG_SPAN_VCARD_CHAR;

	/** Matches one placeholder character of any kind. */
	public static final Pattern attachmentsPattern = Pattern.compile("[" + ALL_SPAN_CHARS + "]");

	/**
	 * Placeholder (as a one-character string) to the spoken description of its attachment. The
	 * descriptions are read from the resources on first use.
	 */
	public static final HashMap<String, String> attachmentsToRes = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		@Override
		public String get(Object key) {
			synchronized (this) {
				if (isEmpty()) {
					fillAttachmentDescriptions(this);
				}
			}
			return super.get(key);
		}
	};

	// Attachment kinds of a message, as ConversationIconLoader shows them.
	private static final int ATTACH_TYPE_NONE = 0;
	private static final int ATTACH_TYPE_IMAGE = 1;
	private static final int ATTACH_TYPE_AUDIO = 3;
	private static final int ATTACH_TYPE_VIDEO = 4;
	private static final int ATTACH_TYPE_SLIDESHOW = 5;
	private static final int ATTACH_TYPE_CONTACT_CARD = 6;
	private static final int ATTACH_TYPE_CALENDAR_EVENT = 7;
	private static final int ATTACH_TYPE_LOCATION = 8;
	private static final int ATTACH_TYPE_MULTIPLE = 9;

	// Content types of the composer (insert types).
	private static final int CONTENT_TYPE_IMAGE = 10;
	private static final int CONTENT_TYPE_AUDIO = 11;
	private static final int CONTENT_TYPE_VIDEO = 12;
	private static final int CONTENT_TYPE_VCAL = 18;
	private static final int CONTENT_TYPE_VCARD = 19;

	/** Room for one id in an SQL list: the 19 digits of a long and a comma. */
	private static final int CHARS_PER_ID = 20;
	/** Room for the column name and the rest of the clause around the id list. */
	private static final int SQL_CLAUSE_CHARS = 64;

	private static final String ENCORE_FOLDER = "Encore";
	private static final String LG_P870_MODEL = "LG-P870";
	private static final int BEEP_DURATION_MS = 150;
	private static final int MAX_DECODED_IMAGE_SIDE = 2048;
	private static final String MIME_VCARD = "text/x-vcard";
	private static final String MIME_VCARD_STANDARD = "text/vcard";
	private static final String MIME_TEXT_PLAIN = "text/plain";
	private static final String MIME_SMIL = "application/smil";

	private static int sScreenWidth;
	private static int sScreenHeight;
	private static float sDensity;

	/** Text of the text attachments already read, by attachment id, while a thread screen lives. */
	private static final HashMap<Long, CharSequence> attachmentsMap = new HashMap<Long, CharSequence>();

	private Utils() {
	}

	/**
	 * Ids of messages or threads to mark as deleted, carried in a Bundle ("idsToMarkAsDeleted").
	 */
	public static class ParcelableLongArray implements Parcelable {

		private final ArrayList<Long> ids;

		public ParcelableLongArray(ArrayList<Long> ids) {
			this.ids = (ids == null) ? new ArrayList<Long>() : new ArrayList<Long>(ids);
		}

		public ParcelableLongArray(long id) {
			this.ids = new ArrayList<Long>(1);
			this.ids.add(id);
		}

		public ArrayList<Long> getLongArrayList() {
			return ids;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLongArray(getLongArrayFromArrayList(ids));
		}

		public static final Parcelable.Creator<ParcelableLongArray> CREATOR = new Parcelable.Creator<ParcelableLongArray>() {
			@Override
			public ParcelableLongArray createFromParcel(Parcel source) {
				long[] values = source.createLongArray();
				ArrayList<Long> list = new ArrayList<Long>(values.length);
				for (long value : values) {
					list.add(value);
				}
				return new ParcelableLongArray(list);
			}

			@Override
			public ParcelableLongArray[] newArray(int size) {
				return new ParcelableLongArray[size];
			}
		};
	}

	// ===========================================================
	// Screen
	// ===========================================================

	private static DisplayMetrics readMetrics(Activity a) {
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/** Reads and keeps the screen width of the activity's display, in pixels. */
	public static int getScreenWidth(Activity a) {
		sScreenWidth = readMetrics(a).widthPixels;
		return sScreenWidth;
	}

	/** Reads and keeps the screen height of the activity's display, in pixels. */
	public static int getScreenHeight(Activity a) {
		sScreenHeight = readMetrics(a).heightPixels;
		return sScreenHeight;
	}

	/** Reads and keeps the density of the activity's display. */
	public static float getDefaultDensity(Activity a) {
		sDensity = readMetrics(a).density;
		return sDensity;
	}

	private static DisplayMetrics systemMetrics() {
		Context context = EncoreApplication.getContext();
		return (context != null) ? context.getResources().getDisplayMetrics() : android.content.res.Resources.getSystem()
				.getDisplayMetrics();
	}

	/** The width kept by getScreenWidth, or the current display's width before that. */
	public static int getDisplayWidth() {
		return (sScreenWidth > 0) ? sScreenWidth : systemMetrics().widthPixels;
	}

	/** The height kept by getScreenHeight, or the current display's height before that. */
	public static int getDisplayHeight() {
		return (sScreenHeight > 0) ? sScreenHeight : systemMetrics().heightPixels;
	}

	/** The density kept by getDefaultDensity, or the current display's density before that. */
	public static float getDisplayDensity() {
		return (sDensity > 0) ? sDensity : systemMetrics().density;
	}

	public static float convertDpToPx(float dp, Context c) {
		return dp * c.getResources().getDisplayMetrics().density;
	}

	public static float convertPxToDp(int px, Context c) {
		return px / c.getResources().getDisplayMetrics().density;
	}

	public static void goneView(View v) {
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	/** Shows the view and lets it take the height of its content. */
	public static void showViewAnSetHeightToWrap(View v) {
		if (v == null) {
			return;
		}
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params != null) {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			v.setLayoutParams(params);
		}
		v.setVisibility(View.VISIBLE);
	}

	public static void showToast(int resId) {
		Toast.makeText(EncoreApplication.getContext(), resId, Toast.LENGTH_LONG).show();
	}

	/** A short beep (on a wrong key), unless the phone is silent or on vibrate. */
	public static void beep(Context c) {
		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			return;
		}
		try {
			final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
			new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					tone.release();
				}
			}, BEEP_DURATION_MS * 2);
		} catch (RuntimeException e) {
			Log.e(TAG, "beep", e);
		}
	}

	private static Intent browserIntent(String url) {
		String link = url.trim();
		if (Uri.parse(link).getScheme() == null) {
			link = "http://" + link;
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	}

	public static void openLinkInBrowser(String url, Activity a) {
		try {
			a.startActivity(browserIntent(url));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no browser for " + url, e);
		}
	}

	/** Opens the link for a result, so the activity hears with requestCode when the user comes back. */
	public static void openLinkInBrowser(String url, Activity a, int requestCode) {
		try {
			a.startActivityForResult(browserIntent(url), requestCode);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no browser for " + url, e);
		}
	}

	// ===========================================================
	// Application state
	// ===========================================================

	private static void deleteRecursive(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		if (!f.delete()) {
			Log.w(TAG, "could not delete " + f);
		}
	}

	/**
	 * Removes all the data of the application (databases, settings, files, caches, the Encore
	 * folder) and keeps the process running.
	 */
	public static void clearApplicationData() {
		Context context = EncoreApplication.getContext();
		Log.i(TAG, "clearApplicationData");
		clearApplicationNonPersistedState();
		File dataDir = context.getFilesDir().getParentFile();
		File[] children = (dataDir != null) ? dataDir.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				if (!"lib".equals(child.getName())) {
					deleteRecursive(child);
				}
			}
		}
		File encoreFolder = getEncoreFolder(-1);
		if (encoreFolder != null) {
			deleteRecursive(encoreFolder);
		}
	}

	/** Removes all the data of the application and ends its process. */
	public static void clearApplicationDataAndExit() {
		Context context = EncoreApplication.getContext();
		Log.i(TAG, "clearApplicationDataAndExit");
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The system clears the data and kills the process; by hand only when it refuses.
		if (am == null || !am.clearApplicationUserData()) {
			clearApplicationData();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/** Forgets what is kept in memory only: the provisioning flag and the caches of this process. */
	public static void clearApplicationNonPersistedState() {
		Log.i(TAG, "clearApplicationNonPersistedState");
		MetaSwitchSettings.setUserInProvisioningProcess(false);
		ContactUtils.resetCache();
		TimeDateUtils.resetCache();
		clearAttachmentsMap();
	}

	/**
	 * Copies the voicemails (their audio files) and their transcriptions to the voicemail app's
	 * folder, so they stay with the user when this app's data goes.
	 */
	public static void copyVmAndTranscriptionToVvmDir() {
		Context context = EncoreApplication.getContext();
		File vvmDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + VvmUtils.VVM_PACKAGE_NAME + "/files");
		if (!isExternalStorageAccessible() || (!vvmDir.isDirectory() && !vvmDir.mkdirs())) {
			Log.e(TAG, "copyVmAndTranscriptionToVvmDir: no folder " + vvmDir);
			return;
		}
		String transcriptionError = context.getString(R.string.trascriptionErrorText);
		IUMessage[] voicemails = MBox.getInstance().getMessagesAndAttachmentsByType(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE);
		for (IUMessage vm : voicemails) {
			if (vm.attachments != null) {
				for (Attachment a : vm.attachments) {
					if (TextUtils.isEmpty(a.mediaUri)) {
						continue;
					}
					String name = vm.getId() + "_" + (TextUtils.isEmpty(a.fileName) ? getFileNameFromPath(a.mediaUri) : a.fileName);
					InputStream in = streamFromUri(context, a.mediaUri);
					if (in != null) {
						copyToFile(in, new File(vvmDir, name));
					}
				}
			}
			String text = vm.getText();
			if (!TextUtils.isEmpty(text) && !text.equals(transcriptionError)) {
				copyToFile(new java.io.ByteArrayInputStream(text.getBytes()), new File(vvmDir, vm.getId() + ".txt"));
			}
		}
	}

	private static boolean copyToFile(InputStream in, File dest) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "copy to " + dest, e);
			return false;
		} finally {
			try {
				in.close();
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e);
			}
		}
	}

	/** The system screen that asks the user to remove this application. */
	public static Intent createUninstallApplicationIntent() {
		String packageName = EncoreApplication.getContext().getPackageName();
		return new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
	}

	/**
	 * The set-up screen to show for a login status (the status LoginController keeps):
	 * <ul>
	 * <li>200 (success): the congratulations screen until it was shown once, then the conversation list</li>
	 * <li>statuses of a login still under way (0, 201.2, Nimbus retry or not provisioned yet) and 10001
	 * (no mobile data, asked on the contacting screen): the contacting screen</li>
	 * <li>10002 (sign-in forced by hand): the sign-in screen</li>
	 * <li>201 (invalid credentials) and 10004 (no verification reply): unable to verify the user</li>
	 * <li>202 (token corrupted or expired) and 900 (no readable TGuard reply): try again</li>
	 * <li>4007 (login or provisioning failed): issue setting up</li>
	 * <li>account deleted while in steady state: set-up issue (customer care)</li>
	 * <li>provisioning unavailable: no new mailbox available</li>
	 * <li>any other status (420, the user left the sign-in, among them): sorry</li>
	 * </ul>
	 */
	public static Class<?> getClassToTcContacting(long loginStatus) {
		if (loginStatus == LoginConstants.NimbusLoginStatus.SUCCESS.getStatus()) {
			boolean congratulationsShown = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("wasCongratulationsDisplayed", false);
			return congratulationsShown ? ConversationListScreen.class : TCCongratulationsScreen.class;
		}
		if (loginStatus == 0L || loginStatus == 10001L
				|| loginStatus == LoginConstants.TGuardTokenErrorCodes.INVALID_AUTHZ_CODE_201_2.getErrorCode()
				|| loginStatus == LoginConstants.NimbusLoginStatus.FAILED_NEED_TO_RETRY.getStatus()
				|| loginStatus == LoginConstants.NimbusLoginStatus.FAILED_ACCOUNT_NOT_PROVISIONED_YET.getStatus()
				|| loginStatus == LoginConstants.NimbusProvisioningStatus.FAILED_NEED_TO_RETRY.getStatus()) {
			return TCContactingScreen.class;
		}
		if (loginStatus == 10002L) {
			return LoginAuthenticationScreen.class;
		}
		if (loginStatus == LoginConstants.TGuardTokenErrorCodes.INVALID_CREDENTIALS_201.getErrorCode() || loginStatus == 10004L) {
			return TCUnableVerifyUser.class;
		}
		if (loginStatus == LoginConstants.TGuardTokenErrorCodes.TOKEN_CORRUPTED_EXPIRED_202.getErrorCode()
				|| loginStatus == LoginConstants.TGuardTokenErrorCodes.UNDEFINED.getErrorCode()) {
			return TCTryAgainScreen.class;
		}
		if (loginStatus == LoginConstants.NimbusLoginStatus.FAILED.getStatus()
				|| loginStatus == LoginConstants.NimbusProvisioningStatus.FAILED.getStatus()) {
			return TCIssueSettingUp.class;
		}
		if (loginStatus == LoginConstants.NimbusLoginStatus.FAILED_ACCOUNT_DELETED_WHILE_IN_STEADY_STATE.getStatus()) {
			return TCSetupIssueScreen.class;
		}
		if (loginStatus == LoginConstants.NimbusProvisioningStatus.PROVISIONING_UNAVAILABLE.getStatus()) {
			return TCNoNewMailboxAvailableScreen.class;
		}
		return TCSorryScreen.class;
	}

	/** True when no active-user report reached Nimbus today. */
	public static boolean shouldReportIsActiveUser() {
		long last = MetaSwitchSettings.INSTANCE.getLongFromSettings(MetaSwitchSettings.KEY_LAST_REPORT_DATE, 0L);
		if (last <= 0) {
			return true;
		}
		Calendar lastReport = Calendar.getInstance();
		lastReport.setTimeInMillis(last);
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR) != lastReport.get(Calendar.YEAR)
				|| now.get(Calendar.DAY_OF_YEAR) != lastReport.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * The LG P870 camera answers RESULT_CANCELED even when it took the picture; on that phone a
	 * cancel is taken as a result to check.
	 */
	public static boolean isLgP870Device(int resultCode) {
		return resultCode == Activity.RESULT_CANCELED && Build.MODEL != null
				&& Build.MODEL.toUpperCase(Locale.US).contains(LG_P870_MODEL);
	}

	// ===========================================================
	// Storage
	// ===========================================================

	/** A new empty file for the camera to write a picture to. */
	public static File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", dir);
	}

	/**
	 * The application's Encore folder on the external storage, or null when the storage is not
	 * there or has less than requiredBytes free (a negative requiredBytes asks for no room).
	 */
	public static File getEncoreFolder(int requiredBytes) {
		if (!isExternalStorageAccessible()) {
			return null;
		}
		File base = EncoreApplication.getContext().getExternalFilesDir(null);
		if (base == null) {
			return null;
		}
		File folder = new File(base, ENCORE_FOLDER);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Log.e(TAG, "getEncoreFolder: cannot create " + folder);
			return null;
		}
		if (requiredBytes >= 0 && folder.getUsableSpace() < requiredBytes) {
			Log.w(TAG, "getEncoreFolder: less than " + requiredBytes + " bytes free");
			return null;
		}
		return folder;
	}

	/**
	 * The roots of the mounted storages: the phone's shared storage first, then each removable
	 * card.
	 */
	public static ArrayList<String> getMemoryPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		if (isSDCardMounted()) {
			paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		Context context = EncoreApplication.getContext();
		File[] dirs = (context != null) ? context.getExternalFilesDirs(null) : null;
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir == null) {
					continue;
				}
				String path = dir.getAbsolutePath();
				int appPart = path.indexOf("/Android/data/");
				String root = (appPart > 0) ? path.substring(0, appPart) : path;
				boolean known = false;
				for (String p : paths) {
					known |= p.equalsIgnoreCase(root);
				}
				if (!known && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
					paths.add(root);
				}
			}
		}
		return paths;
	}

	public static long getPhoneMemoryFreeSpace() {
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
	}

	public static long getSDcardFreeSpace() {
		if (!isSDCardMounted()) {
			return 0;
		}
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}

	/** True when the external storage can at least be read. */
	public static boolean isSDCardMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** True when the external storage can be read and written. */
	public static boolean isExternalStorageAccessible() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// ===========================================================
	// URIs, files and pictures
	// ===========================================================

	private static boolean hasProviderScheme(String uri) {
		return uri.startsWith(ContentResolver.SCHEME_CONTENT + ":") || uri.startsWith(ContentResolver.SCHEME_FILE + ":")
				|| uri.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE + ":");
	}

	/** A stream of a content, file or resource URI or of a plain path; null when it can't be opened. */
	public static InputStream streamFromUri(Context c, String uri) {
		if (TextUtils.isEmpty(uri)) {
			return null;
		}
		try {
			if (hasProviderScheme(uri)) {
				return c.getContentResolver().openInputStream(Uri.parse(uri));
			}
			return new FileInputStream(uri);
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "streamFromUri " + uri, e);
			return null;
		}
	}

	/** Decodes the picture at uri, halving it until no side passes 2048 pixels. */
	public static Bitmap getBitmapFromUri(Context c, String uri) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = openOrThrow(c, uri);
		try {
			BitmapFactory.decodeStream(in, null, bounds);
		} finally {
			in.close();
		}
		int sample = 1;
		while ((bounds.outWidth / sample) > MAX_DECODED_IMAGE_SIDE || (bounds.outHeight / sample) > MAX_DECODED_IMAGE_SIDE) {
			sample *= 2;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		in = openOrThrow(c, uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	private static InputStream openOrThrow(Context c, String uri) throws IOException {
		InputStream in = streamFromUri(c, uri);
		if (in == null) {
			throw new IOException("cannot open " + uri);
		}
		return in;
	}

	/**
	 * The bitmap itself when it fits the box, else a copy scaled down to fit it with its sides in
	 * proportion.
	 */
	public static Bitmap getScaledBitmap(Bitmap b, int maxWidth, int maxHeight) {
		int w = b.getWidth();
		int h = b.getHeight();
		if (w <= maxWidth && h <= maxHeight) {
			return b;
		}
		float ratio = Math.min((float) maxWidth / w, (float) maxHeight / h);
		int nw = Math.max(1, Math.round(w * ratio));
		int nh = Math.max(1, Math.round(h * ratio));
		return Bitmap.createScaledBitmap(b, nw, nh, true);
	}

	/** The rotation of a picture in degrees (0, 90, 180 or 270), from the media store or its EXIF data. */
	public static int getImageOrientation(Uri uri) {
		if (uri == null) {
			return 0;
		}
		Context context = EncoreApplication.getContext();
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
				if (c != null && c.moveToFirst()) {
					return c.getInt(0);
				}
			} catch (RuntimeException e) {
				Log.w(TAG, "getImageOrientation: no orientation column for " + uri);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		InputStream in = streamFromUri(context, uri.toString());
		if (in == null) {
			return 0;
		}
		try {
			int exif = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (exif) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			Log.e(TAG, "getImageOrientation " + uri, e);
			return 0;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				Log.e(TAG, e);
			}
		}
	}

	/** The string form of a media URI: the path for a file URI, the URI itself otherwise. */
	public static String getUriString(Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		return uri.toString();
	}

	/** The file path behind a media store or file URI, or null. */
	public static String getRealPathFromURI(Uri uri, ContentResolver cr) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath();
		}
		Cursor c = null;
		try {
			c = cr.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "getRealPathFromURI: no path for " + uri);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/** The part of a path after its last '/'. */
	public static String getFileNameFromPath(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The display name a content provider gives to uri, or null when it gives none. */
	public static String getMediaFileNameFor(Context c, Uri uri) {
		if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = c.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "getMediaFileNameFor: no name for " + uri);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static String getExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		String name = getFileNameFromPath(fileName);
		int dot = name.lastIndexOf('.');
		return (dot >= 0 && dot < name.length() - 1) ? name.substring(dot + 1) : null;
	}

	/** The MIME type that the extension of fileName stands for, or null. */
	public static String getMimeType(String fileName) {
		String extension = getExtension(fileName);
		return (extension == null) ? null : MetaSwitchSettings.convertSuffixToMimeType(extension);
	}

	/** The MIME type of uri as its provider tells it, else as its extension tells it. */
	public static String getAttachmentMimeType(Uri uri) {
		if (uri == null) {
			return null;
		}
		String mimeType = null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			mimeType = EncoreApplication.getContext().getContentResolver().getType(uri);
		}
		if (TextUtils.isEmpty(mimeType)) {
			mimeType = getMimeType(uri.getPath());
		}
		return mimeType;
	}

	private static String defaultMimeType(int contentType) {
		switch (contentType) {
		case CONTENT_TYPE_IMAGE:
			return "image/jpeg";
		case CONTENT_TYPE_AUDIO:
			return "audio/amr";
		case CONTENT_TYPE_VIDEO:
			return "video/3gpp";
		case CONTENT_TYPE_VCAL:
			return MetaSwitchSettings.MIME_TYPE_CALENDAR;
		case CONTENT_TYPE_VCARD:
			return MIME_VCARD;
		default:
			return "application/octet-stream";
		}
	}

	/**
	 * The name, extension and MIME type of an attachment to be: { name, extension, MIME type }.
	 * The name is fileName, else the provider's display name, else the last part of the URI; it
	 * ends with the extension. The MIME type is the provider's, else the extension's, else the
	 * one of contentType.
	 */
	public static String[] getNameAndExtentionAndMimeType(Context c, Uri uri, int contentType, String fileName) {
		String name = fileName;
		if (TextUtils.isEmpty(name)) {
			name = getMediaFileNameFor(c, uri);
		}
		if (TextUtils.isEmpty(name)) {
			name = uri.getLastPathSegment();
		}
		if (TextUtils.isEmpty(name)) {
			name = "attachment";
		}
		String mimeType = null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			mimeType = c.getContentResolver().getType(uri);
		}
		String extension = getExtension(name);
		if (TextUtils.isEmpty(mimeType) && extension != null) {
			mimeType = MetaSwitchSettings.convertSuffixToMimeType(extension);
		}
		if (TextUtils.isEmpty(mimeType)) {
			mimeType = defaultMimeType(contentType);
		}
		if (extension == null) {
			extension = MetaSwitchSettings.convertMimeTypeTosuffix(mimeType);
			if (!TextUtils.isEmpty(extension)) {
				name = name + "." + extension;
			}
		}
		return new String[] { name, extension, mimeType };
	}

	/** The composer's content type for the media at uri (10 image, 11 audio, 12 video, 18 vCal, 19 vCard), -1 when unsupported. */
	public static int getURIType(Context c, Uri uri) {
		String mimeType = null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			mimeType = c.getContentResolver().getType(uri);
		}
		String name = uri.getPath();
		if (TextUtils.isEmpty(mimeType)) {
			mimeType = getMimeType(name);
		}
		if (mimeType == null) {
			mimeType = "";
		}
		if (mimeType.startsWith("image")) {
			return CONTENT_TYPE_IMAGE;
		} else if (mimeType.startsWith("video")) {
			return CONTENT_TYPE_VIDEO;
		} else if (mimeType.startsWith("audio")) {
			return CONTENT_TYPE_AUDIO;
		} else if (isVCal(mimeType, name)) {
			return CONTENT_TYPE_VCAL;
		} else if (isVCard(mimeType, name)) {
			return CONTENT_TYPE_VCARD;
		}
		return -1;
	}

	public static boolean isContentUri(String uri) {
		return uri != null && uri.startsWith(ContentResolver.SCHEME_CONTENT + "://");
	}

	public static boolean isDocument(Context c, Uri uri) {
		return uri != null && DocumentsContract.isDocumentUri(c, uri);
	}

	/** The part of a URI before its query: "a?b=1" gives "a". */
	public static String getPartBeforeQuery(String uri) {
		if (uri == null) {
			return null;
		}
		int q = uri.indexOf('?');
		return (q >= 0) ? uri.substring(0, q) : uri;
	}

	/**
	 * The decoded values of every parameter called name in a query: "to=a&to=b&body=hi" with "to"
	 * gives [a, b]. An empty list when there is none.
	 */
	public static List<String> getQueryParameters(String query, String name) {
		List<String> values = new ArrayList<String>();
		if (TextUtils.isEmpty(query) || name == null) {
			return values;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = (eq >= 0) ? pair.substring(0, eq) : pair;
			if (name.equalsIgnoreCase(key)) {
				String value = (eq >= 0) ? pair.substring(eq + 1) : "";
				try {
					value = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
				} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
					Log.w(TAG, "getQueryParameters: kept undecoded " + value);
				}
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * Persists an MMS PDU with whichever persist method the platform's PduPersister has (it
	 * changed between releases).
	 */
	public static Uri runPersist(PduPersister persister, GenericPdu pdu, Uri uri) throws MmsException {
		Object[][] argLists = {
				{ pdu, uri, true, false, null },
				{ pdu, uri, true, false },
				{ pdu, uri, true },
				{ pdu, uri } };
		for (Method m : persister.getClass().getMethods()) {
			if (!"persist".equals(m.getName())) {
				continue;
			}
			for (Object[] args : argLists) {
				if (m.getParameterTypes().length == args.length) {
					try {
						return (Uri) m.invoke(persister, args);
					} catch (InvocationTargetException e) {
						if (e.getCause() instanceof MmsException) {
							throw (MmsException) e.getCause();
						}
						throw new MmsException(e.getCause());
					} catch (IllegalAccessException | IllegalArgumentException e) {
						Log.w(TAG, "runPersist: " + m + " not usable");
					}
				}
			}
		}
		throw new MmsException("no persist method in " + persister.getClass().getName());
	}

	// ===========================================================
	// Numbers, names and lists
	// ===========================================================

	public static String formatPhoneNumberToString(String number) {
		return PlatformController.formatPhoneNumberToString(number);
	}

	/**
	 * True when the text could be typed on a phone keypad: digits, letters (keypad letters) and
	 * dialling signs only.
	 */
	public static boolean usefulAsDigits(String s) {
		if (TextUtils.isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && "+*#()-./ ".indexOf(c) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns the address markers stored for names ("Me:..." for the user, "Private Number") into
	 * the words shown for them, in each comma-separated part of name.
	 */
	public static String replaceNameMetaswitchCharsWithViewChars(Context c, String name) {
		if (TextUtils.isEmpty(name)) {
			return name;
		}
		String[] parts = name.split(",");
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			String trimmed = part.trim();
			if (trimmed.startsWith(IUMessage.MESSAGE_ADRESS_ME)) {
				part = part.replace(trimmed, c.getString(R.string.senderMe));
			} else if (trimmed.equals(ContactUtils.PRIVATE_NUMBER)) {
				part = part.replace(trimmed, c.getString(R.string.privateNumber));
			}
			if (i > 0) {
				sb.append(',');
			}
			sb.append(part);
		}
		return sb.toString();
	}

	/** The non-empty, trimmed items of s between delimiters; null for a null s. */
	public static Vector<String> getSplittedItemList(String s, String delimiter) {
		if (s == null) {
			return null;
		}
		Vector<String> items = new Vector<String>();
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(delimiter, start);
			if (end < 0 || delimiter.length() == 0) {
				end = s.length();
			}
			String item = s.substring(start, end).trim();
			if (item.length() > 0) {
				items.add(item);
			}
			start = end + Math.max(1, delimiter.length());
		}
		return items;
	}

	public static boolean isArrayEmpty(Object[] arr) {
		return arr == null || arr.length == 0;
	}

	/** The numbers of arr; items that are no number are left out. */
	public static long[] convertToLong(String[] arr) {
		if (arr == null) {
			return new long[0];
		}
		long[] values = new long[arr.length];
		int n = 0;
		for (String s : arr) {
			try {
				values[n] = Long.parseLong(s.trim());
				n++;
			} catch (NumberFormatException | NullPointerException e) {
				Log.w(TAG, "convertToLong: not a number " + s);
			}
		}
		return (n == values.length) ? values : java.util.Arrays.copyOf(values, n);
	}

	public static long[] getLongArrayFromArrayList(ArrayList<Long> list) {
		if (list == null) {
			return new long[0];
		}
		long[] values = new long[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = list.get(i);
		}
		return values;
	}

	/** Room for an SQL clause listing these ids. */
	public static int getStringBuilderInitialCapacity(Collection<?> ids) {
		return SQL_CLAUSE_CHARS + ((ids == null) ? 0 : ids.size()) * CHARS_PER_ID;
	}

	/** Room for an SQL clause listing these ids. */
	public static int getStringBuilderInitialCapacity(long[] ids) {
		return SQL_CLAUSE_CHARS + ((ids == null) ? 0 : ids.length) * CHARS_PER_ID;
	}

	/** A rejected call is kept as a missed call; other call types are kept as they are. */
	public static int replaceRejectType(int callType) {
		return (callType == CallLog.Calls.REJECTED_TYPE) ? CallLog.Calls.MISSED_TYPE : callType;
	}

	// ===========================================================
	// Media placeholders and attachments
	// ===========================================================

	private static void fillAttachmentDescriptions(HashMap<String, String> map) {
		Context context = EncoreApplication.getContext();
		if (context == null) {
			return;
		}
		map.put(TAG_SPAN_IMAGE, context.getString(R.string.attachment_type_image_content_description));
		map.put(TAG_SPAN_AUDIO, context.getString(R.string.attachment_type_audio_content_description));
		map.put(TAG_SPAN_VIDEO, context.getString(R.string.attachment_type_video_content_description));
		map.put(TAG_LOCATION, context.getString(R.string.location));
		map.put(TAG_SPAN_VCAL, context.getString(R.string.attachment_type_calendar_event_content_description));
		map.put(TAG_SPAN_VCARD, context.getString(R.string.attachment_type_contact_card_content_description));
	}

	/** True when the text holds a media placeholder. */
	public static boolean isMediaInserted(CharSequence text) {
		return text != null && attachmentsPattern.matcher(text).find();
	}

	/** The text without its media placeholders. */
	public static CharSequence removeMediaTags(String text) {
		if (text == null) {
			return null;
		}
		return attachmentsPattern.matcher(text).replaceAll("");
	}

	private static int getContentType(RichAttachment a) {
		String mimeType = (a.mimeType == null) ? "" : a.mimeType.toLowerCase(Locale.US);
		if (isVCal(mimeType, a.fileName)) {
			return CONTENT_TYPE_VCAL;
		} else if (isVCard(mimeType, a.fileName)) {
			return CONTENT_TYPE_VCARD;
		} else if (mimeType.startsWith("image")) {
			return CONTENT_TYPE_IMAGE;
		} else if (mimeType.startsWith("audio")) {
			return CONTENT_TYPE_AUDIO;
		} else if (mimeType.startsWith("video")) {
			return CONTENT_TYPE_VIDEO;
		}
		return -1;
	}

	/**
	 * Builds the editable text of a message from its attachments, in their order: each text
	 * attachment becomes its text under an InsertTextSpan with the attachment's id, each media
	 * attachment a placeholder under its media span (UInboxManager.linkPicture); the SMIL part and
	 * unknown types are left out.
	 *
	 * @param c an Activity (the spans draw in it)
	 * @param skipText leave the text attachments out
	 * @param addSmileys show the smileys of the texts as pictures
	 * @param plainText when not null, gets the texts, one space apart
	 */
	public static CharSequence parseAttachments(Context c, MessageManager m, long messageId, RichAttachment[] atts,
			boolean skipText, boolean addSmileys, StringBuilder plainText) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (atts == null) {
			return ssb;
		}
		Activity activity = (c instanceof Activity) ? (Activity) c : null;
		for (RichAttachment a : atts) {
			String mimeType = (a.mimeType == null) ? "" : a.mimeType.toLowerCase(Locale.US);
			int contentType = getContentType(a);
			if (contentType == -1 && mimeType.startsWith("text/")) {
				if (skipText) {
					continue;
				}
				CharSequence text = getAttachmentText(c, a, addSmileys);
				if (text.length() == 0) {
					continue;
				}
				if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) != NEW_LINE_CHAR) {
					ssb.append(NEW_LINE);
				}
				int start = ssb.length();
				ssb.append(text);
				ssb.setSpan(new InsertTextSpan(c, a.id), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (plainText != null) {
					if (plainText.length() > 0) {
						plainText.append(' ');
					}
					plainText.append(text.toString());
				}
			} else if (contentType != -1 && !TextUtils.isEmpty(a.mediaUri)) {
				if (activity == null) {
					Log.w(TAG, "parseAttachments: no activity to draw attachment " + a.id);
					continue;
				}
				MutableInteger position = new MutableInteger(ssb.length());
				UInboxManager.INSTANCE.linkPicture(activity, m, ssb, position, a.id, Uri.parse(a.mediaUri), contentType, a.fileName);
			} else if (!mimeType.startsWith(MIME_SMIL)) {
				Log.w(TAG, "parseAttachments: message " + messageId + " attachment " + a.id + " of type " + mimeType + " left out");
			}
		}
		return ssb;
	}

	private static CharSequence getAttachmentText(Context c, RichAttachment a, boolean addSmileys) {
		CharSequence text;
		synchronized (attachmentsMap) {
			text = attachmentsMap.get((long) a.id);
		}
		if (text == null) {
			CharSequence plain = a.plainTextAttachment;
			if (plain == null && !TextUtils.isEmpty(a.mediaUri)) {
				plain = MessageManager.getPlainTextAttachment(a.mediaUri);
			}
			text = (plain == null) ? "" : removeMediaTags(plain.toString());
			synchronized (attachmentsMap) {
				attachmentsMap.put((long) a.id, text);
			}
		}
		if (addSmileys && text.length() > 0) {
			return SmileyParser.getInstance(c).addSmileySpans(c, text);
		}
		return text;
	}

	/** Forgets the attachment texts read by parseAttachments. */
	public static void clearAttachmentsMap() {
		synchronized (attachmentsMap) {
			attachmentsMap.clear();
		}
	}

	private static int getAttachmentKind(Attachment a, String locationFilePrefix) {
		String mimeType = (a.mimeType == null) ? "" : a.mimeType.toLowerCase(Locale.US);
		if (isVCal(mimeType, a.fileName)) {
			return ATTACH_TYPE_CALENDAR_EVENT;
		} else if (isVCard(mimeType, a.fileName)) {
			return ATTACH_TYPE_CONTACT_CARD;
		} else if (mimeType.startsWith("image")) {
			boolean isLocation = locationFilePrefix != null && a.fileName != null && a.fileName.startsWith(locationFilePrefix);
			return isLocation ? ATTACH_TYPE_LOCATION : ATTACH_TYPE_IMAGE;
		} else if (mimeType.startsWith("audio")) {
			return ATTACH_TYPE_AUDIO;
		} else if (mimeType.startsWith("video")) {
			return ATTACH_TYPE_VIDEO;
		}
		return ATTACH_TYPE_NONE;
	}

	/**
	 * The kind of the media of a message (its texts and SMIL part aside): the common kind of all
	 * of them, a slideshow when a SMIL part lays out several, several kinds otherwise.
	 * countOut gets the number of media (1 for a slideshow).
	 */
	public static int getAttachmentType(Attachment[] atts, MutableInteger countOut) {
		int type = ATTACH_TYPE_NONE;
		int count = 0;
		boolean hasSmil = false;
		boolean mixed = false;
		Context context = EncoreApplication.getContext();
		String locationFilePrefix = (context != null) ? context.getString(R.string.draftLocationFile) + "_" : null;
		if (atts != null) {
			for (Attachment a : atts) {
				if (a == null) {
					continue;
				}
				if (a.mimeType != null && a.mimeType.toLowerCase(Locale.US).startsWith(MIME_SMIL)) {
					hasSmil = true;
					continue;
				}
				int kind = getAttachmentKind(a, locationFilePrefix);
				if (kind == ATTACH_TYPE_NONE) {
					continue;
				}
				count++;
				if (type == ATTACH_TYPE_NONE) {
					type = kind;
				} else if (type != kind) {
					mixed = true;
				}
			}
		}
		if (hasSmil && count > 1) {
			type = ATTACH_TYPE_SLIDESHOW;
			count = 1;
		} else if (mixed) {
			type = ATTACH_TYPE_MULTIPLE;
		}
		if (countOut != null) {
			countOut.value = count;
		}
		return type;
	}

	/** A line telling what a message without text carries, e.g. "2 photos attached". */
	public static String getMmsAlternateText(int attachmentCount, int attachmentType) {
		Context context = EncoreApplication.getContext();
		StringBuilder altText = new StringBuilder();
		int single;
		int plural;
		switch (attachmentType) {
		case ATTACH_TYPE_IMAGE:
			single = R.string.photo;
			plural = R.string.photos;
			break;
		case ATTACH_TYPE_AUDIO:
			single = R.string.audio;
			plural = R.string.audios;
			break;
		case ATTACH_TYPE_VIDEO:
			single = R.string.video;
			plural = R.string.videos;
			break;
		case ATTACH_TYPE_SLIDESHOW:
			single = R.string.slideshow;
			plural = R.string.slideshows;
			break;
		case ATTACH_TYPE_CONTACT_CARD:
			if (attachmentCount == 1) {
				return context.getString(R.string.vcard);
			}
			single = R.string.contacts;
			plural = R.string.contacts;
			break;
		case ATTACH_TYPE_CALENDAR_EVENT:
			if (attachmentCount == 1) {
				return context.getString(R.string.vcal);
			}
			single = R.string.events;
			plural = R.string.events;
			break;
		case ATTACH_TYPE_LOCATION:
			single = R.string.location;
			plural = R.string.locations;
			break;
		case ATTACH_TYPE_MULTIPLE:
			single = R.string.items;
			plural = R.string.items;
			break;
		default:
			return "";
		}
		altText.append(attachmentCount).append(' ').append(context.getString(attachmentCount == 1 ? single : plural)).append(' ')
				.append(context.getString(R.string.attached));
		return altText.toString();
	}

	/**
	 * The text a message carries in its text files beside its vCard or vCalendar, one space apart;
	 * "" when there is none.
	 */
	public static String getTextFromTextFileFromMessage(IUMessage m) {
		Attachment[] atts = MessageManager.getMessageAttachments(m.getId());
		StringBuilder text = new StringBuilder();
		if (atts != null) {
			for (Attachment a : atts) {
				String mimeType = (a.mimeType == null) ? "" : a.mimeType.toLowerCase(Locale.US);
				if (!mimeType.startsWith(MIME_TEXT_PLAIN) || isVCard(mimeType, a.fileName) || isVCal(mimeType, a.fileName)
						|| TextUtils.isEmpty(a.mediaUri)) {
					continue;
				}
				String part = MessageManager.getPlainTextAttachment(a.mediaUri);
				if (part == null || part.startsWith("Read Error: ")) {
					continue;
				}
				part = removeMediaTags(part).toString().trim();
				if (part.length() > 0) {
					if (text.length() > 0) {
						text.append(' ');
					}
					text.append(part);
				}
			}
		}
		return text.toString();
	}

	// ===========================================================
	// vCard and vCalendar
	// ===========================================================

	public static boolean isVCal(String mimeType, String fileName) {
		if (mimeType != null && (mimeType.equalsIgnoreCase(MetaSwitchSettings.MIME_TYPE_CALENDAR)
				|| mimeType.equalsIgnoreCase(MetaSwitchSettings.MIME_TYPE_CALENDAR_MOTOROLA))) {
			return true;
		}
		String name = (fileName == null) ? "" : fileName.toLowerCase(Locale.US);
		return name.endsWith(MetaSwitchSettings.FILE_EXT_VCS) || name.endsWith(MetaSwitchSettings.FILE_EXT_ICS);
	}

	public static boolean isVCard(String mimeType, String fileName) {
		if (mimeType != null && (mimeType.equalsIgnoreCase(MIME_VCARD) || mimeType.equalsIgnoreCase(MIME_VCARD_STANDARD))) {
			return true;
		}
		String name = (fileName == null) ? "" : fileName.toLowerCase(Locale.US);
		return name.endsWith(MetaSwitchSettings.FILE_EXT_VCF);
	}

	/** Undoes the escapes of a text value (\n, \, \; \\). */
	private static String unescape(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				sb.append((next == 'n' || next == 'N') ? '\n' : next);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** The first contact of vCard text (2.1 or 3.0); null when the text holds no vCard. */
	public static ContactStruct getVCardContact(String vcardData) {
		if (TextUtils.isEmpty(vcardData)) {
			return null;
		}
		return ContactStruct.parse(vcardData);
	}

	/** The name to show for a contact: its name, else its company, phone or e-mail; "" for none. */
	public static String getContactDisplayName(ContactStruct c) {
		if (c == null) {
			return "";
		}
		if (!TextUtils.isEmpty(c.name)) {
			return c.name;
		}
		if (c.organizationList != null) {
			for (ContactStruct.OrganizationData org : c.organizationList) {
				if (!TextUtils.isEmpty(org.companyName)) {
					return org.companyName;
				}
			}
		}
		if (c.phoneList != null && !c.phoneList.isEmpty()) {
			return formatPhoneNumberToString(c.phoneList.get(0).data);
		}
		if (c.contactmethodList != null) {
			for (ContactStruct.ContactMethod method : c.contactmethodList) {
				if (method.kind == Contacts.KIND_EMAIL && !TextUtils.isEmpty(method.data)) {
					return method.data;
				}
			}
		}
		return "";
	}

	/** The first event (VEVENT) of vCalendar text; null when there is none or the text can't be read. */
	public static ICalendar.Component getVCalEventComponent(String vcalData) {
		if (TextUtils.isEmpty(vcalData)) {
			return null;
		}
		try {
			return findComponent(ICalendar.parseCalendar(vcalData), "VEVENT");
		} catch (ICalendar.FormatException e) {
			Log.e(TAG, "getVCalEventComponent: not a vCalendar", e);
			return null;
		}
	}

	private static ICalendar.Component findComponent(ICalendar.Component component, String name) {
		if (name.equalsIgnoreCase(component.getName())) {
			return component;
		}
		for (ICalendar.Component child : component.getComponents()) {
			ICalendar.Component found = findComponent(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text of a property written one or more times, its escapes undone, the values one space apart. */
	public static String getVCalStringProperty(List<ICalendar.Property> props) {
		if (props == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (ICalendar.Property p : props) {
			String value = (p.getValue() == null) ? "" : unescape(p.getValue()).trim();
			if (value.length() > 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}

	/** The summary of the vCalendar's event, else fileName. */
	public static String getVcalDispOrFileName(String vcalData, String fileName) {
		ICalendar.Component event = getVCalEventComponent(vcalData);
		if (event != null) {
			String summary = getVCalStringProperty(event.getProperties("SUMMARY"));
			if (!TextUtils.isEmpty(summary)) {
				return summary;
			}
		}
		return fileName;
	}
}
