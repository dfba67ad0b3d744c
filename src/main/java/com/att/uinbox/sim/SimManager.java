/*
 * Detects a SIM change by keeping a SHA-1 hex hash of the subscriber ID in private shared
 * preferences and comparing it with the hash of the current ID. One lazily created instance
 * registers a service-state listener with the TelephonyManager; each service-state change reruns
 * validateSim and, when the result differs from the previous one, passes it to notifyListeners
 * from the ListenerHolder base. A detected swap stores the new hash, clears app settings and the
 * database, and kills the process. isSimValid compares without saving or clearing anything, and
 * waitReadySim waits a bounded time for a ready SIM.
 */
package com.att.uinbox.sim;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.collections.ListenerHolder;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.model.UInboxManager;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This singleton class is used to manage and validate the phone SIM
 *
 */
public class SimManager extends ListenerHolder <SimManager.ISimStateListener, SimValidationResult>
{
    private static final String TAG = "SimManager";
    /**
     * Milliseconds per polling step in waitReadySim; at most six steps bound the wait at about 3
     * seconds.
     */
    private final static int SECOND_HALF_WAIT_TIME = 500;
    private static final String ENCRYPTION_ALGORITHM = "SHA-1";  //The algorithm use to encrypte the SIM ID
    private static final String PREFERENCES_FILENAME = "SimManagerPreferences";
    private static final String KEY_SIM_ID = "sim_id";
    private static SimManager sInstance = null;
    private Context mContext;
    private TelephonyManager mTelephonyManager;
    private SimPhoneStateListener mPhoneStateListener;
    private SharedPreferences preferences;

