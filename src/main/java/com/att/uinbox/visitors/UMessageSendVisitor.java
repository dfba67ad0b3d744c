/*
 * Routes an outgoing message to the transport that fits its kind: SMS texts go to the SMSC through
 * SmsUtils, MMS and voice messages go to the MMSC through MmsUtils, and broadcasts (several
 * recipients, not group mode) are split into one message per part before sending. Each visit calls
 * initiateSendAndDepositType before it reads getMessageSendType, because the routing branches on
 * that value. Send errors are mostly reported through EventsHelper.reportSendError, not thrown. In
 * airplane mode, a broadcast is marked failed and split by verifyAndHandleFailedBroadcast. The
 * class holds no state, so it parcels to nothing and CREATOR just builds a new instance.
 */
package com.att.uinbox.visitors;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.http.HTTPRequestHandler;
import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.messagetypes.UVideoMessage;
import com.att.uinbox.messagetypes.UVoiceMessage;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.MmsUtils;
import com.att.uinbox.protocol.SmsUtils;
import com.att.uinbox.syncmanager.EventsHelper;
import com.att.uinbox.db.MessagesTable;

/**
 * A visitor class to visit the message - sending step
 */
public class UMessageSendVisitor implements IUMessageVisitor,Parcelable {

	private static final String TAG = "UMessageSendVisitor";

	/**
	 * Sends an SMS-family message after a null check and an airplane-mode check, then switches on
	 * the send type that initiateSendAndDepositType sets.
	 */
	@Override
	public IVisitorResponse visit(USmsMessage message, IVisitObserver ob) {
        Context context = EncoreApplication.getContext();
        // The context is fetched before this check, but nothing reads it on the null path.
        if (message == null) {
            Log.e(TAG, "Message ID is not in Database0");
            return IVisitorResponse.defaultVisitorResponse;
        }
        // In airplane mode nothing is sent at all. The broadcast failure handling below only acts
        // when the message has several recipients and is not in group mode.
        if (NetworkConnectivityManager.isAirplaneModeOn()) {
            EventsHelper.reportSendError(context, message.getId(), "SMS","flight mode is on - cannot send MMS" );
            verifyAndHandleFailedBroadcast(message);
            return IVisitorResponse.defaultVisitorResponse;
        }

        long messageID = message.getId();

        Log.d(TAG, "Send SMS visit() , messageId = " + messageID);

        // This sets the send type that the switch below reads, so it has to run first.
        message.initiateSendAndDepositType();
        try {
            switch (message.getMessageSendType()) {
                // send over the SMSC
                case IUMessage.MESSAGE_TYPE_SMS:
                    // A false result is reported once and not retried.
                    boolean send = SmsUtils.sendSmsToSmsc(message);
                    if (!send) {

                        EventsHelper.reportSendError(EncoreApplication.getContext(), message.getId(), "Message",
                                "error while tried to send message type " + message.getMessageType());
                    }

                    break;
                // send through the MMSC
                case IUMessage.MESSAGE_TYPE_MMS:
                case IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP:
                    MmsUtils.sendMmsToMmsc(message);
                    break;

                // broadcast, every part over the SMSC
                case IUMessage.MESSAGE_SEND_TYPE_SMS_BROADCAST: {
                    // Each split part is sent on its own. One part failing is reported under that
                    // part's id and does not stop the parts after it.
                    IUMessage[] messages = message.splitBroadcastMessage();
                    for (IUMessage currMsg : messages) {
                        boolean send1 = SmsUtils.sendSmsToSmsc((USmsMessage) currMsg);
                        if (!send1) {

                            EventsHelper.reportSendError(EncoreApplication.getContext(), currMsg.getId(), "Message",
                                    "error while tried to send message type " + currMsg.getMessageType());
                        }
                    }

                    break;
                }
                // broadcast, e-mail recipients through the MMSC, the rest over the SMSC
                case IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST: {
                    // Any exception here, including a failed cast to USmsMessage, ends the loop
                    // early and is reported against the parent message id, not the part's id.
                    try {


                        IUMessage[] messages = message.splitBroadcastMessage();
                        for (IUMessage currMsg : messages) {
                            if (currMsg.getRecipients().contains("@")) {

                                MmsUtils.sendMmsToMmsc(currMsg);

                            } else {

                                boolean send1 = SmsUtils.sendSmsToSmsc((USmsMessage) currMsg);
                                if (!send1) {

                                    EventsHelper.reportSendError(EncoreApplication.getContext(), currMsg.getId(), "Message",
                                            "error while tried to send message type " + currMsg.getMessageType());
                                }

                            }
                        }
                    } catch (Exception e) {

                        EventsHelper.reportSendError(EncoreApplication.getContext(), message.getId(), "SMS",
                                "error while tried to sms broadcast");
                        Log.e(TAG, "error while tried to sms broadcast :" + e.getMessage(), e);
                    }
                    break;
                }

            }
        } catch (UInboxException e) {
            // Catches UInboxException thrown from the SMS or MMS cases, which have no handler of
            // their own.
            Log.e(TAG, "createMessage  " + e.getMessage(), e);

            EventsHelper.reportSendError(EncoreApplication.getContext(), message.getId(), "Message",
                    "error while tried to send message type " + message.getMessageType());

        }

        return IVisitorResponse.defaultVisitorResponse;
	}



