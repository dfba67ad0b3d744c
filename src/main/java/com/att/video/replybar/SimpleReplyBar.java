/*
 * Offers text-message options for the thread's recipients. The constructor snapshots the
 * recipients into an array once. The reply click then validates the list built from that snapshot
 * and the sender, and fills a template intent. It hands that intent to the shared message-option
 * builder and shows the result in the generic action dialog.
 */
package com.att.video.replybar;

import android.content.Context;
import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.command.NewMessagesCommandUtils;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.ui.utils.ContactUtils;

import java.util.ArrayList;
import java.util.Vector;

public class SimpleReplyBar extends ReplyBar
{
    private static final String TAG = "SimpleReplyBar";
    private String[] recipientsArray = null;


    public SimpleReplyBar(Context context, ConversationThreadScreen act, String phoneNumber, Vector<String> receipents,String sndr)
    {
        super(context, act, phoneNumber, receipents,sndr);
        // Taken once; later updateData calls change recipients but not this array.
        recipientsArray = recipients.toArray( new String[recipients.size()] );
        init();
    }

    private void init()
    {
        setupReplyTxtMsgButt();
    }

    public void onReplyPlusMsgButtClick()
    {
        Intent intent = new Intent();
        String[] rcp = ContactUtils.createRecipientsList( recipientsArray, sender, false );
        if( isValidRecipient( rcp, false ))
        {
            if( rcp != null && rcp.length > 1 )
                intent.putExtra( "isGroupMode", true );

            intent.putExtra( "draft_voice_message", false );
            intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );

            intent.putExtra( "recipients", rcp );
            // The second put under the same key replaces this one, so the intent ends up with
            // false for group or email recipients and true for a single phone number; recipients
            // must be non-empty.
            intent.putExtra( "is_shown_call_button", recipients.size() > 1 || ContactUtils.isEmail( recipients.get( 0 )));

            if( recipients.size() > 1 || ContactUtils.isEmail( recipients.get( 0 )))
                intent.putExtra( "is_shown_call_button", false );
            else
                intent.putExtra( "is_shown_call_button", true );

            ArrayList<AbstractNewCommand> messageOptions = new ArrayList<AbstractNewCommand>();
            // The options are filled from the intent above and shown under the new-text-message
            // title.
            NewMessagesCommandUtils.populateNewMessages( EncoreApplication.getContext(), messageOptions, intent );
            openDialog( R.string.newTextMessage, messageOptions);
        }
    }

}
