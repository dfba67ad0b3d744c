/*
 * Persists the voicemail setup state, mailbox status and several flags as named entries in
 * MetaSwitchSettings, and derives from them whether setup is done, allowed or enabled. Getters
 * read with defaults, UNKNOWN for the enums and false for most flags, while setters write through
 * saveInSettings. Some changes queue IMAP work: reaching INITIALIZED after a late setup enqueues a
 * header and body fetch, and deletion marks local rows then enqueues a delete. Login validation
 * reports its outcome as setup update intents, and a client id built from device model, OS release
 * and app version is cached.
 */
package com.att.uinbox.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.att.encore.ApplicationSettings;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.syncmanager.EventsHelper;
import com.google.android.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Utility methods for the ALU VM setup state, mailbox status and message deletion.
 */
public class AluUtils {

    private static final String TAG = "AluUtils";

    /**
     * Built once by getAluVmClientId under the class lock and kept for the life of the process.
     */
    private static String aluVmClientId = null;

    private static final String IS_LATE_VM_ALU_SETUP_KEY = "IsLateVmAluSetup";
    private static final String IS_ALU_SYNC_REQUIRED_AFTER_LOGIN = "IsAluSyncRequiredAfterLogin";
    private static final String VM_ALU_SETUP_STATE_KEY = "VmAluSetupState";
    private static final String MAILBOX_STATUS_KEY = "MailboxStatus";
    private static final String PASSWORD_WAS_CHANEGED_IN_TUI = "PASSWORD_WAS_CHANEGED_IN_TUI";


    /**
     * The state is stored as its enum name and defaults to UNKNOWN; valueOf throws
     * IllegalArgumentException if the stored string matches no constant, so renaming a constant
     * breaks reading older values.
     */
    public static VmAluSetupState getVmAluSetupState() {
        String stateName = MetaSwitchSettings.INSTANCE.getStringFromSettings(VM_ALU_SETUP_STATE_KEY, VmAluSetupState.UNKNOWN.name());
        return VmAluSetupState.valueOf(stateName);
    }

    public static void setVmAluSetupState(VmAluSetupState vmAluSetupState) {
        MetaSwitchSettings.INSTANCE.saveInSettings(VM_ALU_SETUP_STATE_KEY, vmAluSetupState.name(), true);
        // The state is saved before isVoiceMailEnabled reads it, so the DISABLED check sees
        // INITIALIZED and only a login freeze blocks the fetch. The late flag is cleared either
        // way, so the fetch runs at most once per late setup.
        if (vmAluSetupState == VmAluSetupState.INITIALIZED  && getIsLateVmAluSetup()) {
            Log.d(TAG, "setVmAluSetupState(): ALU setup state was set to INITIALIZED after UNKNOWN COS, do ALU sync");
            if (isVoiceMailEnabled()) {
                ImapOperationsQueue.getInstance().enqueueFetchHeadersAndBodiesOperation();
            }
            setIsLateVmAluSetup(false);
        }
    }

    public static boolean getIsAluSyncRequiredAfterLogin()  {
        return MetaSwitchSettings.INSTANCE.getBooleanFromSettings(IS_ALU_SYNC_REQUIRED_AFTER_LOGIN, false);
    }

    public static void setIsAluSyncRequiredAfterLogin(boolean value)  {
        MetaSwitchSettings.INSTANCE.saveInSettings(IS_ALU_SYNC_REQUIRED_AFTER_LOGIN, value, true);
    }

    public static boolean getIsLateVmAluSetup() {
        return MetaSwitchSettings.INSTANCE.getBooleanFromSettings(IS_LATE_VM_ALU_SETUP_KEY, false);
    }

    public static void setIsLateVmAluSetup(boolean isLateVmAluSetup) {
        MetaSwitchSettings.INSTANCE.saveInSettings(IS_LATE_VM_ALU_SETUP_KEY, isLateVmAluSetup, true);
    }
    
    public static boolean getIsPasswordChangedInTUI() {
        return MetaSwitchSettings.INSTANCE.getBooleanFromSettings(PASSWORD_WAS_CHANEGED_IN_TUI, false);
    }

    public static void setIsPasswordChangedInTUI(boolean passwordWasChangedInTUI) {
        MetaSwitchSettings.INSTANCE.saveInSettings(PASSWORD_WAS_CHANEGED_IN_TUI, passwordWasChangedInTUI, true);
    }

