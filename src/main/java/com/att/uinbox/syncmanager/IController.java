package com.att.uinbox.syncmanager;

import android.content.Context;

import com.att.uinbox.messagetypes.IUMessage;

import java.util.List;

/**
 * An interface to provide unified interfce for any class could talk to SyncManager.
 */
public interface IController {
	
	/**
	 * Returns unique key for IController
	 */
	String getControlerKey();
	
	/**
	 * List of UI messages interested in. 
	 * 
	 * @param context
	 * @param offset
	 *            starting position
	 * @param limit
	 *            number of messages in one set
	 * @return list of messages
	 */
	List<IUMessage> getAllMessages(Context context, int offset, int limit);

}
