/*
 * Runs the text and picture message composer for new messages, replies, forwards and content
 * shared in from other apps, on top of the fields and draft flow that AbstractComposerActivity
 * provides. onCreate reads the intent flags and calls initialize. initialize pulls in any external
 * data, builds the view and recipient box, and restores state from a saved Bundle or from intent
 * extras. Forwarded content loads through InitForwardDraftAsyncTask or a read-only voicemail
 * forward view. Shared text or files go through processMimeType, getAttachmentParams and
 * checkInsert to the draft manager. Before sending, recipients are checked for short numbers,
 * international numbers and roaming, and numbered dialogs built in onCreateDialog report problems;
 * rotation is handled in place by round-tripping state through a Bundle.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.interfaces.DraftManager;
import com.att.encore.views.RecipientBoxMultiAutoComplete;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.ui.UInboxException;
import com.att.ui.data.Attachment;
import com.att.ui.data.RichAttachment;
import com.att.ui.model.MessageManager;
import com.att.ui.model.UInboxManager;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.CustomSpannableStringBuilder;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.SmileyParser;
import com.att.ui.utils.SmsComposer;
import com.att.ui.utils.Utils;
import com.att.ui.utils.ValidateNumbers;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.utils.EncoreMimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SmsScreen extends AbstractComposerActivity {
	public static final String TAG = "SmsScreen";

	/**
	 * Set from the "is_reply" extra. It selects recipient mode 1 in initialize and stops both the
	 * launch-time draft and the forward draft editor from running.
	 */
	private boolean isReplyMessage = false;
	/**
	 * Treated like attachmentSize > 0, marking a media message in the roaming check and the
	 * short-number check.
	 */
	private boolean isMediaInsert = false;
	/**
	 * Written only through setRetFromDB from the short-number group dialog: true when the user
	 * chose to send as a broadcast, false when the short numbers were removed instead.
	 */
	boolean retFromDb;

	/**
	 * Ids of superseded drafts, queued by onMessageCreate and deleted in one batch by
	 * deleteOldMessages.
	 */
	private ArrayList<Long> msgIdsToDelete = new ArrayList<Long>();

	/**
	 * Taken from the "message_id" extra, and -1 when absent. For a forward it names the source
	 * message. A positive value on a non-reply launch starts the forward draft editor.
	 */
	private long replyMessageId = -1;
	/**
	 * The source message whose first attachment saveVoicemailDraft streams into the forwarded
	 * draft. initVoiceMailForwardView sets it.
	 */
	private long fwdVoiceMessageId;
	/**
	 * Becomes a "Subject:" first line in the forward draft built by InitForwardDraftAsyncTask.
	 */
	private String initialSubject;
	/**
	 * Built from the "sender_name" and "sender_type" extras and shown as the sender in the
	 * voicemail forward bubble.
	 */
	private ContactUtils.FormattedSender sender = null;
	/**
	 * Source text for a forward. A transcription-error placeholder is replaced by "" in
	 * initIntentFlags so it is never forwarded.
	 */
	private String initialText = "";

	private static final String CONTENT_SCHEME = "content";
	private static final String FILE_SCHEME = "file";
	/**
	 * Marker searched for in an sms: query; the message body is whatever follows its last
	 * occurrence.
	 */
	private static final String SMS_SCHEME_BODY = "body=";
	private static final long NEW_CONTACT = -1;
	

	/**
	 * Header container holding the recipient box. It is hidden in landscape while the keyboard is
	 * up and shown again on back, in portrait, or when the state changes.
	 */
	public View recipientView;

	@Override
	public void onMaxLengthExceeded() {
		sizeLimitAlertField.setVisibility(View.VISIBLE);
		pulseSizeLimitAlert();
	}

	/**
	 * After a rotation, waits for the next layout pass of the recipient edit text. It then
	 * rebuilds the recipient chips 600 ms later so they are measured against the new width.
	 */
	private void handleRecipientBoxAtRotate() {
		final RecipientBoxMultiAutoComplete editText = recipientBox
				.getEditText();
		editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// The listener removes itself first, so later layout passes cannot queue further
				// rebuilds.
				editText.removeOnLayoutChangeListener(this);

				editText.postDelayed(new Runnable() {

					@Override
					public void run() {
						recipientBox.rebuildRecipientBox();

					}
				}, 600);

			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// block TC for Secondary-User at least one time during session and show
		// him TC if needed
		showTCBlockSecondaryUserScreenIfNeed();

		// detect if this is a share screen
		isShareScreen = getIntent().getAction() != null;
		
		// Broadcast sending starts off. Only the broadcast choice in the short-number dialog turns
		// it on.
		setForceBroadcast(false);

		isSent = false;

		isReplyMessage = getIntent().getBooleanExtra("is_reply", false);

		// The dirty flag is read here before initialize, because the layout and recipient setup
		// inside initialize may depend on whether unsaved changes exist.
		if (savedInstanceState != null) {
			mIsDirty = savedInstanceState.getBoolean("is_dirty");
		}

		// Replies use mode 1, everything else mode 0. The same value goes to initRecipientBox and
		// initUI, where mode 1 also enables the emoticons button.
		if (isReplyMessage) {
			initialize(savedInstanceState, 1);
		} else {
			initialize(savedInstanceState, 0);
		}

		showSoftKB();

		// Send an active event to Nimbus
		reportIsActiveUserToNimbusIfNeeded();

		// Losing editor focus closes the plus panel at once, without animation, so it does not
		// stay open over the recipient box.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					startPlusCloseWithoutAnimation();
				}
			}
		});

		// Save draft to DB on launch
		if (!isShareScreen && !isForwardMsg() && !isReplyMessage) {
			// Only a plain new message creates its draft at launch. Forwards fill theirs through
			// initDraftEditor, and shares create theirs when an attachment is inserted.
			new SmsComposer.InitDraftAsyncTask().execute();
		}
	}

	@Override
	protected void onDraftReady() {
		editText.requestFocus();
	}

	/**
	 * The order of steps matters here. External data is read before the view is inflated, so
	 * shared text is already in mText. initIntentFlags runs after the recipient box exists and
	 * before initUI. The message type it reads is saved in a local and restored after
	 * initDraftEditor.
	 */
	private void initialize(Bundle savedInstanceState, int mode) {

		compressedImageData = null;
		isExternallyCalledComposer = false;
		attachmentsCounter = 0;

		// retrieveExternalData clears the intent action when it finishes. For this reason onCreate
		// computes isShareScreen before this call, while the action is still present.
		hasExternalData = retrieveExternalData();
		initContentViewElements();
		if (savedInstanceState == null) {
			messageId = -1;
			threadId = getIntent().getLongExtra("thread_id", -1);
			fwdVoiceMessageId = -1;
			forwardMessageText = null;
			forwardBubble = null;
			forwardVoiceMail = false;
			initRecipientBox(null, mode, mText, -1L, null);
		} else {
			initSavedInstanceFlags(savedInstanceState);
			// On a restore, the recipient box is built only if it does not already exist.
			if (recipientBox == null) {
				initRecipientBox(null, mode, mText, -1L, null);
			}
		}

		initIntentFlags();
		int type = mMessageType;
		initUI(mode);

		// A voicemail forward shows a read-only bubble built from the intent extras. No editable
		// draft text is loaded.
		if (forwardVoiceMail) {
			initVoiceMailForwardView(replyMessageId, initialText, sender.toString());
		} else if (!isReplyMessage) {
			// A non-reply launch with a source id is a forward. Its content is loaded in the
			// background, and the type read from the intent is put back afterwards.
			if (replyMessageId > 0) {
				initDraftEditor();
				mMessageType = type;
			}
		}

		// check if called from an external activity
		if (hasExternalData) {
			// A single shared stream is checked up front. An unsupported format shows dialog 44,
			// whose OK button deletes the draft and finishes. Any other case goes on to
			// processExternalCall.
			Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null && !isFormatSupported(uri) && !isFinishing()) {
				showDialog(44);
			} else {
				processExternalCall();
			}
		}
	}

	private void initContentViewElements() {
		setContentView(R.layout.new_sms);
		recipientView = findViewById(R.id.top);
		initViewsOnce(R.id.sms_main);
	}

	@Override
	protected void setRecipientViewVisibilityOnBackPressed() {
		super.setRecipientViewVisibilityOnBackPressed();
		if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& recipientView.getVisibility() == View.GONE) {
			recipientView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public long saveDraftBeforePicking() {
		long msgId = -1;
		if (isNeedToSaveDraft()) {
			saveDraft(false, true); // Save message as draft before we open the
									// media picker
			msgId = messageId;
		}

		return msgId;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Show the soft keyboard when the emoticons keyboard is not shown and
		// rebuild the recipient box
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Log.i(TAG, "Runnable emoticIconState " + emoticIconState
		+ " mEmoticonsKeyboard.isShowing "
		+ (mEmoticonsKeyboard == null ? "" : mEmoticonsKeyboard
						.isShowing()));
				if (((emoticIconState != 2) && mEmoticonsKeyboard != null
				&& !mEmoticonsKeyboard.isShowing())
		|| (emoticonsKeyboardMode == 1)) {
		if (hasWindowFocus())
			showSoftKB();
				}
				recipientBox.rebuildRecipientBox();
				
			}
		}, 1000);
		

		Log.i(TAG, "onResume");

		SmsScreen.this.getMessageManager();
		updateSendButton();

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// If KK and above and the user is not the default (i.e not logged in
		// also) then open the login screen
		boolean isKitKatAndDefault;
		boolean isExternallyLoggedInAndCongatsDisplayed;
		boolean isKitKatAndAbove = ApplicationUtils.isKitKatAndAbove();
		if (isKitKatAndAbove) {
			Log.i(TAG, "KitKat and above code in SMS Screen");
			isKitKatAndDefault = ApplicationUtils
					.isAppDefaultSMSProvider(this);
			isExternallyLoggedInAndCongatsDisplayed = LoginController.INSTANCE
					.isExternalStatusLoginOk()
					&& MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
							"wasCongratulationsDisplayed",
							false);

			Log.i(TAG, "isKitKatAndDefault = " + isKitKatAndDefault
					+ " isExternallyLoggedInAndCongatsDisplayed = "
					+ isExternallyLoggedInAndCongatsDisplayed);
			if (!isKitKatAndDefault && !isExternallyLoggedInAndCongatsDisplayed) {
				Log.i(TAG,
						"KitKat - User tried to share while not default and not logged in - going to login process");
				Intent intent = PlatformUtils.getLaunchingIntent(this, false);
				startActivity(intent);
				finish();
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Dismiss the EmoticonsKeyboard
		if (mEmoticonsKeyboard != null) {
			mEmoticonsKeyboard.dismiss();
			mEmoticonsKeyboard = null;
		}
		super.onDestroy();
	}

	@Override
	public void setDirtyIfHaveRecipients() {
		if (recipientBox.hasAnyRecipients()) {
			setDirty();
		}
	}

	@Override
	protected boolean canEnableSendButton() {
		boolean canEnable = false;

		if (recipientBox == null || !recipientBox.hasAnyRecipients()
				|| isLeaving) {
			Log.d(TAG, "recipient field is returning 0");
		} else if ((forwardVoiceMail || !TextUtils.isEmpty(mText) || !TextUtils
				.isEmpty(forwardMessageText))) {
			canEnable = true;
		} else {
			Log.d(TAG, "text is empty");
		}

		return canEnable;
	}

	@Override
	protected void startGauge() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Log.i(TAG, "GreetingRecordScreen showGauge");
				View v = findViewById(536149756);
				if (v == null) {
					gaugeLayout = new LinearLayout(mContext);

					ProgressBar gauge = new ProgressBar(mContext);

					gaugeLayout.setId(536149756);
					gaugeLayout.setGravity(Gravity.CENTER);
					gauge.setId(536149757);
					gauge.setIndeterminateDrawable(getResources().getDrawable(
							R.drawable.progress_indicator_animator));

					// Get the height and the width
					int dipSize = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
									.getDisplayMetrics());

					LinearLayout.LayoutParams lpGauge = new LinearLayout.LayoutParams(dipSize, dipSize);
					gaugeLayout.addView(gauge, lpGauge);

					// Added over the existing content at full size, so the spinner covers the
					// whole composer.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					addContentView(gaugeLayout, lp);
				} else {
					gaugeLayout = (LinearLayout) v;
					gaugeLayout.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	protected void stopGauge() {
		if (gaugeLayout != null) {
			gaugeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void updateEmoticonButton() {
		setEmoticonsButton(recipientBox.getState() == 1);
	}

	@Override
	public boolean validateMessageAndRecipient() {
		boolean isValid = false;
		if (recipientBox.getRecipientsAsArray().length == 0) {
			Toast.makeText(mContext, R.string.must_select_a_contact,
					Toast.LENGTH_LONG).show();
		} else if (canSendMessageToInternationOrShortNumber(isGroupMode())) {
			if ((recipientBox.getRecipientsAsString().indexOf(",") > -1
					|| (attachmentSize > 0) || isMediaInsert)
					&& NetworkConnectivityManager.isNetworkRoaming(mContext)
					&& !NetworkConnectivityManager.getDataOnRoamingEnabled(mContext)) {
				showDialog(25);
			} else {
				isValid = true;
			}
		}
		return isValid;
	}

	/**
	 * In group mode with more than one recipient, any international number shows dialog 23 and any
	 * short number shows dialog 29. Outside group mode, a message with media to any short number
	 * shows dialog 24. Numbers are checked in array order and the first match returns early;
	 * otherwise the result is true.
	 */
	private boolean canSendMessageToInternationOrShortNumber(
			boolean isThreadGroup) {
		boolean retFromDB = false;

		String[] contactPhoneNumbers = recipientBox.getRecipientsAsArray();

		if (isThreadGroup) {
			for (String phoneNum : contactPhoneNumbers) {
				if (ValidateNumbers.getInstance().isInternationNumber(phoneNum)
						&& contactPhoneNumbers.length > 1) {
					Log.d(TAG, "Number " + phoneNum
							+ " is Internation Number");
					showDialog(23);
					return retFromDB;
				}
				// Send group to short number
				else if (ValidateNumbers.getInstance().isShortNumber(phoneNum)
						&& (contactPhoneNumbers.length > 1)) {
					Log.d(TAG, "Number " + phoneNum
							+ " is short Number at group");
					showDialog(29);
					return retFromDb;
				}
			}
		} else if ((attachmentSize > 0) || isMediaInsert) {

			for (String phoneNum : contactPhoneNumbers) {
				if (ValidateNumbers.getInstance().isShortNumber(phoneNum)) {
					// short with attachment not allowed
					Log.d(TAG, "Number " + phoneNum
							+ " is Shrot Number");
					showDialog(24);
					return retFromDB;
				}
			}
		}
		return true;
	}

	@Override
	public SpannableStringBuilder attachForwardMessage(
			SpannableStringBuilder newText) {
		Log.i(TAG, "attachForwardMessage: add the forwarded message");
		SpannableStringBuilder resultText = new CustomSpannableStringBuilder(
				forwardMessageText);

		int fwdLen = resultText.length();
		int txtLen = newText.length();

		// If user entered text, add separators, if needed
		if ((txtLen > 0) && (fwdLen > 0)) {
			int numNeededNewLinesForSeparator = 0;

			// Calc how many additional new lines we need to add
			// (if last char is not \n, add two. If only the last char is \n,
			// add one)
			if (resultText.charAt(fwdLen - 1) != Utils.NEW_LINE_CHAR) {
				numNeededNewLinesForSeparator += 2;
			} else if ((fwdLen == 1) // Only one char, so no need to check for
								// prev char
					|| (resultText.charAt(fwdLen - 2) != Utils.NEW_LINE_CHAR)) {
				numNeededNewLinesForSeparator++;
			}

			// Add the separator lines
			for (int i = 0; i < numNeededNewLinesForSeparator; i++) {
				resultText.append(Utils.NEW_LINE);
			}
		}
		// Add new text to end of fwd one
		resultText.append(newText);
		return resultText;
	}

	@Override
	protected IUMessage saveVoicemailDraft(boolean proceedToSend,
			boolean pausedForPicking, String contactPhoneNumbers,
			boolean isFinish) {
		IUMessage msg = null;

		getMessageManager();
		Attachment[] atts = MessageManager
				.getMessageAttachments(fwdVoiceMessageId);
		if ((atts != null) && (atts.length != 0)) {
			String uriString = atts[0].mediaUri.toString();
			InputStream voiceInputStream = Utils.streamFromUri(this, uriString);
			if (voiceInputStream == null) {
				Log.e(TAG,
						"saveVoicemailDraft, voice input stream is null. uri =  "
								+ uriString);
			} else {
				// Now, create the forwarded message (not for vanilla msg with
				// draft in DB)
				msg = 
						saveForwardVmDraft(contactPhoneNumbers,
								voiceInputStream, forwardMessageText, isGroupMode());

				// Close the input stream
				try {
					// This method opened the stream, so it closes it after saveForwardVmDraft has
					// copied it.
					voiceInputStream.close();
				} catch (IOException e) {
					Log.e(TAG,
							"cannot save forwarding voice attachment", e);
				}
			}

			// A null result, from a missing stream or a failed save, leaves messageId, threadId
			// and the dirty flag untouched.
			if (msg != null) {
				messageId = msg.getId();
				threadId = (msg.getThreadId());
				clearDirty();

				if (proceedToSend) {
					updateDraftAsyncForSend(threadId, messageId, mMessageType,
							getRecipientsArry(), isGroupMode(),
							mMessageType, forwardMessageText, proceedToSend);
				}

				if (!proceedToSend && !pausedForPicking) {
					notifyDraftSendResult(false);
					if (isFinish) {
						finish();
					}
				}

			}
		}
		return msg;
	}

	/**
	 * Creates a voice-note draft, adds the audio under the fixed AMR name, and adds any text as a
	 * separate text file attachment. A null or empty text is replaced by an empty builder, so
	 * toString works. A UInboxException is logged and whatever message was created so far is
	 * returned.
	 */
	public IUMessage saveForwardVmDraft(String contactPhoneNumbers,
			InputStream attachmentStream, SpannableStringBuilder text,
			boolean isGroupSend) {
		IUMessage msg = null;
		try {
			if (TextUtils.isEmpty(text)) {
				text = new SpannableStringBuilder();
			}

			msg = UInboxManager.INSTANCE.addIUMessageDraftVoiceNote(contactPhoneNumbers , text.toString(), isGroupSend);

			// add voice recording file
			long savedMessageId = msg.getId();
			UInboxManager. INSTANCE.addAttachementToDraft(savedMessageId,
					attachmentStream, VOICE_FILE_NAME, AMR_MIME_TYPE);

			// Add forwarding voice text, if not empty - in separate file
			if (!TextUtils.isEmpty(text)) {
				StringBuilder scratch = new StringBuilder();

				long attachId = UInboxManager.INSTANCE.addTextAttachment(savedMessageId,TEXT_FILE_NAME, text,
						0, text.length(), scratch);
				Log.i(TAG, "==== create forvard draft text attachment attachId="
						+ attachId);
			}

		} catch (UInboxException e) {
			Log.e(TAG, "saveDraft: ", e);
		}

		return msg;
	}

	private void initDraftEditor() {
		// A non-forward edit works on the source message id itself. A forward keeps the current
		// messageId, and the task creates a new MMS draft only when the source has attachments.
		if (!mForwardMessage) {
			messageId = replyMessageId;
		}
		new InitForwardDraftAsyncTask().execute();
	}

	/**
	 * Any null view is skipped. The main name view gets display-converted characters from
	 * replaceNameMetaswitchCharsWithViewChars, while the second name view gets the raw formatted
	 * name.
	 */
	public void setSenderName(TextView tvName, TextView tvType,
			TextView tvNameHos, TextView tvTypeHos, ContactUtils.FormattedSender fs) {

		if (fs != null) {
			if (tvName != null) {
				tvName.setText(Utils.replaceNameMetaswitchCharsWithViewChars(this, fs.toString()));
			}
			if (tvNameHos != null) {
				tvNameHos.setText(fs.toString());
			}
			if (tvType != null) {
				tvType.setText(fs.type);
			}
			if (tvTypeHos != null) {
				tvTypeHos.setText(fs.type);
			}

		}
	}

	/**
	 * Shows the forward bubble. With no transcript it shows the title followed by the sender. With
	 * a transcript it builds "sender + prefix + text" with smiley spans and stores it as
	 * forwardMessageText, which canEnableSendButton and saveVoicemailDraft read. The editor and
	 * plus button are disabled, and setDirty ensures a draft is saved.
	 */
	private void initVoiceMailForwardView(long fwdMessageId, String text,
			String senderName) {
		forwardBubble = findViewById(R.id.forwardMessageViewField);
		TextView tv = (TextView) findViewById(R.id.forwardMessageField);
		tv.setTypeface(FontUtils.getCVTypeface(3));
		forwardBubble.setVisibility(View.VISIBLE);
		forwardBubble.setFocusable(false);

		Button fwdMediaButton = (Button) findViewById(R.id.fwdMediaButton);
		fwdMediaButton.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(text)) {
			String fwdTitle = getResources().getString(
					R.string.forwardVoicemailTitle);
			SpannableStringBuilder buff = new CustomSpannableStringBuilder(
					fwdTitle + senderName);
			tv.setText(buff);
		} else {
			SpannableStringBuilder forwardMessagePrefix = new CustomSpannableStringBuilder(
					senderName
					+ getResources().getString(R.string.sms_forward_prefix));
			forwardMessageText = new CustomSpannableStringBuilder(
					SmileyParser.getInstance(this).addSmileySpans(this, text));
			forwardMessageText = forwardMessagePrefix.append(forwardMessageText);
			tv.setText(forwardMessageText);
		}
		fwdVoiceMessageId = fwdMessageId;
		setDirty();
		mPlusButton.setEnabled(false);

		editText.setHint(getResources().getString(R.string.forwardVoiceMsgHint));
		editText.setEnabled(false);

	}

	@Override
	public void onContainerRemoved() {
		super.onContainerRemoved();
		updateSendButton();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 21:
		case 34:
			String title = (id == 21) ? getString(R.string.messageSizeExceeded)
					: getString(R.string.smsTextLimitAlertTitle);
			((AlertDlg) dialog).setMessage(attachmentOrTextExceededDialogMsg);
			((AlertDlg) dialog).setTitle(title);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String title = null;
		Dialog dialog = null;
		AlertDlg dlg = null;
		switch (id) {
		case 21:
		case 34:
			title = (id == 21) ? getString(R.string.messageSizeExceeded)
					: getString(R.string.smsTextLimitAlertTitle);
			AlertDlg.Builder builder = new AlertDlg.Builder(this);
			dlg = builder.addTitle(title)
					.addBody(attachmentOrTextExceededDialogMsg)
					.addPrimaryButton(getString(R.string.ok)).build();
			dialog = dlg;
			// For an externally launched composer, the dialog is told which activity opened it.
			if (hasExternalData) {
				dlg.setCalledActivity(this);
			}
			dlg.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v,
						boolean radioButtonIsChecked) {
					Log.d(TAG, "==handleSecondary2Button clicked ");

				}

				@Override
				public void handleSecondary1Button(View v,
						boolean radioButtonIsChecked) {
					Log.d(TAG, "==handleSecondary1Button clicked ");
				}

				@Override
				public void handlePrimaryButton(View v,
						boolean radioButtonIsChecked) {
					Log.d(TAG, "==AttachmentsOrTextLimitAlert OK pressed RETURN ");

					// For a share whose attachment or text did not fit and which left the editor
					// empty, OK discards the draft and returns to the calling app.
					if (hasExternalData
							&& TextUtils.isEmpty(editText.getText())) {
						deleteMessage();
						finishOnExternalAttachmentFailure();
					}

				}
			});

			break;

		case 23:
			builder = new AlertDlg.Builder(this);
			dialog = builder
					.addTitle(getString(R.string.internationalTitle))
					.addBody(getString(R.string.internationalBody))
					.addPrimaryButton(getString(R.string.ok)).build();
			break;
		case 24:
			builder = new AlertDlg.Builder(this);
			dialog = builder.addTitle(getString(R.string.shortTitle))
					.addBody(getString(R.string.shortBody))
					.addPrimaryButton(getString(R.string.ok)).build();
			break;
		case 25:
			builder = new AlertDlg.Builder(this);
			dialog = builder
					.addTitle(getString(R.string.roamingMmsFailTitle))
					.addBody(getString(R.string.roamingMmsFailMsg))
					.addPrimaryButton(getString(R.string.roamingMmsFailBtn))
					.build();
			break;
		case 29:
			// Radio dialog for a group containing short numbers. Checked means send everything as
			// a broadcast now. Unchecked means drop the short numbers and keep composing.
			dialog = new AlertDlgWithRadioButton(this, R.string.shortTitle, 0,
					R.string.sendMessageAsBroadcast,
					R.string.removeIdentifeidShortNumber,
					R.string.ok, new AlertDlgInterface() {

						@Override
						public void handleSecondary2Button(View v,
								boolean radioButtonIsChecked) {
							// noop

						}

						@Override
						public void handleSecondary1Button(View v,
								boolean radioButtonIsChecked) {
							// noop

						}

						@Override
						public void handlePrimaryButton(View v,
								boolean radioButtonIsChecked) {
							if (radioButtonIsChecked) {
								setForceBroadcast(true);
								setRetFromDB(true);
								onDraftSent(true, false, null);
								hideSoftKB();
								// The gauge and leaving flag are used only for MMS, which blocks
								// the screen while the send is in progress.
								if (SmsScreen.this.mMessageType == IUMessage.MESSAGE_TYPE_MMS) {
									SmsScreen.this.isLeaving = true;
									startGauge();
								}
								sendMessage();

							} else {

								// Need to open parsed short numbers
								String[] contactPhoneNumbers = recipientBox
										.getRecipientsAsArray();
								String participantsLookups = recipientBox
										.getRecipientContactLookups();

								ArrayList<String> newContactPhoneNumbersArr = new ArrayList<String>();
								for (int i = 0; i < contactPhoneNumbers.length; i++) {
									if (!ValidateNumbers.getInstance()
											.isShortNumber(
													contactPhoneNumbers[i])) {
										newContactPhoneNumbersArr
												.add(ContactUtils
														.convertNumberToE164(
																contactPhoneNumbers[i],
																false));
									}
								}

								String[] newContactPhoneNumbers = newContactPhoneNumbersArr
										.toArray(new String[newContactPhoneNumbersArr
												.size()]);
								MBox.updateGroupMessageParticipantLookups(
										mContext, participantsLookups,
										newContactPhoneNumbers);
								recipientBox
										.populateRecipientBoxFromStrings(newContactPhoneNumbersArr);
								notifyRecipientListModified();
								setRetFromDB(false);
								notifyDraftSendResult(false);
							}
						}
					});
			break;
		case 44:
			builder = new AlertDlg.Builder(this);
			dlg = builder
					.addTitle(getString(R.string.unsupported_file_format))
					.addBody(
							getString(R.string.unsupported_file_format) + ".")
					.addPrimaryButton(getString(R.string.ok)).build();
			dialog = dlg;
			if (hasExternalData) {
				// As in the size dialog, the calling activity is attached only for external
				// launches. OK always deletes the draft and finishes with RESULT_OK.
				dlg.setCalledActivity(this);
			}

			dlg.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v,
						boolean checkBoxIsChecked) {
					// no imp
				}

				@Override
				public void handleSecondary1Button(View v,
						boolean checkBoxIsChecked) {
					// no imp
				}

				@Override
				public void handlePrimaryButton(View v,
						boolean checkBoxIsChecked) {
					deleteMessage();
					finishOnExternalAttachmentFailure();
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private String externAction;
	/**
	 * Shared text from an ACTION_SEND intent's EXTRA_TEXT, or from the body of an sms: link parsed
	 * by parseExternUri.
	 */
	private String externText;// data from external App
	public static final String VOICE_FILE_NAME = "VoiceMsg.amr";
	private static final String AMR_MIME_TYPE = "audio/amr";
	private static final String TEXT_FILE_NAME = "file1.txt";

	private static final String CAL_FILE_NAME = "Invite.ics";
	private static final String XVCAL_FILE_NAME = "Invite.vcs";

	
	/**
	 * Returns false when there is no intent or no action, which is the normal in-app launch. Any
	 * action returns true, and SEND-style actions are processed later from externMimeType. SENDTO
	 * builds mText from the URI's subject and body query: subject "Hi" and body "Yo" give
	 * "Subject: Hi\n\nYo". The sms_body extra is used only without a body parameter and when the
	 * URI has no content type.
	 */
	private boolean retrieveExternalData() {
		Intent intent = getIntent();
		if (intent == null) {
			return false;
		}

		externAction = intent.getAction();
		if (externAction == null) {
			return false;
		}

		externMimeType = intent.getType();
		externSendToUri = null;

		Bundle extras = intent.getExtras();
		if (externAction.equals(Intent.ACTION_SENDTO)) {
			externSendToUri = intent.getData();
			if (externSendToUri != null) {
				Log.v(TAG, "initData:" + externSendToUri.toString());
				String mimeType = getContentResolver().getType(externSendToUri);
				Log.v(TAG, "mimeType" + mimeType);
				String smsBody = null;
				if (TextUtils.isEmpty(mimeType)
						&& extras != null 
						&& extras.containsKey("sms_body")) {
					mText = extras.getString("sms_body");
					if (!TextUtils.isEmpty(mText)) {
						// handle differently
						smsBody = mText.toString();
					}
				}
				// mText is reset here, so an sms_body value survives only through the smsBody copy
				// taken above.
				mText = new CustomSpannableStringBuilder();
				List<String> params = Utils.getQueryParameters(
						externSendToUri.getQuery(), "subject");
				if (params != null && !params.isEmpty()) {
					((CustomSpannableStringBuilder) mText)
							.append("Subject: ").append(params.get(0))
							.append(Utils.NEW_LINE).append(Utils.NEW_LINE);
				}

				params = Utils.getQueryParameters(externSendToUri.getQuery(),
						"body");
				if (params != null && !params.isEmpty()) {
					((CustomSpannableStringBuilder) mText).append(params
							.get(0));
				} else if (smsBody != null) {
					((CustomSpannableStringBuilder) mText).append(smsBody);
				}
				
			}
			
		} else if (externAction.equals(Intent.ACTION_VIEW)) {
			externSendToUri = intent.getData();
			if (extras != null && extras.containsKey("sms_body")) {
				mText = extras.getString("sms_body");
			} else {
				parseExternUri(intent);
			}

		}

		// Clearing the action means a later call within this activity finds no action and returns
		// false, so the same external data is not imported twice.
		intent.setAction(null);// disconnect from external activity
		return true;
	}

	private void processExternalCall() {
		// isExternallyCalledComposer is true while the data is processed and is reset only on
		// success. vCal and vCard shares are forced to MMS, and any successful import marks the
		// draft dirty.
		if (externMimeType != null) {
			isExternallyCalledComposer = true;
			if (processMimeType(externMimeType)) {
				isExternallyCalledComposer = false;

				// For vcal or vcard (vnd.android.cursor.item///) - set the
				// message type here
				if (Utils.isVCal(externMimeType, "")
						|| Utils.isVCard(externMimeType, "")) {
					mMessageType = IUMessage.MESSAGE_TYPE_MMS;
				}
				setDirty();
			}

		}
	}

	/**
	 * Defaults to MMS. Plain text shares become SMS, with text over 2048 characters rejected: 2049
	 * characters shows the text-exceeded alert and returns false. Other types handle ACTION_SEND
	 * with one stream, ACTION_SEND_MULTIPLE, or calendar compose data. It returns false on a bad
	 * attachment or empty calendar data, and true for a SEND with no stream.
	 */
	private boolean processMimeType(String mtp) {
		boolean isLandscape = isLandscapeMode();
		boolean ret = true;

		// By default, message type is MMS
		mMessageType = IUMessage.MESSAGE_TYPE_MMS;

		if (mtp.equals("text/plain")|| mtp.equals("vnd.android-dir/mms-sms")) {
			// If type is "vnd.android-dir/mms-sms", then ACTION_SEND is invoked
			// from generic apps sharing. In this case, there is a place holder
			// for handling MMS. Now, simply add the EXTRA_TEXT (as if
			// "text/plain" received)
			boolean isEmpty = TextUtils.isEmpty(externText);
			// An sms: link parsed earlier may already have supplied externText; otherwise
			// EXTRA_TEXT is used.
			if (isEmpty) {
				externText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			}

			if (!TextUtils.isEmpty(externText)) {
				if(externText.length() >  2048){
					Log.v(TAG, "processMimeType: Message size limit reached text size = " + externText.length());
					showTextExceededAlert();
					return false;
				}
				CustomSpannableStringBuilder text = new CustomSpannableStringBuilder(
						externText);

				// Smiley spans are added before the text reaches the editor, so emoticon codes
				// show as images.
				SmileyParser.getInstance(this).updateSmileySpans(this, text, 0,
						text.length());

				if (editText != null) {
					editText.setText(text);
					editText.setSelection(text.length());
				}
				mText = text;
			}
			mMessageType = IUMessage.MESSAGE_TYPE_SMS;
		} else {
			// Derived from the MIME prefix. -1 here is resolved later from the URI in
			// getAttachmentParams.
			int insertType = getInsertType(mtp);
			if (externAction.equals(Intent.ACTION_SEND)) {
				// Note: Even if there is no insert type, still try
				// processing the data here

				Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

				if (imageUri == null) {
					return true;
				}

				AttachmentParams attapramerters = getAttachmentParams(mtp,
						isLandscape, insertType, imageUri);
				if(attapramerters == null){
					return false;
				}
				ret = checkInsert(attapramerters.imageUri,
						attapramerters.fileName, attapramerters.insertType,
						attapramerters.isLandscape);

			} else if (externAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
				ArrayList<Uri> imagesList = getIntent()
						.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				ArrayList<AttachmentParams> attparamsList = new ArrayList<AttachmentParams>();
				if (imagesList != null) {
					for (Uri imageUri : imagesList) {
						if (imageUri != null) {
							AttachmentParams attapramerters = getAttachmentParams(
									mtp, isLandscape, insertType, imageUri);
							if(attapramerters == null){
								return false;
							}
							attparamsList.add(attapramerters);
						}
					}
		
					// Parameters for every stream are gathered first. One bad stream aborts the
					// whole batch before anything is inserted.
					ret = checkInsert(attparamsList);
				}

			} else if (externAction
					.equals("android.intent.action.LAUNCH_MSG_COMPOSE")) {

				Bundle bundle = getIntent().getExtras();
				String vcalData = bundle.getString("vcalendar");
				if (!TextUtils.isEmpty(vcalData)) {

					// The calendar text is written to a local file with a fixed name and inserted
					// as a file URI. A save failure is only logged, and ret keeps its true value.
					ByteArrayInputStream bis = new ByteArrayInputStream(
							vcalData.getBytes());
					String localFileName = null;
					if (mtp.equalsIgnoreCase("text/x-vCalendar")
							|| mtp.equalsIgnoreCase("text/calendar")) {

					}
					try {
						localFileName = MBox.getInstance()
								.saveAttachmentToLocal(mContext, XVCAL_FILE_NAME,
										bis);
						Uri imageUri = Uri.fromFile(new File(localFileName));
						ret = checkInsert(imageUri, null, insertType,
								isLandscape);
					} catch (UInboxException e) {
						Log.e(TAG, "Error creating vcal file", e);

					}
				}else {
					// empty calendar data - nothing to insert
					return false;
				}

			}
		}

		return ret;
	}

	/**
	 * Returns null after showing dialog 44 when the type is unsupported, unresolvable, or its
	 * content cannot be queried. The file name is taken from the last path segment when it has a
	 * 3- or 4-letter extension; len counts the dot, so ".jpg" is 4 and ".jpeg" is 5. Otherwise
	 * DISPLAY_NAME is read through the content resolver.
	 */
	private AttachmentParams getAttachmentParams(String mtp,
			boolean isLandscape, int insertType, Uri imageUri) {

		if (insertType != InsertExtraTabs.RESULT_VCALENDAR_URI && insertType != InsertExtraTabs.RESULT_VCARD_URI
				&& TextUtils.isEmpty(mtp) && !isFormatSupported(imageUri)) {
			showDialog(44);
			return null;
		}

		if (insertType == -1) {
			insertType = InsertExtraTabs.getURIType(imageUri, this);
			if (insertType == -1) {
				showDialog(44);
				return null;
			}
		}
		Cursor cursor = null;
		String fileName = null;

		if (insertType != -1) {
			String schemeType = imageUri.getScheme();
			String suffix = imageUri.getLastPathSegment();
			int len = 0;
			// A segment without a dot makes substring throw, since lastIndexOf gives -1. The
			// exception leaves len at 0, which forces the content query; for example
			// ".../images/12" is queried.
			try {
				len = suffix.substring(suffix.lastIndexOf("."),
						suffix.length()).length();
			} catch (Exception e) {
				// do nothing.
				// len is used for knowing if the suffix is 3 or 4 which is the
				// common.
				// If we cant find the suffix, the len is 0 which would imply it
				// is not 3 or 4
				// so we will query for the file to check it it exists or not.
			}

			try {
				if ((schemeType.equals(FILE_SCHEME) || schemeType
						.equals(CONTENT_SCHEME)) && (len == 4 || len == 5)) {
					fileName = suffix;

				} else {
					cursor = getContentResolver().query(imageUri, null, null,
							null, null);
					if (cursor == null) {
						// error
						Log.w(
								TAG,
								"processMimeType - Failed to retrieve external attachment imageUri="
										+ imageUri);
						Log.w(TAG,
								"processMimeType - insertType=" + insertType);
						showDialog(44);
						return null;
					}

					// An empty cursor leaves fileName null, but parameters are still returned with
					// the resolved type.
					if (cursor.moveToFirst()) {
						int nameIndex = cursor
								.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
						fileName = cursor.getString(nameIndex);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return new AttachmentParams(imageUri, fileName, insertType,
					isLandscape);
		}

		return null;

	}

	/**
	 * Maps a MIME prefix to an insert type. For example "image/png" gives RESULT_IMAGE_URI. An
	 * empty string or an unrecognised type such as "application/pdf" gives -1, unless it is vCal
	 * or vCard.
	 */
	public int getInsertType(String mtp) {
		int insertType = -1;
		if (!TextUtils.isEmpty(mtp)) {
			if (mtp.startsWith("image")) {
				insertType = InsertExtraTabs.RESULT_IMAGE_URI;
			} else if (mtp.startsWith("video")) {
				insertType = InsertExtraTabs.RESULT_VIDEO_URI;
			} else if (mtp.startsWith("audio")) {
				insertType = InsertExtraTabs.RESULT_AUDIO_URI;
			} else if (Utils.isVCal(mtp, "")) {
				insertType = InsertExtraTabs.RESULT_VCALENDAR_URI;
			} else if (Utils.isVCard(mtp, "")) {
				insertType = InsertExtraTabs.RESULT_VCARD_URI;
			}
		}
		return insertType;
	}

	/**
	 * vCal and vCard shares are always accepted, based on the intent's type. Otherwise the URI's
	 * MIME type must map to a known file suffix.
	 */
	public boolean isFormatSupported(Uri uri) {
		boolean isSupported = false;

		if (Utils.isVCal(externMimeType, "")
				|| Utils.isVCard(externMimeType, "")) {
			return true;
		}
		String mimeTypeString = Utils.getAttachmentMimeType(uri);
		if (!TextUtils.isEmpty(mimeTypeString)) {
			String suffix = MetaSwitchSettings.convertMimeTypeTosuffix(mimeTypeString);
			if (!TextUtils.isEmpty(suffix)) {
				isSupported = true;
			}
		}
		return isSupported;

	}

	/**
	 * Strips everything except dots, ASCII letters, digits and backslashes before extracting the
	 * extension, so "a b.png" becomes "ab.png". The extension is then mapped back to a MIME type.
	 */
	public String getMimeTypeString(String pathWithFileName) {
		String mimeTypeStr = null;
		// Need to support digits in between alphabetical string
		String fileName = pathWithFileName.replaceAll("[^\\.a-zA-Z0-9\\\\]*",
				"");
		String extension = EncoreMimeTypeMap.getFileExtensionFromUrl(fileName);
		mimeTypeStr = MetaSwitchSettings.convertSuffixToMimeType(extension);
		return mimeTypeStr;
	}

	/**
	 * Handles only BROWSABLE view intents with exactly one category and an opaque sms: or smsto:
	 * URI. The contact is the part before '?', and is empty when '?' is first. The URI is
	 * rewritten to scheme plus contact; for example, "555?body=hi" yields sms:555. It also
	 * switches externMimeType to text/plain.
	 */
	private void parseExternUri(Intent extIntent) {
		if ((externSendToUri == null)
				|| TextUtils.isEmpty(externSendToUri.toString())) {
			return;
		}
		Set<String> externCategories = extIntent.getCategories();
		if ((externCategories == null)
				|| (externCategories.size() != 1)
				|| (!externCategories
						.contains(Intent.CATEGORY_BROWSABLE))) {
			// one intent has a category called "Intent.CATEGORY_BROWSABLE"
			// without it, we will not handle the ACTION_VIEW intent
			return;
		}

		String scheme = externSendToUri.getScheme();
		if (TextUtils.isEmpty(scheme) || !scheme.equals("smsto")
				&& !scheme.equals("sms") || !externSendToUri.isOpaque()) {
			return;
		}
		String content = externSendToUri.getEncodedSchemeSpecificPart();
		String contact = "";
		if (!TextUtils.isEmpty(content)) {
			int index = content.indexOf('?');
			if (index > 0) {
				contact = content.substring(0, index);
			} else if (index < 0) {
				contact = content;
			}
		}
		String query = externSendToUri.getQuery();
		if (!TextUtils.isEmpty(query) && query.contains(SMS_SCHEME_BODY)) {
			externText = query.substring(
					query.lastIndexOf(SMS_SCHEME_BODY)
							+ SMS_SCHEME_BODY.length(), query.length());
		}

		externMimeType = "text/plain";
		externSendToUri = Uri.parse(scheme + ":" + contact);
	}

	/**
	 * Does nothing unless canInsertAttachment allows the attachment. Otherwise it snapshots the
	 * editor text and asks the draft manager to create the attachment asynchronously, returning
	 * true once the request is made rather than when it completes. The callback adopts the new
	 * message id even on failure. On success it switches to MMS and refreshes the editor; on
	 * failure it shows a toast.
	 */
	private boolean checkInsert(Uri imageUri, String fileName, int insertType,
			boolean isLandsacpe) {
		boolean hasDone = false;

		if (canInsertAttachment(imageUri.toString(), insertType)) {

			// The send counts as a group send only in group mode without forced broadcast.
			boolean isGroupSend = isGroupMode() && !isForceBroadcast();

			mText = editText.getText();
			SpannableStringBuilder textMsg = new CustomSpannableStringBuilder(
					mText);
			Log.i(TAG, "setTypeMessage imageUri=" + imageUri.toString()
					+ " messageId=" + messageId);
			mDraftManager.createAttachment(this, getMessageManager(), textMsg,
					imageUri, fileName, insertType, threadId, messageId,
					getRecipientsString(), getRecipientContactLookups(),
					isGroupSend,
					new DraftManager.OnAttachmentCreatedCallback() {

						@Override
						public void onAttachmentCreated(boolean success,
								long currentMessageId,
								SpannableStringBuilder textMsg, int attNum) {
							Log.i(TAG, "onAttachmentCreated successfully="
									+ success);
							messageId = currentMessageId;
							if (success) {
								try {
									mText = textMsg;
									setEditTextField(textMsg, attNum + 1 + 1);
								} catch (Exception e) {
									Log.e(TAG, "Exception in linkPicture",
											e);
								}

								mMessageType = IUMessage.MESSAGE_TYPE_MMS;

							} else {
								Log.v(TAG, "Add Attachment general error.");
								Toast.makeText(
										SmsScreen.this,
										getString(R.string.addAttachmentError),
										Toast.LENGTH_LONG).show();
							}
						}
					});
			hasDone = true;
		}

		return hasDone;
	}

	private void finishOnExternalAttachmentFailure() {
		// Reports RESULT_OK with an empty intent, even though the attachment failed, and then
		// closes.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * True only when the index is inside the text and the character there is one of the image,
	 * audio, video, location, vCal or vCard placeholder characters. A negative index or one past
	 * the end gives false.
	 */
	private static boolean isInsertedImageSpanAt(CharSequence s, int at) {
		boolean ret = false;
		if (at >= 0 && s.length() >= at + 1) {
			char c = s.charAt(at);
			if (c == Utils.TAG_SPAN_IMAGE_CHAR
					|| c == Utils.TAG_SPAN_AUDIO_CHAR
					|| c == Utils.TAG_SPAN_VIDEO_CHAR
					|| c == Utils.TAG_SPAN_LOCATION_CHAR
					|| c == Utils.TAG_SPAN_VCAL_CHAR
					|| c == Utils.TAG_SPAN_VCARD_CHAR) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Recipients are stored split on commas, and an empty string gives an empty array; for example
	 * "A,B" gives ["A","B"]. initSavedInstanceFlags reads back the dirty flag, text and
	 * voicemail-forward flag.
	 */
	protected void saveInstanceState(Bundle outState) {
		outState.putCharSequence("sms_text", mText);

		String recipients = recipientBox.getRecipientsAsString();
		outState.putStringArray("recipients",
				TextUtils.isEmpty(recipients) ? new String[0] : recipients
						.split(","));
		outState.putBoolean("is_new_msg", true);
		outState.putBoolean("is_dirty", mIsDirty);
		outState.putInt("recipient_state", recipientBox.getState());//keeping the recipient state for screen rotate
		outState.putString("recipient_text", recipientBox.getMainRecipientListText());
		
		outState.putString("selected_contact_lookup",recipientBox.getRecipientContactLookups());

		outState.putBoolean("forward_voice_msg", forwardVoiceMail);
	}

	@Override
	protected void onPause() {
		super.onPause();
		startPlusCloseWithoutAnimation();
		hideSoftKB();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Copies three recipient-box values into outState. Any failure is logged, so the
		// superclass and composer state are still saved.
		try {
			if (recipientBox != null) {
				Bundle recipientBoxState;
				recipientBoxState = recipientBox.getInstanceState();

				boolean shouldShowPopup = recipientBoxState
						.getBoolean("isPopupVisibleKey", false);
				outState.putBoolean("isPopupVisibleKey",
						shouldShowPopup);
				int pos = recipientBoxState.getInt("spanPosKey",
						5);
				outState.putInt("spanPosKey", pos);
				ArrayList<String> numsArrayList = recipientBoxState
						.getStringArrayList("recipientNumbersKey");
				outState.putStringArrayList("recipientNumbersKey",
						numsArrayList);
			}
		} catch (Exception e) {
			Log.e(TAG, "onSaveInstanceState", e);
		}
		// The superclass saves first, then the composer's own keys are added.
		super.onSaveInstanceState(outState);
		saveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// restore the savedInstanceState for recipient box
		if (recipientBox != null) {
			recipientBox.restoreInstance(savedInstanceState);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handles rotation without recreating the activity. The recipient state and text selection are
	 * captured before super, and state is round-tripped through a fresh Bundle. The UI is rebuilt
	 * with the old recipient state as its mode, the selection is restored if the editor still has
	 * focus, and the recipient rebuild is scheduled.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int recipintBoxState = recipientBox.getState();
		int selectionStart = -1;
		int selectionEnd = -1;

		super.onConfigurationChanged(newConfig);

		Bundle bundle = new Bundle();
		if (editText != null) {
			mText = editText.getEditableText();
			selectionStart = Selection.getSelectionStart(mText);
			selectionEnd = Selection.getSelectionEnd(mText);
		}
		
		setPausedForPicking();

		saveInstanceState(bundle);

		mConfiguration = newConfig;
		// Do not show recipient view when keyboard is dispayed in
		// Landscape.
		if (isLandscapeMode() && editText.hasFocus()
				&& (mSoftKbState == SmsComposer.PlusButtonState.OPENED || mSoftKbState == SmsComposer.PlusButtonState.OPENING)) {
			recipientView.setVisibility(View.GONE);
		} else if (!isLandscapeMode()) {
			recipientView.setVisibility(View.VISIBLE);
		}

		// The gauge is stopped here and initUI restarts it while leaving, so it appears again on
		// the new layout.
		if (isLeaving) {
			stopGauge();
		}
		// Restore the state of the SMS Screen
		initSavedInstanceFlags(bundle);
		
		startPlusCloseWithoutAnimation();

		initUI(recipintBoxState);

		if (forwardVoiceMail) {
			initVoiceMailForwardView(replyMessageId, initialText, sender.toString());
		} 

		if (editText != null) {
			if (editText.isFocused()) {
				if ((selectionStart >= 0) && (selectionEnd >= 0)) {
					Selection.setSelection(editText.getEditableText(), selectionStart, selectionEnd);
				}
			}
		}
		if(recipientBox != null) {
			// Handle screen rotation with recipient box where there
			// are a large number of recipients selected
			handleRecipientBoxAtRotate();
			// Re-open popup
			recipientBox.reopenPopupIfNeed();
		}
	}

	@Override
	public boolean onBackKeyPressed() {
		// Returns true when the plus panel is open, starting its close animation, or when it is
		// still opening. Otherwise it shows the header again if it was hidden and returns false.
		boolean doLeave = true;
		if (mPlusState == SmsComposer.PlusButtonState.OPENED) {
			startPlusCloseAnimation();
			doLeave = true;
		} else if (mPlusState == SmsComposer.PlusButtonState.OPENING) {
			doLeave = true;
		} else {
			if (recipientView.getVisibility() == View.GONE) {
				recipientView.setVisibility(View.VISIBLE);
			}
			doLeave = false;
		}

		return doLeave;
	}

	@Override
	protected void onMessageCreate(long newMessageId) {

		// If old message is not 'new message', save it to delete if after it's
		// sent.
		// Old message will be deleted after the new saved.
		if ((messageId != -1) && (messageId != 1)) {
			msgIdsToDelete.add(messageId);
		}

		messageId = newMessageId;
	}

	@Override
	protected void deleteOldMessages() {
		// The list is cleared after the batch delete, so the same ids are never deleted twice.
		if ((msgIdsToDelete != null) && (msgIdsToDelete.size() > 0)) {
			deleteMessages(new Utils.ParcelableLongArray(msgIdsToDelete));
			msgIdsToDelete.clear();
		}
	}

	public void setRetFromDB(boolean b) {
		this.retFromDb = b;
	}

	/**
	 * Joins the numbers with commas and no trailing separator; ["A","B"] gives "A,B", and an empty
	 * array gives "".
	 */
	public String getRecipientsString(String[] arr) {
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < arr.length; i++) {
			String num = arr[i];
			if (i != 0) {
				buf.append(",");
			}

			buf.append(num);
		}
		return buf.toString();
	}

	@Override
	protected boolean isForwardMsg() {
		return mForwardMessage;
	}

	private void initIntentFlags() {
		// ************************************************************************************************
		// Get the 'forward message' flag, as when it's on we've got the
		// replyMessageId for the message_to_forward and not for Reply
		// ************************************************************************************************
		Intent receivedIntent = getIntent();
		replyMessageId = receivedIntent.getLongExtra("message_id", -1);

		threadId = receivedIntent.getLongExtra("thread_id", -1);

		mMessageType = receivedIntent.getIntExtra("message_type", -1);
		initialSubject = receivedIntent.getStringExtra("message_subject");
		initialText = receivedIntent.getStringExtra("message_text");

		if (!TextUtils.isEmpty(initialText)
				&& initialText.equals(mContext
						.getString(R.string.trascriptionErrorText))) {
			initialText = "";
		}

		sender = new ContactUtils.FormattedSender();
		sender.name = receivedIntent.getStringExtra("sender_name");
		sender.type = receivedIntent.getStringExtra("sender_type");

		mForwardMessage = receivedIntent.getBooleanExtra("forward_message",
				false);

		// A voicemail forward requires the forward flag plus a voice message or voice text type.
		// Any other forward goes through the regular draft editor.
		forwardVoiceMail = (mForwardMessage)
				&& ((mMessageType == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE) || (mMessageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT))// Forward Visual voice mail from thread list
				;
	}

	@Override
	public void setView() {
		super.setView();
		clearPausedForPicking();
		updateSendButton();
	}
	

	@Override
	public void editTextOnClickHandler() {
		super.editTextOnClickHandler();
		// In landscape, tapping the editor hides the recipient header so the text area has room.
		if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (recipientView.getVisibility() == View.VISIBLE) {
				recipientView.setVisibility(View.GONE);
			}
		}
		// On addition of recipient number from external app it should
		// focus on editText
		recipientBox.setState(1);
	}

	/**
	 * Rebuilds the mode-dependent controls and the emoticons keyboard, and shows the gauge again
	 * if a send is already under way.
	 */
	private void initUI(int mode) {
    	setModeOfOperation();
		setEmoticonsButton(mode == 1);
		setView();
		
		initEmoticonsKeyboard();

		if (isLeaving) {
			startGauge();
		}

	}

	private void initSavedInstanceFlags(Bundle bundle) {
		/*
		 * Get the attributes we need in any reload case
		 */
		mIsDirty = bundle.getBoolean("is_dirty");
		mText = bundle.getCharSequence("sms_text");
		// A missing "sms_text" entry becomes "", so later code always has a non-null text.
		if (mText == null) {
			mText = "";
		}

		forwardVoiceMail = bundle.getBoolean("forward_voice_msg");
	}

	@Override
	public void visibleOff(int hideToastAfterMilli) {
		super.visibleOff(hideToastAfterMilli);
		// Hides the banner after the same delay passed to the superclass.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sizeLimitAlertField.setVisibility(View.GONE);
			}
		}, hideToastAfterMilli);
	}

	@Override
	public void visibleOn(int delayMillis) {
		super.visibleOn(delayMillis);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sizeLimitAlertField.setVisibility(View.VISIBLE);
			}
		}, delayMillis);

	}

	@Override
	protected int setEmoticonsNextState(int state) {

		if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE
				|| recipientView.getVisibility() == View.GONE) {
			return 2;
		} else {
			return state;
		}

	}

	@Override
	protected void setRecipientsViewVisibilityFromConfiguration() {
		super.setRecipientsViewVisibilityFromConfiguration();
		if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& recipientView.getVisibility() == View.VISIBLE) {
			recipientView.setVisibility(View.GONE);
		}
	}

	@Override
	protected String getRecipientContactLookups() {
		return recipientBox.getRecipientContactLookups();
	}

	@Override
	protected String[] getRecipients() {
		return recipientBox.getRecipientsAsArray();
	}

	@Override
	protected String getRecipientsString() {
		return recipientBox.getRecipientsAsString();
	}

	@Override
	protected void onDraftSent(boolean wasSent, boolean isGrp, IUMessage msgSent) {
		handleDraftSentOrSaved(wasSent, isGrp);
	}

	@Override
	protected void onDraftSavedAfterBackPressed(boolean isSuccess,final IUMessage newMessage) {
		handleDraftSentOrSaved(false, isGroupMode());
	}

	/**
	 * A sent new message that is not a forward or share and has one recipient or a group opens its
	 * thread, when the thread id is known. Other sent messages return the recipient count, ids and
	 * group flag to the caller. A message that was not sent does nothing.
	 */
	private void handleDraftSentOrSaved(boolean wasSent, boolean isGrp) {
		int recipientsCount = getRecipients().length;
		if (isNewMessage() && !isForwardMsg()
				&& (isGrp || recipientsCount == 1) && wasSent
				&& !isShareScreen) {
			if (threadId > 0) {
				openThread(threadId);
			}
		} else if ((threadId != 1) && wasSent) {
			Intent intent = new Intent();

			// SEND TO THE PARENT ACTIVITY THAT A MESSAGE WAS SENT
			recipientsCount = getRecipients().length;
			intent.putExtra("recipients_count", recipientsCount);
			intent.putExtra("message_id", messageId);
			intent.putExtra("thread_id", threadId);
			intent.putExtra("message_was_sent", wasSent);
			intent.putExtra("isGroupMode", isGrp);

			setResult(RESULT_OK, intent);

		}
	}

	@Override
	protected void finishActivityAfterDraftSentIfNeeded() {
		finish();
	}

	@Override
	protected void setResultIfNeeded() {
		Intent intent = new Intent();
		intent.putExtra("message_id", messageId);
		intent.putExtra("thread_id", threadId);
			intent.putExtra("filter_type", 1);
		setResult(RESULT_OK, intent);
	}

	@Override
	protected void setSentIfNeeded() {
		isSent = true;
	}

	@Override
	protected void setIsLeavingIfNeedded() {
		this.isLeaving = true;
	}

	@Override
	protected void onBackFromSADScreen(int requestCode, Intent data) {
		if (hasExternalData && requestCode == RESULT_CANCELED) {
			finish();
		} else {
			super.onBackFromSADScreen(requestCode, data);
		}

	}

	@Override
	protected void hideCustomKbEditTextOnTouch() {
		hideCustomKeyboard();
	}

	@Override
	protected void hideCustomKeyboardIfNeeded() {
		hideCustomKeyboard();
	}

	@Override
	protected void setRecipientViewVisibility(int visibility) {
		// Only touches the view when the visibility actually changes.
		if (visibility != recipientView.getVisibility()) {
			recipientView.setVisibility(visibility);
		}
	}

	/**
	 * Carries one attachment's URI, name, type and orientation from getAttachmentParams to
	 * checkInsert, so a multi-share can validate every stream before any insert.
	 */
	public static class AttachmentParams {
		public Uri imageUri;
		public String fileName;
		public int insertType;
		public boolean isLandscape;

		public AttachmentParams(Uri imageUri, String fileName, int insertType,
				boolean isLandsacpe) {
			this.imageUri = imageUri;
			this.fileName = fileName;
			this.insertType = insertType;
			this.isLandscape = isLandsacpe;
		}
	}

	/**
	 * Builds the forward draft off the UI thread. It starts with an optional subject line, then
	 * either copies every rich attachment into a new MMS draft and renders them as spans, or uses
	 * the source text with smiley spans. The result is cut to editorTextSizeLimit. onPostExecute
	 * puts it in the editor on the UI thread.
	 */
	public class InitForwardDraftAsyncTask extends
			AsyncTask<Void, Void, SpannableStringBuilder> {

		@Override
		protected SpannableStringBuilder doInBackground(Void... arg0) {
			CustomSpannableStringBuilder retVal = new CustomSpannableStringBuilder();

			// Set the subject of the message as first line
			if (!TextUtils.isEmpty(initialSubject)) {
				retVal.append("Subject: ").append(initialSubject)
						.append(Utils.NEW_LINE).append(Utils.NEW_LINE);
			}

			RichAttachment[] atts = MessageManager
					.getMessageRichAttachments(replyMessageId);
			if ((atts != null) && (atts.length != 0)) {

				try {
					// Creates an empty MMS draft in the current thread; its id receives the copied
					// attachments. If creation fails, the copies go to the previous messageId.
					IUMessage message = UInboxManager.INSTANCE.addIUMessageDraft("" , false , IUMessage.MESSAGE_TYPE_MMS, false , threadId, "") ; 
					SmsScreen.this.messageId = message.getId();
				} catch (Exception e) {
					Log.e(TAG, "Error creating forward mms attachment: "
							+ e.getMessage(), e);

				}

				// Each attachment is copied on its own. A failure is logged and the loop goes on
				// with the next one.
				for (RichAttachment nextAttach : atts) {
					try {
						InputStream input = Utils.streamFromUri(
								SmsScreen.this.mContext, nextAttach.mediaUri);
						StringBuilder mutableMimeType = new StringBuilder(
								nextAttach.mimeType);
						String localUri = MBox
								.getInstance()
								.generateLocalAttachmentFileName(mContext,
										input, SmsScreen.this.messageId, "",
										mutableMimeType);
						long attachmentId = MBox.getInstance()
								.findOrCreateAttachment(-1,
										SmsScreen.this.messageId, -1, localUri,
										mutableMimeType.toString(), 901,
										nextAttach.fileName);

						// The attachment now points at the local copy and its new id, so
						// parseAttachments renders it from the new draft.
						nextAttach.mediaUri = localUri;
						nextAttach.id = (int) attachmentId;

					} catch (Exception e) {
						Log.e(TAG, "Error creating forward mms attachment: "
								+ e.getMessage(), e);
					}
				}

				retVal.append(Utils.parseAttachments(mContext,
						getMessageManager(), replyMessageId, atts, false,
						false, null));

				// Truncation cuts from limit - 1, leaving limit - 1 characters. With a limit of
				// 1000 and length 1200, 999 remain. If the last one is a placeholder, a newline
				// brings the length to 1000.
				int len = retVal.length();
				if (len > editorTextSizeLimit) {
					retVal.delete(editorTextSizeLimit - 1, len);
					len = retVal.length();
				}

				if ((len < editorTextSizeLimit)
						&& isInsertedImageSpanAt(retVal, (len - 1))) {
					// Never let an image to be the last char in the editor. It
					// makes the cursor disappear, and the user think
					// (wrongly...) that the bottom of the last image is the
					// text area. To solve the above, simply add a new line at
					// the end.
					retVal.append(Utils.NEW_LINE);
					len++;
				}
			} else if (initialText != null) {// if no attachments:a user can
				// 'SMS Forward' even if no attachments.
				retVal.append(new CustomSpannableStringBuilder(SmileyParser
						.getInstance(mContext).addSmileySpans(mContext,
								initialText)));
				int len = retVal.length();
				// The text-only branch truncates the same way but adds no trailing newline.
				if (len > editorTextSizeLimit) {
					retVal.delete(editorTextSizeLimit - 1, len);

				}
			} else {
				// a message with no content or attachments
				retVal.clear();
			}
			return retVal;

		}

		@Override
		protected void onPostExecute(SpannableStringBuilder draftSpannableString) {
			if (editText != null && mText != null) {
				editTextTextWatcher.shouldSayDeleted = false;
				setEditTextField(draftSpannableString, draftSpannableString.length());
				editText.setTextKeepState(mText);
				// The total attachment size is recomputed from the spans now in the editor text.
				// The cast requires mText to be a CustomSpannableStringBuilder at this point.
				totalSize = getSizeAttachmentsFromSpannableString((CustomSpannableStringBuilder) SmsScreen.this.mText);

			}

			// Do not request focus for the editText for a forward message
			if (!isForwardMsg() && editText != null) {
				editText.requestFocus();
			}

		}
	}
}
