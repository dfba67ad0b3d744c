/*
 * Runs content-provider queries for conversation threads and turns the current cursor row into a
 * Conversation. Free-text search builds its selection with buildFTSSelection, optionally adds a
 * message-type clause, and sorts by newest modified first. A single-thread lookup queries the
 * threads provider by _id and returns a cursor already on its first row.
 * createConversationFromCursor reads that row through column indices kept in instance fields.
 * Because those fields are shared state, resolving and reading them happens inside synchronized
 * methods. getConversationByIdAsync does the same lookup on an AsyncTask and hands the result to a
 * callback.
 */
package com.att.appservices.implementation;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.interfaces.ConversationListModelProvider;
import com.att.logger.Log;
import com.att.ui.data.Conversation;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.FreeTextContentProvider;
import com.att.uinbox.db.ThreadsContentProvider;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.att.uinbox.db.ThreadFilterTable;

public class ConversationListManager implements ConversationListModelProvider {
	private static final String TAG = "ConversationListManager";

    /**
     * Cached column positions for the cursor being mapped, where -1 means the column is absent or
     * not resolved yet; initConversationColumnIndicesFromCursor refills them on every
     * createConversationFromCursor call.
     */
    private int participantsIndex = -1;
    private int phoneLookupPairsIndex = -1;
    private int unreadMsgCountIndex = -1;
    private int favoriteMsgCountIndex = -1;
    private int threadIdIx = -1;
    private int messageParticipientIx = -1;
    private int msgSubtypeIX = -1;
    private int msgSenderIX = -1;
    private int attachCountIX = -1;
    private int msgTextIX = -1;
    private int msgDateIX = -1;
    private int msgErrorIX = -1;
    private int msgTypeIX = -1;
    private int msgIdIX = -1;
    private int msgStatusIX = -1;
    private int msgAggregationIdIX = -1;
    private int msgSpamIX = -1;
    private int threadNameIX = -1;
    private int msgHasDraft = -1;
    
	/**
	 * Returns the provider cursor unpositioned, and the caller owns and closes it. For example,
	 * search "hi" with the calls filter gives "freetext MATCH 'hi*' AND
	 * (messages.messagetype=<call log type>)" ordered by messages.modified DESC.
	 */
	@Override
	public Cursor getConversationsCursorByFTSWithFilter(String searchText, int filterType) {
		Context context = EncoreApplication.getContext();
		Log.i(TAG, "FTS for text: " + searchText + " and type: " + filterType);
		String selection = buildFTSSelection("freetext", searchText);
		String sort = "messages" + "." + "modified" + " DESC";
		// 1000 means no message type filter
		if (filterType != ThreadFilterTable.THREAD_FILTER_ALL) {
			selection += " AND (" + getMessageTypeFilterSelection(filterType) + ")";
		}
		Cursor conversationsCursor = context.getContentResolver().query(FreeTextContentProvider.CONTENT_URI,
                null, selection, null, sort);
		return conversationsCursor;

	}
	
	
	/**
	 * Resolves every column by name against this particular cursor, because different queries can
	 * return different column sets. getColumnIndex gives -1 for a column that is missing, and the
	 * optional reads check for that.
	 */
	private void initConversationColumnIndicesFromCursor(Cursor cursor) {
		
		threadIdIx = cursor.getColumnIndex("thread_id");
		participantsIndex = cursor.getColumnIndex("participants");
		phoneLookupPairsIndex = cursor.getColumnIndex("participants_lookup");
		unreadMsgCountIndex = cursor.getColumnIndex("unreadmessagecount");
		favoriteMsgCountIndex = cursor.getColumnIndex("favoritemessagescount");
		msgIdIX = cursor.getColumnIndex("message_id");
		messageParticipientIx = cursor.getColumnIndex("recipients");
		msgSubtypeIX = cursor.getColumnIndex("subtype");
		msgSenderIX = cursor.getColumnIndex("sender");
		attachCountIX = cursor.getColumnIndex("attchmentcount");
		msgTextIX = cursor.getColumnIndex("text");
		msgDateIX = cursor.getColumnIndex("modified");
		msgErrorIX = cursor.getColumnIndex("errortype");
		msgTypeIX = cursor.getColumnIndex("messagetype");
		msgAggregationIdIX = cursor.getColumnIndex("aggregation_id");
		msgStatusIX = cursor.getColumnIndex("messagestatus");
		msgSpamIX = cursor.getColumnIndex("spam");
		threadNameIX = cursor.getColumnIndex("thread_name");
		msgHasDraft = cursor.getColumnIndex("has_draft");
	}
	
	/**
	 * Sets the cached indices back to -1 so that positions resolved for one cursor are not taken
	 * as valid for the next.
	 */
	@Override
	public synchronized void resetConversationCursorColumnIndices() {
		participantsIndex = -1;
		unreadMsgCountIndex = -1;
		favoriteMsgCountIndex = -1;
		threadIdIx = -1;
		messageParticipientIx = -1;
		msgSubtypeIX = -1;
		msgSenderIX = -1;
		attachCountIX = -1;
		msgTextIX = -1;
		msgDateIX = -1;
		msgErrorIX = -1;
		msgTypeIX = -1;
		msgIdIX = -1;
		msgStatusIX = -1;
		msgAggregationIdIX = -1;
		msgSpamIX = -1;
		threadNameIX = -1;
		msgHasDraft = -1;		
	}
	
