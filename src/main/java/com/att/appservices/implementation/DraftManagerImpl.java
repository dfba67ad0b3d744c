/*
 * Runs draft operations for the messaging screens on a shared background thread pool and reports
 * each result on a Handler tied to the caller's callback. Each public method registers a Handler
 * for its callback and then queues one task object. The tasks create a draft, update it from the
 * composer's spannable text, send it, or copy content from a uri into draft attachments. The
 * update path orders the text's spans by start offset, cuts the text around media placeholder
 * characters into text attachments through UInboxManager, and marks each piece with an
 * InsertTextSpan. Tasks hold their callback weakly and post the outcome through the Handler found
 * in the callback map, so a callback removed with unregisterCallback gets no result.
 */
package com.att.appservices.implementation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.interfaces.DraftManager;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.ui.UInboxException;
import com.att.ui.data.Contact;
import com.att.ui.media.InsertTextSpan;
import com.att.ui.media.MediaSpan;
import com.att.ui.model.ContactsManager;
import com.att.ui.model.MessageManager;
import com.att.ui.model.UInboxManager;
import com.att.ui.screen.SmsScreen;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.CustomSpannableStringBuilder;
import com.att.ui.utils.MutableInteger;
import com.att.ui.utils.MutableLong;
import com.att.ui.utils.TextUtilities;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.att.uinbox.db.AttachmentsTable;

/**
 * All instances share one static executor, but each instance keeps its own callback-to-Handler
 * map, so a callback registered on one instance gets no results for tasks queued through another.
 */
public class DraftManagerImpl implements DraftManager {

    private static final String TAG = DraftManagerImpl.class.getSimpleName();
    /**
     * Created once, by the first constructor call under the class lock, and shared by all
     * instances. A cached pool starts threads as needed, so queued tasks can run at the same time
     * and finish in any order.
     */
    private static ExecutorService _executer = null;
    /**
     * Maps each registered callback to the Handler of the thread that first registered it. Every
     * access is synchronized on the map, because pool threads read it while callers add and remove
     * entries. The map holds each callback strongly until unregisterCallback removes it.
     */
    private final HashMap<BaseDraftManagerCallback, Handler> _callBacksUIDsToHandlersMap = new HashMap<>();

    public DraftManagerImpl() {
        // Locking on the class keeps two constructors on different threads from both creating a
        // pool.
        synchronized (DraftManagerImpl.class) {
            if (_executer == null)
                _executer = Executors.newCachedThreadPool();
        }
    }

    @Override
    public void unregisterCallback(BaseDraftManagerCallback callback) {
        synchronized (_callBacksUIDsToHandlersMap) {
            // After removal, a task that is still running finds no Handler and only logs its
            // result instead of calling back.
            _callBacksUIDsToHandlersMap.remove(callback);
        }
    }

    @Override
    public void createDraft(String contactPhoneNumbers, boolean isGrp, int messageType, boolean proceedToSend, long threadId,
                            String[] recipientsArr, String participantsLookups, boolean needCreateLastTexttableNumber, OnDraftCreatedCallback callback) {
        // The Handler is registered before the task is queued, so it is in place by the time the
        // pool thread posts.
        createHandlerForCallbackIfNeeded(callback);
        CreateDraftAsync creator = new CreateDraftAsync(contactPhoneNumbers, isGrp, messageType, proceedToSend, threadId, recipientsArr, participantsLookups, needCreateLastTexttableNumber, callback);
        _executer.execute(creator);
    }

    /**
     * synchronized only covers building and queueing the task. The update itself runs later on a
     * pool thread, so two calls can still overlap. The text builder is changed in place on that
     * thread and handed back in the callback.
     */
    @Override
    public synchronized void updateDraft(final Context context, final long threadId,
                                         final long msgId, final int messageType, final String[] recipientsArr, final boolean isGroupMode,
                                         final SpannableStringBuilder text, final String externalMimeType,
                                         boolean proceedToSend, boolean isForceMMS, boolean rebuildTextSpans, boolean isFinish,
                                         String contactPhoneNumbers,  String participantsLookups ,
                                         int attachmentsCount, OnDraftUpdatedCallback callback) {
        createHandlerForCallbackIfNeeded(callback);
        UpdateDraftAsync updater = new UpdateDraftAsync(context, threadId, msgId, messageType, recipientsArr, text, externalMimeType, isGroupMode,
                proceedToSend, isForceMMS, rebuildTextSpans, isFinish, contactPhoneNumbers, participantsLookups, attachmentsCount, callback);
        _executer.execute(updater);
    }

    @Override
    public void sendDraft(long msgId, boolean isGroup, OnDraftSentCallback callback) {
        createHandlerForCallbackIfNeeded(callback);
        // The false flag selects the regular send path; sendForwardedVMDraft passes true for the
        // forwarded voicemail path.
        SendDraftAsync sender = new SendDraftAsync(msgId, isGroup, false, callback);
        _executer.execute(sender);
    }

