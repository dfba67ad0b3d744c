/*
 * Declares how the conversation list gets its data: cursors found by filtered full-text search or
 * by thread id, and Conversation objects built from a cursor row or looked up by id, either
 * directly or through a callback.
 */
package com.att.appservices.interfaces;

import android.database.Cursor;

import com.att.appservices.implementation.ConversationListManager;
import com.att.ui.data.Conversation;

/**
 * Gives the conversation list its model: conversation cursors and Conversation objects.
 */
public interface ConversationListModelProvider {

	Cursor getConversationsCursorByFTSWithFilter(String searchText, int filterType);

	void resetConversationCursorColumnIndices();

	Conversation getConversationById(long convId);

	void getConversationByIdAsync(long convId, ConversationListManager.ConversationCallBack callback);

	Cursor getConversationCursorForThreadID(long threadID);

	Conversation createConversationFromCursor(Cursor cursor);
}
