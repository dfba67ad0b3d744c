package com.att.video;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.video.adapter.core.VideoSdkIntentParser;
import com.att.android.video.adapter.objects.CallDirection;
import com.att.android.video.adapter.objects.CallStatus;
import com.att.android.video.adapter.objects.CallSummary;
import com.att.android.video.adapter.objects.MSISDN;
import com.att.android.video.adapter.objects.ProvisioningResponseCode;
import com.att.android.video.adapter.objects.SDKCallType;
import com.att.encore.EncoreActivity;
import com.att.encore.ui.receiver.NotificationService;
import com.att.logger.Log;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UHqDataMessage;
import com.att.uinbox.messagetypes.UVideoMessage;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.SyncManager;

import java.util.HashMap;
import com.att.ui.screen.AlertDlg;

public class VideoSyncService extends IntentService {

	private static final String TAG = "VideoSyncService";
	
	private static final String DUMMY_MSISDN = "1234567890";
	
	/**
	 * Ended calls wait here, keyed by call start time, until the sync manager takes them with the
	 * static getters below. Two calls with the same start time share a key, so the later one
	 * replaces the earlier one.
	 */
	private static HashMap<Long, UVideoMessage> endedVideoCalls = new HashMap<Long, UVideoMessage>();
	private static HashMap<Long, UHqDataMessage> endedHqDataCalls = new HashMap<Long, UHqDataMessage>();

    public VideoSyncService() {
        super("VideoSyncService");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            Log.v(TAG, "Invoke action " + intent.getAction());
            super.onStartCommand(intent, flags, startId);
            // Overrides the value from super so that an intent whose handling has not finished is
            // delivered again if the process is killed. super still has to be called, because that
            // is what queues the intent for onHandleIntent.
            return IntentService.START_REDELIVER_INTENT;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        String intentData = intent.getStringExtra("DATA");
        Log.i(TAG, "onHandleIntent()" + String.format("Got intent = [%s], Data = [%s]",
                action, intentData));
        
        if(action.equals("com.att.android.video.action.PROVISIONING_SUCCESS") || 
        		action.equals("com.att.android.video.action.REPROVISION_USER_DEVICE")){
        	ProvisioningResponseCode provisioningResponseCode = VideoSdkIntentParser.parseProvisioningSuccessOrFailureIntent(intent);
			// Only OK_200 changes the stored status. The log line below reports success whatever
			// code was parsed.
			setProvisionStatus(provisioningResponseCode); 
			Log.i(TAG, "Provisiong completed sucessfully with code: "+provisioningResponseCode.name());
        } else if(action.equals("com.att.android.video.action.VIDEO_CALL_ENDED")){
        	// Ended-call events are only handled while the login is OK. Otherwise they are logged
        	// and dropped, and nothing is cached for later.
        	if (LoginController.INSTANCE.isLoginOk()){
        		
        		CallSummary callSummary = VideoSdkIntentParser.parseVideoCallEndedIntent(intent);
        		
        		// A VOIP call type is recorded as an HQ data call. Every other call type becomes a
        		// video call entry.
        		if (callSummary.getCallType() == SDKCallType.VOIP) {
        			/* HQ Data Call */
        			onHqDataCallEnded(callSummary);
        			
				} else {
					/* Video Call */
					onVideoCallEnded(callSummary);
				}
				Log.i(TAG, "Call ended with call summary: " + callSummary.toString());
        	} else {
        		Log.i(TAG, "Call ended but user not logged in. ");
        	}
        } else if(action.equals("com.att.android.video.action.VIDEO_CALL_ARRIVED")){
        	MSISDN originatingMSISDN = VideoSdkIntentParser.parseVideoCallArrivedIntent(intent);
        	onIncomingVideoCallArrived(originatingMSISDN);
        	Log.i(TAG, "Call arrived from: " + originatingMSISDN.getE164Msisdn());
        } else if( action.equals("com.att.android.video.action.BULK_UPLOAD_COMPLETED_SUCCESSFULLY")){
     	   	// Contacts are refreshed and the status is set to PROVISION before the dialog is shown
     	   	// and video is initialised.
     	   	VideoHandler.getInstance().refreshContact(false);
     	   	VideoUtils.setProvisioned();
     	   	callVideoPlugInDialog();
     	   	EncoreApplication.getInstance().initVideo();
        } else if (action.equals("com.att.android.video.action.VIDEO_PROVISIONING_NEEDED")) {
        	onVideoProvisioningNeeded();
        } else if (action.equals("com.att.android.video.action.PROVISIONING_FAILURE") ||
        		   action.equals("com.att.android.video.action.REPROVISIONING_FAILURE")) {
        	MetaSwitchSettings.INSTANCE.saveInSettings("VIDEO_STATUS",
        			VideoConsts.VideoStatus.NOT_SUPPORTED_DEVICE.ordinal(), true);
        } else {
        	Log.i(TAG, String.format("Got intent = [%s], Data = [%s]",
                    action, intentData));
        }
        
    }
    
