/*
 * Opens the new voice message screen for a result with request code VOICE_MSG_RESULT, reusing the
 * command's intent or creating one.
 */
package com.att.ui.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.IRequestCodes;
import com.att.ui.screen.NewVoiceMessage;

public class NewVoiceMessageCommand extends AbstractNewCommand {
	
	public NewVoiceMessageCommand(Context context) {
		super(context, R.drawable.icon_send_voice_selector, R.string.newVoiceMessage);
    }
	
	public NewVoiceMessageCommand(Context context, Intent intent) {
		super(context, R.drawable.icon_send_voice_selector, R.string.newVoiceMessage);
		this.intent = intent;
    }
	
	@Override
	public void runCommand(Bundle args) {
		if(intent != null) {
			intent.setClass(context, NewVoiceMessage.class);
		} else {
			intent = new Intent(context, NewVoiceMessage.class);
			// args are applied only to a newly created intent; when an intent came from the
			// constructor, args has no effect.
			if (args != null) {
				intent.putExtras(args);
			}
		}
		
		((Activity)context).startActivityForResult(intent, IRequestCodes.VOICE_MSG_RESULT);
	}

}
