/*
 * Tracks circuit-switched phone calls by listening for telephony call-state changes, deciding
 * whether each call is incoming or outgoing, and notifying registered observers. One lazily
 * created instance is used: init must supply a Context before startListening, which resets the
 * tracked state and registers with TelephonyManager, and stopListening unregisters it.
 * onCallStateChanged uses mIsIncomming and mPerviousState to pick the notification. RINGING marks
 * a call as incoming, OFFHOOK reports either an answered incoming call or an outgoing one, and
 * IDLE after an incoming call reports its end and clears it. The observer list is guarded by its
 * own lock.
 */
package com.att.infra.tel;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.att.infra.utils.LogWrapper;

import java.util.ArrayList;
import java.util.List;

public class TelCallStateDetector extends PhoneStateListener {

	private static final String TAG = LogWrapper.getTag(TelCallStateDetector.class);
	
	/**
	 * Static, so it is shared by the single instance. It is set only by init and used for the
	 * system service lookup and the call log query.
	 */
	private static Context mContext;

    /**
     * Set on RINGING and cleared on IDLE, so an OFFHOOK that arrives while it is set is read as
     * answering an incoming call rather than dialing out.
     */
    private boolean mIsIncomming;
    /**
     * Last state handled; startListening sets it to IDLE, and an IDLE that arrives while it is
     * already IDLE is ignored.
     */
    private int mPerviousState;
    private TelephonyManager mTelephonyManager;
    /**
     * Captured at RINGING and passed to observers at OFFHOOK in place of that event's argument;
     * cleared on IDLE.
     */
    private String mIncommingNumber;
    
    private final List<ITelCallStateObserver> mListeners = new ArrayList<ITelCallStateObserver>();

    /**
     * The holder's field is initialized only when LazyLoader is first touched here, so the
     * instance is created once, on first use, by class initialization.
     */
    public static TelCallStateDetector getInstance() {
        return LazyLoader.INSTANCE;
    }
    
    private TelCallStateDetector(){		
	}

    private interface LazyLoader{
        public static final TelCallStateDetector INSTANCE = new TelCallStateDetector();
    }