	/**
	 * Longest search term used, so a longer query is cut to its first 64 characters before any
	 * other check.
	 */
	private static final int FTS_TERM_MAX_SIZE = 64;
	
	/**
	 * Maps the matching thread row and closes the cursor in every path. Returns null when no
	 * thread has this id.
	 */
	@Override
	public Conversation getConversationById(long convId) {
		Cursor cursor = getConversationCursorForThreadID(convId);
		Conversation conv = null;
		if (cursor != null) {
			try {
				conv = createConversationFromCursor(cursor);
			} catch (Exception e) {
				Log.e(TAG, e);
			} finally {
				cursor.close();
			}
		}
		return conv;
	}
	
	/**
	 * Receives the result of getConversationByIdAsync, which is null when the thread was not
	 * found.
	 */
	public static interface ConversationCallBack {
		void onCoversationReady(Conversation conv);
	}
	
	/**
	 * Runs getConversationById on a background thread. onPostExecute then hands the result to the
	 * callback on the UI thread.
	 */
	private class GetConvAsync extends AsyncTask<Void, Void, Conversation> {
		long mThreadId;
		ConversationCallBack mCallback;
		
		public GetConvAsync(long threadId, ConversationCallBack callback) {
			mThreadId = threadId;
			mCallback = callback;
		}

		@Override
		protected Conversation doInBackground(Void... params) {
			return getConversationById(mThreadId);
		}

		@Override
		protected void onPostExecute(Conversation result) {
			super.onPostExecute(result);
			mCallback.onCoversationReady(result);
		}
		
	}
	
	/**
	 * Creates a new task for each call. The callback must not be null, because onPostExecute calls
	 * it without checking.
	 */
	@Override
	public void getConversationByIdAsync(long convId, ConversationCallBack callback) {
		new GetConvAsync(convId, callback).execute();
	}

	/**
	 * Maps a filter constant to a WHERE fragment on the messages table. Voice matches two message
	 * types, messages matches MMS, SMS and location, calls matches the call-log type, and saved
	 * matches favourite=1. Any other value is logged and gives null.
	 */
	private String getMessageTypeFilterSelection(int filterType) {
		String selection = null;
		final String msgTypeColumn = "messages"
                + "." + "messagetype";
		final String isFavoriteColumn = "messages"
                + "." + "favourite";

        switch (filterType) {
            case ThreadFilterTable.THREAD_FILTER_ONLY_VOICE:
                selection = msgTypeColumn + "=" + IUMessage.MESSAGE_TYPE_VOICE_TEXT
                        + " OR " + msgTypeColumn + "=" + IUMessage.MESSAGE_TYPE_VOICE_MESSAGE;
                break;

            case ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES:
                selection = msgTypeColumn + "=" + IUMessage.MESSAGE_TYPE_MMS
                + " OR " + msgTypeColumn + "=" + IUMessage.MESSAGE_TYPE_SMS
                + " OR " + msgTypeColumn + "=" + IUMessage.MESSAGE_TYPE_LOCATION;
                break;

            case ThreadFilterTable.THREAD_FILTER_ONLY_CALLS:
                selection = msgTypeColumn + "=" + IUMessage.MESSAGE_TYPE_CALL_LOG;
                break;

            case ThreadFilterTable.THREAD_FILTER_ONLY_SAVED:
                selection = isFavoriteColumn + "=1";
                break;

            default:
                Log.i(TAG, "invalid filter type: " + filterType);
                break;
        }
        return selection;
	}
	
    /*
     * Builds the free text selection; quotes are stripped from the term before it is put into the query.
     */
    private String buildFTSSelection(String ftAlias, String query) {
    	// Worked cases: "ab" gives "freetext MATCH 'ab*'", "hello world" gives a quoted phrase
    	// "hello world*", "5551234" gives LIKE '%5551234%' OR LIKE '%+15551234%', and "!!" gives
    	// "MATCH ''".
    	String queryString;
        // A null, empty or one-character query gives an empty MATCH term, so there is no term to
        // match.
        if (TextUtils.isEmpty(query) || query.length() < 2) {
        	queryString = ftAlias + " MATCH ''";
        } else {
        	boolean needPhrasing = false;
        	StringBuilder ret = new StringBuilder();
        	// Truncation happens first, so the phrasing and digit tests below look at the
        	// shortened term.
        	if (query.length() > FTS_TERM_MAX_SIZE) {
        		query = query.substring(0, FTS_TERM_MAX_SIZE);
        	}
        	Pattern p = Pattern.compile("[a-zA-Z0-9]");
        	Matcher m = p.matcher(query);
        	// A term with no ASCII letter or digit is dropped completely. Otherwise single and
        	// double quotes are removed, because they would end the quoted literal that the term
        	// is placed in.
        	if (m.find() == false) {
        		query = "";
        	} else {
        		query = query.replaceAll("'", "").replaceAll("\"", "");
        	}
        	// FTS MATCH syntax treats spaces and hyphens as separators or operators, so such terms
        	// are wrapped in double quotes and searched as one prefix phrase.
        	if (query.contains(" ") || query.contains("-")) {
        		needPhrasing = true;
        	}
        	// The term can only be empty here when no letter or digit was found, because quote
        	// removal always leaves at least one alphanumeric character.
        	if (query.length() == 0) {
        		 ret.append(ftAlias + " MATCH ''");
        	} else if (needPhrasing) {
        		 ret.append(ftAlias + " MATCH '\"" + query + "*\"'");
        	} else if (TextUtils.isDigitsOnly(query)) {
        		ret.append("((" + ftAlias + " LIKE '%" + query + "%')");
        		 ret.append(" OR ").append("(" + ftAlias + " LIKE '%+1" + query + "%'))");
        	} else {
        		 // Plain words become a prefix search through the trailing asterisk.
        		 ret.append(ftAlias + " MATCH '" + query + "*'");
        	}
        	queryString = ret.toString();
        }
    	return queryString;
    }

