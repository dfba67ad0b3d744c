package com.att.uinbox.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.db.SQLiteDatabaseEnhancer;
import com.att.ui.UInboxException;
import com.att.ui.model.ContactsManager;
import com.att.ui.model.MessageManager;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.protocol.alu.model.ALUMessagesTable;
import com.att.uinbox.syncmanager.SyncManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.NameValuePair;

/**
 * Interface to reading and writing to the Messages DB (UIN)
 */
public class MBox {

    /** The Constant TAG. */
    private static final String TAG = "MBox";
    /**
     * 15 days is 15 × 86,400,000 ms = 1,296,000,000, which fits the int range (max 2,147,483,647).
     * 25 days (2,160,000,000) would not fit.
     */
    private static final int FIFTEEN_DAYS_IN_MILLIS = 1296000000;
    /**
     * Set once by createInstance; getInstance returns null until then.
     */
    private static MBox mbox = null;
    private static MBoxDBHelper helper;
    private UnReconciledMsgsTable unReconciledMsgsDB = null;
    private SegmentsTable segmentsDB = null;
    private SQLiteDatabase mDb;
    private Context mContext;
    public static final int CHUNK_SIZE_LIMIT = 200;

    private MessagesTable messagesDB;
    private ThreadsTable threadsDB;
    private ThreadFilterTable filterDB;
    private AttachmentsTable attachmentsDB;
    private FreeTextTable freetextDB;
    private LastLocationSearchTable lastlocationsDB;
    private ThreadIdsLookupTable threadsLookUpDB;
    private ALUMessagesTable aluMessagesDB;
    private SentLocationsTable sentlocationsDB;
    private static String[] LOCATION_SEARCH_PROJECTION = { "_id", "type", "text" };
    private static String sortingOrder = "text" + " " + "ASC";

    private SQLiteStatement getNumberOfConversationsSqlStatement;
    private SQLiteStatement getTotalNumberOfMessagesSqlStatement;

    private SegmentTextTable segmentTextTable = null;

    public SegmentTextTable getSegmentTextTable() {
        return segmentTextTable;
    }

    /**
     * Creates the instance.
     *
     * @param ctx the ctx
     */
    public static synchronized void createInstance(final Context ctx) {
        // Only the first call creates the instance; the contexts of later calls are ignored.
        if (mbox == null) {
            mbox = new MBox(ctx);
        }
    }

    public static synchronized void createDbHelperInstance(final Context ctx) {
        if (helper == null) {
            helper = new MBoxDBHelper(ctx);
        }
    }

    public static MBoxDBHelper getDbHelper() {
        return helper;
    }

    /**
     * Gets the single instance of MBox.
     *
     * @return single instance of MBox
     */
    public static MBox getInstance() {
        return mbox;
    }

    public SQLiteDatabase getDb() {
        return mDb;
    }

    private MBox(final Context ctx) {
        mContext = ctx;
        // The helper is shared with createDbHelperInstance: whichever runs first creates it, and
        // the other reuses it.
        if (helper == null) {
            helper = new MBoxDBHelper(ctx);
        }

        // All table wrappers share this one writable connection, so a transaction begun here
        // covers writes made through any of them.
        mDb = helper.getWritableDatabase();
        messagesDB = new MessagesTable(mDb);
        threadsDB = new ThreadsTable(mDb);
        filterDB = new ThreadFilterTable(mDb);
        attachmentsDB = new AttachmentsTable(mDb);
        freetextDB = new FreeTextTable(mDb);
        lastlocationsDB = new LastLocationSearchTable(mDb);
        threadsLookUpDB = new ThreadIdsLookupTable(mDb);
        aluMessagesDB = new ALUMessagesTable(mDb);
        sentlocationsDB = new SentLocationsTable(mDb);
        unReconciledMsgsDB = new UnReconciledMsgsTable(mDb);
        segmentsDB = new SegmentsTable(mDb);
        segmentTextTable = new SegmentTextTable(mDb);
    }

    public void closeDatabase() {
        Log.d(TAG, "closeDatabase");
        // Closes the shared helper; mDb and the table wrappers still refer to it afterwards.
        helper.close();
    }

    public void clearDatabase() {
        helper.resetDb(mDb);
    }

    // Table accessors
    public MessagesTable getMessagesDB() {
        return messagesDB;
    }

    /**
     * @return the threadsLookUpDB
     */
    public ThreadIdsLookupTable getThreadsLookUpDB() {
        return threadsLookUpDB;
    }

    public ThreadsTable getThreadsDB() {
        return threadsDB;
    }

    public FreeTextTable getFreeTextDB() {
        return freetextDB;
    }

    public ThreadFilterTable getThreadFilterDB() {
        return filterDB;
    }

    public LastLocationSearchTable getLastSearchLocationsDB() {
        return lastlocationsDB;
    }

    /**
     * @return the unReconciledMsgsDB
     */
    public UnReconciledMsgsTable getUnReconciledMsgsDB() {
        return unReconciledMsgsDB;
    }

    public SegmentsTable getSegmentsDB() {
        return segmentsDB;
    }

    public ALUMessagesTable getALUMessagesDB() {
        return aluMessagesDB;
    }

    /**
     * Creates the message. This is only for inserting a new message in the DB (use regular updateMessage for
     * changes in the DB)
     *
     * @param newMsg the new msg
     * @return the iU message with updated UI info (ThreadID, etc.)
     * @throws UInboxException the u inbox exception
     */
    public IUMessage createMessage(final IUMessage newMsg, final boolean needThreadHandling) throws UInboxException {
        return createMessage(newMsg, needThreadHandling, false);
    }

    public IUMessage createMessageWithoutThread(final IUMessage newMsg) throws UInboxException {
        // No thread handling, handled as incoming, no thread creation. The message's own thread id
        // is kept, except a deleted positive id, which is replaced, and a negative id, which
        // becomes 0.
        return createMessage(newMsg, false, false, false);
    }

    public IUMessage createMessage(final IUMessage newMsg, final boolean needThreadHandling, final boolean isSent,
            final long threadId) throws UInboxException {
        newMsg.setThreadId(threadId);
        // if thread ID isn't set up, we assume that thread should be created or found
        // if it is set up - we don't create new thread under any condition, and believe that thread id is correct
        return createMessage(newMsg, needThreadHandling, isSent, threadId <= 0);

    }

    /**
     * Creates the message. This is only for inserting a new message in the DB (use regular updateMessage for
     * changes in the DB)
     *
     * @param newMsg the newMsg
     * @param handleThreads true, when the thread filter should be resynced
     * @param sntd if true - message will be handled as a sent one (otherwise - incoming)
     * @return the iU message with updated UI info (ThreadID, etc.)
     * @throws UInboxException the u inbox exception
     */
    public IUMessage createMessage(final IUMessage newMsg, final boolean handleThreads, final boolean sntd)
            throws UInboxException {
        return createMessage(newMsg, handleThreads, sntd, true);
    }

