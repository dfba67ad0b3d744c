/*
 * Provides the shared base activity for composing text and multimedia messages. It mirrors the
 * editor's spannable content, in which media appear as MediaSpans, and enforces limits on text
 * length, attachment count and total message size. Edits flow through EditTextWatcher into mText,
 * the send button and the dirty flag. Picked or captured media return through onActivityResult,
 * are sized, checked against the limits and then inserted by the draft manager's asynchronous
 * callbacks. Back, pause and send all end in saveDraft, which picks SMS or MMS and passes the text
 * to the save or send path; many hooks here are empty no-ops that subclasses can override.
 */
package com.att.ui.utils;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.implementation.ConversationListManager;
import com.att.appservices.interfaces.ConversationListModelProvider;
import com.att.appservices.interfaces.DraftManager;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.mms.camera.extra.HTC_Aria;
import com.att.mms.camera.extra.Huawei_Titan_U8800_51;
import com.att.mms.camera.extra.LG_P925;
import com.att.mms.camera.extra.Motorola_Enzo;
import com.att.mms.camera.extra.Motorola_FlipSide_MB508;
import com.att.mms.camera.extra.PhoneExtraDataBuiler;
import com.att.mms.camera.extra.Samsung;
import com.att.mms.camera.extra.SonyErricson_R800at;
import com.att.mobile.android.forwardcapabilities.drag_and_drop.DragAndDropEnhancer;
import com.att.ui.UInboxException;
import com.att.ui.data.Conversation;
import com.att.ui.data.IRequestCodes;
import com.att.ui.data.RichAttachment;
import com.att.ui.data.UiConstants;
import com.att.ui.media.MediaSpan;
import com.att.ui.model.MessageManager;
import com.att.ui.model.UInboxManager;
import com.att.ui.screen.AlertDlg;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.ui.screen.EmoticonsKeyboardPopupWindow;
import com.att.ui.screen.InsertExtraTabs;
import com.att.ui.screen.SmsScreen;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.MMSCompress;
import com.att.uinbox.syncmanager.SyncManager;
import com.att.utils.EncoreMimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * Passed to the emoticon popup window and registered as the root layout's back key listener in
 * initViewsOnce; views, buttons and the popup exist only after a subclass calls initViewsOnce, and
 * mConfiguration and the draft manager only after onCreate.
 */
public abstract class SmsComposer extends EncoreActivity implements EmoticonsKeyboard.MaxLengthCounter, CTSRootLayout.BackKeyHandler {

	private static final String							TAG = "SmsComposer";

	/**
	 * When true, the limit alerts use the generic external-too-big wording instead of the count or
	 * size wording, in both the attach and send alerts and in showTextExceededAlert.
	 */
	public boolean										isExternallyCalledComposer;

	public static final int NEW_LINE_CHAR_LENGTH = 2;

	// plus button rotation
	public final static float					ROTATION_TO_DEGREES			= 45.0f;

	// plus button rotation
	protected final static float				ROTATION_FROM_DEGREES		= 0.0f;

	/**
	 * Upper bound an image contributes to totalSize in getAttachmentSize and
	 * getSizeAttachmentsFromSpannableString; for example a 300000-byte photo is counted as 120830
	 * bytes.
	 */
	public static final int							IMAGE_MAX_SIZE = 120830;
	/**
	 * Sentinel for no draft or thread id; messageId and threadId start at it,
	 * clearEdittextIfNeeded resets messageId to it, and deleteMessage does nothing while messageId
	 * equals it.
	 */
	public static final int							MESSAGE_ID_NONE = -1;
	public static final int							MESSAGE_ID_NONE_EXIST = -1;
	/**
	 * Default for editorTextSizeLimit, which onContainerRemoved and initViewsOnce restore; the
	 * watcher computes editSpare against it.
	 */
	public static final int TEXT_SIZE_LIMIT					= 2048;

	// this is the text size that should be free at least to allow adding an emoticon
	public	static final int						SPARE_TEXT_SIZE_FOR_INSERT = 4;

	// emoticon button states
	public static final int							STATE_UNAVAILABLE = 1;
	/**
	 * setEmoticButtonState accepts only the four STATE_ values; any other value, such as the -1
	 * left by an unhandled click, changes neither the button nor emoticIconState.
	 */
	public static final int							STATE_OPEN_EMOTICON_KEYBOARD = 2;
	public static final int							STATE_OPEN_NATIVE_KEYBOARD = 3;
	public static final int							STATE_CLOSE_KEYBOARD = 4;

	// part of the free space that is kept unused when recording a video
	private static final double						videoSizeReductionInPercent = 0.01;
	
	/**
	 * Recomputed from scratch by every method that scans MediaSpans, so its value reflects
	 * whichever text was scanned last; isAttachmentsSizeOrCountExceeded treats it as the count
	 * before a new attachment is added.
	 */
	public int									attachmentsCounter			= 0;

	/**
	 * Kept in step with the editor by the text watcher, setEditTextField and getTotalMessageSize;
	 * saveDraft copies it into the text handed to the draft manager, and isEditTextEmpty and
	 * canEnableSendButton test it for emptiness.
	 */
	public CharSequence							mText						= new CustomSpannableStringBuilder();

	public ImageButton		sendButton;
	public TextView									sizeLimitAlertField;
	
	public ScrollView								edittextScroll;
	public ScrollView								scrollView;
	public EditTextExtra							editText;
	public LinearLayout								mAttachmentsLayout;
	protected ImageButton			insertButton;
	public View							keyboardAnchor;
	public View							keyboardHolder;
	public View							mAnchorView;
	public ImageButton			mPlusButton;
	public CTSRootLayout							mRootView;
	/**
	 * File path of the photo the camera is asked to write; set just before the capture intent
	 * starts and consumed and cleared in onActivityResult for ATTACH_TAKE_IMAGE.
	 */
	public Uri										mPendingImageUri;

	/**
	 * Filled lazily by setConfiguration or isLandscapeMode only while still null; the focus,
	 * emoticon and mode handlers read its orientation, so they need onCreate to have run first.
	 */
	public Configuration							mConfiguration				= null;

	public ImageButton																			mButtonAttach;
	public ImageButton																			mButtonTakeImage;
	public ImageButton																			mButtonTakeVideo;

	/**
	 * Starts as SMS; becomes MMS when an attachment is created, returns to SMS in the watcher when
	 * the vCal tag or the forwarded media is gone, and in saveDraft when no attachments remain.
	 */
	public int						mMessageType = IUMessage.MESSAGE_TYPE_SMS;
	/**
	 * Written only by createCompressedImage: the JPEG bytes on success, null after any failure.
	 */
	public byte[] compressedImageData = null;
	/**
	 * Chosen by setModeOfOperation; it decides whether hideSoftKB acts, which click listeners
	 * setEditTextListeners installs and whether setView restores the text.
	 */
	public int modeOfOperation = UiConstants.SMSSCREEN_MODE_OF_OPERATION_ACTIVE_EDIT_PORT;
	public boolean deviceHasKB = false;
	public	LinearLayout							mAnimationLayout;

	/**
	 * Set once by checkAndSaveMessageContent; afterwards repeated back presses, emoticon keyboard
	 * setup, emoticon button changes and new listeners are skipped, and long clicks on the editor
	 * are consumed.
	 */
	public boolean isLeaving = false;

	/**
	 * Copied once from the popup window in initViewsOnce; mode 2 makes the emoticon button show
	 * its close state and makes touches and configuration changes reopen the soft keyboard.
	 */
	public int emoticonsKeyboardMode = -1;

	public ImageButton	emoticButton;

	public EmoticonsKeyboardPopupWindow mEmoticonsKeyboard;

	// emoticon button state
	public int emoticIconState;

	// On back key clicked handler
	public EditTextExtra.OnBackKeyListener onBackKeyListener = null;

	// On del key clicked handler
	public EditTextExtra.OnDelKeyListener onDelKeyListener = null;

	// number of chars remaining in editText
	public int editSpare = TEXT_SIZE_LIMIT;

	/**
	 * Cleared by onContainerRemoved; the watcher may downgrade MMS to SMS only while this is true.
	 */
	protected boolean mForwardMessage = false;

	/**
	 * Limit the watcher measures the text against and the value handed to the emoticon keyboard
	 * when the editor is registered.
	 */
	protected int editorTextSizeLimit = TEXT_SIZE_LIMIT;

	protected int attachmentSize = 0;

	// total size of text and attachments of the message
	public int totalSize;

	/**
	 * Id of the draft being edited; replaced by the draft manager callbacks (even failed ones), by
	 * InitDraftAsyncTask and by clearEdittextIfNeeded.
	 */
	protected long messageId = MESSAGE_ID_NONE;

	/**
	 * indicates if message is sent
	 */

	public boolean									isSent						= false;
	/**
	 * Conversation id passed to the draft manager; after a successful send it is replaced by the
	 * thread id of the stored message.
	 */
	protected long									threadId					= MESSAGE_ID_NONE;
	/**
	 * Cleared after each successful send, both for forwarded voicemails and regular drafts.
	 */
	public HashMap<String, Integer>					orientationMap				= new HashMap<String, Integer>();
	/**
	 * When true, group mode is ignored: every isGroup computation here is isGroupMode() &&
	 * !isForceBroadcast().
	 */
	protected boolean								isForceBroadcast			= false;
	/**
	 * Static, so photo titles keep counting across composer instances in the same process, e.g.
	 * new-photo-name0.jpg, then new-photo-name1.jpg.
	 */
	private static int								mPhotoCount					= 0;
	/**
	 * Static and shared by every composer; written by setConfiguration and read by
	 * setModeOfOperation to decide whether a hardware keyboard is in use.
	 */
	private static boolean							isDeviceQwertyOr12Keys = false;
	/**
	 * Toggled off and on by clearEdittextIfNeeded around its setText, so the watcher's deletion
	 * branch announces nothing for that clearing.
	 */
	private boolean									runCatoState				= true; // false while the edit text is cleared, so deletions are not announced
	/**
	 * Set by edits, activity results and onPause, cleared by updateDraft after each save or send;
	 * isNeedToSaveDraft requires it.
	 */
	public boolean									mIsDirty;

	/**
	 * Created in onCreate, recreated on demand by getMessageManager and dropped in onDestroy;
	 * createAttachment and checkInsert pass the field directly.
	 */
	private MessageManager							msgManager;
	/**
	 * Routes saveDraft to saveVoicemailDraft, the send path to sendForwardedVMDraft, and puts the
	 * editor into the read-only voicemail-forward mode.
	 */
	public boolean forwardVoiceMail = false;

	/**
	 * Non-empty forwarded text makes saveDraft run attachForwardMessage and by itself satisfies
	 * the content part of isNeedToSaveDraft.
	 */
	protected SpannableStringBuilder forwardMessageText;

	/**
	 * Recomputed by setModeOfOperation: true unless a voicemail is forwarded or the screen is
	 * leaving.
	 */
	public boolean isActiveEditOn = false;

	/**
	 * True only in the hardware keyboard mode chosen by setModeOfOperation.
	 */
	public boolean ignoreOrientation = false;

	// external data shared from another application and its mime type
	public boolean						hasExternalData;
	/**
	 * An amr hint here forces the .amr extension in addAudioAttachment, and the value is passed to
	 * every draft update.
	 */
	public String						externMimeType;

	/**
	 * Hidden whenever the editor reports a delete key, which also clears the forward state through
	 * onContainerRemoved.
	 */
	public View									forwardBubble;
	/**
	 * Created during construction on the activity's thread; pulseSizeLimitAlert posts its delayed
	 * reset through it.
	 */
	public Handler								mHandler					= new Handler();
	public boolean isPrivateNumberThread = false;

	protected static final int							GAUGE_ID									= 536149757;

	protected static final int							GAUGE_LAYOUT_ID								= 536149756;
	
	/**
	 * Read from application resources when the instance is constructed; used as the length of the
	 * plus button slide and rotation animations.
	 */
	public final int									ANIMATION_DURATION							= EncoreApplication.getContext().getResources().getInteger(R.integer.animation_duration);

	/**
	 * Set to this in onCreate; the draft manager, file descriptor checks and service start use it.
	 */
	protected Context mContext;

	/**
	 * Used both for the attachment panel (mPlusState) and for the soft keyboard estimate
	 * (mSoftKbState), where the layout listener assigns only CLOSED and OPENING.
	 */
	public static enum PlusButtonState {
		OPENED,
		CLOSED,
		OPENING,
		CLOSING
	}

	/**
	 * Base version saves nothing and reports no draft id.
	 */
	public long saveDraftBeforePicking() {
		return MESSAGE_ID_NONE;
	}

	protected boolean isNewMessage() {
		return true;
	}

	/**
	 * One-shot flag: the next onPause skips draft saving and clears it.
	 */
	protected boolean isPausedForPicking;

	/**
	 * Moves CLOSED, OPENING, OPENED on open and OPENED, CLOSING, CLOSED on close, with the final
	 * state set in the animation end callbacks; clicks in the transitional states are ignored.
	 */
	public PlusButtonState mPlusState = PlusButtonState.CLOSED;

	protected LinearLayout gaugeLayout;
	public PlusButtonState mSoftKbState = PlusButtonState.CLOSED;
	/**
	 * Set when the panel is requested while the soft keyboard is closed; onNativeKBOpened consumes
	 * it and retries the opening.
	 */
	protected boolean mShouldShowPlusAfterSoftKBOpened = false;

	/**
	 * Message built just before showDialog is called for the attachment or text limit dialogs.
	 */
	public String								attachmentOrTextExceededDialogMsg;
	/**
	 * Updated only while the editor is visible, from the layout change listener installed in
	 * initViewsOnce.
	 */
	public int							mLastKnownEditTextNumOfLines	= 0;

	/**
	 * On the share screen a draft is saved only when recipients were entered, and deleteMessage
	 * removes the draft even when text remains.
	 */
	protected boolean isShareScreen = false;
	
	public static boolean isDeviceQwertyOr12Keys() {
		return isDeviceQwertyOr12Keys;
	}

	public static void setDeviceQwertyOr12Keys(boolean isDeviceQwertyOr12Keys) {
		SmsComposer.isDeviceQwertyOr12Keys = isDeviceQwertyOr12Keys;
	}

	/**
	 * called after the inline draft was set into the edit text
	 */
	protected void onDraftReady() {
	}

