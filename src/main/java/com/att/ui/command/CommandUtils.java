/*
 * Builds the command lists shown for a contact address and for a conversation thread.
 * populateThreadInfo reads flags from the thread's intent extras and from the Conversation fields.
 * It appends commands in a fixed order: delete, reply, call, add contact, info, spam. Each command
 * keeps the same intent, so its extras reach the command's runCommand.
 */
package com.att.ui.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.Conversation;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.ValidateNumbers;
import com.att.uinbox.protocol.SpamUtils;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.ArrayList;

public class CommandUtils {

	/**
	 * Fills the add contact sections with it's appropriate commands
	 * 
	 * @param addContact
	 *            - List of command in add contacts section
	 * @param intent
	 *            - Intent containing the selected phone number.
	 */
	public static void populateAddContact(Context context,
			ArrayList<AbstractNewCommand> addContact, Intent intent) {
		// Add-new comes before select-existing, and that is the order shown in the dialog.
		addContact.add(new AddNewContactCommand(context, intent));
		addContact.add(new SelectExistingContactCommand(context, intent));
	}

	public static void populateThreadInfo(Activity context,
			Conversation conversation,
			ArrayList<AbstractNewCommand> additionalCommands, Intent intent) {
		boolean isGroupConversation = intent.getBooleanExtra(
				"is_group_conversation", false);

		boolean shouldDisplayReplyOption = false;
		boolean isReplyPhoneNumber = intent
				.hasExtra("phone_number");
		boolean isReplyEmail = intent.hasExtra("email_address");
		// Only the presence of the keys is tested, not whether their values are empty.
		if (isReplyEmail || isReplyPhoneNumber) {
			shouldDisplayReplyOption = true;
		}

		boolean isMultipleNumbers = intent
				.hasExtra("contact_multiple_numbers");
		// A known contact needs both phone_lookup_pairs and contact_id; either one alone is not
		// enough.
		boolean isValidUser = (intent
				.hasExtra("phone_lookup_pairs") && intent
				.hasExtra("contact_id"));
		// A thread whose conversationId equals 1L takes the virtual-thread path.
		boolean isVirtualThread = (conversation.conversationId == 1L) ? true
				: false;

		// Delete thread
		if (isVirtualThread || hasShortOrPrivateNumberRecipient(conversation)) {
			additionalCommands.add(new DeleteThreadCommand(context,
					R.string.delete, intent));
		} else {
			additionalCommands.add(new DeleteThreadCommand(context,
					R.string.deleteConversation, intent));
		}

		// Reply conversation
		if (shouldDisplayReplyOption || isMultipleNumbers
				|| isGroupConversation) {
			additionalCommands.add(new ReplyToConversationCommand(context, intent, R.string.replyConversation, conversation));
		}

		// Call command
		if (!isGroupConversation
				&& (isReplyPhoneNumber || isMultipleNumbers)) {
			additionalCommands.add(new NewCallCommand(context, intent,
					R.string.call));
		}

		// Add contact options
		if (!isValidUser && shouldDisplayReplyOption) {
			additionalCommands.add(new AddNewContactOptionsCommand(context,
					intent));
		}

		// Group threads get conversation info, and known single contacts get contact info. An
		// unknown single address gets neither.
		if (isGroupConversation) {
			additionalCommands.add(new ConversationInfoCommand(context, intent));
		} else if (isValidUser) {
			additionalCommands.add(new ContactInfoCommand(context, intent));
		}

		// Report As Spam
		if (!isGroupConversation) {
			// Spam reporting needs an incoming, non-virtual thread whose first recipient is not an
			// email address. The inner test adds that it is SMS, that the sender is not private,
			// and that the sender is not the spam service's own number.
			if (conversation.isIncomingDirection()
					&& (!isVirtualThread)
					&& conversation.recipients.size() > 0
					&& !ContactUtils
							.isEmail(conversation.recipients.get(0))) {
				if (conversation.msgType == IUMessage.MESSAGE_TYPE_SMS

						&& !ContactUtils
								.isPrivateNumber(conversation.mSender)
						&& !conversation.mSender.equals(SpamUtils.INSTANCE.getSpamServiceNumber())) {
					additionalCommands.add(new ReportAsSpamCommand(
							context, intent));
				}
			}
		}
	}

	/**
	 * Indicates if the conversation has only one recipient that is a short of
	 * private number
	 * 
	 * @param conversation
	 *            - Conversation to be analyzed
	 * @return True if only one recipient and the address is a short or private
	 *         number. False otherwise.
	 */
	private static boolean hasShortOrPrivateNumberRecipient(
			Conversation conversation) {
		// Incoming threads test the sender. Outgoing threads test a recipient only when there is
		// exactly one. For example, an outgoing thread with two recipients leaves the address "",
		// so the method returns false.
		String conversationAddress = "";
		if (conversation.isIncomingDirection()) {
			conversationAddress = conversation.mSender;
		} else {
			if (conversation.recipients != null
					&& conversation.recipients.size() == 1) {
					conversationAddress = conversation.recipients.get(0);
			}
		}

		boolean isValidConversationAddress = !TextUtils.isEmpty(conversationAddress);

		return (isValidConversationAddress && (ValidateNumbers
				.getInstance().isShortNumber(conversationAddress) || ContactUtils
				.isPrivateNumber(conversationAddress)));
	}
}