    /**
     * Creates the message. This is only for inserting a new message in the DB (use regular updateMessage for
     * changes in the DB)
     *
     * @param newMsg the newMsg
     * @param handleThreads true, when the thread filter should be resynced
     * @param sntd if true - message will be handled as a sent one (otherwise - incoming)
     * @param createThreadIfRequired if true - creation of the thread is allowed
     * @return the iU message with updated UI info (ThreadID, etc.)
     * @throws UInboxException the u inbox exception
     */
    private IUMessage createMessage(final IUMessage newMsg, final boolean handleThreads, final boolean sntd,
            final boolean createThreadIfRequired) throws UInboxException {
        if (newMsg == null) {
            throw new UInboxException("null message");
        }
        Log.i(TAG, "createMessage  " + newMsg.toString());
        boolean aggregated = false;
        long threadId = newMsg.getThreadId();
        IUMessage ret = null;
        // Addresses are converted to E.164 and recipients sorted before the duplicate lookup and
        // the insert, so both see the same normalized form whatever order or format the caller
        // used.
        formatSenderAndRecipients(newMsg);
        /* find the messages that duplicate before inserting it into Database */
        Log.i(TAG, "createMessage: checking for duplicates");
        final IUMessage[] duplicates = messagesDB.getDuplicatedMessage(newMsg);
        /* if there are duplicates */
        if (!Utils.isArrayEmpty(duplicates)) {
            Log.i(TAG, "createMessage. WARNING! DUPLICATE MESSAGE FOUND. message = " + newMsg.toString());
            ret = handleDuplicatedMessage(duplicates, newMsg, sntd);
        } else {
            // either find or create a thread, or keep the given thread ID (a negative one means a hidden message)
            if (createThreadIfRequired) {
                // When creation is allowed, the thread is always resolved from the participants,
                // overriding any thread id the message carried.
                threadId = findOrCreateThreadAndSetToMessage(newMsg, sntd);
                Log.i(TAG, "createMessage. No duplicate messages. Thread ID = " + threadId);
            } else if (threadId > 0
                    && threadsDB.isThreadDeleted(threadId)) {
                // Even when creation is not allowed, a positive thread id whose thread is deleted
                // is replaced by a found or new thread. A message therefore never lands in a
                // deleted thread.
                Log.w(TAG, "Thread " + threadId + " doesn't exist! looking for a thread");
                threadId = findOrCreateThreadAndSetToMessage(newMsg, sntd);
            } else if (threadId < 0) {
                Log.i(TAG, "createMessage. No duplicate messages. "
                        + "Message is HIDDEN so no thread is attached");
                // A negative id marks a hidden message, which is stored with thread id 0. A thread
                // id of 0 with creation not allowed also stays 0.
                threadId = 0;
            }
            if (newMsg.isCall()) {
                // Aggregation is decided before the insert. When it succeeds, the message keeps
                // its aggregation id instead of defaulting to its own row id below.
                aggregated = newMsg.handleCallLogAggregation();
            }

            // check if message contains a new default number for the recipient
            if (isThreadAlive(threadId) &&
                    !isDraft(newMsg, sntd)) {
                // The contact's default number is updated only for a live thread, never for
                // drafts, and only when the message is at least as new as the thread's last
                // change. A late, older message cannot overwrite it.
                long threadLastModifiedTime = threadsDB.getLastModifiedTime(threadId);
                if (threadLastModifiedTime <= newMsg.getModifiedTime()) {
                    ContactsManager.getInstance().updateDefaultNum(newMsg);
                }
            }

            try {
                // The insert, the draft flag, the thread update and the aggregation write share
                // one transaction. An exception from any of them ends it without
                // setTransactionSuccessful, so none of them is kept. The default-number update
                // above is outside this transaction.
                SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb);
                ret = messagesDB.insertEntry(newMsg);
                // A draft is subtype 202 on a message not handled as sent; its thread gets the
                // draft flag.
                if (isDraft(ret, sntd)) {
                    getInstance().getThreadsDB().setHasDraftToTrueForThread(threadId);
                }
                if(!aggregated){
                    // The row id exists only after insertEntry. A message that was not aggregated
                    // therefore gets its own id as aggregation id, and also as related id when
                    // none was given (0).
                    ret.setAggregationId(ret.getId());
                    if (ret.getRelatedId() == 0) {
                        ret.setRelatedId(ret.getId());
                    }
                }
                //  According to given flag or according to whether it is a draft we need to create/update thread
                if (createThreadIfRequired || isDraft(ret, sntd)) {
                    // Threads are refreshed when creation was allowed and for every draft, so a
                    // draft saved into a given thread still updates it.
                    ret = updateThreads(ret, handleThreads, true, sntd);
                }
                // The threads row whose message_id is the new id receives the aggregation id. If
                // no thread row references this message, the update matches nothing.
                ContentValues cv = new ContentValues();
                cv.put("aggregation_id", ret.getAggregationId());
                final String where = "message_id" + " = " + "?";
                String[] whereArgs = new String[1];
                whereArgs[0] = new StringBuilder().append("").append(ret.getId()).toString();
                mDb.update("threads", cv, where, whereArgs);
                Log.i(TAG, "createMessage. Message saved in Encore DB. msg ID = "
                        + ret.getId());
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        return ret;
    }

    private long findOrCreateThreadAndSetToMessage(IUMessage newMsg, boolean sntd)
            throws UInboxException {
        long threadId;
        threadId = findOrCreateThreadForMessage(newMsg, sntd);
        newMsg.setThreadId(threadId);
        return threadId;
    }

    public void formatSenderAndRecipients(IUMessage iuMessage) {

        // Normalizes sender and recipients to E.164, then rewrites the user's own number through
        // checkIsMeSenderRecipient. Recipients that convert to an empty string are left out of the
        // list.
        String sender = ContactUtils.convertNumberToE164(iuMessage.getSender());
        iuMessage.setSender(sender);

        List<String> recipientsArr = Arrays.asList(iuMessage.getRecipientsAsArray());
        // Sorting runs on the raw strings before conversion, so the order follows the original
        // spelling, not the E.164 form. The same set in any order still gives the same result.
        Collections.sort(recipientsArr);
        StringBuilder sbRecipients = new StringBuilder();
        int size = recipientsArr.size();

        for (int i = 0; i < size; i++) {
            String name = ContactUtils.convertNumberToE164(recipientsArr.get(i));
            if (!TextUtils.isEmpty(name)) {
                if (sbRecipients.length() > 0)
                {
                    sbRecipients.append(",");
                }
                sbRecipients.append(name);
            }
        }
        iuMessage.setRecipients(sbRecipients.toString());

        getInstance().checkIsMeSenderRecipient(iuMessage);
    }

    /**
     * @param duplicates array of duplicate messages
     * @param newMsg new message
     * @param sntd defines if newMsg is sent message
     * @return iu message
     */
    private IUMessage handleDuplicatedMessage(final IUMessage[] duplicates, final IUMessage newMsg,
            final boolean sntd) throws UInboxException {

        // Only the first duplicate is examined; any others are just logged. The method always
        // returns newMsg, but the outcome depends on the branch: it may be inserted as a new row,
        // take over the id of the stored row without a write, get id -1, or be left untouched.
        // None of this runs inside createMessage's transaction, because that transaction is only
        // opened on the non-duplicate path.
        Log.v(TAG,
                "Start handleDuplicatedMessage() check duplicates for message: " + newMsg.toString());
        IUMessage msgToDel = null;

        if (duplicates != null) {
            for (IUMessage duplicate : duplicates
                    ) {
                Log.v(TAG,
                        "handleDuplicatedMessage() check duplicated message: " + duplicate.toString());
            }

            if (duplicates.length > 0) {
                msgToDel = duplicates[0];
                Log.v(TAG,
                        "handleDuplicatedMessage() handling duplicated message: " + msgToDel.toString());

                // A new message without a thread takes the thread of the row it duplicates, so a
                // replacing insert lands in the same conversation.
                if (msgToDel.getThreadId() != 0 && newMsg.getThreadId() == 0) {
                    newMsg.setThreadId(msgToDel.getThreadId());
                }
                // if the duplication found we decide what is the "winner"
                // by default the message which is already in database is winner
                boolean needToDeleteDuplicate = false;
                boolean needToInsertNewMessage = false;
                // isSms and isMms look only at the new message's type. isVoiceMail and isVoiceText
                // also require type 102 on the new message, so they pick out a 102 arriving for a
                // stored 105 or 100 row.
                boolean isSms = newMsg.getMessageType() == IUMessage.MESSAGE_TYPE_SMS ? true : false;
                boolean isMms = newMsg.getMessageType() == IUMessage.MESSAGE_TYPE_MMS ? true : false;
                boolean isVoiceMail = newMsg.getMessageType() == IUMessage.MESSAGE_TYPE_MMS
                        && msgToDel.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE ? true : false;
                boolean isVoiceText = newMsg.getMessageType() == IUMessage.MESSAGE_TYPE_MMS
                        && msgToDel.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_TEXT ? true : false;

                // This branch takes every new type other than 101 and 102, plus the two
                // 102-over-voice cases above. Inside it the backend ids decide. If the stored row
                // has one and the new message has none, nothing changes. If the new message has
                // one and the stored row has none, or both have different ones, the stored row is
                // replaced. If neither has one, nothing changes. Equal ids never insert anything.
                if (!(isSms || isMms) || isVoiceMail || isVoiceText) { // if message received from Meta Switch

                    Log.v(TAG, "handleDuplicatedMessage() duplicate message (not CPM)");

                    if (msgToDel.getBackendID() != null && newMsg.getBackendID() == null) {

                        Log.e(TAG,
                                "handleDuplicatedMessage() ERROR!!! duplicateMessage.getBackendID() != null && newMsg.getBackendID() == null");

                    } else if (newMsg.getBackendID() != null && msgToDel.getBackendID() == null) {
                        // This means that new messaged in fact replaces another message which is already in DB
                        Log.w(TAG,
                                "handleDuplicatedMessage() newMsg.getBackendID() != null && duplicateMessage.getBackendID() == null");
                        // Status 400 on the row being replaced is carried over, so the replacement
                        // keeps it instead of the status it arrived with.
                        if (msgToDel.getMessageStatus() == IUMessage.Status.READ) {
                            newMsg.setMessageStatus(msgToDel.getMessageStatus());
                        }
                        needToDeleteDuplicate = true;
                        needToInsertNewMessage = true;

                    } else if (newMsg.getBackendID() != null && msgToDel.getBackendID() != null) { // that's the message is coming from Meta Switch
                        Log.w(TAG,
                                "handleDuplicatedMessage() WARNING!!! newMsg.getBackendID() != null && duplicateMessage.getBackendID() != null");
                        if (!newMsg.getBackendID().equals(msgToDel.getBackendID())) {
                            needToDeleteDuplicate = true;
                            needToInsertNewMessage = true;
                            Log.w(TAG,
                                    "handleDuplicatedMessage() Message duplication NOT found in META SWITCH. messages backend id are not equal. new: " +
                                            newMsg.toString() + " old: " +
                                            msgToDel);

                        } else {

                            // When the backend ids are equal and the stored row has status 403,
                            // the new message takes over that row's id, so a later update writes
                            // into it. Any other status gives id -1. In both cases nothing is
                            // inserted.
                            if (msgToDel.getMessageStatus() == IUMessage.Status.HIDDEN) {
                                newMsg.setId(msgToDel.getId());// and then we should modify existing message
                            } else {
                                newMsg.setId(-1);
                            }
                            Log.e(TAG,
                                    "handleDuplicatedMessage() Message duplication found in META SWITCH !!!!  existing backend id = " +
                                            msgToDel + " new message received backend  id = " + newMsg);
                        }
                    }
                } else if (newMsg.getBackendID() != null && msgToDel.getBackendID() != null && newMsg.getBackendID().equals(
                        msgToDel.getBackendID()) && msgToDel.getMessageStatus() == IUMessage.Status.HIDDEN) {

                    // For 101 and 102 with the same backend id on a 403 row, the new message
                    // adopts that row's id. It also takes the row's native id when it has none
                    // (-1). Nothing is inserted or retired here.
                    Log.d(TAG, "handleDuplicatedMessage() CPM - hidden message downloaded");
                    newMsg.setId(msgToDel.getId());
                    if ((msgToDel.getNativeId() != -1) && (newMsg.getNativeId() == -1)) {
                        newMsg.setNativeId(msgToDel.getNativeId());
                    }
                } else {
                    // when we are dealing with CPM message we should use the new one and delete the dummy duplicate
                    Log.d(TAG, "handleDuplicatedMessage() CPM - ignore duplicate and insert new message");
                    // Any other 101 or 102 duplicate replaces the stored one, whatever the backend
                    // ids are.
                    needToInsertNewMessage = true;
                    needToDeleteDuplicate = true;
                }

                // The new row is written before the old one is retired, so its id exists for the
                // ALU remap and the native-id comparison below.
                if (needToInsertNewMessage) {
                    Log.i(TAG, "needToInsertNewMessage=" + needToInsertNewMessage);
                    messagesDB.insertEntry(newMsg);
                    // Free text is indexed only when the insert produced a positive id and the
                    // status is not 403.
                    if (newMsg.getId() > 0 && newMsg.getMessageStatus() != IUMessage.Status.HIDDEN) {
                        updateFreeTextTable(newMsg, true);
                    }
                    // When a 102 replaces a 105, the ALU table row that pointed at the old message
                    // id is repointed to the new one.
                    if (newMsg.getMessageType() == IUMessage.MESSAGE_TYPE_MMS &&
                        msgToDel.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE) {
                        aluMessagesDB.updateEncoreMessageId(msgToDel.getId(), newMsg.getId());

                    }
                }
                // The old row is not removed. It gets status 402, the value markThreadAsDeleted
                // writes, and sync flags 0, and goes through updateMessage, which also refreshes
                // its thread.
                if (needToDeleteDuplicate) {
                    Log.i(TAG, "needToDeleteDuplicate=" + needToDeleteDuplicate);
                    // When both rows carry the same native id, the old row gives it up (-1), so
                    // only the new row still maps to that native id.
                    if (newMsg.getNativeId() == msgToDel.getNativeId()) {
                        msgToDel.setNativeId(-1);
                    }
                    msgToDel.setMessageStatus(IUMessage.Status.DELETED);
                    msgToDel.setSyncFlags(0);
                    updateMessage(msgToDel, sntd);
                }
            }
        }
        return newMsg;
    }

    public void checkIsMeSenderRecipient(IUMessage msg) {

        // The user's number is matched by its last 9 characters only. Example: for "+15551234567"
        // the key is "551234567", so a recipient "5551234567" becomes "Me:+15551234567". Nothing
        // changes when the own number is unknown or shorter than 9 characters.
        String myPhoneNumber = PlatformUtils.getMyPhoneNumber();
        // filter message by checking the "Me" header
        if (myPhoneNumber != null && myPhoneNumber.length() >= 9) {
            String directoryNumberToCompare = myPhoneNumber.substring(myPhoneNumber.length() - 9);
            String str = getIsMeResponder(directoryNumberToCompare, myPhoneNumber, msg.getRecipients());
            msg.setRecipients(str);
            str = getIsMeSender(directoryNumberToCompare, myPhoneNumber, msg.getSender());
            msg.setSender(str);
        }
    }

    /**
     * get the string with me and responder number after upDate
     *
     * @param directoryNumberToCompare a directory number
     * @param myPhoneNumber my phone number
     * @param responder direction Number
     * @return string of responder and me
     */
    public String getIsMeResponder(final String directoryNumberToCompare, final String myPhoneNumber, final String responder) {
        // A recipient string shorter than 9 characters is left alone, except a bare "Me:", which
        // gets the user's number appended. Longer strings are split on commas, and each part of at
        // least 9 characters is compared by its last 9. Commas are kept between all parts, empty
        // parts included.
        String str = responder;
        if (str.length() >= 9) {
            String[] recipients = str.split(",");
            StringBuilder newRecipientsBuf = new StringBuilder();
            for (int i = 0; i < recipients.length; i++) {
                if (i > 0) {
                    newRecipientsBuf.append(",");
                }
                if (recipients[i].length() >= 9
                        && recipients[i].substring(recipients[i].length() - 9).equals(directoryNumberToCompare)) {
                    newRecipientsBuf.append("Me:").append(myPhoneNumber);
                } else {
                    newRecipientsBuf.append(recipients[i]);
                }
            }
            str = newRecipientsBuf.toString();
        } else if (str.equals("Me:")) {
            str = "Me:" + myPhoneNumber;
        }
        return str;
    }

    /**
     * get the string with me and sender number after upDate
     *
     * @param directoryNumberToCompare the directory number
     * @param myPhoneNumber my phone number
     * @param senders the sender
     * @return string of sender with respect of sender and me
     */
    public String getIsMeSender(final String directoryNumberToCompare, final String myPhoneNumber, final String senders) {
        // Same 9-character rule, applied only to a single sender. A comma-separated sender list is
        // returned unchanged.
        String str = senders;
        if (str.length() >= 9) {
            if (!senders.contains(",")) {
                if (str.substring(str.length() - 9).equals(directoryNumberToCompare)) {
                    str = "Me:" + myPhoneNumber;
                }
            }
        } else if (str.equals("Me:")) {
            str = "Me:" + myPhoneNumber;
        }
        return str;
    }

    /**
     * Update a message. ONLY use this when you've made changes to a Message from a getEntry() call (as apposed to
     * a createEntry call)
     *
     * @param msg that is IU message
     * @return the IU message
     * @throws UInboxException the u inbox exception
     */
    public IUMessage updateMessage(final IUMessage msg) throws UInboxException {
        return updateMessage(msg, false);
    }

    /**
     * Update a message. ONLY use this when you've made changes to a Message from a getEntry() call (as apposed to
     * a createEntry call)
     *
     * @param msg IU message
     * @param sntd if true - message is handled as a sent one
     * @return the IU message
     * @throws UInboxException the u inbox exception
     */
    public IUMessage updateMessage(final IUMessage msg, final boolean sntd) throws UInboxException {
        if (msg == null) {
            throw new UInboxException("null message");
        }
        Log.i(TAG, "---UpdateMessage " + msg.getId());
        IUMessage tempMsg = msg;
        // If there is no id the message isn't in the DB yet, so just create it
        if (msg.getId() <= 0) {
            tempMsg = createMessage(msg, true, sntd);
        } else {
            try {
                SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb);
                // The own-number rewrite runs again before the write, so changed addresses are
                // stored in the same "Me:" form as on insert.
                checkIsMeSenderRecipient(tempMsg);
                messagesDB.updateEntry(tempMsg.getId(), tempMsg);
                tempMsg = updateThreads(tempMsg, false, false, sntd);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        return tempMsg;
    }

    public void updateMessage(final long msgID, final ContentValues contentValues) {
        IUMessage msg = getMessageByMessageId(msgID);
        // Nothing is written when the message is missing or has status 402.
        if (msg != null && msg.getMessageStatus() != IUMessage.Status.DELETED) {
            try {
                SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb);
                messagesDB.updateEntry(msgID, contentValues);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    private long findOrCreateThreadForGroupMessage(final IUMessage message, final boolean sntd) throws UInboxException {
        return threadsDB.findOrCreateThread(message, sntd);
    }


    /**
     * @param context the application context
     * @param message the message
     * @return the lookup pair string, that is the string with phone - lookup pairs
     */
    public static String createGroupMessageParticipantLookups(final Context context, final IUMessage message) {
        String[] participantsArray = ContactResolver.resolveParticipants(message.getRecipientsAsArray(),
                message.getSendersAsArray());
        return createGroupMessageParticipantLookups(context, participantsArray);
    }

    /**
     * @param context the application context
     * @param participantsArray array of participants phone numbers
     * @return the lookup pair string, that is the string with phone - lookup pairs
     */
    public static String createGroupMessageParticipantLookups(final Context context, final String[] participantsArray) {
        // Each participant with a contact adds a pair followed by ", ", including after the last
        // one. Participants without a lookup are left out, and an empty array gives "".
        String next_lookup;
        StringBuilder buf = new StringBuilder();
        for (String next : participantsArray) {
            next_lookup = getWFContactLookup(context, next);
            if (!TextUtils.isEmpty(next_lookup)) {
                buf.append(IUMessage.createPhoneLookupsPair(next, next_lookup));
                buf.append(", ");
            }
        }
        return buf.toString();
    }

    /**
     * @param context the application context
     * @param participantlookuppairs the phone - lookups pairs
     * @param participantsArray the array of participants
     * @return the lookup pair string with corresponding refreshed lookups
     */
    public static String updateGroupMessageParticipantLookups(final Context context, final String participantlookuppairs,
            final String[] participantsArray) {
        // Stored lookups may be stale, so each one is refreshed and then checked against the
        // contact store. A participant whose contact no longer resolves is dropped from the
        // result.
        String oldLookup, next_lookup;
        StringBuilder buf = new StringBuilder();
        for (String next : participantsArray) {
            oldLookup = IUMessage.getParticipantLookupByPhone(participantlookuppairs, next);
            // next_lookup may have changed so we create a new one
            next_lookup = ContactUtils.refreshLookup(oldLookup);
            Cursor contactCursor = ContactUtils.getContactInfoByLookup(context, next_lookup, next);
            try {
                if (contactCursor == null || !contactCursor.moveToFirst()) {
                    next_lookup = null;
                }
                if (!TextUtils.isEmpty(next_lookup)) {
                    buf.append(IUMessage.createPhoneLookupsPair(next, next_lookup));
                    buf.append(", ");
                }
            } finally {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }
        }
        return buf.toString();
    }

    /**
     * Create the list of  phone-lookup pairs string.
     *
     * @param participantsData the hash map participants
     * @return the string of phone-lookup pairs
     */
    public static String createParticipantLookupsPairsString(final HashMap<String, String> participantsData) {
        // HashMap key order is unspecified, so the order of pairs can differ between calls with
        // the same data. Entries with an empty lookup are skipped.
        StringBuilder buf = new StringBuilder();
        Set<String> phones = participantsData.keySet();
        for (final String curphone : phones) {
            if(!TextUtils.isEmpty(participantsData.get(curphone))){
                buf.append(IUMessage.createPhoneLookupsPair(curphone, participantsData.get(curphone)));
                buf.append(", ");
            }
        }
        return buf.toString();
    }

    public void clearThreadLookup(final long threadID) {
        // set participants_lookup in the thread to empty string
        ContentValues values = new ContentValues();
        // Both updates run without a transaction. The thread's lookup string and its
        // thread_id_lookup rows are blanked, but the rows are kept, so addresses stay mapped to
        // the thread.
        values.put("participants_lookup", "");
        int updated = mDb.update("threads", values, "_id" + " = " + threadID, null);
        Log.i(TAG, "Updated " + updated + " rows in ThreadsTable.");
        values.clear();
        // set contact_lookup in all rows of thread_id_lookup belonging to this thread to empty string
        values.put("contact_lookup", "");
        updated = mDb.update("thread_id_lookup", values,
                "thread_id" + " = " + threadID, null);
        Log.i(TAG, "Updated " + updated + " rows in ThreadsTable.");
    }

    public String updateParticipantLookups(final String plookupPairs, final String phone, final String clookup) {
        String cplookups;
        // With no existing pairs, the result is just the new pair. Otherwise the phone's entry is
        // added or replaced and the whole string is rebuilt, so existing pairs may come back in a
        // different order.
        if (TextUtils.isEmpty(plookupPairs)) {
            cplookups = IUMessage.createPhoneLookupsPair(phone, clookup);
        } else {
            // the phone - lookups map with participants
            HashMap<String, String> participantsData = IUMessage.getPhoneLookupsMap(plookupPairs);
            participantsData.put(phone, clookup);
            cplookups = createParticipantLookupsPairsString(participantsData);
        }
        return cplookups;
    }

    public String updateParticipantLookups(final long threadID, final String phone, final String clookup) {
        String cplookups = null;
        try {
            cplookups = updateParticipantLookups(
                    threadsDB.getPhoneLookupPairByThreadId(threadID), phone, clookup);
        } catch (UInboxException e) {
            Log.e(TAG, "updateParticipantLookups", e);
        }
        return cplookups;
    }

    public void updateParticipantsLookupsInDB(final long threadID, final String phone, final String clookup) {
        try {
            String lpairs = updateParticipantLookups(
                    threadsDB.getPhoneLookupPairByThreadId(threadID), phone, clookup);
            threadsDB.setThreadLookup(threadID, lpairs);
        } catch (UInboxException e) {
            Log.e(TAG, "updateParticipantsLookupsInDB", e);
        }
    }

    private static String getWFContactLookup(final Context context, final String address) {
        String lookup = null;
        Cursor contactCursor = null;
        try {
            contactCursor = ContactUtils.getContactCursor(context, address);
            if (contactCursor != null && contactCursor.moveToFirst()) {
                List<NameValuePair> contacts = ContactUtils.getWFContacts(context, contactCursor);
                // Only the first contact returned by getWFContacts is used. With no matching
                // contact the result is null.
                lookup = contacts.get(0).getName();
            }
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return lookup;
    }

    /**
     * Finds or creates the thread for the message.
     *
     * @param message the message
     * @param sntd if true - message is handled as a sent one
     * @return the thread id
     * @throws UInboxException the u inbox exception
     */
    public long findOrCreateThreadForMessage(final IUMessage message, final boolean sntd) throws UInboxException {
        long tid = -1;
        Log.i(TAG, "findOrCreateThreadForMessageNew sender " + message.getSender() +
                " recipients " + message.getRecipients() + " phone-lookup " + message.getParticipantsNumberLookupsPair());
        // The result is 1 for a message without recipients. It is -1 for a sent multi-recipient
        // message outside group mode that is not incoming. Other multi-recipient messages get a
        // group thread, and a single participant gets a found or new thread. An empty resolved
        // address returns the message's own thread id unchanged.
        if (!message.hasReceipients()) {
            tid = 1L;
        } else if (sntd && message.isMultiRecipients() && !message.isGroupMode() && !message.isIncomingDirection()) {
            tid = -1L;
        } else {
            tid = message.getThreadId();
            if (message.isMultiRecipients()) {
                tid = findOrCreateGroupThread(message, sntd);
            } else {
                // resolving the participant
                String address = ContactResolver.getInstance().resolveParticipants(message);
                Log.i(TAG, "resolveParticipantsNew " + address);
                if (TextUtils.isEmpty(address)) {
                    Log.w(TAG, "findOrCreateThreadForMessage address is empty, thread can't be assigned");
                } else {
                    // getting the lookup
                    String clookup = message.getParticipantLookupByAddress(address);
                    tid = findThreadForParticipant(tid, address, clookup);
                    // A candidate that is not alive (including -1, 0 and 1) goes to
                    // handleCandidateNotFound, which may create a new thread.
                    if (!isThreadAlive(tid)) {
                        tid = handleCandidateNotFound(message, address, clookup);
                    } else {
                        // For a live thread, the address is added to its participants and the
                        // thread's stored lookup is written back to the message. The message then
                        // carries the same phone-lookup pair as the thread.
                        threadsDB.updateParticipants(tid, address);
                        clookup = threadsLookUpDB.getLookupByThreadId(tid);
                        updateParticipantsLookupsInDB(tid, address, clookup);
                        message.setParticipantsNumberLookupsPair(address, clookup);
                    }
                    Log.i(TAG, "findOrCreateThreadForMessageNew return tid " + tid);
                }
            }
        }
        return tid;
    }

    public boolean isThreadAlive(final long threadID) {
        // Ids of 1 and below are never alive. This covers 0 for "no thread" and the 1 given to
        // messages without recipients. A thread with status 400 counts as dead, and so does a
        // failed status lookup.
        if (threadID > 1) {
            try {
                if(threadsDB.getStatusByThreadId(threadID) == 400L){
                    return false;
                }else{
                    return true;
                }
            } catch (UInboxException e) {
                return false;
            }
        }
        return false;
    }

    private boolean isDraft(IUMessage newMsg, boolean sntd){
        return (newMsg.getSubType() == IUMessage.MESSAGE_SUBTYPE_DRAFT && !sntd);
    }

    /**
     * Finds the thread for an incoming or outgoing address.
     *
     * @param itid the thread ID of the address or initial thread_id
     * @param address the address to be found
     * @param clookup the computed contact lookup
     * @return the tid the thread ID of the found thread.
     */
    public long findThreadForAddress(final long itid, final String address, final String clookup,
            Cursor contactCursor, Cursor threadLookupEntries){
        long tid = itid;
        Log.i(TAG, "findThreadForAddress tid " + tid + " address " + address + " clookup " + clookup);
        // An empty address returns the given thread id unchanged. Otherwise the given id is
        // ignored and the result comes only from findThread, which gives -1 when there is no
        // candidate.
        if (TextUtils.isEmpty(address)) {
            Log.w(TAG, "findThreadForAddress address is empty, thread can't be assigned");
        } else {
            // Searching for candidates
            tid = findThread(contactCursor, threadLookupEntries, address, clookup);
            Log.i(TAG, "findOrCreateThreadForMessageNew return tid " + tid);
        }
        return tid;
    }

    /**
     * Finds the contact lookup to be used for an incoming address.
     *
     * @param address the incoming address to be analysed
     * @return the lookup, or null if no contact was found
     */
    public String findCandidateContactLookup(final String address){
        String lookup = null;
        Cursor contactCursor = null;
        Cursor threadLookupEntries = null;
        try {
            threadLookupEntries = threadsLookUpDB.getEntriesByAddress(address);
            contactCursor = ContactUtils.getContactCursor(mContext, address);
            if (contactCursor != null && contactCursor.moveToFirst()) {
                // This is reached only when a contact exists. If the address belongs to a live
                // thread, the lookup stored in that thread's pairs wins over the contact store;
                // otherwise the first contact's lookup is used. No contact, or any exception,
                // yields null.
                long tid = findThreadForAddress(-1, address,null, contactCursor, threadLookupEntries);
                if(isThreadAlive(tid)){
                    return IUMessage.getParticipantLookupByPhone(getContactPhoneLookupPairsByThreadId(tid), address);
                }else{
                    List<NameValuePair> contacts = ContactUtils.getWFContacts(mContext, contactCursor);
                    return contacts.get(0).getName();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "findCandidateContactLookup exception : " + e.getMessage());
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
            if(threadLookupEntries != null){
                threadLookupEntries.close();
            }
        }
        return lookup;
    }

    /**
     * Finds the thread to which an incoming or outgoing address should belong.
     *
     * @param itid the thread ID of the address or initial thread_id
     * @param address the address to be found
     * @param clookup the computed contact lookup. If not set then the contact is resolved by the address.
     * @return the tid the thread ID of the found thread.
     */
    public long findThreadForParticipant(final long itid, final String address, final String clookup) {
        long tid = itid;
        Cursor threadLookupEntries = null, contactCursor = null, etid = null;
        try {
            threadLookupEntries = threadsLookUpDB.getEntriesByAddress(address);

            // Without a precomputed lookup the contact is searched by address; with one, by that
            // lookup together with the address.
            if (TextUtils.isEmpty(clookup)) {
                contactCursor = ContactUtils.getContactCursor(mContext, address);
            } else { // otherwise we use this provided one
                contactCursor = ContactUtils.getContactInfoByLookup(mContext, clookup, address);
            }
            // Searching for candidates
            tid = findThreadForAddress(tid,address, clookup, contactCursor, threadLookupEntries);

            // tid is for thread which belongs to contact
            // itid is for the existing conversation
            if (isThreadAlive(itid) && itid != tid) {
                // Here the message's current thread (itid) is alive but differs from the contact's
                // thread (tid). If itid holds more than one lookup entry, it is marked dead, its
                // entries are removed, and the search continues with tid. Otherwise itid is merged
                // into a live tid; when tid is not alive, itid is kept and this address is
                // recorded against it.
                etid = threadsLookUpDB.getEntriesByThread(itid);
                if(etid != null && etid.moveToFirst() &&
                        etid.getCount() > 1){
                    threadsDB.markThreadAsDead(itid);
                    threadsLookUpDB.deleteByThreadId(((int) itid));
                } else if(isThreadAlive(tid)){
                    ArrayList<Long> tids = new ArrayList<Long>();
                    tids.add(itid);
                    mergeThreads(tid, tids, clookup);
                    return tid;
                }else{
                    updateOrCreateTLTCurrentEntries(address, itid, clookup);
                    return itid;
                }
            }
            // A live candidate gets the address recorded with the thread's own lookup. When the
            // thread has none, it falls back to the first contact's lookup.
            if (isThreadAlive(tid)) {
                String lookup = threadsLookUpDB.getLookupByThreadId(tid);
                if (TextUtils.isEmpty(lookup) && contactCursor != null &&
                        contactCursor.moveToFirst()) {
                    List<NameValuePair> contacts = ContactUtils.getWFContacts(mContext,
                            contactCursor);
                    lookup = contacts.get(0).getName();
                }
                updateOrCreateTLTCurrentEntries(address, tid, lookup);
                return tid;
            }
            // With no live candidate, a current id of 1 or below is returned as is, possibly -1.
            // Any higher current id is returned after the address has been recorded against it.
            if (itid <= 1) {
                return tid;
            }
            updateOrCreateTLTCurrentEntries(address, itid, clookup);
            return itid;
        } catch (Exception e) {
            Log.i(TAG, "findOrCreateThreadForMessageNew exception : " + e.getMessage());
            return tid;
        } finally {
        	if (contactCursor != null) contactCursor.close();
        	if (threadLookupEntries != null) threadLookupEntries.close();
        	if (etid != null) etid.close();
    	}
    }
    
    private long handleCandidateNotFound(final IUMessage message, final String address, String clookup) {
        long tid = 0;
        String templookup;
        Cursor threadLookupEntries = null, contactCursor = null, etid = null, cur = null;
        try {
            threadLookupEntries = threadsLookUpDB.getEntriesByAddress(address);
            // Without a given lookup, the first contact's lookup is used, or "" when the address
            // has no contact. That empty value is then stored in the pair and the lookup entry of
            // a new thread.
            if (TextUtils.isEmpty(clookup)) {
                contactCursor = ContactUtils.getContactCursor(mContext, address);
                if (contactCursor != null && contactCursor.moveToFirst()) {
                    List<NameValuePair> contacts = ContactUtils.getWFContacts(mContext, contactCursor);
                    clookup = contacts.get(0).getName();
                }else{
                    clookup="";
                }
            }
            if (threadLookupEntries == null || !threadLookupEntries.moveToFirst()) {
            } else {
                // Only the first lookup entry for the address is considered.
                tid = threadLookupEntries.getLong(threadLookupEntries.getColumnIndex("thread_id"));
                templookup = threadLookupEntries.getString(threadLookupEntries.getColumnIndex("contact_lookup"));
                if (contactCursor != null) {
                    contactCursor.close();
                }

                // Case where a different contact has the matching phone number
                contactCursor = ContactUtils.getContactInfoByLookup(mContext, templookup, address);

                // If the stored lookup together with this address still resolves to a contact, tid
                // becomes -1. The final check below then creates a new thread instead of reusing
                // the stored one.
                if (contactCursor != null && contactCursor.moveToFirst()) {
                    tid = -1;
                } else if (isThreadAlive(tid)) {
                    etid = threadsLookUpDB.getEntriesByThread(tid);
                    // The stored thread is reused only when it has exactly one lookup entry and
                    // the address appears in exactly one entry. That entry then takes the new
                    // lookup.
                    if(etid != null && etid.moveToFirst() &&
                            etid.getCount() == 1 && threadLookupEntries.getCount() == 1){
                        clookup = updateOrCreateTLTCurrentEntries(address, tid, clookup);
                    }else{
                        // Case where user deleted customized a Contact
                        String oldlookup = threadsLookUpDB.getLookupByThreadId(tid);
                        cur = ContactUtils.getContactInfo(mContext, oldlookup);
                        // When the thread's old contact can no longer be found, the thread is
                        // marked dead and its entries are removed. In both branches a new thread
                        // is created for the message.
                        if (cur == null) {
                            threadsDB.markThreadAsDead(tid);
                            threadsLookUpDB.deleteByThreadId(((int) tid));
                        } else {
                            cur.close();
                        }
                        tid = createNewThreadAndEntry(message, threadLookupEntries, address, clookup);
                    }
                    if(etid != null)    etid.close();
                }
            }
            // This covers four cases: no lookup entry, the -1 case above, a dead stored thread,
            // and any path that left tid at 0.
            if(!isThreadAlive(tid)){
                // If we got here it means there is no contact (no entry for address): It's a new unknown number
                //   Or contact was deleted, entry was removed but we received a message for the new number
                tid = createNewThreadAndEntry(message, threadLookupEntries, address, clookup);
            }
            message.setParticipantsNumberLookupsPair(address, clookup);
        }catch (Exception e) {
            Log.i(TAG, "findOrCreateThreadForMessageNew exception : " + e.getMessage());
        } finally {
            if(contactCursor != null) contactCursor.close();
            if(threadLookupEntries != null) threadLookupEntries.close();
        }
        return tid;
    }

    public synchronized void updateOnDeleteContact(long tid){
        Cursor etid = null;
        try {
            etid = threadsLookUpDB.getEntriesByThread(tid);
            if(etid == null || !etid.moveToFirst()){
                return;
            }
            int idIndex = etid.getColumnIndex("_id");
            // A single entry keeps its row with the lookup blanked, so the thread stays reachable.
            // With several entries, all of them are removed. This method shares the instance lock
            // with mergeThreads and updateOrCreateTLTCurrentEntries.
            if (etid.getCount() == 1) {
                threadsLookUpDB.updateEntry(etid.getInt(idIndex), null, (int) tid, "");
            } else { // more than one entry: remove them all
                do {
                    threadsLookUpDB.removeEntryById(etid.getInt(idIndex));
                }while(etid.moveToNext());
            }
        }finally{
            if(etid != null) etid.close();
        }
    }

    private long createNewThreadAndEntry(final IUMessage message,final Cursor threadLookupEntries,final String address, final String clookup){
        Log.i(TAG, "createNewThreadAndEntry " + address + " " + clookup);
        long threadId = 0;
        // The pair is stored on the message before the thread is created, because createNewThread
        // receives the message. The lookup entry is written afterwards because it needs the new
        // thread id.
        message.setParticipantsNumberLookupsPair(IUMessage.createPhoneLookupsPair(address, clookup));
        threadId = ThreadsTable.createNewThread(mDb, address, message);
        updateOrCreateTLTCurrentEntries(address, threadId, clookup);
        return threadId;
    }

    private long findOrCreateGroupThread(final IUMessage message, final boolean sntd) throws UInboxException{
        // Group thread
        return findOrCreateThreadForGroupMessage(message, sntd);
    }

    /**
     * Merge conversations.
     *
     * @param threadID1
     *            the thread id1
     * @param threadIds
     *            the thread ids
     * @param lookup the contact lookup
     * @return true Merge was successful
     */
    public synchronized boolean mergeThreads(final long threadID1, final ArrayList<Long> threadIds, final String lookup) {
        Log.i(TAG, "mergeThreads " + threadID1 + " " + threadIds.toString());
        // The target thread is updated from the merged threads' last-message data before their
        // messages move. The source threads and their lookup entries are deleted only when the
        // move reports success, so a failed merge leaves them in place.
        threadsDB.updateThreadByLastMessageData(threadID1, threadIds, lookup);
        boolean result = messagesDB.mergeThreads(threadID1, threadIds);
        Log.i(TAG, "mergeThreads result " + result);
        if (result) {
            threadsDB.deleteMergedThreads(threadIds);
            // remove TLT entries for the deleted threads
            threadsLookUpDB.deleteByThreadId(true, threadIds);
        }
        return result;
    }

    /**
     * Update or create TLT current entries.
     *
     * @param address the address
     * @param threadid the thread id
     * @param clookup the lookup
     * @return the string
     */
    private synchronized String updateOrCreateTLTCurrentEntries(final String address, final long threadid,
            final String clookup) {
        // the address is quoted as an SQL literal, so embedded quotes are doubled
        StringBuffer WHERE_ID_EQUALS = new StringBuffer("address")
        .append("='").append(String.valueOf(address).replace("'", "''"))
        .append("' AND ")
        .append("thread_id").append("=").append(threadid);
        Cursor c = null;
        String lookup = clookup;
        try {

            // Rows are keyed by address and thread id: an existing row gets the refreshed lookup,
            // otherwise a new row is created. The thread's participants_lookup is then replaced by
            // this single pair. The refreshed lookup is returned; an empty lookup is returned
            // unrefreshed, and errors are only logged.
            c = threadsLookUpDB.getEntriesArray(WHERE_ID_EQUALS.toString(), null, null);

            if (!TextUtils.isEmpty(lookup)) {
                lookup = ContactUtils.refreshLookup(lookup);
            }

            if (c != null && c.moveToFirst()) {
                //  Update the lookup - in case it was updated on the server
                int id = c.getInt(c.getColumnIndex("_id"));

                threadsLookUpDB.updateEntry(id, address, (int) threadid, lookup);
            } else {
                threadsLookUpDB.create((int) threadid, address, lookup);
            }
            threadsDB.setThreadLookup(threadid, IUMessage.createPhoneLookupsPair(address, lookup));
        } catch (Exception e) {
            Log.e(TAG, "updateOrCreateTLTCurrentEntries exception:", e);
        } finally {
            if(c != null) c.close();
        }
        return lookup;
    }

    /**
     * Gets the ui txt for call.
     *
     * @param txt the txt
     * @param msgSubType the msg sub type
     * @param missedCallTxt the missed call txt
     * @param inCallTxt the in call txt
     * @param outCallTxt the out call txt
     * @return the ui txt for call
     */
    private String getUiTxtForCall(final String txt, final int msgSubType, final int missedCallTxt,
            final int inCallTxt, final int outCallTxt) {
        String text = txt;
        // Subtypes 201 and 208 get the incoming prefix, 204 the missed one, and 205 and 206 the
        // outgoing one. The resource text is prepended with no separator. Any other subtype leaves
        // the text unchanged.
        switch (msgSubType) {
        case IUMessage.MESSAGE_SUBTYPE_RECEIVED:
        case IUMessage.MESSAGE_SUBTYPE_CALL_REJECTED:
            text = new StringBuilder(mContext.getString(inCallTxt)).append(text).toString();
            break;
        case IUMessage.MESSAGE_SUBTYPE_CALL_MISSED:
            text = new StringBuilder(mContext.getString(missedCallTxt)).append(text).toString();
            break;
        case IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED:
        case IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED:
            text = new StringBuilder(mContext.getString(outCallTxt)).append(text).toString();
            break;
        default:
            Log.e(TAG, "The given call subtype = " + msgSubType + " is unknown");
            break;
        }
        return text;
    }

    /**
     * Method to update any changes made to a message in the UI into the threads database
     *
     * @param msg the IU message
     * @param handleGroupMembers whether the thread filter should be resynced
     * @param newMsg the new msg
     * @throws UInboxException the u inbox exception
     */
    public IUMessage updateThreads(final IUMessage msg, final boolean handleGroupMembers, final boolean newMsg)
            throws UInboxException {
        return updateThreads(msg, handleGroupMembers, newMsg, false);
    }
    
    /**
     * Method to update any changes made to a message in the UI into the threads database
     *
     * @param msg the IU message
     * @param handleGroupMembers whether the thread filter should be resynced
     * @param newMsg the new msg
     * @throws UInboxException the u inbox exception
     */
    public IUMessage updateThreads(final IUMessage msg, final boolean handleGroupMembers, final boolean newMsg, 
    		final boolean sntd)
            throws UInboxException {

        long currentThreadID = msg.getThreadId();
        // Messages flagged as deleted are skipped entirely, including the messageUpdatedInDatabase
        // call.
        if (!msg.isDeleted()) {
            // This message has not been add to a thread yet...
            if (currentThreadID == 0) {
                // A message with thread id 0 gets a thread now. The new id is written to its row
                // and the thread's filters are rebuilt.
                long newThreadID = findOrCreateThreadForMessage(msg, sntd);
                if (newThreadID != currentThreadID) {
                    messagesDB.updateThreadId(msg.getId(), newThreadID);
                    msg.setThreadId(newThreadID);
                    filterDB.resync(newThreadID);
                }
            } else {
                if (sntd) {
                        // For sent messages, the thread's participants and lookup pairs follow the
                        // message's current recipients.
                        String participants = ContactResolver.getInstance().resolveParticipants(msg);
                        threadsDB.updateParticipants(currentThreadID, participants, msg.getParticipantsNumberLookupsPair());
                }
                if (handleGroupMembers) {
                    filterDB.resync(currentThreadID);
                }
                if (msg.wasFavoriteStateUpdated()) {
                    msg.resetFavoriteStateUpdated();
                }
            }
            // Calls are always reindexed, because their indexed text depends on the subtype
            // prefix.
            if (msg.wasTextUpdated() || msg.isCall()) {
                updateFreeTextTable(msg, newMsg);
            }
            msg.messageUpdatedInDatabase();
        }
        return msg;
    }

    /**
     * Get an message for the message Id
     *
     * @param messageId the message id
     * @return the iU message
     */
    public IUMessage getMessageByMessageId(final long messageId) {
        IUMessage msg = null;
        try {
            // A lookup failure is swallowed and reported as null, the same as a missing row.
            msg = messagesDB.getEntry(messageId);
        } catch (UInboxException e) {
        }
        return msg;
    }

    /**
     * Gets the messages by modified time.
     *
     * @param M IU mesage
     * @return the messages by modified time
     */
    public IUMessage[] getMessagesByModTime(IUMessage M) {
        return messagesDB.getMMSByModTimeAndSubType(M);
    }

    /**
     * Get the messages for the native Id
     *
     * @param nativeMessageID the native id
     * @param messageType the message type
     * @return the iU messages
     */
    public IUMessage[] getIUMessagesByNativeId(final long nativeMessageID, int messageType) {
        IUMessage[] msg = null;
        Log.i(TAG, "getIUMessagesByNativeId nativeId="+nativeMessageID+" messageType="+messageType);
        try {
            // Returns every match for the native id and type, or null when the lookup fails.
            msg = messagesDB.getEntryByColumn("native_id", nativeMessageID, messageType);
            Log.i(TAG, "getMessageByNativeId msg is null = " + (msg == null));
        } catch (UInboxException e) {
            Log.e(TAG, "error getEntryByColumn could find messageType " + messageType + " value: "
                    + nativeMessageID);
        }
        return msg;
    }

    /**
     * Get an message for the backend ID
     *
     * @param backendIDPrefix the backend id prefix
     * @param backendIDIndex the backend id index
     * @return the iU message
     */
    public IUMessage getMessageByBackendId(final String backendIDPrefix, final String backendIDIndex) {
        IUMessage msg = null;
        try {
            msg = messagesDB.getUniqueEntryByColumns(new String[] { "backend_id_prefix",
                    "backend_id_index" }, new String[] { backendIDPrefix, backendIDIndex }, -1);
        } catch (UInboxException e) { 
        }
        return msg;
    }

    /**
     * @param backendID the backend id
     * @return the IU message by backend id
     */
    public IUMessage getMessageByBackendId(final String backendID) {
        IUMessage msg = null;
        String[] metaSwitchMessageIdParts = MessageUtils.splitBackendID(backendID);
        // A backend id that does not split into at least two parts yields null.
        if (metaSwitchMessageIdParts != null && metaSwitchMessageIdParts.length > 1) {
            msg = getInstance().getMessageByBackendId(metaSwitchMessageIdParts[0], metaSwitchMessageIdParts[1]);
        } else {
            Log.w(TAG, "getMessageByBackendId: unable to split backend-id. backend-id=" + backendID);
        }
        return msg;
    }

    /**
     * get count of all messages of the thread
     *
     * @param threadID the thread id
     * @return int messages count
     * @throws UInboxException the u inbox exception
     */
    public int getMessageCountForThread(final long threadID) throws UInboxException {
        return getMessageCountByTypeForThread(threadID, ThreadFilterTable.THREAD_FILTER_ALL, true);
    }

    public int getMessageCountByTypeForThread(final long threadID, final int messagesType,
            final boolean includeFavoriteMessages) throws UInboxException {
        StringBuffer sqlQueryStringBuffer;
        Cursor cursor = null;
        try {
            sqlQueryStringBuffer = new StringBuffer();
            sqlQueryStringBuffer.append("SELECT _id");
            sqlQueryStringBuffer.append(" FROM messages WHERE thread_id = " + threadID);
            // 1000, or any unlisted value, applies no type filter. Here 1002 covers only 101, 102
            // and 113, while getWhereClauseForByMessagesFilter also includes 111 and 112.
            switch (messagesType) {
            case ThreadFilterTable.THREAD_FILTER_ONLY_VOICE: // voice messages
                sqlQueryStringBuffer.append(" AND (messagetype=100 OR messagetype=105)");
                break;
            case ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES: // text and multimedia messages
                sqlQueryStringBuffer.append(" AND (messagetype=101 OR messagetype=102 OR messagetype=113)");
                break;
            case ThreadFilterTable.THREAD_FILTER_ONLY_CALLS: // calls
                sqlQueryStringBuffer.append(" AND (messagetype=104 OR messagetype=116 OR messagetype=117) ");
                break;
            case ThreadFilterTable.THREAD_FILTER_ONLY_SAVED: // favourites
                sqlQueryStringBuffer.append(" AND favourite=1");
                break;
            default:
                break;
            }
            // For 1004 the favourite condition is already fixed, so includeFavoriteMessages has no
            // effect.
            if (messagesType != ThreadFilterTable.THREAD_FILTER_ONLY_SAVED && !includeFavoriteMessages) {
                sqlQueryStringBuffer.append(" AND favourite=0");
            }
            cursor = mDb.rawQuery(sqlQueryStringBuffer.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * No sorting! Just ALL messages in the DB & shoved into a cursor
     *
     * @return the all messages
     */
    public Cursor getAllMessages() {
        return messagesDB.getAllEntries();
    }

    public Cursor getLastEntryByType(final int messageType) {
        return messagesDB.getLastEntryByType(messageType);
    }
    /**
     * No sorting! Just All recent messages in the DB & shoved into a cursor
     *
     * @param sinceSecondsAgo how far back to look
     * @return the cursor
     */
    public Cursor getAllRecentMessages(final long sinceSecondsAgo) {
        return messagesDB.getAllRecentEntries(sinceSecondsAgo);
    }
    
    /**
     * Gets all partially loaded messages.
     *
     * @return the partially loaded messages
     */
    public IUMessage[] getAllPartialLoadedMessages() {
        return messagesDB.getAllPartialLoadedMessages();
    }

    /**
     * get all messages to deposit
     *
     * @return the all messages to deposit
     */
    public Cursor isMessageToDeposit() {
        return messagesDB.getAllMessagesBySyncStatus(4, 0L);
    }

    /**
     * Gets the messages that failed to be sent with the native interface.
     * @return the failed messages
     */
    public IUMessage[] getAllMessagesMessageFailFromNative(){
       return messagesDB.getAllMessagesMessageFailFromNative();
    }
    /**
     * Update message type.
     *
     * @param msgID the msg id
     * @param messageType the message type
     * @throws UInboxException the uinbox exception
     */
    public void updateMessageType(final long msgID, final int messageType) throws UInboxException {
        ContentValues c = new ContentValues();
        c.put("messagetype", messageType);
        mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) });
    }

    /**
     * Update message sub type.
     *
     * @param msgID the msg id
     * @param subType the sub type
     * @return the number of updated rows
     * @throws UInboxException the u inbox exception
     */
    public int updateMessageSubType(final long msgID, final int subType) throws UInboxException {
        ContentValues c = new ContentValues();
        c.put("subtype", subType);
        return mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) });
    }

    /**
     * Update message sync flags.
     *
     * @param msgID the msg id
     * @param syncFlags the sync flags
     * @throws UInboxException the u inbox exception
     */
    public void updateMessageSyncFlags(final long msgID, final int syncFlags) throws UInboxException {
        String whereClause = "_id" + "=?";
        // When the new flags include 4 or 128 (0x80), the write is limited to rows without a
        // backend id (prefix null, index -1 or empty). For a message that already has a backend
        // id, the update matches no row and the stored flags stay as they were.
        if (((syncFlags & 4) == 4) ||
                ((syncFlags & 0x80) == 128)) {
            whereClause = whereClause
                    + " AND backend_id_prefix IS NULL AND ( backend_id_index = -1 OR backend_id_index = '')";
        }

        ContentValues c = new ContentValues();
        c.put("syncstatus", syncFlags);
        mDb.update("messages", c, whereClause, new String[] { String.valueOf(msgID) });
    }

    /**
     * Update deposit type
     *
     * @param msgID the msg id
     * @param depositType the message deposit type
     * @throws UInboxException the u inbox exception
     */
    public void updateMessageDepositType(final long msgID, final int depositType) throws UInboxException {
        ContentValues c = new ContentValues();
        c.put("message_deposit_type", depositType);
        mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) });
    }

