/*
 * Deposits local messages to the server through MetaswitchUtils, one visit method per message
 * type. Each method checks its preconditions (null, eligibility, backend id, network, depending on
 * the type), then marks the message as deposit in progress, and only then deposits it. For SMS and
 * MMS, a successful deposit also removes the message's unreconciled record from MBox.
 * UInboxException failures are caught and logged and never reach the caller. SMS and MMS visits
 * mostly return the default response, while voice visits return null on every path.
 */
package com.att.uinbox.visitors;

import android.text.TextUtils;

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
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.MetaswitchUtils;

/**
 * This class is an implementation of IUMessageVisitor that deposits the visited messages to the server.
 * 
 */
public class UMessageDepositVisitor implements IUMessageVisitor
{
   private static final String TAG = "UMessageDepositVisitor";

   /**
    * Created lazily on the first getInstance call and reused on later calls.
    */
   private static volatile UMessageDepositVisitor mUMessageDepositVisitor = null;

   public static UMessageDepositVisitor getInstance()
   {
      if (mUMessageDepositVisitor == null)
      {
         mUMessageDepositVisitor = new UMessageDepositVisitor();
      }

      return mUMessageDepositVisitor;
   }

   @Override
   public IVisitorResponse visit(USmsMessage sms, IVisitObserver observer)
   {
      if (sms == null)
      {
         Log.e(TAG, "Error in deposit SMS.  message is null");
         return IVisitorResponse.defaultVisitorResponse;
      }

      // An SMS that should not be deposited returns null here, whereas an ineligible MMS returns
      // the default response.
      if (!isMessageToBeDeposited(sms))
      {
         Log.w(TAG, "Visit USmsMessage - message should not be deposit message: " + sms.toString());
         return null;
      }
      
      // clear the sync flags before depositing
      sms.clearSyncFlags(-1);

      // The network check runs after the sync flags are cleared, so an offline visit still leaves
      // the flags cleared.
      if (!NetworkConnectivityManager.isNetworkOn())
      {
          Log.e(TAG, "error in visit USmsMessage - network error ");
          return IVisitorResponse.defaultVisitorResponse;
      }
      
      try
      {
         // Stays null when the deposit type matches neither branch below. In that case nothing is
         // deposited and the unreconciled record is kept.
         String backendid = null;
         // update the reconciliation status before
         MetaswitchUtils.setStatusDepositInProgress(sms);

         // The deposit type chooses the route: the SMS type goes through depositAsSMS, while the
         // MMS and MMS-group types go through depositAsMMS.
         if (sms.getMessageDepositType() == IUMessage.MESSAGE_TYPE_SMS)
         {
            Log.v(TAG, "Start deposit the SMS to MS, Message ID = " + sms.getId());
            backendid = MetaswitchUtils.depositAsSMS(sms, null);
            Log.v(TAG, "SMS deposited to MetaSwitch. deposited as SMS. backendid = " + backendid);
         }

         else if (sms.getMessageDepositType() == IUMessage.MESSAGE_TYPE_MMS || sms.getMessageDepositType() == IUMessage.MESSAGE_SEND_TYPE_MMS_GROUP)
         {
            backendid = MetaswitchUtils.depositAsMMS(sms);
            Log.v(TAG, "SMS deposited to MetaSwitch, deposited as MMS. backendid = " + backendid);
         }

         // The unreconciled record is deleted only when a non-empty backend id came back.
         // Otherwise it stays in MBox.
         if (!TextUtils.isEmpty(backendid))
         {
            MBox.getInstance().deleteUnreconciledMessageByEncoreAndNativeId(sms.getId(), sms.getNativeId());
         }

      }

      catch (UInboxException e)
      {
         // Failures from the status update and from the deposit both land here, and the method
         // still returns the default response.
         Log.e(TAG, "error in visit USmsMessage - deposit failed", e);
      }
      return IVisitorResponse.defaultVisitorResponse;
   }

