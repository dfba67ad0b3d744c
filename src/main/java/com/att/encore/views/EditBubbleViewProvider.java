/*
 * Builds the row views for a conversation thread while it is in delete-selection mode, where every
 * bubble carries a delete checkbox. getViewItemType sorts each message into a fixed view type, and
 * getView or the inherited sending path then builds or reuses the matching layout: call logs,
 * in-progress send or retrieve rows, and ordinary sent, draft or received bubbles. Ordinary
 * bubbles get a timestamp, a background, a sender name and a body, where the body is either plain
 * text with smileys or a list of attachment views chosen by MIME type. Each checkbox writes its
 * message ids into the thread screen's delete set, and for call-log rows this includes every row
 * that shares the aggregation id.
 */
package com.att.encore.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.interfaces.FormattedNameCache;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.adapters.ThreadViewAdapter;
import com.att.ui.data.Attachment;
import com.att.ui.data.RichAttachment;
import com.att.ui.model.ConversationManager;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.CustomSpannableStringBuilder;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.SmileyParser;
import com.att.ui.utils.TimeDateUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;

/**
 * Edit-mode subclass of BubbleViewProvider that reuses the base class's inflater, caches, holders
 * and helpers, and adds delete checkboxes to every row type it builds.
 */
public class EditBubbleViewProvider extends BubbleViewProvider {

    private static final String TAG = "EditBubbleViewProvider";

    /**
     * Passes null as the fifth base-class argument. Everything else is forwarded unchanged.
     */
    public EditBubbleViewProvider( final Context context, final ConversationManager conversationManager,
                                   final ThreadViewAdapter adapter, final ConversationThreadScreen threadScreen,
                                   final FormattedNameCache senderNameCache ) {
        super( context, conversationManager, adapter, threadScreen, null, senderNameCache );
    }

    @Override
    @SuppressWarnings( "nls" )
    public View getView( final ThreadViewAdapter.IUMessageBubbleModel msgBubbleModel, final int position, final View convertView ) {
        View contentsView = null;
        IUMessage message = msgBubbleModel.getIUMessage();

        if( message == null ) {
            contentsView = getLoadingView( convertView );
        } else {
            Log.i( TAG, "getView for msg " + message.getId() + " type " + message.getMessageType() + " subType "
                    + message.getSubType() );
            int messageType = message.getMessageType();
            if( messageType == IUMessage.MESSAGE_TYPE_CALL_LOG
                    || messageType == IUMessage.MESSAGE_TYPE_VIDEO_CALL
                    || messageType == IUMessage.MESSAGE_TYPE_HQ_DATA_CALL ) {
                contentsView = getCallLogView( convertView, message, position );
            } else {
                contentsView = getContentsView( convertView, msgBubbleModel, position );
                // The ids gathered in mCurrentBubbleImageViewsIds while this bubble was built are
                // stored on the view as a clone. They are then folded into the running total and
                // cleared, so the next bubble starts with an empty set and the tagged set is not
                // emptied along with it.
                contentsView.setTag( R.string.generated_bubble_id_tag, mCurrentBubbleImageViewsIds.clone() );
                mTotalBubbleImageViewsIds.addAll( mCurrentBubbleImageViewsIds );
                mCurrentBubbleImageViewsIds.clear();
            }
        }
        return contentsView;
    }

    @Override
    public int getViewItemType( final ThreadViewAdapter.IUMessageBubbleModel model ) {
        int result;
        IUMessage message = model.getIUMessage();

        if( message == null ) {
            Log.i( TAG, "getViewItemType for msg NULL" );
            result = 13;
        } else {
            Log.i( TAG, "getViewItemType for msg " + message.getId() + " type " + message.getMessageType()
                    + " subType " + message.getSubType() );
            int messageType  = message.getMessageType();
            int messageSubType = message.getSubType();

            if( messageSubType == IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS ||
                    messageSubType == IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS ) {
                result = 14;
            } else if( messageType == IUMessage.MESSAGE_TYPE_CALL_LOG
                    || messageType == IUMessage.MESSAGE_TYPE_VIDEO_CALL
                    || messageType == IUMessage.MESSAGE_TYPE_HQ_DATA_CALL ) {
                result = 17;
            } else {
                result = 16;
                // Only MESSAGE_SUBTYPE_RECEIVED changes the result. Send, draft and any unknown
                // subtype keep 16.
                switch( messageSubType ) {
                case IUMessage.MESSAGE_SUBTYPE_RECEIVED:
                    result = 15;
                    break;
                default:
                    break;
                }
            }
        }
        return result;
    }

