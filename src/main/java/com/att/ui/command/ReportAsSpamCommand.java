/*
 * Reports a thread's last non-spam message as spam. runCommand reads the thread id and starts a
 * background task; the task looks up the message off the main thread, then starts the sync service
 * with a report-as-spam action and that message.
 */
package com.att.ui.command;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.syncmanager.SyncManager;

/**
 * Reports the last message of a conversation that is not spam as spam.
 */
public class ReportAsSpamCommand extends AbstractNewCommand {
	static final String TAG = "ReportAsSpamCommand";

	public ReportAsSpamCommand(Activity context, Intent intent) {
		super(context, R.string.forwardMessageAsSpam);
		this.intent = intent;
	}

	@Override
	public void runCommand(Bundle args) {
		if(intent != null){
			// When the command holds an intent, its extras replace the args passed in.
			args = intent.getExtras();
		}
		
		if(null != args){
			// getLong returns 0 when "thread_id" is absent, so the lookup then runs for thread 0.
			long threadID = args.getLong("thread_id");

			LastSpamReport lastSpamReport = new LastSpamReport();
			lastSpamReport.execute(threadID);
		}
	}
	
	/**
	 * Being static, the task keeps no reference to the command or its activity and uses the
	 * application context to start the service.
	 */
	private static class LastSpamReport extends AsyncTask<Long,Void,IUMessage>{

		@Override
		protected IUMessage doInBackground(Long... params) {
			
	        IUMessage msg = MBox.getInstance().getMessagesDB().getLastMessageThatNotSpam(params[0]);
	        
			return msg;
		}
		
		@Override
		protected void onPostExecute(IUMessage result) {
			super.onPostExecute(result);
			
			// onPostExecute runs on the main thread, after doInBackground has returned the
			// message.
			Intent sendToSyncManger = new Intent(EncoreApplication.getContext(), SyncManager.class);
			sendToSyncManger.putExtra("spam_from_cls", Boolean.TRUE);
			sendToSyncManger.putExtra("synmanager-action", "REPORT_AS_SPAM");
			// The message is keyed by IUMessage's fully qualified class name.
			sendToSyncManger.putExtra(IUMessage.class.getName(),result);
			EncoreApplication.getContext().startService(sendToSyncManger);
		}
		
	}
}
