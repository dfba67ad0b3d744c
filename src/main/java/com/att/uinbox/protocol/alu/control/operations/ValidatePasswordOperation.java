package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.syncmanager.EventsHelper;

/**
 * This operation is created to validate the password in ALU flow. The password needs to be validated by using metaswitch IMAP format
 */
public class ValidatePasswordOperation extends Operation {
	private final static String TAG = ValidatePasswordOperation.class.getName();
	private String userPassword;
	private Boolean isDuringAluSetup;

	public ValidatePasswordOperation(Context context) {
		super(context);
		this.type = OperationTypes.VALIDATE_PASSWORD;
	}

	public ValidatePasswordOperation(Context context, String password, Boolean isDuringAluSetup) {
		this(context);
		this.type = OperationTypes.VALIDATE_PASSWORD;
		userPassword = password;
		this.isDuringAluSetup = isDuringAluSetup;
	}

	public Boolean getIsDuringAluSetup() {
		return isDuringAluSetup;
	}

	@Override
	public int execute() {
		int result;

		if(context == null) {
			// Returns before any notification, so no IMAP result event is sent.
			return 10;
		}

		{ // set metadata
			String clientId = AluUtils.getAluVmClientId(context);
			String setMetaData = "ATT_VVM__ SETMETADATA INBOX (/private/vendor/vendor.alu/messaging/ClientID \""+clientId+"\")\r\n";
			byte[] command = setMetaData.getBytes();
			ImapResponse response = executeIMAP4Command((byte) 0, command);
			if (response.getResult() == 2) {
				Log.d(TAG, "set metadata client id failed due to network error");
				// This path notifies directly rather than through handleResult, so the ALU setup
				// callbacks do not run here. Only result 2 aborts; any other metadata result
				// continues to login.
				EventsHelper.notifyImapResult(20, 3);
				return 3;
			}
		}

		{ // login
			String username = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluTokenPref", null);
			// Prefer the ALU token; fall back to the ALU user name when no token is stored.
			if (TextUtils.isEmpty(username) || (username.equals(""))) {
				username = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluUserPref", null);
			}

			// Missing credentials fail with 2 before any login command is sent.
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(userPassword)) {
				Log.d(TAG, "ValidatePasswordOperation.execute() login operation failed, username or password is missing");
				handleResult(2);
				return 2;
			}
			// A CR or LF inside either value would end the command line early, and the rest would
			// be sent as a separate IMAP command.
			if (containsLineBreak(username) || containsLineBreak(userPassword)) {
				Log.d(TAG, "ValidatePasswordOperation.execute() login operation failed, username or password contains a line break");
				handleResult(2);
				return 2;
			}
			String login = "ATT_VVM__ LOGIN " + quoteImapString(username) + " " + quoteImapString(userPassword) + "\r\n";
			byte[] command = login.getBytes();
			ImapResponse response = executeIMAP4Command((byte) 0, command);
			switch (response.getResult()) {
				case 0:
					// Save the validated password if it differs from the stored one.
					try {
						String existing = MetaSwitchSettings.INSTANCE.getImapPasswordFromSettings();
						if (TextUtils.isEmpty(existing) ||
								(!TextUtils.isEmpty(existing) && !existing.equals(userPassword))) {
							MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings(userPassword);
							AluUtils.setIsPasswordChangedInTUI(false);
							Log.d(TAG, "execute() ValidatePasswordOperation Save password in Shared Prefs");
						}
					} catch (Exception e) {
						Log.e(TAG, "failed to save password.", e);
					}
					result = 1;
					handleResult(1);
					break;

				case 1:
					// check to see if the password was invalid or expired.
					String desc = response.getDescription();
					// A null description or one matching neither string ends up as result 2.
					if (desc != null && (desc.contains(context.getString(R.string.invalidPassword)) ||
							desc.contains(context.getString(R.string.couldNotLocateError)))) {
						result = 6;
						handleResult(6);
					} else if( desc != null && desc.contains(context.getString(R.string.password_expired))) {
						result = 7;
						handleResult(7);
					} else {
						result = 2;
						handleResult(2);
					}
					break;

				default:
					// any other response
					result = 3;
					handleResult(3);
			}
		}

		return result;
	}
	private static boolean containsLineBreak(String value) {
		return value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0;
	}

	private static String quoteImapString(String value) {
		// Backslashes must be escaped before quotes, or the backslash added before each quote
		// would be doubled again. Example: a"b\ becomes "a\"b\\".
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private void handleResult(int result) {
		// Boolean.TRUE.equals treats null as false; the single-argument constructor leaves the
		// flag null, so setup callbacks are skipped.
		if(Boolean.TRUE.equals(isDuringAluSetup)) {
			if (result == 1) {
				AluUtils.validateLoginDuringAluSetupOnSuccess();
			} else {
				AluUtils.validateLoginDuringAluSetupOnFailure();
			}
		}
		EventsHelper.notifyImapResult(20, result);
	}

	/**
	 * @return true if the operation can be enqueued when login credentials are missing, false otherwise.
	 */
	@Override
	public boolean canBeEnqueueWithNoCredentials() {
		//This operation updates the login credentials on success thus it should be able to enqueue
		// even if the credentials are null or empty.
		return true;
	}
}