    /**
     * Same storage rule as the setup state: enum name, default UNKNOWN, and valueOf fails on a
     * name that no longer exists.
     */
    public static MailboxStatus getMailboxStatus() {
        String mailboxStatus = MetaSwitchSettings.INSTANCE.getStringFromSettings(MAILBOX_STATUS_KEY, MailboxStatus.UNKNOWN.name());
        return MailboxStatus.valueOf(mailboxStatus);
    }

    public static void setMailboxStatus(MailboxStatus mailboxStatus) {
        MetaSwitchSettings.INSTANCE.saveInSettings(MAILBOX_STATUS_KEY, mailboxStatus.name(), true);
    }

    public static void deleteFromALU(long messageId) {
        Log.d(TAG, "deleteFromALU: going to delete messageId: " + messageId);
        // Wraps the single id in a set so both overloads share one path.
        deleteFromALU(Sets.newHashSet(messageId));
    }

    public static void deleteFromALU(Set<Long> messageIds) {
        Log.d(TAG, "deleteFromALU: going to delete messageIds: " + messageIds);
        // Nothing is marked or queued unless ApplicationSettings.isAluVoicemailCos() holds and
        // voicemail is enabled, meaning the state is not DISABLED and the login is not frozen.
        if (ApplicationSettings.isAluVoicemailCos() && isVoiceMailEnabled()) {
            Map<Long, Long> uidsIdsMap = MBox.getInstance().getALUMessagesDB().getMessageUIDSbyIDs(messageIds);
            // Only the keys of the returned map are marked, and marking happens before the
            // isToDeleteFromALU check, so rows are marked even when no server delete is queued.
            MBox.getInstance().getALUMessagesDB().markMessagesAsDeleted(uidsIdsMap.keySet());
            if (isToDeleteFromALU()) {
                ImapOperationsQueue.getInstance().enqueueDeleteOperation();
            } else {
                Log.d(TAG, "deleting messages from ALU is currently disabled.");
            }
        }
    }

    public static void validateLoginDuringAluSetup() {
        Log.d(TAG, "Start validateLoginDuringAluSetup()");
        String password = MetaSwitchSettings.INSTANCE.getImapPasswordFromSettings();
        // A null or empty stored password skips the IMAP request and goes straight to the failure
        // path.
        if (TextUtils.isEmpty(password)) {
            Log.d(TAG, "validateLoginDuringAluSetup(): missing password - go to OnFailure()");
            validateLoginDuringAluSetupOnFailure();
        } else {
            Log.d(TAG, "validateLoginDuringAluSetup(): enqueueValidatePasswordOperation");
            // The validation is only queued here; this method returns before its outcome is known.
            ImapOperationsQueue.getInstance().enqueueValidatePasswordOperation(password, true);
        }
    }

    public static void validateLoginDuringAluSetupOnSuccess() {
        Log.d(TAG, "Start validateLoginDuringAluSetupOnSuccess()");
        // The mailbox status is saved before the intent fires, so a listener that reads
        // getMailboxStatus already sees INITIALIZED.
        setMailboxStatus(MailboxStatus.INITIALIZED);
        Log.d(TAG, "validateLoginDuringAluSetupOnSuccess(): valid login - going to Congratulations/ConversationList Screen");
        EventsHelper.fireAluSetupUpdateIntent(VmAluSetupState.INITIALIZED);
    }

    public static void validateLoginDuringAluSetupOnFailure() {
        Log.d(TAG, "validateLoginDuringAluSetupOnFailure(): invalid login - need to get password from the user");
        // Reports CALL_TUI1 through the intent but changes no stored state.
        EventsHelper.fireAluSetupUpdateIntent(VmAluSetupState.CALL_TUI1);
    }

    public static boolean isVoiceMailSetupDone() {
        Log.d(TAG, "ApplicationSettings.isAluVoicemailCos()" + ApplicationSettings.isAluVoicemailCos());
        Log.d(TAG, "AluUtils.getIsLateVmAluSetup()" + AluUtils.getIsLateVmAluSetup());
        Log.d(TAG, "AluUtils.getMailboxStatus()" + AluUtils.getMailboxStatus());
        Log.d(TAG, "AluUtils.getIsPasswordChangedInTUI()" + AluUtils.getIsPasswordChangedInTUI());
        // The OR stops at the first true term: with no ALU voicemail COS the result is true
        // without reading the rest. Example: COS on, late flag false, mailbox UNKNOWN, TUI flag
        // false and state QUERY_VVM gives false.
        boolean isVMSetupDone = !ApplicationSettings.isAluVoicemailCos()  ||
                        AluUtils.getIsLateVmAluSetup() ||
                        (getMailboxStatus() == MailboxStatus.PASSWORD_CHANGE_REQUIRED) ||
                        (getIsPasswordChangedInTUI()) ||
                        (getVmAluSetupState() == VmAluSetupState.INITIALIZED);
        Log.d(TAG, "isVoiceMailSetupDone() result = " + isVMSetupDone);
        return isVMSetupDone;
    }