    @SuppressWarnings( "nls" )
    @Override
    protected View getSendingView( View sendingResultView, final IUMessage message ) {
        Log.i( TAG, "getSendingItemType for msg " + message.getId() + " type " + message.getMessageType()
                + " subType " + message.getSubType() );
        EditHolder holder;
        if( sendingResultView == null ) {
            // The retrieving layout is picked only for RETRIEVE_IN_PROGRESS. Any other subtype
            // inflates the sending layout.
            if (message.getSubType() == IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS) {
                sendingResultView = inflater.inflate(R.layout.message_retrieving_edit, null);
            } else {
                sendingResultView = inflater.inflate(R.layout.message_sending_edit, null);
            }
            holder = new EditHolder();
            holder.progressBar = (ProgressBar)sendingResultView.findViewById(R.id.sendProgress);
            holder.convTitle = (TextView)sendingResultView.findViewById(R.id.conversationTitle);
            holder.button = (CheckBox)sendingResultView.findViewById(R.id.DeleteBt);
            holder.convParty = (TextView)sendingResultView.findViewById(R.id.conversationUsername);

            // The sender name is looked up in the formatted-name cache. When the cache has no
            // entry, the username view keeps whatever text the layout gives it.
            ContactUtils.FormattedSender formattedSender = formattedNameCache.get(message.getSender());
            if( formattedSender != null ) {
                holder.convParty.setText(formattedSender.name);
            }
            holder.convTitle.setTypeface(FontUtils.getCVTypeface(1, context));
            holder.convParty.setTypeface(FontUtils.getCVTypeface(2, context));
            sendingResultView.setTag(holder);
        } else {
            holder = (EditHolder)sendingResultView.getTag();
        }

        if( message.getSubType() == IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS
            || message.getSubType() == IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS ) {
            // The progress is read from BusinessLogicReceiver by message id, with the long id
            // narrowed to int, as a fraction. It is scaled to the bar's 0 to 100 range, and the
            // cast truncates: 0.42 gives 42 and 0.999 gives 99.
            double progress = BusinessLogicReceiver.getSentMessageProgress((int)message.getId());
            holder.progressBar.setProgress((int)(progress*100));

            holder.progressBar.setVisibility(View.VISIBLE);
            if( message.getSubType() == IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS ) {
                holder.convTitle.setText( R.string.sending );
            } else {
                holder.convTitle.setText( R.string.retrieving );
            }
        } else {
            // Other subtypes only log here. The progress bar and title keep their previous state,
            // but the delete checkbox below is still wired.
            Log.e(TAG, "getSendingView - invalid subtype");
        }
        setupDeleteButton( holder.button, message );
        return sendingResultView;
    }

    @SuppressWarnings( "nls" )
    private View getCallLogView(final View convertView, final IUMessage message, final int position) {
        View callLogView = null;
        Log.i( TAG, "getContentsType for msg " + message.getId() + " type " + message.getMessageType()
                + " subType " + message.getSubType() );
        EditCallLogHolder holder;
        if( convertView == null ) {
            callLogView = inflater.inflate( R.layout.conversation_call_edit, null );
            holder = new EditCallLogHolder();
            holder.convTitle = (TextView) callLogView.findViewById( R.id.conversationTitle );
            holder.convIcon = (ImageView) callLogView.findViewById( R.id.conversationIcon );
            holder.convTime = (TextView) callLogView.findViewById( R.id.conversationTime );
            holder.convHistoryPhoneType = (TextView) callLogView.findViewById( R.id.historyPhoneType );
            holder.convHistoryTime = (TextView) callLogView.findViewById( R.id.historyTime );
            holder.button = (CheckBox)callLogView.findViewById(R.id.DeleteBt);
            holder.convTitle.setTypeface(FontUtils.getCVTypeface(2, context));
            holder.convTime.setTypeface(FontUtils.getCVTypeface(2, context));
            holder.convHistoryPhoneType.setTypeface(FontUtils.getCVTypeface(2, context));
            holder.convHistoryTime.setTypeface(FontUtils.getCVTypeface(2, context));

            callLogView.setTag( holder );
        } else {
            callLogView = convertView;
            holder = (EditCallLogHolder)callLogView.getTag();
        }

        // The timestamp, the call details and the checkbox are refreshed on every call, so a
        // recycled row never shows the previous call's data.
        setupMessageTitle( callLogView, message, position );
        setupCallLogMessageBody( holder, message );
        setupDeleteButton( holder.button, message );
        return callLogView;
    }

