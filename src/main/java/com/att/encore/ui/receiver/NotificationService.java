/*
 * Runs as a background intent service that turns incoming intents into status-bar notifications or
 * removes them. onHandleIntent dispatches on the intent action: fixed actions post login,
 * mailbox-full, mailbox-setup or not-logged-in notifications or cancel them, boot replays
 * notifications from message ids saved in settings, and any other action is treated as a new
 * message named by the "messageId" extra. For a message, getNotificationType maps its type to a
 * NOTIF_TYPE category, shouldShowNotification checks the user's switch for that category,
 * createNotification builds title and body text, and showNotification posts it using the category
 * as notification id. The shared settings object records the last notified message id per
 * category, which the clear and boot paths reset or read back. When the ringer is silent or
 * vibrate and the "illnotif" preference is on, a short scheduled task lights the screen twice.
 */
package com.att.encore.ui.receiver;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.interfaces.ConversationListModelProvider;
import com.att.logger.Log;
import com.att.notification.provider.NotificationProvaider;
import com.att.notification.provider.NotificationProviderFactory;
import com.att.ui.UInboxException;
import com.att.ui.data.Attachment;
import com.att.ui.model.MessageManager;
import com.att.ui.screen.ConversationListScreen;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.MutableInteger;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.widget.EncoreWidgetHelper;

