package com.att.ui.model;

import android.database.Cursor;

import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.adapters.DataProvider;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UMessageFactory;

/**
 * Implementation of <code>DataProvider</code> based on cursor
 */
public class MessageDataProvider implements DataProvider<IUMessage> {

	private static final String TAG = MessageDataProvider.class.getSimpleName();
	protected ConversationManager manager;
	protected int filter;
	
	/**
	 * Supplies the aggregated messages of one conversation through the given manager.
	 */
	public MessageDataProvider(ConversationManager manager) {
		this.manager = manager;
	}

	/**
	 * Create and fill IUMessageDataObject by corresponding cursor
	 * 
	 * @param cursor
	 *            of query
	 * @return filled data object
	 */
	@Override
	public IUMessage extractData(Cursor cursor) {
		// Stays null when the factory rejects the row, so callers must allow null items.
		IUMessage data = null;
		try {
			data = UMessageFactory.INSTANCE.createIUMessageByCursor(cursor);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "extractData error" + e);
		} catch (UInboxException e) {
			Log.e(TAG, "extractData error" + e);
		}
		return data;
	}

	/**
	 * Make query into data source and return corresponding cursor
	 * 
	 * @return cursor of query
	 */
	@Override
	public Cursor query() {
		// Without paging, the whole thread is returned, grouped by aggregation_id.
		return manager.getAggregatedMessagesCursor();
	}

	@Override
	public Cursor query(int limit, int offset) {
		Log.i(TAG, "performing query with offset = " + offset + " limit = " + limit);
		return manager.getAggregatedMessagesCursor(limit, offset);
	}
	
	/**
	 * Nothing is cached here, so there is nothing to reset.
	 */
	@Override
	public void resetCursorColumnIndices() {
	}

	@Override
	public void clearChachedData() {
	}
}
