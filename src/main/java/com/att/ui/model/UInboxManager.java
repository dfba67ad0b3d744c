/*
 * Singleton facade that turns UI requests about messages, drafts and attachments into work on the
 * message store and the sync service. Most state-changing calls build an explicit Intent for
 * SyncManager, put an action name under the "synmanager-action" extra plus the ids it needs, and
 * start it as a service, so the work runs asynchronously. Draft creation, update, thread lookup
 * and attachment storage go straight to the MBox singleton instead. A typical draft passes through
 * addIUMessageDraft or updateIUDraft, gets text or media attachments added, and is then handed on
 * by sendDraft, resend or retrieve, which return one of the int status codes declared here.
 */
package com.att.ui.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.media.FramedImageSpan;
import com.att.ui.media.InsertAudioSpan;
import com.att.ui.media.InsertVCalSpan;
import com.att.ui.media.InsertVCardSpan;
import com.att.ui.media.InsertVideoSpan;
import com.att.ui.media.MediaSpan;
import com.att.ui.screen.InsertExtraTabs;
import com.att.ui.utils.MutableInteger;
import com.att.ui.utils.TextUtilities;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UMessageLocation;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.syncmanager.EventsHelper;
import com.att.uinbox.syncmanager.SyncManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Facade used by the UI and other parts of the application to connect to the
 * UInbox model. The single instance is accessible through INSTANCE.
 */
public enum UInboxManager {
	/**
	 * The only enum constant, so the JVM creates exactly one manager and every caller shares it
	 * through UInboxManager.INSTANCE.
	 */
	INSTANCE;

	private static final String TAG = "UInboxManager";

	/**
	 * Action strings shared with other components; in this class only INTENT_ACTION_REFRESH is
	 * used, as the action of most of the SyncManager intents it builds.
	 */
	public static final String INTENT_ALU_PASSWORD_CHANGE_REQUIRED = "com.att.action.ALU_PASSWORD_CHANGE_REQUIRED";
	public static final String INTENT_ALU_SETUP_STATE_UPDATED = "com.att.action.ALU_SETUP_STATE_UPDATED";
	public static final String INTENT_ERROR = "com.att.action.ERROR";
	public static final String INTENT_PROGRESS = "com.att.action.PROGRESS";
	public static final String INTENT_UINBOX_UPDATED = "com.att.action.UINBOX_UPDATED";
	public static final String INTENT_GAUGE_UPDATED = "com.att.action.GAUGE_UPDATED";
	public static final String INTENT_NEW_MESSAGE_RECEIVED = "com.att.action.NEW_MESSAGE_RECEIVED";
	public static final String INTENT_NEW_MESSAGE_RECEIVED_WHILE_NOT_LOGGED_IN = "com.att.action.NEW_MESSAGE_RECEIVED_WHILE_NOT_LOGGED_IN";
	public static final String INTENT_MESSAGE_SENT = "com.att.action.MESSAGE_SENT";
	public static final String INTENT_MESSAGE_SENT_ERROR = "com.att.action.MESSAGE_SENT_ERROR";
	public static final String INTENT_MESSAGE_DELIVERED = "com.att.action.MESSAGE_DELIVERED";
	public static final String INTENT_THREADS_MERGED = "com.att.action.THREADS_MERGED";
	public static final String INTENT_FIRST_ALU_SYNC_COMPLETED = "com.att.action.ALU_SYNC_COMPLETED";
	public static final String INTENT_CONNECTIVITY_PROFILE_UPDATED = "com.att.action.CONNECTIVITY_PROFILE_UPDATED";
	public static final String INTENT_INIT_UPLOAD_BAR = "com.att.action.UPLOAD_BAR";

	public static final String INTENT_ACTION_LOGIN_NOTIFICATION = "com.att.action.LOGIN_NOTIFICATION";
	public static final String INTENT_ACTION_HANDLE_NOTIFICATION = "com.att.action.HANDLE_NOTIFICATION";

	public static final String INTENT_SYNC_ERROR = "com.att.action.SYNC_ERROR";

	// REUSE OF CONSTANTS
	public static final String CONNECTIVITY_PROFILE_EXTRA_WIFI = "wifi";
	public static final String CONNECTIVITY_PROFILE_EXTRA_DATA = "data";

	// UI RELATED INTENTS
	public static final String INTENT_SEARCH_BUSINESS_FINISHED = "com.att.action.SEARCH_BUSINESS_FINISHED";
	public static final String INTENT_GET_BUSINESS_LOCATION_FINISHED = "com.att.action.GET_BUSINESS_LOCATION_FINISHED";