    private void setProvisionStatus(ProvisioningResponseCode provision) {
    	if (provision.ordinal() == ProvisioningResponseCode.OK_200.ordinal()) {
    		MetaSwitchSettings.INSTANCE.saveInSettings("VIDEO_STATUS",
    				VideoConsts.VideoStatus.PROVISION_DONE_WAIT_FOR_USERS.ordinal(), true);
    	}
    }
    
    private void callVideoPlugInDialog() {
		// The dialog is only shown when the app is in the foreground and has a current activity.
		// Otherwise it is skipped, not postponed.
		if(EncoreApplication.isAppInForeground()){
			final EncoreActivity currentActivity = EncoreApplication.getInstance().getCurrentActivity();
			if (currentActivity != null){
				// onHandleIntent runs on the IntentService worker thread, so the dialog has to be
				// posted to the activity's UI thread.
				currentActivity.runOnUiThread(new Runnable() {						
				    @Override
				    public void run() {						   
				    	currentActivity.showDialog(AlertDlg.DLG_VIDEO_PLUGIN_INSTALLED);
				    }
				});
					
				
			}
		}
  
    }
    
    /**
     * Nothing is done with the arriving caller beyond logging.
     */
    private void onIncomingVideoCallArrived(MSISDN originatingMSISDN) {
    	Log.i(TAG, "onVideoRemovedFromCall ");
    }
    
    private void onVideoProvisioningNeeded() {
    	Log.i(TAG, "videoProvisioningNeeded ");
    	// The status is reset to NO_PROVISION before provisioning is requested again.
    	MetaSwitchSettings.INSTANCE.saveInSettings("VIDEO_STATUS",
    			VideoConsts.VideoStatus.NO_PROVISION.ordinal(), true);
    	
    	VideoHandler.getInstance().callProvisionUserDevice();
    }
    