    /**
     * Returns a cursor on its first row, or null when the query returns null or no thread has this
     * _id; an empty cursor is closed here rather than returned. The indices are reset before the
     * query so that none from an earlier cursor carry over.
     */
    @Override
	public Cursor getConversationCursorForThreadID(long threadID) {
		Cursor cursor = null;
		Context context = EncoreApplication.getContext();
		resetConversationCursorColumnIndices();
		Cursor conversationsCursor = context.getContentResolver().query(ThreadsContentProvider.CONTENT_URI,
                null, "_id = ?", new String[]{String.valueOf(threadID)}, null);
		if (conversationsCursor != null) {
			if (!conversationsCursor.moveToFirst()) {
				conversationsCursor.close();
			} else {
				cursor = conversationsCursor;
			}
		}
		return cursor;
	}

    /**
     * Reads only the row the cursor is on, so the caller must position it first. Optional columns
     * are read only when their index is not -1, while the message columns are read without
     * checking. Any failed read is caught and logged, and the Conversation comes back with the
     * fields set so far. The method is synchronized because the index fields are shared.
     */
    @Override
	public synchronized Conversation createConversationFromCursor(Cursor cursor) {

        Conversation conv;

        if (cursor == null) {
            return null;
        } else {
            conv = new Conversation();
        }

        try {
        	
        	initConversationColumnIndicesFromCursor(cursor);

            if (participantsIndex != -1)
                conv.participants = cursor.getString(participantsIndex);

            if (unreadMsgCountIndex != -1)
                conv.unreadMessageCount = cursor.getInt(unreadMsgCountIndex);

            if (favoriteMsgCountIndex != -1)
                conv.favoriteMessageCount = cursor.getInt(favoriteMsgCountIndex);

            if (threadIdIx != -1)
                conv.conversationId = cursor.getLong(threadIdIx);

            // A missing recipients column gives an empty vector, so callers never get null
            // recipients from this path.
            if (messageParticipientIx < 0)
                conv.recipients = new Vector<String>();
            else conv.recipients = Utils.getSplittedItemList(cursor.getString(messageParticipientIx), ",");

            if (phoneLookupPairsIndex != -1)
                conv.mPhoneLookupPairs = cursor.getString(phoneLookupPairsIndex);

            conv.mSubType = cursor.getInt(msgSubtypeIX);
            conv.mSender = cursor.getString(msgSenderIX);

            conv.mAttachmentCount = cursor.getInt(attachCountIX);
            // The attachment flag is only set here when the count is positive, and is never
            // cleared.
            if (conv.mAttachmentCount > 0) {
                conv.mHasAttachment = true;
            }

            conv.mSnippet = cursor.getString(msgTextIX);
            conv.mDate = cursor.getLong(msgDateIX);
            conv.mErrorType = cursor.getInt(msgErrorIX);
            conv.msgType = cursor.getInt(msgTypeIX);
            conv.mLastMsgid = cursor.getInt(msgIdIX);
            conv.msgStatus = cursor.getInt(msgStatusIX);
            
            if(msgHasDraft!=-1){
       		 // Only a stored value of exactly 1 counts as having a draft, and the same rule
       		 // applies to spam below.
       		 conv.hasDraft = cursor.getInt(msgHasDraft) == 1 ? true : false;

            }
            if (msgAggregationIdIX != -1)
                conv.mAggregationId = cursor.getInt(msgAggregationIdIX);

            if (msgSpamIX != -1)
                conv.isSpam = cursor.getInt(msgSpamIX) == 1 ? true : false;

            if (threadNameIX != -1)
                conv.threadName = cursor.getString(threadNameIX);
        } catch (Exception e) {
            Log.e(TAG, e);
        }

        return conv;
    }
	
	/*
	 * interface to be used as a callback by methods on the manager which return cursor
	 */
    public static interface ConversationCursorCallBack {
    	/*
    	 * to be implemented by caller. Is called when cursor is ready
    	 */
    	void onCoversationCursorReady(Cursor cursor);
    }
    
}
