/*
 * Opens PeopleListScreen for a group thread. The thread's intent extras carry over, and the result
 * arrives under REQUEST_CONVERSATION_INFO at the calling Activity.
 */
package com.att.ui.command;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.IRequestCodes;
import com.att.ui.screen.PeopleListScreen;

public class ConversationInfoCommand extends AbstractNewCommand {

	public ConversationInfoCommand(Activity context, Intent intent
			) {
		super(context, R.string.conversation_info);
		this.intent = intent;
	}

	@Override
	public void runCommand(Bundle msg) {
		intent.setClass(context, PeopleListScreen.class);
		((Activity)context).startActivityForResult(intent, IRequestCodes.REQUEST_CONVERSATION_INFO);
	}


}
