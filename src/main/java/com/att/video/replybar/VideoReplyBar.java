/*
 * Reply bar for a conversation whose contact has video-capable numbers. Construction builds the
 * reply recipient list and fills infoList with the contact's formatted numbers and type labels.
 * The call menu later shows those entries alongside the video numbers passed in. The text reply
 * swaps the first recipient for the contact's first video number, when one exists, before building
 * message options. rcp is shared state: the swap writes into it, so the change persists across
 * later clicks.
 */
package com.att.video.replybar;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.command.NewMessagesCommandUtils;
import com.att.ui.data.Contact;
import com.att.ui.data.ContactInfo;
import com.att.ui.model.ContactsManager;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.MutableStringIntArray;
import com.att.ui.utils.Utils;
import com.att.video.VideoHandler;
import com.att.video.command.VideoCallCommandUtils;

import java.util.ArrayList;
import java.util.Vector;

public class VideoReplyBar extends ReplyBar
{
    private static final String TAG = "VideoReplyBar";


    /**
     * Video numbers supplied by the caller; the call menu opens only when this list is non-empty.
     */
    private ArrayList<String> mVideoNumbersArray = null;
    /**
     * Lookup key whose numbers fill the popup and whose name titles the call menu; it is separate
     * from the base class's contact, which comes from the thread's lookup pairs.
     */
    private String mContactLookup = null;
    private String[] rcp = null;
    private String[] recipientsArr = null;

    public VideoReplyBar(Context context, ConversationThreadScreen act, String contactIdIn, Vector<String> receipents,String sndr, ArrayList<String> videoNumbersArray )
    {
        // Passes an empty phone number; nothing in these classes reads phoneNumber.
        super(context, act, "", receipents, sndr);
        mVideoNumbersArray = videoNumbersArray;
        mContactLookup = contactIdIn;
        init();
    }

    private void init()
    {
        recipientsArr = recipients.toArray( new String[recipients.size()] );
        rcp = ContactUtils.createRecipientsList(recipientsArr, sender, false);
        setupReplyTxtMsgButt();
        // Each setupContactPopup call appends to infoList, so when setupReplyCallButton also runs,
        // every number is listed twice.
        setupContactPopup();
    }

    private void setupReplyCallButton( final ImageButton butt )
    {
        if( butt == null )
            Log.e(TAG + ".setupReplyCallButton()", "The given button instance is NULL" );
        else
        {
            butt.setVisibility( View.VISIBLE );
            setupContactPopup();
            butt.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Disabling the button before opening the menu blocks further taps; nothing in
                    // this class makes it clickable again.
                    butt.setClickable( false );
                    onCallMenuButtonClick();
                }
            });
        }
    }


    public void onCallMenuButtonClick()
    {
        ArrayList<AbstractNewCommand> callMenuRes = new ArrayList<AbstractNewCommand>();
        if( mVideoNumbersArray != null && mVideoNumbersArray.size() > 0 )
        {
            // The menu combines the infoList entries with the caller's video numbers.
            VideoCallCommandUtils.populateNewMessages(context, callMenuRes, infoList, mVideoNumbersArray);
            String nm = ContactsManager.getContactdisplayNameById( mContactLookup );
            openDialog( "Call " + nm, callMenuRes );
        }
        else
            Log.e(TAG, "the method videoReplyBar.onCallMenuButtonClick has been called when there are no video contacts ");
    }

    private void setRecipent()
    {
        // contact comes from the base constructor and is null in group threads, so there rcp keeps
        // the value built in init.
        if( contact != null && !TextUtils.isEmpty( contact.lookupKey ))
        {
            VideoHandler vsh = VideoHandler.getInstance();
            ArrayList<String> videoNumbersArray = vsh.getContactVideoNumbers( context, contact.lookupKey );
            Log.v(TAG, "setRecipent() videoNumbersArray = " + videoNumbersArray );
            if( videoNumbersArray != null && videoNumbersArray.size() > 0 )
                rcp[0] = videoNumbersArray.get( 0 );
        }
    }

    public void onReplyPlusMsgButtClick()
    {
        Intent intent = new Intent();
        // Group mode is decided before setRecipent runs, but the swap only changes the first
        // entry, so the length is the same either way.
        if( rcp != null && rcp.length > 1 )
            intent.putExtra( "isGroupMode", true );
        intent.putExtra( "draft_voice_message", false );
        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        setRecipent();
        intent.putExtra( "recipients", rcp );
        intent.putExtra( "is_reply", true );

        // The later put replaces this value, leaving false for group or email recipients and true
        // for a single phone number; recipients must be non-empty.
        intent.putExtra( "is_shown_call_button", recipients.size() > 1 || ContactUtils.isEmail( recipients.get( 0 )));

        if( recipients.size() > 1 || ContactUtils.isEmail( recipients.get( 0 )))
            intent.putExtra( "is_shown_call_button", false );
        else
            intent.putExtra( "is_shown_call_button", true );

        intent.putExtra( "phone_lookup_pairs", activity.getPhoneLookupPairs() );

        ArrayList<AbstractNewCommand> messageOptions = new ArrayList<AbstractNewCommand>();
        NewMessagesCommandUtils.populateNewMessages( context, messageOptions, intent );
        openDialog( R.string.textMessage, messageOptions);
    }

    private void setupContactPopup()
    {
        if( !TextUtils.isEmpty( mContactLookup ))
        {
            MutableStringIntArray phoneTypesNumsArr = ContactUtils.getContactPhoneTypesAndNumbers( context, mContactLookup );
            // A null type array counts as zero phones, so nothing is added.
            int phones_num = (phoneTypesNumsArr.intArray != null) ? phoneTypesNumsArr.intArray.length: 0;
            if( phones_num >= 1 )
            {
                int c = 0, phoneType = -1;
                Contact ct = ContactsManager.getInstance().lookupContact( context, mContactLookup );
                if( ct == null )
                    Log.e(TAG, "No contact has been found for contactLookup " + mContactLookup );
                else
                {
                    // strArray and intArray are walked in step through c, so they must share order
                    // and intArray needs at least as many entries.
                    for( String num : phoneTypesNumsArr.strArray )
                    {
                        ContactInfo contact = new ContactInfo();
                        contact.value = Utils.formatPhoneNumberToString( num );
                        phoneType = phoneTypesNumsArr.intArray[c];
                        // types 0 and 19 take the contact's own label instead of the generic type name
                        if(  phoneType == 0 || phoneType == 19 )
                            contact.type = ContactUtils.getPhoneLabel( context, ct.contactId, num );
                        else
                            contact.type =    ContactUtils.getPhoneTypeString( phoneType );
                        infoList.add( contact );
                        ++c;
                    }
                }
            }
        }
    }

}