    /**
     * Builds or reuses a bubble for an ordinary message. The layout side is chosen from the
     * subtype only when inflating: right for sent and draft, left for received. Unknown subtypes
     * are logged and drawn on the right. After that, the title, body, sender, checkbox and status
     * icons are always refreshed.
     */
    private View getContentsView( final View convertView, final ThreadViewAdapter.IUMessageBubbleModel model, final int position ) {
        View contentsView;
        IUMessage message = model.getIUMessage();
        Log.i( TAG, "getContentsType for msg " + message.getId() + " type " + message.getMessageType()
                + " subType " + message.getSubType() );
        contentsView = convertView;
        if( contentsView == null ) {
            switch( message.getSubType() ) {
            case IUMessage.MESSAGE_SUBTYPE_SEND:
            case IUMessage.MESSAGE_SUBTYPE_DRAFT:
                contentsView = inflater.inflate( R.layout.conversation_bubble_edit_right, null );
                break;
            case IUMessage.MESSAGE_SUBTYPE_RECEIVED:
                contentsView = inflater.inflate( R.layout.conversation_bubble_edit_left, null );

                Attachment[] attachments = model.getMsgAttachments();
                if (isMessageContainsVCal(message, attachments) ||
                    isMessageContainsVCard(message, attachments)) {
                    // The text of a received message carrying a vCal or vCard is blanked on the
                    // message object itself. With no attachments counted, getMsgContent then
                    // returns empty content, and setupCollapsedMessageBody falls back to the
                    // calendar or card label. This only happens when the view is freshly inflated.
                    message.setText("");
                }
                break;
            default:
                Log.e( TAG, "invalid subtype: " + message.getSubType() );
                contentsView = inflater.inflate( R.layout.conversation_bubble_edit_right, null );
            }
        }

        // The checkbox is found on each call rather than stored in a holder, because contents
        // bubbles keep no holder tag.
        CheckBox cb = (CheckBox)contentsView.findViewById( R.id.DeleteBt );

        setupMessageTitle( contentsView, message, position );
        setupMessageBody( contentsView, model, position );
        setupSenderName( contentsView, message );
        setupDeleteButton( cb, message );
        setStatusIcons(message, contentsView);
        return contentsView;
    }

    /**
     * Applies the bubble font and fills the sender name. The phone-type view exists only in some
     * layouts, hence the null check, and the inherited setSenderName is given null for its two
     * extra arguments.
     */
    private void setupSenderName( final View contentsView, final IUMessage message ) {
        TextView senderName = (TextView) contentsView.findViewById(R.id.conversationUsername);
        TextView senderPhoneType = (TextView) contentsView.findViewById(R.id.conversationPhoneType);
        senderName.setTypeface(FontUtils.getCVTypeface(2, context));
        if( senderPhoneType != null ) {
            senderPhoneType.setTypeface(FontUtils.getCVTypeface(2, context));
        }
        setSenderName(context, senderName, senderPhoneType, null, null, message);
    }

