/*
 * Parses a configuration data SMS of the form "host:port?key=value&key=value", stores the host,
 * user id, token, ports and decrypted password through MetaSwitchSettings, and then drives the
 * mailbox setup flow from the mailbox status it carried. handleIncomingSMS is the only entry
 * point: it clears the shared static dataSmsProperties, fills it through extractHost and
 * extractParameters (which hands each pair to handleParameter and extractMailboxStatus), then
 * reads the flags to choose events, queue work or notifications. The shared properties object is
 * rebuilt for each SMS, so flags never carry over between messages.
 */
package com.att.uinbox.protocol;

import android.content.Context;
import android.content.Intent;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.ApplicationSettings;
import com.att.encore.ui.receiver.NotificationService;
import com.att.infra.utils.Crypto;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.syncmanager.EventsHelper;

public class DataSmsUtils
{
    private static final String TAG = "DataSmsUtils";
    /**
     * Lazily created by resetAluDataSms and reused for every SMS; handleIncomingSMS must reset it
     * before parsing.
     */
    private static DataSmsProperties dataSmsProperties;

    /**
     * Per-SMS parse result: which fields appeared and the decoded mailbox status, which stays
     * UNKNOWN when no recognized S value is present.
     */
    private static class DataSmsProperties
    {
        public boolean hostFound = false;
        public boolean userFound = false;
        public boolean passwordFound = false;

        public AluUtils.MailboxStatus mailboxStatus = AluUtils.MailboxStatus.UNKNOWN;
    }

    /**
     * Any exception from parsing, decryption or the later calls is caught and logged here, so a
     * malformed or null SMS (null fails at sms.indexOf) ends processing without reaching the
     * caller.
     */
    public static void handleIncomingSMS(String sms)
    {
        try
        {
            resetAluDataSms();
            extractHost(dataSmsProperties, sms);
            extractParameters(dataSmsProperties, sms);

            // Read once, before the status branches, so every branch below sees the same login
            // state.
            boolean isLoginOk = LoginController.INSTANCE.isLoginOk();

            // userFound is set by either an "m" or a "t" parameter, so a token alone is enough to
            // proceed.
            if (dataSmsProperties.hostFound && dataSmsProperties.userFound)
            {
            	// Runs only while the class of service is still UNKNOWN, so the ALU class is
            	// recorded and the operations queue started on the first such SMS only.
            	if (ApplicationSettings.getVmClassOfService() == MetaswitchUtils.VmClassOfService.UNKNOWN)
            	{
            		Log.d(TAG, "handleIncomingSMS(): got binary-sms from ALU, user is an ALU VM subscriber");
        			MetaSwitchSettings.INSTANCE.saveInSettings("VmClassOfService", MetaswitchUtils.VmClassOfService.ALU.name(), true);
        			EncoreApplication.startAluOperationsQueue();
            	}

            	if ((AluUtils.getVmAluSetupState() == AluUtils.VmAluSetupState.UNKNOWN) && isLoginOk)
            	{
                    Log.d(TAG, "handleIncomingSMS(): UNKNOWN COS");
                    AluUtils.setIsLateVmAluSetup(true);
            	}
            	
                // NO_SUCH_MAILBOX, UNKNOWN and DEACTIVATED_ENHANCED_SERVICES fall to default and
                // do nothing beyond the steps above.
                switch (dataSmsProperties.mailboxStatus)
                {
                case INITIALIZED:
                {
                    // Order matters: a password in the SMS takes precedence; otherwise a setup not
                    // yet INITIALIZED asks for a password; only a finished setup with a valid
                    // login triggers a fetch, and a finished setup without login defers the sync
                    // until after login.
                    if (dataSmsProperties.passwordFound)
                    {
                        EventsHelper.fireAluSetupUpdateIntent(AluUtils.VmAluSetupState.VALIDATE_BINARY_SMS);
                        Log.d(TAG, "handleIncomingSMS().INITIALIZED: got password - going to validate the given credentials");
                        AluUtils.validateLoginDuringAluSetup();
                    }
                    else if (AluUtils.getVmAluSetupState() != AluUtils.VmAluSetupState.INITIALIZED)
                    {
                        Log.d(TAG, "handleIncomingSMS().INITIALIZED: ask user to provide password to Encore");
                        EventsHelper.fireAluSetupUpdateIntent(AluUtils.VmAluSetupState.ENTER_PASSWORD);
                    }
                    else if (isLoginOk)
                    {
                        Log.d(TAG, "handleIncomingSMS().INITIALIZED: Enqueue FetchHeadersAndBodies.");
                        ImapOperationsQueue.getInstance().enqueueFetchHeadersAndBodiesOperation();
                    }
                    else
                    {
                        Log.d(TAG, "handleIncomingSMS().INITIALIZED: User is not logged in - do not trigger ALU sync.");
                        AluUtils.setIsAluSyncRequiredAfterLogin(true);
                    }
                    
                    checkToNotifyAluSetupComplete();
                    break;
                }
                // A CREATED mailbox with a password asks the user to replace it; without a
                // password only the setup-complete check runs.
                case CREATED:
                {
                    if (dataSmsProperties.passwordFound)
                    {
                        Log.d(TAG, "handleIncomingSMS().CREATED: need to replace temporary password");
                        EventsHelper.fireAluSetupUpdateIntent(AluUtils.VmAluSetupState.ENTER_NEW_PASSWORD);
                    }
                    
                    checkToNotifyAluSetupComplete();
                    break;
                }
                case PASSWORD_CHANGE_REQUIRED:
                {
                    Log.d(TAG, "passwordChangeRequired(), send intent INTENT_ALU_PASSWORD_CHANGE_REQUIRED to UI");
                    // This result is sent whether or not the app is in the foreground; the service
                    // intent below is added only when it is in the background.
                    EventsHelper.notifyImapResult(12);
                    // If we are in background, send the password change required intent
                    if (!EncoreApplication.isAppInForeground())
                    {
                        Intent intentService = new Intent("com.att.action.ALU_PASSWORD_CHANGE_REQUIRED");
                        intentService.setClass(EncoreApplication.getContext(), NotificationService.class);
                        EncoreApplication.getContext().startService(intentService);
                    }
                    break;
                }
                default:
                    break;
                }
            }
            else
            {
                Log.e(TAG, "handleIncomingSMS() Host and Mailbox were not found in SMS.");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "handleIncomingSMS() Exception while proccesing SMS header/details", e);
        }
    }

