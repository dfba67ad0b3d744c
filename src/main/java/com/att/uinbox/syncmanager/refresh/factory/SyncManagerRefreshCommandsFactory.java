/*
 * Maps intent action strings to command classes through a static table that is filled once when
 * the class loads. getCommandForAction looks up the action and builds a new instance of the mapped
 * class by reflection on each call. When the action is unknown or the instance cannot be built, it
 * returns a shared fallback command that only logs an error, so callers never get null. The enum's
 * single constant INSTANCE serves as the one factory object.
 */
package com.att.uinbox.syncmanager.refresh.factory;

import android.content.Context;
import android.content.Intent;

import com.att.infra.service.EncoreIntentService;
import com.att.infra.service.EncoreIntentService.EncoreServiceCommand;
import com.att.infra.service.EncoreIntentService.EncoreServiceSingleInstanceCommand;
import com.att.logger.Log;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerCPMDeleteByTimoutCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerCPMMessageWorkaroundDownloadCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerCPMMessageWorkaroundUploadCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerClearAllMessagesCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerDownloadCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerMMSNoHashTimoutCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerMessageDepositCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerMessageRedepositCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerPurelyRefreshCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerRefreshCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerSyncNativeCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerSyncNativeOutgooingCloudCommand;
import com.att.uinbox.syncmanager.refresh.commands.SyncManagerUploadCommand;

import java.util.HashMap;

/**
 * This enum class holds the list of all available commands and maps each to its matching action
 * 
 */
public enum SyncManagerRefreshCommandsFactory implements
		EncoreIntentService.EncoreServiceCommandFactory {
	
	INSTANCE;
	private static String TAG = SyncManagerRefreshCommandsFactory.class.getSimpleName();
	/**
	 * Keys are the exact action strings compared by HashMap equality. Putting an existing key
	 * again would replace its class, and distinct keys may share one class.
	 */
	private static HashMap<String, Class<? extends EncoreServiceCommand>> _actionToCommandsMap = new HashMap<String, Class<? extends EncoreServiceCommand>>();
	
	    static {
		    _actionToCommandsMap.put("REFRESH", SyncManagerRefreshCommand.class);
		    _actionToCommandsMap.put("SYNC", SyncManagerDownloadCommand.class);
		    _actionToCommandsMap.put("SYNC_NATIVE", SyncManagerSyncNativeCommand.class);
		    _actionToCommandsMap.put("SYNC_NATIVE_OUTGOING_CLOUD", SyncManagerSyncNativeOutgooingCloudCommand.class);
		    _actionToCommandsMap.put("DEPOSIT_VISITOR", SyncManagerMessageDepositCommand.class);
		    _actionToCommandsMap.put("RE_DEPOSIT_VISITOR", SyncManagerMessageRedepositCommand.class);
		    _actionToCommandsMap.put("UPLOAD_TO_METASWITCH", SyncManagerUploadCommand.class);
		    _actionToCommandsMap.put("CLEAR_ALL_MESSAGES", SyncManagerClearAllMessagesCommand.class);
		    // This action and CPM_DELETE_UNRECONCILE_MSGS_ALARM further down both map to
		    // SyncManagerCPMDeleteByTimoutCommand, so either action runs the same command.
		    _actionToCommandsMap.put("CPM_DELETE_MESSAGE_RECEIVED_BY_MS_TIMEOUT", SyncManagerCPMDeleteByTimoutCommand.class);
			_actionToCommandsMap.put("CPM_MESSAGE_MMS_NO_HASH_TIMEOUT", SyncManagerMMSNoHashTimoutCommand.class);
			_actionToCommandsMap.put("REFRESH_FROM_NATIVE", SyncManagerPurelyRefreshCommand.class);
			_actionToCommandsMap.put("CPM_MESSAGE_DOWNLOAD_WORKAROUND", SyncManagerCPMMessageWorkaroundDownloadCommand.class);
			_actionToCommandsMap.put("CPM_MESSAGE_UPLOAD_WORKAROUND", SyncManagerCPMMessageWorkaroundUploadCommand.class);
			_actionToCommandsMap.put("CPM_DELETE_UNRECONCILE_MSGS_ALARM", SyncManagerCPMDeleteByTimoutCommand.class);
	    }
	    
	/**
	 * A nested holder, so NULL is built on its first use rather than when the enum loads. Its own
	 * TAG shadows the outer one inside this class.
	 */
	private static final class NullObjectHolder {
		private static final String TAG = null;

		/**
		 * One shared command is returned for every failed lookup. Handling any intent with it only
		 * writes an error log.
		 */
		private static final EncoreServiceCommand NULL = new EncoreServiceSingleInstanceCommand(){
			private static final long serialVersionUID = -9145128680060616415L;
			
			@Override
			public void onHandleIntent(Intent intent, Context context) {
				Log.e(TAG, "No command found for intent " + intent.toString());
			}
		};
		
	}
		    
	@Override
	public EncoreServiceCommand getCommandForAction(String action) {
	    // An action missing from the table, including a null action, yields null here and reaches
	    // the else branch.
	    Class<? extends EncoreServiceCommand> commandClass = _actionToCommandsMap.get(action);
	    EncoreServiceCommand command = null;
	    if (commandClass != null) {
		try {
		    // The mapped class needs an accessible no-argument constructor. Any exception while
		    // building it is caught and logged, leaving command null.
		    command = commandClass.newInstance();
		} catch (Exception e) {
		    Log.e(TAG,"Cannot create instance for class" + commandClass.getSimpleName(), e);
		}
	    } else {
		Log.e(TAG, "Cannot find command for action" + action);
	    }

	    // Both failure paths end here with the fallback, so a caller can always invoke the
	    // returned command.
	    return command == null? NullObjectHolder.NULL : command;
	}

}