	/**
	 * The airplane-mode check applies only to broadcasts. A single-recipient or group MMS still
	 * goes on to MmsUtils in airplane mode.
	 */
	@Override
	public IVisitorResponse visit(UMmsMessage message, IVisitObserver ob) {
        Context context = EncoreApplication.getContext();
        if (message.isMultiRecipients() && !message.isGroupMode()) {
            if (NetworkConnectivityManager.isAirplaneModeOn()) {
                EventsHelper.reportSendError(context, message.getId(), "MMS","flight mode is on - cannot send MMS" );
                verifyAndHandleFailedBroadcast(message);
                return IVisitorResponse.defaultVisitorResponse;
            }
        }

        long messageID = message.getId();
        Log.d(TAG, "Send MMS visit() , messageId = " + messageID);

        message.initiateSendAndDepositType();
        try {
            Log.i(TAG, "Start sending the MMS. backend ID = " + message.getBackendID());
            // Any exception from sending is caught and reported under the "MMS" label, so the
            // default response is still returned.
            MmsUtils.sendMmsToMmsc(message);
        } catch (Exception e) {

            EventsHelper.reportSendError(EncoreApplication.getContext(), message.getId(), "MMS", "error while tried to send mms");
            Log.e(TAG, e);
        }

        return IVisitorResponse.defaultVisitorResponse;
	}