    /**
     * Handles HQ Data call ended event. Stores and sends
     * message to Sync Manager in order to be placed in Unified Inbox.
     * 
     * @param callSummary the triggered VideoCall ended even
     */
    private void onHqDataCallEnded(CallSummary callSummary) {
    	if (callSummary == null) {
            Log.e("VideoSyncService.onHqDataCallEnded()", "the given call summary is NULL");
            return;
        }
        
        // Calls whose original remote number equals DUMMY_MSISDN are dropped before any message is
        // built, so no inbox entry or notification is made.
        if (callSummary.getRemotePeerMSISDN().getOriginalMsisdn().equals(DUMMY_MSISDN)) {
        	return;
        }
        
        // Note: the call timestamp is used to uniquely identify the call
        Log.i(TAG, "HqDataCallEnded");
        // The start time is the cache key and is sent as nativeId, so getEndedHqDataCall must be
        // called with this same value.
        long callStartedTime = callSummary.getTimeCallStarted();

        // The message has to be in the cache before the intent is sent, or the sync manager would
        // find nothing under nativeId when it handles the intent.
        try {
        	// Creating a message from the end call
        	UHqDataMessage msg = createEndedHqDataCallMsg(callSummary);
        	
        	if (msg == null) {
        		Log.e("VideoSyncService.videoCallEnded()", "Can't create message from the given summary");
        		return;
        	}
        	
        	// If the status is MISSED and it's an incoming call
        	if (msg.getSubType() == IUMessage.MESSAGE_SUBTYPE_CALL_MISSED) {
        		// Subtype 204 is what getCallMsgSubType gives an incoming missed or declined call.
        		// Only HQ data calls raise this notification; video calls do not.
        		sendMissedHqDataCallNotification();
        	}
        	
        	// 1. Add the new ended call to the cash
        	synchronized (VideoSyncService.class) { endedHqDataCalls.put(callStartedTime, msg); }
        	
        	// 2. Creating an Intent to be sent to the Sync Manager
        	Intent videoCallEndedIntent = createHqDataCallEndedIntent(callStartedTime);
        	
        	// 3. Sending the intent to the Sync Manager
        	EncoreApplication.getContext().startService(videoCallEndedIntent);
        	
        } catch (Exception e) {
        	// Catches any Exception from creating or sending the message
        	Log.e("VideoSyncService.onHqDataCallEnded()", e.getMessage());
        	// Every exception is logged and swallowed. If startService throws after the put, the
        	// entry stays in the cache until someone fetches it.
        	return;
        }
    }
    
    /**
     * Checks the call status and call direction from the given callSummary object and returns the
     * message status (from UVideoMessage object) according to it
     * 
     * @param callSummary CallSummary object that represents a concluded call
     * @return message status of type int, or -1 if callSummary is null
     */
    private int getCallMsgStatus(CallSummary callSummary, boolean isIncomingCall) {
        if(callSummary == null) {
            return -1;
        }
        
        // Example: an incoming MISSED or DECLINED call gives 401. An answered incoming call, or
        // any outgoing call, gives 400.
        int msgStatus = IUMessage.Status.READ;
        if(isVideoCallMissed(callSummary) && isIncomingCall) {
            msgStatus = IUMessage.Status.UNREAD;
        } 
        return msgStatus;
    }
    
    /**
     * Indicates whether the given call summary represents a concluded incoming call, which was MISSED
     * 
     * @param callSummary CallSummary object to be checked
     * @return true if the call has been missed by user's end; false otherwise
     */
    private boolean isVideoCallMissed(CallSummary callSummary) {
        boolean missed = false;
        if(callSummary != null) {
            CallStatus callStatus = callSummary.getCallStatus();
            CallDirection callDirection = callSummary.getDirection();
            // DECLINED counts as missed here, so every call that isVideoCallDecline accepts is
            // accepted here as well.
            if(callDirection == CallDirection.DIRECTION_INCOMING
                 && (callStatus == CallStatus.MISSED || callStatus == CallStatus.DECLINED)) {
                 missed = true;
            }
        }
        return missed; 
    }
    