    @Override
    public void sendForwardedVMDraft(long msgId, boolean isGroup, OnDraftSentCallback callback) {
        createHandlerForCallbackIfNeeded(callback);
        SendDraftAsync sender = new SendDraftAsync(msgId, isGroup, true, callback);
        _executer.execute(sender);
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so the first registration of a
     * callback must come from a thread that has a Looper. All later results for that callback are
     * delivered on that thread, because later calls with the same callback keep the first Handler.
     */
    private void createHandlerForCallbackIfNeeded(BaseDraftManagerCallback callback) {
        synchronized (_callBacksUIDsToHandlersMap) {
            if (!_callBacksUIDsToHandlersMap.containsKey(callback)) {
                _callBacksUIDsToHandlersMap.put(callback, new Handler());
            }
        }
    }

    /**
     * Reports success as updatedIUMsg being non-null, and passes along the text after its spans
     * were rebuilt. A null callback, or one that is not in the map, is only logged.
     */
    private void postUpdateCallbackOnHandler(final IUMessage updatedIUMsg, final BaseDraftManagerCallback callBack, final SpannableStringBuilder text) {
        final Handler callBackHandler = getHandlerForCallback(callBack);

        if (callBackHandler == null)
            Log.i(TAG, "update completed with no callback");
        else
            callBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnDraftUpdatedCallback) callBack).onDraftUpdated(updatedIUMsg != null, updatedIUMsg, text);
                }
            });
    }

    /**
     * Same pattern as the update poster: a null message is reported as failure.
     */
    private void postDraftCreatedCallbackOnHandler(final IUMessage updatedIUMsg, final BaseDraftManagerCallback callBack) {
        final Handler callBackHandler = getHandlerForCallback(callBack);

        if (callBackHandler == null)
            Log.i(TAG, "create completed with no callback");
        else
            callBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnDraftCreatedCallback) callBack).onDraftCreated(updatedIUMsg != null, updatedIUMsg);
                }
            });
    }

    /**
     * The result code is passed through unchanged; SendDraftAsync leaves it at -1 when sending
     * throws.
     */
    private void postSentCallbackOnHandler(final int result, final IUMessage messageSent, final BaseDraftManagerCallback callBack) {
        final Handler callBackHandler = getHandlerForCallback(callBack);

        if (callBackHandler == null)
            Log.i(TAG, "sent completed with no callback");
        else
            callBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnDraftSentCallback) callBack).onDraftSent(result, messageSent);
                }
            });
    }

    /**
     * Posts the single-attachment result. On failure CreateAttachmentAsync passes null text, while
     * the message id and position are still delivered.
     */
    private void postAttachmentCreatedCallbackOnHandler(final boolean sucessfully, final long msgId,
                                                        final SpannableStringBuilder text, final int position,
                                                        final BaseDraftManagerCallback callBack) {
        final Handler callBackHandler = getHandlerForCallback(callBack);

        if (callBackHandler == null)
            Log.i(TAG, "attachment create completed with no callback");
        else
            callBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnAttachmentCreatedCallback) callBack).onAttachmentCreated(sucessfully, msgId, text, position);
                }
            });
    }

    /**
     * Batch counterpart of the single-attachment poster. The cast inside the Runnable requires the
     * registered callback to be an OnAttachmentsCreatedCallback.
     */
    private void postAttachmentsCreatedCallbackOnHandler(final boolean sucessfully, final long msgId,
                                                         final SpannableStringBuilder text, final int position,
                                                         final BaseDraftManagerCallback callBack) {
        final Handler callBackHandler = getHandlerForCallback(callBack);

        if (callBackHandler == null)
            Log.i(TAG, "attachment create completed with no callback");
        else
            callBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnAttachmentsCreatedCallback) callBack).onAttachmentsCreated(sucessfully, msgId, text, position);
                }
            });
    }


    /**
     * Returns null both for a null callback and for one never registered or already unregistered;
     * the posting methods treat that as nobody to notify.
     */
    private Handler getHandlerForCallback(BaseDraftManagerCallback callBack) {
        synchronized (_callBacksUIDsToHandlersMap) {
            return callBack == null ? null : _callBacksUIDsToHandlersMap.get(callBack);
        }
    }

    /**
     * Collects every span on the text, of any type, and returns them sorted by start offset.
     * Arrays.sort on objects is stable, so spans with equal starts keep the order getSpans gave
     * them. For spans starting at 12, 0 and 5, the result holds the spans starting at 0, 5 and 12.
     * Text with no spans gives an empty array.
     */
    private Object[] getSpansByDisplayOrder(SpannableStringBuilder text) {
        Object[] spansArray = text.getSpans(0, text.length(), Object.class);
        int length = spansArray.length;

        int i = 0;
        ComparableSpan[] comparableSpansArray = new ComparableSpan[length];
        for (Object spanItem : spansArray) {
            ComparableSpan cspan = new ComparableSpan(spanItem, text.getSpanStart(spanItem));
            comparableSpansArray[i++] = cspan;
        }
        Arrays.sort(comparableSpansArray);
        Object[] spans = new Object[spansArray.length];
        for (int j = 0; j < length; j++) {
            spans[j] = comparableSpansArray[j].getSpan();
        }
        return spans;
    }

    /**
     * Always returns the whole text as a plain string. With forceMMS, the full range 0..length is
     * also stored as one text attachment and covered by an InsertTextSpan that carries its id.
     * Without forceMMS the message stays text only and no attachment is made.
     */
    private String getTextBlock(Context context, long msgId, SpannableStringBuilder builder, boolean forceMMS) {
        String textBlock;

        // skip adding text attachment if it is text only message and forceMMS is false
        if (forceMMS) {
            StringBuilder scratch = new StringBuilder(); // to get contentIds for the text attachment
            long attachId = UInboxManager.INSTANCE.addTextAttachment(msgId, "file1.txt", builder, 0, builder.length(), scratch);
            Log.i(TAG, "==== create text block attachment attachId=" + attachId);
            // set span
            InsertTextSpan textSpan = new InsertTextSpan(context, attachId);
            builder.setSpan(textSpan, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textBlock = builder.toString();
        return textBlock;
    }

    /**
     * Builds text attachments around the inserted media spans, adds them to the
     * message and handles text span removing
     *
     * @param msgId
     * @param forceMMS
     * @return String text block of sms messages based on new spans
     */
    private String addAttachmentsFromSpannableString(Context context, long msgId,
                                                     SpannableStringBuilder builder,
                                                     boolean forceMMS, // text only message
                                                     boolean rebuildTextSpans, // if rebuild text spans is needed
                                                     Object[] spans, int msgType, String externalMimeType) {
        // Walks the spans in display order, keeping textStart as the offset where the next text
        // piece begins. Each span whose start character is a media placeholder closes the text
        // before it into an attachment and moves textStart past the media. Example: text "ab",
        // Utils.NEW_LINE_CHAR at 2 and a media char at 3. With textStart 0, sp becomes 2, "ab" is
        // stored as file1 with an InsertTextSpan over 0..2, and textStart becomes the media span's
        // end.
        Log.i(TAG, "addAttachmentsFromSpannableString. Adding attachment to the message : " + msgId);
        int textStart = 0; // start text attachment
        // Numbers the text attachment names. Pieces cut before media are named file1, file2 and so
        // on, while the final tail piece gets a .txt suffix.
        int fileCounter = 1;
        // Stays true until a media placeholder is met. It decides below whether the text goes out
        // as a plain block or as text attachments.
        boolean isPlainText = true;

        // Spans that start at or past this length are ignored, and the final text piece ends here.
        int textLen = TextUtilities.getLengthWithoutTrailedSpace(builder);

        String textBlock;
        // builder for all content ids of text attachments
        StringBuilder buff = new StringBuilder(textLen + 20); //textlen + 'Content-Id: ' cr lf

        for (Object o : spans) {
            int start = builder.getSpanStart(o);
            int spanEnd = builder.getSpanEnd(o);

            Log.i(TAG, "start=" + start + " spanEnd=" + spanEnd + " span=" + o.getClass().getName());

            // A span starting at or beyond textLen cannot open a text piece or a media item, so it
            // is skipped.
            if (start >= textLen) {
                Log.e(TAG, "start=" + start + " >= textLen=" + textLen);
                continue;
            }

            long attachId;
            if (o instanceof InsertTextSpan) {
                // Without a rebuild, an existing text span is kept as is and textStart jumps to
                // its end, so that text is not stored a second time. With a rebuild, the old span
                // is dropped and the same text gets a new attachment and span further on.
                if (!rebuildTextSpans) {
                    textStart = spanEnd;
                    continue;
                } else {
                    // remove span from text
                    builder.removeSpan(o);
                }
            }

            // Media is recognised by the placeholder character at the span start, not by the
            // span's class, so any span type that starts on such a character counts.
            if (isInsertedImageSpanAt(builder, start)) {
                isPlainText = false;
                // Text becomes an attachment only when some text lies between the previous cut and
                // this media item.
                if (start > textStart) {
                    int sp = start;
                    // A newline right before the media is left out of the text piece, unless that
                    // newline is the first character of the piece; in that case it is kept, which
                    // keeps the piece from being empty.
                    if (start > 0 && builder.charAt(start - 1) == Utils.NEW_LINE_CHAR && ((start - 1) != textStart)) {
                        sp = start - 1;
                    }
                    // get text block
                    // (msgid, name, content, startIndex, stopIndex, outBuffer
                    // returns  long created attchment id
                    attachId = UInboxManager.INSTANCE.addTextAttachment(msgId, "file" + fileCounter++, builder, textStart, sp, buff);
                    Log.i(TAG, "create text attachment attachId=" + attachId);
                    // set span
                    InsertTextSpan textSpan = new InsertTextSpan(context, attachId);
                    builder.setSpan(textSpan, textStart, sp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A newline right after the media is skipped as well, so the next text piece
                // starts after it. The spanEnd < textLen check keeps charAt within range.
                if (spanEnd < textLen && builder.charAt(spanEnd) == Utils.NEW_LINE_CHAR) { // at the end of text
                    spanEnd++; // take the rest of newline to last text span
                }
                textStart = spanEnd;
            }
        }
        // for text only message or mms text block
        if (isPlainText && msgType != IUMessage.MESSAGE_TYPE_MMS) {
            textBlock = getTextBlock(context, msgId, builder, forceMMS);
        } else {
            // handle last part of text
            if (textStart < textLen) {
                long attachId = UInboxManager.INSTANCE.addTextAttachment(msgId, "file" + fileCounter++ + ".txt", builder, textStart,
                        textLen, buff);
                // set span
                InsertTextSpan textSpan = new InsertTextSpan(context, attachId);
                builder.setSpan(textSpan, textStart, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textBlock = buff.toString();
        }

        return textBlock;
    }

    /**
     * Check whether the spannable string builder at the index is inserted image span
     *
     * @param s     the spannable string builder
     * @param start start position
     * @return true if inserted image span, otherwise false
     */
    private static boolean isInsertedImageSpanAt(CharSequence s, int start) {
        // The bounds check comes first, so a start of -1, which getSpanStart gives for a span not
        // on the text, returns false, and so does a start at or past the length. Otherwise the
        // result is true only for the image, audio, video, location, vcal or vcard placeholder
        // characters from Utils.
        return (start >= 0 && (s.length() >= start + 1) && (s.charAt(start) == Utils.TAG_SPAN_IMAGE_CHAR
                || s.charAt(start) == Utils.TAG_SPAN_AUDIO_CHAR || s.charAt(start) == Utils.TAG_SPAN_VIDEO_CHAR
                || s.charAt(start) == Utils.TAG_SPAN_LOCATION_CHAR || s.charAt(start) == Utils.TAG_SPAN_VCAL_CHAR
                || s.charAt(start) == Utils.TAG_SPAN_VCARD_CHAR));
    }

    /**
     * Resolves a number only for a non-null array of at most one recipient and a threadId of 0 or
     * more. The number goes through ContactUtils.convertNumberToE164 and is looked up as a
     * contact, first by its lookup key from participantsLookups, then in the contacts DB when
     * contactId is -1. For exactly one recipient that maps to a contact with a positive id, the
     * result is that contact's last textable number for the thread; otherwise it is the converted
     * number. Any other input returns null, and an empty array returns an empty string.
     * fromContacts is only logged.
     */
    protected String createLastTextableNumberFor(String[] recipientsArr, boolean fromContacts, String participantsLookups, long mThreadId) {
        String contactPhoneNumbers = null;
        if (recipientsArr != null && mThreadId >= 0 && recipientsArr.length <= 1) {
            Log.i(TAG, "createLastTextableNumberFor number of recipients=" + recipientsArr.length + " participantsLookups="
                    + participantsLookups + " fromContact=" + fromContacts + " mThreadId="+ mThreadId);
            HashMap<String, String> phonesLookups = IUMessage.getPhoneLookupsMap(participantsLookups);
            contactPhoneNumbers = "";
            Context context = EncoreApplication.getContext();

            for (int i = 0; i < recipientsArr.length; i++) {
                String myContactsAddr = ContactUtils.convertNumberToE164(recipientsArr[i]);
                contactPhoneNumbers = myContactsAddr;
                String lookup = phonesLookups.get(myContactsAddr);
                Contact contact = ContactsManager.getInstance().lookupContactOrCreateUnknown(context, lookup, myContactsAddr);
                if (contact.contactId == -1) {
                    //try look up in the contact DB..
                    contact = ContactsManager.getInstance().lookupContactByPhoneFromDB(context, myContactsAddr);
                }
                // contact can be null after the DB lookup, hence the null check before reading its
                // id.
                if (contact != null && contact.contactId > 0 && recipientsArr.length == 1) {
                    contactPhoneNumbers = ContactUtils.getLastTextableNumberFor(context, contact.contactId, mThreadId);
                }
            }
        } else {
            Log.i(TAG, "createLastTextableNumberFor:   Group conversation no need to fetch the last texteble number");
        }
        return contactPhoneNumbers;
    }

    /*
     * copies the content at the uri into a local attachment of the draft and links it into the text
     **/
    private boolean createAttachment(Context context, Activity activity, MessageManager msgManager, Uri uri, CustomSpannableStringBuilder builder, long threadId, MutableInteger positionMutable,
                                     MutableLong messageId, boolean isGrp, String participantsLookups, String contactPhoneNumbers, String fileName, int contentType) {
        // Order matters: the draft must exist before the file is stored, because the local file
        // name and the attachment row use messageId.value. The id is written back through the
        // MutableLong, so the caller, and the next call in a batch, reuse the same draft.
        String localUri = null;
        try {
            messageId.value = createNewDraft(messageId.value, contactPhoneNumbers, isGrp, IUMessage.MESSAGE_TYPE_MMS, false, threadId, participantsLookups);
            // Index 0 of the returned array holds the display name and index 2 holds the mime
            // type.
            String[] metaData = Utils.getNameAndExtentionAndMimeType(context, uri, contentType, fileName);
            String displayName = metaData[0];
            String mimeType = metaData[2];

            InputStream input = Utils.streamFromUri(context, uri.toString());
            // The mime type is passed as a StringBuilder and read back afterwards, so the
            // attachment row gets whatever type the file-name step leaves in it.
            StringBuilder mutableMimeType = new StringBuilder(mimeType);
            localUri = MBox.getInstance().generateLocalAttachmentFileName(context, input, messageId.value, "", mutableMimeType);
            long attachmentId = MBox.getInstance().findOrCreateAttachment(-1, messageId.value, -1, localUri, mutableMimeType.toString(), AttachmentsTable.TYPE_ATTACHMENT_DRAFT, displayName);
            // linkPicture places the attachment into builder at positionMutable. Both objects
            // belong to the caller, so any change it makes to them is seen there.
            UInboxManager.INSTANCE.linkPicture(activity, msgManager, builder, positionMutable,
                    attachmentId, Uri.parse(localUri), contentType, displayName);
        } catch (Exception e) {
            // Any exception, including one from linkPicture after the row was created, gives
            // false. A draft created at the start of this call stays, and its id is already in
            // messageId.
            Log.e(TAG, e);
            return false;
        }
        // Success means that a local file name was produced and no step failed. A failure is
        // logged and returns false.
        return !TextUtils.isEmpty(localUri);
    }

    /**
     * Grants this app's own package read access to the uri, only when ApplicationUtils reports
     * KitKat or above.
     */
    private void grantUriPermissions(Context context, Uri imageUri) {
        if (ApplicationUtils.isKitKatAndAbove()) {
            context.grantUriPermission(context.getPackageName(), imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @Override
    public void createAttachment(Activity activity, MessageManager msgManager, SpannableStringBuilder text, Uri uri, String fileName, int contentType, long threadId,
                                 long messageId, String contactPhoneNumbers, String participantsLookups, boolean isGrp, OnAttachmentCreatedCallback callback) {
        createHandlerForCallbackIfNeeded(callback);
        CreateAttachmentAsync updater = new CreateAttachmentAsync(activity, msgManager, text, uri, fileName, contentType, threadId,
                messageId, contactPhoneNumbers, participantsLookups, isGrp, callback);
        _executer.execute(updater);
    }

    @Override
    public void createAttachments(Activity activity, MessageManager msgManager, SpannableStringBuilder text, ArrayList<SmsScreen.AttachmentParams> attachmentParamsList,
                                  long threadId, long messageId, String contactPhoneNumbers, String participantsLookups, boolean isGrp, OnAttachmentsCreatedCallback callback) {
        createHandlerForCallbackIfNeeded(callback);
        CreateAttachmentsAsync updater = new CreateAttachmentsAsync(activity, msgManager, text, attachmentParamsList, threadId, messageId,
                contactPhoneNumbers, participantsLookups, isGrp, callback);
        _executer.execute(updater);
    }

    /**
     * Creates a draft only when msgId is -1 or 1; any other id is returned unchanged. If creation
     * throws, the error is logged and the incoming id is returned, so callers carry on with that
     * id.
     */
    private long createNewDraft(long msgId, String contactPhoneNumbers, boolean isGrp, int type,
                                boolean fromContact, long threadId, String participantsLookups) {
        if (msgId == -1 || msgId == 1) { // first time, create
            try {
                IUMessage message = UInboxManager.INSTANCE.addIUMessageDraft(contactPhoneNumbers, isGrp, type, fromContact, threadId, participantsLookups);
                Log.i(TAG, "Create New Draft messageId=" + msgId + " created draft " + message.getId());
                msgId = message.getId();
            } catch (UInboxException e) {
                Log.e(TAG, e);
            }
        }
        return msgId;
    }

    /**
     * Wraps a span together with its start offset so spans can be sorted by position; equals and
     * compareTo both look at the start offset only.
     */
    private static class ComparableSpan implements Comparable<ComparableSpan> {
        private Object span;
        private int spanStart;

        ComparableSpan(Object span, int spanStart) {
            this.span = span;
            this.spanStart = spanStart;
        }

        @Override
        public boolean equals(Object another) {
            return another instanceof ComparableSpan && this.compareTo((ComparableSpan) another) == 0;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public int compareTo(ComparableSpan another) {
            return spanStart > another.spanStart ? 1 : (spanStart < another.spanStart ? -1 : 0);
        }

        public Object getSpan() {
            return span;
        }
    }

    /**
     * Declared as an inner class, not static, so subclasses can call the outer instance's helpers
     * and callback map. The task keeps only a weak reference to the callback: get() returns null
     * once the callback has been collected, and the posting methods then just log.
     */
    abstract class DraftManagerBasicWeakCallbackTask implements Runnable {
        WeakReference<BaseDraftManagerCallback> _callbackRef;

        DraftManagerBasicWeakCallbackTask(BaseDraftManagerCallback callback) {
            _callbackRef = new WeakReference<>(callback);
        }
    }

    /**
     * Sends the draft on a pool thread and reports the result code together with the message row
     * read from MBox.
     */
    class SendDraftAsync extends DraftManagerBasicWeakCallbackTask {
        private long _msgId;
        private boolean _isGroup;
        private boolean _isVM;

        SendDraftAsync(long msgId, boolean isGroup, boolean isVM, OnDraftSentCallback callback) {
            super(callback);

            _msgId = msgId;
            _isGroup = isGroup;
            _isVM = isVM;
        }

        @Override
        public void run() {
            // Stays -1 if a UInboxException is thrown, and the callback then receives that value.
            int result = -1;
            UInboxManager uinboxManager = UInboxManager.INSTANCE;

            IUMessage messageSent = null;
            try {
                // The forwarded voicemail path needs the message object before sending, so it
                // reads the message first. The regular path sends by id and reads the row
                // afterwards, so the callback sees the message as it is after the send.
                if (_isVM) {
                    messageSent = MBox.getInstance().getMessageByMessageId(_msgId);
                    result = uinboxManager.sendForwardedVMDraft(messageSent, _isGroup);
                } else {
                    result = uinboxManager.sendDraft(_msgId, _isGroup);
                    messageSent = MBox.getInstance().getMessageByMessageId(_msgId);
                }
            } catch (UInboxException e) {
                Log.e(TAG, "failed sending forwarded VM draft", e);
            }

            postSentCallbackOnHandler(result, messageSent, _callbackRef.get());
        }
    }

    /**
     * Rebuilds the draft from the composer text. It makes sure a draft exists, turns the text into
     * attachments and a text block, saves the draft, and on finish copies the attachment rows to
     * it.
     */
    class UpdateDraftAsync extends DraftManagerBasicWeakCallbackTask {
        /**
         * Stays null when saving fails, and the callback reports that as failure.
         */
        private IUMessage _updatedIUMsg;
        private Context _context;
        private long _threadId;
        private long _msgId;
        private int _messageType;
        private SpannableStringBuilder _text;
        private String _externalMimeType;
        private boolean _isGrp;
        private boolean _proceedToSend;
        private boolean _isForceMMS;
        private boolean _rebuildTextSpans;
        private boolean _isFinish;
        private String _contactPhoneNumbers;
        private String _participantsLookups;
        private int _attachmentsCount;

        public UpdateDraftAsync(Context context, long mThreadId, long mMsgId, int mMessageType, String[] recipientsArr /* not in use */
                , SpannableStringBuilder text, String externalMimeType, boolean isGrp, boolean proceedToSend, boolean isForceMMS,
                                boolean rebuildTextSpans, boolean isFinish,
                                String contactPhoneNumbers, String participantsLookups,
                                int attachmentsCount, OnDraftUpdatedCallback callback) {
            super(callback);
            _context = context;
            _threadId = mThreadId;
            _msgId = mMsgId;
            _messageType = mMessageType;
            _text = text;
            _externalMimeType = externalMimeType;
            _isGrp = isGrp;
            _proceedToSend = proceedToSend;
            _isForceMMS = isForceMMS;
            _rebuildTextSpans = rebuildTextSpans;
            _isFinish = isFinish;
            _contactPhoneNumbers = contactPhoneNumbers;
            _participantsLookups = participantsLookups;
            _attachmentsCount = attachmentsCount;
        }

        @Override
        public void run() {
            Log.i(TAG, "UpdateDraftAsync.run() threadId=" + _threadId + " msgId=" + _msgId
                    + " messageType=" + _messageType + " contactPhoneNumbers=" + _contactPhoneNumbers
                    + " participantsLookups=" + _participantsLookups + " _attachmentsCount=" + _attachmentsCount + " text=" + _text);
            UInboxManager uinboxManager = UInboxManager.INSTANCE;
            // msgId can change here from -1 or 1 to a new draft id, and every later step,
            // including the saved draft, uses the new id. _proceedToSend is passed as the
            // fromContact argument.
            _msgId = createNewDraft(_msgId, _contactPhoneNumbers, _isGrp, _messageType,
                    _proceedToSend, _threadId, _participantsLookups);

            // get order array of spans in message
            Object[] spans = getSpansByDisplayOrder(_text);
            // An empty span array means plain text with no attachments to cut, so only
            // getTextBlock runs.
            String textBlock;
            // adding attachments that are added
            if (spans == null || spans.length == 0) {
                // skip adding text attachment if it is text only message and forceMMS is false
                textBlock = getTextBlock(_context, _msgId, _text, _isForceMMS);
            } else {
                textBlock = addAttachmentsFromSpannableString(_context, _msgId, _text, _isForceMMS, _rebuildTextSpans, spans, _messageType, _externalMimeType);
            }
            try {
                // textBlock is either the plain text or the content ids gathered from the text
                // attachments, depending on the branch taken above.
                _updatedIUMsg = uinboxManager.updateIUDraft(_msgId, _messageType, _attachmentsCount, textBlock, _contactPhoneNumbers, _participantsLookups, _proceedToSend, _isFinish);
            } catch (UInboxException e) {
                Log.e(TAG, "fail updating draft", e);
            }
            // copy attachments to the draft message on finish
            if (_isFinish) {
                updateAttachments();
            }

            // Runs even when saving failed, with a null message, so the caller always hears back
            // while the callback is still registered and reachable.
            postUpdateCallbackOnHandler(_updatedIUMsg, _callbackRef.get(), _text);
        }

        /**
         * Collects the attachment ids of every MediaSpan and InsertTextSpan, in display order,
         * from the text as it stands after the rebuild; spans of other types are skipped.
         */
        private void updateAttachments() {
            Log.i(TAG, "updateAttachments");
            Object[] resultSpans = getSpansByDisplayOrder(_text);
            ArrayList<Long> ids = new ArrayList<>();

            for (int i = 0; i < resultSpans.length; i++) {
                long attachmentId = -1;
                Object nextSpan = resultSpans[i];
                if (nextSpan instanceof MediaSpan) { // swapped span
                    MediaSpan nextMediaSpan = (MediaSpan) nextSpan;
                    attachmentId = nextMediaSpan.getAttachmentId();
                    ids.add(Long.valueOf(attachmentId));
                    Log.i(TAG, "media span attachment id=" + attachmentId);
                } else if (nextSpan instanceof InsertTextSpan) { //text array
                    InsertTextSpan nextTextSpan = (InsertTextSpan) nextSpan;
                    attachmentId = nextTextSpan.getAttachmentId();
                    ids.add(Long.valueOf(attachmentId));
                    Log.i(TAG, "text span attachment id=" + attachmentId);
                }
            }

            // move attachments to draft message
            MBox.getInstance().copyAttachmentsRows(_msgId, ids);
        }
    }

    /**
     * Creates a new draft row, first replacing the phone numbers with the single recipient's last
     * textable number when that is requested.
     */
    class CreateDraftAsync extends DraftManagerBasicWeakCallbackTask {

        private String _contactPhoneNumbers;
        private boolean _isGrp;
        private int _messageType;
        private boolean _proceedToSend ;
        private long _threadId;
        private String[] _recipientsArr;
        private String _participantsLookups;
        private boolean _needCreateLastTexttableNumber;

        CreateDraftAsync(String contactPhoneNumbers, boolean isGrp, int mMessageType, boolean proceedToSend,
                         long threadId, String[] recipientsArr, String participantsLookups,
                         boolean needCreateLastTexttableNumber, OnDraftCreatedCallback callback) {
            super(callback);

            _contactPhoneNumbers = contactPhoneNumbers;
            _isGrp = isGrp;
            _messageType = mMessageType;
            _proceedToSend = proceedToSend;
            _threadId = threadId;
            _recipientsArr = recipientsArr;
            _participantsLookups = participantsLookups;
            _needCreateLastTexttableNumber = needCreateLastTexttableNumber;
        }

        @Override
        public void run() {
            IUMessage message = null;

            try {
                if (_needCreateLastTexttableNumber) {
                    String lastTexttableNumber = createLastTextableNumberFor(_recipientsArr, true, _participantsLookups, _threadId);
                    // A null result, given for groups or a null array, keeps the numbers the
                    // caller passed in.
                    if (lastTexttableNumber != null)
                        _contactPhoneNumbers = lastTexttableNumber;
                }

                // A UInboxException from either step leaves message null, and the callback reports
                // that as failure.
                message = UInboxManager.INSTANCE.addIUMessageDraft(_contactPhoneNumbers, _isGrp, _messageType, _proceedToSend, _threadId, _participantsLookups);
            } catch (UInboxException e) {
                Log.e(TAG, e);
            }

            postDraftCreatedCallbackOnHandler(message, _callbackRef.get());
        }
    }


    /**
     * Copies one uri into a draft attachment at the cursor position and reports the new text and
     * position.
     */
    class CreateAttachmentAsync extends DraftManagerBasicWeakCallbackTask {

        private Activity _activity;
        private MessageManager _msgManager;
        private SpannableStringBuilder _text;
        private Uri _uri;
        private String _fileName;
        private int _contentType;
        private long _threadId;
        private long _messageId;
        private String _contactPhoneNumbers;
        private String _participantsLookups;
        private boolean _isGrp;

        CreateAttachmentAsync(Activity activity, MessageManager msgManager, SpannableStringBuilder text, Uri uri, String fileName, int contentType, long threadId,
                              long messageId, String contactPhoneNumbers, String participantsLookups, boolean isGrp, OnAttachmentCreatedCallback callback) {
            super(callback);

            _activity = activity;
            _msgManager = msgManager;
            _text = text;
            _uri = uri;
            _fileName = fileName;
            _contentType = contentType;
            _threadId = threadId;
            _messageId = messageId;
            _contactPhoneNumbers = contactPhoneNumbers;
            _participantsLookups = participantsLookups;
            _isGrp = isGrp;
        }

        @Override
        public void run() {
            Log.i(TAG, "CreateAttachmentAsync uri=" + _uri + " fileName=" + _fileName + " messageId=" + _messageId);

            Context context = EncoreApplication.getContext();
            grantUriPermissions(context, _uri);
            // getSelectionEnd gives -1 when the text has no selection, so the attachment then goes
            // at the end of the text.
            int position = Selection.getSelectionEnd(_text);
            if (position < 0) {
                position = _text.length();
            }

            // The attachment is linked into this builder, and the callback receives it on success.
            CustomSpannableStringBuilder builder = new CustomSpannableStringBuilder(_text);

            MutableInteger positionMutable = new MutableInteger(position);
            MutableLong messageIdMutable = new MutableLong(_messageId);

            boolean created = createAttachment(context, _activity, _msgManager, _uri, builder, _threadId, positionMutable, messageIdMutable,
                                       _isGrp, _participantsLookups, _contactPhoneNumbers, _fileName, _contentType);

            // On failure the text is null, but the message id and position are still sent, because
            // the draft may already have been created.
            if (created)
                postAttachmentCreatedCallbackOnHandler(true, messageIdMutable.value, builder, positionMutable.value, _callbackRef.get());
            else
                postAttachmentCreatedCallbackOnHandler(false, messageIdMutable.value, null, positionMutable.value, _callbackRef.get());
        }
    }


    /**
     * Batch form of CreateAttachmentAsync: adds each list item in order into one builder, sharing
     * the position and the message id across the loop.
     */
    class CreateAttachmentsAsync extends DraftManagerBasicWeakCallbackTask {

        private Activity _activity;
        private MessageManager _msgManager;
        private SpannableStringBuilder _text;
        private ArrayList<SmsScreen.AttachmentParams> _attachmentParamsList;
        private long _threadId;
        private long _messageId;
        private String _contactPhoneNumbers;
        private String _participantsLookups;
        private boolean _isGrp;

        CreateAttachmentsAsync(Activity activity, MessageManager msgManager, SpannableStringBuilder text, ArrayList<SmsScreen.AttachmentParams> attachmentParamsList,
                               long threadId, long messageId, String contactPhoneNumbers, String participantsLookups, boolean isGrp, OnAttachmentsCreatedCallback callback) {
            super(callback);

            _activity = activity;
            _msgManager = msgManager;
            _text = text;
            _attachmentParamsList = attachmentParamsList;
            _threadId = threadId;
            _messageId = messageId;
            _contactPhoneNumbers = contactPhoneNumbers;
            _participantsLookups = participantsLookups;
            _isGrp = isGrp;
        }

        @Override
        public void run() {
            Log.i(TAG, "CreateAttachmentsAsync threadId=" + _threadId + " messageId=" + _messageId);

            CustomSpannableStringBuilder builder = new CustomSpannableStringBuilder(_text);

            // Same cursor rule as the single case: with no selection, insertion starts at the end
            // of the text.
            int position = Selection.getSelectionEnd(_text);
            if (position < 0) {
                position = _text.length();
            }

            MutableInteger positionMutable = new MutableInteger(position);
            MutableLong messageIdMutable = new MutableLong(_messageId);
            // Counts the items that failed, which decides the result reported at the end. An empty
            // list gives zero failures and reports success with no attachment added.
            int failures = 0;

            for (SmsScreen.AttachmentParams attParams : _attachmentParamsList) {
                String fileName;
                // With no file name given, the last path segment of the uri is used as the name.
                if (attParams.fileName != null) {
                    fileName = attParams.fileName;
                } else {
                    fileName = (attParams.imageUri).getLastPathSegment();
                }

                Log.i(TAG, "setTypeMessage imageUri=" + attParams.imageUri.toString() + " fileName=" + fileName + " messageId=" + _messageId);

                // The activity is passed as the context. Because positionMutable and
                // messageIdMutable carry over, the first item creates the draft if needed and
                // later items reuse it, each starting from whatever position the previous call
                // left.
                if (!createAttachment(_activity, _activity, _msgManager, attParams.imageUri, builder, _threadId, positionMutable, messageIdMutable,
                        _isGrp, _participantsLookups, _contactPhoneNumbers, fileName, attParams.insertType))
                    failures++;
            }

            // Failure is reported when every createAttachment call failed. Otherwise success is
            // reported, so the caller takes the text with the attachments that were linked.
            postAttachmentsCreatedCallbackOnHandler(failures == 0 || failures < _attachmentParamsList.size(),
                    messageIdMutable.value, builder, positionMutable.value, _callbackRef.get());
        }
    }
}
