/*
 * Opens the conversation thread screen for the conversation given to the four-argument
 * constructor, copying that conversation's id, participants, sender, lookup pairs, recipients,
 * subtype and unread count into intent extras. The screen is started with startActivity, so no
 * result comes back.
 */
package com.att.ui.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.Conversation;
import com.att.ui.screen.ConversationThreadScreen;

public class ReplyToConversationCommand extends AbstractNewCommand {
	
    private Conversation conversation;
    
    public ReplyToConversationCommand(Context context) {
	    	super(context, R.drawable.icon_send_text_selector, R.string.replyConversation);
    	}

	public ReplyToConversationCommand(Context context, Intent intent){
		super(context, R.drawable.icon_send_text_selector, R.string.replyConversation);
		this.intent = intent;
	}
	
	public ReplyToConversationCommand(Context context, Intent intent, int pairIndex, Conversation conversation){
		super(context, pairIndex);
		this.intent = intent;
		this.conversation = conversation;
	}
	
	@Override
	public void runCommand(Bundle args) {
		// Only the four-argument constructor sets the conversation. After the other constructors
		// it is null, and running the command does nothing.
		openThreadScreen(conversation);
	}
	
	private void openThreadScreen(Conversation conv) {
		
		if(null != conv) {
			Intent intent = new Intent(context, ConversationThreadScreen.class);
			intent.putExtra("thread_id", conv.conversationId);
			// The same participants string is sent under both "phone_number" and "participants".
			intent.putExtra("phone_number", conv.participants);
	        intent.putExtra("participants", conv.participants);
	        intent.putExtra("sender", conv.mSender);
	        intent.putExtra("phone_lookup_pairs", conv.mPhoneLookupPairs);
	        
	        // The recipients vector is copied into a String array of exactly its size, because the
	        // extra is sent as a string array; an empty vector gives an empty array.
	        String[] toSendTo = new String[conv.recipients.size()];
	        conv.recipients.toArray(toSendTo);
	        intent.putExtra("recipients", toSendTo);
	        intent.putExtra("message_subtype", conv.mSubType);
	        intent.putExtra("unread_messages_count", conv.unreadMessageCount);
	        
			((Activity)context).startActivity(intent);
		}
	}

}