   @Override
   public IVisitorResponse visit(UMmsMessage mms, IVisitObserver observer)
   {
      if (mms == null)
      {
         Log.e(TAG, "Error in deposit MMS . message is null");
         return IVisitorResponse.defaultVisitorResponse;
      }

      if (!isMessageToBeDeposited(mms))
      {
         Log.w(TAG, "Visit UMmsMessage - message should not be deposit message: " + mms.toString());
         return IVisitorResponse.defaultVisitorResponse;
      }

      // clear the sync flags before depositing
      mms.clearSyncFlags(-1);

      if (!NetworkConnectivityManager.isNetworkOn())
      {
         Log.e(TAG, "error in visit UMmsMessage - network error ");
         return IVisitorResponse.defaultVisitorResponse;
      }

      // The status update has its own try block, so a database failure returns before any deposit
      // is attempted.
      try
      {
         // update the reconciliation status before
         MetaswitchUtils.setStatusDepositInProgress(mms);
      }

      catch (UInboxException e)
      {
         Log.e(TAG, "error in visit UMmsMessage : DB error", e);
         return IVisitorResponse.defaultVisitorResponse;
      }

      try
      {
    	  Log.v(TAG, "Deposit the MMS to MS. START. Message ID = " + mms.getId());
         String backendid = MetaswitchUtils.depositAsMMS(mms);
         Log.v(TAG, "Deposit the MMS to MS. END backendId = " + backendid);

         // Unlike the SMS path, the record is deleted whenever the deposit did not throw, even if
         // backendid is empty.
         MBox.getInstance().deleteUnreconciledMessageByEncoreAndNativeId(mms.getId(), mms.getNativeId());
      }

      catch (UInboxException e)
      {
         Log.e(TAG, "error in visit UMmsMessage - deposit failed", e);
      }
      
      return IVisitorResponse.defaultVisitorResponse;
   }

   @Override
   public IVisitorResponse visit(UVoiceMessage voice, IVisitObserver observer)
   {
      // Voice messages skip the network check and isMessageToBeDeposited; the backend id test
      // below is their only eligibility rule.
      Log.v(TAG, "visit UVoiceMessage message id=" + voice.getId());

      if (!TextUtils.isEmpty(voice.getBackendID()))
      {
         Log.w(TAG, "visit UVoiceMessage - message already got backend id number: " + voice.getBackendID() + " no need to deposit");
         return null;
      }

      try
      {
         // update the reconciliation status before
         MetaswitchUtils.setStatusDepositInProgress(voice);
      }

      catch (UInboxException e)
      {
         Log.e(TAG, "error in visit UVoiceMessage : DB error", e);
         return null;
      }

      try
      {
         Log.v(TAG, "Deposit Voice Message As MMS. START Deposit. message " + voice.toString());
         // Voice messages are deposited as MMS, and their unreconciled record is not removed here.
         String backendid = MetaswitchUtils.depositAsMMS(voice);
         Log.v(TAG, "Deposit Voice Message As MMS. END Deposit. message " + voice.toString());
         Log.v(TAG, "message deposited as MMS. backendid = " + backendid);
      }

      catch (UInboxException e)
      {
         Log.e(TAG, "error in visit UVoiceMessage - deposit failed", e);
      }

      return null;
   }

   @Override
   public void visit(UCallLogMessage message, IVisitObserver observer)
   {
      // Call logs skip any eligibility test and are deposited only when the network is on.
      if (!NetworkConnectivityManager.isNetworkOn())
      {
         Log.e(TAG, "error in visit UCallLogMessage - network is not connected");
         return;
      }

      try
      {
         // update the reconciliation status before
         MetaswitchUtils.setStatusDepositInProgress(message);
      }

      catch (UInboxException e)
      {
         Log.e(TAG, "error in visit UCallLogMessage : DB error  " + e);
         return;
      }

      try
      {
         String backendid = null;

         Log.v(TAG, "Start deposit the Call Log to MS, Message ID = " + message.getId());
         // Call logs go through the generic depositMessageToServer with a null second argument.
         // The result is only logged.
         backendid = MetaswitchUtils.depositMessageToServer(message, null);
         Log.v(TAG, "Call log deposited to MetaSwitch. backendid = " + backendid);

      }

      catch (UInboxException e)
      {
         Log.e(TAG, "error in visit UCallLogMessage - deposit failed " + e);
      }

   }

