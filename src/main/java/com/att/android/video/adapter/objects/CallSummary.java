package com.att.android.video.adapter.objects;

import com.att.infra.utils.LogWrapper;

import java.util.Calendar;
import java.util.Date;

/**
 * Class that holds data about a current call.
 *
 */
public class CallSummary {
	@SuppressWarnings("unused")
	private static final String TAG = "CallSummary";
	
	/**
	 * Treated as milliseconds, because setTimeCallStarted subtracts it from the current time in
	 * ms. It stays 0 until setCallDuration is called.
	 */
	private long mCallDuration = 0;
	private CallStateWhenTerminate mCallStateWhenTerminate;
	private CallDirection mDirection;
	/**
	 * Both reasons start at NO_ERROR and never become null, because their setters ignore null.
	 */
	private PreEstablishmentTerminationReason mPreEstablishmentTerminationReason = PreEstablishmentTerminationReason.NO_ERROR;
	private PostEstablishmentTerminationReason mPostEstablishmentTerminationReason = PostEstablishmentTerminationReason.NO_ERROR;
	private MSISDN mRemotePeerMSISDN;
	private Date mDateCallStarted;
	/**
	 * Stays 0, and mDateCallStarted stays null, until setTimeCallStarted runs.
	 */
	private long mTimeCallStarted;
	private SDKCallType mCallType;
	private CallStatus mCallStatus;
	
	public long getCallDuration() {
		return mCallDuration;
	}
	
	/**
	 * @return the callStateWhenTerminate
	 */
	public CallStateWhenTerminate getCallStateWhenTerminate() {
		return mCallStateWhenTerminate;
	}

	/**
	 * 
	 * @return CallStatus
	 */
	public CallStatus getCallStatus() {
		return mCallStatus;
	}
	
	/**
	 * Returns the call type of the current call (VIDEO/VOIP)
	 * @return call type
	 */
	public SDKCallType getCallType() {
		return mCallType;
	}

	/**
	 * Returns the Date when the call has started
	 * 
	 * @return Date 
	 */
	public Date getDateCallStarted() {
		return mDateCallStarted;
	}

	/**
	 * Returns the direction that the call was initiated in
	 * (Incoming/Outgoing)
	 * @return call direction
	 */
	public CallDirection getDirection() {
		return mDirection;
	}

	/**
	 * Returns the reason why the call has ended after it was established.
	 * @return
	 * The reason why the established call has ended.
	 */
	public PostEstablishmentTerminationReason getEstablishmentFailureReason() {
		// Returns the post-establishment reason, the one set by setOngoingCallTerminationReason,
		// not the pre-establishment failure reason.
		return mPostEstablishmentTerminationReason;
	}

	/**
	 * Returns the reason why the call has failed or ended immediately.
	 * @return
	 * The reason why the call has failed or ended immediately.
	 */
	public PreEstablishmentTerminationReason getFailureReason() {
		return mPreEstablishmentTerminationReason;
	}

	/**
	 * Returns the remote peer MSISDN that the call was made with (in case of
	 * outgoing call)/by(In case of incoming call) 
	 * @return MSISDN
	 */
	public MSISDN getRemotePeerMSISDN() {
		return mRemotePeerMSISDN;
	}

	/**
	 * Returns the time (in ms) when the call has started
	 * 
	 * @return time in ms
	 */
	public long getTimeCallStarted() {
		return mTimeCallStarted;
	}

	public void setCallDuration(long callDuration) {
		mCallDuration = callDuration;
	}

	/**
	 * @param callStateWhenTerminate the callStateWhenTerminate to set
	 */
	public void setCallStateWhenTerminate(CallStateWhenTerminate callStateWhenTerminate) {
		this.mCallStateWhenTerminate = callStateWhenTerminate;
	}

	public void setCallStatus(CallStatus callStatus) {
		this.mCallStatus = callStatus;
	}

	/**
	 * set the call type
	 * (UNKNOWN/VOIP/VIDEO)
	 * @param callType 
	 */
	public void setCallType(SDKCallType callType) {
		this.mCallType = callType;
	}

	/**
	 * sets the direction of the call (incoming/outgoing)
	 * @param direction call direction
	 */
	public void setDirection(CallDirection direction) {
		this.mDirection = direction;
	}

	public void setFailureReason(PreEstablishmentTerminationReason failureReason) {
		// A null reason is logged and ignored, so the earlier value (NO_ERROR by default) is kept.
		if (failureReason != null) {
			this.mPreEstablishmentTerminationReason = failureReason;
		} else {
	   		   LogWrapper.w("CallSummary", "The failure reason is null or empty");
		}
	}

	public void setOngoingCallTerminationReason(PostEstablishmentTerminationReason ongoingCallTerminationReason) {
		// Same rule as setFailureReason: a null argument keeps the previous reason.
		if (ongoingCallTerminationReason != null) {
			this.mPostEstablishmentTerminationReason = ongoingCallTerminationReason;
		} else {
	   		   LogWrapper.w("CallSummary", "The ongoingCallTerminationReason reason is null or empty");
		}
	}
	
	/**
	 * Sets the MSISDN that the call was initiated with
	 * @param remotePeerMSISDN
	 */
	public void setRemotePeerMSISDN(MSISDN remotePeerMSISDN) {
		this.mRemotePeerMSISDN = remotePeerMSISDN;
	}

	/**
	 * Sets the time when the call has started (current time  - the call duration time)
	 */
	public void setTimeCallStarted() {
		// The start is worked back from the end, so setCallDuration must run first. Example: now
		// 1,000,000 ms and duration 90,000 ms give a start of 910,000 ms. If the duration is still
		// 0, the start is the current time.
		mTimeCallStarted = Calendar.getInstance().getTimeInMillis() - Long.valueOf(getCallDuration());
		mDateCallStarted = new Date(mTimeCallStarted);
	} 
	
	/**
	 * Call status and state-when-terminate remain null until their setters run.
	 */
	public CallSummary(
			CallDirection direction, 
			MSISDN remotePeerMSISDN,
			SDKCallType callType) {
		setDirection(direction);
		this.mRemotePeerMSISDN = remotePeerMSISDN;
		this.mCallType = callType;
		
	}
	
	@Override
	public String toString() {
		// Null fields print as empty text. The start time prints as 0 until setTimeCallStarted has
		// run.
		return String.format(
				"CallDuration: =[%s], CallStateWhenTerminate: =[%s], Direction: =[%s], PreEstablishmentTerminationReason: =[%s], PostEstablishmentTerminationReason: =[%s], RemotePeerMSISDN: =[%s], DateCallStarted: =[%s], TimeCallStarted: =[%s], CallType= [%s] , CallStatus=[%s]",
					mCallDuration,
					(mCallStateWhenTerminate != null ? mCallStateWhenTerminate : ""),
					(mDirection != null ? mDirection : ""),
					(mPreEstablishmentTerminationReason != null ? mPreEstablishmentTerminationReason : ""),
					(mPostEstablishmentTerminationReason != null ? mPostEstablishmentTerminationReason : ""),
					(mRemotePeerMSISDN != null ? mRemotePeerMSISDN : ""),
					(mDateCallStarted != null ? mDateCallStarted : ""),
					(mTimeCallStarted),
					(mCallType != null ? mCallType : ""),
					(mCallStatus != null ? mCallStatus : "")
			);
	}
}