    /**
     * Handles video call ended event. Stores and sends
     * message to Sync Manager in order to be placed in Unified Inbox.
     * 
     * @param callSummary the triggered VideoCall ended even
     */
    public void onVideoCallEnded(CallSummary callSummary) {
        if (callSummary == null) {
            Log.e("VideoSyncService.videoCallEnded()", "the given call summary is NULL");
            return;
        }
        
        if (callSummary.getRemotePeerMSISDN().getOriginalMsisdn().equals(DUMMY_MSISDN)) {
        	return;
        }
        
        // Note: the call timestamp is used to uniquely identify the call
        Log.i(TAG, "videoCallEnded");
        // The start time is the cache key and is sent as nativeId, so getEndedVideoCall must be
        // called with this same value.
        long callStartedTime = callSummary.getTimeCallStarted();

        // The message is cached before the intent is sent, so that the sync manager can find it
        // under nativeId.
        try {
        	
        	// Creating a message from the end call
        	UVideoMessage msg = createEndedVideoCallMsg(callSummary);
        	
        	if (msg == null) {
        		Log.e("VideoSyncService.videoCallEnded()", "Can't create message from the given summary");
        		return;
        	}
        	
        	// 1. Add the new ended call to the cash
        	synchronized (VideoSyncService.class) { endedVideoCalls.put(callStartedTime, msg); }
        	
        	// 2. Creating an Intent to be sent to the Sync Manager
        	Intent videoCallEndedIntent = createVideoCallEndedIntent(callStartedTime);
        	
        	// 3. Sending the intent to the Sync Manager
        	EncoreApplication.getContext().startService(videoCallEndedIntent);
        } catch (Exception e) {
        	// Catches any Exception from creating or sending the message
        	Log.e("VideoSyncService.videoCallEnded()", e.getMessage());
        	// Every exception is logged and swallowed. An entry cached before the failure stays in
        	// endedVideoCalls until it is fetched.
        	return;
        }
    }
    
    /**
     * Creates an intent to be sent to the Sync Manager
     * 
     * @param callStartedTime the triggered VideoCall ended even
     * @return an intent to be sent to the Sync Manager
     */
    private Intent createVideoCallEndedIntent(long callStartedTime) {
    		// This intent differs from the HQ data one only in controllerKey and the gotNewSMS
    		// value, which is 116 here and 117 there. nativeId carries the cache key.
    		Intent videoCallEndedIntent = new Intent(
    				EncoreApplication.getContext(), SyncManager.class);
            videoCallEndedIntent.setAction("com.att.action.SYNCMANAGER");
            videoCallEndedIntent.putExtra("synmanager-action",
                    "GOT-NEW-MESSAGE");
            videoCallEndedIntent.putExtra("controllerKey", "VideoController");
            videoCallEndedIntent.putExtra("gotNewSMS", IUMessage.MESSAGE_TYPE_VIDEO_CALL);
            videoCallEndedIntent.putExtra("nativeId", callStartedTime);
            
            return videoCallEndedIntent;
    }
    
    /**
     * Creates an intent to be sent to the Sync Manager
     * 
     * @param callStartedTime for HQ Data
     * @return an intent to be sent to the Sync Manager
     */
    private Intent createHqDataCallEndedIntent(long callStartedTime) {
    		Intent hqDataCallEndedIntent = new Intent(EncoreApplication.getContext(), 
    				SyncManager.class);
    		hqDataCallEndedIntent.setAction("com.att.action.SYNCMANAGER");
    		hqDataCallEndedIntent.putExtra("synmanager-action", 
    				"GOT-NEW-MESSAGE");
    		hqDataCallEndedIntent.putExtra("controllerKey", "HQController");
    		hqDataCallEndedIntent.putExtra("gotNewSMS", IUMessage.MESSAGE_TYPE_HQ_DATA_CALL);
    		hqDataCallEndedIntent.putExtra("nativeId", callStartedTime);
    		
    		return hqDataCallEndedIntent;
    }
    