    /**
     * hostFound becomes true whenever a '?' appears after position 0, because split always yields
     * at least one element; for "host:143?S=I&m=user1" the header is "host:143" and "host" is
     * saved. A '?' at position 0 or no '?' at all leaves hostFound false.
     */
    private static void extractHost(DataSmsProperties aluDataSms, String sms)
    {
        int indexOfQuestionMark = sms.indexOf("?");
        if (indexOfQuestionMark > 0)
        {
            String header = sms.substring(0, indexOfQuestionMark);
            String[] hostPortArr = header.split(":");

            // handle host: the part of the header before the first ':'
            String host = hostPortArr[0];
            if (host != null)
            {
                // save host
                MetaSwitchSettings.INSTANCE.saveInSettings("aluHostPref", host, true);
                aluDataSms.hostFound = true;
            }
        }
        else
        {
            Log.e(TAG, "extractHost() SMS text is empty cannot get details!");
        }

    }

    /**
     * Uses the same '?' test as extractHost; for "host:143?S=I&m=user1" the parameters "S=I" and
     * "m=user1" are handled in their order of appearance.
     */
    private static void extractParameters(DataSmsProperties aluDataSms, String sms)
    {
        int indexOfQuestionMark = sms.indexOf("?");
        if (indexOfQuestionMark > 0)
        {
            String params = sms.substring(indexOfQuestionMark + 1);
            String[] reqParams = params.split("&");

            for (String parameter : reqParams)
            {
                if (parameter != null)
                {
                    handleParameter(aluDataSms, parameter);
                }

            }
        }
        else
        {
            Log.e(TAG, "extractParameters() SMS text is empty cannot get details!");
        }

    }