    /**
     * Restores and wires the delete checkbox for a possibly recycled row. The message is stored in
     * the tag so the listener acts on whatever message the checkbox shows when it is tapped. The
     * old listener is removed before setChecked, so restoring the saved state does not fire the
     * previous row's listener and change the delete set.
     */
    private void setupDeleteButton( final CheckBox cb, final IUMessage msg ) {
        cb.setTag( msg );
        cb.setOnCheckedChangeListener(null);
        if( threadScreen.isMarkedToDelete( msg.getId() )) {
            cb.setChecked( true );
        } else {
            cb.setChecked( false );
        }
        cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( final CompoundButton buttonView, final boolean isChecked ) {
                // The message is read from the tag at event time instead of the captured msg, so
                // it stays correct after a later setupDeleteButton call retags the same checkbox.
                IUMessage bubbleMessage = (IUMessage)buttonView.getTag();
                if( !isChecked ) {
                    // Unchecking a call-type row removes every row of its aggregation group, and
                    // the delete count drops once per row. For example, an aggregated entry backed
                    // by three call rows removes three ids and decrements three times. Without a
                    // cursor, only this message's own id is removed.
                    if (bubbleMessage.getMessageType() == IUMessage.MESSAGE_TYPE_CALL_LOG
                            || bubbleMessage.getMessageType() == IUMessage.MESSAGE_TYPE_VIDEO_CALL
                            || bubbleMessage.getMessageType() == IUMessage.MESSAGE_TYPE_HQ_DATA_CALL) {
                        Cursor cursor = MBox.getInstance().getMessagesDB()
                                .getAggregatedMessages(bubbleMessage.getAggregationId());
                        if (cursor != null) {
                            do {
                                threadScreen.removeConversationOrMsgsIdToDelete(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                                threadScreen.updateDeleteCount(false);
                            } while (cursor.moveToNext());
                            cursor.close();
                        } else {
                            threadScreen.removeConversationOrMsgsIdToDelete( bubbleMessage.getId() );
                            threadScreen.updateDeleteCount(false);
                        }
                    } else {
                        threadScreen.removeConversationOrMsgsIdToDelete( bubbleMessage.getId() );
                        threadScreen.updateDeleteCount(false);
                    }
                } else {
                    // Checking mirrors the uncheck branch. Each id in the aggregation group is
                    // added and the count goes up once per row, so one visible call-log bubble can
                    // select several stored messages. Other message types add just their own id.
                    if (bubbleMessage.getMessageType() == IUMessage.MESSAGE_TYPE_CALL_LOG
                            || bubbleMessage.getMessageType() == IUMessage.MESSAGE_TYPE_VIDEO_CALL
                            || bubbleMessage.getMessageType() == IUMessage.MESSAGE_TYPE_HQ_DATA_CALL) {
                        Cursor cursor = MBox.getInstance().getMessagesDB()
                                .getAggregatedMessages(bubbleMessage.getAggregationId());
                        if (cursor != null) {
                            do {
                                threadScreen.addConversationOrMsgsToDelete(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                                threadScreen.updateDeleteCount(true);
                            } while (cursor.moveToNext());
                            cursor.close();
                        } else {
                            threadScreen.addConversationOrMsgsToDelete( bubbleMessage.getId() );
                            threadScreen.updateDeleteCount(true);
                        }
                    } else {
                        threadScreen.addConversationOrMsgsToDelete( bubbleMessage.getId() );
                        threadScreen.updateDeleteCount(true);
                    }
                }
            }
        });
    }

    /**
     * Makes the body text view visible, sets the bubble background, and then fills the body. Each
     * call gets a fresh SpannableStringBuilder, so no draft text carries over between bubbles.
     */
    private void setupMessageBody( final View convertView, final ThreadViewAdapter.IUMessageBubbleModel model, final int position ) {

        final IUMessage message = model.getIUMessage();
        final ImageView convPicture = (ImageView)convertView.findViewById(R.id.messagePicture);
        final TextView convText = (TextView)convertView.findViewById(R.id.balloonText);
        final ImageView callIcon = (ImageView) convertView.findViewById(R.id.call_status_icon);
        final TextView draftTitle = (TextView) convertView.findViewById(R.id.editDraftTitle);
        convText.setVisibility(View.VISIBLE);

        setupBackground( convertView, message );
        setupCollapsedMessageBody(model, convText, draftTitle, convPicture, callIcon, (ViewGroup)convertView,
                new SpannableStringBuilder(), position);
    }

    /**
     * Picks the bubble drawable from the subtype. Received and retrieving messages use
     * balloon_background_1 when the message has exactly one recipient; otherwise the colour comes
     * from the thread screen for that sender. Sent and sending messages use the self drawable, and
     * drafts always use balloon_background_1.
     */
    private void setupBackground( final View convertView, final IUMessage message ) {
        LinearLayout body = (LinearLayout) convertView.findViewById(R.id.body);
        int backgroundId;

        switch( message.getSubType() ) {
        case IUMessage.MESSAGE_SUBTYPE_RECEIVED:
        case IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS:
            if( message.recipients.size() == 1 ) {
                backgroundId = R.drawable.balloon_background_1;
            } else {
                backgroundId = threadScreen.getBackgroundForSender( message.getSender(), false );
            }
            break;
        case IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS:
        case IUMessage.MESSAGE_SUBTYPE_SEND:
            backgroundId = R.drawable.balloon_background_self;
            break;
        case IUMessage.MESSAGE_SUBTYPE_DRAFT:
            backgroundId = R.drawable.balloon_background_1;
            break;
        default:
            Log.e(TAG, "setBackground: Invalid message subtype");
            // Unknown subtypes are logged and fall back to the per-sender background, so the body
            // never keeps a stale drawable from a recycled view.
            backgroundId = threadScreen.getBackgroundForSender( message.getSender(), false );
            break;
        }
        body.setBackgroundResource(backgroundId);
    }

