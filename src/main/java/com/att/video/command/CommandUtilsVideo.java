/*
 * Fills a caller-supplied list of menu commands built on one context. One method appends text and
 * voice message commands. The other appends voice call and video call commands.
 */
package com.att.video.command;

import android.content.Context;

import com.att.ui.command.AbstractNewCommand;
import com.att.ui.command.NewCallCommand;
import com.att.ui.command.NewTextMessageCommand;
import com.att.ui.command.NewVoiceMessageCommand;

import java.util.ArrayList;

public class CommandUtilsVideo {
	/**
	 * Appends without clearing, so calling it twice on the same list adds each command twice.
	 */
	public static void populateNewMessages(Context context,
			ArrayList<AbstractNewCommand> newMessages) {
		newMessages.add(new NewTextMessageCommand(context));
		newMessages.add(new NewVoiceMessageCommand(context));
	}

	public static void populateNewCallMessages(Context context,
			ArrayList<AbstractNewCommand> newMessages) {
		newMessages.add(new NewCallCommand(context));
		newMessages.add(new NewVideoCallCommand(context));
	}
}