	public static final String INTENT_GET_LOCATION_BY_ADDRESS_FINISHED = "com.att.action.GET_LOCATION_BY_ADDRESS_FINISHED";
	public static final String INTENT_GET_MY_LOCATION_FINISHED = "com.att.action.GET_MY_LOCATION_FINISHED";
	public static final String INTENT_SEARCH_BUSINESS_SHOW_ALTRNATIVE_LOCATIONS = "com.att.action.SEARCH_BUSINESS_SHOW_ALTRNATIVE_LOCATIONS";

	public static final String EXTRA_BUSINESS_LIST = "businessList";
	public static final String EXTRA_LOCATION_ADDRESS = "locationAddress";
	public static final String EXTRA_ALTERNATE_LOCATION_LIST = "alternateLocationList";

	public static final String EXTRA_BUSINESS_SEARCH_TERM = "businnesSearchTerm";
	public static final String EXTRA_BUSINESS_ITEM = "businessItem";
	public static final String EXTRA_LOCATION_IMAGE_PATH = "locationImage";

	public static final String DISABLE_LOCATION_INSERT_INTENT = "disableLocation";
	public static final String DISABLE_MEDIA_INSERT_INTENT = "disableMedia";

	public static final String SEARCH_BUISSNESS_TYPE = "searchType";
	// END UI RELATED INTENTS
	
	public static final String INTENT_DB_UPGRADE = "com.att.action.DB_UPGRADE";

	// START ACTIONS FROM INTENT FROM LOCAL SERVICES
	public static final String INTENT_ACTION_REFRESH = "com.att.action.REFRESH";
	public static final String INTENT_SIM_STATUS_UPDATED = "com.att.action.SIM_STATUS_UPDATED";
	public static final String INTENT_ACTION_SYNC_WITH_NATIVE = "com.att.action.SYNC_WITH_NATIVE";
	public static final String INTENT_DELETE_COMPLETED = "com.att.action.DELETE_COMPLETED";

	// VISUAL VOICEMAIL RELATED INTENTS
	public static final String VVM_INTENT_EXTRA_ACTION = "vvm_intent_extra_action";
	public static final String INTENT_BARBER_SHOP = "com.att.action.BARBER_SHOP";

	// VVM INTENT EXTRA ACTION KEYS
	public static final String NEW_INCOMING_MESSAGES = "NEW_INCOMING_MESSAGES";

	public static final String INTENT_ACTION_LIMIT_MAILBOX_FULL = "com.att.action.LIMIT_MAILBOX_FULL_NOTIFICATION";
	public static final String INTENT_CLEAR_MAILBOX_FULL_NOTIFICATION = "com.att.action.INTENT_CLEAR_MAILBOX_FULL_NOTIFICATION";

	/**
	 * Status value and extra key pairs for intents; none of them is read or written by the methods
	 * below.
	 */
	public static final int STATUS_CODE_SUCCESS = 0;
	public static final int STATUS_CODE_ERROR = -1;
	public static final String EXTRA_STATUS_CODE = "statusCode";
	public static final String EXTRA_IS_INITIAL_SYNC = "isintialsync";

	public static final String NOTIFICATION_ACTION = "notification_intent_extra_action";

	public static final String INTENT_CLEAR_NOTIFICATION = "com.att.action.CLEAR_NOTIFICATION";

	/**
	 * Return codes of sendDraft, resend and retrieve; the two pairs take the distinct values 0 to
	 * 3, so a caller can tell a send result from a retrieve result.
	 */
	public static final int DRAFT_SEND_SUCCESFULLY = 0;
	public static final int DRAFT_SEND_FAILED_DUE_TO_ROAMING = 1;
	public static final int RETRIVE_MSG_SUCCESFULLY = 2;
	public static final int RETRIVE_MSG_FAILED = 3;

	public static final String INTENT_EXTRA_LOGIN_NOTIF_TITLE_TEXT_RES_ID = "loginNotificationTitleTextResId";
	public static final String INTENT_EXTRA_LOGIN_NOTIF_ICON_RES_ID = "loginNotificationIconResId";
	public static final String INTENT_EXTRA_LOGIN_NOTIF_TICKER_TEXT_RES_ID = "loginNotificationTickerTextResId";

	public static final String SYNC_ERROR_SERVER_FAILED = "Can't Connect to Server";
	public static final String MBOX_MESSAGE_DOSNT_EXIST = "Message ID is not in Database";
	public static final String MERGED_THREADS = "mergedthreads";
	public static final String MERGING_THREAD = "mergingthread";

