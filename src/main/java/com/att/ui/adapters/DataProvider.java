/*
 * Contract for querying rows whole or by page, turning rows into items, and resetting caches.
 */
package com.att.ui.adapters;

import android.database.Cursor;

public interface DataProvider<Item> {
	Item extractData(Cursor cursor);
	Cursor query();
	Cursor query(int offset, int limit);
	void clearChachedData();
	void resetCursorColumnIndices();
}