    /**
     * The separator timestamp depends on both this message and the adapter item just before it, so
     * it is recomputed each time the row is bound at a position.
     */
    private void setupMessageTitle( final View convertView, final IUMessage message, final int position ) {
        TextView convTimestamp = (TextView) convertView.findViewById(R.id.messageTimestamp);
        IUMessage prvMsg = adapter.getItemAt(position - 1);
        String time = TimeDateUtils.getMessageTimestampForSeperator(message, prvMsg);
        convTimestamp.setText(time);
        convTimestamp.setTypeface(FontUtils.getCVTypeface(2, context));
    }

    /**
     * Fills the text part of a contents bubble. The text and call icon are cleared first, so
     * nothing from a recycled view leaks through. Then the content is chosen in this order:
     * download-failure text, vCard, vCal, voice types, or the general content path. Finally the
     * draft styling and search highlighting are applied.
     */
    private void setupCollapsedMessageBody(final ThreadViewAdapter.IUMessageBubbleModel message, final TextView convText,
                                           TextView draftTitle, final ImageView convPicture,
                                           final ImageView callIcon, final ViewGroup rootview,
                                           final SpannableStringBuilder draftSpannableString,
                                           final int position) {

        CharSequence bodyText = null;

        IUMessage msg = message.getIUMessage();
        CustomSpannableStringBuilder draftHeader = null;

        convText.setText("");
        callIcon.setVisibility( View.GONE );
        // When the message's error type equals 3, only the failure string is shown, in typeface 1.
        // The draft header, colour and highlighting steps are all skipped.
        if( 3 == msg.getErrorType() ) {
            convText.setText( R.string.messageDownloadFailure );
            convText.setTypeface( FontUtils.getCVTypeface( 1, context) );
        } else {
            int messageType = msg.getMessageType();
            convText.setTypeface(FontUtils.getCVTypeface(2, context));
            // vCard wins over vCal when both checks match. When getMsgContent yields nothing,
            // which is always the case once attachments exist because it then returns null, the
            // localized vcard or vcal label is shown instead.
            if( isMessageContainsVCard(msg, message.getMsgAttachments()) ) {
                bodyText = getMsgContent(message, draftSpannableString, rootview, position);
                if(TextUtils.isEmpty(bodyText)) {
                    bodyText = context.getString(R.string.vcard);
                }
            } else if (isMessageContainsVCal(msg, message.getMsgAttachments()) ) {
                bodyText = getMsgContent(message, draftSpannableString, rootview, position);
                if(TextUtils.isEmpty(bodyText)) {
                    bodyText = context.getString(R.string.vcal);
                }
            } else if ((messageType == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE)
                || (messageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT)) {
                // voice messages show the draft header inside the body, not in the title
                draftTitle = null;
                // A voice message counts as not transcribed when its text is empty or equals the
                // transcription-error string. In that case it shows the voice icon and a fixed
                // label, and a transcribed one shows its own text with the icon hidden.
                if (TextUtils.isEmpty(msg.getText()) ||
                    msg.getText().equals(context.getString(R.string.trascriptionErrorText))) {
                    //Non-transcribed voicemail and voice text messages
                    convText.setTypeface(FontUtils.getCVTypeface(3, context));
                    callIcon.setImageResource(R.drawable.icon_voice_default);
                    callIcon.setVisibility(View.VISIBLE);
                    if (messageType == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE) {
                        bodyText = context.getText(R.string.voicemail);
                    } else if (messageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT) {
                        bodyText = context.getText(R.string.voicetext);
                    }
                } else {                                    // transcribed voice mail and voice text messages
                    convText.setTypeface(FontUtils.getCVTypeface(2, context));
                    callIcon.setVisibility(View.GONE);
                    bodyText = msg.getText();
                }

            } else {
                bodyText = getMsgContent(message, draftSpannableString, rootview, position);
            }

        // Set draft header and set the body to highlighted searched text
            if( msg.getSubType() == IUMessage.MESSAGE_SUBTYPE_DRAFT ) {
                if (draftTitle != null) {
                    draftHeader = getDraftHeader();
                    draftTitle.setVisibility(View.VISIBLE);
                    draftTitle.setTypeface(FontUtils.getCVTypeface(3, context));
                    draftTitle.setVisibility(View.VISIBLE);
                    draftTitle.setTextColor(context.getResources().getColor(R.color.message_text_draft));
                } else {
                    bodyText = getDraftHeader().append(bodyText);
                    convText.setTextColor(context.getResources().getColor(R.color.message_text_draft));
                }
            }
            // Runs for every message with a title view. For non-drafts, draftHeader is still null
            // at this point, so the title text is reset from that null header.
            if (draftTitle != null) {
                draftTitle.setText(highlightSearchedText(draftHeader));
            }

            if (msg.getSubType() == IUMessage.MESSAGE_SUBTYPE_DRAFT) {
                convText.setTypeface(FontUtils.getCVTypeface(3, context));
            }
            // Recoloured on every bind, so a recycled bubble that once held a draft goes back to
            // normal text colour.
            convText.setTextColor(context.getResources().getColor(msg.getSubType() == IUMessage.MESSAGE_SUBTYPE_DRAFT
                    ? R.color.message_text_draft : R.color.message_text));

            convText.setText(highlightSearchedText(bodyText));
        }
    }

