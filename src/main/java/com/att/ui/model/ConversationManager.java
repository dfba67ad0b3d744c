/*
 * Builds cursors over the messages of one conversation thread, chosen by a thread id fixed at
 * construction. The constructor writes a base WHERE clause that every query reuses, and the filter
 * variants append a message-type or favourite condition to it. Plain queries go through the
 * content resolver. The paged queries run raw SQL on the MBox database so they can group rows by
 * aggregation id and take a newest-first page, which is then returned in ascending modified order.
 */
package com.att.ui.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessagesContentProvider;
import com.att.uinbox.db.MessagesTable;
import com.att.uinbox.db.ThreadFilterTable;
import com.att.uinbox.messagetypes.IUMessage;

public class ConversationManager extends MessageManager {

	private static final String TAG = "ConversationManager";

	/**
	 * Projection for grouped queries: plain columns plus MAX(modified) and
	 * SUM(aggregation_counter), aliased back to their column names so cursor readers find them
	 * under the usual keys.
	 */
	private static final String[] columns = new String[] {
		MessagesTable.KEY_ID,
		MessagesTable.KEY_NATIVE_ID,
		MessagesTable.KEY_BACKEND_ID_PREFIX,
		MessagesTable.KEY_BACKEND_ID_INDEX,
		MessagesTable.KEY_SENDER,
		MessagesTable.KEY_SENDERNAME,
		MessagesTable.KEY_RECIPIENTS,
		MessagesTable.KEY_PARTICIPANTS_LOOKUPS,
		MessagesTable.KEY_MESSAGE_TYPE,
		MessagesTable.KEY_MESSAGE_SEND_TYPE,
		MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE,
		MessagesTable.KEY_SUB_TYPE,
		MessagesTable.KEY_MESSAGE_STATUS,
		MessagesTable.KEY_SYNC_STATUS,
		MessagesTable.KEY_FAVOURITE,
		MessagesTable.KEY_TEXT,
		MessagesTable.KEY_REPLY_TO_ALL,
		MessagesTable.KEY_ATTACHMENT_COUNT,
		"MAX(modified) AS modified",
		MessagesTable.KEY_CALL_DURATION,
		MessagesTable.KEY_ERROR_TYPE,
		MessagesTable.KEY_UPDATED_LAST_SYNC,
		MessagesTable.KEY_THREAD_ID,
		MessagesTable.KEY_LOCATION_NAME,
		MessagesTable.KEY_RELATED_MSG_ID,
		MessagesTable.KEY_RETRY_IX,
		MessagesTable.KEY_DUE_TIME,
		MessagesTable.KEY_LAST_TRY,
		MessagesTable.KEY_URL_MMS_LOCATION,
		MessagesTable.KEY_AGGREGATION_ID,
		"SUM(aggregation_counter) AS aggregation_counter",
		MessagesTable.KEY_SUBJECT,
		MessagesTable.KEY_IS_SEGMENT,
		MessagesTable.KEY_SPAM,
		MessagesTable.KEY_SYSTEM_DELETED
	};
	
	private String whereClause = null;
	/**
	 * Resolver queries return the thread oldest first.
	 */
	private String sortingOrder = MessagesTable.KEY_MODIFIED + " ASC";
	private static String[] MESSAGE_ID_ONLY_PROJECTION = new String[] {MessagesTable.KEY_ID};
	
	public ConversationManager(Context context, long threadID) {
		super(context);
		// Keeps rows of this thread and drops three message status values and two fixed _id
		// values; every filter clause extends this base, so changing it affects all queries here.
		whereClause = "thread_id=" + threadID + " AND messagestatus <> 403 AND messagestatus <> 402"
				+ " AND messagestatus <> 404 AND _id <> 1 AND _id <> -10";
	}

	public Cursor getMessagesCursor() {
		return contentResolver.query(MessagesContentProvider.CONTENT_URI, null, whereClause, null, sortingOrder);
	}
	
