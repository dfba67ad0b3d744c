package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.syncmanager.EventsHelper;

/**
 * Xchange operation class, for setting new password for user.
 */

public class XChangeTUIPasswordOperation extends Operation implements Runnable {

	private static final String TAG = "XChangeTUIPasswordOperation";
	private String newPassword = null;

	// Constructors:

	/**
	 * Ctor
	 * 
	 * @param context
	 *            - the context
	 * @param etNewPassword
	 *            - the new password to set
	 */
	public XChangeTUIPasswordOperation(Context context, String etNewPassword) {
		super(context);
		newPassword = etNewPassword;
	}

	// Implementation:

	/**
	 * override Operation.execute()
	 */
	@Override
	public int execute() {
		int result = 1;
		Log.d(TAG, "XChangeTUIPasswordOperation.execute()");


		// execute IMAP4 command
		String user = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluTokenPref", null);
		// A non-empty token preference takes precedence; the plain user name preference is used
		// only when the token is missing or empty.
		if (user == null || user.equals(""))
		    user = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluUserPref", null);
		String oldPassword = MetaSwitchSettings.INSTANCE.getImapPasswordFromSettings();

		// Without both a user and a stored old password, or with a line break in either, no
		// command is sent and the result is 2.
		if (user == null || user.equals("") || oldPassword == null || oldPassword.equals("")
				|| user.indexOf('\r') >= 0 || user.indexOf('\n') >= 0
				|| oldPassword.indexOf('\r') >= 0 || oldPassword.indexOf('\n') >= 0) {

			Log.d(TAG,"XChangeTUIPasswordOperation.execute() login operation failed, username or password is missing");
			result = 2;

		} else {

			String cmdString = "ATT_VVM__ XCHANGE_TUI_PWD USER=" + user + " PWD=" + newPassword
				+ " OLD_PWD=" + oldPassword + "\r\n";
            // getBytes() encodes with the platform default charset.
            byte[] command = cmdString.getBytes();
			ImapResponse imap4Response = executeIMAP4Command((byte) 15, command);
			//parse response
			int responseResult = imap4Response.getResult();
			if (responseResult == 0) {
				Log.d(TAG,"XChangeTUIPasswordOperation.execute() completed successfully");
				result = 1;
				try {
				   	// The stored password changes only after the server accepts. A failed save is
				   	// logged but the result stays 1.
				   	MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings(newPassword);
					Log.d(TAG, "execute().TRANSACTIONS.TRANSACTION_XCHANGE_TUI_PASSWORD Save password in Shared Prefs");
				} catch (Exception e) {
					Log.e(TAG, "failed to save password.", e);
				}
				AluUtils.setMailboxStatus(AluUtils.MailboxStatus.INITIALIZED);
				// A late setup, or a setup not yet initialized, takes the setup-intent path
				// instead of the plain result notification.
				if (!isAluSetupCompleted()) {
					EventsHelper.fireAluSetupUpdateIntent(AluUtils.VmAluSetupState.INITIALIZED);
				} else {
					EventsHelper.notifyImapResult(10);
				}

			} else if (responseResult == 1) {
				Log.d(TAG,"XChangeTUIPasswordOperation.execute() failed");
				result = 2;
				EventsHelper.notifyImapResult(11);
			} else {
				Log.d(TAG,"XChangeTUIPasswordOperation.execute() failed due to network error");
				result = 3;
				EventsHelper.notifyImapResult(30, 3);
			}

		} 

		return result;
	}

	/**
	 * Determines whether the ALU setup is completed: the setup state is
	 * initialized and it is not a late setup.
	 */
	private boolean isAluSetupCompleted() {
		boolean isMailboxInitialized = (AluUtils.getVmAluSetupState() == AluUtils.VmAluSetupState.INITIALIZED);
		return !AluUtils.getIsLateVmAluSetup() && isMailboxInitialized;
	}

	/**
	 * implement Runnable.run()
	 */
	@Override
	public void run() {
		// The result code from execute() is discarded when run on a thread.
		execute();
	}
}