    /*  Parameter	Description
        S	Mailbox status:
                C: CREATED
                I: INITIALIZED
                N: NO_SUCH_MAILBOX
                R: PASSWORD_CHANGE_REQUIRED
                U: UNKNOWN
                D: DEACTIVATED_ENHANCED_SERVICES
        m	User ID
        P	Encrypted password, decrypted with the stored user ID
        i	Ports, as <port>/<ssl port>
        t	User token
    */
    private static void handleParameter(DataSmsProperties aluDataSms, String parameter)
    {
        // The limit of 2 keeps any further '=' inside the value, so "P=ab=c" gives key "P" and
        // value "ab=c"; a parameter with no '=' gives one element and is ignored.
        String[] p_v = parameter.split("=", 2);

        if (p_v.length == 2)
        {
            String paramKey = p_v[0];
            String paramValue = p_v[1];

            if (paramKey != null && paramValue != null)
            {
                // Unrecognized keys are ignored; a repeated key is processed again, so its last
                // value wins.
                if (paramKey.equals("S"))
                {
                    extractMailboxStatus(aluDataSms, paramValue);

                    // The status is also pushed to AluUtils every time an S parameter is seen,
                    // including when the letter is unrecognized and the status is left unchanged.
                    AluUtils.setMailboxStatus(aluDataSms.mailboxStatus);
                }
                else if (paramKey.equals("P"))
                {
                    // The decryption key is the user id already stored under aluUserPref, so an
                    // "m" that comes after "P" in the same SMS is not used for this decryption;
                    // with nothing stored the key is the empty default.
                    String telephoneNumber = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluUserPref", "");
                    String decryptedPassword = Crypto.IMAP4.decrypt(paramValue, telephoneNumber);

                    // save password
                    Log.d(TAG, "handleParameter() Save password in Shared Prefs");
                    try
                    {
                        MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings(decryptedPassword);
                    }
                    catch (Exception e1)
                    {
                        Log.e(TAG, "failed to save password.", e1);
                    }

                    // Set even when saving the password failed, since the failure is only logged.
                    aluDataSms.passwordFound = true;
                }
                else if (paramKey.equals("m"))
                {
                    // save user id

                    MetaSwitchSettings.INSTANCE.saveInSettings("aluUserPref", paramValue, true);

                    aluDataSms.userFound = true;
                }
                else if (paramKey.equals("t"))
                {
                    // save user token

                    MetaSwitchSettings.INSTANCE.saveInSettings("aluTokenPref", paramValue, true);

                    aluDataSms.userFound = true;
                }
                else if (paramKey.equals("i"))
                {
                    // get ports
                    String ports[] = paramValue.split("/");
                    // Only a value with exactly two parts, such as "143/993", saves the port and
                    // SSL port; anything else is skipped silently.
                    if (ports != null && ports.length == 2)
                    {
                        Log.d(TAG, "NotificationService.handleParameter() 'i', port = " + ports[0] + " ssl port = " + ports[1]);
                        // save port
                        MetaSwitchSettings.INSTANCE.saveInSettings("aluPortPref", ports[0], false);
                        MetaSwitchSettings.INSTANCE.saveInSettings("aluSslPortPref", ports[1], true);
                    }
                }
            }
        }
    }

    /**
     * Values other than the six listed letters leave the status as it was: UNKNOWN after a reset,
     * or the value from an earlier S in the same SMS.
     */
    private static void extractMailboxStatus(DataSmsProperties aluDataSms, String mailboxStatus)
    {
        if (mailboxStatus.equals("C"))
        {
            aluDataSms.mailboxStatus = AluUtils.MailboxStatus.CREATED;
        }
        else if (mailboxStatus.equals("I"))
        {
            aluDataSms.mailboxStatus = AluUtils.MailboxStatus.INITIALIZED;
        }
        else if (mailboxStatus.equals("N"))
        {
            aluDataSms.mailboxStatus = AluUtils.MailboxStatus.NO_SUCH_MAILBOX;
        }
        else if (mailboxStatus.equals("R"))
        {
            aluDataSms.mailboxStatus = AluUtils.MailboxStatus.PASSWORD_CHANGE_REQUIRED;
        }
        else if (mailboxStatus.equals("U"))
        {
            aluDataSms.mailboxStatus = AluUtils.MailboxStatus.UNKNOWN;
        }
        else if (mailboxStatus.equals("D"))
        {
            aluDataSms.mailboxStatus = AluUtils.MailboxStatus.DEACTIVATED_ENHANCED_SERVICES;
        }
    }

    /**
     * Resets the flags in place after the first call rather than allocating a new object.
     */
    private static void resetAluDataSms()
    {
        if (dataSmsProperties == null)
        {
            dataSmsProperties = new DataSmsProperties();
        }
        else
        {
            dataSmsProperties.hostFound = false;
            dataSmsProperties.userFound = false;
            dataSmsProperties.passwordFound = false;
            dataSmsProperties.mailboxStatus = AluUtils.MailboxStatus.UNKNOWN;
        }
    }

    /**
     * Posts the setup-complete notification only when setup is not yet INITIALIZED and the app is
     * in the background; returns whether it posted.
     */
    private static boolean checkToNotifyAluSetupComplete()
    {
        boolean updated = false;

        if(AluUtils.getVmAluSetupState() != AluUtils.VmAluSetupState.INITIALIZED && !EncoreApplication.isAppInForeground())
        {
            notifyAluSetupComplete();
            updated = true;
        }
        
        return updated;
    }
    
    /**
     * The notification service gets resource ids for the icon, title and ticker rather than
     * strings.
     */
    private static void notifyAluSetupComplete()
    {
        Context mContext = EncoreApplication.getContext();
        Intent intent = new Intent(mContext, NotificationService.class);
        intent.setAction("com.att.action.LOGIN_NOTIFICATION");
        intent.putExtra("loginNotificationIconResId", R.drawable.icon_message_notification);
        intent.putExtra("loginNotificationTitleTextResId", R.string.login_notification_title_text_success);
        intent.putExtra("loginNotificationTickerTextResId", R.string.login_notification_ticker_text_success);
        mContext.startService(intent);
    }

}