	public Cursor getExpressMessagesCursor() {
		return contentResolver.query(MessagesContentProvider.CONTENT_URI, MESSAGE_ID_ONLY_PROJECTION, whereClause, null, sortingOrder);
	}
	
	public Cursor getMessagesByFilterCursor(int filterType) {
		String whereClause;
		Cursor cursor;
		// An unknown filter type makes the builder return null, so the query then runs with no
		// selection at all.
		whereClause = filterType == ThreadFilterTable.THREAD_FILTER_ALL ? this.whereClause : getWhereClauseForByMessagesFilter(filterType);
		cursor = contentResolver.query(MessagesContentProvider.CONTENT_URI, null, whereClause, null, sortingOrder);
		return cursor;
	}
	
	public Cursor getMessagesByFilterCursor(int filterType, int limit, int offset) {
		String whereClause;
		Cursor cursor;
		// Only ALL and CALLS are grouped by aggregation id; the other filters page over individual
		// rows with SELECT *.
		if (filterType == ThreadFilterTable.THREAD_FILTER_ALL) {
			cursor = getAggregatedMessagesCursor(this.whereClause, limit, offset, true);
		} else {
			whereClause = getWhereClauseForByMessagesFilter(filterType);
			if (filterType == ThreadFilterTable.THREAD_FILTER_ONLY_CALLS) {
				cursor = getAggregatedMessagesCursor(whereClause, limit, offset, true);
			} else {
				cursor = getAggregatedMessagesCursor(whereClause, limit, offset, false);
			}
		}
		return cursor;
	}
	
	public Cursor getExpressMessagesByFilterCursor(int threadFilterType) {
		Cursor cursor;
		if (threadFilterType == ThreadFilterTable.THREAD_FILTER_ALL) {
			cursor = getExpressMessagesCursor();
		} else {
			String whereClause = getWhereClauseForByMessagesFilter(threadFilterType);
			cursor = contentResolver.query(MessagesContentProvider.CONTENT_URI, MESSAGE_ID_ONLY_PROJECTION, whereClause, null, sortingOrder);
		}
		return cursor;
	}
	