   @Override
   public void visit(UVideoMessage message, IVisitObserver observer)
   {
      // Video messages follow the same flow as call logs: network check, status update, then a
      // generic deposit.
      if (!NetworkConnectivityManager.isNetworkOn())
      {
         Log.e(TAG, "error in visit UCallLogMessage - network is not connected");
         return;
      }

      try
      {
         // update the reconciliation status before
         MetaswitchUtils.setStatusDepositInProgress(message);
      }

      catch (UInboxException e)
      {
         Log.e(TAG, "error in visit UCallLogMessage : DB error  " + e);
         return;
      }

      try
      {
         String backendid = null;

         Log.v(TAG, "Start deposit the Call Log to MS, Message ID = " + message.getId());
         backendid = MetaswitchUtils.depositMessageToServer(message, null);
         Log.v(TAG, "Call log deposited to MetaSwitch. backendid = " + backendid);

      }

      catch (UInboxException e)
      {
         Log.e(TAG, "error in visit UCallLogMessage - deposit failed " + e);
      }

   }

   /**
    * check if the outgoing SMS message has reached the time to be uploaded
    * 
    * @param message - message to be checked
    * @return true if the message is an outgoing SMS, message.backendID is empty and the modified time has reached the
    *         wait time limit
    */
   private boolean isOutgoingSmsMessageAfterTimeLimit(IUMessage message)
   {
      // All five conditions must hold. The wait period is read from settings on each call and
      // defaults to 300000 ms. Example: with now at 1,000,000 and a modified time of 700,000, the
      // test is 700,000 <= 1,000,000 - 300,000 = 700,000, so the result is true.
      return (
      // message should not be null
      message != null &&
      // message is type of SMS
            message.getMessageType() == IUMessage.MESSAGE_TYPE_SMS &&
            // message is sent from the device
            message.isOutgoingDirection() &&
            // backendID is empty
            TextUtils.isEmpty(message.getBackendID()) &&
            // modified time reached the time limit
            (message.getModifiedTime() <= (System.currentTimeMillis() - MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD", 300000L))));
   }

   /**
    * check if the message is one to be deposited
    * 
    * @param message - message to be checked
    * @return true if the outgoing SMS reached its time limit; otherwise false if message.getBackendID() returns
    *         something or the message is newer than the nimbus provisioning time stamp, else true
    */
   private boolean isMessageToBeDeposited(IUMessage message)
   {
      // An outgoing SMS past its wait period is accepted here and bypasses both checks below.
      if (isOutgoingSmsMessageAfterTimeLimit(message))
      {
         return true;
      }
           
      // The message is dereferenced without a null check, so callers must pass a non-null message.
      if (!TextUtils.isEmpty(message.getBackendID()))
      {
         Log.w(TAG, "messageToBeDeposited - message already got backend id number: " + message.getBackendID());
         return false;
      }

      // Messages modified after the stored provisioning time stamp are skipped. Example: with a
      // time stamp of 5000, a message modified at 6000 is not deposited. When the setting is
      // missing, the default of 0 skips every message with a positive modified time.
      if (message.getModified().getTime() > MetaSwitchSettings.INSTANCE.getLongFromSettings("nimbusProvisionTimeStamp", 0L))
      {
         Log.w(TAG, "messageToBeDeposited - message is newer than initialSyncStartTime, it should not be deposit");
         return false;
      }

      return true;
   }
}