    /**
     * Must run before startListening or stopListening, which use mTelephonyManager; calling it
     * again replaces the shared context.
     */
    public void init(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    /**
     * True only after an incoming call is answered and before its IDLE: RINGING then OFFHOOK gives
     * true, while OFFHOOK alone gives false.
     */
    public boolean isCallAnswered() {
        return mIsIncomming && mPerviousState == TelephonyManager.CALL_STATE_OFFHOOK;
    }
    

    // Checks whether a CS call is ringing or off hook.
    public boolean isInCsCall() {
    	
        LogWrapper.d(TAG, "CS pervious state =  "+mPerviousState);

        return (mPerviousState == TelephonyManager.CALL_STATE_OFFHOOK || 
        		mPerviousState == TelephonyManager.CALL_STATE_RINGING);
	}

    /**
     * A listener equal to one already registered is ignored, so adding it twice does not double
     * its notifications.
     */
    public void addListener(ITelCallStateObserver listener) {
        synchronized (mListeners) {
            for(ITelCallStateObserver l: mListeners) {
                if (listener.equals(l)) return;
            }
            mListeners.add(listener);
        }
    }

    /**
     * Takes the number of the newest outgoing call log entry (sorted by date, descending). Any
     * exception while querying or reading falls back to "NO_NUMBER".
     */
    private String getOutgoingLastCallFromNativeCallLog() {
        String lastNumber = "NO_NUMBER";
		Cursor c = null;
		try {
			// Only outgoing entries, newest first, so the first row is the latest dialed call.
			c = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.TYPE + " = ?",
					new String[] {String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, CallLog.Calls.DATE + " DESC");
			int number = c.getColumnIndex(CallLog.Calls.NUMBER);

			// The result of moveToNext is not checked; with no rows, getString throws, and the
			// catch keeps NO_NUMBER.
			c.moveToNext();
			lastNumber = c.getString(number);
		} catch (Exception e) {
			LogWrapper.e(TAG, "Can't extract the last outgoing call number", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return lastNumber;
	}

  
    /**
     * Each notify method calls listeners synchronously inside onCallStateChanged while holding the
     * list lock, so addListener and removeListener wait until every listener returns.
     */
    private void notifyOnIncommingCallIdle() {
        synchronized (mListeners) {
			for (ITelCallStateObserver listener : mListeners) {
				LogWrapper.d(TAG, "Notify incomming call Answered");
				listener.onIncomingCsCallIdle();
			}
		}
    }

    private void notifyOnIncommingCallOffHook(String incommingNumber) {
        synchronized (mListeners) {
			for (ITelCallStateObserver listener : mListeners) {
				LogWrapper.d(TAG, "Notify incomming call Answered");
				listener.onIncomingCsCallOffHook(incommingNumber);
			}
		}
    }

    private void notifyOnIncommingCallRinging(String incommingNumber) {
        synchronized (mListeners) {
			for (ITelCallStateObserver listener : mListeners) {
				LogWrapper.d(TAG, "Notify incomming call Calling");
				listener.onIncomingCsCallRinging(incommingNumber);
			}
		}
    }
  
    private void notifyOutgoingCallOffHook(String outgoingNumber) {
        synchronized (mListeners) {
			for (ITelCallStateObserver listener : mListeners) {
				LogWrapper.d(TAG, "Notify incomming call Calling");
				listener.onOutgoingCsCallOffHook(outgoingNumber);
			}
		}
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        switch (state) {
        case TelephonyManager.CALL_STATE_IDLE: {
        	
        	LogWrapper.d(TAG, "in CALL_STATE_IDLE");
        	
			// A repeated IDLE, such as one that arrives right after startListening has set the
			// state to IDLE, changes nothing and notifies no one.
			if (mPerviousState == TelephonyManager.CALL_STATE_IDLE) {
				LogWrapper.d(TAG, "Received call state idle twice. nothing to do here.");
				break;
			}

			// means we had a ringing state and the incoming call ended
			if (mIsIncomming) {
			    LogWrapper.d(TAG, "Received call state idle while in incoming call . Notifying incoming call ended.");
				notifyOnIncommingCallIdle();
				// Clearing here makes the next OFFHOOK that has no RINGING before it count as
				// outgoing.
				mIsIncomming = false;
				mIncommingNumber = null;
			} else {
				// outgoing call  ..
				LogWrapper.d(TAG, "Received call state idle while in outgoing call . Nothing to dso here.");
			}
			mPerviousState = state;
			break;
		}
        case TelephonyManager.CALL_STATE_RINGING: {
        	// Kept for the OFFHOOK that follows if the call is answered.
        	mIncommingNumber = incomingNumber;
            LogWrapper.d(TAG, "Received incoming call. Notifying incoming call ringing with incoming number: " + mIncommingNumber);
            mIsIncomming = true;
            mPerviousState = state;
            notifyOnIncommingCallRinging(incomingNumber);
			mPerviousState = state;
			break;
        }
        case TelephonyManager.CALL_STATE_OFFHOOK:
            
            // Off hook with no ringing first is treated as outgoing. The call log has no entry for
            // this call until it ends, so its number is the one the off hook state brings, and the
            // newest outgoing call log entry's only when the state brings none.
            if (mIsIncomming) {
                LogWrapper.d(TAG, "Received incoming call offhook. Notifying incoming call offhook with incoming phone number: " + mIncommingNumber);
                notifyOnIncommingCallOffHook(mIncommingNumber);
			} else {
				//outgoing call .. 
				String outgoingNumber = TextUtils.isEmpty(incomingNumber) ? getOutgoingLastCallFromNativeCallLog() : incomingNumber;
				LogWrapper.d(TAG, "Received outgoing call offhook. Notifying outgoing call offhook with outgoing phone number: " + outgoingNumber);
				notifyOutgoingCallOffHook(outgoingNumber);
			}
			// Recorded for both directions, so isInCsCall reports true during either kind of call.
			mPerviousState = state;
			break;
        default:
            break;
        }
    }
    
    public void removeListener(ITelCallStateObserver listener) {
        synchronized (mListeners) {
			mListeners.remove(listener);
		}
    }
    
    /**
     * Resets the direction and state before registering, so tracking starts from IDLE whatever
     * call is in progress.
     */
    public void startListening() {
    	mIsIncomming = false;
    	mPerviousState = TelephonyManager.CALL_STATE_IDLE;

		mTelephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void stopListening() {
		mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}
}