	public Cursor getSentLocationsCursor() {
		SQLiteDatabase db = MBox.getInstance().getDb();
		Cursor cursor = db.query("sentlocations", null, null, null, null, null, 
				"timestamp desc");
		// Rows come newest first, and the cursor is already on its first row when the caller
		// receives it.
		cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * Appends a parenthesised OR of message types, or favourite = 1 for SAVED, to the base clause;
	 * VOICE yields base AND (type = VOICE_TEXT OR type = VOICE_MESSAGE). Unknown types are logged
	 * and give null.
	 */
	private String getWhereClauseForByMessagesFilter(int filterType) {
		String customWhere = null;
		switch (filterType) {
		case ThreadFilterTable.THREAD_FILTER_ONLY_VOICE:
			customWhere = whereClause + " AND (" + MessagesTable.KEY_MESSAGE_TYPE + " = " + IUMessage.MESSAGE_TYPE_VOICE_TEXT +
						" OR " + MessagesTable.KEY_MESSAGE_TYPE + " = " + IUMessage.MESSAGE_TYPE_VOICE_MESSAGE + ")";
			break;
		case ThreadFilterTable.THREAD_FILTER_ONLY_MESSAGES:
			customWhere = whereClause +	" AND (" + MessagesTable.KEY_MESSAGE_TYPE + " = " + IUMessage.MESSAGE_TYPE_MMS + " OR " +
						MessagesTable.KEY_MESSAGE_TYPE + " = " + IUMessage.MESSAGE_TYPE_SMS + " OR " +
						MessagesTable.KEY_MESSAGE_TYPE + " = " + IUMessage.MESSAGE_TYPE_VCAL + " OR " +
						MessagesTable.KEY_MESSAGE_TYPE + " = " + IUMessage.MESSAGE_TYPE_VCARD + " OR " +
						MessagesTable.KEY_MESSAGE_TYPE + " = " + IUMessage.MESSAGE_TYPE_LOCATION + ")";
			break;
		case ThreadFilterTable.THREAD_FILTER_ONLY_CALLS:
			customWhere = whereClause +	" AND (" + MessagesTable.KEY_MESSAGE_TYPE + " = " + IUMessage.MESSAGE_TYPE_CALL_LOG + " OR " +
						MessagesTable.KEY_MESSAGE_TYPE + " = " + IUMessage.MESSAGE_TYPE_VIDEO_CALL + " OR " +
						MessagesTable.KEY_MESSAGE_TYPE + " = " + IUMessage.MESSAGE_TYPE_HQ_DATA_CALL + ")";
			break;
		case ThreadFilterTable.THREAD_FILTER_ONLY_SAVED:
			customWhere = whereClause +" AND " + "favourite" + " = 1";
			break;
		default:
			Log.e(TAG, "invalid filter type: " + filterType);
			break;
		}
		return customWhere;
	}
	
	public Cursor getAggregatedMessagesCursor() {
		return getAggregatedMessagesCursor(whereClause, -1, -1, true);
	}
	
	public Cursor getAggregatedMessagesCursor(final int limit, final int offset) {
		return getAggregatedMessagesCursor(whereClause, limit, offset, true);
	}
	
	private Cursor getAggregatedMessagesCursor(String where, int limit, int offset, boolean shouldAggregate) {
		String select = 	"*";
		Cursor cursor = null;
		String groupByAggregationId = "";
		if (shouldAggregate) {
			select = getColumnsAsString();
			groupByAggregationId = " GROUP BY aggregation_id";
		}
		SQLiteDatabase db = MBox.getInstance().getDb();
		try {
			// The base order is empty because the inner query writes its own ORDER BY; only a
			// LIMIT/OFFSET suffix or nothing comes back.
			String limitedSortingOrder = getLimitedSortingOrder(limit, offset, "");
			StringBuilder sbSelect = new StringBuilder(" SELECT * ");
			sbSelect.append(" FROM (");
			// Sorting newest first makes LIMIT and OFFSET page from the recent end: limit 20,
			// offset 20 keeps the 21st to 40th newest rows or groups, and the outer query re-sorts
			// that page oldest first.
			sbSelect.append(" SELECT " + select + " FROM messages WHERE " + where + groupByAggregationId + " ORDER BY modified DESC " + limitedSortingOrder);
			sbSelect.append(") ");
			sbSelect.append(" ORDER BY ").append(MessagesTable.KEY_MODIFIED).append(" ASC ");

			cursor = db.rawQuery(sbSelect.toString(), null);

			if (cursor != null) {
				cursor.moveToFirst();
			}
		} catch (Exception e) {
			// Errors are logged rather than thrown; null comes back when rawQuery itself failed.
			Log.e(e);
			if (cursor != null) {
				cursor.close();
			}
		}
		return cursor;
	}

	/**
	 * Paging applies only when both values differ from -1: limit 20, offset 40 appends LIMIT 20
	 * OFFSET 40, while limit 20, offset -1 changes nothing.
	 */
	protected String getLimitedSortingOrder(int limit, int offset, String sortingOrder) {
		String limitedSortOrder = sortingOrder;
		if (limit != -1 && offset != -1) {
			limitedSortOrder = limitedSortOrder + " LIMIT " + limit + " OFFSET " + offset;
		}
		return limitedSortOrder;
	}

	protected String getColumnsAsString() {
		StringBuilder columnsBuilder = new StringBuilder();
		for (String column : columns) {
			columnsBuilder.append(column).append(",");
		}
		// Drops the trailing comma the loop leaves; the column array is not empty, so there is one
		// to remove.
		columnsBuilder.deleteCharAt(columnsBuilder.length() - 1);
		return columnsBuilder.toString();
	}
}