	public void markAsFavourite(long messageId, boolean turnOn)
			throws UInboxException {
		// Only queues the change: SyncManager receives SET_MESSAGE_FAVORITE_STATE with the flag
		// wrapped in SyncManager.ExtraBooleanValues rather than as a plain boolean.
		Intent i = new Intent(INTENT_ACTION_REFRESH, null,
				EncoreApplication.getContext(), SyncManager.class);
		i.putExtra("synmanager-action", "SET_MESSAGE_FAVORITE_STATE");
		i.putExtra("messageId", messageId);
		i.putExtra("isFavorite", (turnOn) ? SyncManager.ExtraBooleanValues.TRUE : SyncManager.ExtraBooleanValues.FALSE);

		EncoreApplication.getContext().startService(i);
	}

	public void deleteUnusedAttachments(long messageId) {
		// Unlike the other service intents here, this one carries no action string; the cleanup
		// itself runs later inside SyncManager.
		Intent i = new Intent(EncoreApplication.getInstance()
				.getApplicationContext(), SyncManager.class);
		i.putExtra("synmanager-action", "DELETE_UNUSED_ATTACHMENTS");
		i.putExtra("messageId", messageId);
		Log.v(TAG, "deleteUnusedAttachments(): Sending MARK_MESSAGES_AS_DELETED to SyncManager ");
		EncoreApplication.getContext().startService(i);
	}

	/**
	 * 
	 * @param destinationAddress
	 * @param isGroup
	 * @param msgType
	 * @param proceedToSend
	 *            Send directly from thread or save as draft.
	 * @param threadId
	 * @param numberLookupPairs
	 * @return
	 * @throws UInboxException
	 */
	public IUMessage addIUMessageDraft(String destinationAddress,
			boolean isGroup, int msgType, boolean proceedToSend, long threadId,
			String numberLookupPairs) throws UInboxException {

		// Creates a new draft in MBox and returns the stored copy; with proceedToSend the draft is
		// also marked for sending and attached to a real conversation thread. Thread 1 acts as the
		// draft thread, which is why ids 0 and 1 get special handling below.
		Log.i(TAG, "addIUMessageDraft threadId=" + threadId
				+ " destinationAddress=" + destinationAddress + " isGroup="
				+ isGroup + " messageType=" + msgType + " proceedToSend="
				+ proceedToSend + " participantsLookups="
				+ numberLookupPairs);

		// Any negative type falls back to SMS, so a caller can pass -1 for "unspecified".
		if (msgType < 0) {
			msgType = IUMessage.MESSAGE_TYPE_SMS;
		}

		MBox mbox = MBox.getInstance();

		IUMessage m = IUMessage.newDraft(destinationAddress, isGroup, msgType,
				numberLookupPairs);

		if (proceedToSend) {
			// read, send in progress
			m.setMessageStatus(IUMessage.Status.READ);
			m.setSubType(IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS);
			// For ids 1 and below a real thread is resolved, e.g. threadId 1 bumps the modified
			// time passed for id 1 and then replaces threadId with the found or created thread.
			if (threadId <= 1) {
				if (threadId == 1) {
					mbox.updateMessageModified(1L,
							System.currentTimeMillis());
				}
				threadId = mbox.findOrCreateThreadForMessage(m, proceedToSend);
				m.setThreadId(threadId);
			}
			Log.i(TAG,
					"draftIUMessage set type MESSAGE_SUBTYPE_SEND_IN_PROGRESS");
		}

		// Because threadId cannot be both at most 0 and at least 1, this holds only for threadId
		// at most 0 with an empty destination. For example, -1 and "" file the draft under thread
		// 1, while -1 and a number pass -1 on to createMessage.
		if (threadId <= 0
				&& (threadId >= 1 || TextUtils.isEmpty(destinationAddress))) {
			m = mbox.createMessage(m, true, proceedToSend,
					1L); // draft thread
		} else {
			m = mbox.createMessage(m, true, proceedToSend, threadId);
		}

		// On a plain save, other inline drafts of the same thread are removed, with the new
		// message's id passed as the second argument.
		if (!proceedToSend) { // saving as draft
			mbox.getMessagesDB().deleteInlineDraftByThreadId(
					m.getThreadId(), m.getId());
		}

		// Uses the local threadId, which may have been replaced above, so a -1 that was never
		// replaced skips the flag refresh, but 0 does not.
		if (threadId != -1) {
			MBox.getInstance().getThreadsDB()
					.updateIsDraftExistForThread(threadId);
		}

		return m;
	}

