package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.syncmanager.EventsHelper;

/**
 * This class represents the LOGIN operation.
 */
public class LoginOperation extends Operation {

    private static final String TAG = "LoginOperation";

    /**
     * Class constructor.
     * 
     * @param context
     * 	- Application context.
     */
    public LoginOperation(Context context) {
        super(context);
    }

    /**
     * Returns 10 without a context and 1 on success. Returns 3 on a network error at either step
     * or any LOGIN result other than 0 or 1. Returns 6 for an invalid or unlocated password, 7 for
     * an expired one, and 2 for other failures or missing credentials.
     */
    @Override
    public int execute() {
        int result = 1;

        if (context == null) {
            return 10;
        }
       
        String clientId = AluUtils.getAluVmClientId(context);
        // The client id goes first. Only result 2 here stops the flow; any other result, including
        // a failure, still proceeds to LOGIN.
        String command = "ATT_VVM__ " + "SETMETADATA INBOX (" + "/private/vendor/vendor.alu"
                + "/messaging/ClientID" + " " + "\"" + clientId + "\")\r\n";
        byte[] commandBytes = command.getBytes();
        ImapResponse response = executeIMAP4Command((byte) 0,
                commandBytes);

        // 2 - network error
        if (response.getResult() == 2) {
            Log.d(TAG, "LoginOperation.execute() set metadata client id failed due to network error");
            result = 3;
        } else {
            // Prefer the token, fall back to the user name
            String user = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluTokenPref", null);
            // An empty token counts as absent, just like null.
            if (user == null || user.equals("")) {
                user = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluUserPref", null);
            }
            String password = MetaSwitchSettings.INSTANCE.getImapPasswordFromSettings();

            // Both values must be non-empty and free of line breaks, otherwise no LOGIN is sent and 2 is returned.
            if (user != null && !user.equals("") && password != null && !password.equals("")
                    && user.indexOf('\r') < 0 && user.indexOf('\n') < 0
                    && password.indexOf('\r') < 0 && password.indexOf('\n') < 0) {
                command = "ATT_VVM__ " + "LOGIN" + " " + quoteImapString(user) + " "
                        + quoteImapString(password) + "\r\n";
                commandBytes = command.getBytes();

                response = executeIMAP4Command((byte) 0, commandBytes);
                int resultId = response.getResult(); 
                if (resultId == 0) {
                    AluUtils.setVmAluSetupState(AluUtils.VmAluSetupState.INITIALIZED); 
                    result = 1;
                } else if(resultId == 1) {
                    // When Login operation fails due to some erroneous conditions,
                    // the branch below checks the response string for known errors and
                    // updates the stored password state to trigger passcode prompt to the user,
                    // for new password.
                    String description = response.getDescription();
                    Log.i(TAG, "AluLoginOperation error: " + description);
                    
                    // Branches on substrings of the response description matched against string
                    // resources, so editing those resources changes which result is returned. A
                    // null description always gives 2.
                    if(description!= null && 
                            (description.contains(context.getString(R.string.invalidPassword)) ||
                             description.contains(context.getString(R.string.couldNotLocateError))))
                    	{ // for invalid password
                        AluUtils.setIsPasswordChangedInTUI(true);
                        EventsHelper.fireAluSetupUpdateIntent(AluUtils.VmAluSetupState.ENTER_PASSWORD);
                        result = 6;
                    } else if(description != null && description.contains(context.getString(R.string.password_expired))) { // for expired passwords
                        result = 7;
                    } else
                    { // unknown errors
                        result = 2;
                    }
                }else{
                    result = 3;
                }
            } else {
                Log.d(TAG, "LoginOperation.execute() login operation failed, username or password is missing");
                result = 2;
            }
        }
        return result;
    }

    private static String quoteImapString(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