	/**
	 * call this to create listeners
	 */
	protected void initListeners() {
		// Returns true, consuming back, only when the emoticon popup was showing and the native
		// keyboard was not open; otherwise back continues to its normal handling.
		onBackKeyListener = new EditTextExtra.OnBackKeyListener() {
			@Override
			public boolean onBackPressed(View view) {
				boolean result = false;
				setRecipientViewVisibilityOnBackPressed();
				if (mEmoticonsKeyboard.isShowing()) {
					// Read before hideCustomKeyboard runs, so the decision reflects the keyboard
					// state at the moment back was pressed rather than after the dismissal.
					boolean isNativeKeyboardOpen = mEmoticonsKeyboard.isNativeKeyboardOpen();
					hideCustomKeyboard();
					if(!isNativeKeyboardOpen)
						result = true;
				}
				return result;
			}
		};

		// Any delete key press re-enables accessibility change events; with a forward bubble
		// present it also hides the bubble and resets the forward state and the 2048 limit.
		onDelKeyListener = new EditTextExtra.OnDelKeyListener() {
			public void onDelKeyPressed(View view) {
				editText.setChangeAccessabilityMode(true);
				if (forwardBubble != null) {
					forwardBubble.setVisibility(View.GONE);
					onContainerRemoved();
				}
			}

		};
	}