    public static boolean isSetupVoiceMailAllowed() {
        // DISABLED always forbids setup, and otherwise setup is allowed only while
        // isVoiceMailSetupDone is false; isVoiceMailSetupDone itself does not test DISABLED.
        return (getVmAluSetupState() != VmAluSetupState.DISABLED) && (!isVoiceMailSetupDone());
    }

    public static boolean isVoiceMailEnabled() {
        return ((getVmAluSetupState() != VmAluSetupState.DISABLED) && (!LoginController.INSTANCE.isFreeze()));
    }

    /**
     * Locking the class makes concurrent first calls generate the id once; the context of later
     * calls is not used.
     */
    public synchronized static String getAluVmClientId(Context context)
    {
        if (aluVmClientId == null)
        {
            aluVmClientId = generateAluVmClientId(context);
        }
        return aluVmClientId;
    }

    private static String generateAluVmClientId(Context context)
    {
        // Example: model X, release 9 and version name 2.1 give ATTM:X/9:2.1; an empty model or
        // release drops that part together with its separator.
        StringBuilder clientIdBuilder = new StringBuilder("ATTM:");

        String phoneModel = Build.MODEL;
        if (phoneModel != null && phoneModel.length() > 0)
        {
            clientIdBuilder.append(phoneModel).append("/");
        }

        String androidVersion = Build.VERSION.RELEASE;
        if (androidVersion != null && androidVersion.length() > 0)
        {
            clientIdBuilder.append(androidVersion).append(":");
        }

        String applicationVersion = "";
        try
        {
            PackageInfo manager = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (manager != null)
            {
                applicationVersion = manager.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On this failure the version stays empty, so the id ends right after the release and
            // its colon.
            Log.e(TAG, "setIMAPVoiceClientId() An exception was thrown while getting package info.", e);
        }

        clientIdBuilder.append(applicationVersion);

        Log.d(TAG, "generateAluVmClientId() clientID = " + clientIdBuilder.toString());

        return clientIdBuilder.toString();
    }


    /**
     * States of the ALU VM setup process
     */
    public static enum VmAluSetupState {

        /**
         * Initial state.
         */
        UNKNOWN,
        WAIT_BINARY_SMS1,
        VALIDATE_BINARY_SMS,
        QUERY_VVM,
        CALL_TUI1,
        WAIT_BINARY_SMS2,
        CALL_TUI2,
        WAIT_BINARY_SMS3,
        SETUP_FAILED,
        ENTER_NEW_PASSWORD,
        ENTER_PASSWORD,
        /**
         * everything is configured correctly.
         */
        INITIALIZED,
        
        /**
         * Indicates that VVM is disabled for this account.
         */
        DISABLED
    }

    /**
     * Stored by name under MAILBOX_STATUS_KEY; this class reads only UNKNOWN as the default and
     * tests PASSWORD_CHANGE_REQUIRED and sets INITIALIZED.
     */
    public static enum MailboxStatus {
        CREATED, INITIALIZED, UNKNOWN, NO_SUCH_MAILBOX, PASSWORD_CHANGE_REQUIRED, DEACTIVATED_ENHANCED_SERVICES
    }
    
    public static enum PasswordChangeRequiredStatus {
        NONE, CHANGED_IN_TUI, TEMPORARY_PASSWORD, RESET_BY_ADMIN, PASSWORD_MISSING
    }
    
    /**
     * Written under a literal key that isToDeleteFromALU reads too, so both strings must stay
     * identical.
     */
    public static void setIsToDeleteMsgFromALU(boolean isToDelete) {
        MetaSwitchSettings.INSTANCE.saveInSettings("isToDeleteFromALU", isToDelete, true);

    }

    /**
     * Defaults to true, so server deletes are queued until this flag is explicitly turned off.
     */
    static boolean isToDeleteFromALU() {
        return MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isToDeleteFromALU", true);
    }


}