    /**
     * Creates a message from the call summary object
     * 
     * @param callSummary CallSummary object that represents a concluded call
     * @return a UVideoMessage representing the given call, or null if it can't be created
     */
    private UVideoMessage createEndedVideoCallMsg(CallSummary callSummary) {
    	
    	// [1] Checking that the given summary in not NULL
    	if (callSummary == null) {
    		return null;
    	}
    	
    	// [2] Creating the message
    	UVideoMessage msg = new UVideoMessage(callSummary.getTimeCallStarted());
    	
    	// [3] Fill the fields of the message
    	long callStartedTime = callSummary.getTimeCallStarted();
    	msg.setNativeId(callStartedTime);
    	msg.setBackendId(null, -1L);
    	msg.setFavourite(false);
    	
    	Long callDuration = callSummary.getCallDuration();
    	msg.setCallDuration(callDuration);
    	
    	msg.setModified(callStartedTime);
    	String remoteMSISDN = callSummary.getRemotePeerMSISDN().getOriginalMsisdn();
    	String senderContactDisplayName = getSenderContactDisplayName(remoteMSISDN);
    	msg.setSenderName(senderContactDisplayName);

    	msg.clearSyncFlags(-1);
    	boolean isIncomingCall = callSummary.getDirection() == CallDirection.DIRECTION_INCOMING;
    	
    	// The call direction decides whether the remote number is used as the sender or as the
    	// recipient.
    	msg.setSMSMMSSubTypeAndRecipients(isIncomingCall, remoteMSISDN);
    	
    	int msgStatus = getCallMsgStatus(callSummary, isIncomingCall);
    	msg.setMessageStatus(msgStatus);
    	int subType = getCallMsgSubType(callSummary, isIncomingCall);
    	msg.setSubType(subType);
    	
    	return msg;
    }
    
    /**
     * Creates a message from the call summary object
     * 
     * @param callSummary CallSummary object that represents a concluded call
     * @return a UHqDataMessage representing the given call, or null if it can't be created
     */
    private UHqDataMessage createEndedHqDataCallMsg(CallSummary callSummary) {
    	
    	// [1] Checking that the given summary in not NULL
    	if (callSummary == null) {
    		return null;
    	}
    	
    	// [2] Creating the message
    	UHqDataMessage msg = new UHqDataMessage(callSummary.getTimeCallStarted());
    	
    	// [3] Fill the fields of the message
    	long callStartedTime = callSummary.getTimeCallStarted();
    	msg.setNativeId(callStartedTime);
    	msg.setBackendId(null, -1L);
    	msg.setFavourite(false);
    	
    	Long callDuration = callSummary.getCallDuration();
    	msg.setCallDuration(callDuration);
    	
    	msg.setModified(callStartedTime);

    	String remoteMSISDN = callSummary.getRemotePeerMSISDN().getOriginalMsisdn();
    	String senderContactDisplayName = getSenderContactDisplayName(remoteMSISDN);
    	msg.setSenderName(senderContactDisplayName);

    	msg.clearSyncFlags(-1);
    	boolean isIncomingCall = callSummary.getDirection() == CallDirection.DIRECTION_INCOMING;
    	
    	msg.setSMSMMSSubTypeAndRecipients(isIncomingCall, remoteMSISDN);
    	
    	int msgStatus = getCallMsgStatus(callSummary, isIncomingCall);
    	msg.setMessageStatus(msgStatus);
    	
    	int subType = getCallMsgSubType(callSummary, isIncomingCall);
    	msg.setSubType(subType);
    	
    	return msg;
    }
    
    /**
     * Checks the call status and call direction from the given CallSummary object and returns
     * the UVideoMessage.subTypes field according to it
     * 
     * @param callSummary CallSummary object to be checked
     * @param isIncomingCall <b>true</b> if it's an incoming call; <b>false</b> otherwise
     * @return UVideoMessage.subType according to the given call
     */
    private int getCallMsgSubType(CallSummary callSummary, boolean isIncomingCall) {
    	// Mapping: a null summary gives -1. Incoming missed or declined gives 204, other incoming
    	// gives 201. Outgoing CANCELED or REJECTED gives 206, other outgoing gives 205.
    	int msgSubType = IUMessage.MESSAGE_SUBTYPE_CALL_MISSED;
        
        if (callSummary == null) {
            msgSubType = -1;
        } else {
            CallStatus callStatus = callSummary.getCallStatus();
            if (isIncomingCall) {
                if (isVideoCallMissed(callSummary) || isVideoCallDecline(callSummary)) {
                    msgSubType = IUMessage.MESSAGE_SUBTYPE_CALL_MISSED;
                } else {
                    msgSubType = IUMessage.MESSAGE_SUBTYPE_RECEIVED;
                }
            } else {
                if (callStatus == CallStatus.CANCELED || callStatus == CallStatus.REJECTED) {
                    msgSubType = IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED;
                } else {
                    msgSubType = IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED;
                }
            }
        }
        return msgSubType;
    }
    
