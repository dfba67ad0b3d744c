/*
 * Tracks whether a remote VVM service can be reached and, through it, whether ATTM should be
 * enabled, storing both states as enum names in MetaSwitchSettings. initVvmService binds to the
 * service, and the bind result or the later connection callbacks set VvmServiceState;
 * recalcIsVvmAttmEnabled then derives IsVvmAttmEnabled from that state. queryVvmDuringAluSetup
 * decrypts credentials fetched from the bound service and, when the mailbox matches the device
 * number, saves them for ALU login. If the service is not yet connected, it raises
 * isNeedToQueryVvm so that a failed bind or onServiceConnected reruns it. The static fields conn,
 * vvmService and isNeedToQueryVvm are shared between these methods and the connection callbacks.
 */
package com.att.uinbox.protocol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;
import com.att.mobile.android.vvm.control.ATTM.IRemoteATTMessagesService;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.syncmanager.EventsHelper;
import com.att.utils.Crypto;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VvmUtils {
    /**
     * Used as the bind target's package, in the installed-package scan, and as the prefix of the
     * first argument to Crypto.decrypt.
     */
    public static final String VVM_PACKAGE_NAME = "com.att.mobile.android.vvm";

    private static final String TAG = "VvmUtils";
    /**
     * Marks a query that arrived before the service connected. Whoever replays it clears the flag
     * first, and while it is true the CALL_TUI1 event is held back.
     */
    private static boolean isNeedToQueryVvm = false;
    private static final String VVM_SERVICE_STATE_KEY = "VvmServiceState";
    private static final String IS_VVM_ATTM_ENABLED_KEY = "IsVvmAttmEnabled";
    /**
     * Kept so releaseVvmService unbinds the same connection object that was bound.
     */
    private static ServiceConnection conn;
    /**
     * Null until onServiceConnected and reset to null on disconnect; set only by the connection
     * callbacks.
     */
    private static IRemoteATTMessagesService vvmService;


    /**
     * UNKNOWN before init or after release or disconnect; VVM_UNINSTALLED or VVM_OLD after a
     * refused bind; VVM_SERVICE_IS_NULL after an accepted bind awaiting its callback;
     * VVM_SERVICE_READY once connected.
     */
    public enum VvmServiceState {
        UNKNOWN,
        VVM_UNINSTALLED,
        VVM_OLD,
        VVM_SERVICE_IS_NULL,
        VVM_SERVICE_READY
    }

    /**
     * UNKNOWN whenever the service state does not allow a decision yet.
     */
    public enum IsVvmAttmEnabled {
        UNKNOWN,
        TRUE,
        FALSE
    }

    /**
     * Reads the stored name, defaulting to UNKNOWN when none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    public static VvmServiceState getVvmServiceState() {
        String vvmServiceStateStorageString = MetaSwitchSettings.INSTANCE.getStringFromSettings(VVM_SERVICE_STATE_KEY, VvmServiceState.UNKNOWN.name());
        return VvmServiceState.valueOf(vvmServiceStateStorageString);
    }

    /**
     * Resetting IsVvmAttmEnabled here keeps a stale TRUE or FALSE from outliving a disconnect. The
     * other states leave it as is until recalcIsVvmAttmEnabled runs.
     */
    private static void setVvmServiceState(VvmServiceState vvmServiceState) {
        MetaSwitchSettings.INSTANCE.saveInSettings(VVM_SERVICE_STATE_KEY, vvmServiceState.name(), true);

        if ((vvmServiceState == VvmServiceState.UNKNOWN) || (vvmServiceState == VvmServiceState.VVM_SERVICE_IS_NULL)) {
            Log.d(TAG, "setVvmServiceState(): state updated to unknown/null - update IsVvmAttmEnabled to UNKNOWN");
            setIsVvmAttmEnabled(IsVvmAttmEnabled.UNKNOWN);
        }
    }

    public static IsVvmAttmEnabled getIsVvmAttmEnabled() {
        String isVvmAttmEnabledStorageString = MetaSwitchSettings.INSTANCE.getStringFromSettings(IS_VVM_ATTM_ENABLED_KEY, IsVvmAttmEnabled.UNKNOWN.name());

        return IsVvmAttmEnabled.valueOf(isVvmAttmEnabledStorageString);
    }

    private static void setIsVvmAttmEnabled(IsVvmAttmEnabled isVvmAttmEnabled) {
        MetaSwitchSettings.INSTANCE.saveInSettings(IS_VVM_ATTM_ENABLED_KEY, isVvmAttmEnabled.name(), true);
    }

    /**
     * When the bind is refused, the outcome is settled here at once; when it is accepted,
     * onServiceConnected settles it later.
     */
    public static void initVvmService() {
        // try to bind to modified VVM service
        conn = new IRemoteATTMessagesServiceConnection();
        Intent i = new Intent();
        // An explicit component makes the bind target only this package's service.
        i.setComponent(new ComponentName(VVM_PACKAGE_NAME, "com.att.mobile.android.vvm.control.ATTM.RemoteATTMessagesService"));
        boolean isServiceBound = false;
        try {
            // A thrown exception is logged and leaves isServiceBound false, so it is handled like
            // a missing service.
            isServiceBound = EncoreApplication.getContext().bindService(i, conn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.d(TAG, "initVvmService(): " + e);
        }

        Log.d(TAG, "bindService isServiceBound=" + isServiceBound);
        if (!isServiceBound) {
            // check if VVM is installed but old version (without modified service)
            Log.d(TAG, "initVvmService(): service does not exist, need to recalcIsVvmAttmEnabled");

            // A refused bind with the package present means an installed build that lacks the
            // service.
            if (isVvmInstalled()) {
                Log.d(TAG, "initVvmService(): Old version of VVM is installed (service os not declared)");
                setVvmServiceState(VvmServiceState.VVM_OLD);
            } else {
                Log.d(TAG, "initVvmService(): VVM is not installed, can continue running ATTM");
                setVvmServiceState(VvmServiceState.VVM_UNINSTALLED);
            }

            // No connection callback will follow a refused bind, so the flag is derived here.
            recalcIsVvmAttmEnabled();

            // A query parked earlier is replayed now; with the state VVM_OLD or VVM_UNINSTALLED,
            // the replay takes the default branch and fires CALL_TUI1.
            if (isNeedToQueryVvm) {
                isNeedToQueryVvm = false;
                queryVvmDuringAluSetup();
            }
        } else {
            Log.d(TAG, "initVvmService(): VVM is installed, waiting for connection to be established");
            setVvmServiceState(VvmServiceState.VVM_SERVICE_IS_NULL);
        }
    }

    public static void releaseVvmService() {
        // Expects the connection registered by initVvmService. Setting UNKNOWN afterwards also
        // resets IsVvmAttmEnabled, and the next query rebinds.
        EncoreApplication.getContext().unbindService(conn);
        conn = null;
        setVvmServiceState(VvmServiceState.UNKNOWN);
    }

    // recalcs IsVvmAttmEnabled based on the vvmServiceState
    private static void recalcIsVvmAttmEnabled() {
        Log.d(TAG, "Start recalcIsVvmAttmEnabled");

        IsVvmAttmEnabled isVvmAttmEnabled = IsVvmAttmEnabled.UNKNOWN;
        boolean isLegacyVVMUibCompatibleResult;

        switch (getVvmServiceState()) {
            case VVM_SERVICE_READY:
                try {
                    isLegacyVVMUibCompatibleResult = vvmService.isLegacyVVMUibCompatible();
                    Log.d(TAG, "recalcIsVvmAttmEnabled(): vvmService.isLegacyVVMUibCompatible returned " + isLegacyVVMUibCompatibleResult);
                    if (isLegacyVVMUibCompatibleResult) {
                        isVvmAttmEnabled = IsVvmAttmEnabled.TRUE;
                    } else {
                        isVvmAttmEnabled = IsVvmAttmEnabled.FALSE;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "recalcIsVvmAttmEnabled(): call vvmService.isLegacyVVMUibCompatible() failed", e);
                }
                break;
            case VVM_OLD:
                isVvmAttmEnabled = IsVvmAttmEnabled.FALSE;
                break;
            case VVM_UNINSTALLED:
                isVvmAttmEnabled = IsVvmAttmEnabled.TRUE;
                break;
            default:
                isVvmAttmEnabled = IsVvmAttmEnabled.UNKNOWN;
                break;
        }
        setIsVvmAttmEnabled(isVvmAttmEnabled);
    }

	/*
                 * isVvmInstalled - check if the VVM package is installed
	 */

    static public Boolean isVvmInstalled() {
        // Scans every installed package and compares names case-insensitively. The boxed Boolean
        // result is unboxed where it is used in a condition.
        final List<PackageInfo> pkgInfoList = EncoreApplication.getContext().getPackageManager().getInstalledPackages(PackageManager.GET_GIDS);

        for (PackageInfo pkgInfo : pkgInfoList) {
            if (pkgInfo.packageName.equalsIgnoreCase(VVM_PACKAGE_NAME)) {
                Log.i(TAG, "isVvmInstalled: VVM installed");
                return true;
            }
        }

        Log.i(TAG, "isVvmInstalled: VVM is NOT installed");
        return false;
    }

    /**
     * Counts VVM as in use when the decrypted JSON has a Password key. Any failure returns false,
     * including a null vvmService, a decrypt error or bad JSON.
     */
    public static boolean isVvmInUse() {
        String getVVMConnectivityCredentialsResponse;

        try {
            String password;

            getVVMConnectivityCredentialsResponse = vvmService.getVVMConnectivityCredentials();
            String jsonString;
            // Above JELLY_BEAN the third decrypt argument is "Crypto", otherwise null; this choice
            // must stay identical to the one in queryVvmDuringAluSetup.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                jsonString = Crypto.decrypt(VVM_PACKAGE_NAME + ".ldSignature", getVVMConnectivityCredentialsResponse, "Crypto");
            } else {
                jsonString = Crypto.decrypt(VVM_PACKAGE_NAME + ".ldSignature", getVVMConnectivityCredentialsResponse, null);
            }

            JSONObject json = new JSONObject(jsonString);

            password = extractValue(json, "Password");
            return (password != null) ? true : false;
        } catch (Exception e) {
            Log.e(TAG, "queryVvmDuringAluSetup(): failed", e);
        }
        return false;

    }

    // start VVM query
    public static void queryVvmDuringAluSetup() {
        Log.d(TAG, "Start queryVvmDuringAluSetup() VvmServiceState : " +  getVvmServiceState());
        String getVVMConnectivityCredentialsResponse;

        // Only VVM_SERVICE_READY can yield credentials; the other branches either start or await
        // the bind, or give up.
        switch (getVvmServiceState()) {
            case VVM_SERVICE_READY:

                try {
                    String port;
                    String sslPort;
                    String mailbox;
                    String password;
                    String host;
                    String token;

                    getVVMConnectivityCredentialsResponse = vvmService.getVVMConnectivityCredentials();
                    String jsonString;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        jsonString = Crypto.decrypt(VVM_PACKAGE_NAME + ".ldSignature", getVVMConnectivityCredentialsResponse, "Crypto");
                    } else {
                        jsonString = Crypto.decrypt(VVM_PACKAGE_NAME + ".ldSignature", getVVMConnectivityCredentialsResponse, null);
                    }

                    // Masks everything from the last "Password" on. For
                    // {"Host":"h","Password":"p"} the log shows {"Host":"h","Password... and the
                    // check only masks when the text is found past position 0.
                    String toPrint = jsonString;
                    String passwordText = "Password";

                    if (jsonString != null && jsonString.indexOf(passwordText) > 0) {

                        String nonPasswordPart = jsonString.substring(0, jsonString.lastIndexOf(passwordText));

                        toPrint = nonPasswordPart + passwordText + "...";
                    }

                    Log.d(TAG, "queryVvmDuringAluSetup(): vvmService.getVVMConnectivityCredentials returned " + (toPrint));

                    JSONObject json = new JSONObject(jsonString);

                    mailbox = extractValue(json, "MailBox");
                    String currentMSISDN = PlatformUtils.getMyPhoneNumber();
                    Log.d(TAG, "queryVvmDuringAluSetup(): going to match current MSISDN " + currentMSISDN + " and VVM mailbox number " + mailbox);

                    // Credentials are used only when both values are non-empty and the device
                    // number equals the mailbox string exactly; otherwise the method falls to the
                    // CALL_TUI1 event.
                    if (!TextUtils.isEmpty(mailbox) && !TextUtils.isEmpty(currentMSISDN) && currentMSISDN.equals(mailbox)) {
                        password = extractValue(json, "Password");
                        host = extractValue(json, "Host");
                        token = extractValue(json, "Token");
                        port = extractValue(json, "Port");
                        sslPort = extractValue(json, "SSLPort");

                        // Host is mandatory; leaving the switch here saves nothing further and
                        // reaches the event check below.
                        if (!TextUtils.isEmpty(host)) {
                            MetaSwitchSettings.INSTANCE.saveInSettings("aluHostPref", host, true);
                        } else {
                            Log.d(TAG, "queryVvmDuringAluSetup(): host is missing");
                            break;
                        }

                        // Optional fields are saved only when non-empty, so values stored earlier
                        // survive a response that lacks them.
                        if (!TextUtils.isEmpty(port)) {
                            MetaSwitchSettings.INSTANCE.saveInSettings("aluPortPref", port, true);
                        }

                        if (!TextUtils.isEmpty(sslPort)) {
                            MetaSwitchSettings.INSTANCE.saveInSettings("aluSslPortPref", sslPort, true);
                        }

                        if (!TextUtils.isEmpty(mailbox)) {
                            MetaSwitchSettings.INSTANCE.saveInSettings("aluUserPref", mailbox, true);
                        }

                        if (!TextUtils.isEmpty(password)) {
                            // The password goes through its own save method instead of the generic
                            // key store.
                            MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings(password);
                        }

                        if (!TextUtils.isEmpty(token)) {
                            MetaSwitchSettings.INSTANCE.saveInSettings("aluTokenPref", token, true);
                        }

                        Log.d(TAG, "queryVvmDuringAluSetup(): VVM setup information stored in settings");

                        Log.d(TAG, "queryVvmDuringAluSetup(): going to validate VVM setup information");
                        // Returning here skips CALL_TUI1, because login validation drives the next
                        // step.
                        AluUtils.validateLoginDuringAluSetup();
                        return;
                    } else {
                        Log.d(TAG, "queryVvmDuringAluSetup(): current MSISDN is unknown or not matching VVM mailbox number " + "currentMSISDN = " + currentMSISDN + " ,vvmMailboxNumber = " + mailbox);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "queryVvmDuringAluSetup(): call vvmService.getVVMConnectivityCredentials() failed", e);
                } catch (JSONException e) {
                    Log.e(TAG, "queryVvmDuringAluSetup(): failed to extract values from returned JSON", e);
                } catch (Exception e) {
                    Log.e(TAG, "queryVvmDuringAluSetup(): failed", e);
                }
                break;
            case UNKNOWN:
                // On a refused bind this stores VVM_OLD or VVM_UNINSTALLED while the flag is still
                // false, so it does not replay, and CALL_TUI1 fires below.
                initVvmService();
                // The flag is raised only when the bind was accepted and is still pending. The
                // query is rerun by onServiceConnected once the bind completes, and the CALL_TUI1
                // event below is held back meanwhile.
                isNeedToQueryVvm = (getVvmServiceState() == VvmServiceState.VVM_SERVICE_IS_NULL);
                break;
            case VVM_SERVICE_IS_NULL:
                Log.w(TAG, "queryVvmDuringAluSetup(): vvmService is not initialized");
                // onServiceConnected will replay this query once the pending bind completes.
                isNeedToQueryVvm = true;
                break;
            default:
                // Reached for VVM_OLD and VVM_UNINSTALLED; nothing is queried and the event fires.
                Log.d(TAG, "queryVvmDuringAluSetup(): VVM is not installed or old");
                break;
        }
		/* VVM settings are not ready, ALU login can't be started  */
        if (!isNeedToQueryVvm) {
            // Reached after a missing host, a number mismatch, any caught exception, an old or
            // absent VVM, or a refused bind.
            EventsHelper.fireAluSetupUpdateIntent(AluUtils.VmAluSetupState.CALL_TUI1);
        }
    }

    /**
     * Returns null for an absent key, so callers' isEmpty checks treat absent and empty alike.
     */
    private static String extractValue(JSONObject json, String attrName) throws JSONException {
        String attrValue;
        if (json.has(attrName)) {
            attrValue = json.getString(attrName);
        } else {
            attrValue = null;
        }
        return attrValue;
    }

    /*
     * get attached file data as byte array from the saved-messages content provider.
     */
    public static byte[] getAttachment(String fileFqdnName) throws IllegalStateException, IOException {
        Log.d(TAG, "Start getAttachment");
        FileInputStream fin = null;
        byte[] attachmentStream = null;

        // The name is appended to the provider path unencoded.
        Uri contentProviderFilePath = Uri.parse("content://com.att.vvm.savedmessages/filename/" + fileFqdnName);

        try {
            ParcelFileDescriptor parcelFileDescriptor = EncoreApplication.getContext().getContentResolver()
                    .openFileDescriptor(contentProviderFilePath, null);
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            // Closing this stream in finally also closes the ParcelFileDescriptor.
            fin = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
            // The buffer is sized to the whole file; a negative size from getStatSize makes the
            // allocation throw, which the generic catch logs before returning null.
            int fileSize = (int) parcelFileDescriptor.getStatSize();
            attachmentStream = new byte[fileSize];
            fin.read(attachmentStream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "VvmUtils.getAttachment - file not found ." , e);
        } catch (IOException e) {
            Log.e(TAG, "VvmUtils.getAttachment Exception while reading the file " , e);
        } catch (Exception e) {
            Log.e(TAG, "VvmUtils.getAttachment from content provider failed " , e);
        } finally {
            try {
                if(fin != null){
                fin.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Catched Exception", e);
            }
        }

        // Every failure is caught above and yields null, so callers must check for null instead of
        // relying on the declared exceptions.
        return attachmentStream;
    }

    /**
     * Its callbacks are the only places that set or clear vvmService, and they move the state to
     * READY or back to UNKNOWN.
     */
    static class IRemoteATTMessagesServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface wraps the binder in the generated proxy for remote calls.
            vvmService = IRemoteATTMessagesService.Stub.asInterface(service);
            Log.d(TAG, "IRemoteATTMessagesService onServiceConnected");
            // READY must be stored before recalcIsVvmAttmEnabled, because that method reads the
            // stored state to decide.
            setVvmServiceState(VvmServiceState.VVM_SERVICE_READY);

            recalcIsVvmAttmEnabled();

            // The flag is cleared before the replay, so the replayed query cannot park itself
            // again through a stale flag.
            if (isNeedToQueryVvm) {
                isNeedToQueryVvm = false;
                queryVvmDuringAluSetup();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Setting UNKNOWN also resets IsVvmAttmEnabled, and the next queryVvmDuringAluSetup
            // will rebind through initVvmService.
            vvmService = null;
            Log.d(TAG, "IRemoteATTMessagesService onServiceDisconnected");
            setVvmServiceState(VvmServiceState.UNKNOWN);
        }
    }

}