	/**
	 * Sends a voice message, telling the observer when it fails. It returns null rather than the
	 * default response.
	 */
	@Override
	public IVisitorResponse visit(UVoiceMessage message, IVisitObserver observer) {
        Log.v(TAG, "visit UVoiceMessage message id=" + message.getId());

        Context appContext = EncoreApplication.getContext();
        // A broadcast fails early only when all three conditions hold, so airplane mode with Wi-Fi
        // still sends.
        if (message.isMultiRecipients() && !message.isGroupMode() &&
                NetworkConnectivityManager.isAirplaneModeOn() &&
                !HTTPRequestHandler.isWifiConnection()) {
            EventsHelper.reportSendError(appContext, message.getId(), TAG,"flight mode is on with no internet access - cannot send Voice" );
            verifyAndHandleFailedBroadcast(message);
            observer.messageActionFailed(IVisitObserver.VisitorAction.SEND, message.getId());
        }  else {
            message.initiateSendAndDepositType();
            // Sends only when not roaming, or when data roaming is enabled. Any send type other
            // than MMS, group MMS or voice broadcast leaves this block without sending or
            // reporting.
            if (!NetworkConnectivityManager.isNetworkRoaming(EncoreApplication.getContext()) || NetworkConnectivityManager.getDataOnRoamingEnabled(EncoreApplication.getContext())) {
                if (message.getMessageSendType() == IUMessage.MESSAGE_TYPE_MMS
                        || message.getMessageSendType() == IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP) {
                    MmsUtils.sendMmsToMmsc(message);
                } else if (message.getMessageSendType() == IUMessage.MESSAGE_SEND_TYPE_VOICE_BROADCAST) {
                    try {
                        UVoiceMessage[] messages = (UVoiceMessage[]) message.splitBroadcastMessage();
                        for(UVoiceMessage newMessage : messages){
                            // The split can yield null entries. Each one is logged and skipped,
                            // and the remaining parts are still sent.
                            if (newMessage == null){
                                Log.e(TAG, "message is null after split! (duplicate?) continuing to the next one");
                                continue;
                            }
                            Log.v(TAG, "visit send Broadcast voice message - message:" + newMessage.toString());


                            // Each part is re-marked as MMS both in memory and in the database,
                            // and its related-message id is set to its own id, before it is sent
                            // through the MMSC.
                            newMessage.setMessageSendType(IUMessage.MESSAGE_TYPE_MMS);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MessagesTable.KEY_RELATED_MSG_ID, newMessage.getId());
                            contentValues.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, IUMessage.MESSAGE_TYPE_MMS);
                            MBox.getInstance().updateMessage(newMessage.getId(), contentValues);
                            Log.v(TAG, "Send Voice Message As MMS. START SEND message" + newMessage.toString());
                            MmsUtils.sendMmsToMmsc(newMessage);
                            Log.v(TAG, "Send Voice Message As MMS. END SEND message" + newMessage.toString());
                        }
                    } catch (UInboxException ex) {

                        EventsHelper.reportSendError(EncoreApplication.getContext(), message.getId(), "Message",
                                "error while tried to send message type " + message.getMessageType());
                        Log.e(TAG, ex);
                    }
                }
            } else {
                EventsHelper.reportSendError(appContext, message.getId(), TAG,"NetworkRoaming or DataOnRoamingEnabled off - cannot send Voice" );
                observer.messageActionFailed(IVisitObserver.VisitorAction.SEND, message.getId());

            }
        }

		return null;
	}




	/**
	 * Call log entries are never sent, so this is a no-op.
	 */
	@Override
	public void visit(UCallLogMessage message, IVisitObserver ob) {
		

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Nothing is written because the visitor has no fields. The matching createFromParcel reads
	 * nothing.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<UMessageSendVisitor> CREATOR = new Parcelable.Creator<UMessageSendVisitor>() {

		public UMessageSendVisitor createFromParcel(Parcel in) {

			return new UMessageSendVisitor();
		}

		public UMessageSendVisitor[] newArray(int size) {
			return new UMessageSendVisitor[size];
		}
	};

    /**
     * Marks a broadcast as a failed send, then splits it. The array that splitBroadcastMessage
     * returns is discarded, and a split error is only logged. Single-recipient and group messages
     * are left unchanged.
     */
    private void verifyAndHandleFailedBroadcast(IUMessage message) {
        if (message.isMultiRecipients() && !message.isGroupMode()) {
            message.initiateSendAndDepositType();
            message.setErrorType(IUMessage.MESSAGE_ERROR_SEND_FAILED);
            message.setSubType(IUMessage.MESSAGE_SUBTYPE_SEND);
            try {
                message.splitBroadcastMessage();
            } catch (UInboxException e) {
                Log.e(TAG, "Error in verifyAndHandleFailedBroadcast ", e);
            }
        }
    }

	/**
	 * Video messages are not handled by this visitor.
	 */
	@Override
	public void visit(UVideoMessage mes, IVisitObserver ob) {

	}
}