    /**
     * From here on every service-state change reaches validateSim through the registered listener.
     */
    private SimManager (Context context)
    {
        mContext = context;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        preferences = mContext.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        mPhoneStateListener = new SimPhoneStateListener(this);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static final SimManager getInstance(Context context)
    {
        if ( sInstance == null )
        {
            sInstance = new SimManager(context);
        }
        return sInstance;
    }

    /**
     * Bridges the holder's generic notification to the listener interface by handing the result to
     * onSimStateChanged.
     */
    @Override
    protected void notifyListener(ISimStateListener listener, SimValidationResult validationResult)
    {
        listener.onSimStateChanged(validationResult);
    }

    public interface ISimStateListener
    {
        void onSimStateChanged(SimValidationResult validationResult);
    }

    /**
     * Validates the SIM by checking the SIM state and comparing it to a locally stored SIM ID.
     * @return The result of the validation.
     */
    public SimValidationResult validateSim()
    {
        SimValidationResult simValidationResult;
        int simState = getSimState();
        Log.i(TAG, "validateSim() simState = " + simState);

        // Order matters: an absent SIM gives 0 even in airplane mode, airplane mode gives 4 before
        // permission is checked, missing READ_PHONE_STATE gives 5 before the subscriber ID is
        // read, and a present but not ready SIM gives 1; only a ready SIM reaches the hash
        // comparison.
        if (simState == TelephonyManager.SIM_STATE_ABSENT)
            simValidationResult = new SimValidationResult(0);
        else if (NetworkConnectivityManager.isAirplaneModeOn())
            simValidationResult = new SimValidationResult(4);
        else if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            simValidationResult = new SimValidationResult(5);
        else if (simState != TelephonyManager.SIM_STATE_READY && !NetworkConnectivityManager.isAirplaneModeOn())
            simValidationResult = new SimValidationResult(1);
        else {
            // do SIM matching only when SIM state is ready
            String savedEncryptedSimId = getSavedEncryptedSimId();
            // At the first time the app is started, save the encrypted SIM ID, so that it could be compard later.
            if (savedEncryptedSimId  == null) {
                // If the current ID is null the save fails quietly, so the next call lands in this
                // branch again and returns 3 again.
                saveEncryptedSimId();
                simValidationResult = new SimValidationResult(3);
            } else {
                String uniqueSimId = getUniqueSimId();
                // A null ID outside airplane mode makes encrypt throw, which the catch below turns
                // into 1.
                if (uniqueSimId == null && NetworkConnectivityManager.isAirplaneModeOn())
                    simValidationResult = new SimValidationResult(4);
                else try
                {
                    if (!savedEncryptedSimId.equals(encrypt(uniqueSimId)))
                    {
                        // If the saved encrypted sim ID does not compare to the unique Sim ID, then call onSimSwapDetected()
                        onSimSwapDetected();
                        // onSimSwapDetected ends by killing the process, so this result reaches
                        // callers only when one of its clearing steps throws.
                        simValidationResult = new SimValidationResult(2);
                    }
                    else
                    {
                        // A matching hash gives 4, the same value as the airplane-mode branches.
                        simValidationResult = new SimValidationResult(4);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    Log.e("encrypt sim failed ");
                    simValidationResult = new SimValidationResult(1);
                }
            }
        }

        return simValidationResult;
    }

    /**
     * An empty or missing stored hash counts as valid, while a null current ID makes encrypt throw
     * and yields false.
     */
    public boolean isSimValid(){
        String uniqueSimId = getUniqueSimId();
        String savedEncryptedSimId = getSavedEncryptedSimId();
        if (TextUtils.isEmpty(savedEncryptedSimId))
            return true;
        boolean simValid = false;
        try
        {
            simValid = savedEncryptedSimId.equals(encrypt(uniqueSimId));

        }
        catch (IllegalArgumentException iae)
        {
            Log.e("encrypt sim failed ", iae);
        }
        Log.v("isSimValid " + simValid);
        return simValid;
    }


    /**
     * Retrieves the saved encrypted SIM ID.
     * @return The saved encrypted SIM ID.
     */
    private String getSavedEncryptedSimId()
    {
        // Stays null when nothing was stored or the read throws, which validateSim treats as a
        // first run.
        String savedSimId = null;

        try
        {
            savedSimId = preferences.getString(KEY_SIM_ID, null);
            Log.i(TAG, "Loaded encrypted Sim ID: " + savedSimId);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex);
        }

        return savedSimId;
    }

    /**
     * Saves the SIM ID.
     */
    private void saveEncryptedSimId()
    {
        try
        {
            // encrypt throws on a null subscriber ID; the catch below then logs it and leaves any
            // stored hash unchanged.
            String encryptedSimId = encrypt(getUniqueSimId());
            Log.i(TAG, "Saving encrypted Sim ID: " + encryptedSimId);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_SIM_ID, encryptedSimId);
            // commit writes synchronously, so the hash is stored before onSimSwapDetected goes on
            // to kill the process.
            editor.commit();
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex);
        }
    }

    
    /**
     * Encrypts a given string using the SHA-1 algorithm.
     * @param in The string to encrypt.
     * @return The encrypted string.
     */
    private String encrypt(String in)
    {
        if ( in == null )
            throw new IllegalArgumentException("Cannot encrypt a null string");

        try
        {
            MessageDigest algorithm = MessageDigest.getInstance(ENCRYPTION_ALGORITHM);
            // Uses the platform default charset; the stored and the compared hash both come from
            // this same method.
            algorithm.update(in.getBytes());
            byte[] encryptedOutput = algorithm.digest();
            // BigInteger reads the 20 digest bytes as a signed number, so a digest whose first
            // byte is 0x9a gives text starting with '-', and leading zero bytes are dropped; the
            // text is only compared with output of this same method.
            return new BigInteger(encryptedOutput).toString(16);
        }
        catch (NoSuchAlgorithmException ex)
        {
            // Every Java platform must provide SHA-1, so this turns an unexpected checked
            // exception into an Error.
            throw new Error("Failed to create encryption algorithm");
        }
    }

    /**
     * Retrieves the unique SIM ID.
     * @return A unique identifier for the SIM, or null if no SIM was detected.
     */
    public String getUniqueSimId()
    {
        return getSubscriberId();
    }

    /**
     * Retrieves the current SIM state
     * @return The current SIM state, as an int.
     * 		   {@TelephonyManager.SIM_STATE_ABSENT}
     * 		   {@TelephonyManager.SIM_STATE_READY}
     * 		   {@TelephonyManager.SIM_STATE_UNKNOWN}
     */
    public int getSimState()
    {
        return mTelephonyManager.getSimState();
    }

    /**
     * Returns the subscriber ID.
     * @return The subscriber ID, or null if none is available.
     */
    public String getSubscriberId()
    {
        // Empty and null IDs both come back as null, so callers test only for null.
        String subscriberId = mTelephonyManager.getSubscriberId();
        if (TextUtils.isEmpty(subscriberId)) {
            return null;
        } else {
            return subscriberId;
        }
    }

    /**
     * Notifies only when the result differs from the last one, as judged by
     * SimValidationResult.equals; because the stored result starts null, the first result is
     * always sent.
     */
    private static class SimPhoneStateListener extends PhoneStateListener
    {
        private SimManager mSimManager;
        private SimValidationResult mLastValidationResult = null;

        public SimPhoneStateListener(SimManager simManager)
        {
            mSimManager = simManager;
        }

        /* (non-Javadoc)
         * @see android.telephony.PhoneStateListener#onServiceStateChanged(android.telephony.ServiceState)
         */
        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {
            Log.i(TAG, "onServiceStateChanged");
            SimValidationResult validationResult = mSimManager.validateSim();
            Log.i(TAG, "SimValidationResult = " + validationResult);
            if (mLastValidationResult == null || !mLastValidationResult.equals(validationResult))
            {
                mLastValidationResult = validationResult;
                mSimManager.notifyListeners(validationResult);
            }
        }
    }

    /**
     * Polls until the SIM is ready with a non-empty ID or six 500 ms sleeps have passed, blocking
     * the caller for up to about 3 seconds; an interrupt only cuts one sleep short, and the
     * returned state can still be not ready.
     */
    public int waitReadySim()
    {
        int simState = getSimState();
        String USID = getUniqueSimId();
        Log.i("AirplaneModeReceiver", "waitReadySim " + simState + " " + USID);
        int readyWait = 0;
        while ((simState != TelephonyManager.SIM_STATE_READY || TextUtils.isEmpty(USID)) && readyWait++ < 6) {
            try {
                Log.i("AirplaneModeReceiver", "wait sim ready state ...");
                Thread.sleep(SECOND_HALF_WAIT_TIME);
            } catch (InterruptedException e) {
            }
            simState = getSimState();
            USID = getUniqueSimId();
            Log.i("AirplaneModeReceiver", "   ...   waitReadySim " + simState + " " + USID);
        }
        Log.i("AirplaneModeReceiver", "return simState " + simState);

        return simState;
    }

    /**
     * Called when a SIM swap was detected.
     */
    public void onSimSwapDetected()
    {
        Log.w(TAG, "SIM swap detected. Resetting dastabase");
        // Stores the new SIM's hash first so that after the restart the current ID matches and no
        // second swap is reported.
        saveEncryptedSimId();
        try {
            MetaSwitchSettings.INSTANCE.clearSettings();
            MetaSwitchSettings.INSTANCE.saveInSettings("wasSimSwap", true, false);
            UInboxManager.INSTANCE.clearDB();
            MetaSwitchSettings.INSTANCE.saveInSettings("isIconCreated", true,false);
            // forceCommit runs before killProcess because nothing in this process runs after the
            // kill; if any step throws UInboxException the kill is skipped, the error is logged
            // and validateSim returns 2.
            MetaSwitchSettings.INSTANCE.forceCommit();
            Process.killProcess(Process.myPid());
        } catch (UInboxException e) {
            Log.e(TAG, e);
        }

    }
}
