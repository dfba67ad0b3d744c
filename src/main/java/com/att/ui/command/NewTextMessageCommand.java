/*
 * Opens the SMS screen for a result with request code SMS_RESULT, reusing the command's intent
 * when it has one.
 */
package com.att.ui.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.IRequestCodes;
import com.att.ui.screen.SmsScreen;

public class NewTextMessageCommand extends AbstractNewCommand {

	public NewTextMessageCommand(Context context) {
		super(context, R.drawable.icon_send_text_selector, R.string.newTextMessage);
	}
	
	public NewTextMessageCommand(Context context, Intent intent){
		super(context, R.drawable.icon_send_text_selector, R.string.newTextMessage);
		this.intent = intent;
	}
	
	public NewTextMessageCommand(Context context, Intent intent, int pairIndex){
		super(context, pairIndex);
		this.intent = intent;
	}
	
	@Override
	public void runCommand(Bundle args) {
		// A constructor-supplied intent is retargeted in place and keeps its extras. Without one,
		// a new intent is created and stored in the field.
		if (intent != null) {
			intent.setClass(context, SmsScreen.class);
		} else {
			intent = new Intent(context, SmsScreen.class);
		}
		
		String[] recipients = intent.getStringArrayExtra("recipients");
		// Any non-null "recipients" array marks the launch as a reply.
		if(recipients != null){
			intent.putExtra("is_reply", true);
		}
		// Extras from args are merged last, so they replace same-named extras already on the
		// intent.
		if (args != null) {
			intent.putExtras(args);
		}
		
		((Activity)context).startActivityForResult(intent, IRequestCodes.SMS_RESULT);
	}
	

}
