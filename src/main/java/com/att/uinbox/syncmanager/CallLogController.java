package com.att.uinbox.syncmanager;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.att.logger.Log;
import com.att.ui.utils.Utils;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.util.ArrayList;
import java.util.List;

public class CallLogController implements IController {

	private static final String TAG = "CallLogController";
	public static final String CONTROLLER_KEY_CALL_LOG = "CallLog";

	// The newest call date read since the page at offset 0; pages are read newest first.
	private long newestCallDate;
	
	@Override
	public List<IUMessage> getAllMessages(Context context,int offset,int limit) {

		Cursor c = null;
		List<IUMessage> callLogMessages = new ArrayList<IUMessage>();
		
		try{
			// Only calls newer than the last stored sync time are read. The default 0 reads the
			// whole log.
			long lastTimeStamp = MetaSwitchSettings.INSTANCE.getLongFromSettings("LastSyncTimeCall", 0L);
			String selection = CallLog.Calls.DATE + " > ? ";  
			String[] selectionArgs = new String[] {Long.toString(lastTimeStamp)};

			// Paging is appended to the sort order, e.g. limit 50 and offset 100 give "date DESC
			// LIMIT 50 OFFSET 100".
			c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, selection,selectionArgs, "date DESC LIMIT " + limit + " OFFSET " + offset);
			
			Log.i(TAG, "getAllMessages numOfMessages  " + (c == null ? "0" : c.getCount()));

			if(c == null || !c.moveToFirst())
				return callLogMessages;
			
			if (offset == 0)
			{
				newestCallDate = lastTimeStamp;
			}
			do{
				long callDate = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
				if (callDate > newestCallDate)
				{
					newestCallDate = callDate;
				}
				try{
					int idIndex = c.getColumnIndex(CallLog.Calls._ID);
					// Columns are read as strings and parsed. A row whose value fails to parse is
					// skipped by the inner catch, and the loop continues.
					int type = Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.TYPE)));
					type =Utils.replaceRejectType(type);
					int isNew = Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.NEW)));
					int duration = Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.DURATION)));
					int logTypeIndex = c.getColumnIndex("logtype"); // the column is hidden in CallLog content provider
					int id = c.getInt(idIndex);
					
					Log.i(TAG, "Create call log message ID: " + id + " type: " + type + " missed: " + isNew + " Duration: " + duration);
					UCallLogMessage message = new UCallLogMessage(id);
					// Check if this call log is set as missed call
					if (type == CallLog.Calls.MISSED_TYPE && (isNew == 0))
					{
						message.setMessageStatus(IUMessage.Status.READ);
					}
					
					// Without the logtype column every row is kept. With it, only rows whose
					// logtype is "100" are kept.
					if (logTypeIndex == -1)
					{
						// No logtype info, we cannot know if this call is call log or not
						callLogMessages.add(message);
					} else
					{
						if (c.getString(logTypeIndex).equals("100"))
						{	
							// This is a call log message
							callLogMessages.add(message);
						}
					}
					

					
				}catch (Exception e) {
					Log.e(TAG, e);
				}
				
			} while (c.moveToNext());
			
			// The sync time advances only when fewer cursor rows than limit were read. It uses the
			// newest call date read in this sync's pages rather than the current time.
			if (limit > c.getCount())
			{
				MetaSwitchSettings.INSTANCE.saveInSettings("LastSyncTimeCall", newestCallDate, true);
			}			
			
		}catch(Exception e){
			Log.e(TAG, e);
		} finally
		{
			if (c != null)
			{
				// The cursor is closed on every path, including early return and exceptions.
				c.close();
			}
		}
		
		return callLogMessages;
	}

	
	@Override
	public String getControlerKey() {
		return CONTROLLER_KEY_CALL_LOG;
	}
}
