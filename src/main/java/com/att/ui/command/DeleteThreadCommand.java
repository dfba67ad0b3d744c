/*
 * Asks the conversation list to show its delete dialog, passing the thread's extras as the dialog
 * arguments. It does nothing when hosted by any other context.
 */
package com.att.ui.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.att.ui.screen.ConversationListScreen;

public class DeleteThreadCommand extends AbstractNewCommand {

	public DeleteThreadCommand(Context context, int nameThread, Intent intent) {
		super(context, nameThread);
		this.intent = intent;
	}

	@Override
	public void runCommand(Bundle msg) {
		Context context = this.context;
		if (context instanceof ConversationListScreen) {
			((ConversationListScreen)context).showDialog(53, intent.getExtras());
		}
	}


}