    /**
     * Update message back-end ID.
     *
     * @param msgID the msg id
     * @param backendID the backend id
     * @param userChange the user change
     * @return true if message was successfully updated
     * @throws UInboxException the u inbox exception
     */
    public boolean updateMessageBackendId(final long msgID, final String backendID,
            final boolean userChange) throws UInboxException {
        // backendID must split into at least two parts, and the second must be numeric. Otherwise
        // this throws: NullPointerException, ArrayIndexOutOfBoundsException or
        // NumberFormatException.
        String[] metaSwitchBackendIdParts = MessageUtils.splitBackendID(backendID);
        String backendIDPrefix = metaSwitchBackendIdParts[0];
        String backendIDIndex = metaSwitchBackendIdParts[1];
        return updateMessageBackendId(msgID, backendIDPrefix, Long.parseLong(backendIDIndex), userChange);
    }

    /**
     * Update message back-end ID.
     *
     * @param msgID the msg id
     * @param backendIDPref the backend id pref
     * @param backendIDIX the backend idix
     * @param userChange the user change
     * @return true if message was successfully updated
     * @throws UInboxException the u inbox exception
     */
    public boolean updateMessageBackendId(final long msgID, final String backendIDPref, final long backendIDIX,
            final boolean userChange) throws UInboxException {
        ContentValues c = new ContentValues();
        c.put("backend_id_prefix", backendIDPref);
        c.put("backend_id_index", backendIDIX);
        // Setting a backend id also overwrites the sync status with -1.
        c.put("syncstatus", -1);
        return mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) }) > 0;
    }

    /**
     * Update message modified.
     *
     * @param msgID the msg id
     * @param stampInMillis the stamp in millis
     * @throws UInboxException the u inbox exception
     */
    public void updateMessageModified(final long msgID, final long stampInMillis) throws UInboxException {
        ContentValues c = new ContentValues();
        c.put("modified", stampInMillis);
        mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) });
    }

    /**
     * Update message err type.
     *
     * @param msgID the msg id
     * @param errType the err type
     * @return true if message was successfully updated
     * @throws UInboxException the u inbox exception
     */
    public boolean updateMessageErrType(final long msgID, final int errType) throws UInboxException {
        ContentValues c = new ContentValues();
        c.put("errortype", errType);
        return mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) }) > 0;
    }

    /**
     * Update message text.
     *
     * @param msgID the message Id
     * @param msgText the message Text
     * @return true, if successful
     */
    public boolean updateMessageText(final long msgID, final String msgText) {
        ContentValues c = new ContentValues();
        c.put("text", msgText);
        final int rowNumber = mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) });
        // After the write, the free-text row is rebuilt from the stored message. A failure there
        // is only logged and does not change the returned result.
        updateFreeTextTableOnMsgUpdate(msgID);
        return rowNumber > 0;
    }

    /**
     * Update message subject.
     *
     * @param msgID the msg id
     * @param subject the subject
     * @return true, if successful
     */
    public boolean updateMessageSubject(final long msgID, final String subject) {
        ContentValues c = new ContentValues();
        c.put("subject", subject);
        final int rowNumber = mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) });
        return rowNumber > 0;
    }

    /**
     * Update message err and sub type.
     *
     * @param msgID the msg id
     * @param errType the err type
     * @param subType the sub type
     * @return true if message was successfully updated
     * @throws UInboxException the u inbox exception
     */
    public boolean updateMessageErrAndSubType(final long msgID, final int errType, final int subType)
            throws UInboxException {
        ContentValues c = new ContentValues();
        c.put("errortype", errType);
        c.put("subtype", subType);
        return mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) }) > 0;
    }

    /**
     * Update message native id err and sub type.
     *
     * @param msgID the msg id
     * @param nativeID the native id
     * @param errType the err type
     * @param subType the sub type
     * @return true if message was successfully updated
     * @throws UInboxException the u inbox exception
     */
    public boolean updateMessageNativeIdErrAndSubType(final long msgID, final long nativeID, final int errType,
            final int subType) throws UInboxException {
        ContentValues c = new ContentValues();
        c.put("errortype", errType);
        c.put("subtype", subType);
        c.put("native_id", nativeID);
        return mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) }) > 0;
    }

    /**
     * Update message native id
     *
     * @param msgID the msg id
     * @param nativeID the native id
     * @return true, if successful
     * @throws UInboxException the u inbox exception
     */
    public boolean updateMessageNativeId(final long msgID, final long nativeID) throws UInboxException
    {
        ContentValues c = new ContentValues();
        c.put("native_id", nativeID);
        return mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) }) > 0;
    }

    /**
     * Update unreconciled message.
     *
     * @param backendId the backend id
     * @param values content values
     * @return true, if successful
     * @throws UInboxException the u inbox exception
     */
    public boolean updateUnreconciledMsgByBackendId(final String backendId, final ContentValues values)
            throws UInboxException {
        return unReconciledMsgsDB.updateUnreconciledMsgByBackendId(backendId, values);
    }

    /**
     * Creates the attachment and return the ID.
     *
     * @param attachmentStream the attachment stream
     * @param messageID the message id
     * @param nativeID the native id
     * @param mimetype the mimetype
     * @param attachmentType the attachment type
     * @param fileName the file name
     * @return the long
     * @throws UInboxException the u inbox exception
     */
    public long createAttachment(final InputStream attachmentStream, final long messageID, final long nativeID,
            final String mimetype, final int attachmentType, final String fileName) throws UInboxException {
        long id = attachmentsDB.createAttachment(mContext, attachmentStream, messageID, nativeID, mimetype,
                attachmentType, fileName);
        // The message's attachment counter rises only when a row was actually created, meaning a
        // positive id.
        if (id > 0) {
            messagesDB.incrementAttachmentCount(messageID);
        }
        return id;
    }

    /**
     * Generate the file name for an attachment, but do not create the attachment object.
     *
     * @param ctx the context
     * @param attachmentStream the attachment stream
     * @param messageID The unique identifier of the message to which the attachment will be appended
     * @param fileName the file name
     * @param mimeType the mime type
     * @return String containing the file path and name for the attachment content
     * @throws UInboxException the u inbox exception
     */
    public String generateLocalAttachmentFileName(final Context ctx, final InputStream attachmentStream,
            final long messageID, final String fileName, final StringBuilder mimeType) throws UInboxException {
        return attachmentsDB.generateLocalAttachmentFileName(ctx, attachmentStream, messageID, fileName, mimeType);
    }

    /**
     * Creates the attachment.
     *
     * @param messageID the message id
     * @param nativeID the native id
     * @param mimetype the mimetype
     * @param attachmentType the attachment type
     * @param fileName the file name
     * @param uriString the uri string
     * @return the long
     * @throws UInboxException the u inbox exception
     */
    public long createAttachment(final long messageID, final long nativeID, final String mimetype,
            final int attachmentType, final String fileName, final String uriString) throws UInboxException {
        long id = attachmentsDB.createAttachment(mContext, messageID, nativeID, mimetype, attachmentType, fileName,
                uriString);
        if (id > 0) {
            messagesDB.incrementAttachmentCount(messageID);
        }
        return id;
    }

    /**
     * Finds or a creates a new attachment with passed attachmentID.
     *
     * @param attachmentID ID of existing attachement, pass -1 for a brand new attachment
     * @param messageID Identifies the message that this attachment belongs to
     * @param nativeID Equivolent of above on the native platform
     * @param uriString Refrence to the URI or actual content
     * @param mimetype the mimetype
     * @param attachmentType the attachment type
     * @param fileName the file name
     * @return The ID of the newly created attachment or the ID passed in
     * @throws UInboxException the u inbox exception
     */
    public long findOrCreateAttachment(final long attachmentID, final long messageID, final long nativeID,
            final String uriString, final String mimetype, final int attachmentType, final String fileName)
                    throws UInboxException {
        long id = attachmentsDB.findOrCreateAttachment(attachmentID, messageID, nativeID, uriString, mimetype,
                attachmentType, fileName);
        // The counter rises only for a new attachment: a positive id that differs from the one
        // passed in. Passing -1 always asks for a new attachment.
        if (id > 0 && id != attachmentID) {
            messagesDB.incrementAttachmentCount(messageID);
        }
        return id;
    }

    /**
     * Gets the attachment count.
     *
     * @param messageID the message id
     * @return the attachment count
     */
    public long getAttachmentCount(final long messageID) {
        return attachmentsDB.getAttachmentCount(messageID);
    }

    /**
     * Gets a list containing all attachment URLs for the message.
     *
     * @param messageID the message id
     * @return the all attachment urls
     * @throws UInboxException the u inbox exception
     */
    public ArrayList<String> getAllAttachmentUrls(final long messageID) throws UInboxException {
        return getAllAttachmentsColumns(messageID, "media", true);
    }

    /**
     * Gets a list containing all attachment info for the message.
     *
     * @param messageID the message id
     * @return the attachments info by message id
     * @throws UInboxException the u inbox exception
     */
    public ArrayList<AttachmentsTable.AttachmentInfo> getAttachmentsInfoByMessageId(final long messageID)
            throws UInboxException {
        return attachmentsDB.getAttachmentsInfoByMessageId(messageID);
    }

    /**
     * Creates the attachement and replaces the stored URI with the new file name.
     *
     * @param ctx the ctx
     * @param attachmentId the attachment id
     * @param is the is
     * @return the string
     * @throws UInboxException the u inbox exception
     */
    public String createAttachmentAndReplaceUri(final Context ctx, final long attachmentId, final InputStream is)
            throws UInboxException {
        String fileName = null;

        // Returns null when no attachment row has this id. Otherwise a file name is generated from
        // the row's message id and mime type, the stream is saved there, and the row's URI is
        // replaced with the saved location.
        Cursor cursor = attachmentsDB.getAttachmentById(attachmentId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long messageId = cursor.getLong(cursor.getColumnIndex("message_id"));
                    String mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
                    String fullFileName =
                            attachmentsDB.generateAttachmentFilename(messageId, new StringBuilder(mimeType), null);
                    fileName = saveAttachmentToLocal(ctx, fullFileName, is);

                    attachmentsDB.replaceAttachmentUri(attachmentId, fileName);
                }
            } finally {
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * Gets a list containing all Attachment columns for a message.
     *
     * @param messageID the message id
     * @param column the column
     * @param requiredAttachmentsOnly
     * @return the all attachments columns
     * @throws UInboxException the u inbox exception
     */
    public ArrayList<String> getAllAttachmentsColumns(final long messageID, final String column,
            final boolean requiredAttachmentsOnly) throws UInboxException {
        return attachmentsDB.getAllAttachmentsColumns(messageID, column, requiredAttachmentsOnly);
    }

    /**
     * Gets the all attachments.
     *
     * @param messageID the message id
     * @return the all attachments
     * @throws UInboxException the u inbox exception
     */
    public Cursor getAllAttachments(final long messageID) throws UInboxException {
        return attachmentsDB.getAllAttachments(messageID);
    }

    /**
     * Returns all rich attachments of the specified message.
     *
     * @param messageId the message id
     * @return cursor
     * @throws UInboxException the u inbox exception
     */
    public Cursor getMessageRichAttachments(long messageId) throws UInboxException {
        return attachmentsDB.getRichAttachmentsCursor(messageId);
    }

    /**
     * Get a list of message IDs associated with the thread ID
     *
     * @param threadID the thread id
     * @return the long[]
     */
    public long[] getAllMessageIDsForThread(final long threadID) {
        return getMessageIDsByTypeForThread(threadID, ThreadFilterTable.THREAD_FILTER_ALL, true);
    }

    
    public long[] getAllNonHiddenMessageIDsForThread(final long threadID) {
        long[] msgs = null;
        StringBuffer sqlQueryStringBuffer;
        Cursor cursor = null;
        try {
            sqlQueryStringBuffer = new StringBuffer();
            sqlQueryStringBuffer.append("SELECT _id");
            sqlQueryStringBuffer.append(" FROM messages WHERE thread_id = " + threadID);
            // Statuses 402, 403 and 404 are excluded; getAllNonDelMessageIDsForThread differs only
            // by keeping 404. No rows gives an empty array, and any exception gives null.
            sqlQueryStringBuffer.append(" AND messagestatus <> " + IUMessage.Status.DELETED);
            sqlQueryStringBuffer.append(" AND messagestatus <> " + IUMessage.Status.HIDDEN);
            sqlQueryStringBuffer.append(" AND messagestatus <> " + IUMessage.Status.HIDDEN_DRAFT);
            cursor = mDb.rawQuery(sqlQueryStringBuffer.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                msgs = new long[cursor.getCount()];
                int i = 0;
                do {
                    msgs[i++] = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
            else {
                msgs = new long[0];
            }
        } catch (Exception e) {
            msgs = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msgs;
    }
    /**
     * Get a list of message IDs associated with the thread ID
     *
     * @param threadID the thread id
     * @return the long[]
     */
    public long[] getAllNonDelMessageIDsForThread(final long threadID) {
        long[] msgs = null;
        StringBuffer sqlQueryStringBuffer;
        Cursor cursor = null;
        try {
            sqlQueryStringBuffer = new StringBuffer();
            sqlQueryStringBuffer.append("SELECT _id");
            sqlQueryStringBuffer.append(" FROM messages WHERE thread_id = " + threadID);
            sqlQueryStringBuffer.append(" AND messagestatus <> " + IUMessage.Status.DELETED);
            sqlQueryStringBuffer.append(" AND messagestatus <> " + IUMessage.Status.HIDDEN);
            cursor = mDb.rawQuery(sqlQueryStringBuffer.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                msgs = new long[cursor.getCount()];
                int i = 0;
                do {
                    msgs[i++] = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
            else {
                msgs = new long[0];
            }
        } catch (Exception e) {
            msgs = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msgs;
    }

    public long[] getMessageIDsByTypeForThread(final long threadID, final int messagesType,
            final boolean includeFavoriteMessages) {
        long[] msgs = null;
        StringBuffer sqlQueryStringBuffer;
        Cursor cursor = null;
        try {
            sqlQueryStringBuffer = new StringBuffer();
            sqlQueryStringBuffer.append("SELECT _id");
            sqlQueryStringBuffer.append(" FROM messages WHERE thread_id = " + threadID);
            switch (messagesType) {
            case ThreadFilterTable.THREAD_FILTER_ONLY_VOICE: // voice messages
                sqlQueryStringBuffer.append(" AND (messagetype=100 OR messagetype=105)");
                break;
            case ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES: // text and multimedia messages
                sqlQueryStringBuffer.append(" AND (messagetype=101 OR messagetype=102 OR messagetype=113)");
                break;
            case ThreadFilterTable.THREAD_FILTER_ONLY_CALLS: // calls
                sqlQueryStringBuffer.append(" AND (messagetype=104 OR messagetype=116 OR messagetype=117) ");
                break;
            case ThreadFilterTable.THREAD_FILTER_ONLY_SAVED: // favourites
                sqlQueryStringBuffer.append(" AND favourite=1");
                break;
            default:
                break;
            }
            if (messagesType != ThreadFilterTable.THREAD_FILTER_ONLY_SAVED && !includeFavoriteMessages) {
                sqlQueryStringBuffer.append(" AND favourite=0");
            }
            cursor = mDb.rawQuery(sqlQueryStringBuffer.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                msgs = new long[cursor.getCount()];
                int i = 0;
                do {
                    msgs[i++] = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
            else {
                msgs = new long[0];
            }
        } catch (Exception e) {
            // Unlike the two methods above, a failure here yields an empty array, not null.
            msgs = new long[0];
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msgs;
    }

    /**
     * Mark a message as read
     *
     * @param msgID the msg id
     * @param markAsRead determines if the message should be marked as read. If false the message will be
     *            marked as unread
     * @throws UInboxException the u inbox exception
     */
    public void markAsRead(final long msgID, final boolean markAsRead) throws UInboxException {
        Log.i("markAsRead messageId=" + msgID);
        IUMessage msg = messagesDB.getEntry(msgID);
        // 400 is written for read and 401 for unread. A message already in the target state, or at
        // status 402, is left alone.
        int status = IUMessage.Status.UNREAD;
        if (markAsRead) {
            status = IUMessage.Status.READ;
        }
        int currentStatus = msg.getMessageStatus();
        if (currentStatus != status && currentStatus != IUMessage.Status.DELETED) {
            ContentValues c = new ContentValues();
            c.put("messagestatus", status);
            if (msg.getBackendID() != null) {
                int currSyncFlag = msg.getSyncFlags();
                // Sync bit 2 is set only for messages that have a backend id.
                currSyncFlag |= 2;
                int newSyncFlag = currSyncFlag;
                c.put("syncstatus", newSyncFlag);
            }
            try {
                // The message status, the thread's unread count and its filter rows change
                // together. An SQLException is logged and rolled back; other exceptions propagate
                // after the same rollback.
                SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb);
                mDb.update("messages", c, "_id" + "=?",
                        new String[] { String.valueOf(msgID) });
                updateThreadUnreadMessageCount(msg.getThreadId());
                filterDB.resyncFilterByMessageType(msg.getThreadId(), msg.getMessageType());
                mDb.setTransactionSuccessful();
            } catch (SQLException se) {
                Log.e("markThreadAsRead failed. Error : " + se.getMessage());
            } finally {
                mDb.endTransaction();
            }
        }
    }

    public void updateThreadUnreadMessageCount(long threadId) {
        int unreadMessageCount = getMessagesDB().getUnreadMessageCountForThread(threadId);
        String lastMessageStatusString = getLastMessageStatusString(threadId);
        // The thread status comes from a subquery over its newest message not at 402 or 403. When
        // no such message exists, the subquery yields NULL and NULL is stored.
        mDb.execSQL("UPDATE threads SET unreadmessagecount = " + unreadMessageCount + ", messagestatus = "
                + lastMessageStatusString + " WHERE _id = " + threadId);
    }

    public void markAsFavourite(final long msgID, final boolean isFavourite) throws UInboxException {
        IUMessage msg = messagesDB.getEntry(msgID);
        // Nothing is written when the state already matches. Sync bit 1 is set only for messages
        // with a backend id. There is no transaction, and a failed filter resync does not undo the
        // message write.
        if (msg.isFavourite() == isFavourite) {
            return;
        }
        ContentValues c = new ContentValues();
        c.put("favourite", isFavourite);
        if (msg.getBackendID() != null) {
            int currSyncFlag = msg.getSyncFlags();
            currSyncFlag |= 1;
            int newSyncFlag = currSyncFlag;
            c.put("syncstatus", newSyncFlag);
        }
        mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(msgID) });
        try {
            filterDB.resync(msg.getThreadId());
        } catch (UInboxException e) {
            Log.e("resync for " + msg.getThreadId() + " failed", e);
        }
    }

    /**
     * Mark thread as read.
     *
     * @param threadID the thread id
     * @throws UInboxException the u inbox exception
     */
    public void markThreadAsRead(final long threadID) throws UInboxException {
        StringBuilder sqlStatement;
        // Every unread (401) message of the thread is marked 400, and sync bit 2 is set on each
        // one whether or not it has a backend id. Voice types 100 and 105 are included only when
        // their trimmed text is non-empty and differs from the transcription-error string. Voice
        // messages without a usable transcription therefore stay unread.
        sqlStatement = new StringBuilder("UPDATE ").append("messages").append(" SET ")
                .append("messagestatus").append(" = ").append(IUMessage.Status.READ).append(", ")
                .append("syncstatus").append(" = ").append("syncstatus").append(" | ")
                .append(2).append(" WHERE ").append("(")
                .append("_id").append(" IN ").append("(SELECT ").append("_id")
                .append(" FROM ").append("messages").append(" WHERE ")
                .append("thread_id").append(" = ").append(threadID).append(" AND ")
                .append("messagestatus").append(" = ")
                .append(IUMessage.Status.UNREAD).append(") AND ")
                .append("messagetype").append(" <> ").append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE)
                .append(" AND ")
                .append("messagetype").append(" <> ").append(IUMessage.MESSAGE_TYPE_VOICE_TEXT).append(")").append(" OR (")
                .append("_id")
                .append(" IN ").append("(SELECT ").append("_id")
                .append(" FROM ").append("messages").append(" WHERE ")
                .append("thread_id").append(" = ").append(threadID).append(" AND ")
                .append("messagestatus").append(" = ")
                .append(IUMessage.Status.UNREAD).append(" AND (")
                .append("messagetype").append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE)
                .append(" OR ")
                .append("messagetype").append(" = ").append(IUMessage.MESSAGE_TYPE_VOICE_TEXT)
                .append(") AND TRIM(")
                .append("text").append(") <> ").append("'' AND ") // have non empty voice message
                .append("text").append(" <> '").append(mContext.getString(R.string.trascriptionErrorText))
                .append("'))");
        // Here we have negation of the previous update tobe more declarative
        StringBuilder sqlThreadsMsgUnreadCountUpd = new StringBuilder("UPDATE ").append(
                "threads").
                append(" SET ").append("unreadmessagecount").append(" = 0 ").
                append(", ").
                append("messagestatus").append(" = ").append(IUMessage.Status.READ).
                append(" WHERE ").append("_id").append(" = ").append(threadID);
        // Both statements run in one transaction. An SQLException is logged and the transaction
        // ends without success, so the thread and its messages stay consistent.
        try {
            SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb);
            mDb.execSQL(sqlStatement.toString());
            // Unread messages can remain after the update (the voice messages above), so the count
            // and status are recomputed from them. Only when none remain is the thread reset to 0
            // unread and status 400.
            IUMessage[] unreadMessageForThread = getMessagesDB().getUnreadMessageForThread(threadID);
            if (unreadMessageForThread != null && unreadMessageForThread.length != 0) {
                int unreadMessagesCount = unreadMessageForThread.length;
                String lastMessageStatusString = getLastMessageStatusString(threadID);
                mDb.execSQL("UPDATE threads SET unreadmessagecount = '" + unreadMessagesCount + "', messagestatus = "
                        + lastMessageStatusString + " WHERE _id = " + threadID);
            } else {
                mDb.execSQL(sqlThreadsMsgUnreadCountUpd.toString());
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException se) {
            Log.e("markThreadAsRead failed. Error : " + se.getMessage());
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Mark thread as favourite.
     *
     * @param threadID the thread id
     * @param isFavourite the thread is favourite or not
     * @throws UInboxException the u inbox exception
     */
    public void markThreadAsFavourite(final long threadID, final boolean isFavourite) throws UInboxException {
        List<Long> msgs = messagesDB.getMessageIdsForThread(threadID);
        // Each message goes through markAsFavourite separately, with its own resync. A failure
        // part-way leaves the earlier messages changed.
        for (long msgID : msgs) {
            markAsFavourite(msgID, isFavourite);
        }
    }

    /**
     * Get the newest back end ID index
     *
     * @param backendIDPrefix the back end id prefix
     * @return the newest back end id index
     */
    public long getNewestBackendIDIndex(final String backendIDPrefix) {
        return messagesDB.getNewestBackendIDIndex(backendIDPrefix);
    }

    public long updateMessageFromSync(final String backendIDPrefix, final long backendIDIndex,
            final boolean read, final boolean marked, final boolean deleted) {
        try {
            SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb);
            // segmented sms - only the first backend id of a segmented message should be updated
            IUMessage messageByBackendId = getMessageByBackendId(backendIDPrefix, String.valueOf(backendIDIndex));
            // For a segmented message, only the first segment's backend id (prefix followed by
            // index) may apply the sync state. Any other segment's id returns -1 without writing.
            // A first segment with an empty backend id does not block the update.
            if (messageByBackendId != null && messageByBackendId.isSegmented()) {
                Set<Long> ids = new HashSet<Long>();
                ids.add(messageByBackendId.getId());
                List<Segment> segmentsByMessageIds = getSegmentsDB().getSegmentsByMessageIds(ids);
                if (CollectionUtils.isNotEmpty(segmentsByMessageIds)) {
                    if (!TextUtils.isEmpty(segmentsByMessageIds.get(0).getBackendID())&&!segmentsByMessageIds.get(0).getBackendID().equals
                            (backendIDPrefix+backendIDIndex)) {
                        // this is not the first segment's backend id - do not update
                        Log.d(TAG, "segmented sms - this backend id is not the first backend id do not update " + backendIDPrefix + backendIDIndex);
                        return -1L;
                    } else {
                        Log.d(TAG, "segmented sms - this backend id is the first backend id goint to update update " + backendIDPrefix + backendIDIndex);
                    }
                }
            }
            
            long[] retVal = messagesDB.updateMessageForSync(backendIDPrefix, backendIDIndex, read, marked, deleted);
            // Either slot being -1 means failure. Returning before setTransactionSuccessful makes
            // endTransaction roll back whatever updateMessageForSync wrote. On success the second
            // slot is returned.
            if(retVal[0] == -1L) {
                Log.d(TAG, "updateMessageFromSync: messagesDB.updateMessageForSync[0] is -1");
                return -1L;
            }

            else if(retVal[1] == -1L) {
                Log.d(TAG, "updateMessageFromSync: messagesDB.updateMessageForSync[1] is -1");
                return -1L;
            }
            mDb.setTransactionSuccessful();
            return retVal[1];
        } catch (Exception ex) {
            Log.e("MBox.updateMessageForSync()", "Updating a message with backend ID " + backendIDPrefix
                    + backendIDIndex + " failed.", ex);
            return -1L;
        } finally {
            mDb.endTransaction();
        }

    }

    /**
     * Takes the messages of the given backend id range, excluding the given indexes, and requests the sync
     * manager to mark them as deleted.
     *
     * @param backendIDPrefix In backendID - The Component
     * @param StartBackendIDIndexValue In backendID - The first (lowest) index of this chunk
     * @param EndBackendIDIndexValue In backendID - The last (highest) index of this chunk
     * @param ExcludeindexValues the backend id indexes to exclude
     * @throws UInboxException Error in get events
     */
    public void deleteChunkMessagesAfterSync(final String backendIDPrefix, final String StartBackendIDIndexValue,
            final String EndBackendIDIndexValue, final ArrayList<String> ExcludeindexValues)
            throws UInboxException {

        Log.v(TAG, "Got messages id's to delete from server (" + backendIDPrefix + ") " +
                StartBackendIDIndexValue + " - " + EndBackendIDIndexValue
                + " excluding: " + ExcludeindexValues.toString());

        ArrayList<Long> markedAsDeletedMessageIDs = messagesDB.getChunkMessageToDeleteIDsAfterSync(
                backendIDPrefix, StartBackendIDIndexValue, EndBackendIDIndexValue, ExcludeindexValues);

        // Nothing is deleted here. The matching ids are handed to SyncManager in an intent, with
        // favourites included and thread marking off. A null list sends nothing; an empty list is
        // still sent.
        if (markedAsDeletedMessageIDs != null) {
            Intent markThreadsAsDeletedIntent = new Intent(EncoreApplication.getContext(), SyncManager.class);
            markThreadsAsDeletedIntent.setAction("com.att.action.SYNCMANAGER");
            markThreadsAsDeletedIntent.putExtra("synmanager-action", "DELETE_MESSAGES_REQUEST_FROM_SERVER");
            markThreadsAsDeletedIntent.putExtra("areThreadsToBeMarkedAsDeleted", SyncManager.ExtraBooleanValues.FALSE);
            final Bundle bundle = new Bundle();
            bundle.putParcelable("idsToMarkAsDeleted", new Utils.ParcelableLongArray(markedAsDeletedMessageIDs));
            markThreadsAsDeletedIntent.putExtra("idsToMarkAsDeleted", bundle);
            markThreadsAsDeletedIntent.putExtra("markFavoriteMessagesAsDeleted", SyncManager.ExtraBooleanValues.TRUE);
            EncoreApplication.getContext().startService(markThreadsAsDeletedIntent);
        }
    }

    /**
     * Convenience method for adding text attachments to messages
     *
     * @param buff the buff
     * @param message_id the message_id
     * @param native_id the native_id
     * @param mimeType the mime type
     * @param name the name of the attachment
     * @return the long
     */
    public long addTextAttachment(final StringBuffer buff, final long message_id, final long native_id,
            final String mimeType, final String name) {
        // getBytes() uses the platform default charset. A failure is logged and 0 is returned.
        ByteArrayInputStream bis = new ByteArrayInputStream(buff.toString().getBytes());
        long id = 0;
        try {

            id = createAttachment(bis, message_id, native_id, mimeType, 901, name);
        } catch (UInboxException e) {
            Log.e(TAG, "addTextAttachment:  " + e.toString());
        }
        return id;
    }

    public int getConversationFavoritesCount(long conversationId) throws UInboxException {
        return threadsDB.getFavoriteMessageCount(conversationId);
    }

    public int getConversationUnreadCount(long conversationId) throws UInboxException {
        return threadsDB.getUnreadMessageCount(conversationId);
    }

    /**
     * get conversation unread count by filter
     *
     * @param threadID the thread id
     * @param messageFilterType the filter type
     * @return int unread messages count
     * @throws UInboxException the u inbox exception
     */
    public int getConversationUnreadCountByFilter(long threadID, int messageFilterType)
            throws UInboxException {
        StringBuilder querySQLStatement, queryWhereClause;
        String querySQLStatementWithFilter;
        Cursor queryResults = null;
        querySQLStatement = new StringBuilder("SELECT ").append("_id")
                .append(" FROM ").append("messages")
                .append(" WHERE ").append(" ( ")
                .append("messagestatus").append(" = ")
                .append(IUMessage.Status.UNREAD).append(" AND ")
                .append("thread_id").append(" = ").append(threadID)
                .append(" ) ").append(" AND ");
        queryWhereClause = new StringBuilder();
        getWhereClauseForByMessagesFilter(messageFilterType, queryWhereClause);
        // The filter is wrapped in parentheses because the per-type clauses are OR chains. Without
        // them, "status AND thread AND type=100 OR type=105" would match any 105 message in any
        // thread.
        querySQLStatement.append(" ( ").append(queryWhereClause).append(" )");
        querySQLStatementWithFilter = querySQLStatement.toString();
        try {
            queryResults = mDb.rawQuery(querySQLStatementWithFilter, null);
            if (queryResults != null && queryResults.moveToFirst()) {
                return queryResults.getCount();
            }
        } finally {
            if (queryResults != null) {
                queryResults.close();
            }
        }
        return 0;
    }

    /**
     * get the where clause by filter type
     *
     * @param messageFilterType the filter type
     * @param whereClause the where clause
     * @return the where clause for by messages filter, or null for an unknown filter type
     */
    private StringBuilder getWhereClauseForByMessagesFilter(int messageFilterType, StringBuilder whereClause) {
        StringBuilder sb = null;
        switch (messageFilterType) {
        // The clause is appended to the given builder, and that same builder is returned. "1 = 1"
        // keeps the clause valid while matching every row.
        case ThreadFilterTable.THREAD_FILTER_ALL:
            sb = whereClause.append(" 1 = 1");
            break;
        case ThreadFilterTable.THREAD_FILTER_ONLY_VOICE:
            // voice messages only
            sb = whereClause.append("messagetype").append(" = ")
                    .append(IUMessage.MESSAGE_TYPE_VOICE_TEXT).append(" OR ")
                    .append("messagetype").append(" = ")
                    .append(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE);
            break;
        case ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES:
            // text and multimedia messages only
            sb = whereClause.append("messagetype").append(" = ")
                    .append(IUMessage.MESSAGE_TYPE_MMS).append(" OR ")
                    .append("messagetype").append(" = ")
                    .append(IUMessage.MESSAGE_TYPE_SMS).append(" OR ")
                    .append("messagetype").append(" = ")
                    .append(IUMessage.MESSAGE_TYPE_VCAL).append(" OR ")
                    .append("messagetype").append(" = ")
                    .append(IUMessage.MESSAGE_TYPE_VCARD).append(" OR ")
                    .append("messagetype").append(" = ")
                    .append(IUMessage.MESSAGE_TYPE_LOCATION);
            break;
        case ThreadFilterTable.THREAD_FILTER_ONLY_CALLS:
            // calls only
            sb = whereClause.append("messagetype").append(" = ")
                    .append(IUMessage.MESSAGE_TYPE_CALL_LOG).append(" OR ")
                    .append("messagetype").append(" = ")
                    .append(IUMessage.MESSAGE_TYPE_VIDEO_CALL).append(" OR ")
                    .append("messagetype").append(" = ")
                    .append(IUMessage.MESSAGE_TYPE_HQ_DATA_CALL);
            break;
        case ThreadFilterTable.THREAD_FILTER_ONLY_SAVED:
            sb = whereClause.append("favourite").append(" = 1");
            break;
        default:
            Log.e(TAG, "invalid filter type: " + messageFilterType);
            break;
        }
        return sb;
    }

    /**
     * Mark all threads as deleted.
     *
     * @param includeFavoriteMessages the include favorite messages
     * @return the int - 0 if not deleted
     * @throws com.att.ui.UInboxException the u inbox exception
     */
    public int markAllThreadsAsDeleted(final boolean includeFavoriteMessages) throws UInboxException {
        return markAllMessagesAsDeleted(includeFavoriteMessages);
    }

    /**
     * Mark threads as deleted.
     *
     * @param threadIDs the thread ids
     * @param includeFavoriteMessages the include favorite messages
     * @return the int - 0 if not deleted
     * @throws com.att.ui.UInboxException the u inbox exception
     */
    public int markThreadsAsDeleted(final ArrayList<Long> threadIDs, final boolean includeFavoriteMessages)
            throws UInboxException {
        int rowsAffected = 0;
        // A null list marks messages in all threads. Only messagestatus changes, to 402; rows are
        // kept, message _id 1 is never touched, and favourites are kept unless
        // includeFavoriteMessages is true.
        if (threadIDs == null) {
            rowsAffected = markAllThreadsAsDeleted(includeFavoriteMessages);
        } else {
            try {
                ContentValues markAsDeletedCV = new ContentValues();
                markAsDeletedCV.put("messagestatus", IUMessage.Status.DELETED);
                StringBuffer whereClause = new StringBuffer("_id")
                        .append(" <> ").append(1).append(" AND ")
                        .append("_id").append(" IN ").append("(SELECT ")
                        .append("_id").append(" FROM ").append("messages")
                        .append(" WHERE ").append("thread_id").append(" IN (");
                for (Long threadID : threadIDs) {
                    whereClause.append(threadID).append(",");
                }
                // Drops the comma after the last id.
                int lastCharIndex = whereClause.length() - 1;
                if (whereClause.charAt(lastCharIndex) == ',') {
                    whereClause.delete(lastCharIndex, lastCharIndex + 1);
                }
                whereClause.append("))");
                if (!includeFavoriteMessages) {
                    whereClause.append(" AND ").append("favourite").append(" = 0");
                }
                rowsAffected = mDb.update("messages",
                        markAsDeletedCV, whereClause.toString(), null);
            } catch (Exception ex) {
                throw new UInboxException("Failed to mark all messages as deleted " + ex.toString());
            }
        }
        return rowsAffected;
    }

    /**
     * Mark the messages of a thread as deleted.
     *
     * @param threadID the thread id
     * @param includeFavoriteMessages the include favorite messages
     * @return the int - 0 if not deleted
     * @throws com.att.ui.UInboxException the u inbox exception
     */
    public int markThreadAsDeleted(final long threadID, final boolean includeFavoriteMessages)
            throws UInboxException {
        int rowsAffected = 0;
        try {
            ContentValues markAsDeletedCV = new ContentValues();
            markAsDeletedCV.put("messagestatus", IUMessage.Status.DELETED);
            // Same rules for one thread: status 402 only, message _id 1 excluded, favourites kept
            // unless requested.
            StringBuffer whereClause = new StringBuffer("_id")
                    .append(" IN ").append("(SELECT ")
                    .append("_id").append(" FROM ")
                    .append("messages").append(" WHERE ")
                    .append("thread_id").append(" = ").append(threadID)
                    .append(" AND ").append("_id").append(" <> 1)");
            if (!includeFavoriteMessages) {
                whereClause.append(" AND ").append("favourite")
                .append(" = 0");
            }
            rowsAffected = mDb.update("messages",
                    markAsDeletedCV, whereClause.toString(), null);
        } catch (Exception ex) {
            throw new UInboxException("Failed to mark all messages as deleted " + ex.toString());
        }
        return rowsAffected;
    }

    public int markAllMessagesAsDeleted(final boolean includeFavoriteMessages) throws UInboxException {
        return markMessagesAsDeleted(null, includeFavoriteMessages);
    }

    /**
     * Mark messages as deleted.
     *
     * @param messageIDs the message ids
     * @param includeFavoriteMessages the include favorite messages
     * @return the int - 0 if not deleted
     * @throws com.att.ui.UInboxException the u inbox exception
     */
    public int markMessagesAsDeleted(final ArrayList<Long> messageIDs, final boolean includeFavoriteMessages) 
    		throws UInboxException {
    	return messagesDB.markMessagesAsDeleted(messageIDs, includeFavoriteMessages);
    }
    
    /**
     * Mark message as deleted.
     *
     * @param messageID the message id
     * @param includeFavoriteMessages the include favorite messages
     * @return the int - 0 if not deleted
     * @throws com.att.ui.UInboxException the u inbox exception
     */
    public long markMessageAsDeleted(final long messageID, long threadId, final boolean includeFavoriteMessages) 
    		throws UInboxException {
    	ArrayList<Long> idArrLst = new ArrayList<Long>();
    	idArrLst.add(Long.valueOf(messageID));
    	return messagesDB.markMessagesAsDeleted(idArrLst, includeFavoriteMessages);
    }
    
    public long markMessageAsDeletedAndUpdateIsDraftExist(final long messageID, 
            long threadId, final boolean includeFavoriteMessages)
        throws UInboxException {
        long res = markMessageAsDeleted(messageID, threadId, includeFavoriteMessages);
        // The thread's draft flag is recomputed only when a row was actually marked.
        if (res > 0) {
            getThreadsDB().updateIsDraftExistForThread(threadId);
        }
        return res;
    }
    
    /**
     * Find all messages marked as deleted in the Messages Table.
     * @param smsIds the cursorForSMS
     * @param mmsIds the cursorForMMS
     * @param callLogIds the cursorForCallLogs
     * @param backEndIds the cursorForBackEndIds
     * @param limit Limit query to only a few rows.
     * @param offset to query from in case of limit
     * @return the message ids
     */
    public long[] findAllMarkedAsDeletedMessages(final StringBuilder smsIds, final StringBuilder mmsIds, final StringBuilder callLogIds,
    		final StringBuilder backEndIds, final int limit, final int offset) {
        return messagesDB.findAllMarkedDeletedMessages(smsIds, mmsIds, callLogIds, backEndIds, limit, offset);
    }
    
    /**
     * Find messages in the Messages Table.
     *
     * @param arrIds the already fetched ids
     * @param smsIds the cursorForSMS
     * @param mmsIds the cursorForMMS
     * @param callLogIds the cursorForCallLogs
     * @param backEndIds the cursorForBackEndIds
     * @param limit Limit query to only a few rows.
     * @param offset to query from in case of limit
     * @return the message ids
     */
    public long[] findMessages(final ArrayList<Long> arrIds, 
    		final StringBuilder smsIds, final StringBuilder mmsIds, final StringBuilder callLogIds,
    		final StringBuilder backEndIds, final int limit, final int offset) {
        return messagesDB.findMessages(arrIds, smsIds, mmsIds, callLogIds, backEndIds, limit, offset);
    }
    
    /**
     * Get IU messages that were marked as deleted.
     *
     * @param arrIds the message ids
     * @return the messages
     */
    public IUMessage[] getMarkAsDeletedMessagesById(ArrayList<Long> arrIds){
        return messagesDB.getDeletedMessagesById(arrIds);
    }

    public int deleteMessages(long[] messagesIds, final long cretedBefore) throws UInboxException {
        Log.i(TAG, "Start deleteMessages by ids");
        // Attachments go first, limited to those created before cretedBefore, then the message
        // rows. Null or empty ids skip the attachment step.
        if (messagesIds != null && messagesIds.length > 0) {
            attachmentsDB.deleteMessagesAttachmentsByMessagesIDs(messagesIds, cretedBefore);
        }
        return messagesDB.deletMessages(messagesIds);
    }

    public void deleteEmptyThreads() {
        messagesDB.deleteEmptyThreads();
    }

    /**
     * Delete messages marked as deleted in chunks
     * @return count of deleted messages
     *
     * @throws com.att.ui.UInboxException the u inbox exception
     */
    public int deleteAllMarkedAsDeletedEncoreMessages() throws UInboxException {
        Log.i(TAG, "Start deleteAllMessages and attachments");
        //first delete all deleted attachments, else - attachments leak on the filesystem
        deleteAllMarkedAsDeletedAttachments();
        return messagesDB.deleteInChunksMarkedAsDeletedMessages();
    }

    /**
     * Get a list of outgoing message IDs with that have not been sent to the network.
     * @param isNeedAllMessages - if true, need all pending
     *
     * @return the list of messages to send out
     */
    public long[] getAllPandingMessageIds(boolean isNeedAllMessages) {
        return messagesDB.getPandingMessageIds(isNeedAllMessages);
    }

    /**
     * Get a cursor of outgoing mms messages that have not been sent to the network.
     *
     * @param limit the query limit
     * @return a cursor containing the message data
     */
    public Cursor getAllPendingMmsMessages(final String limit) {
        return messagesDB.getAllPendingMmsMessages(limit);
    }

    /**
     * Get all voice to text message with that have not been sent to the network.
     *
     * @param limit the query limit
     * @return a cursor containing the message data
     */
    public Cursor getAllPendingVTMessages(final String limit) {
        return messagesDB.getAllPendingVTMessages(limit);
    }

    /**
     * Get the pending broadcast message.
     *
     * @param msgId the message id
     * @return Cursor the cursor
     */
    public Cursor getAllPendingBroadcastMessage(final long msgId) {
        return messagesDB.getPendingBroadcastMessage(msgId);
    }

    /**
     * Get all related broadcast messages.
     *
     * @param msgId the message id
     * @return Cursor the cursor
     */
    public Cursor getAllRelatedBroadcastMessage(final long msgId) {
        return messagesDB.getAllRelatedBroadcastMessage(msgId);
    }

    /**
     * Get the pending message.
     *
     * @param msgId the message id
     * @return Cursor of the matching message
     */
    public Cursor getPendingMessage(final long msgId) {
        return messagesDB.getPendingMessage(msgId);
    }

    /**
     * Get the number of messages in a conversation
     *
     * @param threadId the thread id
     * @return the number of messages
     */
    public long getNumberOfMessagesInConversation(long threadId) {
        Cursor c = null;
        StringBuilder sql = new StringBuilder("SELECT COUNT(").append("_id").append(") FROM ")
                .append("messages").
                append(" WHERE ").append("thread_id").
                append(" = ").append(threadId);
        try {
            c = mDb.rawQuery(sql.toString(), null);
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Gets number of conversation by subtracting broadcast support thread from the count of all threads.
     * @return number of all conversation except broadcast support thread
     */
    public long getNumberOfConversations() {
        // The statement is compiled once and reused. One thread row is subtracted from the count,
        // so an empty threads table gives -1.
        if (getNumberOfConversationsSqlStatement == null) {
            getNumberOfConversationsSqlStatement = mDb.compileStatement(
                    new StringBuilder("SELECT COUNT(").append("_id").
                            append(") FROM ").append("threads").toString());
        }
        return (getNumberOfConversationsSqlStatement.simpleQueryForLong() - 1);
    }

    /**
     * Gets number of total Messages
     * @return number of all Messages
     */
    public long getTotalNumberOfMessages() {
        if (getTotalNumberOfMessagesSqlStatement == null) {
            getTotalNumberOfMessagesSqlStatement = mDb.compileStatement(
                    new StringBuilder("SELECT COUNT(").append("_id").
                            append(") FROM ").append("messages").toString());
        }
        return (getTotalNumberOfMessagesSqlStatement.simpleQueryForLong());
    }

    /**
     * get if count of favorite messages more than 0
     *
     * @return boolean is favorite exist
     */
    public boolean areFavoriteMessageExist() {
        return areFavoriteMessageExist(null);
    }

    /**
     * Check if favorite messages exist in specified threads or in all threads if ids array is null
     */
    public boolean areFavoriteMessageExist(final long[] threadIds) {
        boolean result = false;
        StringBuilder sqlRequest = new StringBuilder("SELECT COUNT(*) FROM ")
                .append("threads").append(" WHERE ").append("(")
                .append("favoritemessagescount").append(" > 0 ")
                .append(" OR ").append("favourite").append(" = 1 ")
                .append(")");
        // Null or empty ids search all threads. The loop leaves ", " after the last id, which is
        // replaced by " )". For {3, 7}, "_id IN (3, 7, " becomes "_id IN (3, 7 )".
        if (threadIds != null && threadIds.length > 0) {
            sqlRequest.append(" AND  ").append("_id").append(" IN (");
            for (long id : threadIds) {
                sqlRequest.append(id).append(", ");
            }
            int len = sqlRequest.length();
            sqlRequest.replace(len - 2, len, " )");
        }
        try {
            SQLiteStatement sqlStatement = mDb.compileStatement(sqlRequest.toString());
            try {
                result = sqlStatement.simpleQueryForLong() > 0 ? true : false;
            } finally {
                sqlStatement.close();
            }
        } catch (SQLiteDoneException e) {
            return false;
        }
        return result;
    }

    /**
     * adding new row to db wit tha search text and type
     *
     * @param type the search type
     * @param searchText the search text
     * @throws UInboxException
     */
    public void createLocationSearchTextEntry(final long type, final String searchText) throws UInboxException {
        if (searchText == null) {
            throw new UInboxException("null message");
        }
        Log.d(
                TAG,
                "createLocationSearchTextEntry create row in lastlocationsDB type = "
                        + type + "text = " + searchText);
        lastlocationsDB.insert(type, searchText);
    }

    /**
     * getting all row with the same search type
     *
     * @param type
     * @return Cursor
     * @throws UInboxException
     */
    public Cursor getLocationSearchByType(final long type) throws UInboxException {

        // Type 0 is rejected. Rows come back sorted by text, ascending.
        if (type == 0) {
            throw new UInboxException("null location type");
        }
        Log.i("location", "getLocationSearchTextByType  ");
        StringBuilder where = new StringBuilder();
        where.append("type" + "= ?");
        String[] args = new String[]{String.valueOf(type)};
        Log.d("location",
                "getLocationSearchByType get all rows from  lastlocationsDB for type = "
                        + type);
        String s = TextUtils.isEmpty(where.toString()) ? null : where
                .toString();
        Cursor c = lastlocationsDB.query(LOCATION_SEARCH_PROJECTION, s, args,
                sortingOrder);
        return c;
    }

    /**
     * get row with same search text for the first time
     *
     * @param type
     * @param constraintText
     * @return cursor
     * @throws UInboxException
     */
    public Cursor getLocationSearchByText(final long type, final String constraintText)
            throws UInboxException {
        if (type == 0) {
            throw new UInboxException("null location type");
        }
        Log.d("location",
                "getLocationSearchByText search row from lastlocationsDB  where text = "
                        + constraintText);
        Cursor c = null;
        StringBuilder where = null;
        String[] args = null;

        // GLOB is case-sensitive, so both the column and the input are upper-cased, and the
        // trailing "*" makes it a prefix match: "par" becomes "PAR*" and matches "Paris". GLOB
        // characters in the input, such as "*", "?" or "[", act as wildcards. With null text no
        // where clause is used, and rows of every type come back.
        if (constraintText != null) {
            // create the where query "type = ? AND UPPER(text) GLOB ?"
            where = new StringBuilder();
            where.append(
                    "type" + "= ?")
                    .append(" AND ").append("UPPER(")
                    .append("text")
                    .append(") GLOB ?");
            // insert the arguments (type of location and the search text)
            args = new String[2];
            args[0] = String.valueOf(type);
            args[1] = constraintText.toString().toUpperCase() + "*";
        }
        // searching the data with the where query and putting the data in a cursor
        c = lastlocationsDB.query(LOCATION_SEARCH_PROJECTION,
                where == null ? null : where.toString(), args, sortingOrder);

        return c;
    }

    /**
     * Update location search row.
     *
     * @param type the type
     * @param searchText the search text
     * @param rowID the row id
     * @return true, if successful
     */
    public boolean updateLocationSearchRow(final long type, final String searchText, final long rowID) {

        ContentValues contentValues = new ContentValues();
        // _id is written with the same value it is matched on.
        contentValues.put("_id", rowID);
        contentValues.put("type", type);
        contentValues.put("text", searchText);

        Log.d(
                "location",
                "updateLocationSearchRow update lastlocationsDB row id =" + rowID
                        + "type = " + type + "text = " + searchText);
        return mDb.update("locationsearch", contentValues,
                "_id" + "=?",
                new String[] { String.valueOf(rowID) }) > 0;
    }

    /**
     * Update pending msgs.
     *
     * @param messageId the message id
     * @param due_time the due_time
     * @return true, if successful
     */
    public boolean updatePendingMsgs(final long messageId, final long due_time) {
        int row = -1;
        ContentValues c = new ContentValues();
        // A new due time restarts the retries: retry_index and last_try go back to 0.
        c.put("due_time", due_time);
        c.put("retry_index", 0);
        c.put("last_try", 0);
        row = mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(messageId) });
        return row > 0;
    }

    /**
     * Updating pending messages flags in DB
     *
     * @param messageId
     * @param contentValues
     * @return
     */
    public boolean updatePendingMsgs(final long messageId, final ContentValues contentValues) {
        int row = -1;
        row = mDb.update("messages", contentValues,
                "_id" + "=?",
                new String[]{String.valueOf(messageId)});
        return row > 0;
    } 

    /**
     * Resync filter db.
     *
     * @param threadId the thread id
     */
    public void resyncFilterDb(final long threadId) {
        filterDB.resyncFilterDb(threadId);
    }

    /**
     * Gets the message location.
     *
     * @param messageID id of the message for which to get the url
     * @return the local location to an mms message
     */
    public long getMessageLocation(final long messageID) {
        return messagesDB.getMessageMMSLocation(mContext, messageID);
    }

    /**
     * Update url location.
     *
     * @param messageId the message id
     * @param location the location
     * @param aggregationId the native id
     * @return true, if successful
     */
    public boolean updateUrlLocation(final long messageId, final String location, final long aggregationId) {
        int row = -1;
        ContentValues c = new ContentValues();
        c.put("url_mms_location", location);
        c.put("native_id", aggregationId);
        row = mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(messageId) });
        return row > 0;
    }

    /**
     * Adds the sent location.
     *
     * @param place the place
     * @param description the description
     * @param url the url
     */
    public void addSentLocation(final String place, final String description, final String url, final long senttimestamp) {
        sentlocationsDB.insert(place, description, url, senttimestamp);
    }

    /**
     * Clears the synch flag so this message is not recognized as changed
     *
     * @param messageId the message id
     * @param flagToRemove the flag to remove
     * @throws UInboxException the u inbox exception
     */
    public void clearSyncFlag(final long messageId, final int flagToRemove) throws UInboxException {
        IUMessage msg = getMessageByMessageId(messageId);
        if (msg != null) {
            int currSyncFlag = msg.getSyncFlags();
            // Only the given bits are cleared: flags 7 with flagToRemove 2 give 5. The write goes
            // through updateMessageSyncFlags, so if bit 4 or 128 remains set, it only reaches
            // messages without a backend id.
            currSyncFlag &= ~flagToRemove;
            int newSyncFlag = currSyncFlag;
            updateMessageSyncFlags(messageId, newSyncFlag);
        }
    }

    /**
     * Clears the synch flag so this message is not recognized as changed
     *
     * @param messageId the message id
     * @param status the status
     * @param flagToRemove the flag to remove
     */
    public void updateMessageStatusAndClearSyncFlag(final long messageId, final int status,
            final int flagToRemove) {
        Log.d(TAG, "updateMessageStatusAndClearSyncFlag msgId=" + messageId + " messageStatus="
                + status + " syncFlag=" + flagToRemove);
        // The read and the write are one transaction, so a delete made in between (such as the
        // user's, while the server answers) is not written over with the status read before it.
        mDb.beginTransaction();
        try {
            IUMessage msg = getMessageByMessageId(messageId);
            if (msg != null) {
                int currSyncFlag, newSyncFlag;
                ContentValues c = new ContentValues();
                // Status 402 is never overwritten here, but the sync bits are cleared regardless. This
                // write has no backend-id restriction.
                if (msg.getMessageStatus() != IUMessage.Status.DELETED) {
                    c.put("messagestatus", status);
                }
                currSyncFlag = msg.getSyncFlags();
                currSyncFlag &= ~flagToRemove;
                newSyncFlag = currSyncFlag;
                c.put("syncstatus", newSyncFlag);
                mDb.update("messages", c, "_id" + "=?",
                        new String[] { String.valueOf(messageId) });
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Update message status.
     *
     * @param messageId the message id
     * @param status the status
     */
    public void updateMessageStatus(final long messageId, final int status) {
        ContentValues c = new ContentValues();
        // There is no guard here; any status is overwritten, 402 included.
        c.put("messagestatus", status);
        mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(messageId) });
    }
    
    /**
     * Update message status.
     *
     * @param messageId the message id
     * @param status the status
     * @param subType the message subtype
     */
    public void updateMessageStatusAndSubType(final long messageId, final int status, final int subType) {
        ContentValues c = new ContentValues();
        c.put("messagestatus", status);
        c.put("subtype", subType);
        mDb.update("messages", c, "_id" + "=?",
                new String[] { String.valueOf(messageId) });
    }

    /**
     * get all messageIds of thread and Filter
     *
     * @param threadId
     * @param messageFilterType the filter type
     * @return ArrayList
     * @throws UInboxException
     */
    public ArrayList<Long> getAllMessageIdsForThreadAndFilter(final long threadId, final int messageFilterType)
            throws UInboxException {
        return messagesDB.getAllMessageIdsForThreadAndFilter(threadId, messageFilterType);
    }

    /**
     * resync the filters of the given threads
     *
     * @param changedThreads the changed thread
     */
    public void bulkThreadResync(final ArrayList<Long> changedThreads) {
        filterDB.bulkThreadResync(changedThreads);
    }

    public void updateBulkMessagesDepositStatus() {
        messagesDB.updateBulkMessagesDepositStatus();
    }

    /**
     * Gets the unread message for thread.
     *
     * @param id the id
     * @return the unread message for thread
     */
    public IUMessage[] getUnreadMessageForThread(final long id) {
        return messagesDB.getUnreadMessageForThread(id);
    }

    /**
     * Marking all unread call logs as read.
     *
     * @return succcess
     */
    public boolean markAllUnreadCallLogsAsRead() {
        boolean res = false;
        Cursor c;
        try {
            c = messagesDB.getAllUnreadCallLogsIDs();
        } catch (SQLiteException e) {
            Log.e(TAG, "getAllUnreadCallLogsIDs: failed to getAllUnreadCallLogsIDs: " +
                    e.getMessage());
            Log.e(TAG, e);
            return res;
        }
        // Returns true once at least one message was processed. The first UInboxException stops
        // the loop; messages already processed stay marked, because each ran its own transaction.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int msgIdIndex = c.getColumnIndex("_id");
                    int threadIdIndex = c.getColumnIndex("thread_id");
                    long msgId;
                    long threadId;
                    do {
                        msgId = c.getLong(msgIdIndex);
                        threadId = c.getLong(threadIdIndex);
                        markMsgAsReadUpdateThreadUnreadCount(msgId, threadId, true);
                        res = true;
                    } while (c.moveToNext());
                }
            } catch (UInboxException e) {
                Log.e(TAG,
                        "getAllUnreadCallLogsIDs: failed to markMsgAsReadUpdateThreadUnreadCount: " +
                                e.getMessage());
                Log.e(TAG, e);
                return res;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return res;
    }

    /**
     * Mark a message as read or unread and update the unread count and status of its thread.
     *
     * @param messageId - the message id
     * @param threadId - thread id
     * @param markAsRead - true to mark as read, false to mark as unread
     *
     * @throws UInboxException the u inbox exception
     *
     */
    public void markMsgAsReadUpdateThreadUnreadCount(final long messageId, final long threadId,
            final boolean markAsRead) throws UInboxException {
        IUMessage msg = messagesDB.getEntry(messageId);
        int status = IUMessage.Status.UNREAD;
        if (markAsRead) {
            status = IUMessage.Status.READ;
        }
        int currentStatus = msg.getMessageStatus();
        // Skips messages already at the target status and those at 402 or 403.
        if (currentStatus != status && currentStatus != IUMessage.Status.DELETED &&
                currentStatus != IUMessage.Status.HIDDEN) {
            ContentValues c = new ContentValues();
            c.put("messagestatus", status);
            if (msg.getBackendID() != null) {
                int currSyncFlag = msg.getSyncFlags();
                currSyncFlag |= 2;
                int newSyncFlag = currSyncFlag;
                c.put("syncstatus", newSyncFlag);
            }
            // The new thread count is the stored count minus one, clamped at 0; a stored 0 stays 0
            // rather than becoming -1.
            long threadUnreadCount = getConversationUnreadCount(threadId) - 1;
            if (threadUnreadCount < 0) {
                threadUnreadCount = 0;
            }
            // SQL statement builder
            StringBuilder sqlThreadsMsgUnreadCountUpd =
                    new StringBuilder("UPDATE ").append(
                            "threads").
                            append(" SET ").append("unreadmessagecount").append(" = ").
                            append(threadUnreadCount);
            sqlThreadsMsgUnreadCountUpd.append(", ").
            append("messagestatus").append(" = ").
            append(getLastMessageStatusString(threadId));
            // The thread row is found through the message's own thread_id. The threadId argument
            // only feeds the count and the status subquery.
            sqlThreadsMsgUnreadCountUpd.append(" WHERE ").
            append("_id").append(" IN ( ").
            append("SELECT ").append("thread_id").
            append(" FROM ").append("messages").
            append(" WHERE ").append("_id").
            append(" = ").append(messageId).append(" )");
            try {
                SQLiteDatabaseEnhancer.beginTransactionNonExclusive(mDb);
                mDb.update("messages", c, "_id" + "=?",
                        new String[] { String.valueOf(messageId) });
                mDb.execSQL(sqlThreadsMsgUnreadCountUpd.toString());
                mDb.setTransactionSuccessful();
            } catch (SQLException se) {
                Log.e("markThreadAsRead failed. Error : " + se.getMessage());
                Log.e(se);
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * get all Conversation Cursor
     * @return a cursor containing all conversations
     */

    public Cursor getAllConversationsCursor() {
        return threadsDB.getAllConversationsCursor();
    }

    public long getThreadIdByMessageId(long msgId) {
        long threadId = messagesDB.getThreadIDForMessage(msgId);
        // -1 means no thread was found.
        Log.i(TAG, "getThreadIdByMessageId no thread found = " + (threadId == -1L));
        return threadId;
    }

    /**
     * Adds the voice attachment to the specified message and stores it in the Encore DB.
     *
     * @param message the voice to text message
     * @param filePath the full path to the attachment file in the file system
     * @throws com.att.ui.UInboxException the u inbox exception
     */
    public static void addVoiceAttachment(IUMessage message, final String filePath) throws UInboxException {
        Log.d(TAG, "addVoiceAttachment started");
        if (filePath == null) {
            Log.e(TAG, "addVoiceAttachment  attachment file name is null");
            throw new UInboxException("attachment file name is null. for message id : " + message.getId());
        }

        // The file name is the part after the last '/', and the suffix is the part after the last
        // '.'. For example, "/x/y/msg.amr" gives "msg.amr" and "amr". A name without '.' is used
        // whole as the suffix. Messages of type 105 store the name "VoiceMsg.amr" instead.
        String attachmentFileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        String fileSuffix = attachmentFileName.substring(attachmentFileName.lastIndexOf('.') + 1);
        long attachmentApplicationID =
                getInstance().findOrCreateAttachment(-1, message.getId(), -1, filePath,
                        MetaSwitchSettings.convertSuffixToMimeType(fileSuffix), AttachmentsTable.TYPE_ATTACHMENT_METASWITCH,
                        message.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE ?
                                "VoiceMsg.amr" : attachmentFileName);
        if (attachmentApplicationID == -1L) {
            throw new UInboxException("Attachment could not be stored for message id : " + message.getId());
        }
        Log.i(TAG, "addVoiceAttachment A new Voice-Mail attachment was added Encore DB : " + message.getId() +
                ". Its attachment ID is: " + attachmentApplicationID);
    }

    /**
     * @param threadId the thread id
     * @return the contact's phone lookup pair
     */
    public String getContactPhoneLookupPairsByThreadId(long threadId) {
        String phoneLookupPairs = null;
        try {
            phoneLookupPairs = threadsDB.getPhoneLookupPairByThreadId(threadId);
        } catch (UInboxException e) {
            Log.e(TAG, "getContactPhoneLookupPairsByThreadId", e);
        }
        return phoneLookupPairs;
    }

    public synchronized void deleteAllZombieAttachments(long[] ids, long cretedBefore) {
        attachmentsDB.deleteAllAttachmentExcluding(ids, cretedBefore);

    }

    /**
     * Copy the given attachments rows for the given message
     *
     * @param copyForMessageId copy for messageId
     * @param attachmentsIds the attachment ids
     */
    public void copyAttachmentsRows(long copyForMessageId, ArrayList<Long> attachmentsIds) {
        attachmentsDB.copyAttachmentsRows(copyForMessageId, attachmentsIds);
    }

    public void deleteAllMarkedAsDeletedAttachments() {
        int offset = 0;
        // chunk size
        final int attachmentSize = CHUNK_SIZE_LIMIT;
        long[] markedAsDeleted;
        // Works in chunks of CHUNK_SIZE_LIMIT (200) message ids, advancing the offset by each
        // chunk's size. It stops at the first chunk that is not full, or at a null result: 450
        // marked messages are handled as 200, 200 and 50. Each chunk deletes only attachments
        // created before the time taken at its start.
        do {
            long cretedBefore = System.currentTimeMillis();
            markedAsDeleted = findAllMarkedAsDeletedMessages(null, null, null, null, attachmentSize,
                    offset);
            if (markedAsDeleted != null && markedAsDeleted.length > 0) {
                attachmentsDB.deleteMessagesAttachmentsByMessagesIDs(markedAsDeleted, cretedBefore);
                offset += markedAsDeleted.length;
            }
            // finish when a chunk is not full
        }while (markedAsDeleted != null && markedAsDeleted.length == attachmentSize);
    }

    /**
     * Delete the attachments of the given messages
     *
     * @param messagesIds the message ids
     * @param cretedBefore the creation time limit
     */
    public void deleteMessagesdAttachments(long[] messagesIds, long cretedBefore) {
        if (messagesIds != null && messagesIds.length > 0) {
            attachmentsDB.deleteMessagesAttachmentsByMessagesIDs(messagesIds, cretedBefore);
        }
    }

    /**
     * get the most recent used thread ID from the candidate threads.
     *
     * @param tids the candidate threads
     * @param noMessage whether to look again when the found thread is not alive
     * @return long threadID
     */

    public long getMostRecentlyUsed(final HashMap<Long, String> tids, boolean noMessage) {
        long returnthread = -1;
        // With several candidates, threadsDB picks the most recently used. When that one is dead
        // and noMessage is set, it asks again with the extra false argument. A single candidate is
        // returned without an alive check, and none gives -1.
        if (tids.size() > 1) {
            returnthread = threadsDB.getMostRecentlyUsed(tids.keySet().toArray(new Long[tids.size()]));
            if(!isThreadAlive(returnthread) && noMessage) {
                returnthread = threadsDB.getMostRecentlyUsed(tids.keySet().
                        toArray(new Long[tids.size()]), false);
            }
        } else {
            Iterator<Long> keysIterator = tids.keySet().iterator();
            if (keysIterator != null && keysIterator.hasNext()) {
                returnthread = keysIterator.next();
            }
        }
        return returnthread;
    }

    /**
     * merge the candidates threads
     *
     * @param threadID
     * @param ctids
     * @param nlookup
     * @return boolean
     * @throws UInboxException
     */
    public boolean mergeCandidatesThreads(final long threadID, final HashMap<Long, String> ctids,
            final String nlookup, boolean uiNotifReq) throws UInboxException {
        Log.i(TAG, "mergeCandidatesThreads " + threadID);
        
        Long[] tids = ctids.keySet().toArray(new Long[ctids.size()]);
        boolean wasMerged = false;
        // Get lookups for thread
        String mlu = threadsLookUpDB.getLookupByThreadId(threadID);
        Log.i(TAG, "mergeCandidatesThreads getMostRecentlyUsed return " + threadID);
        ArrayList<Long> tidsForMerge = new ArrayList<Long>();
        // A candidate is merged into threadID when four things hold: it is a different thread, its
        // status is not 400, and it either has no lookup or compareContacts matches it to the
        // target's lookup. A UInboxException from the status lookup propagates before any merge.
        for (int i = 0; i < tids.length; i++) {
            String lu = threadsLookUpDB.getLookupByThreadId(tids[i]);
            Log.i(TAG, "next tt " + tids[i] + " lu " + lu);
            if (tids[i] != threadID && (TextUtils.isEmpty(lu) || ContactUtils.compareContacts(mlu, lu)) &&
                    threadsDB.getStatusByThreadId(tids[i]) != 400L) {
                Log.i(TAG, "tidsForMerge.add " + tids[i]);
                tidsForMerge.add(tids[i]);
            }
        }
        if (!tidsForMerge.isEmpty()) {
            mergeThreads(threadID, tidsForMerge, mlu);
            wasMerged = true;
            // The UI gets a THREADS_MERGED intent only when this is requested and something was
            // actually merged.
            if (uiNotifReq) {
                // Create the intent to send to the UI
                long[] tm = Utils.getLongArrayFromArrayList(tidsForMerge);
                Bundle bnd = new Bundle();
                bnd.putLongArray("mergedthreads", tm);
                bnd.putLong("mergingthread", threadID);
                Context context = EncoreApplication.getContext();
                Intent uiIntent = new Intent(context, BusinessLogicReceiver.class);
                uiIntent.setAction("com.att.action.THREADS_MERGED");
                uiIntent.putExtras(bnd);
                context.startService(uiIntent);
            }
        }        
        
        return wasMerged;
    }

    private void getAllThreadIdsCandidatesEntries(HashMap<Long, String> tids,
            Cursor contactCursor, String address){
        HashMap<Long, String> tmp;
        Cursor threadLookupEntries;
        String curLookup;
        ArrayList<String> addresses;
        if (contactCursor == null || !contactCursor.moveToFirst()) {
            return;
        }
        int clookupColumnIndex = contactCursor.getColumnIndex("lookup");
        // For each contact row, all of that contact's native addresses are collected and their
        // thread lookup entries become candidates. putAll lets a later contact overwrite an
        // earlier one for the same thread id.
        do {
            curLookup = contactCursor.getString(clookupColumnIndex);
            addresses = new ArrayList<String>
            (ContactUtils.getAllContactsAddressesFromNative(mContext, curLookup));
            Log.i(TAG, "findOrCreateThreadForMessageNew   n Contacts addresses = " + addresses);
            threadLookupEntries = threadsLookUpDB.getAllEntriesFor(addresses);
            if(threadLookupEntries != null){
                if(threadLookupEntries.moveToFirst()){
                    Log.i(TAG, "findOrCreateThreadForMessageNew   n Contacts entries count = "
                            + threadLookupEntries.getCount());
                    tmp = threadsLookUpDB.getAllCandidatesEntries(threadLookupEntries, curLookup);
                    if (tmp != null && !tmp.isEmpty()) {
                        Log.i
                        (TAG, "findOrCreateThreadForMessageNew   n Contacts current lookup = " + curLookup +
                                " tmp size = " + tmp.size());
                        tids.putAll(tmp);
                    }
                }
                threadLookupEntries.close();
            }
        } while (contactCursor.moveToNext());
    }

    /**
     * Finds the thread for a contact or address among the candidate threads, merging the candidates if needed.
     *
     * @param contactCursor the contact cursor
     * @param threadLookupEntries the thread lookup entries of the address
     * @param address the address to be found
     * @param clookup the computed contact lookup
     * @return the tid the thread ID of the found thread, or -1.
     */
    public long findThread(final Cursor contactCursor, Cursor threadLookupEntries,
            final String address, final String clookup) {
        long thread = -1;
        HashMap<Long, String> tids = new HashMap<Long, String>();
        // With a contact, candidates come from all of its addresses. Without one, they come from
        // the address's lookup entries filtered by clookup.
        if(contactCursor != null && contactCursor.moveToFirst()){
            getAllThreadIdsCandidatesEntries(tids, contactCursor, address);
        }else{
            tids = threadsLookUpDB.getAllCandidatesEntries(threadLookupEntries, clookup);
        }
        if (tids != null && !tids.isEmpty()) {
            // With several candidates, the most recently used becomes the result and qualifying
            // others are merged into it. A failed merge is logged, and the thread is still
            // returned.
            if (tids.size() > 1) { 
                thread = threadsDB.getMostRecentlyUsed(tids.keySet().toArray(new Long[tids.size()]));
                Log.i(TAG, "findThread getMostRecentlyUsed " + thread);
                try {
                    mergeCandidatesThreads(thread, tids, clookup, true);
                } catch (Exception ex) {
                    Log.e(TAG, "findThread exception : " + ex.getMessage());
                }
            } else {
            	// A single candidate is returned without an alive check.
            	thread = tids.keySet().toArray(new Long[tids.size()])[0];
            }
        }
        return thread;
    }

    private String getLastMessageStatusString(long threadId) {
        // Returns SQL text, not a value, to be embedded as a scalar subquery. It yields the newest
        // status, by modified time, among messages not at 402 or 403, or NULL when there are none.
        return "(" + "SELECT messagestatus" +
                " FROM messages" +
                " WHERE thread_id = " + threadId +
                " AND messagestatus <> 402" +
                " AND messagestatus <> 403" +
                " ORDER BY modified DESC LIMIT 1" + ")";
    }

    /**
     * Get the location of an attachment for a message
     * @param messageID The message to search for
     * @return Location of the attachment.
     */
    public String getLastAttachmentURIForMessageId(long messageID) {
        return attachmentsDB.getLastAttachmnetUri(messageID);
    }

    public Cursor getMsgFromUnreconciledTable(String hashCode,
            int messageType, String messageDirection, int segmentIndex, int sourceToSearch, String orderBy) {
        return unReconciledMsgsDB.getMsgFromUnreconciledTable(hashCode, messageType, messageDirection, segmentIndex, sourceToSearch, orderBy, -1);
    }

    public Cursor getMsgFromUnreconciledTable(String hashCode,
            int messageType, String messageDirection, int segmentIndex, int sourceToSearch) {
        return unReconciledMsgsDB.getMsgFromUnreconciledTable(hashCode, messageType, messageDirection, segmentIndex, sourceToSearch, null, -1);
    }

    public Cursor getMsgFromUnreconciledTable(String hashCode, int messageType,
                                              String messageDirection, int segmentIndex, int sourceToSearch, long nativeID) {
        return unReconciledMsgsDB.getMsgFromUnreconciledTable(hashCode, messageType, messageDirection, segmentIndex, sourceToSearch, null, nativeID);
    }

    /**
     * delete the rows in UnreconciledTable of the given encore id
     * @param encoreId
     *            the encore id
     * @param segmentIndex the segment index
     * @throws UInboxException
     */
    public void deleteReconciledMsgByEncoreId(final long encoreId, int segmentIndex) throws UInboxException {
        long[] encoreIds = new long[1];
        encoreIds[0] = encoreId;
        unReconciledMsgsDB.deleteUnreconcileMessageByEncoreIds(encoreIds, segmentIndex);
    }

    /**
     * @param nativeId
     *            the native id
     * @return true if row with this nativeId was deleted
     */
    public boolean deleteUnreconciledMsgByNativeId(long nativeId) {
        return unReconciledMsgsDB.deleteMessageByNativeId(nativeId);
    }

    public Segment createSegment(Segment newSegment) throws UInboxException {
        if (newSegment == null) {
            throw new UInboxException("null segment");
        }
        segmentsDB.insertEntry(newSegment);
        return newSegment;
    }

    // Get an message for the native Id
    //
    // @param nativeMessageID the native id
    // @param messageType the message type
    // @return the iU message
    //
    public IUMessage getMessageByNativeId(final long nativeMessageID, int messageType) {
        IUMessage msg = null;
        try {
            msg = messagesDB.getUniqueEntryByColumn("native_id", nativeMessageID, messageType);
            Log.i(TAG, "getMessageByNativeId msg is null = " + (msg == null));
        } catch (UInboxException e) {
            Log.e(TAG, "error getUniqueEntryByColumn could find messageType " + messageType + " value: "
                    + nativeMessageID);
        }
        return msg;
    }

    /**
     * Save attachment to local dir.
     *
     * @param ctx the ctx
     * @param localFilename Full path to file
     * @param is Stream containing the contents of the file
     * @return Location of file (full path)
     * @throws UInboxException the u inbox exception
     */
    public String saveAttachmentToLocal(final Context ctx, final String localFilename, final InputStream is) throws UInboxException {
        return attachmentsDB.saveAttachmentToLocal(ctx, localFilename, is);
    }

    /**
     * Update free text table on update of message.
     *
     * @param messageId the messageId
     */
    private void updateFreeTextTableOnMsgUpdate(final long messageId) {
        // Directly update freetext table for the update
        IUMessage msg = getMessageByMessageId(messageId);
        try {
            updateFreeTextTable(msg, false);
        } catch (Exception e) {
            Log.e(TAG, "updateMessageText(): Failed to update FreeTextTable for msg " + messageId
                    + ". Err = " + e.getMessage());
            Log.e(e);
        }
    }

    /**
     * put a message and it's related data into the free text table
     *
     * @param msg IU Message
     * @param newMsg True if this is a new entry, false if we're updating the table
     * @throws UInboxException
     */
    private void updateFreeTextTable(final IUMessage msg, final boolean newMsg) throws UInboxException {
        String text = msg.getText();
        switch (msg.getMessageType()) {
        case IUMessage.MESSAGE_TYPE_CALL_LOG:
            text = getUiTxtForCall(text, msg.getSubType(), R.string.missedCall, R.string.incomingCall,
                    R.string.outgoingCall);
            break;
        case IUMessage.MESSAGE_TYPE_VCARD:
            text = new StringBuilder(mContext.getString(R.string.vcard)).append(text).toString();
            break;
        case IUMessage.MESSAGE_TYPE_VCAL:
            text = new StringBuilder(mContext.getString(R.string.vcal)).append(text).toString();
            break;
        case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
            text = getUiTxtForCall(text, msg.getSubType(), R.string.missedVideoCall, R.string.incomingVideoCall,
                    R.string.outgoingVideoCall);
            break;
        case IUMessage.MESSAGE_TYPE_HQ_DATA_CALL:
            text = getUiTxtForCall(text, msg.getSubType(), R.string.missedHqDataCall, R.string.incomingHqDataCall,
                    R.string.outgoingHqDataCall);
            break;
        default:
            break;
        }
        // Simple concatenation of all fields required to perform search over
        freetextDB.updateOrCreate(msg.getThreadId(), msg.getId(), " " + text + " "
                + msg.getRecipientNames(" ", "") + " " + msg.getRecipients() + " " + msg.getSenderNameForFreetext()
                + " " + msg.getSender(), newMsg);
    }

    /**
     * Delete unreconciled message.
     *
     * @param backendId the backend id
     * @return boolean was message deleted
     */
    public boolean deleteUnreconciledMessageByBackendId(final String backendId) {
        return unReconciledMsgsDB.deleteMessageByBackendId(backendId);
    }

    /**
     * Delete unreconciled messages.
     *
     * @param backendIds CSL of backend ids
     * @return number of deleted messages
     */
    public int deleteUnreconciledMessageByBackendIds(String backendIds) {
        return unReconciledMsgsDB.deleteUnreconciledMessagesByBackendIds(backendIds);
    }

    /**
     * delete messages in table by encoreId or by nativeId
     */
    public void deleteUnreconciledMessageByEncoreAndNativeId(long encoreId, long nativeId) {
        unReconciledMsgsDB.deleteMessageByEncoreAndNativeId(encoreId, nativeId);
    }

    /**
     * Get unreconciled message cursor.
     *
     * @param backendId the backendId
     * @return the cursor
     */
    public Cursor getUnreconciledMessageByBackendId(String backendId) {
        return unReconciledMsgsDB.getMessageByBackendId(backendId);
    }

    /**
     * Get a message by the back-end ID and type
     *
     * @param backendIDPrefix the backend id prefix
     * @param backendIDIndex the backend id index
     * @param messageType the message Type
     * @return the message
     */
    public IUMessage getMessageByBackendId(final String backendIDPrefix, final String backendIDIndex,
            final int messageType) {
        IUMessage msg = null;
        try {
            msg =
                    messagesDB.getUniqueEntryByColumns(new String[] { "backend_id_prefix",
                            "backend_id_index" }, new String[] { backendIDPrefix, backendIDIndex },
                            messageType);
        } catch (UInboxException e) { 
        }
        return msg;
    }

    public boolean hasNonHiddenMessagesByBackendId(final String backendIDPrefix, final long backendIDIndex) {
        return messagesDB.hasNonHiddenMessagesByBackendId(backendIDPrefix, backendIDIndex);
    }

    /**
     * Delete all content of unreconciled table
     */
    public void deleteAllFromUnreconcile() {
        unReconciledMsgsDB.deleteAll();
    }
    
    /**
     * Clears all attachments except those of voice mail messages
     */
    public void clearAllAttachmentsExcludingVM() {
        final long[] ids = messagesDB.getMessageIDsByType(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE);
        attachmentsDB.deleteAllAttachmentExcluding(ids, -1);
    }

    /**
     * Delete any old unused attachments of the message
     * @param messageID the message id
     */
    public void deleteUnusedMessageAttachments(long messageID) {
        attachmentsDB.deleteUnusedMessageAttachments(messageID);
    }

    /**
     * get all messages and their attachments with specific type
     *
     * @param type the message type
     * @return IUMessage[] filled with messages
     */
    public IUMessage[] getMessagesAndAttachmentsByType(int type) {
        IUMessage[] msgs = messagesDB.getMessagesByType(type);
        for (IUMessage msg : msgs) {
            msg.attachments = MessageManager.getMessageAttachments((int) msg.getId());
        }
        return msgs;
    }

    /**
     * Utility method to quickly generate a comma separated string of question marks
     * @param len how many items to add
     * @return String of question marks
     */
    public String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            return "?";
        } else {
            // Example: 3 gives "?,?,?", five characters, which is the capacity len * 2 - 1.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    public String convertArrayListToCSL(ArrayList<? extends Object> items) {
        StringBuilder cslItems = new StringBuilder();
        for (Object id: items) {
            cslItems.append(id).append(",");
        }
        // [1, 2, 3] gives "1,2,3"; an empty list gives "".
        if (items.size() > 0) {
            cslItems.deleteCharAt(cslItems.length() - 1);
        }
        return cslItems.toString();
    }

    public void prepareDBForRecoveryAfterAccountDeleted() {
        Log.i(TAG, "prepareDBForCorrectivePlan() - deleting all marked as deleted messages");
        try {
            // Order matters here. Marked-deleted messages and their attachments are purged first,
            // so the zombie cleanup, which keeps only attachments of the remaining message ids,
            // sees the final set. These steps run outside the transaction below, and a purge
            // failure is only logged.
            deleteAllMarkedAsDeletedEncoreMessages();
        }
        catch (UInboxException ex) {
            Log.e(TAG, ex);
        }
        Log.i(TAG, "prepareDBForCorrectivePlan() - clearing all Zombie attachments");
        long[] nonDeletedIds = messagesDB.getAllNonDeletedMessagesIDs();
        deleteAllZombieAttachments(nonDeletedIds, -1);
        Log.i(TAG, "prepareDBForCorrectivePlan() - begining DB transaction on corrective plan");
        mDb.beginTransaction();
        try {
            Log.i(TAG, "prepareDBForCorrectivePlan() - clearing tables");
            segmentsDB.clear();
            segmentTextTable.clear();
            lastlocationsDB.clear();
            sentlocationsDB.clear();
            unReconciledMsgsDB.clear();
            Log.i(TAG, "prepareDBForCorrectivePlan() - delete hiddens");
            messagesDB.deleteHidden();
            long currentTime = System.currentTimeMillis();
            // Messages from the last 15 days are marked for deposit in the same transaction as the
            // table clears.
            long from = currentTime - FIFTEEN_DAYS_IN_MILLIS;
            messagesDB.markAllMessagesToBeDeposit(from, currentTime, true);
            mDb.setTransactionSuccessful();
            Log.i(TAG, "prepareDBForCorrectivePlan() - setting transaction success on corrective plan");
        } finally {
            mDb.endTransaction();
        }
    }

    public void markMessagesToDepositAndClearUnreconciled(long from, long until) {
        // Both steps share one transaction, so neither is kept if the other throws.
        mDb.beginTransaction();
        try {
            messagesDB.markAllMessagesToBeDeposit(from, until, false);
            unReconciledMsgsDB.deleteMessages(from, until);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }
    
    public void setMessageWithBackendIdToBeDeposit(boolean forceDeposit, String limit){
    	long[] ids = messagesDB.getMessagesWithBackendIds(limit);
    	// 128 is written when forced and 4 otherwise.
    	if(forceDeposit){
    		messagesDB.updateMessageStatus(128, ids);
    	}else{
    		messagesDB.updateMessageStatus(4, ids);
    	}
    }

    public void setBulkOfThreadName(Set<Map.Entry<Long, String>> threadToBeUpdate) {
        threadsDB.setBulkOfThreadName(threadToBeUpdate);
    }

    /**
     * update the encore database with new thumbnail image.
     * @param attachID the attachment id
     * @param thumbData the thumbnail data
     */
    public void updateAttachmentThumbnail(long attachID,
            byte[] thumbData) {
        Log.i(TAG, "size of thumb-data is : " + (thumbData != null ? thumbData.length : 0));
        attachmentsDB.updateAttachmentThumbnail(attachID, thumbData);
    }
    
    public void cleanOldNativeIds(long aggregationId){
    	int rows = messagesDB.cleanOldNativeIds(aggregationId);
    	Log.i(TAG, rows + " messages 'native_id' value were cleaned");
    }

    /*
       Logs all rows of the given table
     */
    public static synchronized void printTableData(SQLiteDatabase database, String tableName) {

        Cursor cursor = null;
        Log.i(TAG, "printTableData for " + tableName);
        try {
            cursor = database.query(tableName, null, null, null, null, null, null);
            if(cursor == null){
                Log.i(TAG, "Table "+ tableName + " is empty. Cursor is null.");
                return;
            }
            // Every column is read as a string and logged, so full row contents, message text
            // included, reach the log.
            while(cursor.moveToNext()){
                int columns = cursor.getColumnCount();
                StringBuilder buf = new StringBuilder("-- ");
                for(int i=0; i<columns; i++){
                    String columnName = cursor.getColumnName(i);
                    String columnData = cursor.getString(i);
                    buf.append(columnName).append("=").append(columnData).append(" ");
                }
                Log.i(TAG, buf.toString());
            }
        } catch(Exception e) {
            Log.e(TAG, "Error printTableData for table "+ tableName, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Mark messages with supplied backend-IDs as "system-deleted".
     *
     * @param backendIDPrefix - the component in the ID
     * @param StartBackendIDIndexValue - the first (lowest) index of this chunk
     * @param EndBackendIDIndexValue - the last (highest) index of this chunk
     * @throws UInboxException
     */
    public void markMessagesAsSystemDeleted(final String backendIDPrefix, final String StartBackendIDIndexValue,
            final String EndBackendIDIndexValue) throws UInboxException {

        Log.v(TAG, "Got messages id's to set systemdeleted as true  (" + backendIDPrefix +
                ") " + StartBackendIDIndexValue + " - " + EndBackendIDIndexValue);

        messagesDB.markMessagesAsSystemDeleted(backendIDPrefix, StartBackendIDIndexValue,
                EndBackendIDIndexValue);
    }
}
