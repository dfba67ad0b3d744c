/*
 * Adds a text-message command and then a voice-message command, both built on the same intent, to
 * the caller's list.
 */
package com.att.ui.command;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class NewMessagesCommandUtils {

	public static void populateNewMessages(Context context, ArrayList<AbstractNewCommand> newMessages, Intent intent) {
		newMessages.add(new NewTextMessageCommand(context, intent));
		newMessages.add(new NewVoiceMessageCommand(context, intent));
		
	}
}