    private void setupCallLogMessageBody( final EditCallLogHolder holder, final IUMessage message ) {
        initCallLogMessageTitle(message, holder);
        initCallLogHistory(message, holder, true);
    }

    /**
     * Fills the text container or the attachment container and returns the text to show. For a
     * message with no attachments, the result is its text with smiley spans. For a message with
     * attachments, it builds the attachment views and returns null, which callers treat as empty.
     */
    private CharSequence getMsgContent(final ThreadViewAdapter.IUMessageBubbleModel message,
                                       final SpannableStringBuilder draftSpannableString,
                                       final ViewGroup rootView,
                                       final int position) {

        // get the views from the root view
        ViewGroup conversationAttachmentsContainer = (ViewGroup) rootView.findViewById(R.id.conversationAttachmentsContainer);
        // The attachment container is emptied on every bind. Otherwise, views from a recycled
        // row's previous message would pile up alongside the new ones.
        ViewGroup conversationTextContainer = (ViewGroup) rootView.findViewById(R.id.conversationTextContainer);

        // clean views
        conversationAttachmentsContainer.removeAllViews();

        IUMessage msg = message.getIUMessage();
        CharSequence content = null;
        if( msg.getAttachmentCount() == 0 ) {
            conversationTextContainer.setVisibility( View.VISIBLE );
            conversationAttachmentsContainer.setVisibility( View.GONE );
            content = SmileyParser.getInstance(context).addSmileySpans( context, msg.getText() );
            rootView.setContentDescription( null );
        } else {
            setAttachmentContainer(message, rootView, position, conversationAttachmentsContainer, conversationTextContainer);
        }

        return content;
    }

    private void setAttachmentContainer(ThreadViewAdapter.IUMessageBubbleModel message, ViewGroup rootView, int position, ViewGroup conversationAttachmentsContainer, ViewGroup conversationTextContainer) {
        // set views visibility
        conversationTextContainer.setVisibility(View.GONE);
        // Hides the text area and builds one child view per usable attachment, in order. At the
        // same time, the accessibility description is built from each attachment's label and set
        // on the root, or null when nothing was added.
        conversationAttachmentsContainer.setVisibility(View.VISIBLE);

        // index of the next text attachment
        int numTxtSms = 0;

        // make the content description for sms message
        StringBuilder contentDescStringBuilder = new StringBuilder();

        RichAttachment[] attachments = message.getMsgAttachments();

        if( attachments == null ) {
            rootView.setContentDescription( null );
        } else {
            // A missing mUri is filled by parsing mediaUri. This writes to the model's attachment
            // object, so later binds reuse the parsed Uri.
            for( RichAttachment attachment : attachments ) {
                // if attachment.mUri is null, parse it from the media uri string
                if( attachment.mUri == null ) {
                    attachment.mUri = Uri.parse( attachment.mediaUri );
                }
                String mimeType = attachment.mimeType;

                // The MIME type falls back to one derived from the file name. If both are empty,
                // the attachment is skipped: it gets no view and adds nothing to the description.
                if( TextUtils.isEmpty( mimeType )) {
                    mimeType = Utils.getMimeType( attachment.fileName );
                }

                if( TextUtils.isEmpty( mimeType ) ) {
                    continue;
                }
                numTxtSms = handleMime(message, position, conversationAttachmentsContainer, numTxtSms, contentDescStringBuilder, attachment, mimeType);
            }
            // An empty description becomes null, so the root view carries no blank accessibility
            // text.
            String contentDescription = contentDescStringBuilder.toString();
            if(TextUtils.isEmpty(contentDescription)){
                contentDescription = null;
            }
            rootView.setContentDescription(contentDescription);
        }
    }

