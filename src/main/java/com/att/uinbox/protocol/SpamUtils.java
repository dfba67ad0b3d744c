/*
 * Recognises and cleans up the text exchange with a spam-reporting service, and builds the UI
 * pieces for it, all through the single INSTANCE. Incoming texts are classed as spam-service
 * messages when they contain one of three localized resource strings. Outgoing texts count when
 * their body is digits only and their recipients contain the configured service number.
 * isInteralSpamReplyMsgSpam combines these tests with the reply counter kept in
 * MetaSwitchSettings, and delete can lower that same counter. openThread loads a conversation
 * asynchronously and launches its thread screen, and getReportAsSpamSpan styles the report label.
 */
package com.att.uinbox.protocol;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.implementation.ConversationListManager;
import com.att.appservices.interfaces.ConversationListModelProvider;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.data.Conversation;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.ui.utils.CustomSpannableStringBuilder;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.DeleteManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum SpamUtils {
    INSTANCE;

    private static final String TAG = "SpamUtils";


    /**
     * Check if the current text message is a reply message coming back from spam service
     *
     * @param messageBody the text message body
     */
    public boolean isSpamServiceReplyMessage(String messageBody) {
        // Matching uses contains, so the resource text may sit anywhere inside a longer body; a
        // null or empty body gives false.
        String replyMsg = EncoreApplication.getContext().getResources().getString(R.string.nowReplyWithTheSender);
        return TextUtils.isEmpty(messageBody) ? false : messageBody.contains(replyMsg);
    }


    /**
     * Check if the current text message is an appreciation message coming back from spam service
     *
     * @param messageBody the text message body
     */
    public boolean isSpamServiceAppreciateMessage(String messageBody) {
        String appreciateMessage = EncoreApplication.getContext().getResources().getString(R.string.freeMessageThankyou);
        return TextUtils.isEmpty(messageBody) ? false : messageBody.contains(appreciateMessage);
    }


    /**
     * Same substring test as the two checks above, made against the could-not-identify resource
     * text.
     */
    public boolean isCouldntIdentifyMessage(String messageBody) {
        String identifyMessage = EncoreApplication.getContext().getResources().getString(R.string.freeMessageWecouldnot);
        return TextUtils.isEmpty(messageBody) ? false : messageBody.contains(identifyMessage);
    }


    public String getSpamServiceNumber() {
        // Reads the number from the "spamNumber" setting; the second argument is passed as the
        // fallback.
        return MetaSwitchSettings.INSTANCE.getStringFromSettings("spamNumber", "7726");
    }

    /**
     * Check if the message was sent by us to the spam service number
     *
     * @param recepients the text message recipient phone number
     */
    public boolean isNumberMessageSentByUsToSpamService(String body, String recepients) {
        // The conditional binds loosest: empty recipients give false, otherwise both the recipient
        // substring match and a digit-only body are required. Because it is a substring test, a
        // longer recipient number that embeds the service number also matches.
        return TextUtils.isEmpty(recepients) ? false : recepients.contains(SpamUtils.INSTANCE.getSpamServiceNumber())
            && isContainsOnlyDigits(body);
    }

    /**
     * check if expected string contains only digits
     */
    private boolean isContainsOnlyDigits(final String str) {
        // Looks for any non-digit, so an empty body counts as digits only and returns true.
        Pattern p = Pattern.compile("\\D");
        Matcher m = p.matcher(str);
        return !m.find();
    }

    /**
     * Check if the message was received from spam service and contains spam message
     *
     * @param msg the message received
     */
    public boolean isInteralSpamReplyMsgSpam(IUMessage msg) {
        // A reply text counts only while the shared reply counter is above zero, and delete with
        // isDecrease lowers that counter. A digit-only message sent to the service number counts
        // whatever the counter is.
        return (SpamUtils.INSTANCE.isSpamServiceReplyMessage(msg.getText()) && (MetaSwitchSettings.INSTANCE.getSpamReplyMessageCounter() > 0)) ||
            SpamUtils.INSTANCE.isNumberMessageSentByUsToSpamService(msg.getText(), msg.getRecipients());
    }

    public void delete(final IUMessage msg, final boolean isDecrease) {
        Log.infoWithTrace("delete");
        MBox.getInstance().getThreadsLookUpDB().print();
        try {
            final long id = msg.getId();
            Log.v(TAG, "spam: 'reply' or 'number' message marked as delete, encore_id:" + id + " backend_id:" + msg.getBackendID()+" "+msg.getText());
            // Runs in a fixed order: the unreconciled row is updated with -1, then DeleteManager
            // marks the id, then the in-memory status is set. A UInboxException skips the
            // remaining steps, including the counter decrease.
            MBox.getInstance().getUnReconciledMsgsDB().updateMessagesByEncoreIds(new long[]{id}, -1);
            final ArrayList<Long> iDsToDelete = new ArrayList<>(1);
            iDsToDelete.add(id);
            DeleteManager.INSTANCE.markMessagesAsDeleted(iDsToDelete, true);
            msg.setMessageStatus(IUMessage.Status.DELETED);
            if (isDecrease) {
                MetaSwitchSettings.INSTANCE.decreaseSpamReplyMessageCounter();
            }
        } catch (UInboxException e) {
            Log.e(TAG, e);
        }
    }

    /**
     * Opens the thread screen of the conversation with the given thread id
     *
     * @param id the thread id
     */
    public void openThread(long id, ConversationListModelProvider conversationListModelProvider) {
        // Negative ids are ignored; the screen opens only once the provider's callback hands back
        // the conversation.
        if (id >= 0) {
            ConversationListModelProvider listManager = conversationListModelProvider;
            listManager.getConversationByIdAsync(id, new ConversationListManager.ConversationCallBack() {
                @Override
                public void onCoversationReady(Conversation conversation) {
                    openThreadScreen(conversation);
                }
            });
        }
    }

    private void openThreadScreen(Conversation conv) {
        // A null conversation from the callback opens nothing.
        if (conv != null) {
            Intent intent = new Intent(EncoreApplication.getContext(), ConversationThreadScreen.class);
            intent.putExtra("thread_id", conv.conversationId);
            intent.putExtra("phone_number", conv.participants);
            intent.putExtra("sender", conv.mSender);
            intent.putExtra("phone_lookup_pairs", conv.mPhoneLookupPairs);
            String[] recipientsArray = new String[conv.recipients.size()];
            conv.recipients.toArray(recipientsArray);
            intent.putExtra("recipients", recipientsArray);
            intent.putExtra("message_subtype", conv.mSubType);
            intent.putExtra("unread_messages_count", conv.unreadMessageCount);
            // Needed because the activity is started from the application context rather than from
            // an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            EncoreApplication.getContext().startActivity(intent);
        }
    }

    public SpannableStringBuilder getReportAsSpamSpan() {
        String reportAsSpam = (String) EncoreApplication.getContext().getText(R.string.reportAsSpam);
        final String spam = reportAsSpam + " ";
        final int len = reportAsSpam.length();
        final Typeface tf = FontUtils.getCVTypeface(12);
        SpannableStringBuilder spanString = new CustomSpannableStringBuilder(spam);
        // The span covers the label plus its trailing space (len + 1) and applies only the style
        // flags of the size-12 typeface, not the typeface itself.
        spanString.setSpan(new StyleSpan(tf.getStyle()), 0, len + 1, 0);
        return spanString;
    }
}
