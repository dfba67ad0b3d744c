package com.att.appservices.interfaces;

import android.content.Context;
import android.database.Cursor;

/**
 * Loads the formatted sender names of a message cursor into a {@link FormattedNameCache}.
 */
public interface FormattedNameInMemoryLoader {

	void loadFormattedNamesFromCursor(Context context, Cursor cursor, FormattedNameCache formattedNameCache, String phoneLookupsMapStr);
}
