/*
 * Holds the state behind a conversation's reply actions and opens the dialogs that offer them. The
 * constructor stores the recipients, sender and phone number it is given, reads the thread's phone
 * lookup pairs from the screen, and resolves a single contact for one-to-one threads. Subclasses
 * build option lists from that state and show them through one of the two openDialog overloads,
 * which attach dismissListener only when it is set. isValidRecipient is the shared check run
 * before a reply screen is opened.
 */
package com.att.video.replybar;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.att.logger.Log;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.data.Contact;
import com.att.ui.data.ContactInfo;
import com.att.ui.model.ContactsManager;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.ui.screen.NewActionDlg;
import com.att.ui.screen.SmsScreen;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.ValidateNumbers;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.video.NewVideoReplyActionDlg;

import java.util.ArrayList;
import java.util.Vector;
import com.att.ui.screen.AlertDlg;

public class ReplyBar
{
    private static final String TAG = "ReplyBar";

    protected ConversationThreadScreen activity = null;
    protected Context context = null;
    protected DialogInterface.OnDismissListener dismissListener = null;

    //These two members cache the latest phone number and recipients
    protected Vector<String> recipients = null;
    protected String phoneNumber = null;

    /**
     * Resolved in the constructor; stays null for group conversations or when the lookup pairs
     * yield no lookup key.
     */
    protected Contact contact = null;
    protected String sender = null;
    protected String phoneLookupsPairs = null;
    protected boolean isClicable = true;

    /**
     * Phone entries for the contact popup; subclasses append to it and nothing here clears it.
     */
    protected ArrayList<ContactInfo> infoList = new ArrayList<ContactInfo>();

    public ReplyBar(Context context, ConversationThreadScreen act, String phNumber, Vector<String> rcpts,String sndr)
    {
        super();
        this.context = context;
        activity = act;
        isClicable = true;
        recipients = rcpts;
        sender = sndr;
        phoneNumber = phNumber;
        phoneLookupsPairs = activity.getPhoneLookupPairs();
        // Group threads skip the lookup entirely, so contact stays null for them whatever the
        // pairs contain.
        String lookup = activity.isGroupConv()? null: IUMessage.getOneContactLookup( phoneLookupsPairs );
        contact = !TextUtils.isEmpty( lookup )? ContactsManager.getInstance().lookupContact( context, lookup ): null;
        // Runs from the base constructor, so an override executes before the subclass constructor
        // assigns its own fields.
        setupReplyTxtMsgButt();
    }

    /*
     * Replaces the cached phone number and recipients
     */
    public void updateData( String phNumber, Vector<String> rcpts )
    {
        phoneNumber = phNumber;
        recipients = rcpts;
    }

    protected void setupReplyTxtMsgButt()
    {
    }

    public void setReplayBarClicable()
    {
        this.isClicable = true;
    }

    private void onReplyTxtMsgClick()
    {
        // recipients must be non-null; the array is rebuilt on each click, so values set through
        // updateData are used.
        String[] receipnts = recipients.toArray( new String[ recipients.size() ]);
        String[] rcp = ContactUtils.createRecipientsList( receipnts, sender, false );
        if( isValidRecipient( rcp, false ))
        {
            Intent i = new Intent( context, SmsScreen.class );
            i.putExtra( "recipients", rcp );
            // More than one address opens the SMS screen in group mode; a single one asks it to
            // enforce the last textable number instead.
            if( rcp.length > 1 )
                i.putExtra( "isGroupMode", true );
            else
                i.putExtra( "isToEnforceLastTextableNumber", true );
            i.putExtra("is_reply", true);
            i.putExtra( "thread_id", activity.getThreadId() );
            i.putExtra( "phone_lookup_pairs", activity.getPhoneLookupPairs() );
            ((Activity)context).startActivityForResult( i, 118 );
        }
    }

    /**
     * Only a one-entry list is really checked: with isToEnforce it must be a phone number,
     * otherwise a phone number or an email passes. A failing entry shows the invalid-recipient
     * dialog and returns false. Null and multi-entry arrays are only logged and return true. For
     * example, a single email address passes with isToEnforce false but fails with it true.
     */
    protected boolean isValidRecipient( String[] rcp, boolean isToEnforce )
    {
        Log.v(TAG, "isValidRecipient()");
        if( rcp != null && rcp.length == 1 )
        {
            boolean isValid = true;
            Log.v(TAG, "isValidRecipient() rcp[0] = " + rcp[0] );
            if( isToEnforce && !ValidateNumbers.getInstance().isPhoneNumber( rcp[0] ) )
                isValid = false;
            else if( !ValidateNumbers.getInstance().isPhoneNumber( rcp[0] ) && !ContactUtils.isEmail( rcp[0] ))
                isValid = false;

            Log.v( TAG, "isValid" + isValid );

            if( !isValid )
            {
                activity.showDialog( AlertDlg.DLG_INVALID_RECIPIENT );
                return false;
            }
        }
        else if( rcp == null )
            Log.v(TAG, "isValidRecipient() rcp = null" );
        else
        {
            for( int i = 0; i < rcp.length; i++ )
                Log.v(TAG, "isValidRecipient() rcp[" + i + "] = " + rcp[i] );
        }
        return true;
    }

    /**
     * The string-titled variant builds the video reply dialog from the screen activity, while the
     * id-titled one below builds a generic action dialog from context.
     */
    protected void openDialog( String title, ArrayList<AbstractNewCommand> infolist )
    {
        NewVideoReplyActionDlg newActionDialog = new NewVideoReplyActionDlg(activity, title, infolist );

        if( dismissListener != null )
            newActionDialog.setOnDismissListener( dismissListener );
        newActionDialog.show();
    }

    protected void openDialog( int titleId, ArrayList<AbstractNewCommand> infolist )
    {
        NewActionDlg newActionDialog = new NewActionDlg(context, titleId, infolist );
        if( dismissListener != null )
            newActionDialog.setOnDismissListener( dismissListener );
        newActionDialog.show();
    }

}
