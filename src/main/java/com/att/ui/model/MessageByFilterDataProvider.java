/*
 * Supplies message cursors narrowed by a thread filter type, passing the stored filter to the
 * conversation manager's filter queries instead of the unfiltered aggregated ones its parent uses.
 */
package com.att.ui.model;

import android.database.Cursor;

import com.att.logger.Log;

/**
 * Implementation of <code>DataProvider</code> based on cursor
 */
public class MessageByFilterDataProvider extends MessageDataProvider {

	private static final String TAG = MessageByFilterDataProvider.class.getSimpleName();
	
	public MessageByFilterDataProvider(ConversationManager manager) {
		super(manager);
	}
	
	/**
	 * Until this is called, queries use the inherited field's default value 0.
	 */
	public void setFilter(int filter) {
		this.filter = filter;
	}
	
	@Override
	public Cursor query() {
		return manager.getMessagesByFilterCursor(this.filter);
	}
	
	@Override
	public Cursor query(int limit, int offset) {
		Log.i(TAG, "performing query with offset = " + offset + " limit = " + limit);
		return manager.getMessagesByFilterCursor(this.filter, limit, offset);
	}
}