    /**
     * Dispatches on MIME type, and the order of checks decides overlaps. Any "application/..."
     * type is only logged, even if Utils.isVCal or isVCard would accept it. A "text/..."
     * attachment that isVCard accepts is shown as a card, not as text, because that check comes
     * first. The updated text-attachment index is returned.
     */
    private int handleMime(ThreadViewAdapter.IUMessageBubbleModel message, int position, ViewGroup conversationAttachmentsContainer, int numTxtSms, StringBuilder contentDescStringBuilder, RichAttachment attachment, String mimeType) {
        if( mimeType.startsWith( "video" )) {
            handleVideo(conversationAttachmentsContainer, contentDescStringBuilder, attachment);
        } else if( mimeType.startsWith( "application" )) {
            Log.w(TAG, "mime type is: "+mimeType);
        } else if( mimeType.startsWith( "audio" ) ) {
            handleAudio(conversationAttachmentsContainer, contentDescStringBuilder, attachment);
        } else if( Utils.isVCal( mimeType, attachment.fileName )) {
            handleVcal(conversationAttachmentsContainer, contentDescStringBuilder);
        } else if( Utils.isVCard( mimeType, attachment.fileName )) {
            handleVcard(conversationAttachmentsContainer, contentDescStringBuilder, attachment);
        } else if( mimeType.startsWith( "image" )) {
            handleImage(conversationAttachmentsContainer, contentDescStringBuilder, attachment);
        } else if( mimeType.startsWith( "text" ) ) {
            numTxtSms = handleText(message, position, conversationAttachmentsContainer, numTxtSms, contentDescStringBuilder, attachment);
            // Unknown file
        } else {
            // Unrecognized types add a placeholder text view only when logging is on. Otherwise
            // they show nothing.
            if (Log.IS_LOGGER_ON){
                TextView txtView = getConvertedTextView();
                txtView.setText( "Unknown Sms Bubble" );
                conversationAttachmentsContainer.addView( txtView );
            }
        }
        return numTxtSms;
    }

    /**
     * Adds a text view for a text attachment and fills it with setupTextView. numTxtSms is the
     * index passed in before it is incremented, so a message with two text parts uses 0 and then
     * 1. The view's tag keeps the bubble model under KEY_MESSAGE.
     */
    private int handleText(ThreadViewAdapter.IUMessageBubbleModel message, int position, ViewGroup conversationAttachmentsContainer, int numTxtSms, StringBuilder contentDescStringBuilder, RichAttachment attachment) {
        TextView txtView = getConvertedTextView();
        conversationAttachmentsContainer.addView(txtView);

        setupTextView(message.getIUMessage(), txtView, attachment, numTxtSms, contentDescStringBuilder, position, null);

        txtView.setContentDescription(attachment.plainTextAttachment);
        txtView.setTag( R.id.KEY_MESSAGE, message );
        ++numTxtSms;
        return numTxtSms;
    }

    private void handleImage(ViewGroup conversationAttachmentsContainer, StringBuilder contentDescStringBuilder, RichAttachment attachment) {
        int containerSize = getContainerSize();
        Point target = new Point(containerSize, containerSize);
        ImageView convertedImageView = getConvertedImageView();
        setViewContentDescription(convertedImageView, R.string.attachment_image, contentDescStringBuilder);
        conversationAttachmentsContainer.addView(convertedImageView);
        setImageViewMarginsLinearLayout(convertedImageView);
        setBackgroundAccordingToApi(convertedImageView, getBackgroundImage());
        convertedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setViewSize(target, convertedImageView);
        Picasso.with(context).load("file://" + attachment.mediaUri).error(R.color.black_color).centerCrop().resize(target.x, target.y).into(convertedImageView);
    }

    /**
     * Shows a contact-card view labelled with the file name. When the attachment has no file name,
     * the last path segment of mediaUri is used, so "/a/b/c.vcf" gives "c.vcf".
     */
    private void handleVcard(ViewGroup conversationAttachmentsContainer, StringBuilder contentDescStringBuilder, RichAttachment attachment) {
        String fileName = attachment.fileName;

        if (TextUtils.isEmpty(fileName)) {
            fileName = Uri.parse(attachment.mediaUri).getLastPathSegment();
        }
        View view = getVCardView(fileName);
        setViewContentDescription(view, R.string.attachment_contact_card, contentDescStringBuilder);
        conversationAttachmentsContainer.addView(view);
        setImageViewMarginsLinearLayout(view);
        setParamsToWrapContent(view);
    }