	/**
	 * Inserts an attachment marker into the compose text. It picks a MediaSpan subclass and a
	 * one-character tag by result code, writes tag plus newline at spanStart and binds the span to
	 * that tag. spanStart is mutable so the caller sees the moved position.
	 */
	public void linkPicture(Activity mainActivity, MessageManager mManager,
			SpannableStringBuilder ssb, MutableInteger spanStart,
			long attachmentId, Uri imageUri, int messageType,
			String originalFileName) {

		if (imageUri != null) {
			Log.v(TAG, "linkPicture imageUri=" + imageUri.toString()
					+ " type=" + messageType + " fileName=" + originalFileName);

			// If messageType matches none of the cases, as stays null and tag stays a single
			// space.
			MediaSpan as = null;
			CharSequence tag = " ";
			switch (messageType) {
			case InsertExtraTabs.RESULT_IMAGE_URI:
			case InsertExtraTabs.RESULT_MY_LOCATION:
			case InsertExtraTabs.RESULT_BUSINESS_LOCATION:
			case InsertExtraTabs.RESULT_SENT_LOCATION:
			case InsertExtraTabs.RESULT_ADDRESS_LOCATION:

				as = new FramedImageSpan(mainActivity, attachmentId, imageUri,
						originalFileName);
				// The accessibility description is looked up in Utils.attachmentsToRes by the same
				// key used as the visible tag.
				as.setContentDescription(Utils.attachmentsToRes
						.get(Utils.TAG_SPAN_IMAGE));
				tag = Utils.TAG_SPAN_IMAGE;
				break;
			case InsertExtraTabs.RESULT_AUDIO_URI:
				as = new InsertAudioSpan(mainActivity, attachmentId, imageUri,
						TextUtilities.fileNameTruncate(originalFileName),
						originalFileName);
				as.setContentDescription(Utils.attachmentsToRes
						.get(Utils.TAG_SPAN_AUDIO));
				tag = Utils.TAG_SPAN_AUDIO;
				break;
			case InsertExtraTabs.RESULT_VIDEO_URI:
				as = new InsertVideoSpan(mainActivity, attachmentId, imageUri,
						null, originalFileName);
				as.setContentDescription(Utils.attachmentsToRes
						.get(Utils.TAG_SPAN_VIDEO));
				tag = Utils.TAG_SPAN_VIDEO;
				break;
			case InsertExtraTabs.RESULT_VCALENDAR_URI:
				as = new InsertVCalSpan(mainActivity, attachmentId,
						mManager, imageUri, originalFileName);
				as.setContentDescription(Utils.attachmentsToRes
						.get(Utils.TAG_SPAN_VCAL));
				tag = Utils.TAG_SPAN_VCAL;
				break;
			case InsertExtraTabs.RESULT_VCARD_URI:
				as = new InsertVCardSpan(mainActivity, attachmentId,
						mManager, imageUri, originalFileName);
				as.setContentDescription(Utils.attachmentsToRes
						.get(Utils.TAG_SPAN_VCARD));
				
				tag = Utils.TAG_SPAN_VCARD;
				break;
			}

			// If the inserted location is in the middle of string add a break
			if (spanStart.value > 0
					&& ssb.charAt(spanStart.value - 1) != Utils.NEW_LINE_CHAR) {
				ssb.insert(spanStart.value++, Utils.NEW_LINE);
			}

			ssb.insert(spanStart.value, tag);
			// span stop is the last char!

			ssb.insert(spanStart.value + 1, Utils.NEW_LINE);

			ssb.setSpan(as, spanStart.value, spanStart.value + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}
	}

	public void addSentLocation(String locationName,
			String description, String filename, long senttimestamp) {
		// Plain pass-through to MBox; nothing is queued for SyncManager.
		MBox.getInstance().addSentLocation(locationName, description,
				filename, senttimestamp);
	}

	/**
	 * Another hook for Voice note
	 * @param destinationAddress
	 * @param text
	 * @param replyToAll
	 * @return
	 * @throws UInboxException
	 */
	public IUMessage addIUMessageDraftVoiceNote(String destinationAddress,
			String text, boolean replyToAll) throws UInboxException {

		// Convenience overload: it saves without sending, with threadId -1 (so thread 0 is used)
		// and no lookup pairs.
		return addIUMessageDraftVoiceNote(destinationAddress, text, replyToAll,
				false, -1, null);
	}

	/**
	 * 
	 * @param destinationAddress
	 * @param text
	 * @param replyToAll
	 * @param proceedToSend
	 * @param threadId
	 *            is required only in case of send
	 * @param numberLookupPairs
	 * @return
	 * @throws UInboxException
	 * 
	 */
	public IUMessage addIUMessageDraftVoiceNote(String destinationAddress,
			String text, boolean replyToAll, boolean proceedToSend,
			long threadId, String numberLookupPairs) throws UInboxException {
		String newText = "";
		// Null and empty text both become "", so setText never receives null.
		if (text == null || text.equals("")) {
			newText = "";
		} else {
			newText = text;
		}
		IUMessage m = IUMessage.newDraft(destinationAddress, replyToAll,
				IUMessage.MESSAGE_TYPE_VOICE_TEXT, numberLookupPairs);
		m.setText(newText);
		m.setParticipantsNumberLookupsPair(numberLookupPairs);
		// Only positive ids are kept; anything else is stored with thread 0, not the draft thread
		// 1 used by addIUMessageDraft.
		if (threadId > 0) {
			return MBox.getInstance().createMessage(m, true,
					proceedToSend, threadId);
		} else {
			return MBox.getInstance().createMessage(m, true,
					proceedToSend, 0L);
		}
	}

	public long addTextAttachment(long draftMsgId, String sOriginalFileName,
			SpannableStringBuilder ssb, int spanStart, int spanStop,
			StringBuilder builder) {
		Log.i(
				TAG,
				"==== addTextAttachment msgId=" + draftMsgId
						+ " fileName=" + sOriginalFileName);
		
		// The text between the two span positions becomes one "text/plain" attachment of the
		// draft; the method returns its id, or -1 when nothing is stored or storing fails.
		CharSequence  spannableString        = ssb.subSequence(spanStart, spanStop);
		
		String strAll = Utils.TAG_AUDIO.toString()
				+ Utils.TAG_IMAGE.toString() + Utils.TAG_LOCATION.toString()
				+ Utils.TAG_VIDEO.toString();
		long id = -1;
		// Skips segments made only of media tags: after trimming and removing newlines, the test
		// asks whether the segment is a substring of the four tags joined together. An empty
		// segment is contained in any string, so blank input also returns -1.
		if (!strAll.contains(spannableString.toString().trim().replace("\n", ""))) {
			// When given, builder collects the plain text of successive segments, separated by
			// single spaces.
			if (builder != null) {
				if (builder.length() > 0)
					builder.append(" ");
				builder.append(deleteAllMediaTags(spannableString.toString()));
			}
			// Bytes come from String.getBytes() with the platform default charset. The location
			// tag is not stripped here, only audio, image and video.
			InputStream is = new  ByteArrayInputStream(deleteAllMediaTags(spannableString.toString()).toString().getBytes());
			
			try {
				id = INSTANCE.addAttachementToDraft(
						draftMsgId, is,
						sOriginalFileName, "text/plain");

			} catch (UInboxException e) {
				// A storage failure is only logged, so the caller sees -1 as if nothing was there.
				Log.e(TAG, "addTextAttachment", e);
			}
		}
		return id;
	}

	private String deleteAllMediaTags(String text) {
		// String.replace removes every occurrence of each tag, not just the first.
		text = text.replace(Utils.TAG_AUDIO.toString(), "");
		text = text.replace(Utils.TAG_IMAGE.toString(), "");
		text = text.replace(Utils.TAG_VIDEO.toString(), "");
		return text;
	}

	public long addAttachementToDraft(long messageId, InputStream attachment,
			String originalFileName, String mimeType) throws UInboxException {

		// Stores the stream as a new attachment of messageId, with the fixed arguments -1L and 901
		// supplied on every call.
		return MBox.getInstance().createAttachment(attachment, messageId,
				-1L,
				mimeType, 901,
				originalFileName);

	}

	public long addAttachementToDraft(long messageId, String filename,
			String mimeType, String mediaUri) throws UInboxException {

		// Same fixed arguments as the stream overload, but the content is referenced by filename
		// and mediaUri instead of being read from a stream.
		return MBox.getInstance().createAttachment(messageId,
				-1L,
				mimeType, 901, filename, mediaUri);

	}

	public int sendForwardedVMDraft(IUMessage m, boolean groupMode)
			throws UInboxException {
		// Subject and read status are written to MBox before sendDraft starts the service, so
		// SyncManager finds them already stored.
		String forwardedSubject = "FW: Voicemail";
		m.setSubject(forwardedSubject);
		MBox.getInstance().updateMessageSubject(m.getId(), forwardedSubject);
		MBox.getInstance().updateMessageStatus(m.getId(),
				IUMessage.Status.READ);
		return sendDraft(m, groupMode);
	}

	public int sendDraft(long messageId, boolean groupMode) throws UInboxException {
		// Refreshes the thread's draft flag before the send is queued; a missing message skips
		// this and makes the private sendDraft throw.
		IUMessage msg = MBox.getInstance().getMessageByMessageId(messageId);
		if (msg != null) {
			MBox.getInstance().getThreadsDB()
					.updateIsDraftExistForThread(msg.getThreadId());
		}
		return sendDraft(msg, groupMode);
	}

	/**
	 * Either rejects an MMS up front or queues SEND_DRAFT. DRAFT_SEND_SUCCESFULLY means only that
	 * the request reached SyncManager, not that the message was delivered.
	 */
	private int sendDraft(IUMessage msg, boolean groupMode) throws UInboxException {
		int status = RETRIVE_MSG_SUCCESFULLY;
		if(msg != null){

		 Log.i(TAG, "Starting sendDraft for message ID : "
				+ msg.getId());
		
		EventsHelper.reportSendStart(EncoreApplication.getContext(), msg.getId(), "Message");
		
		// MMS to one recipient, or MMS in group mode, needs a mobile data connection; without it
		// an error event is reported and no service is started.
		if (msg.getMessageType() == IUMessage.MESSAGE_TYPE_MMS 
				&& (!msg.isMultiRecipients() || groupMode)
				&& !NetworkConnectivityManager.isMobileConnectionAvailable()) {
			
			EventsHelper.reportSendError(EncoreApplication.getContext(), msg.getId(), "MMS", "Send MMS Failed (Macro is off)");
			status = DRAFT_SEND_FAILED_DUE_TO_ROAMING;
		} else {
			Intent i = new Intent(INTENT_ACTION_REFRESH, null,
					EncoreApplication.getContext(), SyncManager.class);
			i.putExtra("synmanager-action", "SEND_DRAFT");
			i.putExtra("messageId", msg.getId());
			i.putExtra("groupMode", groupMode);

			EncoreApplication.getContext().startService(i);

			Log.i(TAG, "sendDraft for message ID :" + msg.getId()
					+ " ended. SEND_DRAFT event sent to the SYNC MANAGER");
			status = DRAFT_SEND_SUCCESFULLY;
		}
		} else { // msg is null
			throw new UInboxException("sendDraft. msg is NULL");
		}
		return status;

	}
	
	public int resend(IUMessage msg) throws UInboxException {
		// Defaults to failure; it is switched to success only once RESEND has been queued.
		int status = DRAFT_SEND_FAILED_DUE_TO_ROAMING;
		// msg must be non-null, since its id is read before canSendMessage gets its own null
		// check.
		long messageId = msg.getId();

		Log.i(TAG, "Starting resend for message ID : " + messageId);

		// Blocked only when all three conditions fail: the message cannot be sent, the device is
		// roaming and data roaming is off. If any one holds, the resend is queued.
		if (canSendMessage(msg)
				|| !NetworkConnectivityManager
						.isNetworkRoaming(EncoreApplication.getContext())
				|| NetworkConnectivityManager
						.getDataOnRoamingEnabled(EncoreApplication.getContext())) {

			Intent i = new Intent(INTENT_ACTION_REFRESH, null,
					EncoreApplication.getContext(), SyncManager.class);
			i.putExtra("synmanager-action", "RESEND");
			i.putExtra("messageId", messageId);
			EncoreApplication.getContext().startService(i);
			status = DRAFT_SEND_SUCCESFULLY;

		} else {
			EventsHelper.reportSendError(EncoreApplication.getContext(), 
					messageId, "SMS", "Send MMS Failed due to roaming", UInboxManager.DRAFT_SEND_FAILED_DUE_TO_ROAMING);
		}
		return status;
	}

	public boolean canSendMessage(IUMessage msg) {
		boolean canSend = false;
		if (msg != null) {
			long messageId = msg.getId();
			// Voice message, voice text and voice broadcast types need Wi-Fi or mobile data.
			if (msg.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE
					|| msg.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_TEXT
					|| msg.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_BROADCAST) {
				if (NetworkConnectivityManager.isWiFiConnected()
						|| NetworkConnectivityManager.isMobileAvailable()) {
					canSend = true;
					Log.i(TAG, "Can send message: EncoreUser mesID = "
							+ messageId);
				} else {
					Log.e(TAG,
							"Cannot send message: Connectivity problem or nonEncoreUser mesID = "
									+ messageId);
				}
			} else if (msg.getMessageType() == IUMessage.MESSAGE_TYPE_SMS
					|| msg.getMessageType() == IUMessage.MESSAGE_SEND_TYPE_SMS_BROADCAST) {
				if (NetworkConnectivityManager.isRadioOn()) {
					canSend = true;
					Log.i(TAG, "Can send message: SMS and Radio on. mesID = "
							+ messageId);
				} else {
					Log.e(TAG,
							"Cannot send message: Connectivity problem or nonEncoreUser mesID = "
									 + messageId);
				}
			} else {
				// Every other type, MMS included, returns false.
				Log.e(TAG,
						"Cannot send message: Connectivity problem or nonEncoreUser mesID = "
								+ messageId);
			}
		} else {
			Log.e(TAG, "Cannot send message: UMessage = null");
		}
		return canSend;
	}

	public int retrieve(long messageId) throws UInboxException {

		int status = RETRIVE_MSG_FAILED;
		// Refused only when roaming with data roaming disabled; the error event carries
		// RETRIVE_MSG_FAILED as its code.
		if (NetworkConnectivityManager.isNetworkRoaming(EncoreApplication
				.getContext())
				&& !NetworkConnectivityManager
						.getDataOnRoamingEnabled(EncoreApplication.getContext())) {
			EventsHelper.reportSendError(EncoreApplication.getContext(),
					messageId, "SMS", "Send SMS Failed due to roaming",
					RETRIVE_MSG_FAILED);
		} else {
			// The subtype is stored as retrieve-in-progress before the service starts, so stored
			// state shows the retrieval already pending while SyncManager works.
			MBox.getInstance().updateMessageSubType(messageId,
					IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS);

			Intent i = new Intent(INTENT_ACTION_REFRESH, null,
					EncoreApplication.getContext(), SyncManager.class);
			i.putExtra("synmanager-action", "RETRIEVE_MSG");
			i.putExtra("messageId", messageId);

			EncoreApplication.getContext().startService(i);
			status = RETRIVE_MSG_SUCCESFULLY;
		}
		return status;

	}

	public void markConversationAsRead(long conversationId)
			throws UInboxException {
		Intent i = new Intent(INTENT_ACTION_REFRESH, null,
				EncoreApplication.getContext(), SyncManager.class);
		// Works on a whole thread, so the id travels under "threadId" instead of "messageId".
		i.putExtra("synmanager-action", "SET_THREAD_READ_STATE");
		i.putExtra("threadId", conversationId);

		EncoreApplication.getContext().startService(i);
	}

	public void setMessageStatus(long messageId, int messageStatus)
			throws UInboxException {
		Log.i(TAG, "setMessageStatus messageId=" + messageId
				+ " status=" + messageStatus);

		Intent i = new Intent(INTENT_ACTION_REFRESH, null,
				EncoreApplication.getContext(), SyncManager.class);
		i.putExtra("synmanager-action", "SET_MESSAGE_READ_STATE");
		i.putExtra("messageId", messageId);

		// 400 = read, 401 = unread
		if (messageStatus == IUMessage.Status.READ) {
			i.putExtra("isRead", SyncManager.ExtraBooleanValues.TRUE);
		} else if (messageStatus == IUMessage.Status.UNREAD) {
			i.putExtra("isRead", SyncManager.ExtraBooleanValues.FALSE);
		} else {
			throw new UInboxException("invalid message status: "
					+ messageStatus);
		}

		EncoreApplication.getContext().startService(i);
	}

	public int getConversationFavoritesCount(long threadId)
			throws UInboxException {
		// Read straight from MBox, so the count reflects local storage only.
		return MBox.getInstance()
				.getConversationFavoritesCount(threadId);
	}

	public IUMessage addDraftLocation(String address, boolean isGroup,
			String latlogLocation, boolean proceedToSend)
			throws UInboxException {

		// Relies on newDraft returning a UMessageLocation for MESSAGE_TYPE_LOCATION; the given
		// string is stored as the location name, and no thread id is passed to createMessage.
		IUMessage m = IUMessage.newDraft(address, isGroup,
				IUMessage.MESSAGE_TYPE_LOCATION);

		((UMessageLocation) m).setLocationName(latlogLocation);
		return MBox.getInstance().createMessage(m, true, proceedToSend);

	}

	public void markThreadAsFavourite(long threadId, boolean isFavorite)
			throws UInboxException {
		// Applied directly through MBox, unlike markAsFavourite, which goes through SyncManager.
		MBox.getInstance().markThreadAsFavourite(
				threadId, isFavorite);
	}

	public void clearDB() throws UInboxException {

		// Wipes the local database through MBox; nothing is sent to SyncManager.
		MBox mbox = MBox.getInstance();
		
		mbox.clearDatabase();
	}

	/**
	 * This updates the time and text only.
	 * @param messageId
	 * @param newText
	 * @param proceedToSend
	 * @return
	 * @throws UInboxException
	 */
	public IUMessage updateIUDraft(long messageId, String newText,
			boolean proceedToSend) throws UInboxException {
		// A null newText keeps the stored text. The modified time is always reset to now, and an
		// unknown id throws instead of returning null.
		MBox mbox = MBox.getInstance();
		IUMessage msg = mbox.getMessageByMessageId(messageId);
		if (msg != null) {
			if (newText != null) {
				msg.setText(newText);
			}

			msg.setModified(new Date().getTime());
			mbox.updateMessage(msg, proceedToSend);
		} else {
			throw new UInboxException("Invalid messageId " + messageId
					+ " for updateDraft");
		}
		return msg;
	}

	/**
	 * 
	 * @param messageId
	 * @param messageType
	 * @param attachmentCount
	 * @param newText
	 * @param contactPhoneNumbers
	 *            it's used as RECIPIENT
	 * @param recipientsLookup
	 * @param proceedToSend
	 * @param isFinish
	 *            when saving, removes the inline draft of the found thread
	 * @return
	 * @throws UInboxException
	 */
	public IUMessage updateIUDraft(long messageId, int messageType,
			int attachmentCount, String newText, String contactPhoneNumbers,
			String recipientsLookup, boolean proceedToSend, boolean isFinish)
			throws UInboxException {
		// Full draft update. It syncs the type, text, send state, recipients and attachment count,
		// then moves a draft out of thread 1 into a real thread once recipients exist.
		MBox mbox = MBox.getInstance();
		IUMessage msg = mbox.getMessageByMessageId(messageId);
		boolean updateDummyDraftThread = false;
		if (msg != null) {
			// The type is changed in the database first and the message reloaded, so later steps
			// see the stored type.
			if (msg.getMessageType() != messageType) {
				mbox.updateMessageType(messageId, messageType);
				msg = mbox.getMessageByMessageId(messageId);
			}

			if (newText != null) {
				msg.setText(newText);
			}
			
			if(proceedToSend){
				// Only voice text drafts get the fixed "Voicemail" subject when sent.
				if (msg.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_TEXT) {
					String forwardedSubject = "Voicemail";
					msg.setSubject(forwardedSubject);
				}
				
				// read, send in progress
				msg.setMessageStatus(IUMessage.Status.READ);
				msg.setSubType(IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS);
				
			}
			msg.setModified(new Date().getTime());
			// Recipients and lookups are always overwritten, even with null or empty values.
			msg.setRecipients(contactPhoneNumbers);
			msg.setParticipantsNumberLookupsPair(recipientsLookup);
			
			msg.setAttachmentCount(attachmentCount);

			// A draft still in thread 1 is moved only when it has recipients. For example,
			// "5551234" with thread 1 resolves a real thread and sets the flag for the thread 1
			// bookkeeping below.
			if (!TextUtils.isEmpty(contactPhoneNumbers)
					&& msg.getThreadId() == 1L) {
				long threadId = mbox.findOrCreateThreadForMessage(msg,
						proceedToSend);
				msg.setThreadId(threadId);

				// On a final save, the found thread's inline drafts are removed, with -1 passed as
				// the second argument.
				if (!proceedToSend && isFinish) {
					MBox.getInstance().getMessagesDB()
							.deleteInlineDraftByThreadId(threadId,-1);
				}
				updateDummyDraftThread = true;

			}
			// Runs after the thread change so the stored message gets the new thread id, and that
			// thread's draft flag is refreshed next.
			mbox.updateMessage(msg, proceedToSend);
			mbox.getThreadsDB().updateIsDraftExistForThread(
					msg.getThreadId());

			// After a move out of thread 1, the modified time passed for id 1 is bumped, thread
			// 1's draft flag and filter data are recomputed, and then the message's own modified
			// time is renewed.
			if (updateDummyDraftThread) {
				mbox.updateMessageModified(
						1L,
						System.currentTimeMillis());
				mbox.getThreadsDB().updateIsDraftExistForThread(
						1L);
				mbox.resyncFilterDb(1L);
				mbox.updateMessageModified(msg.getId(),
						System.currentTimeMillis());

			}

		} else {
			throw new UInboxException("Invalid messageId " + messageId
					+ " for updateDraft");
		}
		return msg;
	}

}
