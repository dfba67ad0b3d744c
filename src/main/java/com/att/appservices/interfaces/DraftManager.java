/*
 * Declares the draft workflow, which runs on message ids: createDraft reports an IUMessage, and
 * updateDraft, the attachment calls and the send calls then name that draft by msgId or messageId.
 * Every request takes a callback whose type extends BaseDraftManagerCallback, so
 * unregisterCallback can drop any of them.
 */
package com.att.appservices.interfaces;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import com.att.ui.model.MessageManager;
import com.att.ui.screen.SmsScreen;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.ArrayList;

/**
 * Creates, updates and sends drafts and their attachments in the background. Each result is
 * posted to its callback on the thread that made the request.
 */
public interface DraftManager {

	/** Common type of the callbacks, under which a request's result handler is kept. */
	interface BaseDraftManagerCallback {
	}

	/**
	 * Reports a success flag together with the draft IUMessage.
	 */
	interface OnDraftCreatedCallback extends BaseDraftManagerCallback {
		void onDraftCreated(boolean success, IUMessage draft);
	}

	interface OnDraftUpdatedCallback extends BaseDraftManagerCallback {
		/**
		 * Hands back the text along with the draft, so the caller gets the text that goes with the
		 * updated message.
		 */
		void onDraftUpdated(boolean success, IUMessage draft, SpannableStringBuilder text);
	}

	interface OnDraftSentCallback extends BaseDraftManagerCallback {
		/**
		 * Reports an int result, not a boolean, so a send can end in more than two ways.
		 */
		void onDraftSent(int result, IUMessage messageSent);
	}

	interface OnAttachmentCreatedCallback extends BaseDraftManagerCallback {
		/**
		 * Hands back the message id, text and position, so the caller can match the result to its
		 * request.
		 */
		void onAttachmentCreated(boolean success, long msgId, SpannableStringBuilder text, int position);
	}

	interface OnAttachmentsCreatedCallback extends BaseDraftManagerCallback {
		void onAttachmentsCreated(boolean success, long msgId, SpannableStringBuilder text, int position);
	}

	/**
	 * Takes the common base type, so this one method serves every kind of callback.
	 */
	void unregisterCallback(BaseDraftManagerCallback callback);

	/**
	 * Recipients arrive in two forms, the contactPhoneNumbers string and recipientsArr.
	 */
	void createDraft(String contactPhoneNumbers, boolean isGrp, int messageType, boolean proceedToSend, long threadId,
			String[] recipientsArr, String participantsLookups, boolean needCreateLastTexttableNumber, OnDraftCreatedCallback callback);

	/**
	 * attachmentsCount and the text are both passed in, so one call carries both the body and the
	 * number of attachments.
	 */
	void updateDraft(Context context, long threadId, long msgId, int messageType, String[] recipientsArr, boolean isGroupMode,
			SpannableStringBuilder text, String externalMimeType, boolean proceedToSend, boolean isForceMMS, boolean rebuildTextSpans,
			boolean isFinish, String contactPhoneNumbers, String participantsLookups, int attachmentsCount, OnDraftUpdatedCallback callback);

	/**
	 * Sends the draft named by msgId, and the result comes back through OnDraftSentCallback.
	 */
	void sendDraft(long msgId, boolean isGroup, OnDraftSentCallback callback);

	void sendForwardedVMDraft(long msgId, boolean isGroup, OnDraftSentCallback callback);

	void createAttachment(Activity activity, MessageManager msgManager, SpannableStringBuilder text, Uri uri, String fileName, int contentType,
			long threadId, long messageId, String contactPhoneNumbers, String participantsLookups, boolean isGrp, OnAttachmentCreatedCallback callback);

	/**
	 * The batch form of createAttachment: it takes a list of SmsScreen.AttachmentParams instead of
	 * a single uri, file name and content type, and answers once through
	 * OnAttachmentsCreatedCallback.
	 */
	void createAttachments(Activity activity, MessageManager msgManager, SpannableStringBuilder text,
			ArrayList<SmsScreen.AttachmentParams> attachmentParamsList, long threadId, long messageId, String contactPhoneNumbers,
			String participantsLookups, boolean isGrp, OnAttachmentsCreatedCallback callback);
}