    /**
     * The calendar label is read from resources once and kept in mBubbleVCalText. Every calendar
     * attachment after that reuses the same string.
     */
    private void handleVcal(ViewGroup conversationAttachmentsContainer, StringBuilder contentDescStringBuilder) {
        if (mBubbleVCalText == null) {
            mBubbleVCalText = context.getResources().getString(R.string.vcal);
        }
        View view = getVCalView(mBubbleVCalText);
        setViewContentDescription(view, R.string.attachment_calendar, contentDescStringBuilder);

        conversationAttachmentsContainer.addView(view);
        setImageViewMarginsLinearLayout(view);
        setParamsToWrapContent(view);

    }

    /**
     * Adds an audio view labelled with the attachment's file name, using wrap-content sizing and
     * the same margins as the other attachments.
     */
    private void handleAudio(ViewGroup conversationAttachmentsContainer, StringBuilder contentDescStringBuilder, RichAttachment attachment) {
        View audioView = getAudioView(attachment.fileName);

        setViewContentDescription(audioView, R.string.attachment_audio, contentDescStringBuilder);

        conversationAttachmentsContainer.addView(audioView);
        setImageViewMarginsLinearLayout(audioView);
        setParamsToWrapContent(audioView);
    }

    /**
     * Shows a video as a square preview. A preview already cached for the file Uri is set at once.
     * On a cache miss, a VideoPreviewLoader is started for this image view to load it
     * asynchronously.
     */
    private void handleVideo(ViewGroup conversationAttachmentsContainer, StringBuilder contentDescStringBuilder, RichAttachment attachment) {
        ImageView videoImagePreview = getConvertedImageView();

        int containerSize = getContainerSize();
        Point target = new Point(containerSize, containerSize);
        File video = new File(attachment.mediaUri);
        Uri attachmentUri = Uri.fromFile(video);

        setBackgroundAccordingToApi(videoImagePreview, getBackgroundImage());
        conversationAttachmentsContainer.addView(videoImagePreview);
        setImageViewMarginsLinearLayout(videoImagePreview);
        setViewContentDescription(videoImagePreview, R.string.attachment_video, contentDescStringBuilder);
        setContainerLayout(videoImagePreview, target);
        videoImagePreview.setScaleType(ImageView.ScaleType.FIT_XY);

        Drawable previewImage = mCachedVideoPreview.get(attachmentUri);
        if(previewImage != null) {
            videoImagePreview.setImageDrawable(previewImage);
        } else {
            BubbleViewProvider.VideoPreviewLoader loader = new BubbleViewProvider.VideoPreviewLoader(videoImagePreview);
            loader.execute(attachmentUri);
        }
    }

    // Scales a bitmap to a fixed width, keeping its aspect ratio
    private static Transformation transformation = new Transformation() {

        // The target width is converted from 150 dp to pixels once, with the application context,
        // when the transformation object is created, so it does not follow later density changes.
        private int targetWidth = (int) Utils.convertDpToPx(150.0F, EncoreApplication.getContext());

        @Override
        public Bitmap transform(final Bitmap source) {

            // Scales the bitmap to targetWidth and keeps its aspect ratio.
            int desiredWidth = targetWidth;
            // The height is scaled by the source's height-to-width ratio in double precision.
            // Integer division would turn 200/300 into 0. With targetWidth 450, a 300 by 200
            // source becomes 450 by 300.
            int desiredHeight = (int) (desiredWidth * ((double) source.getHeight() / source.getWidth()));

            Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false);

            // createScaledBitmap can hand back the same bitmap when no scaling is needed. The
            // source is recycled only when a new bitmap replaced it, so the returned bitmap is
            // never recycled.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "transformation" + " desiredWidth";
        }
    };

    /**
     * Holder for sending rows. It adds the delete checkbox to the inherited sending fields and is
     * stored as the view tag so getSendingView can reuse it.
     */
    class EditHolder extends BubbleViewProvider.SendingHolder {
        CheckBox button;
    }

    /**
     * Holder for call-log rows. It adds the delete checkbox to the inherited call-log fields, and
     * getCallLogView reads it back from the tag of a recycled view.
     */
    class EditCallLogHolder extends BubbleViewProvider.CallLogHolder {
        CheckBox button;
    }
}