import java.security.InvalidParameterException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NotificationService extends IntentService
{
  private static final String TAG = "NotificationService";
	/**
	 * The NOTIF_TYPE values also serve as the ids passed to notify and cancel, so a new
	 * notification in a category replaces the previous one of that category; NOTIF_TYPE_ALL is
	 * used only as a "filter_type" value meaning every category.
	 */
	public static final int NOTIF_TYPE_NONE = 0;
	public static final int NOTIF_TYPE_ALL = 1;
	public static final int NOTIF_TYPE_VOICE = 2;
	public static final int NOTIF_TYPE_MESSAGE = 3;
	public static final int NOTIF_TYPE_CALL = 4;
	public static final int NOTIF_TYPE_VIDEO = 5;	 
  public static final int NOTIF_TYPE_HQ_DATA = 6;
  public static final int NOTIF_TYPE_VM_RESET_PASSWORD_REQUIRED = 7;
  public static final int NOTIF_TYPE_MAILBOX_FULL = 8;
  public static final int NOTIF_TYPE_LOGIN = 9;
  private ScheduledFuture<?> wakeupHandle;
  private int counter =0;
	/**
	 * Set in onCreate to the shared settings singleton; every handler reads the category switches
	 * and saves last-notified ids through it, and the message, clear and boot paths call finish()
	 * after their writes.
	 */
	private MetaSwitchSettings settings = null;
	/**
	 * Created in onCreate, so it is bound to the thread that runs onCreate rather than the worker
	 * thread that runs onHandleIntent; showNotification posts its toast fallback through it.
	 */
	private Handler mHandler;

    public NotificationService() {
        super("NotificationService");
        // With redelivery on, if the process dies before onHandleIntent returns the system
        // restarts the service and delivers the pending intent again; the clear and boot paths
        // turn redelivery off at their end.
        setIntentRedelivery(true);
    }

    private static SharedPreferences preferences = null;
    
    /**
     * Opens the private "notifpref" preferences file through the application instance on first use
     * and caches it in a static field, so every service instance shares one object.
     */
    public static SharedPreferences getPreferences(){
    	if (preferences == null){
    		preferences = EncoreApplication.getInstance().getSharedPreferences("notifpref", Context.MODE_PRIVATE);
    	}
    	return preferences;
    }
    
    @Override
    public void onCreate() {
      super.onCreate();
      // Registered here and unregistered in onDestroy, so the screen-on receiver lives only while
      // the service is running, that is, while intents are queued or being handled.
      EncoreWidgetHelper.registerScreenOnReceiver(getApplicationContext());
      
      // Must be assigned before any intent is handled, because every handler dereferences
      // settings.
      settings= MetaSwitchSettings.INSTANCE;
      mHandler = new Handler();
    }
    @Override
    public void onDestroy() {
      EncoreWidgetHelper.unregisterScreenOnReceiver(getApplicationContext());
      super.onDestroy();
    }
    
    @Override
    public void onHandleIntent(Intent intent) {
      if (intent != null){
        // The action is compared against fixed strings with action.equals, so every intent
        // delivered here has to carry an action.
        String action = intent.getAction();
        if (action.equals("com.att.action.LOGIN_NOTIFICATION")){
          showLoginNotification(intent);
        } else if (action.equals("com.att.action.ALU_PASSWORD_CHANGE_REQUIRED")){
          showMailboxSetupRequiredNotification();
        } else if (action.equals("com.att.action.CLEAR_NOTIFICATION")){
          clearNotification(intent);
        } else if (action.equals("com.att.action.LIMIT_MAILBOX_FULL_NOTIFICATION")){
          showMailboxFullNotification();
        } else if (action.equals("com.att.action.INTENT_CLEAR_MAILBOX_FULL_NOTIFICATION")){
          clearMailboxFullNotification();
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
          Log.d(TAG, "onHandleIntent. Notification service started from BOOT");
          createNotificationFromBoot();
        } else if (action.equals("com.att.action.NEW_MESSAGE_RECEIVED_WHILE_NOT_LOGGED_IN")){
          showNotificationWhileNotLoggedIn(intent);
        } else {
          // Any action not matched above is treated as a new-message event: the message must
          // resolve from the mailbox and its category must be enabled, otherwise nothing is
          // posted.
          IUMessage msg;
          try {
            msg = getMsgFromNotificationIntent(intent);
            int notificationType = getNotificationType(msg);
            if (!shouldShowNotification(notificationType)){
              return;
            } 
          } catch (InvalidParameterException e) {
            // Lookup failures from getMsgFromNotificationIntent end up here; they are logged and
            // the intent is dropped without touching settings.
            Log.e(TAG + ".onHandleIntent()", e.getMessage());
            return ;
          }
          
          // Read again only for the log line; the message itself was already resolved above.
          long messageId =intent.getLongExtra("messageId", 0);
          Log.d(TAG, "onStartCommand. Notification service started for a new message. notification message id =  "+ (messageId));
          createNotification(msg);
          // Called once after createNotification has saved its last-notified ids, matching the
          // clear and boot paths.
          settings.finish();
        }
      }
    }

    /**
     * Show login notification
     * 
     * @param intent
     */
    private void showLoginNotification(Intent intent)
    {
      Log.d(TAG, "showLoginNotification");
      // get a reference to the NotificationManager
      NotificationManager    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      int iconResourceId = intent.getIntExtra("loginNotificationIconResId", R.drawable.icon);
      int titleTextResourceId = intent.getIntExtra("loginNotificationTitleTextResId", R.string.emptyString);
      int tickerTextResourceId = intent.getIntExtra("loginNotificationTickerTextResId", R.string.emptyString);
      Intent activityToBeLaunchedIntent = 
          PlatformUtils.getLaunchingIntent(this, true);
      PendingIntent contentIntent = 
        PendingIntent.getActivity(this, 0, activityToBeLaunchedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      NotificationProvaider notificationProvider = NotificationProviderFactory.getNotificationFactoryByBuild(android.os.Build.VERSION.SDK_INT);
        Notification notification = 
            notificationProvider.build(this, nm, iconResourceId, getText(titleTextResourceId).toString(), null,
            getText(tickerTextResourceId).toString(), contentIntent, null);
        
      // Auto-cancel removes the notification once tapped; defaults is assigned rather than OR'd,
      // so the system default sound, vibration and lights are all used.
      notification.flags |=Notification.FLAG_AUTO_CANCEL;
      notification.defaults = Notification.DEFAULT_ALL;
      nm.notify(NOTIF_TYPE_LOGIN, notification);
    }
    
    /**
     * Show Mailbox full notification 
     * 
     * 
     */
    private void showMailboxFullNotification()
    {
      Log.d(TAG, "showMailboxFullNotification");
      // get a reference to the NotificationManager
      NotificationManager    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      StringBuilder textAndBody = new StringBuilder();
      textAndBody.append(getString(R.string.maxMessageNotificationTitle))
      .append(": ")
      .append(getString(R.string.maxMessageNotificationBody));
      
      Intent notificationIntent = PlatformUtils.getLaunchingIntent(this, true);
      
      notificationIntent.putExtra("notification_intent_extra_action",
          "com.att.action.LIMIT_MAILBOX_FULL_NOTIFICATION");
      PendingIntent contentIntent = 
        PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationProvaider notificationProvider = NotificationProviderFactory.getNotificationFactoryByBuild(android.os.Build.VERSION.SDK_INT);
        Notification notification = 
            notificationProvider.build(this, nm, R.drawable.icon_voice_notification, getString(R.string.maxMessageNotificationTitle), 
                textAndBody.toString(),
                getString(R.string.maxMessageNotificationBody), contentIntent, null);
        
      boolean issilent = isSilent();
      notification.vibrate = getVibrate(issilent);
      notification.sound = getSound(NOTIF_TYPE_VOICE);
        
      notification.flags |=Notification.FLAG_AUTO_CANCEL;
      notification.defaults |= Notification.DEFAULT_LIGHTS;
      // Read from the "notifpref" file here, while showNotification reads the same key through the
      // settings object.
      boolean isillnotif = getPreferences().getBoolean("illnotif", true);
      nm.notify(NOTIF_TYPE_MAILBOX_FULL, notification);
      // The screen wake-up runs only when the illuminate preference is on and the device will play
      // no sound, so the lit screen is the only cue besides the notification itself.
      if(isillnotif && issilent)
      {
        // Each wake-up loop counts its own runs and stops by shutting down its own executor.
        // wakeupHandle only keeps the last loop started.
        counter = 0;
        final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
        Runnable task1 = new Runnable()
        {
          @Override
          public void run()
          {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();
            Log.d(TAG, "ScheduledExecutorService started isScreenOn = " + isScreenOn);
            if(!isScreenOn)
            {
              // ACQUIRE_CAUSES_WAKEUP turns the screen on at dim level, and the timed
              // acquire(1000) releases the lock by itself after 1000 ms, so no explicit release
              // follows.
              PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyLock");
                wl.acquire(1000);
            }
            runs++;
            // At period 1500 ms and initial delay 0, the task runs at 0 ms and 1500 ms and stops
            // on the second run. That gives at most two screen wakes of up to 1000 ms each.
            // Shutting down the executor also cancels this periodic task.
            if(runs >= 2)
            {
              exec.shutdown();
              Log.d(TAG, "ScheduledExecutorService shutdown");
            }
          }
          private int runs = 0;
        };
        wakeupHandle = exec.scheduleAtFixedRate(task1, 0, 1500, TimeUnit.MILLISECONDS);
      }
      
    }
    
    /**
     * Clear Mailbox full notification 
     * 
     * 
     */
    private void clearMailboxFullNotification()
    {
      NotificationManager    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      nm.cancel(NOTIF_TYPE_MAILBOX_FULL);
      
    }
    
    private void clearNotification(Intent intent)
    {
      // Passing -1 means no explicit type, so the category to clear comes from the intent's
      // "filter_type" extra.
      clearNotification(-1, intent);

    }
    
    /**
     * The type starts as NONE, is replaced by notifType unless it is -1, and is then replaced by
     * the intent's "filter_type" extra whenever the intent is non-null, with NONE as that extra's
     * default. Example: clearNotification(-1, intent with filter_type 3) resolves to
     * NOTIF_TYPE_MESSAGE, cancels notification id 3 and resets the MMS, location, SMS, vcal and
     * vcard counters.
     */
    private void clearNotification(int notifType, Intent intent)
    {
      Log.d(TAG, "onStartCommand. Clear notification event received");
      
      int notificationType = NOTIF_TYPE_NONE;
      if (notifType != -1) {
        notificationType = notifType;
      }
      if (intent != null) {
        notificationType = intent.getIntExtra("filter_type", NOTIF_TYPE_NONE);
      }
      NotificationManager  mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
      Log.d(TAG, "onStartCommand. Clear notification event received. notificationType = " +notificationType);
      // All three last-notified ids are zeroed whatever type is being cleared, so a later boot
      // looks up message id 0 for each category.
      settings.saveInSettings("MarkNotificationCreatedMessage", 0L, false);
      settings.saveInSettings("MarkNotificationCreatedVoiceMessage", 0L, false);
      settings.saveInSettings("MarkNotificationCreateCallMessage", 0L, false);
      
      MessageManager manager = new MessageManager(NotificationService.this);
      
      // ALL cancels every notification this app has posted and resets all counters; any other
      // value cancels only the id equal to the type, and NONE (0) cancels id 0 and falls into the
      // default branch without resetting anything.
      if (notificationType == NOTIF_TYPE_ALL)
      {
        mNotificationManager.cancelAll(); // Cancel all notifications
        manager.resetCounter(NotificationService.this);
      } else {
        // Cancel current notification and reset appropriate counters
        mNotificationManager.cancel(notificationType);
        // Each case resets the counters of the same message types that getNotificationType maps
        // into that category, so the count read by createNotification starts again from zero for
        // that category.
        switch (notificationType)
        {
          default:
            break;          
          case NOTIF_TYPE_VOICE:
            manager.resetCounterByMessageType(NotificationService.this, IUMessage.MESSAGE_TYPE_VOICE_TEXT);
            manager.resetCounterByMessageType(NotificationService.this, IUMessage.MESSAGE_TYPE_VOICE_MESSAGE);
            break;
          case NOTIF_TYPE_MESSAGE:
            manager.resetCounterByMessageType(NotificationService.this, IUMessage.MESSAGE_TYPE_MMS);
            manager.resetCounterByMessageType(NotificationService.this, IUMessage.MESSAGE_TYPE_LOCATION);
            manager.resetCounterByMessageType(NotificationService.this, IUMessage.MESSAGE_TYPE_SMS);
            manager.resetCounterByMessageType(NotificationService.this, IUMessage.MESSAGE_TYPE_VCAL);
            manager.resetCounterByMessageType(NotificationService.this, IUMessage.MESSAGE_TYPE_VCARD);
            break;
          case NOTIF_TYPE_CALL:
            manager.resetCounterByMessageType(NotificationService.this, IUMessage.MESSAGE_TYPE_CALL_LOG);
            break;
          case NOTIF_TYPE_VIDEO:
            manager.resetCounterByMessageType(NotificationService.this, IUMessage.MESSAGE_TYPE_VIDEO_CALL);
            break;
          case NOTIF_TYPE_HQ_DATA:
            manager.resetCounterByMessageType(NotificationService.this, IUMessage.MESSAGE_TYPE_HQ_DATA_CALL);
            break;          
        }
      }
      settings.finish();
      
      // Turns redelivery off for intents started from here on, so they are not delivered again if
      // the process dies.
      setIntentRedelivery(false);
    }

    /**
     * Replays notifications after boot for each enabled category in the order text, missed call,
     * voice, using the message id saved under that category's key. A cleared id of 0 is looked up
     * like any other, and createNotification ignores a null result. The category finally used is
     * the one the fetched message's type maps to, and createNotification checks that category's
     * switch again before posting.
     */
    private void createNotificationFromBoot(){
      Log.d(TAG, "onStartCommand. Notification service started from BOOT");
      if (settings.getBooleanFromSettings("txtnotif", true)){
        long messageId = settings.getLongFromSettings("MarkNotificationCreatedMessage", 0L);
        IUMessage msg = MBox.getInstance().getMessageByMessageId(messageId);
        createNotification(msg);
      }
      if(settings.getBooleanFromSettings("mcallnotif", true)){
        long messageId = settings.getLongFromSettings("MarkNotificationCreateCallMessage", 0L);
        IUMessage msg = MBox.getInstance().getMessageByMessageId(messageId);
        createNotification(msg);
      }
      if(settings.getBooleanFromSettings("voicenotif", true)){
        long messageId = settings.getLongFromSettings("MarkNotificationCreatedVoiceMessage", 0L);
        IUMessage msg = MBox.getInstance().getMessageByMessageId(messageId);
        createNotification(msg);
      }
      settings.finish();
    
      setIntentRedelivery(false);
    }
    
    /**
     * A missing "messageId" extra defaults to 0 and passes the negative check; a negative id, or
     * an id the mailbox cannot resolve, throws InvalidParameterException, which onHandleIntent
     * catches and logs.
     */
    private IUMessage getMsgFromNotificationIntent(Intent intent) throws InvalidParameterException{
      long msgID = intent.getLongExtra("messageId", 0);
      if (msgID < 0){
        throw new InvalidParameterException("The extracted from the parameter message ID="+msgID+" is not valid!");
      }
      IUMessage msg = MBox.getInstance().getMessageByMessageId(msgID);
      if (msg == null){
        throw new InvalidParameterException("Can't get message instance from MBox by the given ID="+msgID);
      }
      return msg;
    }

    /**
     * Turns one message into notification text: the per-type counter decides between a single-item
     * form naming the sender and an aggregated "N items" form, the recent messages decide whether
     * they all share one thread, and the result is passed to showNotification.
     */
    private void createNotification(IUMessage message){
      Log.d(TAG, "onStartCommand. going to createNotification.  message id =  "+ message);
      StringBuilder s = new StringBuilder();
      IUMessage[] msgs = null;
      int attachmentType = 0;

      if (message != null)
      {
        MessageManager manager = new MessageManager(this);
        // Counter kept by MessageManager for this message's type; clearNotification resets these
        // counters. A value of 0 skips the notification, 1 gives the single-item text, and
        // anything larger gives the summary text.
        int count = manager.getCounterMessagesByType(NotificationService.this, message.getMessageType());
        MutableInteger attachmentCount = new MutableInteger(0);
        // Utils.getAttachmentType returns the attachment type and writes the count into
        // attachmentCount; with no attachments both stay 0. Both feed the alternate text used for
        // messages with an empty body.
        Attachment[] attachments = MessageManager.getMessageAttachments(message.getId());
        if (attachments != null)
          attachmentType = Utils.getAttachmentType(attachments, attachmentCount);
        if (count != 0)
        {
          try
          {
            // The recent messages are used only for the thread check below; on UInboxException
            // msgs stays null and the loop leaves sameThread true.
            msgs = manager.getRecentMessagesByType(count);
          }
          catch (UInboxException uie)
          {
            Log.e(TAG, "getRecentMessagesByType error : ", uie );
          }
          long messageId = message.getId();
          Log.d(TAG, "createNotification for message ID "+messageId);
          CharSequence contactName = 
              Utils.replaceNameMetaswitchCharsWithViewChars(this, ContactUtils.getFirstNamesFromMessage(this, message, 
                  EncoreApplication.getInstance().getAppService(ConversationListModelProvider.class)));
          String msgTxt = message.getText();
          String textMessageLine1;
          // A vCard needs both its BEGIN and END markers in the text, a vCalendar only its BEGIN
          // marker. Either one takes its text from the message's text file and falls back to a
          // fixed label when that is empty; any other text is used as is, and a null text becomes
          // "".
          if(msgTxt != null && msgTxt.indexOf("BEGIN:VCARD") != -1 && msgTxt.indexOf("END:VCARD") != -1)
          {
            textMessageLine1 = Utils.getTextFromTextFileFromMessage(message);
            if(TextUtils.isEmpty(textMessageLine1))
              textMessageLine1 = getString(R.string.vcard);
          }
          else if(msgTxt != null && msgTxt.indexOf("BEGIN:VCALENDAR") != -1 )
          {
            textMessageLine1 = Utils.getTextFromTextFileFromMessage(message);
            if(TextUtils.isEmpty(textMessageLine1))
              textMessageLine1 = getString(R.string.vcal);
          }
          else
            textMessageLine1 = (msgTxt != null) ? msgTxt : "";
          // Newlines become spaces so the preview fits on one line, for example "Hi\nthere"
          // becomes "Hi there".
          textMessageLine1 = textMessageLine1.replaceAll("\n", " "); 
          CharSequence contentTitle;
          CharSequence contentText;
          int icon;
                   
          // The modified time is saved for every message that reaches this point, including types
          // that the switch below returns on.
          long newMessageTime = message.getModified().getTime();
          settings.saveInSettings("MarkNotificationCreatedMessageTime", newMessageTime, true);
          int notificationType = getNotificationType(message);
          Log.d(TAG, "newMessageTime:  "+newMessageTime+ " was save in shared prefrences. message id is: "+ messageId);
          // Each case picks the icon, title and body. NOTIF_TYPE_NONE, such as a call log entry
          // that is not a missed call, takes the default branch and returns without posting.
          // Voice, message and call save the message id under the key that
          // createNotificationFromBoot reads; video and HQ data save nothing.
          switch (notificationType)
          {
            default: return;
            case NOTIF_TYPE_VOICE:
            {
              Log.d(TAG, "Notification type: VOICE");
              settings.saveInSettings("MarkNotificationCreatedVoiceMessage", messageId, true);
              icon = R.drawable.icon_voice_notification;
              // For a single voice item the sender's name is the title and the body says voicemail
              // or voice text depending on the exact message type.
              if (count == 1)
              {
                contentTitle = contactName;
                if (message.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE)
                  contentText = getText(R.string.singleNotificationContentText_newVoiceMail);
                else
                  contentText = getText(R.string.singleNotificationContentText_newVoiceText);
              }
              else
              {
                // With count 3 the title becomes "3 " followed by the voice-messages resource
                // text.
                s.append(count).append(" ").append(getText(R.string.multipleNotificationContentTitle_XvoiceMessages));
                contentTitle = s;
                contentText = getText(R.string.multipleNotificationContentText_XvoiceMessages);
              }
              break;
            }  
            case NOTIF_TYPE_MESSAGE:
            {
              Log.d(TAG, "Notification type: MESSAGE");
              settings.saveInSettings("MarkNotificationCreatedMessage", messageId, true);
              icon = R.drawable.icon_message_notification;
              if (count == 1)
              {
                contentTitle = contactName;
                // An empty body on a single message is replaced by text describing its
                // attachments, based on their count and type.
                if (TextUtils.isEmpty(textMessageLine1))
                  textMessageLine1 = Utils.getMmsAlternateText(attachmentCount.value,
                      attachmentType);
                contentText = textMessageLine1;
              }
              else
              {
                s.append(count).append(" ").append(getText(R.string.multipleNotificationContentTitle_XnewMessages));
                contentTitle = s;
                contentText = getText(R.string.multipleNotificationContentText_XnewMessages);
              }
              break;
            }
            case NOTIF_TYPE_CALL:
            {
              Log.d(TAG, "Notification type: CALL");
              settings.saveInSettings("MarkNotificationCreateCallMessage", messageId, true);
              icon = R.drawable.icon_missed_call_notification;
              if (count == 1)
              {
                contentTitle = getText(R.string.notificationTickerText_missedCallFrom);
                contentText = contactName;
              }
              else
              {
                s.append(count).append(" ").append(getText(R.string.multipleNotificationContentTitle_XmissedCalls));
                contentTitle = s;
                contentText = getText(R.string.multipleNotificationContentText_XmissedCalls);
              }
              break;
            } 
            case NOTIF_TYPE_VIDEO:
            {
              icon = R.drawable.icon_missed_video_call;
              if (count == 1)
              {
                contentTitle = getText(R.string.notificationTickerTxt_missedVideoCall);
                contentText = contactName;
              }
              else
              {
                s.append(count).append(" ").append(getText(R.string.multipleNotificationContentTitle_XmissedVideoCalls));
                contentTitle = s;
                contentText = getText(R.string.multipleNotificationContentTxt_XmissedVideoCalls);
              }
              break;
            } 
            case NOTIF_TYPE_HQ_DATA:
            {
              icon = R.drawable.icon_missed_hq_call;
              if (count == 1)
              {
                contentTitle = getText(R.string.notificationTickerTxt_missedHqDataCall);
                contentText = contactName;
              }
              else
              {
                s.append(count).append(" ").append(getText(R.string.multipleNotificationContentTitle_XmissedHqDataCalls));
                contentTitle = s;
                contentText = getText(R.string.multipleNotificationContentTxt_XmissedHqDataCalls);
              }
              break;
            }            
          }
          // For any single non-voice item with at least one attachment, the body becomes the
          // message text, or the attachment description when that text is empty, replacing what
          // the switch chose.
          if (notificationType != NOTIF_TYPE_VOICE && 
              attachmentCount.value >= 1 && count == 1)
          {
            if (TextUtils.isEmpty(textMessageLine1))
              contentText = Utils.getMmsAlternateText(attachmentCount.value,
                  attachmentType);
            else
              contentText = textMessageLine1;
          }
          // sameThread stays true unless one of the recent messages has a different thread id.
          // Example: conversation 7 and recent threads 7, 7, 9 give false at the third entry; a
          // null or empty msgs leaves it true.
          long tempThread = 0;
          long conversationId = message.getThreadId();
          Log.d(TAG, "calling show notification for message ID =  "+messageId);
          boolean sameThread = true;
          for (int threadIndex = 0 ; msgs != null && threadIndex<msgs.length; threadIndex++)
          {
            tempThread = msgs[threadIndex].getThreadId();
            if (conversationId != tempThread)
            {
              sameThread = false;
              break;
            }
          }
          
          // Checked here as well as in onHandleIntent because the boot path calls
          // createNotification directly, and there the switch that applies follows the fetched
          // message's type.
          if (shouldShowNotification(notificationType))
          {
            showNotification(notificationType, 
              message, 
              contactName.toString(), 
              conversationId, 
              count, 
              sameThread, 
              icon, 
              contentTitle, 
              contentText);
            }
          }
        } else {
          // Reached only when message is null; a zero count ends the method without logging.
          Log.d(TAG, "createNotification.  Messages count = 0. do not show notification ");
        }
    }
    
    /**
     * Maps a message type to a notification category. SMS, MMS, vCard, vCal and location become
     * MESSAGE, both voice types become VOICE, and video and HQ data calls get their own
     * categories. A call log entry becomes CALL only when its subtype is missed, so a call log
     * entry with any other subtype, or an unlisted type, gives NONE.
     */
    private int getNotificationType(IUMessage message){
      
      int msgType = message.getMessageType();
      int mstSubType = message.getSubType();
      Log.d(TAG, "getNotificationType for message id "+message.getId()+". type = "+msgType);
      int result = NOTIF_TYPE_NONE;
      switch (msgType){
      
      case IUMessage.MESSAGE_TYPE_SMS:
      case IUMessage.MESSAGE_TYPE_MMS:
      case IUMessage.MESSAGE_TYPE_VCARD: 
      case IUMessage.MESSAGE_TYPE_VCAL:
      case IUMessage.MESSAGE_TYPE_LOCATION:
        result = NOTIF_TYPE_MESSAGE;
        break;
      case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
      case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
        result = NOTIF_TYPE_VOICE;
        break;
      case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
        result = NOTIF_TYPE_VIDEO;
        break;
      case IUMessage.MESSAGE_TYPE_CALL_LOG:
        // only missed calls are notified
        if (mstSubType == IUMessage.MESSAGE_SUBTYPE_CALL_MISSED)
          result = NOTIF_TYPE_CALL;
        break;
      case IUMessage.MESSAGE_TYPE_HQ_DATA_CALL:    
        result = NOTIF_TYPE_HQ_DATA;
        break;
      }
      
      return result;
    
    }
    
    /**
     * Reads the user's switch for the category, defaulting to enabled; call, video and HQ data
     * share "mcallnotif". NONE and any value not listed, including ALL, give false.
     */
    private boolean shouldShowNotification(int notiftype){
      boolean result = false;
      switch (notiftype) {
      case NOTIF_TYPE_VOICE:
        result = settings.getBooleanFromSettings("voicenotif", true);
        break;
      case NOTIF_TYPE_CALL:
      case NOTIF_TYPE_VIDEO:
      case NOTIF_TYPE_HQ_DATA:
        result = settings.getBooleanFromSettings("mcallnotif", true);
        break;
      case NOTIF_TYPE_MESSAGE:
        result = settings.getBooleanFromSettings("txtnotif", true);
        break;
      case NOTIF_TYPE_NONE:
        result = false;
        break;
      default:
        break;
      }
      
      return result;
      
    }

    
    /**
     * Counts the silent and vibrate ringer modes as silent; getSound, the mailbox notifications
     * and the wake-up loops all use this result.
     */
    private boolean isSilent(){
    	AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int ringmode = audioManager.getRingerMode();
		Uri actualDefaultRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
		return (ringmode == AudioManager.RINGER_MODE_SILENT) || (ringmode == AudioManager.RINGER_MODE_VIBRATE) || (actualDefaultRingtoneUri == null);
    }
    
    /**
     * Only MESSAGE and VOICE get a sound, read from the "txtrng" or "voicerng" preference with the
     * system default notification URI as fallback; a silent device or any other type gives null.
     * Example: voice, normal ringer and no saved "voicerng" give the default notification URI.
     */
    private Uri getSound(int notificationType){
        Uri actualDefaultRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
		boolean issilent = isSilent();
    	Uri sound = null;
    	if (notificationType == NotificationService.NOTIF_TYPE_MESSAGE) {
    		sound = (!issilent)? Uri.parse(getPreferences().getString(
    				"txtrng",
    				actualDefaultRingtoneUri.toString())) : null;
    	} else if (notificationType == NotificationService.NOTIF_TYPE_VOICE){
    		sound = (!issilent) ? Uri.parse(getPreferences().getString(
    				"voicerng",
    				actualDefaultRingtoneUri.toString())) : null;
    	}
    	return sound;
    }

    /**
     * When "whenvibr" is 0 or unset, returns a pattern that starts at once and vibrates 1000 ms,
     * pauses 500, vibrates 1000 and pauses 500; any other value gives null.
     */
    private long[] getVibrate(boolean isSilent){
    	long vibrmode =  MetaSwitchSettings.INSTANCE.getLongFromSettings("whenvibr", 0L);
    	return (vibrmode == 0) ? new long[] { 0, 1000, 500, 1000, 500 } : null;
    }

    
    /**
     * Show mailbox setup required notification
     * 
     */
    private void showMailboxSetupRequiredNotification(){
      Log.d(TAG, "showMailboxSetupRequiredNotification");
      // get a reference to the NotificationManager
      NotificationManager    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      
      StringBuilder textAndBody = new StringBuilder();
      textAndBody.append(getString(R.string.mailboxSetupRequiredNotificationText))
                 .append(": ")
                 .append(getString(R.string.mailboxSetupRequiredNotificationContentText));
      
      Intent notificationIntent = new Intent();
      
      notificationIntent.setClass(this, ConversationListScreen.class);
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
      PendingIntent contentIntent = 
        PendingIntent.getActivity(this, 0, notificationIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationProvaider notificationProvider = 
          NotificationProviderFactory.getNotificationFactoryByBuild(android.os.Build.VERSION.SDK_INT);
        Notification notification = notificationProvider.build(this, nm, R.drawable.icon_voice_notification,
            getString(R.string.mailboxSetupRequiredNotificationTitle), 
            textAndBody.toString(),
            getString(R.string.mailboxSetupRequiredNotificationContentText), 
            contentIntent, null);
      notification.sound = getSound(NotificationService.NOTIF_TYPE_VOICE);
      
      boolean issilent = isSilent();
      notification.vibrate = getVibrate(issilent);
     
      notification.flags |=Notification.FLAG_AUTO_CANCEL;
      notification.defaults |= Notification.DEFAULT_LIGHTS;

      nm.notify(NOTIF_TYPE_VM_RESET_PASSWORD_REQUIRED, notification);
      
      boolean isillnotif = getPreferences().getBoolean("illnotif", true);
      MetaSwitchSettings.INSTANCE.saveInSettings("EXIST", true, true);
      if(isillnotif && issilent)
      {
        counter = 0;
        final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
        Runnable task1 = new Runnable()
        {
          @Override
          public void run()
          {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();
            Log.d(TAG, "ScheduledExecutorService started isScreenOn = " + isScreenOn);
            if(!isScreenOn)
            {
              PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyLock");
                wl.acquire(1000);
            }
            runs++;
            if(runs >= 2)
            {
              exec.shutdown();
              Log.d(TAG, "ScheduledExecutorService shutdown");
            }
          }
          private int runs = 0;
        };
        wakeupHandle = exec.scheduleAtFixedRate(task1, 0, 1500, TimeUnit.MILLISECONDS);
      }
    }
    /**
     * Show message notification while the user is not logged in
     * @param intent
     */
    private void showNotificationWhileNotLoggedIn(Intent intent)
    {
      Log.d(TAG, "showNotificationWhileNotLoggedIn");
      // get a reference to the NotificationManager
      NotificationManager    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      int iconResourceId = R.drawable.icon_message_notification;
      String sender = intent.getStringExtra("sender");
      String text = intent.getStringExtra("text");
      Intent activityToBeLaunchedIntent = 
        PlatformUtils.getLaunchingIntent(this, true);
      
      PendingIntent contentIntent = 
        PendingIntent.getActivity(this, 0, activityToBeLaunchedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      NotificationProvaider notificationProvider = NotificationProviderFactory.getNotificationFactoryByBuild(android.os.Build.VERSION.SDK_INT);
        Notification notification = 
            notificationProvider.build(this, nm, iconResourceId, sender, text, null, contentIntent, null);
        
      notification.flags |=Notification.FLAG_AUTO_CANCEL;
      notification.defaults = Notification.DEFAULT_ALL;
      nm.notify(NOTIF_TYPE_LOGIN, notification);
      
    }
    
    /**
     * Posts a message-category notification: it builds the ticker text, fills the launching intent
     * with the message details, picks thread or category routing, sets LED, vibration and sound,
     * and posts under the category id. When the ringer is silent and "illnotif" is on, it then
     * runs the screen wake-up.
     */
    private void showNotification(int notificationType,
      IUMessage message,
      String contactName,
      long conversationId,
      int count,
      boolean sameThread,
      int iconId,
      CharSequence title,
      CharSequence body){
      
      Log.d(TAG, "showNotification is called : count "+count+" sameThread "+sameThread);
      // get a reference to the NotificationManager
      NotificationManager    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      StringBuilder textAndBody = new StringBuilder();
      // Call tickers join title and body with a space. For a single missed call the two are then
      // swapped, so "missed call from" plus the caller's name becomes a ticker, the name becomes
      // the title and the missed-call string becomes the body.
      if(notificationType == NOTIF_TYPE_CALL)
      {
        textAndBody.append(title).append(" ").append(body);
        if(count == 1)
        {
          title = body;
          body = getString(R.string.notificationTickerText_missedCall);
        }
      }
      else
      {
        textAndBody.append(title).append(": ").append(body);
      }

      AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
      int ringmode = audioManager.getRingerMode();
      Uri actualDefaultRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
      // Repeats the isSilent test inline; unlike the mailbox paths, "illnotif" is read through the
      // settings object.
      boolean issilent = (ringmode == AudioManager.RINGER_MODE_SILENT) || (ringmode == AudioManager.RINGER_MODE_VIBRATE) || (actualDefaultRingtoneUri == null);
      boolean isillnotif = settings.getBooleanFromSettings("illnotif", true);
      
      // These extras let the launched activity open the message; "contact_id" carries the
      // display-name string, not an id.
      Intent notificationIntent = PlatformUtils.getLaunchingIntent(this, true);
      notificationIntent.putExtra("notification_intent_extra_action",
          "com.att.action.HANDLE_NOTIFICATION");
      notificationIntent.putExtra("message_id",   
          message.getId());
      notificationIntent.putExtra("contact_id",   
          contactName);
      notificationIntent.putExtra("phone_number", 
          message.getContactNumber());
      notificationIntent.putExtra("sender", 
          message.getSender());
      notificationIntent.putExtra("sender_name",
          message.getSenderName());
      notificationIntent.putExtra("message_subtype",
          message.getSubType());
      // The recipients collection is copied into a String array so it can travel as an Intent
      // extra.
      String[] recipientsArray = new String[message.recipients.size()];
      message.recipients.toArray(recipientsArray);
      
      notificationIntent.putExtra("recipients",
          recipientsArray);
      String contactLookup = ContactUtils.getAvatarContactLookup(message.getThreadId(), 
          EncoreApplication.getInstance().getAppService(ConversationListModelProvider.class));
      notificationIntent.putExtra("lookup", contactLookup);
      // The lookup key becomes a contacts lookup URI, which is passed to the notification provider
      // along with the text.
      Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookup);
      // Several messages spread over different threads route by category ("filter_type" set to the
      // type). A single message, or several in one thread, route to that thread with "filter_type"
      // ALL. Example: count 2, both in thread 7, gives thread_id 7 and ALL.
      if (count != 1 && !sameThread)
      {

        notificationIntent.putExtra("filter_type", 
            notificationType);
      }
      else
      {

        notificationIntent.putExtra("thread_id",
            conversationId);
        notificationIntent.putExtra("filter_type",
            NOTIF_TYPE_ALL);
      }
      notificationIntent.putExtra("notification_originator", true);

      // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent from an earlier
      // post gets these newer extras.
      PendingIntent contentIntent = 
        PendingIntent.getActivity(this, 0, notificationIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationProvaider notificationProvider = NotificationProviderFactory.getNotificationFactoryByBuild(android.os.Build.VERSION.SDK_INT);
        Notification notification = notificationProvider.build(this, nm, iconId, title.toString(), body.toString(),
            textAndBody.toString(), contentIntent, contactUri);
        
      notification.ledARGB = Color.RED;
      // flags is assigned, not OR'd, so any flags the provider set are replaced before auto-cancel
      // is added below; the LED blinks red 200 ms on and 200 ms off.
      notification.flags = Notification.FLAG_SHOW_LIGHTS;
      notification.ledOnMS = 200; 
      notification.ledOffMS = 200;
      
      Context context = getApplicationContext();
      
      // When the user dismisses the notification, a one-shot broadcast goes to
      // ClearAnnunciatorReceiver; tapping it instead launches contentIntent.
      notification.deleteIntent=PendingIntent.getBroadcast(context, 0, 
          new Intent(context, ClearAnnunciatorReceiver.class), 
          PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_ONE_SHOT);

      notification.flags |=Notification.FLAG_AUTO_CANCEL;
      notification.defaults |= Notification.DEFAULT_LIGHTS;

      
      notification.vibrate = getVibrate(issilent);

      // Sound here comes from the settings object's "txtrng" or "voicerng" values, not from the
      // "notifpref" file that getSound reads; other categories and silent devices get no sound
      // set.
      if (notificationType == NotificationService.NOTIF_TYPE_MESSAGE && !issilent) 
      {
        notification.sound = Uri.parse(settings.getStringFromSettings("txtrng", 
            actualDefaultRingtoneUri.toString()));
      } 
      else if (notificationType == NotificationService.NOTIF_TYPE_VOICE && !issilent) 
      {
        notification.sound = Uri.parse(settings.getStringFromSettings("voicerng", 
          actualDefaultRingtoneUri.toString()));
      }
      // If posting is refused with SecurityException, the ticker text is shown as a long toast
      // posted through mHandler. Any other exception is logged only, and both cases fall through
      // to the wake-up below.
      try {
          nm.notify(notificationType, notification);
      } catch (SecurityException se) {
          Log.e(TAG, "notify security exception ", se );
          final String ticker = textAndBody.toString();
          mHandler.post(new Runnable(){
              @Override
              public void run()
              {
                  Toast toast = Toast.makeText(getApplicationContext(), ticker, Toast.LENGTH_LONG);
                  toast.setDuration(Toast.LENGTH_LONG);
                  toast.show();
              }
          });
      } catch (Exception e) {
          Log.e(TAG, "notify exception ", e);
      }


      
      // Same two-run wake-up as in showMailboxFullNotification: a fresh executor per call,
      // stopping itself after the second run.
      if(isillnotif && issilent)
      {
        counter = 0;
        final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
        Runnable task1 = new Runnable()
        {
          @Override
          public void run()
          {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();
            Log.d(TAG, "ScheduledExecutorService started isScreenOn = " + isScreenOn);
            if(!isScreenOn)
            {
              PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyLock");
                wl.acquire(1000);
            }
            runs++;
            if(runs >= 2)
            {
              exec.shutdown();
              Log.d(TAG, "ScheduledExecutorService shutdown");
            }
          }
          private int runs = 0;
        };
        wakeupHandle = exec.scheduleAtFixedRate(task1, 0, 1500, TimeUnit.MILLISECONDS);
      }
    }
    
    /**
     * Binding is not supported; the service is only ever started with intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }

}