	/*
	 * Text field text change listener
	 */
	public final class EditTextWatcher implements TextWatcher {
		/**
		 * Snapshot taken in beforeTextChanged; its length against the new text separates
		 * insertions from deletions, and it supplies the removed characters.
		 */
		String textBefore = "";
		/**
		 * Reset to true after every deletion, so setting it false suppresses the spoken
		 * announcement of one deletion only.
		 */
		public boolean shouldSayDeleted = true;

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs the subclass restrictions, send button update and dirty flag on every change,
			// before the accessibility handling.
			mText = s; //need for send button check that message is empty
			if (mText == null) {
				mText = "";
			}
			doEditTextRestrictions();
			updateSendButton();
			setDirty();
			// Growth in length counts as an insertion; equal or shorter text goes through the
			// deletion branch.
			if (textBefore.length() < s.length()) {
				editText.setChangeAccessabilityMode(true);
			} else {
				if (runCatoState) {
					editText.setChangeAccessabilityMode(false);
					if (AccessibilityUtils.isAccessibilityActivated() && shouldSayDeleted) {
						// Recovers the removed characters from the old text, e.g. deleting "o"
						// from "hello" gives start 4, before 1 and the substring "o".
						final String text = textBefore.substring(start, start + before);
						Matcher matcher = Utils.attachmentsPattern.matcher(text);
						// Each attachment tag in the removed text gets its own announcement 100 ms
						// later, naming the attachment description followed by the Deleted string.
						while (matcher.find()) {
							final String spanDescr = Utils.attachmentsToRes.get(matcher.group());
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									AccessibilityUtils.sendAccessibilityEvent(spanDescr + " " + getString(R.string.Deleted), editText);
								}
							}
							, 100);
						}
						SmileyParser smileyParser = SmileyParser.getInstance(EncoreApplication.getContext());
						// Single-character removals, such as an ordinary delete key press, skip
						// smiley matching; longer removals announce each emoticon found in them.
						if (text.length() > 1) { // don't try to parse around delete key input
							matcher = smileyParser.getPattern().matcher(text);
							while (matcher.find()) {
								int resInd = smileyParser.getSmileyToRes().get(matcher.group());
								final String emoticonContentDesc = " " + Smileys.getContentDesc(resInd) + " ";
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										AccessibilityUtils.sendAccessibilityEvent(emoticonContentDesc + " " + getString(R.string.Deleted),
												editText);
									}
								}
								, 100);
							}
						}
					}
					shouldSayDeleted = true;
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Captured before each change so onTextChanged can compare lengths and slice out
			// deleted text.
			textBefore = s.toString();
		}

		public void afterTextChanged(Editable s) {
			int len;

			if (editText != null) {
				// Applies typeface style 0 on every change; setView and initEditTextField choose
				// style 1 for an empty editor.
				editText.setTypeface(FontUtils.getCVTypeface(0, SmsComposer.this));
				// hide the size limit alert when the text is removed
				if (TextUtils.isEmpty(s) && mMessageType != IUMessage.MESSAGE_TYPE_LOCATION) {
					if ((sizeLimitAlertField != null) && (sizeLimitAlertField.getVisibility() != View.GONE)) {
						sizeLimitAlertField.setVisibility(View.GONE);
					}
				} else {
					// A vCal message turns back into SMS once no vCal tag character remains in the
					// editor.
					if (mMessageType == IUMessage.MESSAGE_TYPE_VCAL) {
						if (editText.getText().toString().contains(String.valueOf(Utils.TAG_SPAN_VCAL_CHAR)) == false)
							mMessageType = IUMessage.MESSAGE_TYPE_SMS;
					} else if ((mMessageType == IUMessage.MESSAGE_TYPE_MMS) && !(Utils.isMediaInserted(mText)) && (mForwardMessage) && !(Utils.isMediaInserted(forwardMessageText))) {
						mMessageType = IUMessage.MESSAGE_TYPE_SMS;
					}

					// Relies on the editor's Editable being a CustomSpannableStringBuilder; any
					// other Editable would raise ClassCastException here.
					CustomSpannableStringBuilder builder = (CustomSpannableStringBuilder)s;
					len = builder.length();
					// For example with the 2048 limit, 2050 characters give editSpare -2 and show
					// and pulse the alert, while 2000 characters give 48 and hide it.
					editSpare = editorTextSizeLimit - len;
					if (editSpare <= 0) {
						// Dialog 59, the maximum size warning built in onCreateDialog, opens only
						// on the change that first crosses the limit, while the alert is still
						// hidden.
						if(AccessibilityUtils.isAccessibilityActivated() && sizeLimitAlertField.getVisibility() == View.GONE){
							showDialog(59);
						}
						sizeLimitAlertField.setVisibility(View.VISIBLE);
						// pulse this field
						pulseSizeLimitAlert();
						if (scrollView != null) {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					} else {
						sizeLimitAlertField.setVisibility(View.GONE);
					}
					// Restores accessibility change events 200 ms after the edit.
					if(AccessibilityUtils.isAccessibilityActivated()){ // after 200 millis receive accessibility events again
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								editText.setChangeAccessabilityMode(true);
							}
						}, 200);
					}
				}
			}
		}

	}

	/**
	 * Created by initTextWatcher from setEditTextListeners and attached to the editor there.
	 */
	public EditTextWatcher editTextTextWatcher = null;

	/**
	 * call this to create text watcher
	 */
	protected void initTextWatcher() {
		editTextTextWatcher = new EditTextWatcher();
	}

	/**
	 * First syncs mText from a non-empty editor and marks the message dirty, then handles the
	 * result by request code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (editText != null) {
			if (!TextUtils.isEmpty(editText.getText())) {
				mText = editText.getText();
				if (mText == null) {
					mText = "";
				}				
				setDirty();
			}
		}

		if (requestCode == IRequestCodes.ATTACH_TAKE_IMAGE) {
			Log.d(TAG, "onActivityResult: NEW_PHOTO");
			Log.d(TAG, "onActivityResult: NEW_PHOTO - data is null? " + (data == null));
			Log.d(TAG, "onActivityResult: NEW_PHOTO - imageUri is null? " + (mPendingImageUri == null));
			// ================== Verify the new added image ==================
			if (mPendingImageUri != null) {
				data = new Intent();
				data.setData(mPendingImageUri);
				data.putExtra("RESULT_TYPE", InsertExtraTabs.RESULT_IMAGE_URI);

				String fileName = Utils.getMediaFileNameFor(this, mPendingImageUri);
				// When no media file name resolves, the path must name an existing, non-empty
				// file; otherwise nothing is attached and mPendingImageUri stays set.
				if (TextUtils.isEmpty(fileName)) {
					String imgUri = mPendingImageUri.toString();
					File f = new File(imgUri);
					if (!f.exists() || (f.length() <= 0)) {
						return;
					}
				}
				// ================================================================
				MediaScannerConnection.scanFile(this, new String[] { mPendingImageUri.toString() }, null, null);
				mPendingImageUri = null;
			}
			// Without a pending path the camera's own result intent is passed on;
			// attachDataToMessage ignores a null intent.
			attachDataToMessage(data);

		} else if (requestCode == IRequestCodes.ATTACH_TAKE_VIDEO || requestCode == IRequestCodes.ATTACH_ALL) {
			attachDataToMessage(data);

		} else if (requestCode == IRequestCodes.PICK_EXTRA) {
			// The insert button is re-enabled for every PICK_EXTRA result, including cancellations
			// and empty data.
			if (insertButton != null) {
				insertButton.setEnabled(true);
			}
			if (data != null) {

				int result = -1;
				// Accepts RESULT_OK or a result code accepted by the Utils device check.
				if ((resultCode == RESULT_OK) || (Utils.isLgP870Device(resultCode))) {
					// Makes sure msgManager exists, since createAttachment passes the field
					// directly to the draft manager.
					getMessageManager();
					// A missing ExtraType reads as 0 and goes to manageAddAttachment like any
					// other supported type.
					result = data.getIntExtra("ExtraType", 0);
					if (result == InsertExtraTabs.RESULT_UNSUPPORTED_TYPE) {
						Log.v(TAG, "PICK_EXTRA: unknown result: " + result);
						Toast.makeText(this, getString(R.string.unsupportedFiletype), Toast.LENGTH_LONG)
								.show();
					} else if (result == InsertExtraTabs.RESULT_UNSUPPORTED_PROVIDER) {
						Log.v(TAG, "PICK_EXTRA: unknown result: " + result);
						Toast.makeText(this, getString(R.string.unsupportedProvider), Toast.LENGTH_LONG)
						.show();
					} else {
						manageAddAttachment(data, result);
					}
				}
			}
		}
	}

	/**
	 * adds the attachment if the total size and the attachments count allow it.
	 * @param data intent data for getData of activity.
	 * @param contentType attachment type.
	 */
	protected void manageAddAttachment(Intent data, int contentType){
		// Adds the new item's size to totalSize before checking; on rejection a second size lookup
		// is subtracted, e.g. 500000 plus 120830 gives 620830, which exceeds 604160, so the alert
		// shows and totalSize returns to 500000.
		if (data != null) {
			Uri uri = data.getData();
			long size = -1;
			Log.i(TAG, "manageAddAttachment Uri=" + uri.toString());
			Log.i(TAG, "MMSCompress before total size of attachment " + totalSize /1024 + " Kbytes");
			if (size < 0) {
				size = getAttachmentSize(contentType, uri.toString());
			}
			totalSize += size;
			Log.i(TAG, "MMSCompress after total size of attachment " + totalSize /1024 + " Kbytes");
			if (canInsertAttachment(contentType, totalSize)) {
				createAttachment(contentType, data);
			} else {
				totalSize = totalSize - getAttachmentSize(contentType, uri.toString());
				Log.d(TAG, "total size was too big to be send. the size of the attachment was decreased from the total size and now the total size is " + totalSize /1024 + " Kbytes");
			}
		}
	}

	protected MessageManager getMessageManager() {
		// Recreates the manager after onDestroy has cleared it.
		if (msgManager == null) {
			msgManager = new MessageManager(this);
		}
		return msgManager;
	}

	public void setDirtyIfHaveRecipients() {
	}

	/**
	 * Counts attachments for spannable string
	 */
	protected void setAttachmentsCounterFromSpannableString(SpannableStringBuilder spannable) {
		// The counter is reset first, so empty or span-free text leaves it at 0.
		attachmentsCounter = 0;
		if ((spannable == null) || (spannable.length() == 0)) {
			return;
		}
		MediaSpan[] spans = spannable.getSpans(0, spannable.length(), MediaSpan.class);
		if ((spans == null) || (spans.length == 0)) {
			return;
		}
		for (MediaSpan span : spans) {
			int start = spannable.getSpanStart(span);
			// The character under the span's start identifies the media kind; only the five
			// attachment tags are counted.
			char spanTag = spannable.charAt(start);
			if ((spanTag == Utils.TAG_SPAN_IMAGE_CHAR) || (spanTag == Utils.TAG_SPAN_AUDIO_CHAR)
					|| (spanTag == Utils.TAG_SPAN_VIDEO_CHAR) || (spanTag == Utils.TAG_SPAN_VCAL_CHAR)
					|| (spanTag == Utils.TAG_SPAN_VCARD_CHAR)) {
				attachmentsCounter++;
			}
		}
		Log.d(TAG, "setAttachmentsCounterFromSpannableString.attachmentsCounter " + attachmentsCounter);
	}

	public void onContainerRemoved() {
		if (forwardMessageText != null) {
			forwardMessageText = null;
			mForwardMessage = false;
		}
		// Removing the forwarded container restores the default editor limit.
		editorTextSizeLimit = TEXT_SIZE_LIMIT;
	}

	/**
	 * Counts attachments for spannable string
	 */
	protected int getAttachmentCount(CustomSpannableStringBuilder builder) {
		// Same counting as setAttachmentsCounterFromSpannableString, but the result is also
		// returned and the empty case stores 0 explicitly.
		int attachmentCounter = 0;
		MediaSpan[] spans = builder.getSpans(0, builder.length(), MediaSpan.class);
		if ((spans != null) && (spans.length != 0)) {
			for (MediaSpan span : spans) {
				int start = builder.getSpanStart(span);
				char spanTag = builder.charAt(start);
				if ((spanTag == Utils.TAG_SPAN_IMAGE_CHAR) || (spanTag == Utils.TAG_SPAN_AUDIO_CHAR)
						|| (spanTag == Utils.TAG_SPAN_VIDEO_CHAR) || (spanTag == Utils.TAG_SPAN_VCAL_CHAR)
						|| (spanTag == Utils.TAG_SPAN_VCARD_CHAR)) {
					attachmentCounter++;
				}
			}
			attachmentsCounter = attachmentCounter;
		} else {
			attachmentsCounter = attachmentCounter;
		}
		return attachmentCounter;
	}

	/**
	 * Sums the sizes of the attachments of a spannable string and counts them
	 */
	protected int getSizeAttachmentsFromSpannableString(CustomSpannableStringBuilder spannable) {
		// Sums the spans' sizes and recounts attachments; with no spans it returns 0 and leaves
		// the counter at 0.
		int attachmentSize = 0;
		MediaSpan[] spans = spannable.getSpans(0, spannable.length(), MediaSpan.class);
		Log.d(TAG, "=======START getSizeAttachmentsFromSpannableString");
		attachmentsCounter = 0;
		if ((spans == null) || (spans.length == 0)) {
			return attachmentSize;
		}

		for (MediaSpan span : spans) {
			int start = spannable.getSpanStart(span);
			char spanTag = spannable.charAt(start);
			if ((spanTag == Utils.TAG_SPAN_IMAGE_CHAR) || (spanTag == Utils.TAG_SPAN_AUDIO_CHAR)
					|| (spanTag == Utils.TAG_SPAN_VIDEO_CHAR) || (spanTag == Utils.TAG_SPAN_VCAL_CHAR)
					|| (spanTag == Utils.TAG_SPAN_VCARD_CHAR)) {
				attachmentsCounter++;
				// ===============================================================
				int dataSize = span.getDataSize();
				// =============================================================
				if (dataSize > 0) {
					// Images are capped here exactly as in getAttachmentSize, e.g. 200000 counts
					// as 120830.
					if ((spanTag == Utils.TAG_SPAN_IMAGE_CHAR) && (dataSize > IMAGE_MAX_SIZE)) {
						Log.d(TAG, "=======Imgae size is too big than " + IMAGE_MAX_SIZE);
						dataSize = IMAGE_MAX_SIZE;
					}
					attachmentSize += dataSize;
				} else {
					// Maps the span tag to the content type getAttachmentSize expects; the
					// fallback treats an unrecognized tag as audio.
					int contentType;

					if (spanTag == Utils.TAG_SPAN_AUDIO_CHAR) {
						contentType = InsertExtraTabs.RESULT_AUDIO_URI;
					} else if (spanTag == Utils.TAG_SPAN_VIDEO_CHAR) {
						contentType = InsertExtraTabs.RESULT_VIDEO_URI;
					} else if (spanTag == Utils.TAG_SPAN_IMAGE_CHAR) {
						contentType = InsertExtraTabs.RESULT_IMAGE_URI;
					} else if (spanTag == Utils.TAG_SPAN_VCAL_CHAR) {
						contentType = InsertExtraTabs.RESULT_VCALENDAR_URI;
					} else if (spanTag == Utils.TAG_SPAN_VCARD_CHAR) {
						contentType = InsertExtraTabs.RESULT_VCARD_URI;
					} else { // unknown attachment
						contentType = InsertExtraTabs.RESULT_AUDIO_URI;
					}
					attachmentSize += getAttachmentSize(contentType, span.getUriString());
				}
				// ===================================================================================
			}
		}
		Log.d(TAG, "=======END getSizeAttachmentsFromSpannableString   "+attachmentSize);

		return attachmentSize;
	}

	public int getAttachmentSize(int contentType, String uriStr) {
		// Images use the original image size capped at IMAGE_MAX_SIZE; location, vCalendar and
		// vCard use the file size at the URI path; unknown types give 0; video and audio fall
		// through to a content query for OpenableColumns.SIZE.
		Log.i(TAG, "getAttachmentSize contentType=" + contentType + " uriStr=" + uriStr);
		Cursor c = null;
		int attachmentSize = 0;
		String colName[] = { "" };

		switch (contentType) {
			case InsertExtraTabs.RESULT_IMAGE_URI:
				attachmentSize = (int)MMSCompress.getOriginalImageSize(uriStr);
				Log.d(TAG, "=======get Original Attachment Size=" + attachmentSize + "  Type=" + contentType + "  uriStr=" + uriStr);
				if (attachmentSize > IMAGE_MAX_SIZE) {
					Log.d(TAG, "=======Imgae size is too big than " + IMAGE_MAX_SIZE);
					attachmentSize = IMAGE_MAX_SIZE;
				}
				return attachmentSize;
			case InsertExtraTabs.RESULT_VIDEO_URI:
				
				//======================================
				if (Utils.isDocument(mContext, Uri.parse(uriStr)) || Utils.isContentUri(uriStr)) {
					try {
						Uri uri = Uri.parse(uriStr);
						ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
						long size = pfd.getStatSize();
						pfd.close();
						Log.i(TAG, "manageAddAttachment size=" + size);
						if(size > 0) {
							return (int)size;
						}
					} catch (FileNotFoundException e) {
						Log.e(TAG, "ParcelFileDescriptor FileNotFoundException " + e.getMessage(), e);
					} catch (IOException e) {
						Log.e(TAG, "ParcelFileDescriptor IOException " + e.getMessage(), e);
					}
				}
				
				// Provisional value for videos; the query below replaces it whenever the cursor
				// returns a row.
				attachmentSize = getFileSizeForUri(uriStr);
				colName = new String[] { OpenableColumns.SIZE};
				break;
			case InsertExtraTabs.RESULT_AUDIO_URI:	
				colName = new String[] { OpenableColumns.SIZE};
				break;
			case InsertExtraTabs.RESULT_MY_LOCATION:
			case InsertExtraTabs.RESULT_BUSINESS_LOCATION:
			case InsertExtraTabs.RESULT_SENT_LOCATION:
			case InsertExtraTabs.RESULT_ADDRESS_LOCATION:
			case InsertExtraTabs.RESULT_VCALENDAR_URI:
			case InsertExtraTabs.RESULT_VCARD_URI: {
				attachmentSize = getFileSizeForUri(uriStr);
				return attachmentSize;
			}
			// ===================================================================
			default:
				Log.v("SmsComposer", "Wrong contentType in getAttachmentSize contentType=" + contentType);
				return 0;
		}

		try {
			// A null cursor falls back to the file size at the URI path, and any exception makes
			// the method return 0.
			c = getContentResolver().query(Uri.parse(uriStr), colName, null, null, null);
			if (c == null) {
				// try to get size of file if the standard way failed
				attachmentSize = getFileSizeForUri(uriStr);
			} else {
				// Every row is read and the last one's size wins.
				while (c.moveToNext()) {
					attachmentSize = (int)c.getLong(0);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in getAttachmentSize");
			Log.e(TAG, e);
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Log.d(TAG, "=======getAttachmentSize=" + attachmentSize + "  Type=" + contentType + "  uriStr=" + uriStr);
		return attachmentSize;
	}
	
	public int getFileSizeForUri(String uriStr) {
		// Treats the URI's path as a local file path; returns -1 when no such file exists, and
		// sizes above Integer.MAX_VALUE do not fit the int cast.
		int fileSize = -1;
		String fileName = Uri.parse(uriStr).getPath();
		File file = new File(fileName);
		if(file.exists()) {
			Log.d(TAG, "file EXIST=" + fileName + " size=" + file.length());
			fileSize = (int)file.length();				
		} else {
			Log.d(TAG, "file NOT EXIST=" + fileName + " uriStr=" + uriStr);
		}
		return fileSize;
	}

	protected boolean isSizeAndCountAreGoodBeforeSend() {
		// Total = attachment sizes + the byte length of the text without audio, image and video
		// tags, using the platform default charset; e.g. 500000 + 2 for "hi" gives 500002, which
		// passes while at most 5 attachments exist.
		totalSize = getSizeAttachmentsFromSpannableString((CustomSpannableStringBuilder)mText);
		// add full text size to whole size
		String tmpStr = mText.toString();
		String s = deleteAllMediaTags(tmpStr.toString());
		totalSize += s.getBytes().length;
		return ((totalSize <= 604160) && (attachmentsCounter <= 5));
	}

	/**
	 * Check if edit text EditText is empty
	 * 
	 * @return true if EditText is empty, false otherwise
	 */
	public boolean isEditTextEmpty() {
		return TextUtils.isEmpty(mText);
	}

	/**
	 * Delete all the media tags
	 * 
	 * @param stringWithMediaTags full message ( including tags ).
	 * @return clean message.
	 */
	public String deleteAllMediaTags(String stringWithMediaTags) {
		// Only audio, image and video tags are removed; vCalendar and vCard tags remain in the
		// text that is byte-counted.
		return stringWithMediaTags.replace(Utils.TAG_AUDIO.toString(), "").replace(Utils.TAG_IMAGE.toString(), "")
				.replace(Utils.TAG_VIDEO.toString(), "");
	}

	/**
	 * check the display mode, true for landscape, false for portrait
	 * 
	 * @return true for landscape mode, false for portrait
	 */
	protected boolean isLandscapeMode() {

		// retrieve the current configuration for the application
		if (mConfiguration == null) {
			// Cached on first use and reused by later orientation checks.
			mConfiguration = getResources().getConfiguration();
		}
		return mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * called after external intent is received from the system
	 * 
	 * @param contentType
	 *            type of the picked content
	 * @param intentData
	 *            Intent that should contain all needed result data
	 */
	protected void createAttachment(int contentType, Intent intentData) {
		// Only the emoticon branch uses the orientation.
		boolean isLandscape = isLandscapeMode();
		switch (contentType) {
			case InsertExtraTabs.RESULT_IMAGE_URI:
			case InsertExtraTabs.RESULT_AUDIO_URI:
			case InsertExtraTabs.RESULT_VIDEO_URI: {
				// The message_text extra serves as the attachment's file name for media results
				// and as the inserted text for emoticons.
				String fileName = intentData.getStringExtra("message_text");
				Log.i(TAG, intentData.toUri(0));

				Uri imageUri = intentData.getData();
				boolean isGroup = isGroupMode() && !isForceBroadcast();
				mText = editText.getText();
				// The draft manager receives a copy, so the editor is changed only through the
				// callback.
				SpannableStringBuilder text = new CustomSpannableStringBuilder(mText);
				Log.i(TAG, "setTypeMessage imageUri=" + imageUri.toString() + " messageId=" + messageId);

				// Asynchronous: the callback stores the returned id even on failure, and on
				// success replaces the editor text and switches the message to MMS.
				mDraftManager.createAttachment(this, msgManager, text, imageUri, fileName, contentType, threadId, messageId, getRecipientsString(),getRecipientContactLookups(), isGroup,
						new DraftManager.OnAttachmentCreatedCallback() {
							@Override
							public void onAttachmentCreated(boolean successfully, long msgId, SpannableStringBuilder builder, int pos) {
								Log.i(TAG, "onAttachmentCreated successfully=" + successfully);
								messageId = msgId;
								if (successfully) {
									try {
										mText = builder;
										// Places the cursor two characters past the reported
										// position, e.g. 10 becomes 12; setEditTextField skips the
										// selection if that is beyond the text length.
										setEditTextField(builder, (pos + 1 + 1));
									} catch (Exception e) {
										Log.e(TAG, "Exception in linkPicture", e);
										// Any failure while applying the new text closes the
										// screen.
										finish();
									}
									mMessageType = IUMessage.MESSAGE_TYPE_MMS;
								} else {
									Log.v("SmsComposer", "Add Attachment general error.");
									Toast.makeText(SmsComposer.this, getString(R.string.addAttachmentError), Toast.LENGTH_LONG).show();
								}
							}
						});

				break;
			}
			case InsertExtraTabs.RESULT_EMOTICON: {
				String emoticonText = intentData.getStringExtra("message_text");
				// Emoticons are inserted as text at the cursor instead of going through the draft
				// manager.
				insertEmoticon(emoticonText, isLandscape);
				setDirty();
				break;
			}
			default:
				Log.v(TAG, "PICK_EXTRA: unknown result: " + contentType);
				// Unrecognized result types only produce a short toast.
				Toast.makeText(mContext, "PICK_EXTRA: unknown type: " + contentType, Toast.LENGTH_SHORT)
						.show();
				break;
		}
	}

	protected void setDirty() {
		mIsDirty = true;
	}

	public void insertEmoticon(String emoticonText, boolean isLandscape) {
		// Null or empty emoticon text, or a missing editor, leaves everything unchanged.
		if ((emoticonText != null) && (emoticonText.length() > 0) && (editText != null)) {
			CustomSpannableStringBuilder ssb = (CustomSpannableStringBuilder)editText.getText();
			int cursorPosition = editText.getSelectionEnd();
			// With no selection the emoticon is appended, e.g. "hi" becomes "hi:)" with the cursor
			// at 4.
			if (cursorPosition < 0) {
				cursorPosition = ssb.length();
			}
			ssb.insert(cursorPosition, emoticonText);

			// Re-parses smileys from the start of the text through the end of the inserted
			// emoticon so the new one becomes a span.
			SmileyParser.getInstance(this).updateSmileySpans(this, ssb, 0, cursorPosition + emoticonText.length());

			mText = ssb;
			editText.setSelection(cursorPosition + emoticonText.length());
			editText.invalidate();
		}
	}

	public int createCompressedImage(String mediaUri) {
		// Decodes the image, asks Utils.getScaledBitmap for a 720 by 1280 version and encodes it
		// as quality-100 JPEG; returns the byte count, or 0 with compressedImageData null after a
		// failed decode, encode, I/O error or OutOfMemoryError.
		int size = 0;
		Bitmap tmpbmp = null;
		Bitmap bMapScaledImage = null;

		compressedImageData = null;
		try {
			tmpbmp = Utils.getBitmapFromUri(this, mediaUri);
			if (tmpbmp != null) {
				bMapScaledImage = Utils.getScaledBitmap(tmpbmp, 720, 1280);
				// The original is recycled only when scaling produced a separate bitmap; recycling
				// a returned original would destroy the bitmap still being encoded.
				if (bMapScaledImage != tmpbmp) {
					tmpbmp.recycle();
					tmpbmp = null;
				}
			}
			if (bMapScaledImage != null) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				boolean success = bMapScaledImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
				bMapScaledImage.recycle();
				bMapScaledImage = null;
				if (success) {
					compressedImageData = os.toByteArray();
					size = os.size();
				}
			}
		} catch (IOException io) {
			Log.e(TAG, "Error create compressed bitmap", io);
		} catch (OutOfMemoryError err) {
			Log.e(TAG, "getScaleImageSize failed with memory error.", err);
		}
		return size;
	}

	public void setEditTextField(SpannableStringBuilder ssb, int position) {
		editText.setText(ssb);
		// mText then follows the editor's own Editable rather than the builder that was passed in.
		mText = editText.getEditableText();
		// Selection is applied only to non-empty text and only when the position is within bounds.
		if ((editText.length() > 0) && (position <= editText.length())) {
			editText.setSelection(position);
		}
		editText.invalidate();
		doEditTextRestrictions();
	}

	protected boolean checkInsert(ArrayList<SmsScreen.AttachmentParams> attachmentParamsList) {
		// check for attachment count

		if (attachmentParamsList.size() > 5) {
			if (isAllImages(attachmentParamsList)) {
				attachmentOrTextExceededDialogMsg = getString(R.string.smsAttachmentsCountAlertMsg)
						+ ' ' + 5 + ' ' + getString(R.string.images) + '.';
			} else {
				attachmentOrTextExceededDialogMsg = getString(R.string.messagesAreLimitedTo5Attachment) + ".";
			}
			// show the dialog
			showDialog(21);
			return false;
		}
		// check for attachment size
		for (SmsScreen.AttachmentParams attParams : attachmentParamsList) {
			// Stops at the first item that does not fit; that check has already shown the alert.
			if (canInsertAttachment(attParams.imageUri.toString(), attParams.insertType) == false) {
				return false;
			}
		}

		// all attachments can be inserted
		boolean isGroup = isGroupMode() && !isForceBroadcast();
		mText = editText.getText();
		SpannableStringBuilder text = new CustomSpannableStringBuilder(mText);
		// All items go to the draft manager together; its callback applies the new text and id the
		// same way as createAttachment.
		mDraftManager.createAttachments(this, msgManager, text,
			attachmentParamsList, threadId, messageId, getRecipientsString(), getRecipientContactLookups(), isGroup, new DraftManager.OnAttachmentsCreatedCallback() {
			@Override
			public void onAttachmentsCreated(boolean successfully, long msgId, SpannableStringBuilder builder, int pos) {
				Log.i(TAG, "onAttachmentCreated successfully=" + successfully);
				messageId = msgId;
				if (successfully) {
					try {
						mText = builder;
						setEditTextField(builder, (pos + 1 + 1));
					} catch (Exception e) {
						Log.e(TAG, "Exception in linkPicture", e);
						finish();
					}
					mMessageType = IUMessage.MESSAGE_TYPE_MMS;
				} else {
					Log.v("SmsComposer", "Add Attachment general error.");
					Toast.makeText(SmsComposer.this, getString(R.string.addAttachmentError), Toast.LENGTH_LONG)
						.show();
				}
			}
		});
		// Recomputes totalSize from the editor right after the request is handed over.
		totalSize = getSizeAttachmentsFromSpannableString((CustomSpannableStringBuilder)editText.getText());
		return true;
	}

	public boolean isAllImages(ArrayList<SmsScreen.AttachmentParams> attachmentParamsList) {
		// An empty list counts as all images.
		for (SmsScreen.AttachmentParams params : attachmentParamsList) {
			if (params.insertType != InsertExtraTabs.RESULT_IMAGE_URI)
				return false;
		}
		return true;
	}

	// check to see if the attachment being added will go over the mms size limit
	public boolean canInsertAttachment(String mediaUriStr, int contentType) {
		// Emoticons never count toward the limits.
		if (contentType == InsertExtraTabs.RESULT_EMOTICON) {
			return true;
		}
		// Remaining room under the 604160-byte total, e.g. totalSize 560000 leaves 44160.
		int spaceLeft = (604160 - totalSize);
		int accSize;

		// With 51200 bytes or less left, an image is measured by its uncapped original size, so a
		// 100000-byte photo is rejected when 44160 remain even though its capped size would be
		// 120830.
		if ((spaceLeft <= 51200) && (contentType == InsertExtraTabs.RESULT_IMAGE_URI)) {
			accSize = (int)MMSCompress.getOriginalImageSize(mediaUriStr);
			Log.v(TAG, "attachment size(" + accSize + ") is greater than space left (" + spaceLeft
					+ ")");
		} else {
			accSize = getAttachmentSize(contentType, mediaUriStr);
		}
		if ((spaceLeft - accSize) < 0) {
			// attachment does not fit into the space left, prevent adding it
			showAttachmentExceededAlertOnAttach();
			return false;
		}

		// Passes only the new item's size, so the second check compares that size alone against
		// the total limit and rechecks the count.
		return canInsertAttachment(contentType, accSize);
	}

	public void showAttachmentExceededAlertOnAttach() {

		StringBuilder messageBody = new StringBuilder();
		// Image wording applies only when the editor already holds spans and all of them are
		// images.
		boolean allImages = isAllImages();
		if (isExternallyCalledComposer) {
			messageBody.append(getString(R.string.externalAttachmentsTooBig));
		} else if (((attachmentsCounter + 1) > 5)) {
			if (allImages) {
				messageBody.append(getString(R.string.smsAttachmentsCountAlertMsg)).append(' ')
						.append(5).append(' ')
						.append(getString(R.string.images)).append('.');
			} else {
				messageBody.append(getString(R.string.messagesAreLimitedTo5Attachment) + ".");
			}
		} else {
			messageBody.append(getString(R.string.unableToAttachTheLastItemBecauseItIsTooLarge));
		}
		attachmentOrTextExceededDialogMsg = messageBody.toString();
		// Collapses the panel and hides the keyboard before dialog 21 opens.
		startPlusCloseWithoutAnimation();
		hideSoftKB();
		showDialog(21);
	}

	/**
	 * the method tests the attachment size and the attachments count
	 * if the new attachment goes over the limits, prevent the user from adding it
	 * 
	 * @return true if under limits, false otherwise
	 */
	public boolean canInsertAttachment(int contentType, int accSize) {
		if (contentType == InsertExtraTabs.RESULT_EMOTICON) {
			return true;
		}
		// With a zero size only the count part can trigger here, and it uses the counter as it
		// stood before the recount below.
		if ((accSize == 0) && isAttachmentsSizeOrCountExceeded(accSize)) {
			showAttachmentExceededAlertOnAttach();
			return false;
		}
		CharSequence text;
		if (editText != null) {
			text = editText.getText();
		} else {
			text = mText;
		}
		// Recounts attachments from the editor text, or from mText when no editor exists, before
		// the final check, e.g. five existing attachments make 5 + 1 exceed 5.
		CustomSpannableStringBuilder builder = new CustomSpannableStringBuilder(text);
		setAttachmentsCounterFromSpannableString(builder);
		Log.d(TAG, "==All attachments accSize==" + accSize);
		if (isAttachmentsSizeOrCountExceeded(accSize)) {
			showAttachmentExceededAlertOnAttach();
			return false;
		}
		return true;
	}
	/**
	 * traverse over all attachments in edit text and check if they are all images
	 * @return true if there are attachments and all of them are images
	 */
	public boolean isAllImages() {
		CustomSpannableStringBuilder builder = (CustomSpannableStringBuilder)mText;
		// False when there are no media spans, and false as soon as one span is not an image.
		MediaSpan spans[] = builder.getSpans(0, builder.length(), MediaSpan.class);
		if (spans == null || spans.length == 0) {
			return false;
		}
		int start;
		char spantag;
		for (MediaSpan span : spans) {
			start = builder.getSpanStart(span);
			spantag = builder.charAt(start);
			if (spantag != Utils.TAG_SPAN_IMAGE_CHAR) {
				return false;
			}
		}
		return true;
	}

	/**
	 * hides the soft keyboard unless a hardware keyboard is in use
	 */
	public void hideSoftKB() {
		// The soft keyboard stays only when a hardware keyboard is present and the hardware
		// keyboard mode is active.
		if (!deviceHasKB || modeOfOperation != UiConstants.SMSSCREEN_MODE_OF_OPERATION_ACTIVE_EDIT_HARD_KB) {
			if (editText != null) {
				Log.i(TAG, "hideSoftKB");
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}

	/**
	 * shows virtual keyboard
	 */
	public void showSoftKB() {
		if (editText != null) {
			Log.i(TAG, "showSoftKB");
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// In landscape the input method is forced open before the regular request.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
			imm.showSoftInput(editText, 0);
		}
	}

	/**
	 * compares the size to the mms limit, also compares the number of attachments to the limit after the new attachment
	 * have been added to the message
	 * @param attachmentSize the size to check
	 * @return return true if the limit is going to be exceeded, false otherwise
	 */
	public boolean isAttachmentsSizeOrCountExceeded(int attachmentSize) {
		Log.d(TAG, "==isAttachmentsSizeExceeded attachmentSize=" + attachmentSize	+ " attachmentsCounter=" + attachmentsCounter);
		
		// Exceeded when the size is over 604160 bytes or one more attachment would pass five, e.g.
		// counter 4 still passes and counter 5 fails.
		return ((attachmentSize > 604160) || ((attachmentsCounter + 1) > 5));
	}

	/**
	 * show dialog on sending message when total size or number of attachments are exceeded
	 */
	protected void showAttachmentExceededAlertOnSend() {

		StringBuilder messageBody = new StringBuilder();
		// With five or fewer attachments the size must be the problem, so the too-big wording is
		// used; only more than five gives the count message.
		if (isExternallyCalledComposer || (attachmentsCounter <= 5)) {
			messageBody.append(getString(R.string.externalAttachmentsTooBig));
		} else {
			messageBody.append(getString(R.string.messagesAreLimitedTo5Attachment) + ".");
		}
		attachmentOrTextExceededDialogMsg = messageBody.toString();
		showDialog(21);
	}

	/**
	 * Show exceeded dialog on text length when sending message externally
	 */
	protected void showTextExceededAlert() {
		StringBuilder messageBody = new StringBuilder();
		// Only the external composer gets the text limit wording; otherwise dialog 34 receives an
		// empty message.
		if (isExternallyCalledComposer) {
			messageBody.append(getString(R.string.smsTextLimitExceededAlert)).append(" ")
					.append(TEXT_SIZE_LIMIT).append(" chars.");
		}
		attachmentOrTextExceededDialogMsg = messageBody.toString();
		showDialog(34);
	}

	/**
	 * Set emoticons button state and its click listener
	 * 
	 * @param shouldShowEmoticonsKeyboard
	 */
	public void setEmoticonsButton(boolean shouldShowEmoticonsKeyboard) {
		// Does nothing once the screen is leaving.
		if (isLeaving) {
			return;
		}

		// A missing button triggers initViews once; if the button is still missing the method
		// gives up.
		if (emoticButton == null) {
			initViews();
		}

		if (emoticButton == null) {
			return;
		}

		int btnState;
		if (shouldShowEmoticonsKeyboard) {
			btnState = STATE_OPEN_EMOTICON_KEYBOARD;
		} else {
			btnState = STATE_UNAVAILABLE;
		}

		// In landscape the mode overrides the default: mode 2 shows the close state and mode 1 the
		// emoticon state.
		if (shouldShowEmoticonsKeyboard && (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			if (emoticonsKeyboardMode == 2) {
				btnState = STATE_CLOSE_KEYBOARD;
			} else if (emoticonsKeyboardMode == 1) {
				btnState = STATE_OPEN_EMOTICON_KEYBOARD;
			}
		}

		// Any visible popup is dismissed so the new state starts with it closed.
		if (mEmoticonsKeyboard.isCustomKeyboardVisible()) {
			mEmoticonsKeyboard.dismiss();
		}

		setEmoticButtonState(btnState);

		// Each click performs the action shown and advances the state: emoticon opens the popup,
		// then keyboard; keyboard hides the popup and shows the soft keyboard, then emoticon; in
		// mode 2 both lead to close, which hides whichever is open and asks setEmoticonsNextState
		// for the next state.
		emoticButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nextState = -1;

				switch (emoticIconState) {

					case STATE_OPEN_EMOTICON_KEYBOARD: {
						showCustomKeyboard();
						if (emoticonsKeyboardMode == 2) {
							nextState = STATE_CLOSE_KEYBOARD;
						} else {
							nextState = STATE_OPEN_NATIVE_KEYBOARD;
						}
						break;
					}
					case STATE_OPEN_NATIVE_KEYBOARD: {
						if (mEmoticonsKeyboard.isShowing()) {
							hideCustomKeyboard();
						}

						showSoftKB();
						if (emoticonsKeyboardMode == 2) {
							nextState = STATE_CLOSE_KEYBOARD;
						} else {
							nextState = STATE_OPEN_EMOTICON_KEYBOARD;
						}
						break;
					}
					case STATE_CLOSE_KEYBOARD: {

						if (mEmoticonsKeyboard.isShowing()) {
							mEmoticonsKeyboard.dismiss();
						} else {
							hideSoftKB();
						}

						nextState = setEmoticonsNextState(nextState);
						break;
					}
					// The unavailable state does nothing, and the -1 it leaves is ignored by
					// setEmoticButtonState.
					default:
						break;
				}

				Log.i(TAG, "emoticButton onClick nextState: " + nextState);
				setEmoticButtonState(nextState);
			}
		});

	}

	protected void initViews() {
		// Needs the layout in place, since the send and plus buttons are looked up by id.
		initSendButton(R.id.sendButton);
		initPlusButton(R.id.cts_insertButton);
		doEditTextRestrictions();
	}

	/**
	 * restricting text length and attachments, to be overridden by subclasses
	 */
	protected void doEditTextRestrictions() {
		// Empty here; the watcher, setEditTextField, initViews and initViewsOnce call it after
		// changes.
		return;
	}

	protected void initEmoticonsButton(int id) {
		emoticButton = (ImageButton)findViewById(id);
	}

	public void setEmoticButtonState(int state) {
		Log.i(TAG, "setEmoticButtonState prev "+emoticIconState+" switch to " +state);
		if (emoticButton == null) {
			return;
		}

		// Each state sets a matching drawable and accessibility description.
		switch (state) {
			case STATE_UNAVAILABLE: {
				emoticButton.setBackgroundResource(R.drawable.emoticon_button_inactive);
				emoticButton.setContentDescription(getString(R.string.emoticons_keyboard_disabled_content_description));
				break;
			}
			case STATE_OPEN_EMOTICON_KEYBOARD: {
				emoticButton.setBackgroundResource(R.drawable.emoticon_button_default);
				emoticButton.setContentDescription(getString(R.string.emoticons_keyboard_content_description));
				break;
			}
			case STATE_OPEN_NATIVE_KEYBOARD: {
				emoticButton.setBackgroundResource(R.drawable.keyboard_button_default);
				emoticButton.setContentDescription(getString(R.string.keyboard_content_description));
				break;
			}
			case STATE_CLOSE_KEYBOARD: {
				emoticButton.setBackgroundResource(R.drawable.close_keyboard);
				emoticButton.setContentDescription(getString(R.string.close_keyboard_content_description));
				break;
			}
			default:
				return;
		}

		emoticIconState = state;
	}

	public void showCustomKeyboard() {
		// The popup is not shown while accessibility is on, but change events are re-enabled
		// either way.
		if ((mEmoticonsKeyboard != null) && !AccessibilityUtils.isAccessibilityActivated()) {
			mEmoticonsKeyboard.show(mConfiguration.orientation);
		}
		editText.setChangeAccessabilityMode(true);
	}

	public void hideCustomKeyboard() {
		// Dismisses only a showing popup and, like showing, skips it while accessibility is on.
		if ((mEmoticonsKeyboard != null) && mEmoticonsKeyboard.isShowing() && !AccessibilityUtils.isAccessibilityActivated()) {
			mEmoticonsKeyboard.dismiss();
		}
		editText.setChangeAccessabilityMode(true);
	}

	protected void addAudioAttachment(long msgId, int partCounter, MediaSpan span) {
		// Chooses .amr from the file name or an amr external mime type, otherwise .mp3, .m4a or
		// .3gp by suffix, else .wav; e.g. counter 2 with clip.mp3 gives file2.mp3.
		String extension = ".wav";
		String mimeType = null;
		final String fname = span.getFileName();
		if (fname.endsWith(".amr") || ((externMimeType != null) && externMimeType.contains("amr"))) {
			extension = ".amr";
		} else if (fname.endsWith(".mp3")) {
			extension = ".mp3";
		} else if (fname.endsWith(".m4a")) {
			extension = ".m4a";
		} else if (fname.endsWith(".3gp")) {
			extension = ".3gp";
		}
		mimeType = MetaSwitchSettings.convertSuffixToMimeType(extension.substring(1));
		addMediaAttachment(msgId, "file" + partCounter + extension, span, mimeType);
	}

	protected int addMediaAttachment(long msgId, int partCounter, MediaSpan span, char spantag) {
		String mimeType = null;
		String extension = ".wav";
		// Spaces become underscores before the suffix is read, so "my photo.jpg" yields "jpg".
		extension = EncoreMimeTypeMap.getFileExtensionFromUrl(span.getFileName().replace(' ', '_'));
		mimeType = MetaSwitchSettings.convertSuffixToMimeType(extension);
		extension = "." + extension;
		if (mimeType == null || extension == null) {
			// Audio without a known mime type goes through addAudioAttachment and still advances
			// the counter.
			if (spantag == Utils.TAG_SPAN_AUDIO_CHAR) {
				addAudioAttachment(msgId, partCounter, span);
				partCounter++;
				return partCounter;
			} else if (spantag == Utils.TAG_SPAN_VIDEO_CHAR) {
				extension = ".mp4";
				mimeType = "video/mp4";
			} else if (spantag == Utils.TAG_SPAN_IMAGE_CHAR) {
				mimeType = "image/jpeg";
				extension = ".jpg";
			} else if (spantag == Utils.TAG_SPAN_VCAL_CHAR) {
				// A vCalendar name ending neither in .vcs nor .ics keeps a null mime type, so it
				// is not stored and the counter stays the same.
				if (span.getFileName().endsWith(".vcs")) {
					extension = ".vcs";
					mimeType = "text/x-vCalendar";
				} else if (span.getFileName().endsWith(".ics")) {
					extension = ".ics";
					mimeType = "text/x-vCalendar";
				}
			} else if (spantag == Utils.TAG_SPAN_VCARD_CHAR) {
				extension = ".vcf";
				mimeType = "text/x-vCard";
			} else { // unknown attachment
				extension = ".wav";
				mimeType = "audio/wav";
			}
		}
		// The counter advances only when an attachment was actually handed to the inbox manager.
		if (mimeType != null) {
			addMediaAttachment(msgId, "file" + partCounter + extension, span, mimeType);
			partCounter++;
		}
		return partCounter;
	}

	public void addMediaAttachment(long msgId, String fname, MediaSpan span, String mimeType) {
		InputStream is = span.getInputStream();
		// A span without a readable stream is logged and skipped.
		if (is == null) {
			Log.e(TAG, "addMediaAttachment:  "+span.getUriString());
		} else {
			try {
				String name = span.getFileName();
				// The span's own file name wins; the generated name is used only when it is null
				// or empty.
				if(name == null || name.isEmpty()){
					name = fname;
					Log.d(TAG, "File name was empty");
				}
				UInboxManager.INSTANCE.addAttachementToDraft(msgId, is, name, mimeType);
			} catch (UInboxException e) {
				Log.e(TAG, "addMediaAttachment", e);
			}
		}
	}

	/**
	 * initialization of the EditText
	 * 
	 */
	protected void initEditTextField(int fieldId) {
		editText = (EditTextExtra)findViewById(fieldId);
		if (editText != null) {
			// Listeners must exist before the setters below, which would otherwise receive null.
			initListeners();
			editText.setScrollContainer(true);
			editText.setTypeface(FontUtils.getCVTypeface(1, this));

			editText.setOnBackKeyListener(onBackKeyListener);

			editText.setOnDelKeyListener(onDelKeyListener);

			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				// =======================================================================
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Continues only when hasFocus disagrees with the editor's current isFocused
					// state; when they agree it returns.
					if ((editText.isFocused() && hasFocus) || (!editText.isFocused() && !hasFocus)) {
						return;
					}
					if (hasFocus) {
						setRecipientsViewVisibilityFromConfiguration();

						setEmoticButtonState(STATE_OPEN_EMOTICON_KEYBOARD);
					} else {
						if (mEmoticonsKeyboard.isCustomKeyboardVisible()) {
							mEmoticonsKeyboard.dismiss();
						}
						// Losing focus disables the emoticon button only in portrait.
						if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
							setEmoticButtonState(STATE_UNAVAILABLE);
						}
					}
				}

				// ===================================================================
			});

			// Restores any text kept in mText, for example after the views are rebuilt.
			if (!TextUtils.isEmpty(mText)) {
				editText.setText(mText);
			} else {
				editText.setText("");
			}

			// No listeners or text watcher are attached once the screen is leaving.
			if (!isLeaving) {
				setEditTextListeners();
			}

		}
	}

	/**
	 * call this to set edit text field after configuration is set
	 */
	public void setView() {
		if (editText != null) {
			// The voicemail-forward mode keeps its hint instead of restoring text; elsewhere the
			// text is restored and the cursor moved to its end.
			if ((modeOfOperation != UiConstants.SMSSCREEN_MODE_OF_OPERATION_NO_ACTIVE_EDIT_VM_FW) && (mText != null) ) {
				editText.setTextKeepState(mText);
				editText.setSelection(mText.length());
			}
			if (TextUtils.isEmpty(mText)) {
				editText.setTypeface(FontUtils.getCVTypeface(1, this));
			} else {
				editText.setTypeface(FontUtils.getCVTypeface(0, this));
			}
		}
	}

	/**
	 * Describes the mode of operation according to keyboard and orientation
	 */
	protected void setModeOfOperation() {
		// A hardware keyboard counts only when it is exposed and the static keyboard type flag is
		// set.
		if ((mConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) && isDeviceQwertyOr12Keys) {
			deviceHasKB = true;
		} else {
			deviceHasKB = false;
		}

		// for sms reply and new message windows and not a forwarded voice message
		if ((!forwardVoiceMail) && !isLeaving) {
			// set operational mode:
			isActiveEditOn = true;
		} else {
			isActiveEditOn = false;
		}

		ignoreOrientation = false;
		// A hardware keyboard overrides orientation; otherwise portrait and landscape select the
		// matching editing modes.
		if (isActiveEditOn) {
			if (deviceHasKB) {
				modeOfOperation = UiConstants.SMSSCREEN_MODE_OF_OPERATION_ACTIVE_EDIT_HARD_KB;
				ignoreOrientation = true;
			} else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				modeOfOperation = UiConstants.SMSSCREEN_MODE_OF_OPERATION_ACTIVE_EDIT_PORT;
			} else if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				modeOfOperation = UiConstants.SMSSCREEN_MODE_OF_OPERATION_ACTIVE_EDIT_LAND;
			}
		} else if (forwardVoiceMail) {
			modeOfOperation = UiConstants.SMSSCREEN_MODE_OF_OPERATION_NO_ACTIVE_EDIT_VM_FW;
		} else {
			modeOfOperation = UiConstants.SMSSCREEN_MODE_OF_OPERATION_NO_ACTIVE_EDIT;
		}
	}

	/**
	 * in case there's edittext's content send button is enabled, otherwise it's disabled
	 */
	protected void updateSendButton() {
		if (canEnableSendButton()) {
			// Requires initSendButton to have found the button; an enabled button also becomes the
			// editor's next focus target downward.
			sendButton.setEnabled(true);
			sendButton.setFocusable(true);
			if (editText != null) {
				editText.setNextFocusDownId(sendButton.getId());
			}
		} else {
			sendButton.setEnabled(false);
			sendButton.setFocusable(false);
		}
	}

	/**
	 * check if there's message text which indicates if send button can be enabled.
	 * 
	 * @return true if message text is not empty, otherwise false
	 */
	protected boolean canEnableSendButton() {
		if (TextUtils.isEmpty(mText)) {
			Log.d(TAG, "text is empty");
			return false;
		}
		return true;
	}

	// ===========
	public boolean	mSizeLimitAlertFieldPulsed;

	/**
	 * pulsing size limit field alert , only visble and visbleoff .
	 */
	public void pulseSizeLimitAlert() {
		// The flag keeps repeated calls from restarting the pulse while one is running; visibleOff
		// and visibleOn are scheduled at 200, 400, 600 and 800 ms.
		if (mSizeLimitAlertFieldPulsed == false) {
			int delay = 0;

			mSizeLimitAlertFieldPulsed = true;

			sizeLimitAlertField.setTextColor(getResources().getColor(R.color.newSms_SizeLimitAlert_pulse));
			sizeLimitAlertField.setTypeface(FontUtils.getCVTypeface(4, this));

			for (int i = 0; i < 2; i++) {
				delay += 200;
				visibleOff(delay);
				delay += 200;
				visibleOn(delay);
			}

		}

		final Typeface tf = sizeLimitAlertField.getTypeface();
		// Each call schedules a reset 2000 ms later that, while the alert is still visible, clears
		// the flag, restores the normal color and typeface and scrolls to the bottom.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (sizeLimitAlertField.getVisibility() == View.VISIBLE) {
					
					if (AccessibilityUtils.isAccessibilityActivated() && sizeLimitAlertField.getVisibility() == View.GONE){
						showDialog(59);
					}
					
					mSizeLimitAlertFieldPulsed = false;
					sizeLimitAlertField.setVisibility(View.VISIBLE);
					sizeLimitAlertField.setTextColor(getResources().getColor(R.color.newSms_SizeLimitAlert_text_color));
					sizeLimitAlertField.setTypeface(tf);
					
					if (scrollView != null) {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}
			}
		}, 2000);

	}

	public void visibleOff(int delay) {
	}

	public void visibleOn(int delay) {
	}

	protected void initEmoticonsKeyboard() {
		// Skipped without an editor or once leaving.
		if ((editText == null) || isLeaving) {
			return;
		}
		// Needs keyboardAnchor and keyboardHolder set beforehand; initViewsOnce looks them up.
		mEmoticonsKeyboard.registerEditText(editText, editorTextSizeLimit, keyboardAnchor, keyboardHolder);
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setRecipientsViewVisibilityFromConfiguration();
				int btnState;
				if (emoticonsKeyboardMode == 2) {
					btnState = STATE_CLOSE_KEYBOARD;
				} else
					btnState = STATE_OPEN_EMOTICON_KEYBOARD;
				setEmoticButtonState(btnState);
				if (emoticonsKeyboardMode == 2) {
					showSoftKB();
				}
				// Returning false lets the editor handle the touch normally after the button state
				// update.
				return false;
			}
		});
	}

	protected void hideCustomKbEditTextOnTouch() {
	}

	/**
	 * call this to set listeners for editText
	 */
	protected void setEditTextListeners() {
		if (editText == null) {
			return;
		}
		// Dragging and dropping into the editor is turned off.
		DragAndDropEnhancer.disable(editText);
		// A click handler is installed only in the non-editing and landscape editing modes.
		if ((modeOfOperation == UiConstants.SMSSCREEN_MODE_OF_OPERATION_NO_ACTIVE_EDIT)
				|| (modeOfOperation == UiConstants.SMSSCREEN_MODE_OF_OPERATION_ACTIVE_EDIT_LAND)) {
			editText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editTextOnClickHandler();
				}
			});
		}
		// Forwarding a voicemail makes the editor read-only, showing only the hint.
		if (modeOfOperation == UiConstants.SMSSCREEN_MODE_OF_OPERATION_NO_ACTIVE_EDIT_VM_FW) {
			editText.setTypeface(FontUtils.getCVTypeface(1, this));
			editText.setHint(getResources().getString(R.string.forwardVoiceMsgHint));
			editText.setEnabled(false);
			editText.setFocusable(false);
			editText.setFocusableInTouchMode(false);
			editText.setClickable(false);
			editText.setKeyListener(null);
			editText.setOnTouchListener(null);
		}
		// Builds a new watcher and attaches it, so each call adds another watcher.
		initTextWatcher();
		editText.addTextChangedListener(editTextTextWatcher);
		
		editText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Long clicks are consumed while leaving so no text menu opens.
				if(isLeaving)
					return true;
				return false;
			}
		});
	}

	protected void setRecipientViewVisibilityOnBackPressed() {
	}

	public void editTextOnClickHandler() { return;	}

	protected void setConfiguration() {
		if (mConfiguration == null) {
			mConfiguration = getResources().getConfiguration();
		}
		// QWERTY and 12-key keyboards both set the static flag, which setModeOfOperation combines
		// with the keyboard's exposed state.
		if (mConfiguration.keyboard == Configuration.KEYBOARD_QWERTY || mConfiguration.keyboard == Configuration.KEYBOARD_12KEY) {
			setDeviceQwertyOr12Keys(true);
		} else {
			setDeviceQwertyOr12Keys(false);
		}
	}

	protected int setEmoticonsNextState(int nextState) {
		// Default state after the close state: show the emoticon button again.
		return STATE_OPEN_EMOTICON_KEYBOARD;
	}

	/**
	 * saves the draft or discards the message before leaving the screen
	 */
	@Override
	public void onBackPressed() {
		Log.i(TAG, "== onBackPressed");
		// The superclass handler is not called; the screen finishes from the save callback or
		// directly after deletion.
		checkAndSaveMessageContent();
	}

	/**
	 * called when back is pressed
	 */
	protected synchronized void checkAndSaveMessageContent() {
		// isLeaving is set first, so further back presses during an asynchronous save do nothing.
		if (!isSent && !isLeaving) {
			isLeaving = true;
			if (isNeedToSaveDraft()) {
				if (mMessageType == IUMessage.MESSAGE_TYPE_MMS) {
					startGauge();
				}
				// Saves with isFinish true, so the save callback finishes the activity.
				saveDraft(false, false, true);
			} else {
				// Nothing worth saving: an empty draft is deleted and the screen closes at once.
				this.deleteMessage();
				finish();
			}
		}
	}

	/**
	 * called when screen is paused
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "---- onPause messageId=" + messageId);
		// A pause caused by picking skips the save once.
		if (isPausedForPicking()) {
			clearPausedForPicking();
		} else {
			if (isNeedToSaveDraft()) {
				Log.i(TAG, "== onPause isNeedToSaveDraft TRUE");
				saveDraft(false, false);
			}
			// Marked dirty after the save, which already cleared the flag, so the next pause saves
			// again whenever content remains.
			setDirty();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared so getMessageManager would build a new manager if asked later.
		msgManager = null;
		super.onDestroy();
	}

	/**
	 * returns true if the message was changed, has content (text, forwarded text or a forwarded voice mail), the user is logged in
	 * and, on the share screen, recipients were entered
	 */

	protected boolean isNeedToSaveDraft() {
		// Needs a change, non-blank text (whitespace-only text does not count), forwarded text or
		// a forwarded voicemail, a successful login and, on the share screen, recipients.
		return isDirty() && (((!TextUtils.isEmpty(mText) && !mText.toString().trim().isEmpty()) || !TextUtils.isEmpty(forwardMessageText) || forwardVoiceMail) &&
				LoginController.INSTANCE.isLoginOk() && (!isShareScreen || (isShareScreen && !TextUtils.isEmpty(getRecipientsString()))));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext and the draft manager are set before anything else may use them.
		mContext = this; 
		mDraftManager = getAppService(DraftManager.class);
		msgManager = new MessageManager(this);
		// Sets the static keyboard flag and caches mConfiguration for later orientation checks.
		setConfiguration();
	}

	protected DraftManager mDraftManager;

	/**
	 * handle changes in screen configuration such as orientation changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The header is hidden in landscape and shown in portrait.
		if (isLandscapeMode()) {
			hideActionBarOrHeader();
		} else { // portrait
			showActionBarOrHeader();
		}
		boolean needOpenSK = false;
		// A visible emoticon popup goes through the subclass hook, and in mode 2 the soft keyboard
		// is reopened afterwards.
		if ((mEmoticonsKeyboard != null) && mEmoticonsKeyboard.isCustomKeyboardVisible()) {
			hideCustomKeyboardIfNeeded();
			if (emoticonsKeyboardMode == 2) {
				needOpenSK = true;
			}
		}
		if (needOpenSK) {
			showSoftKB();
		}
	}

	protected void hideCustomKeyboardIfNeeded() {
	}
	
	/**
	 * send button initialization and defining a listener
	 * 
	 * @param sendButtonId - resource of the send button 
	 */	
	public void initSendButton(int sendButtonId) {
		sendButton = (ImageButton)findViewById(sendButtonId);
		if (sendButton != null) {
			// Disabled until updateSendButton finds text.
			sendButton.setEnabled(false);
			sendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Size and count are checked first; the subclass validation runs only when
					// they pass.
					if (!isSizeAndCountAreGoodBeforeSend()) {
						showAttachmentExceededAlertOnSend();
					} else if (validateMessageAndRecipient()) {
						// The tapped button is disabled before sending, so further taps are
						// ignored until updateSendButton enables it.
						v.setEnabled(false);
						// MMS sends start the progress hook, after the subclass leaving hook.
						if (mMessageType == IUMessage.MESSAGE_TYPE_MMS) {
							setIsLeavingIfNeedded();
							startGauge();
						}
						sendMessage();
						// The editor is cleared right after the asynchronous send is requested.
						clearEdittextIfNeeded();
						setFilterToAll();
					}
				}
			});
		}
	}

	protected void setFilterToAll() {
	}

	protected void setIsLeavingIfNeedded() {
	}

	protected boolean validateMessageAndRecipient() {
		return true;
	}

	protected void stopGauge() {
	}

	protected void startGauge() {
	}

	/**
	 * when send button is pushed, create draft and send it
	 * 
	 */

	public boolean sendMessage() {
		// Counters are zeroed so saveDraft recounts them from the text being sent.
		totalSize = 0;
		attachmentsCounter = 0;
		saveDraft(true, false);
		return true;
	}

	/**
	 * saves the draft and sends it if requested
	 * 
	 * @param proceedToSend - indication if send should be initiated. if its false, then save operation was initiated
	 * @param pausedForPicking - indication if picking was initiated
	 */

	protected synchronized void saveDraft(boolean proceedToSend, boolean pausedForPicking) {
		saveDraft(proceedToSend, pausedForPicking, false);
	}

	/**
	 * saves the draft and sends it if requested
	 * 
	 * @param proceedToSend - indication if send should be initiated. if its false, then save operation was initiated
	 * @param pausedForPicking - indication if picking was initiated
	 * @param isFinish - indication if finish should be called. if its false, then no finish required for operation
	 */

	protected synchronized void saveDraft(boolean proceedToSend, boolean pausedForPicking, boolean isFinish) {
		// Nothing is saved once the message has been sent.
		if (isSent) {
			return;
		}

		Log.v(TAG, "saveDraft proceedToSend=" + proceedToSend + " isFinish=" + isFinish + " mMessageType=" + mMessageType + " messageId=" + messageId + " threadId=" + threadId);
		boolean isGroup;
		SpannableStringBuilder text;
		String contactPhoneNumbers;
		// Runs before the recipients string is read, so recipient text still being typed can be
		// included.
		addEnteredTextAsRecipientAccordingToProceedToSend(proceedToSend);
		contactPhoneNumbers = getRecipientsString();
		if (forwardVoiceMail) {// ============= case of Forward Voice Mail =================
			Log.v(TAG, "saveDraft,forwardVoiceMail");

			saveVoicemailDraft(proceedToSend, pausedForPicking, contactPhoneNumbers, isFinish);

		} else {// =================== if not Forward Voice Mail ===================
			// Works on a copy of mText, extended with any forwarded text.
			text = new CustomSpannableStringBuilder(mText);
			if (!TextUtils.isEmpty(forwardMessageText)) {
				text = attachForwardMessage(text);
			}

			isGroup = isGroupMode() && !isForceBroadcast();

			if (isGroup) {
				Log.i(TAG, "Sending message as Group " + isGroup);
			}
			// MMS or voice-text without attachments is downgraded to SMS.
			if ((mMessageType == IUMessage.MESSAGE_TYPE_MMS) || (mMessageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT)) {
				setAttachmentsCounterFromSpannableString(text);
				if (attachmentsCounter == 0) {
					mMessageType = IUMessage.MESSAGE_TYPE_SMS;
				}
			}
			// Kept before the possible MMS upgrade so the send callback can tell that a voice
			// message became MMS.
			int prevMsgType = mMessageType;
			if (isMessageSendTypeMMS(mMessageType, contactPhoneNumbers, text, isGroup)) {
				mMessageType = IUMessage.MESSAGE_TYPE_MMS;
			}
			
			updateDraft(proceedToSend, pausedForPicking, isFinish, isGroup, prevMsgType, text);
		}
	}

	/**
	 * Saving and sending both return before the draft manager finishes; dirty is cleared
	 * immediately, whatever the outcome.
	 */
	private void updateDraft(boolean proceedToSend, boolean pausedForPicking, boolean isFinish, boolean isGrp, int prevMsgType, SpannableStringBuilder textFinal) {
		if (!proceedToSend) {
			updateDraftAsyncForSave(threadId, messageId, mMessageType, getRecipientsArry(), isGrp, textFinal, proceedToSend, pausedForPicking, isFinish);
		} else {
			updateDraftAsyncForSend(threadId, messageId, mMessageType, getRecipientsArry(), isGrp, prevMsgType, textFinal, proceedToSend);
			setSentIfNeeded();
		}

		Log.v(TAG, "-- saveDraft after asyncUpdateDraft messageId=" + messageId);
		clearDirty();
	}

	protected void setSentIfNeeded() {
	}

	protected boolean needCreateLastTexttableNumber() {
		return false;
	}

	public long getThreadId() {
		return threadId;
	}

	protected String getRecipientsString() {
		return "";
	}

	protected String getRecipientContactLookups() {
		return "";
	}

	/**
	 * adds the entered text as a recipient depending on whether the message is being sent
	 * 
	 * @param proceedToSend boolean flag determines if we proceed to send or not
	 */
	protected void addEnteredTextAsRecipientAccordingToProceedToSend(boolean proceedToSend) {
	}

	protected IUMessage saveVoicemailDraft(boolean proceedToSend, boolean pausedForPicking, String contactPhoneNumbers, boolean isFinish) {
		return null;
	}

	protected SpannableStringBuilder attachForwardMessage(SpannableStringBuilder ssb) {
		return ssb;
	}

	/**
	 * 
	 * is group mode turned on
	 * 
	 */
	protected boolean isGroupMode() {
		return MetaSwitchSettings.INSTANCE.getGroupSwitcher();
	}

	/**
	 * Determines the type of message: if to send it as an MMS or regular sms.
	 */
	public boolean isMessageSendTypeMMS(int messageType, String contactPhoneNumbers, SpannableStringBuilder textFinal, boolean isGroup) {
		if (messageType == IUMessage.MESSAGE_TYPE_MMS || messageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT || messageType == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE) {
			return true;
		}
		// Unset (-1) is treated like SMS; other types such as location or vCalendar never switch
		// to MMS here.
		if (messageType == IUMessage.MESSAGE_TYPE_SMS || messageType == -1) {
			if ((contactPhoneNumbers != null) && (contactPhoneNumbers.indexOf(",") == -1) && contactPhoneNumbers.contains("@")) //Contact with private number
			{
				return true;
			}
			// More than 306 characters forces MMS, e.g. 307 characters.
			if (textFinal != null && textFinal.length() > 306) {// Check if message is longer than 306 chars
				return true;
			}
			// Several recipients, e.g. "123,456", force MMS only in group mode; a leading comma
			// does not count.
			if (contactPhoneNumbers != null && contactPhoneNumbers.indexOf(",") > 0 && isGroup) {
				return true;
			}
		}
		return false;
	}

	protected boolean	isForceBroadcast()	{
		return isForceBroadcast;
	}

	protected void	setForceBroadcast(boolean state)	{
 		isForceBroadcast = state;
	}

	protected void updateDraftAsyncForSend(final long currentThreadId, final long msgId, final int messageType, final String[] recipientsArr, final boolean isGroupMode, final int prevMsgType, final SpannableStringBuilder text, final boolean proceedToSend) {
		// A forwarded voicemail is sent directly; its callback resets forward state and finishes
		// whatever the result.
		if (forwardVoiceMail) {
			mDraftManager.sendForwardedVMDraft(msgId, isGroupMode, new DraftManager.OnDraftSentCallback() {
				@Override
				public void onDraftSent(int result, IUMessage messageSent) {
					notifyDraftSendResult(true);
					orientationMap.clear();
					forwardVoiceMail = false;
					forwardMessageText = null;
					finish();
					return;
				}
			});
			return;
		}

		// The MMS flag passed here reflects mMessageType at call time, and proceedToSend is given
		// twice; a failed update sends nothing.
		mDraftManager.updateDraft(mContext, currentThreadId, msgId, messageType, recipientsArr, isGroupMode, text, externMimeType, proceedToSend, (mMessageType == IUMessage.MESSAGE_TYPE_MMS), isDirty(), proceedToSend, getRecipientsString(), getRecipientContactLookups(), attachmentsCounter, new DraftManager.OnDraftUpdatedCallback() {
			@Override
			public void onDraftUpdated(boolean isSuccess, final IUMessage msg, SpannableStringBuilder text) {
				if (isSuccess && (null != msg)) {
					// The thread id comes from the stored message, so later opens use the real
					// conversation.
					threadId = msg.getThreadId();
					refreshUiOnSend();
					mDraftManager.sendDraft(msg.getId(), isGroupMode, new DraftManager.OnDraftSentCallback() {
						@Override
						public void onDraftSent(int result, IUMessage messageSent) {
							Log.i(TAG, "onDraftSent messageSent=" + messageSent.getId());
							orientationMap.clear();

							// Several recipients outside group mode are treated as a broadcast and
							// close the screen through its own hook.
							if ((isGroupMode == false) && (getRecipientsArry().length > 1)) {
								finishCTSUponBrodcast();
							} else {
								SmsComposer.this.onDraftSent(true, isGroupMode, messageSent);

								// A voice message that had to be sent as MMS lets the subclass set
								// an activity result.
								if (((prevMsgType == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE) || (prevMsgType == IUMessage.MESSAGE_TYPE_VOICE_TEXT)) && (msg.getMessageType() == IUMessage.MESSAGE_TYPE_MMS)) {
									setResultIfNeeded();
								}

								deleteOldMessages();
								finishActivityAfterDraftSentIfNeeded();
							}
						}
					});
				}
			}
		});
	}

	protected void deleteOldMessages() {}

	/**
	 * Override in order to create or refresh the UI resources, after a draft has been updated asynchronously.
	 */
	protected void refreshUiOnSend() {}

	/**
	 * Override in order to finish the activity after a draft has been sent.
	 */
	protected void finishActivityAfterDraftSentIfNeeded() {}

	/**
	 * called after a draft was sent as broadcast to several recipients.
	 */
	protected void finishCTSUponBrodcast() {
		return;
	}

	protected void setResultIfNeeded() { return; }

	public void initInlineDraft() {
		return;
	}

	public void onNativeKBClosed() {
	}

	private void updateDraftAsyncForSave(final long tId, final long msgId, final int messageType, final String[] recipientsArr, final boolean isGroupMode, final SpannableStringBuilder text, final boolean proceedToSend, final boolean pausedForPicking, final boolean isFinish) {
		Log.i(TAG, "updateDraftAsyncForSave msgId=" + msgId + " text=" + text + " isFinish=" + isFinish);
		// Group flag for the draft requires group mode and at least one recipient.
		final boolean isGroup = (isGroupMode && (null != recipientsArr) && (0 < recipientsArr.length));

		mDraftManager.updateDraft(mContext, tId, msgId, messageType, recipientsArr, isGroupMode, text, externMimeType, proceedToSend, isGroup, isDirty(), isFinish, getRecipientsString(), getRecipientContactLookups(), attachmentsCounter, new DraftManager.OnDraftUpdatedCallback() {
			@Override
			public void onDraftUpdated(boolean isSuccess, IUMessage msg, SpannableStringBuilder text) {
				// A new draft id is reported to the subclass before any further handling.
				if ((msg != null) && (msgId != msg.getId())) {
					onMessageCreate(msg.getId());
				}
				// Only the back-press save reaches this branch; it cleans up unused attachments
				// and finishes.
				if (!proceedToSend && !pausedForPicking && isFinish) {
					onDraftSavedAfterBackPressed(isSuccess, msg);
					if (msg != null)
						UInboxManager.INSTANCE.deleteUnusedAttachments(msg.getId());
					deleteOldMessages();
					finish();
				} else {
					// Other saves keep the screen open and point mText back at the editor's
					// Editable.
					mText = editText.getEditableText();
					if(isFinish){
						deleteOldMessages();
					}
				}
			}
		});
	}

	protected void onMessageCreate(long id) {
	}

	protected void clearDirty() {
		Log.i(TAG, "== Set clearDirty FALSE");
		mIsDirty = false;
	}

	protected boolean isDirty() {
		return mIsDirty;
	}

	protected void onDraftSavedAfterBackPressed(boolean isSuccess, IUMessage msg) {
	}

	protected final void notifyDraftSendResult(boolean wasSent) {
		// Reports the outcome with the current group setting and no message.
		onDraftSent(wasSent, isGroupMode(), null);
	}

	/**
	 * notification on operation of sending draft applied to isGroup Mode case (isGroup==true) or one by one (isGroup=false).
	 * 
	 * @param isSent = true in case sent successfully
	 * @param isGroup = true for case of sending in group mode as IUMessage
	 * @param message - the sent message, or NULL
	 */
	protected void onDraftSent(boolean isSent, boolean isGroup, IUMessage message) { return;}

	protected String[] getRecipients() { String[] strs = { "" }; return strs; }
	
	
	public void deleteMessage() {
		// Deletes only an existing draft, and only when its text is blank or on the share screen.
		if (messageId != MESSAGE_ID_NONE && 
				(mText.toString().trim().isEmpty() || isShareScreen)) {
			deleteMessages(new Utils.ParcelableLongArray(messageId));
		}
	}
	
	/**
	 * This method sends a request to the SyncManager to mark an array of messages
	 * as deleted.
	 * 
	 * @param uiArrayItemsToRetreiveFromDB array of id's we which we wish to mark as deleted.
	 */
	public void deleteMessages(final Utils.ParcelableLongArray uiArrayItemsToRetreiveFromDB) {
		Log.i("deleteMessage - has been called! messageId="+messageId);
		Intent markThreadsAsDeletedIntent;
		// Starts the sync service with the mark-as-deleted action for the wrapped ids; threads are
		// not marked, favorite messages are included, and the current thread id goes along.
		markThreadsAsDeletedIntent = new Intent(EncoreApplication.getInstance().getApplicationContext(), SyncManager.class);
		markThreadsAsDeletedIntent.putExtra("synmanager-action", "MARK_MESSAGES_AS_DELETED");
		markThreadsAsDeletedIntent.putExtra("areThreadsToBeMarkedAsDeleted", SyncManager.ExtraBooleanValues.FALSE);
		Bundle bundle = new Bundle();
		bundle.putParcelable("idsToMarkAsDeleted", uiArrayItemsToRetreiveFromDB);
		markThreadsAsDeletedIntent.putExtra("threadid", threadId);
		markThreadsAsDeletedIntent.putExtra("idsToMarkAsDeleted", bundle);
		markThreadsAsDeletedIntent.putExtra("markFavoriteMessagesAsDeleted", SyncManager.ExtraBooleanValues.TRUE);
		Log.v(TAG, "deleteMessages(): Sending MARK_MESSAGES_AS_DELETED to SyncManager ");
		mContext.startService(markThreadsAsDeletedIntent);
	}

	protected boolean isForwardMsg() { return false; }

	// loads the conversation and opens its thread screen
	protected void openThread(long threadId) {
		// Negative ids are ignored; otherwise the conversation is loaded asynchronously and the
		// thread screen opens from the callback.
		if (threadId < 0) {
			return;
		}
		ConversationListModelProvider listManager = getAppService(ConversationListModelProvider.class);
		listManager.getConversationByIdAsync(threadId, new ConversationListManager.ConversationCallBack() {
			@Override
			public void onCoversationReady(Conversation conv) {
				openThreadScreen(conv);
			}
		});
	}

	/**
	 * create intent and start activity
	 * @param conv conversation
	 */
	protected void openThreadScreen(Conversation conv) {
		// A missing conversation leaves the composer open.
		if (conv != null) {

			final Intent intent;
			intent = new Intent(this, ConversationThreadScreen.class); // go to thread screen
			intent.putExtra("thread_id", conv.conversationId); // set threadId
			intent.putExtra("phone_number", conv.participants);
			intent.putExtra("participants", conv.participants);
			intent.putExtra("sender", conv.mSender);
			intent.putExtra("phone_lookup_pairs", conv.mPhoneLookupPairs);
			String[] recipientsArray = new String[conv.recipients.size()];
			conv.recipients.toArray(recipientsArray);
			intent.putExtra("recipients", recipientsArray);

			intent.putExtra("message_subtype", conv.mSubType);
			intent.putExtra("unread_messages_count", conv.unreadMessageCount);
			startActivity(intent);
			// The composer closes once the thread screen starts.
			finish();
		}
	}

	protected String[] getRecipientsArry() {
		String[] strs = {""};
		return strs;
	}

	protected void hideActionBarOrHeader() {
	}

	protected void showActionBarOrHeader() {
	}

	protected void initKeyboardHolder(int resId) {
		keyboardHolder = findViewById(resId);
	}

	protected void initKeyboardAnchor(int resId) {
		keyboardAnchor = findViewById(resId);
	}

	protected void setRecipientsViewVisibilityFromConfiguration() { return;
	}

	/**
	 * useful for case when we are interrupting current flow on paused and don't want to save draft on pause.
	 */
	public void setPausedForPicking() {
		// Set before handing off to a picker, so the resulting pause does not save a draft.
		isPausedForPicking = true;
	}

	public void clearPausedForPicking() {
		isPausedForPicking = false;
	}

	protected boolean isPausedForPicking() {
		return isPausedForPicking;
	}
	
	// should be implemented in subclasses
	protected void setfilterBarVisibility(int visible) { }
	
	
	/**
	 * initialize attachement and views
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void initViewsOnce(int rootId) {
		mRootView = (CTSRootLayout)findViewById(rootId);
		// The root layout must exist in the current layout; its back key events come to this
		// activity.
		mRootView.setOnBackKeyPressedListener(this);
		mAttachmentsLayout = (LinearLayout)findViewById(R.id.cts_attach_layout);
																					
		mAnimationLayout = (LinearLayout)findViewById(R.id.cts_animation_layout);
		mAnimationLayout.setWillNotDraw(false);
		editorTextSizeLimit = TEXT_SIZE_LIMIT;

		mAnchorView = findViewById(R.id.cts_keyboard_ancor);

		// Estimates the soft keyboard from the anchor's position: a gap below it means opening, no
		// gap means closed, e.g. display 1920, anchor top 1100 and height 20 leave 800 and trigger
		// onNativeKBOpened.
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int[] xy = new int[2];

				mAnchorView.getLocationOnScreen(xy);

				Display display = getWindowManager().getDefaultDisplay();

				if (((display.getHeight() - xy[1]) - mAnchorView.getHeight()) > 0) {
					// Only CLOSED becomes OPENING and only OPENING returns to CLOSED, so each open
					// or close is reported once.
					if (mSoftKbState == PlusButtonState.CLOSED) {
						mSoftKbState = PlusButtonState.OPENING;
						onNativeKBOpened();
					}
				} else if (((display.getHeight() - xy[1]) - mAnchorView.getHeight()) == 0) {
					if (mSoftKbState == PlusButtonState.OPENING) {
						mSoftKbState = PlusButtonState.CLOSED;
						onNativeKBClosed();
					}
				}
			}
		});

		// Created before the editor is set up; its mode is copied once and not refreshed.
		mEmoticonsKeyboard = new EmoticonsKeyboardPopupWindow(this, this, mRootView);
		emoticonsKeyboardMode = mEmoticonsKeyboard.getEmoticonsKeyboardMode();

		// Editor, alert field, scroll view, anchors and buttons must exist before the inline draft
		// is loaded into them.
		initEditTextField(R.id.ReplyEditText);
		
		initSizeLimitAlertField(R.id.sizeLimitAlert);

		initScrollView(R.id.scroll_view);

		initKeyboardAnchor(R.id.cts_keyboard_ancor);

		initKeyboardHolder(R.id.emot_keyboard_holder);

		initAttachmentButtons();

		initInlineDraft();
		
		// add layout change listener for edittext
		if(Build.VERSION.SDK_INT >= 11){
			editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (v.getVisibility() == View.VISIBLE){
						mLastKnownEditTextNumOfLines = editText.getLineCount();
					}
				}
			});
		}
		
		
		//attach focus change listener ,to hide or open filter bar according to focus in edittext
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					setfilterBarVisibility(View.GONE);	
				}
				if ((editText.isFocused() && hasFocus) || (!editText.isFocused() && !hasFocus)) {
					return;
				}
				if (hasFocus) {
					setRecipientsViewVisibilityFromConfiguration();

					setEmoticButtonState(STATE_OPEN_EMOTICON_KEYBOARD);
				} else {
					if (mEmoticonsKeyboard.isCustomKeyboardVisible()) {
						mEmoticonsKeyboard.dismiss();
					}
					if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
						setEmoticButtonState(STATE_UNAVAILABLE);
					}
				}
			}
		});
		
		editText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setfilterBarVisibility(View.GONE);	
			}
		});
		
	    editText.setOnBackKeyListener(new EditTextExtra.OnBackKeyListener() {
			@Override
			public boolean onBackPressed(View view) {
				// With the panel closed back shows the filter bar; with it open the bar stays
				// hidden; returning false leaves back unconsumed.
				if(mPlusState == PlusButtonState.CLOSED){
					setfilterBarVisibility(View.VISIBLE);
				}else{// if plus is opened, then close it not filter bar
					setfilterBarVisibility(View.GONE);
				}
				return false;
			}
		});

		// Applies the subclass restrictions once all views are ready.
		doEditTextRestrictions();
	}

	public void onNativeKBOpened() {
	    // Retries a panel opening that was waiting for the keyboard; mSoftKbState is OPENING by
	    // then, so the animation runs.
	    if (mShouldShowPlusAfterSoftKBOpened) {
	        mShouldShowPlusAfterSoftKBOpened = false;
	        startPlusOpenAnimation();
	    }
	}

	public void initSizeLimitAlertField(int id) {
		sizeLimitAlertField = (TextView)findViewById(id);
		// The alert starts hidden and appears only when the watcher finds the limit reached.
		sizeLimitAlertField.setTypeface(FontUtils.getCVTypeface(1, this));
		sizeLimitAlertField.setVisibility(View.GONE);
	}

	public void initScrollView(int id) {
		edittextScroll = (ScrollView)findViewById(id);
	}

	public void initAttachmentButtons() {
		mButtonAttach = (ImageButton)findViewById(R.id.cts_attach_general);
		mButtonTakeImage = (ImageButton)findViewById(R.id.cts_attach_takephoto_ib);
		mButtonTakeVideo = (ImageButton)findViewById(R.id.cts_attach_takevideo_ib);
		// The three buttons stay invisible until the panel opens.
		setAttachementButtonsVisibility(View.INVISIBLE);

		mButtonAttach.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The attachments layout is disabled while the size check runs,
				// and re-enabled in onPostAttachmentClicked.
				new AsyncTask<Void, Void, Boolean>() {
					// The size is read in onPreExecute on the UI thread, because it touches the
					// editor; the background step only compares numbers, and onPostExecute shows
					// the alert or opens the picker.
					private int messageSize;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						onAttachemntButtonClicked();
						messageSize = getTotalMessageSize();
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						return isAttachmentsSizeOrCountExceeded(messageSize);
					}

					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (result) {
							showAttachmentExceededAlertOnAttach();
						} else {
							PlatformActivitiesFacade platformFacade = EncoreApplication.getInstance().getAppService(PlatformActivitiesFacade.class);
							platformFacade.pickAllWithResult(SmsComposer.this, IRequestCodes.ATTACH_ALL);
							hideSoftKB();
						}
						// Re-enables the attachments layout disabled in onPreExecute.
						onPostAttachmentClicked();
					}
				}.execute();
			}
		});

		mButtonTakeImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AsyncTask<Void, Void, Boolean>() {
					private int messageSize;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						onAttachemntButtonClicked();
						messageSize = getTotalMessageSize();
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						return isAttachmentsSizeOrCountExceeded(messageSize);
					}

					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);

						if (result) {
							showAttachmentExceededAlertOnAttach();
						} else {
							Log.d(TAG, "TAKE_PHOTO clicked");
							if (!Utils.isSDCardMounted()) {
								// Without a mounted SD card the dialog opens and the method
								// returns before re-enabling the layout.
								showDialog(6);
								return;
							}
							final String NEW_PHOTO_FILE_NAME = "new-photo-name";
							final String NEW_PHOTO_FILE_EXTENTION = ".jpg";
							ContentValues values = new ContentValues();
							// Title built from the running counter, e.g. new-photo-name3.jpg; the
							// values go nowhere else.
							String photoFileName = NEW_PHOTO_FILE_NAME + mPhotoCount + NEW_PHOTO_FILE_EXTENTION;
							mPhotoCount++;
							values.put(MediaStore.Images.Media.TITLE, photoFileName);
							values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

							if (values != null) {
								Log.d(TAG, "TAKE_PHOTO got values");
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								File f;

								try {
									// The output file's path becomes mPendingImageUri for
									// onActivityResult; a failure here cancels the capture.
									f = Utils.createImageFile();
									mPendingImageUri = Uri.parse(f.getAbsolutePath());
								} catch (IOException e) {
									Log.e(TAG, e);

									return;
								} catch (Exception e) {
									Log.e(TAG, e);
									return;
								}
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
								Log.d(TAG, "EXTRA_OUTPUT uri=" + Uri.fromFile(f).toString());

								// lower quality for low density screens
								DisplayMetrics displaymetrics = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
								// Screens under 240 dpi ask for quality 1, others 0, e.g. 160 dpi
								// gives 1.
								int quality = (displaymetrics.densityDpi < 240 ? 1 : 0);
								intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);

								// The pending path is checked and attached when ATTACH_TAKE_IMAGE
								// comes back.
								startActivityForResult(intent, IRequestCodes.ATTACH_TAKE_IMAGE);
								hideSoftKB();
							}
						}
						onPostAttachmentClicked();
					}

				}.execute();

			}
		});

		mButtonTakeVideo.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				new AsyncTask<Void, Void, resultHolder>() {
					private int messageSize;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						onAttachemntButtonClicked();
						messageSize = getTotalMessageSize();
						return;
					}

					@Override
					protected resultHolder doInBackground(Void... param) {
						// Computes everything off the UI thread except alert display, which is
						// left to onPostExecute.
						resultHolder res = new resultHolder();
						int messageTotalSize = messageSize;
						if (isAttachmentsSizeOrCountExceeded(messageTotalSize)) {
							res.shouldShowAttachmentExceededAlertOnAttach = true;
						}
						Log.d(TAG, "TAKE_VIDEO clicked");
						// Room for the video is 604160 minus the current total; under 51200 the
						// capture is refused, e.g. a 560000 total leaves 44160.
						res.videoLimit = 604160 - messageTotalSize;
						if (res.videoLimit < 51200) {
							res.shouldShowAttachmentExceededAlertOnAttach = true;
						}
						if (!Utils.isSDCardMounted()) {
							res.shouldShowNoSdCardDialog = true;
						}
						return res;
					}

					@Override
					protected void onPostExecute(resultHolder result) {
						super.onPostExecute(result);
						if (shouldAddAttachment(result)) {
							// Holds back 1% of the room, e.g. 200000 becomes 198000, before
							// passing it to the camera.
							result.videoLimit = (int) (result.videoLimit * (1 - videoSizeReductionInPercent));
							int videoLimit = result.videoLimit;
							// Use the native camera
							buildNativeCameraExtra(videoLimit);
							hideSoftKB();
						}
						onPostAttachmentClicked();
					}

					private boolean shouldAddAttachment(resultHolder result) {
						// Fewer than four free characters block the capture; with some left, the
						// size alert is hidden first.
						if (editSpare < SPARE_TEXT_SIZE_FOR_INSERT && editSpare > 0) {
							sizeLimitAlertField.setVisibility(View.GONE);
						}
						if (editSpare < SPARE_TEXT_SIZE_FOR_INSERT) {
							Log.i(TAG, "shouldAddAttachment: editSpare < SPARE_TEXT_SIZE_FOR_INSERT");
							return false;
						}
						if (result.shouldShowAttachmentExceededAlertOnAttach) {
							showAttachmentExceededAlertOnAttach();
							return false;
						}
						if (result.shouldShowNoSdCardDialog) {
							showDialog(6);
							return false;
						}
						return true;
					}
				}.execute();
			}

			// Passes the size cap under several extra keys, since different camera apps read
			// different ones.
			private void buildDefaultNativeCameraExtra(Intent intent, int availableSpace) {
				intent.putExtra("RequestedFrom", "mms");
				intent.putExtra("showfilesize", true);
				intent.putExtra("maxfilesize", availableSpace);
				intent.putExtra("mms", true);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				intent.putExtra("android.provider.MediaStore.extra.MAX_BYTES", (long) availableSpace);
				intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) availableSpace);
				startActivityForResult(intent, IRequestCodes.ATTACH_TAKE_VIDEO);
				overridePendingTransition(0, 0);
			}

			// tries the device specific camera extras first, then falls back to the default extras
			private void buildNativeCameraExtra(int availableSpace) {
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// Builders are tried in this order; the first that reports it can build extras
				// starts the capture.
				PhoneExtraDataBuiler[] extras = { new HTC_Aria(intent), new Motorola_Enzo(intent),
						new Motorola_FlipSide_MB508(intent), new Samsung(intent), new LG_P925(intent),
						new Huawei_Titan_U8800_51(intent), new SonyErricson_R800at(intent) };
				for (PhoneExtraDataBuiler extra : extras) {
					if(extra.canBuldExtraData(getPackageManager())){
						try {
							Log.i(TAG, "Free Space in message is "+availableSpace);
							extra.setFreeSpaceExtra(availableSpace);
							startActivityForResult(extra.getIntentWithExtra(), IRequestCodes.ATTACH_TAKE_VIDEO);
						} catch (ActivityNotFoundException e) {
							// A missing camera activity moves on to the next builder.
							intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							continue;
						}
						overridePendingTransition(0, 0);
						return;
					}
				}
				// Used when no builder applies or every one failed to start.
				buildDefaultNativeCameraExtra(intent, availableSpace);
			}

			class resultHolder{
				/**
				 * Carries the background checks to the UI thread.
				 */
				public boolean shouldShowAttachmentExceededAlertOnAttach = false;
				public boolean shouldShowNoSdCardDialog = false;
				public int videoLimit = 0;
			}
		});

	}

	public void onAttachemntButtonClicked() {
		mAttachmentsLayout.setEnabled(false);
	}

	public int getTotalMessageSize() {
		// Re-points mText at the editor and stores the new total in totalSize, e.g. 120830 of
		// attachments plus 5 text bytes gives 120835.
		mText = editText.getEditableText();
		totalSize = getSizeAttachmentsFromSpannableString((CustomSpannableStringBuilder)mText);
		// add full text size to whole size
		String tmpStr = mText.toString();
		String s = deleteAllMediaTags(tmpStr.toString());
		totalSize += s.getBytes().length;
		return totalSize;
	}

	public void onPostAttachmentClicked() {
		// Pairs with onAttachemntButtonClicked to re-enable the attachments layout.
		mAttachmentsLayout.setEnabled(true);
	}

	protected void initPlusButton(int id) {
		mPlusButton = (ImageButton)findViewById(id);

		mPlusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus first, so the soft keyboard can open for the panel.
				editText.requestFocus();
				// Clicks during OPENING or CLOSING do nothing.
				if (mPlusState == PlusButtonState.CLOSED) {
					startPlusOpenAnimation();
					setfilterBarVisibility(View.GONE);
					if (isLandscapeMode()) {
						setRecipientViewVisibility(View.GONE);
					}
				} else if (mPlusState == PlusButtonState.OPENED) {
					startPlusCloseAnimation();
				}
			}
		});

	}

	protected void setAttachementButtonsVisibility(int inVis) {
		mButtonAttach.setVisibility(inVis);
		mButtonTakeImage.setVisibility(inVis);
		mButtonTakeVideo.setVisibility(inVis);
	}

	protected void setRecipientViewVisibility(int inviz) { return; }

	public void startPlusOpenAnimation() {
		if (this.mPlusState == PlusButtonState.CLOSED) {
			boolean shouldShowPlus = false;
			// If the soft keyboard is closed or closing, the opening waits for it unless
			// accessibility is on.
			boolean isNativeKbOpening = (mSoftKbState == PlusButtonState.CLOSED || mSoftKbState == PlusButtonState.CLOSING);
			if (isNativeKbOpening)
				mShouldShowPlusAfterSoftKBOpened = true;
			if (isNativeKbOpening && !(AccessibilityUtils.isAccessibilityActivated())) {
				// the animation starts once the soft keyboard is opened
				showSoftKB();
			}else{
				shouldShowPlus = true;
			}
			
			if (shouldShowPlus) {
				setAttachementButtonsVisibility(View.VISIBLE);
					
				// With the layout at x 0 and width 300, the animation layout is moved to 300 and
				// then slid from -300 to 0, so it appears to travel from 0 to 300.
				final float delta_x = mAttachmentsLayout.getX() + mAttachmentsLayout.getWidth();

				mAnimationLayout.setX(delta_x);
				mAnimationLayout.invalidate();

				// The icon is rotated 45 degrees by matrix, and the animation turns it from -45 to
				// 0 so it lands in that rotated pose.
				Matrix matrix = new Matrix();
				mPlusButton.setScaleType(ImageView.ScaleType.MATRIX);
				matrix.postRotate(ROTATION_TO_DEGREES, mPlusButton.getDrawable().getBounds().width() / (float)2.0, mPlusButton.getDrawable()
						.getBounds().height() / (float)2.0);
				mPlusButton.setImageMatrix(matrix);
				mPlusButton.invalidate();

				Animation slideRight = new TranslateAnimation(-delta_x, 0.0f, 0.0f, 0.0f);
				slideRight.setDuration(ANIMATION_DURATION);
				slideRight.setInterpolator(new AccelerateInterpolator());
				slideRight.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mPlusState = PlusButtonState.OPENED;
						mPlusButton.setContentDescription(getString(R.string.stop_insert_content_description));
					}

				});

				Animation rotation45Deg = new RotateAnimation(-45.0f, 0.0f, (mPlusButton.getWidth() / (float)2.0), mPlusButton.getHeight()
						/ (float)2.0);
				rotation45Deg.setDuration(ANIMATION_DURATION);
				rotation45Deg.setInterpolator(new AccelerateInterpolator());
				rotation45Deg.setFillAfter(true);

				showCustomKeyboard();
				// OPENING until the slide ends; the end callback sets OPENED.
				this.mPlusState = PlusButtonState.OPENING;
				mAnimationLayout.startAnimation(slideRight);
				mPlusButton.startAnimation(rotation45Deg);
			}
		}
	}

	public void startPlusCloseAnimation() {
		if (this.mPlusState == PlusButtonState.OPENED) {

			// Slides from the open offset back to 0 after the layout itself has been moved to 0.
			final float delta_x = mAttachmentsLayout.getX() + mAttachmentsLayout.getWidth();

			mAnimationLayout.setX(0.0f);
			mAnimationLayout.invalidate();

			Matrix matrix = new Matrix();
			mPlusButton.setScaleType(ImageView.ScaleType.MATRIX);
			matrix.postRotate(ROTATION_FROM_DEGREES, mPlusButton.getDrawable().getBounds().width() / (float)2.0, mPlusButton.getDrawable().getBounds()
					.height() / (float)2.0);
			mPlusButton.setImageMatrix(matrix);
			mPlusButton.invalidate();

			Animation slideRight = new TranslateAnimation(delta_x, 0.0f, 0.0f, 0.0f);
			slideRight.setDuration(ANIMATION_DURATION);
			slideRight.setInterpolator(new AccelerateInterpolator());
			slideRight.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Buttons are hidden only after the slide finishes.
					mPlusState = PlusButtonState.CLOSED;
					mPlusButton.setContentDescription(getString(R.string.start_insert_content_description));
					setAttachementButtonsVisibility(View.INVISIBLE);
				}
			});

			Animation rotation45Deg = new RotateAnimation(45.0f, 0.0f, (mPlusButton.getWidth() / (float)2.0), mPlusButton.getHeight() / (float)2.0);
			rotation45Deg.setDuration(ANIMATION_DURATION);
			rotation45Deg.setInterpolator(new AccelerateInterpolator());
			rotation45Deg.setFillAfter(true);

			// The emoticon popup closes with the panel.
			hideCustomKeyboard();
			this.mPlusState = PlusButtonState.CLOSING;
			mAnimationLayout.startAnimation(slideRight);
			mPlusButton.startAnimation(rotation45Deg);

		}
	}

	protected void attachDataToMessage(Intent data) {
		if (data != null) {
			int result;
			Uri resultUri = data.getData();
			// Null data or a null URI is ignored.
			if (resultUri != null) {
				result = data.getIntExtra("RESULT_TYPE", -1);
				// Without a RESULT_TYPE extra the type is derived from the URI; -1 from both means
				// unsupported.
				if(result == -1){
					result = Utils.getURIType(this, resultUri);
				}
				if (result == -1) {
					Log.v(TAG, "ATTACH_IMAGE: unsupported type: " + result);
					Toast.makeText(this, getString(R.string.unsupportedFiletype), Toast.LENGTH_LONG)
							.show();
				} else {
					manageAddAttachment(data, result);
				}
			}
		}
	}

	// closes the attachment buttons at once, without animation
	protected void startPlusCloseWithoutAnimation() {
		// Also cuts short an opening in progress; a closing animation is left alone.
		if (mPlusState == PlusButtonState.OPENED || mPlusState == PlusButtonState.OPENING) {
			setAttachementButtonsVisibility(View.INVISIBLE);

			mAnimationLayout.setX(0.0f);
			mAnimationLayout.invalidate();
			Matrix matrix = new Matrix();
			mPlusButton.setScaleType(ImageView.ScaleType.MATRIX);
			matrix.postRotate(ROTATION_FROM_DEGREES, mPlusButton.getDrawable().getBounds().width() / (float)2.0, mPlusButton.getDrawable().getBounds()
					.height() / (float)2.0);
			mPlusButton.setImageMatrix(matrix);
			mPlusButton.invalidate();

			mPlusButton.setContentDescription(getString(R.string.start_insert_content_description));
			mPlusState = PlusButtonState.CLOSED;
			hideCustomKeyboard();
		}

	}

	/**
	 * clearing edittext and reset all needed fields
	 */

	protected void clearEdittextIfNeeded() {
		// Suppresses deletion announcements while the text is cleared, then resets the draft id so
		// the next text starts a new draft.
		runCatoState = false;
		mText = "";
		if (editText != null) {
			editText.setText(mText);
		}
		if ((sizeLimitAlertField != null) && (sizeLimitAlertField.getVisibility() != View.GONE)) {
			sizeLimitAlertField.setVisibility(View.GONE);
		}
		messageId = MESSAGE_ID_NONE;
		runCatoState = true;
	}

	/**
	 * override to create all dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only dialog 59 is built here; every other id goes to the superclass.
		switch (id) {
			case 59: {
				AlertDlg.Builder builder;

				builder = new AlertDlg.Builder(this);
				String text = getString(R.string.max_message_size_reached);
				dialog = builder.addTitle(getString(R.string.warning_title))
						.addBody(text)
						.addPrimaryButton(getString(R.string.btn_dismiss))
						.build();
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;

	}

	public class InitDraftAsyncTask extends AsyncTask<Void, Void, SpannableStringBuilder> {
		/**
		 * Set in the background and applied on the UI thread in onPostExecute.
		 */
		private IUMessage draftMsg;

		@Override
		protected SpannableStringBuilder doInBackground(Void... params) {
			// A -1 thread id is looked up as 1.
			IUMessage msg = MBox.getInstance().getMessagesDB().getInlineDraftByThreadId(threadId == -1 ? 1 : threadId);
			SpannableStringBuilder ssb = null;
			if (null != msg) {
				ssb = new SpannableStringBuilder();
				// Plain drafts get smiley spans; drafts with attachments first cache each drawable
				// by media URI so the parsed spans can show it.
				if (msg.getAttachmentCount() == 0) {
					ssb.append(SmileyParser.getInstance(mContext).addSmileySpans(mContext, msg.getText()));
				} else {
					RichAttachment[] atts = MessageManager.getMessageRichAttachments((int)msg.getId());
					if (null != atts) {
						for (RichAttachment a: atts) {
							Drawable d = a.getDrawable();
							if (null != d) {
								MediaSpan.addToMap(a.mediaUri, d);
							}
						}
					}
					ssb.append(Utils.parseAttachments(mContext, getMessageManager(), msg.getId(), atts, false, true, null));
				}
				// mMessageType and messageId are written on the UI thread in onPostExecute.
				draftMsg = msg;
			}
			return ssb;
		}

		@Override
		protected void onPostExecute(SpannableStringBuilder result) {
			if (null != draftMsg) {
				mMessageType = draftMsg.getMessageType();
				// A draft with id 1 changes the message type but not messageId.
				if (draftMsg.getId() != 1) {
					messageId = draftMsg.getId();
				}
			}
			// Nothing is shown when the task was cancelled or the draft text is empty.
			if (!isCancelled() && ((null != result) && !result.toString().isEmpty())) {
				setAttachmentsCounterFromSpannableString(result);
				setEditTextAndSendButton(result);
				onDraftReady();
			}
		}
	}

	protected void setEditTextAndSendButton(SpannableStringBuilder ssb) {
		// Puts the cursor at the end of the draft and updates the send button.
		setEditTextField(ssb, ssb.length());
		updateSendButton();
	}
}