    /**
     * Indicates whether the given call summary represents a concluded incoming call, which was DECLINED
     * 
     * @param callSummary CallSummary object to be checked
     * @return true if the call has been Declined by user's end; false otherwise
     */
    private boolean isVideoCallDecline(CallSummary callSummary) {
        boolean decline = false;
        if(callSummary != null) {
            CallStatus callStatus = callSummary.getCallStatus();
            CallDirection callDirection = callSummary.getDirection();
            if(callDirection == CallDirection.DIRECTION_INCOMING
                 && callStatus == CallStatus.DECLINED) {
            	decline = true;
            }
        }
        return decline; 
    }
    
    /**
     * Asks NotificationService to refresh with filter_type 7 after a missed incoming HQ data call.
     */
    private void sendMissedHqDataCallNotification() {
    	Intent intentService = new Intent();
		intentService.setAction("com.att.action.UINBOX_UPDATED");
		intentService.setClass(EncoreApplication.getContext(), NotificationService.class);
		intentService.putExtra("filter_type", 7);
		EncoreApplication.getContext().startService(intentService);
    }
    
    /**
     * Fetches the remote peer contact name from the DB. If the given MSISDN is empty, an empty
     * String is returned; if no cursor is found, the MSISDN itself is returned.
     * @param remoteMSISDN the remote peer MSISDN
     * @return the remote peer contact name
     */
    private String getSenderContactDisplayName(String remoteMSISDN) {
    	String remotePeerContactName;
    	// A null or empty number gives an empty name. A null cursor gives the number itself.
    	if (TextUtils.isEmpty(remoteMSISDN)) {
    		Log.e("VideoSyncService.getSenderContactDisplayName()",
    				"The given remote MSISDN is NULL or empty");
    		
    		remotePeerContactName = "";
    		
    	} else {
    		Cursor cursor = null;
    		cursor = ContactUtils.getContactInfoByPhoneNumber(EncoreApplication.getContext(),
    				remoteMSISDN);
    		
    		if (cursor == null) {
    			Log.i("The DB cursor for the given MSISDN " + remoteMSISDN + " can't be found");
    			remotePeerContactName = remoteMSISDN;
    		} else {
    			// The cursor is closed even when reading the display name throws.
    			try {
    				remotePeerContactName = ContactUtils.getContactDisplayName(cursor);
    			} finally {
    				cursor.close();
    			}
    		}
    	}
    	
    	return remotePeerContactName;
    }
    
    /**
     * This is a one-time read: the entry is removed, so a second call with the same key returns
     * null and logs a warning.
     */
    public synchronized static IUMessage getEndedVideoCall(long callStartedTime) {
    	IUMessage msg = endedVideoCalls.get(callStartedTime);
        if (msg == null) {
            Log.w("There is no ended video calls with id = " + callStartedTime);
        }
        endedVideoCalls.remove(callStartedTime);
        return msg;
    }
    
    /**
     * This is a one-time read: the entry is removed, so a second call with the same key returns
     * null and logs a warning.
     */
    public synchronized static IUMessage getEndedHqDataCall(long callStartedTime) {
    	IUMessage msg = endedHqDataCalls.get(callStartedTime);
        if (msg == null) {
            Log.w("There is no ended HQ data calls with id = " + callStartedTime);
        }
        endedHqDataCalls.remove(callStartedTime);
        return msg;
    }
}
