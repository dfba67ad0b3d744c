/*
 * Receives action requests as intents, each naming its action in the SYNCMANGER_ACTION extra, and
 * carries out message-store work for them. That work covers read, favorite and delete state
 * changes, sending, resending and retrieving messages, MMS send and retrieve results, incoming
 * messages, SMS-based authorization, spam reports, location and business lookups, and provisioning
 * reports. onHandleIntent first makes sure the shared controllers map has been loaded, then gives
 * each intent its own RunIntent thread, whose run method dispatches on the action and finally
 * refreshes the widget and requests a UINBOX_UPDATED update when the handler asks for it. Results
 * go out as intents started toward BusinessLogicReceiver, NotificationService and
 * SyncManagerRefresh. Location work lives in the nested EncoreLocationManager, whose handler
 * threads share one static cancel flag.
 */
package com.att.uinbox.syncmanager;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.mms.MmsConfig;
import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.appservices.interfaces.ConversationListModelProvider;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.encore.ui.receiver.NotificationService;
import com.att.http.EncoreHTTPRequestHandlerException;
import com.att.http.EncoreHttpResponseWrapper;
import com.att.http.HTTPRequestHandler;
import com.att.http.HttpController;
import com.att.interfaces.IProgressInformation;
import com.att.interfaces.IVisitObserver;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.mobile.android.forwardcapabilities.networkperformance.NetworkPerformanceEnhancer;
import com.att.ui.UInboxException;
import com.att.ui.data.Attachment;
import com.att.ui.filter.ConversationFilter;
import com.att.ui.model.UInboxManager;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.login.LoginConstants;
import com.att.uinbox.login.TGuardController;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UMessageFactory;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.CpmUtils;
import com.att.uinbox.protocol.DataSmsUtils;
import com.att.uinbox.protocol.MetaswitchUtils;
import com.att.uinbox.protocol.SpamUtils;
import com.att.uinbox.protocol.VvmUtils;
import com.att.uinbox.provisioning.NimbusProvisioningUtils;
import com.att.uinbox.smsauthentication.SmsAuthenticator;
import com.att.uinbox.visitors.UMessageFavoriteVisitor;
import com.att.uinbox.visitors.UMessageReadVisitor;
import com.att.uinbox.visitors.UMessageReceiveVisitor;
import com.att.uinbox.visitors.UMessageRetrieveVisitor;
import com.att.uinbox.visitors.UMessageSendVisitor;
import com.att.utils.ReadStateUtils;
import com.att.widget.EncoreWidgetHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

/**
 * The IntentService queue worker only starts threads here, so several actions can run at the same
 * time. Methods marked synchronized lock this service instance and therefore run one at a time
 * relative to each other.
 */
public class SyncManager extends IntentService {

	/**
	 * 30000 ms, that is 30 seconds; handleMessageFailed uses the same 30000 ms delay as a literal.
	 */
	private static final long RETRY_ACTION = 30000L;
	/**
	 * Intent action string that depositMessage uses when it addresses SyncManagerRefresh.
	 */
	public static final String SYNC_MANAGER_ACTION = "com.att.action.SYNCMANAGER";

	private static final String TAG = "SyncManager";
	/**
	 * Static, so it outlives each service instance. onHandleIntent only checks it for null to
	 * decide whether the UinboxService must be obtained first, and it is filled from that
	 * service's controllers.
	 */
	private static Map<String, IController> controllers;
	/**
	 * Created in onCreate and used by the four location actions; its handlers share the static
	 * cancel flag in EncoreLocationManager.
	 */
	EncoreLocationManager locationManager = null;
	/**
	 * Application context from EncoreApplication, used to start the update and notification
	 * services and for the default-SMS-app check on incoming MMS.
	 */
	private Context _context;

	public SyncManager() {
		super(TAG);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound to the service itself; the location handlers use it for their result intents,
		// resource lookups and saving the downloaded map image.
		locationManager = new SyncManager.EncoreLocationManager(this);
		_context = EncoreApplication.getContext();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent is not passed on to the queue, because onHandleIntent reads extras from it
		// without a null check; START_NOT_STICKY asks the system not to restart the service for
		// it.
		if (intent == null) {
			return START_NOT_STICKY;
		}

		Log.w("[SyncManager] in onStartCommand", "Invoke action " + intent.getStringExtra(IntentExtraNames.SYNCMANGER_ACTION)); 

		// super queues the intent for onHandleIntent; its return value is replaced by the line
		// below.
		super.onStartCommand(intent, flags, startId);

		// START_REDELIVER_INTENT makes the system deliver the intent again if the process is
		// killed before the service stops itself.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Runs on the IntentService worker thread but returns quickly: the real work goes to a
	 * RunIntent thread, either right away or once the UinboxService callback delivers the
	 * controllers.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.w(TAG, "onHandleIntent.action = " + intent.getStringExtra(IntentExtraNames.SYNCMANGER_ACTION));

		// a new location request resets the cancel flag of get location image/location by address/business location
		if (isAction(ExtraSyncManagerActionValues.GET_MY_LOCATION, intent) || isAction(ExtraSyncManagerActionValues.FIND_ADDRESS, intent) || isAction(ExtraSyncManagerActionValues.FIND_BUSINESS, intent) || isAction(ExtraSyncManagerActionValues.GET_BUSINESS_LOCATION, intent)) {
			// The reset happens here, before the worker thread starts, so a cancel issued after
			// this point is still seen by the new request's checks.
			EncoreLocationManager.setGetLocationCanceled(false);
		}

		// The first intents after process start find no controllers; each registers its own
		// listener, which keeps that intent and runs it once the service is instantiated.
		if (controllers == null) {
			EncoreApplication.getUinBoxService(new SyncManagerUinboxServiceListener(intent));
		} else {
			performIntentAsyncAction(intent);
		}

	}

	/**
	 * Carries one pending intent across the asynchronous UinboxService lookup and stores the
	 * controllers in the static field before running it.
	 */
	class SyncManagerUinboxServiceListener implements UinBoxServiceListener {

		private Intent intent;

		public SyncManagerUinboxServiceListener(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void uInboxServiceInstantiated(UinboxService service) {
			controllers = service.getControllers();
			// Runs on whichever thread delivers the callback; the intent is moved to its own
			// RunIntent thread in any case.
			performIntentAsyncAction(intent);
		}

	}

	/**
	 * Each intent gets a fresh RunIntent thread, so actions are not serialized by the
	 * IntentService queue.
	 */
	private void performIntentAsyncAction(Intent intent) {
		// RUNNING IN BACKGROUND WITH NEW THREAD
		RunIntent consyn = new RunIntent(intent);
		consyn.start();
	}

	/**
	 * Executes one intent's action and also observes the send visitors it starts, requesting an
	 * update broadcast for every progress, success and failure report.
	 */
	private class RunIntent extends Thread implements IVisitObserver {

		private Intent intent;

		public RunIntent(Intent intent) {
			super("RunIntent");
			this.intent = intent;
		}

		@Override
		public void run() {
			// The two flags are set per branch and acted on after the dispatch; branches that
			// return early skip both the widget refresh and the update broadcast.
			boolean isNeedToUIUpdate = false;
			boolean isNeedToUpdateWidet = false;

		// When the network-performance setting is on, this thread's id is tagged with the action
		// name for NetworkPerformanceEnhancer.
		if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isNetworkPerformanceEnabled", false)) {
				NetworkPerformanceEnhancer.mapTidToComponentName(Thread.currentThread().getId(),"SyncManager "+intent.getStringExtra(IntentExtraNames.SYNCMANGER_ACTION)); //Network Performance
		}

			// Read once with -1 as default. This id is broadcast at the end, even for actions
			// whose own handlers read the id with another default.
			long messageId = intent.getLongExtra(IntentExtraNames.MESSAGE_ID, -1);

			if (isAction(ExtraSyncManagerActionValues.REPORT_STATUS_TO_NIMBUS, intent)) {
				handleReportToNimbus(intent);
			} else if (isAction(ExtraSyncManagerActionValues.MESSAGE_MMS_SENT, intent)) {
				// handleResponseOnSentMMS broadcasts on success itself, so it returns true only
				// for its failure paths.
				isNeedToUIUpdate = handleResponseOnSentMMS(intent);
			} else if (isAction(ExtraSyncManagerActionValues.MESSAGE_MMS_RETRIEVE, intent)) {
				// The widget is refreshed only when the retrieve result asks for a UI update.
				isNeedToUIUpdate = handleResponseOnRetrieveMMS(intent);
				if (isNeedToUIUpdate) {
					isNeedToUpdateWidet = true;
				}
			} else if (isAction(ExtraSyncManagerActionValues.MESSAGE_SENT_FAILD, intent)) {
				// The first failure schedules a retry and returns false; the second marks the
				// message as failed and returns true.
				isNeedToUIUpdate = handleMessageFailed(intent);
			} else if (isAction(ExtraSyncManagerActionValues.GOT_NEW_MESSAGE, intent)) {
				isNeedToUIUpdate = invokeGotNewMessage(intent);
				if (isNeedToUIUpdate) {
					isNeedToUpdateWidet = true;
				}
			} else if (isAction(ExtraSyncManagerActionValues.SET_MESSAGE_READ_STATE, intent)) {
				// The widget is refreshed for both read and unread requests, while the UI
				// broadcast follows setMessageReadState, which returns true only for read.
				isNeedToUpdateWidet = true;
				isNeedToUIUpdate = setMessageReadState(intent.getLongExtra(IntentExtraNames.MESSAGE_ID, -1), intent.getStringExtra(IntentExtraNames.IS_READ));
			} else if (isAction(ExtraSyncManagerActionValues.SET_THREAD_READ_STATE, intent)) {
				isNeedToUpdateWidet = true;
				// True only when the thread had unread messages.
				isNeedToUIUpdate = setThreadReadState(intent.getLongExtra(IntentExtraNames.THREAD_ID, -1));
			} else if (isAction(ExtraSyncManagerActionValues.SET_MESSAGE_FAVORITE_STATE, intent)) {
				isNeedToUIUpdate = setMessageFavoriteState(intent.getLongExtra(IntentExtraNames.MESSAGE_ID, -1), intent.getStringExtra(IntentExtraNames.IS_FAVORITE));
			} else if (isAction(ExtraSyncManagerActionValues.DELETE_UNUSED_ATTACHMENTS, intent)) {
				// Uses the id read above, so a missing extra passes -1.
				MBox.getInstance().deleteUnusedMessageAttachments(messageId);
			} else if (isAction(ExtraSyncManagerActionValues.MARK_MESSAGES_AS_DELETED, intent)) {
				Log.v(TAG, "Handling the event " + ExtraSyncManagerActionValues.MARK_MESSAGES_AS_DELETED);
				// The UI update is set up front, but the error returns below leave run before any
				// broadcast.
				isNeedToUIUpdate = true;
				// The ids travel as a ParcelableLongArray inside a Bundle that is stored under the
				// same key as the array inside it.
				Bundle bundle = intent.getParcelableExtra(IntentExtraNames.IDS_TO_MARK_AS_DELETED);
				Utils.ParcelableLongArray  parcelableLongArray = (Utils.ParcelableLongArray) bundle.getParcelable(IntentExtraNames.IDS_TO_MARK_AS_DELETED);
				ArrayList<Long> IDs = parcelableLongArray.getLongArrayList();

				// The delete flags arrive as strings and are compared with "true".
				boolean isDeleteAll = intent.getBooleanExtra(IntentExtraNames.IS_DELETE_ALL, false);
				boolean deleteFavoriteMessages = intent.getStringExtra(IntentExtraNames.MARK_FAVORITE_MESSAGES_AS_DELETED).equals(ExtraBooleanValues.TRUE);
				long currentTime = System.currentTimeMillis();

				// With no favorites in the store there is nothing to keep, so a delete-all is
				// treated as including favorites; this lets the full-wipe path below be taken.
				if (isDeleteAll && !MBox.getInstance().areFavoriteMessageExist()) {
					deleteFavoriteMessages = true;
				}
				// When true, IDs holds thread ids rather than message ids.
				boolean isThreadToDelete = intent.getStringExtra(IntentExtraNames.ARE_THREADS_TO_BE_MARKED_AS_DELETED).equals(ExtraBooleanValues.TRUE);
				int filterType = intent.getIntExtra(IntentExtraNames.FILTER_TYPE, 1);
				// With a filter other than 1, delete-all replaces IDs with every message id
				// matching that filter (thread id 0 is passed) and switches to per-message
				// deletion.
				if (isDeleteAll && filterType != 1) {//need to get all the ids of the specific filter
					isThreadToDelete = false;
					try {
						IDs = MBox.getInstance().getAllMessageIdsForThreadAndFilter(0L,ConversationFilter.toThreadFilterType(filterType));
					} catch (UInboxException e) {
						Log.e(TAG, e);
						return;
					}
				}
				// With a filter other than 1 and a selection, each selected thread id is expanded
				// into its message ids that match the filter. For example, threads 5 and 9 with 3
				// and 2 matching messages give a list of 5 message ids.
				if(!isDeleteAll && filterType != 1) {//need to get the messages id only for threads with this specific type
					try {
						isThreadToDelete = false;
						List<Long> filteredIds = new ArrayList<Long>();
						for (Long threadId : IDs) {
							filteredIds.addAll(MBox.getInstance().getAllMessageIdsForThreadAndFilter(threadId, ConversationFilter.toThreadFilterType(filterType)));
						}
						// The cast holds because filteredIds is created as an ArrayList.
						IDs = (ArrayList<Long>)filteredIds;
					} catch (UInboxException e) {
						Log.e(TAG, e);
						return;
					}
				}
				// Can be true only with filter 1, since both filtered branches clear
				// isThreadToDelete.
				final boolean isClearAllMessagesSelected = isThreadToDelete && isDeleteAll;

				// Full-wipe path: every thread is marked (null list), all native messages are
				// removed, and SyncManagerRefresh is started with CLEAR_ALL_MESSAGES.
				if (isClearAllMessagesSelected && deleteFavoriteMessages) {
					Log.i(TAG, "Send REFRESH intent with " + ExtraSyncManagerActionValues.CLEAR_ALL_MESSAGES + " action");
					DeleteManager.INSTANCE.markThreadsAsDeleted(null, deleteFavoriteMessages, isClearAllMessagesSelected, false);
					DeleteManager.INSTANCE.deleteCompleted();
					DeleteManager.INSTANCE.deleteAllNativeMessages();

					Intent refreshIntent = new Intent("com.att.action.REFRESH", null, EncoreApplication.getContext(), SyncManagerRefresh.class);
					refreshIntent.putExtra(IntentExtraNames.SYNCMANGER_ACTION, ExtraSyncManagerActionValues.CLEAR_ALL_MESSAGES);

					EncoreApplication.getContext().startService(refreshIntent);

				} else {
					// In the other cases only the selected threads or messages are marked, and
					// native deletion then works from the marked rows.
					if (isThreadToDelete) {
						DeleteManager.INSTANCE.markThreadsAsDeleted(IDs, deleteFavoriteMessages, isClearAllMessagesSelected, true);
					} else {
						DeleteManager.INSTANCE.markMessagesAsDeleted(IDs, deleteFavoriteMessages);
					}

					// now delete the messages from Native!
					// the messages are marked as deleted in Encore DB
					// so we can get the Native IDs and delete from Native DB and
					// then delete from Encore DB

					MBox mb = MBox.getInstance();
					long[] ids;
					int offset = 0;
					StringBuilder smsIds = new StringBuilder();
					StringBuilder mmsIds = new StringBuilder();
					StringBuilder callLogIds = new StringBuilder();
					do {
						// Pages through the marked messages 200 at a time; the call fills the
						// three builders with native ids per kind and returns the page's Encore
						// ids. Example: 450 marked messages give pages of 200, 200 and 50, and the
						// short last page ends the loop.
						ids = mb.findAllMarkedAsDeletedMessages(smsIds, mmsIds, callLogIds, null, 200, offset);
						DeleteManager.INSTANCE.deleteCompleted();

						if (ids != null && ids.length > 0) {
							DeleteManager.INSTANCE.deleteAllMarkedAsDeletedFromNative(smsIds, mmsIds, callLogIds);
							// The offset grows by the page length so the next query starts after
							// the rows already handled.
							offset += ids.length;
						}

						//update the status of the un-reconciled messages of these ids
						try {
							// The same page's Encore ids are given the value -1 in the
							// unreconciled-messages table; a failure here is logged and paging
							// continues.
							MBox.getInstance().getUnReconciledMsgsDB().updateMessagesByEncoreIds(ids, -1);
						} 
						catch (UInboxException e) {
							Log.e(TAG, e);
						}

						// The builders are reused across pages, so they are emptied before the
						// next query appends to them.
						smsIds.delete(0, smsIds.length());
						mmsIds.delete(0, mmsIds.length());
						callLogIds.delete(0, callLogIds.length());
					} while (ids != null && ids.length == 200);

					// Attachments not owned by any remaining message are removed; currentTime,
					// taken before deletion started, is passed along with the surviving ids.
					long[] nonDeletedIds = mb.getMessagesDB().getAllNonDeletedMessagesIDs();
					Log.i(TAG, "Messages were mark as deleted, removing all 'zombie' attachments");
					MBox.getInstance().deleteAllZombieAttachments(nonDeletedIds, currentTime);
				}

			} else if (isAction(ExtraSyncManagerActionValues.DELETE_MESSAGES_REQUEST_FROM_SERVER, intent)) {
				// An empty or missing id list returns before the broadcast; otherwise
				// DeleteManager removes the messages the server named.
				isNeedToUIUpdate = true;
				Bundle bundle = intent.getParcelableExtra(IntentExtraNames.IDS_TO_MARK_AS_DELETED);
				ArrayList<Long> IDs = ((Utils.ParcelableLongArray) bundle.getParcelable(IntentExtraNames.IDS_TO_MARK_AS_DELETED)).getLongArrayList();

				if (IDs == null || IDs.isEmpty()) {
					return;
				}
				DeleteManager.INSTANCE.deleteMessagesByServerRequest(IDs);
			} else if (isAction(ExtraSyncManagerActionValues.CLEAR_MWI, intent)) {
				MetaswitchUtils.clearMWI();
			} else if (isAction(ExtraSyncManagerActionValues.SEND_DRAFT, intent)) {
				// GROUP_MODE defaults to true, so without the extra the message is not forced to
				// broadcast; group mode off forces it.
				long msgId = intent.getLongExtra(IntentExtraNames.MESSAGE_ID, -1);
				Log.v(TAG, "SyncManager sendMessage, messageId = " + messageId);

				MBox mbox = MBox.getInstance();
				IUMessage message = mbox.getMessageByMessageId(msgId);
				if (message != null) {
					message.setToForceBroadcast(!intent.getBooleanExtra(IntentExtraNames.GROUP_MODE, true));
					isNeedToUIUpdate = true;
					// This RunIntent observes the send, so progress and result each produce an
					// update broadcast.
					message.accept(new UMessageSendVisitor(), this);
				}
			} else if (isAction(ExtraSyncManagerActionValues.RESEND, intent)) {
				// The default id here is 0 rather than -1.
				long msgId = intent.getLongExtra(IntentExtraNames.MESSAGE_ID, 0);

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SyncManager.this);
				// The SENT_FAILED_<id> preference means handleMessageFailed scheduled a retry
				// alarm for this message; a manual resend cancels the failed-send alarm.
				if (pref.contains("SENT_FAILED_" + msgId)) {
					AlarmManagerMediator alarmManagerMediator = EncoreApplication.getInstance().getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
					alarmManagerMediator.cancelAlarmForFailedSendMessage(SyncManager.this);
				}

				Log.v(TAG, "SyncManager Resend Message, messageId = " + messageId);
				MBox mbox = MBox.getInstance();
				IUMessage message = mbox.getMessageByMessageId(msgId);
				if (message != null) {
					/*
					 * On resending, the related id must be the id of the message itself
					 */
				
					if (message.getId() != message.getRelatedId()) {
						// The related id is rewritten both in the related_msg_id column and on the
						// object, so the send visitor sees the same value as the store.
						ContentValues newData = new ContentValues();
						newData.put("related_msg_id", message.getId());
						mbox.updateMessage(message.getId(), newData);
						message.setRelatedId(message.getId());
					}
					
					message.accept(new UMessageSendVisitor(), this);
				}

				isNeedToUIUpdate = true;
			} else if (isAction(ExtraSyncManagerActionValues.RETRIEVE_MSG, intent)) {
				// retrieveIUMessage returns true in every case, so the update flag is set
				// unconditionally.
				retrieveIUMessage(messageId);
				isNeedToUIUpdate = true;

			} else if (isAction(ExtraSyncManagerActionValues.RETRIEVE_DATA_SMS, intent)) {
				// The raw SMS text arrives in the standard EXTRA_TEXT key.
				String text = intent.getStringExtra("android.intent.extra.TEXT");
				DataSmsUtils.handleIncomingSMS(text);
			} else if (isAction(ExtraSyncManagerActionValues.GET_MY_LOCATION, intent)) {
				// Location handlers send their own result intents and return, so no widget refresh
				// or update broadcast follows.
				locationManager.handleGetMyLocation(intent);
				return;
			} else if (isAction(ExtraSyncManagerActionValues.FIND_ADDRESS, intent)) {
				locationManager.handleFindAddress(intent);
				return;
			} else if (isAction(ExtraSyncManagerActionValues.FIND_BUSINESS, intent)) { 
				locationManager.handleFindBusiness(intent);
				return;
			} else if (isAction(ExtraSyncManagerActionValues.GET_BUSINESS_LOCATION, intent)) {
				locationManager.handleGetBusinessLocation(intent);
				return;
			} else if (isAction(ExtraSyncManagerActionValues.SMS_AUTH_SEND_POST_SMS_REQUEST, intent)) {
					try {
						// An exception thrown out of the request loop skips its final notify block
						// and is only logged here.
						sendRequestForSmsAuthentication(intent);
					} catch (ClientProtocolException e) {
						Log.e("sendRequestForSmsAuthentication :",e);
					} catch (IOException e) {
						Log.e("sendRequestForSmsAuthentication :",e);
					} catch (EncoreHTTPRequestHandlerException e) {
						Log.e("sendRequestForSmsAuthentication :",e);
					}
			} else if (isAction(ExtraSyncManagerActionValues.SMS_AUTH_RECIVED, intent)) {
				handleNewSmsAuthentication(intent);
			} else if (isAction(ExtraSyncManagerActionValues.SMS_AUTH_RECEIVE_SMS_TOKEN_TIMEOUT, intent)) {
				Log.v(TAG, "SyncManager Event " + ExtraSyncManagerActionValues.SMS_AUTH_RECEIVE_SMS_TOKEN_TIMEOUT + " - SMS with SMS TOKEN was NOT received !!");
				// On timeout the login status is set, the USED_CTN_VERIFIED and SENT_CTN settings
				// are cleared, and the SmsAuthenticator monitor is notified.
				LoginController.INSTANCE.setLoginStatus(10004L);
				Log.v(TAG, "AUTHZ : got sms timout - reseting verified CTN");
				MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.USED_CTN_VERIFIED.name(), null, true);
				MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.SENT_CTN.name(), null, true);
				// notify must be called while holding SmsAuthenticator.INSTANCE's monitor,
				// otherwise it throws IllegalMonitorStateException; it wakes one thread waiting on
				// that monitor, if any.
				synchronized (SmsAuthenticator.INSTANCE) {
					Log.d(TAG, "@@@ SyncManager Event " +ExtraSyncManagerActionValues.SMS_AUTH_RECEIVE_SMS_TOKEN_TIMEOUT +".   SmsAuthenticator.INSTANCE.notify ");
					SmsAuthenticator.INSTANCE.notify();
				}
			} else if (isAction(ExtraSyncManagerActionValues.MARK_ALL_UNREAD_CALL_LOGS_AS_READ, intent)) {
				// The widget refresh and the UI broadcast both follow whether any call log was
				// changed.
				isNeedToUIUpdate = markUnreadCallsAsRead();
				isNeedToUpdateWidet = isNeedToUIUpdate;
			} else if (isAction(ExtraSyncManagerActionValues.ALU_SETUP_QUERY_VVM, intent)){
				VvmUtils.queryVvmDuringAluSetup();
			} else if (isAction(ExtraSyncManagerActionValues.REPORT_AS_SPAM, intent)) {
				// The message arrives serialized in the intent, so this is a deserialized copy;
				// the spam flag is set on it and persisted by id.
				IUMessage msg = (IUMessage)intent.getSerializableExtra(IUMessage.class.getName());
				if (msg != null) {
					try {
						msg.setSpam(true);
						MBox.getInstance().getMessagesDB().markMessageAsSpam(msg.getId(), 1);
						Log.v(TAG, "spam: forwarding message as spam " + msg.getId());
						String spam = SpamUtils.INSTANCE.getSpamServiceNumber();
						// The forward is built as a new draft addressed to the spam service
						// number, with the same message type as the reported message.
						IUMessage fwSpamMessage = UInboxManager.INSTANCE.addIUMessageDraft(spam, false, msg.getMessageType(), false, -1L, "");
						if(msg.attachments != null){
							Attachment[] atts = msg.attachments;
							// Each attachment is copied by opening its mediaUri as a local file
							// path; a missing file throws FileNotFoundException and ends the
							// report after the draft has been created.
							for (int i=0; i<atts.length; i++) {
								UInboxManager.INSTANCE.addAttachementToDraft(fwSpamMessage.getId(), new FileInputStream(atts[i].mediaUri),
										atts[i].fileName, atts[i].mimeType);
							}
						}
						// The saved key is contactNumber_id; for id 42 and number N it is "N_42".
						MetaSwitchSettings.INSTANCE.saveSpamMessage(msg.getContactNumber() + "_" + msg.getId());
						// The text is set without a UI broadcast, and the draft is marked READ
						// with the send-in-progress subtype before sendDraft, which is told not to
						// notify the user.
						UInboxManager.INSTANCE.updateIUDraft(fwSpamMessage.getId(), msg.getText(), false);//do not broadcast UI update
						MBox.getInstance().updateMessageStatusAndSubType(fwSpamMessage.getId(), IUMessage.Status.READ, IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS);
						MBox.getInstance().getThreadsLookUpDB().print();
						UInboxManager.INSTANCE.sendDraft(fwSpamMessage.getId(), false);//we don't need to notify the user for the message sending

						//open the thread screen if needed
						if(!intent.getBooleanExtra(IntentExtraNames.SPAM_FROM_CLS, Boolean.FALSE)){
							SpamUtils.INSTANCE.openThread(fwSpamMessage.getThreadId(), EncoreApplication.getInstance().getAppService(ConversationListModelProvider.class));
						}
					} catch (UInboxException uie) {
						Log.e(TAG, "spam: fail to report message as spam", uie);
					} catch (FileNotFoundException fnfe) {
						Log.e(TAG, "spam: fail to report message as spam", fnfe);
					}
				}
			} else if(isAction(ExtraSyncManagerActionValues.REPORT_ACTIVE_USER_STATUS_TO_NIMBUS, intent)){
				// The active-user report is skipped, not retried, when no network is connected.
				if(NetworkConnectivityManager.isNetworkConnected()){
					NimbusProvisioningUtils.sendUserActiveStatusToNimbus();
				}else{
					Log.d(TAG, "report active user to nimbus - no internet connection !");
				}
			}

			// Widget first, then the UI broadcast with the id read at the top of run.
			if (isNeedToUpdateWidet) {
				updateWidget();
			}

			if (isNeedToUIUpdate) {
				broadcastUInboxUpdated(messageId);
			}

		}

		/**
		 * Posts the request-token form for the ReqID extra to the RequestSmsTokenUrl extra and
		 * turns the reply into a login status. A 201 invalid-credentials error inside a 200 reply
		 * is retried up to twice: three such replies in a row give retries 0, 1, 2, and on the
		 * third the USED_CTN_VERIFIED setting is cleared and the loop ends. A non-200 status, an
		 * error body or a null reply each set shouldNotify for the final block.
		 */
		private synchronized void sendRequestForSmsAuthentication(Intent intent)
				throws ClientProtocolException, IOException,
				EncoreHTTPRequestHandlerException {
			
			int retries = 0; /* number of retries against 201 ERROR */
			boolean shouldRetry = true; /* makes the loop send the request at least once */
			
			Log.d(TAG, "AUTHZ : sendRequestForSmsAuthentication Started ");

			String requestIdStr = intent.getStringExtra("ReqID");

			String url = intent.getStringExtra("RequestSmsTokenUrl");

			boolean shouldNotify = false;

			List<NameValuePair> pairs = SmsAuthenticator.INSTANCE.getRequestSmsTokenPostPairs(requestIdStr);

			// Resets the ignore flag that handleNewSmsAuthentication sets to true after accepting
			// a token.
			SmsAuthenticator.INSTANCE.setIgnoreSms(false);
			
        	// Holds only HTTP 500; it is passed to sendTGuardPostRequest together with the two
        	// counts 2 and 2.
        	ArrayList<Integer> httpStatusList= new ArrayList<Integer>();
            httpStatusList.add(Integer.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR));

			while (shouldRetry) {
				// Cleared at the top of each pass and set again only in the 201 branch, so every
				// other continue ends the loop.
				shouldRetry = false;

				EncoreHttpResponseWrapper responseWrapper = HttpController.INSTANCE.sendTGuardPostRequest(pairs, url,null, httpStatusList,
						2, 2);
				HttpResponse httpResponse = null;
				if (responseWrapper != null) {
					httpResponse = responseWrapper.getResponse();
				}
				if (httpResponse != null) {
					int responseStatusCode = httpResponse.getStatusLine().getStatusCode();

					// The simulate500error setting makes any received reply count as status 500.
					boolean simulateHttp500 = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("simulate500error", false);
					if (simulateHttp500) {
						responseStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
					}
					Log.v(TAG, "AUTHZ : AuthZ Code request complete (response received) = " + responseStatusCode);
					// 500 maps to login status 10004 and any other non-200 status to the UNDEFINED
					// code; both end the loop and lead to the notify block.
					if (responseStatusCode != HttpURLConnection.HTTP_OK) {
						if (HttpURLConnection.HTTP_INTERNAL_ERROR == responseStatusCode) {
							LoginController.INSTANCE.setLoginStatus(10004L);
						} else {
							LoginController.INSTANCE.setLoginStatus(LoginConstants.TGuardTokenErrorCodes.UNDEFINED.getErrorCode());
						}
						shouldNotify = true;
						continue;
					}
					String responseBody = HTTPRequestHandler.getContentFromHTTP(httpResponse);
					/* check if response has an error */
					if (responseBody != null && responseBody.contains("errorCode")) {
						// A 200 body containing errorCode carries a token error, and its code
						// becomes the login status below.
						long error = TGuardController.extractTguardTokenError(responseBody);
						Log.v(TAG, "AUTHZ : REAL TGUARD ERROR -  " + error);
						Log.v(TAG, "AUTHZ : Found tguard error " + error + " when trying to send request for sms");
						/*check for 201 error, it means the CTN is not correct*/
						if (error == LoginConstants.TGuardTokenErrorCodes.INVALID_CREDENTIALS_201.getErrorCode()) {
							/* if we retied enough, reset the verified CTN */
							if (retries >= 2L) {
								Log.v(TAG, "AUTHZ : got 201 error " + retries + " times - reseting verified CTN");
								MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.USED_CTN_VERIFIED.name(), null, true);
							} else {
								/* we want to try again with the CTN we got */
								shouldRetry = true;
								retries++;
								Log.v(TAG, "AUTHZ : got 201 error " + retries + " times - resending requestSmsToken");
							}

						}
						// Set even while a retry is pending, so the status reflects the latest
						// reply.
						LoginController.INSTANCE.setLoginStatus(error);
						shouldNotify = true;
					}
					continue;
				}
				// A null wrapper or reply is treated as an error and ends the loop.
				Log.v(TAG, "The response of AuthZ Code request is null");
				shouldNotify = true;
			}
			// Under the monitor, the SENT_CTN setting is cleared, the wait-for-SMS alarm is
			// cancelled and one waiting thread is woken.
			if (shouldNotify) {
				/* in case there is an error, notify so that no further retries happen in SmsAuthenticator */
				synchronized (SmsAuthenticator.INSTANCE) {
					MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.SENT_CTN.name(), null, true);
					AlarmManagerMediator alarmManagerMediator = EncoreApplication.getInstance().getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
					alarmManagerMediator.cancelWaitForSMSAlarm(EncoreApplication.getContext());
					SmsAuthenticator.INSTANCE.notify();
				}
			}
		}

		// ---------------- FOR SMS AUTH -----------------

		private void handleNewSmsAuthentication(Intent smsRecivedIntent) {
			// Accepts an SMS token only when the ReqID in the SMS is non-empty and equals the
			// SmsAuthRequestID setting; otherwise the SMS is logged and ignored.
			Log.v(TAG, "AUTHZ : handleNewSmsAuthentication got the sms");
			String smsToken = smsRecivedIntent.getStringExtra("AuthZcode");
			String reqIdReceivedInSms = smsRecivedIntent.getStringExtra("ReqID");

			if(!TextUtils.isEmpty(reqIdReceivedInSms)){
				Log.d(TAG,"handleNewSmsAuthentication - A new intent with SMS Token has been received");
				String requestIdSent = MetaSwitchSettings.INSTANCE.getStringFromSettings("SmsAuthRequestID","");
				/*SMS authentication is ok only when Request Id received equal request Id sent*/
				if(reqIdReceivedInSms.equals(requestIdSent)){
					// Order matters: further SMS are ignored and the request id is removed first,
					// then SENT_CTN is read and copied to USED_CTN_VERIFIED before it is cleared,
					// then authentication resumes and the waiting thread is notified.
					SmsAuthenticator.INSTANCE.setIgnoreSms(true);
					SmsAuthenticator.INSTANCE.removeReauestId(); // remove Request Id
					String sentCtn = MetaSwitchSettings.INSTANCE.getStringFromSettings(MetaSwitchSettings.AuthzCtnKeys.SENT_CTN.name(), null);
					MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.USED_CTN_VERIFIED.name(), sentCtn, true);
					MetaSwitchSettings.INSTANCE.saveInSettings(MetaSwitchSettings.AuthzCtnKeys.SENT_CTN.name(), null, true);
					
					Log.d(TAG,"AUTHZ : handleNewSmsAuthentication()  Request Id : " + reqIdReceivedInSms + "  is OK");
					SmsAuthenticator.INSTANCE.resumeSmsAuthentication(smsToken, reqIdReceivedInSms);
					
					synchronized (SmsAuthenticator.INSTANCE) {
						Log.d(TAG, "@@@ handleNewSmsAuthentication.   SmsAuthenticator.INSTANCE.notify ");
						SmsAuthenticator.INSTANCE.notify();
					}
					
				} else{
					Log.e(TAG,"handleNewSmsAuthentication() Error: Request Id  "  + reqIdReceivedInSms + " is not equal to the request Id that was sent : " + requestIdSent);
				}
			} else {
				Log.e(TAG, "SMS AUTHENTICATION - Request ID is NULL or empty");
			}
		}

		/**
		 * Each progress report triggers an update broadcast for that message.
		 */
		@Override
		public void reportProgress(IVisitObserver.VisitorAction visitorAction, IProgressInformation aProgressInformation) {
			broadcastUInboxUpdated(aProgressInformation.getMessageId());
		}

		@Override
		public void messageActionSucseeded(IVisitObserver.VisitorAction visitorAction, final IUMessage message) {
			// Only SEND successes are reported to EventsHelper; every success still broadcasts.
			if (visitorAction.equals(IVisitObserver.VisitorAction.SEND)) {
				EventsHelper.reportSendSuccess(EncoreApplication.getContext(), message.getId(), message.getMessageTypeString(), false);
			}

			broadcastUInboxUpdated(message.getId());
		}

		@Override
		public void messageActionFailed(IVisitObserver.VisitorAction visitorAction, long messageId) {
			broadcastUInboxUpdated(messageId);
		}

	}

	/*
	 * Sync Manager static members
	 */

	/**
	 * Sync Manager Constants
	 */
	public static class IntentExtraNames {
		/**
		 * Keys of the extras read by these handlers and written into the intents they start.
		 */
		public static final String SYNCMANGER_ACTION = "synmanager-action";
		public static final String MESSAGE_SEND_VISITOR = "messageSendVisitor";
		public static final String IS_READ = "isRead";
		public static final String THREAD_ID = "threadId";
		public static final String THREAD_MESSAGE_IDS = "threadMessageIDs";
		public static final String MESSAGE_ID = "messageId";
		public static final String MESSAGE_IDS = "messageIDs";
		public static final String MESSAGE_TEXT = "text";
		public static final String SENDER = "sender";
		public static final String CONTENT_LOCATION = "contentLocation";
		public static final String BACKENED_ID = "backendId";
		public static final String DATE = "date";
		public static final String IS_FAVORITE = "isFavorite";
		public static final String HIDDEN = "hidden";
		public static final String FILE_NAME = "fileName";
		public static final String MMS_URI = "mms_uri";
		public static final String MMS_RESPONSE = "mms_response";
		public static final String RESULT_CODE = "sentResultCode";
		public static final String BUSINESS_SEARCH_TERM = "searchTerm";
		public static final String NATIVE_ID = "nativeId";
		public static final String BUSINESS_ITEM = "businessItem";
		public static final String LOCATION_LAT = "lat";
		public static final String LOCATION_LON = "lon";
		public static final String LOCATION_ADDRESS = "address";
		public static final String NEW_MESSAGE_ARRIVEAL_TIME = "newMessageArrivalTime";
		/**
		 * The key string is gotNewSMS, but it carries the int message type that
		 * invokeGotNewMessage switches on.
		 */
		public static final String MESSAGE_TYPE = "gotNewSMS";
		public static final String TIMESTAMP = "timeStamp";
		public static final String CONTROLLER_KEY = "controllerKey";
		public static final String SPAM = "SPAM";
		public static final String IS_SEGMENTED = "isSegmentedMessage";
		public static final String SEGMENTS = "segments";
		public static final String IS_FIRST = "isFirst";
		public static final String NEED_DEPOSIT ="need_deposit";
		public static final String MARK_FAVORITE_MESSAGES_AS_DELETED = "markFavoriteMessagesAsDeleted";
		/**
		 * Used both as the key of the Bundle extra and as the key of the array inside that Bundle.
		 */
		public static final String IDS_TO_MARK_AS_DELETED = "idsToMarkAsDeleted";
		public static final String ARE_THREADS_TO_BE_MARKED_AS_DELETED = "areThreadsToBeMarkedAsDeleted";
		public static final String IS_DELETE_ALL = "isDeleteAll";
		public static final String GROUP_MODE = "groupMode";
		public static final String FILTER_TYPE ="filterType";
		//spam forwarding extras
		public static final String SPAM_FROM_CLS = "spam_from_cls";
		public static final String DELETE_WITH_SERVER = "delete_with_server";
		public static final String DO_CPM_OUTGOING_SMS_UPLOAD = "DO_CPM_OUTGOING_SMS_UPLOAD";
		public static final String OUTGOING_CLOUD_BACKEND_IDS = "outgoingCloudBackendIds";
		
	}

	/**
	 * Extras such as IS_READ, IS_FAVORITE and the delete flags are passed as these strings and
	 * compared with equals.
	 */
	public static class ExtraBooleanValues {
		public static final String TRUE = Boolean.TRUE.toString();
		public static final String FALSE = Boolean.FALSE.toString();
	} 
	/**
	 * Action names carried in SYNCMANGER_ACTION. RunIntent.run dispatches only some of them;
	 * others name requests this class sends, such as MESSAGE_DEPOSIT_VISITOR and
	 * CLEAR_ALL_MESSAGES to SyncManagerRefresh.
	 */
	public static class ExtraSyncManagerActionValues {
		/**
		 * Called by the application to mark a single message as read
		 */
		public static final String SET_MESSAGE_READ_STATE = "SET_MESSAGE_READ_STATE";

		/**
		 * Called by the application to mark an entire thread as read
		 */
		public static final String SET_THREAD_READ_STATE = "SET_THREAD_READ_STATE";

		/**
		 * Called by the application to mark a message as favorited
		 */
		public static final String SET_MESSAGE_FAVORITE_STATE = "SET_MESSAGE_FAVORITE_STATE";

		/**
		 * Deletes the unused attachments of a message
		 */
		public static final String DELETE_UNUSED_ATTACHMENTS = "DELETE_UNUSED_ATTACHMENTS";

		/**
		 * Called when a new message arrives into the application.
		 */
		public static final String GOT_NEW_MESSAGE = "GOT-NEW-MESSAGE";

		/**
		 * Send a composed draft message
		 */

		public static final String SEND_DRAFT = "SEND_DRAFT";

		/**
		 * Resend an already sent Message
		 */
		public static final String RESEND = "RESEND";

		/**
		 * Called when an MMS has been sent. Used to update data
		 * bases and refresh screen.
		 */
		public static final String MESSAGE_MMS_SENT = "MMS-SENT";

		public static final String MESSAGE_SENT = "MSG-SENT";

		/**
		 * Called when a download (retrieve) of an MMS has been
		 * completed. Used to update data bases and refresh
		 * screen.
		 */
		public static final String MESSAGE_MMS_RETRIEVE = "MMS-RETRIEVE";

		/**
		 * Retrieve a message
		 */
		public static final String RETRIEVE_MSG = "RETRIEVE_MSG";

		public static final String REFRESH = "REFRESH";

		public static final String REFRESH_FROM_NATIVE = "REFRESH_FROM_NATIVE";
		public static final String SYNC_NATIVE_OUTGOING_CLOUD = "SYNC_NATIVE_OUTGOING_CLOUD";

		public static final String SYNC_MESSAGE = "SYNC-MESSAGE";

		public static final String SYNC_NATIVE = "SYNC_NATIVE";

		public static final String MESSAGE_DEPOSIT = "DEPOSIT";
		public static final String RE_DEPOSIT_MESSAGE = "RE_DEPOSIT_VISITOR";

		public static final String MESSAGE_DEPOSIT_VISITOR = "DEPOSIT_VISITOR";

		public static final String MESSAGE_SENT_FAILD = "SENT_FAILED";
		public static final String MARK_MESSAGES_AS_DELETED = "MARK_MESSAGES_AS_DELETED";
		public static final String DELETE_MESSAGES_REQUEST_FROM_SERVER = "DELETE_MESSAGES_REQUEST_FROM_SERVER";
		/**
		 * report install status to nimbus
		 */
		public static final String REPORT_STATUS_TO_NIMBUS = "REPORT_STATUS_TO_NIMBUS";

		/**
		 * Called when reporting active user status to nimbus
		 */
		public static final String REPORT_ACTIVE_USER_STATUS_TO_NIMBUS = "REPORT_ACTIVE_USER_STATUS_TO_NIMBUS";

		public static final String UPLOAD_TO_METASWITCH = "UPLOAD_TO_METASWITCH";

		public static final String DOWNLOAD_FROM_METASWITCH = "SYNC";

		public static final String DELETE_ALL_MESSAGES_FROM_LOCAL = "DELETE_ALL_MESSAGES_FROM_LOCAL";

		/**
		 * Clears all messages
		 */
		public static final String CLEAR_ALL_MESSAGES = "CLEAR_ALL_MESSAGES";

		// Work around of downloading CPM messages
		public static final String CPM_MESSAGE_DOWNLOAD_WORKAROUND = "CPM_MESSAGE_DOWNLOAD_WORKAROUND";
		public static final String CPM_MESSAGE_UPLOAD_WORKAROUND = "CPM_MESSAGE_UPLOAD_WORKAROUND";
		public static final String CPM_WORKOROUND_METHOD = "CPM_WORKOROUND_METHOD";
		public static final String CPM_WORKOROUND_METHOD_UPLOAD = "CPM_WORKOROUND_METHOD_UPLOAD";
		public static final String CPM_WORKOROUND_METHOD_DOWNLOAD = "CPM_WORKOROUND_METHOD_DOWNLOAD";
		
		// CPM - outgoing sms upload
		public static final String CPM_OUTGOING_SMS_MESSAGE_UOPLOAD = "CPM_OUTGOING_SMS_MESSAGE_UOPLOAD";
		
		// SMS authentication actions
		public static final String SMS_AUTH_RECIVED = "SMS_AUTH_RECIVED";
		public static final String SMS_AUTH_RECEIVE_SMS_TOKEN_TIMEOUT = "SMS_AUTH_RECEIVE_SMS_TOKEN_TIMEOUT";
		public static final String SMS_AUTH_SEND_POST_SMS_REQUEST = "SEND_POST_SMS_REQUEST";
		public static final String SMS_AUTH_SEND_SMS_TOKEN_REQUEST = "SMS_AUTH_SEND_SMS_TOKEN_REQUEST";
		public static final String RETRIEVE_DATA_SMS = "RETRIEVE_DATA_SMS";

		// Find Business \ Show location
		public static final String GET_MY_LOCATION = "GET_MY_LOCATION";
		public static final String FIND_ADDRESS = "FIND_ADDRESS";
		public static final String FIND_BUSINESS = "FIND_BUSINESS";
		public static final String GET_BUSINESS_LOCATION = "GET_BUSINESS_LOCATION";

		public static final String CPM_DELETE_MESSAGE_RECEIVED_BY_MS_TIMEOUT = "CPM_DELETE_MESSAGE_RECEIVED_BY_MS_TIMEOUT";

		public static final String CPM_DELETE_UNRECONCILE_MSGS_ALARM = "CPM_DELETE_UNRECONCILE_MSGS_ALARM";
		public static final String CPM_MESSAGE_MMS_NO_HASH_TIMEOUT = "CPM_MESSAGE_MMS_NO_HASH_TIMEOUT";

		/**
		 * Clears the MWI
		 */
		public static final String CLEAR_MWI = "CLEAR_MWI";

		/**
		 * Called to mark all the calls that are unread in encore as read
		 */
		public static final String MARK_ALL_UNREAD_CALL_LOGS_AS_READ = "MARK_ALL_UNREAD_CALL_LOGS_AS_READ";
		
		// To query visual voice mail after an ALU user finished the set-up
		public static final String ALU_SETUP_QUERY_VVM = "ALU_SETUP_QUERY_VVM";
		
		/**
		 * Forwards a message to the spam service and marks it as spam.
		 */
		public static final String REPORT_AS_SPAM = "REPORT_AS_SPAM";

	}

	/**
	 * Returns the store's result, which decides both the widget refresh and the UI broadcast.
	 */
	private boolean markUnreadCallsAsRead() {
		Log.i(TAG, "markUnreadCallsAsRead");
		return MBox.getInstance().markAllUnreadCallLogsAsRead(); 
	}

	/**
	 * Gives each failed message one automatic retry, tracked by a SENT_FAILED_<id> preference.
	 * First failure: the key is written, an alarm is set 30000 ms ahead and false is returned.
	 * Second failure: the key is removed, the message gets error type 1 and the SEND subtype, and
	 * true is returned. commit writes synchronously, so the next failure's check sees the key.
	 */
	private synchronized boolean handleMessageFailed(Intent intent) {

		boolean isNeedToUIUpdate = true;

		long messageId = intent.getLongExtra(IntentExtraNames.MESSAGE_ID, 0);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SyncManager.this);
		if (pref.contains("SENT_FAILED_" + messageId)) {
			pref.edit().remove("SENT_FAILED_" + messageId).commit();

			try {
				MBox.getInstance().updateMessageErrAndSubType(messageId, 1, IUMessage.MESSAGE_SUBTYPE_SEND);
			} catch (UInboxException e) {
				Log.e("Could't update error type", e);
			}
		} else {
			pref.edit().putInt("SENT_FAILED_" + messageId, 1).commit();
			long alarmTime = System.currentTimeMillis() + 30000L;
			AlarmManagerMediator alarmManagerMediator = EncoreApplication.getInstance().getAppService(AppServices.ALARM_MANAGER_MEDIATOR);
			alarmManagerMediator.setAlarmForFailedSendMessage(this, messageId, alarmTime);
			isNeedToUIUpdate = false;
		}

		return isNeedToUIUpdate;
	}

	/**
	 * Stores error type 3 and the retrieve-in-progress subtype both in the DB and on the loaded
	 * object before running the retrieve visitor with no observer; handleResponseOnRetrieveMMS
	 * later checks for that error type. A DB failure is logged and the retrieve still starts.
	 */
	private boolean retrieveIUMessage(long message_id) {

		MBox mbox = MBox.getInstance();

		Log.i(TAG, "retriveIUMessage. Message id to retrieve=" + message_id);

		IUMessage message = mbox.getMessageByMessageId(message_id);

		if (message != null) {

			try {
				mbox.updateMessageErrType(message_id, 3);
				mbox.updateMessageSubType(message_id, IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS);
			} catch (UInboxException e) {
				Log.e(TAG, "Failed to update DB " + e);
			}

			message.setErrorType(3);
			message.setSubType(IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS);
			message.accept(new UMessageRetrieveVisitor(), null);
		} else {
			Log.e(TAG, "Message ID is not in Database" + message_id);
		}
		return true;
	}

	/**
	 * Applies the MMS send result (RESULT_CODE, default 1, so a missing code counts as failure) to
	 * the stored message. It returns true on a non-zero result or a failing deposit step. On
	 * success it broadcasts itself and returns false; a missing message or a throwing DB update
	 * also returns false, with no broadcast.
	 */
	private synchronized boolean handleResponseOnSentMMS(Intent intent) {
		Log.v(TAG, "SyncManager.handleResponseOnSentMMS() - Entering method");

		MBox mbox = MBox.getInstance();

		long messageId = intent.getLongExtra(IntentExtraNames.MESSAGE_ID, -1);
		long nativeId = intent.getLongExtra(IntentExtraNames.NATIVE_ID, -1);
		int result = intent.getIntExtra(IntentExtraNames.RESULT_CODE, 1);

		Log.i(TAG, "handleResponseOnSentMMS message id is = " + messageId + " send result=" + result);

		boolean retFlag = false;
		IUMessage message = mbox.getMessageByMessageId(messageId);
		// Taken before any deletion and passed as the time limit to attachment deletion.
		long cretedBefore = System.currentTimeMillis();

		if (message == null) {
			Log.e(TAG, "handleResponseOnSentMMS did not find message id " + messageId);
		} else {

			/*******************************************************************************
			 * In case it is parent broadcast MMS, now it should be deleted and this is the right time.
			 ********************************************************************************/
			if (message.getMessageStatus() == IUMessage.Status.HIDDEN) {
				// A failure while removing the hidden parent returns false before the send result
				// is stored.
				try {
					Log.v(TAG, "This is parent broadcast MMS - it now should be deleted message id=" + messageId);
					mbox.markMessageAsDeleted(message.getId(), message.getThreadId(), true);
					//Delete the message attachments
					mbox.deleteMessagesdAttachments(new long[]{message.getId()}, cretedBefore);
				} catch (UInboxException e) {
					Log.e(TAG, e);
					return false;
				}
			}

			// The native id and SEND subtype are stored before the result is examined, so both
			// paths start from the saved row.
			message.setNativeId(nativeId);
			message.setSubType(IUMessage.MESSAGE_SUBTYPE_SEND);
			try {
				mbox.updateMessage(message);
			} catch (UInboxException e) {
				Log.e(TAG, e);
				return false;
			}

			// On failure, error type 1 is stored and a send-error event is reported with the raw
			// result code.
			if (result != 0) {
				message.setErrorType(1);
				message.setSubType(IUMessage.MESSAGE_SUBTYPE_SEND);
				try {
					mbox.updateMessage(message);
				} catch (UInboxException e) {
					Log.e(TAG, e);
				}

				EventsHelper.reportSendError(this, messageId, "MMS", "mms sent failed", result);

				retFlag = true;
			} else {
				// The broadcast comes first; then messages of a non-CPM-supported type are
				// deposited through SyncManagerRefresh and CPM-supported ones are recorded as
				// unreconciled.
				try {
					broadcastUInboxUpdated(messageId);
					if (!message.isCpmSupportedType()) {
						depositMessage(message.getId());
					} else {
						CpmUtils.insertEntryToUnreconciledMsgs(message, null);
					}
				} catch (Exception ex) {
					Log.e(TAG, ex);
					retFlag = true;
				}
			}
		}

		return retFlag;
	}

	/**
	 * A result code defaulting to 3 counts as failure. The message gets its native id, its
	 * attachments assigned and the RECEIVED subtype, and is saved. Then, if it still has error
	 * type 3 or the result is non-zero, an error event is reported and true is returned; otherwise
	 * a success event, a deposit or unreconciled entry, and false. A missing message also returns
	 * true.
	 */
	private boolean handleResponseOnRetrieveMMS(Intent intent) {

		boolean isNeedToUIUpdate = true;
		MBox mbox = MBox.getInstance();

		long messageId = intent.getLongExtra(IntentExtraNames.MESSAGE_ID, -1);
		long nativeId = intent.getLongExtra(IntentExtraNames.NATIVE_ID, -1);
		int result = intent.getIntExtra(IntentExtraNames.RESULT_CODE, 3);

		Log.i(TAG, "handleResponseOnRetrieveMMS message id is = " + messageId);

		IUMessage message = mbox.getMessageByMessageId(messageId);

		if (message != null) {

			message.setNativeId(nativeId);

			message.handleAttachmentRetrivalAndAssignment();

			message.setSubType(IUMessage.MESSAGE_SUBTYPE_RECEIVED);

			// Updating the DB status
			try {
				mbox.updateMessage(message);
			} catch (UInboxException e) {
				Log.e(TAG,"Catched UInboxException", e);
			}

			if (message.getErrorType() == 3 || result != 0) { // this is where we get error :(
				EventsHelper.reportSendError(this, messageId, "MMS", "mms retrieve failed", 3);
			} else {

				EventsHelper.reportSendSuccess(this, messageId, "MMS", true, 0);

				if (!message.isCpmSupportedType()) {
					depositMessage(message.getId());
				} else {
					try {
						CpmUtils.insertEntryToUnreconciledMsgs(message, null);
					} catch (UInboxException e) {
						Log.e(TAG,"handleResponseOnRetrieveMMS - Exception in insertEntryToUnreconciledMsgs ", e);
					}
				}

				isNeedToUIUpdate = false;
			}
		}

		return isNeedToUIUpdate;

	}



	/**
	 * Returns false for id -1 or a null flag; otherwise it returns whether the flag is "true", so
	 * an unread request never asks for a UI update. Errors are logged without changing the result.
	 */
	public boolean setMessageReadState(long msgId, String isRead) {

		boolean isNeedToUIUpdate = false;
		Log.i(TAG, "setMessageReadState:" + msgId + " read state  = " + isRead);
		if (msgId == -1 || isRead == null) {
			return isNeedToUIUpdate;
		}

		isNeedToUIUpdate = isRead.equals(ExtraBooleanValues.TRUE);

		MBox mbox = MBox.getInstance();

		try {
			IUMessage message = mbox.getMessageByMessageId(msgId);

			setMessageReadState(message, isNeedToUIUpdate);

		} catch (Exception ex) {
			Log.e(TAG, ex);
		}

		return isNeedToUIUpdate;
	}

	/**
	 * A null message gives false; otherwise isRead is returned even if the visitor throws.
	 */
	public boolean setMessageReadState(IUMessage message, boolean isRead) {

		if (message == null) {
			return false;
		}

		Log.i(TAG, "setMessageReadState:" + message.getId());

		int messageStatus = isRead ? IUMessage.Status.READ : IUMessage.Status.UNREAD;
		try {
			message.setMessageStatus(messageStatus);
			message.accept(new UMessageReadVisitor(), null);
		} catch (Exception ex) {
			Log.e(TAG, ex);
		}

		return isRead;
	}

	/**
	 * Returns true only when the thread had unread messages. The thread is marked read in the DB
	 * first, then only messages that ReadStateUtils flags go through the read visitor, and the
	 * thread's filter DB is resynced last.
	 */
	public boolean setThreadReadState(long threadId) {

		boolean isReadIntentHandled = false;
		IUMessage[] messages = MBox.getInstance().getUnreadMessageForThread(threadId); 

		//set the corresponding messages as read and update messageStatus in DB
		if (messages != null && messages.length > 0) {
			isReadIntentHandled = true;
			try {
				MBox.getInstance().markThreadAsRead(threadId);
			} catch (UInboxException e1) {
				Log.e("no harm done in marking in db", e1);
			}

			for (IUMessage message : messages) {

				if (!ReadStateUtils.checkIfMessageNeedToBeChanged(message)) {
					continue;
				} else {//message need to be updated
					setMessageReadState(message, true);
				}
			}

			MBox.getInstance().resyncFilterDb(threadId);
		}

		return isReadIntentHandled;
	}

	/**
	 * False only for id -1 or a null flag; otherwise true even when loading or visiting throws,
	 * since errors are only logged.
	 */
	public boolean setMessageFavoriteState(long msgId, String isFavorite) {
		Log.w("[SyncManager setMessageFavoriteState" , msgId + "");
		boolean isNeedToUIUpdate = true;

		if (msgId == -1 || isFavorite == null) {
			return false;
		}

		boolean favorite = isFavorite.equals(ExtraBooleanValues.TRUE);

		MBox mbox = MBox.getInstance();

		try {
			IUMessage message = mbox.getMessageByMessageId(msgId);
			message.updateFavourite(favorite);
			message.accept(new UMessageFavoriteVisitor(), null);
		} catch (Exception ex) {
			Log.e(TAG,  ex);
		}


		return isNeedToUIUpdate;
	}

	/**
	 * Handles a new incoming message by its type. <br>
	 * Loads the message by its Encore id or creates it from the native id(s), then runs the receive visitor on it.
	 * 
	 * @param intent The intent has the message type and its ids
	 * @return whether the UI should be refreshed
	 */
	private boolean invokeGotNewMessage(Intent intent) {

		// Type defaults to -1, which matches no case, so nothing is done and true is returned.
		int type = intent.getIntExtra(IntentExtraNames.MESSAGE_TYPE, -1);
		long msg_id = -1;

		String controllerKey = intent.getStringExtra(IntentExtraNames.CONTROLLER_KEY);
		// NEED_DEPOSIT defaults to true; it only gates the deposit of non-CPM-type messages in the
		// observer.
		boolean needDeposit = intent.getBooleanExtra(IntentExtraNames.NEED_DEPOSIT, true);
		
		// Shared by every receive path below; only the success callback does any work.
		IVisitObserver receiveObserver = new IVisitObserver() {
			@Override
			public void reportProgress(IVisitObserver.VisitorAction visitorAction, IProgressInformation aProgressInformation) {}

			@Override
			public void messageActionSucseeded(IVisitObserver.VisitorAction visitorAction, IUMessage message) {
				if (message == null){
					Log.e(TAG,"invokeGotNewMessage -> IVisitObserver -> messageActionSucseeded, cant find message in Encore DB!!!!");
				}else{
					boolean shouldShowNotification = true;
					long beTime = MetaSwitchSettings.INSTANCE.getLongFromSettings("InitialSyncStartTime", 0);
					// By precedence, the notification is suppressed if the message is a call that
					// is not a missed call, is not UNREAD, was modified before
					// InitialSyncStartTime (default 0), has voicemail enabled without setup done,
					// or is a spam-service reply. An unread SMS modified after the stored start
					// time, with voicemail setup done, still notifies.
					if(message.isCall() && message.getSubType() != IUMessage.MESSAGE_SUBTYPE_CALL_MISSED || message.getMessageStatus() != IUMessage.Status.UNREAD || 
							message.getModified().getTime() < beTime || (!AluUtils.isVoiceMailSetupDone() && AluUtils.isVoiceMailEnabled()) ||
							SpamUtils.INSTANCE.isSpamServiceReplyMessage(message.getText())){ //do not show notification for old messages or if VVM enabled & setup is not done \ spam service reply messages
						shouldShowNotification = false;
					}
					
					int attachmentCount = message.getAttachmentCount();
					if (attachmentCount > 0) {
						Log.v("SyncManager", "NEW MESSAGE RECEIVED - MMS." +
								" msgid - " + message.getId() +
								". Attachment count - " + String.valueOf(attachmentCount) +
								". msgText - " + message.getText());
					} else {
						Log.v("SyncManager", "NEW MESSAGE RECEIVED - SMS." +
								" msgid - " + message.getId() +
								". msgText - " + message.getText());
					}

					
					// Order: the new-message intents first, then the update broadcast, then the
					// deposit.
					newMessageReceived(message.getId(),message.getThreadId(),shouldShowNotification);
					
					broadcastUInboxUpdated(message.getId());
					if (!message.isCpmSupportedType() && needDeposit) {
						depositMessage(message.getId());
					}
					

				}
			}

			@Override
			public void messageActionFailed(IVisitObserver.VisitorAction visitorAction, long messageId) {}
		};

		IUMessage msg;
		switch (type) {
		case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
		case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
			// A missing id (-1) or an unknown message ends this case, and the method still returns
			// true.
			msg_id = intent.getLongExtra(IntentExtraNames.MESSAGE_ID, -1);

			if (msg_id == -1) {
				break;
			} else {
				msg = MBox.getInstance().getMessageByMessageId(msg_id);
				if (msg == null) {
					break;
				}

				try {
					boolean isAluRead = false;
					if (msg.getMessageStatus() == IUMessage.Status.READ)
						isAluRead = true;
					// A HIDDEN message cannot also be READ, so it is always unhidden as UNREAD;
					// HIDDEN gives isAluRead false, status UNREAD and markAsRead(id, false).
					if (msg.getMessageStatus() == IUMessage.Status.HIDDEN) {
						msg.setMessageStatus(isAluRead ? IUMessage.Status.READ : IUMessage.Status.UNREAD);
						MBox.getInstance().markAsRead(msg.getId(), isAluRead);
					}

					// Counts every message that was not READ on arrival, hidden ones included.
					if (!isAluRead)
						MessageCounters.incrmentCounter(EncoreApplication.getContext(), msg);

					msg.accept(new UMessageReceiveVisitor(), receiveObserver);
				} catch (UInboxException ex) {
					Log.e(TAG, "invokeGotNewMessage(): error while updateing message status", ex);
				}
			}
		break;
		case IUMessage.MESSAGE_TYPE_SMS:
		case IUMessage.MESSAGE_TYPE_MMS:
		case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
		case IUMessage.MESSAGE_TYPE_HQ_DATA_CALL:
			// Received from native (SMS\MMS\CPM)
			long nativeId = intent.getLongExtra(IntentExtraNames.NATIVE_ID, -1);
			Log.v(TAG, "invokeGotNewMessage native id =" + nativeId);

			// Built from the native row with the intent's controller key; null means the row could
			// not be turned into a message.
			msg = UMessageFactory.INSTANCE.createMessageByNativeId(nativeId, controllerKey);

			if (msg == null) {
				Log.w("handleCpmForNewMessage - could not create message for native id " + nativeId);
				return false;
			}

			// An MMS arriving while login is not OK and the app is the default SMS app is only
			// shown as a notification with sender and text; the receive visitor is skipped and
			// false is returned.
			if (msg.getMessageType() == IUMessage.MESSAGE_TYPE_MMS && !LoginController.INSTANCE.isLoginOk() && ApplicationUtils.isKitKatDefaultSMSProvider(_context)) {
				Intent intentService = new Intent("com.att.action.NEW_MESSAGE_RECEIVED_WHILE_NOT_LOGGED_IN");
				intentService.putExtra(IntentExtraNames.SENDER, msg.getSender());
				intentService.putExtra(IntentExtraNames.MESSAGE_TEXT, msg.getText());
				intentService.setClass(this, NotificationService.class);
				startService(intentService);
				return false;
			}

			// A message that comes back with the draft subtype is dropped with false.
			if(msg.getSubType() == IUMessage.MESSAGE_SUBTYPE_DRAFT){
				Log.w("Could not create message for native id : " + nativeId +" - Message subtype is: " + msg.getSubType()+ "probably because invalid address");
				return false;
			}
			Log.i(TAG, "Got new native message : " + msg.toString());

			if (!msg.isCpmSupportedType()) {
				msg.accept(new UMessageReceiveVisitor(), receiveObserver);
				if (type == IUMessage.MESSAGE_TYPE_MMS) {
					// txtnotif defaults to true; when it is off, a non-CPM MMS is removed from the
					// native store after the receive visitor has run, with its id passed as a
					// comma-terminated list.
					boolean bTxtNotif = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("txtnotif", true);
					if (!bTxtNotif) {
						Log.d(TAG + ".invokeGotNewMessage()", "Delete MMS from Native DB because Encore's notification is OFF");
						DeleteManager.INSTANCE.deleteMessagesFromNative(Long.toString(nativeId) + ",", Long.toString(nativeId) + ",",  null);
					}
				}
			} else {
				boolean isSegemted = false;
				List<String> segments = null;
				// For CPM-type messages, the segmentation flag and, when segmented, the segment
				// list come from the extras before CpmUtils takes over with the same observer.
				Bundle extras = intent.getExtras();
				if (extras != null) {
					isSegemted = extras.getBoolean(IntentExtraNames.IS_SEGMENTED, false);
					msg.setIsSegmented(isSegemted);
					if (isSegemted) {
						segments = (List<String>) extras.get(IntentExtraNames.SEGMENTS);
					}
				}
				CpmUtils.handleMessageRecievedFromNative(msg, segments, receiveObserver);
			}

			break;

		case IUMessage.MESSAGE_TYPE_CALL_LOG:
			// Handle call logs
			long[] messageIDs = intent.getLongArrayExtra(IntentExtraNames.NATIVE_ID);
			if (messageIDs == null)
				return false;

			IUMessage[] messages = new IUMessage[messageIDs.length];
			for (int i = 0; i < messageIDs.length; i++) {
				messages[i] = UMessageFactory.INSTANCE.createMessageByNativeId(messageIDs[i], controllerKey);
				if (messages[i] != null) {
					messages[i].accept(new UMessageReceiveVisitor(), receiveObserver);
				}
			}
			break;
		}

		return true;

	}

	/**
	 * Starts BusinessLogicReceiver as a service with UINBOX_UPDATED and the message id; called
	 * after handled changes and from every visitor callback.
	 */
	private void broadcastUInboxUpdated(long messageId) {

		Log.i(TAG, "broadcastUInboxUpdated");

		Intent intent = new Intent(_context, BusinessLogicReceiver.class);
		intent.setAction("com.att.action.UINBOX_UPDATED");
		intent.putExtra(IntentExtraNames.MESSAGE_ID, messageId);
		_context.startService(intent);

	}

	/**
	 * Records newMessageReceived=true in settings and starts BusinessLogicReceiver with
	 * NEW_MESSAGE_RECEIVED, the message id and the thread id. Only when notifications are allowed
	 * does it also start NotificationService with the same action and the message id.
	 */
	private void newMessageReceived(long msgId, long threadId, boolean showNotifications) {

		Log.i(TAG, "newMessageReceived");

		MetaSwitchSettings.INSTANCE.saveInSettings("newMessageReceived", true, true);

		Intent intent = new Intent(_context, BusinessLogicReceiver.class);
		intent.setAction("com.att.action.NEW_MESSAGE_RECEIVED");
		intent.putExtra(IntentExtraNames.MESSAGE_ID, msgId);
		intent.putExtra(IntentExtraNames.THREAD_ID, threadId);
		startService(intent);

		if(showNotifications){
			Intent intentService = new Intent("com.att.action.NEW_MESSAGE_RECEIVED"); //for the NotificationService that shows the notification
			intentService.putExtra(IntentExtraNames.MESSAGE_ID, msgId);
			intentService.setClass(_context, NotificationService.class);
			_context.startService(intentService);
		}
	}

	/**
	 * Calls equals on the constant, so an intent without the action extra matches nothing.
	 */
	boolean isAction(String action, Intent intent) {
		return action.equals(intent.getStringExtra(IntentExtraNames.SYNCMANGER_ACTION));
	}

	private void updateWidget() {
		EncoreWidgetHelper.updateWidget(this);
	}

	/**
	 * Static, so other code can request a deposit; ids of 0 or below are ignored, and the rest go
	 * to SyncManagerRefresh as MESSAGE_DEPOSIT_VISITOR.
	 */
	public static void depositMessage(long messageId) {
		Log.d(TAG, "depositMessage started for message id  = " + messageId);
		if (messageId > 0) {

			Intent intent = new Intent(SYNC_MANAGER_ACTION, null, EncoreApplication.getContext(), SyncManagerRefresh.class);
			intent.putExtra(IntentExtraNames.SYNCMANGER_ACTION, ExtraSyncManagerActionValues.MESSAGE_DEPOSIT_VISITOR);
			intent.putExtra(IntentExtraNames.MESSAGE_ID, messageId);
			EncoreApplication.getContext().startService(intent);

			Log.d(TAG, "depositMessage. Sent MESSAGE_DEPOSIT_VISITOR event to Sync manager for message id  = " + messageId);
		}
	}

	/**
	 * Each handler builds server requests from MmsConfig, checks the shared cancel flag around its
	 * network work, and reports through a BusinessLogicReceiver intent with statusCode 0 or -1.
	 * Once the flag is set, no result is sent and any image already saved is deleted. The string
	 * "unmouted" is returned instead of a file path when external storage is not accessible, and
	 * it is never deleted as a file.
	 */
	public static class EncoreLocationManager {
		/**
		 * Address value that marks the case where both coordinates are zero.
		 */
		private static final String noLocation = "No Location";
		Context context;

		public EncoreLocationManager(Context context) {
			this.context = context;
		}

		/**
		 * Coordinates default to 0; both zero means no fix, so the address becomes noLocation and
		 * the image request goes out without push pins. Status 0 needs an address other than
		 * noLocation and an image path; "unmouted" gives -1 with the marker; anything else gives
		 * -1 and deletes the saved image.
		 */
		private void handleGetMyLocation(Intent intent) {
			String address;
			Double lat = intent.getDoubleExtra(IntentExtraNames.LOCATION_LAT, 0);
			Double lon = intent.getDoubleExtra(IntentExtraNames.LOCATION_LON, 0);
			boolean deleteFile = false;

			Log.d(TAG, "SyncManagerhandle:GetMyLocation lat " + lat + " lon " + lon);
			if (lat == 0 && lon == 0) {
				Log.d(TAG, "SyncManager:handleGetMyLocation Could not get lat and lon - trying to get it from AT&T LBS: ");
				address = noLocation;
			} else {
				Log.d(TAG, "SyncManager:handleGetMyLocation Getting location from Geocoder based on lat & lon ");

				address = getLocationAddress(lat, lon);
				// One retry when Geocoder returned the noLocaiton resource string, which covers
				// both an empty result and an IOException.
				if (address.equals(EncoreApplication.getContext().getResources().getString(R.string.noLocaiton))) {
					Log.d(TAG, "SyncManager:handleGetMyLocation address returned null- calling Geocoder again");
					address = getLocationAddress(lat, lon);
				}

				if (address != null)
					Log.d(TAG, "SyncManager:handleGetMyLocation location address: " + address);
			}

			Log.d(TAG, "SyncManager:handleGetMyLocation Getting location Image   ");

			String fileName = getLocationImage(lat, lon);
			Log.d(TAG, "SyncManager:handleGetMyLocation location file: " + fileName);

			Intent resultIntent = new Intent(context, BusinessLogicReceiver.class);
			resultIntent.setAction("com.att.action.GET_MY_LOCATION_FINISHED");

			if (isGetLocationCanceled()) {
				Log.d(TAG, "SyncManager:handleGetMyLocation isGetLocationCanceled = TRUE");
				deleteFile = true;
			} else {
				// "unmouted" is checked first so the marker is never treated as an image path.
				if (fileName != null && "unmouted".equals(fileName)) {
					resultIntent.putExtra("statusCode", -1);
					resultIntent.putExtra("locationImage", fileName);
				} else if (address != null && !address.equals(noLocation) && fileName != null) {
					resultIntent.putExtra("statusCode", 0);
					resultIntent.putExtra("locationAddress", address);
					resultIntent.putExtra("locationImage", fileName);
				} else {
					resultIntent.putExtra("statusCode", -1);
					deleteFile = true;
				}

				context.startService(resultIntent);
			}

			if (deleteFile && fileName != null && !"unmouted".equals(fileName)) {
				File file = new File(fileName);
				file.delete();
			}
		}

		/**
		 * The business's latitude and longitude are stored as strings; if either does not parse,
		 * both become 0.0 and the map is requested without pins. The item is echoed back in the
		 * result intent.
		 */
		private void handleGetBusinessLocation(Intent intent) {
			Double lat;
			Double lon;
			boolean deleteFile = false;

			Business item = intent.getParcelableExtra(IntentExtraNames.BUSINESS_ITEM);

			try {
				lat = Double.parseDouble(item.getLatitude());
				lon = Double.parseDouble(item.getLongitude());
			} catch (NumberFormatException e) {
				Log.e(TAG, "SyncManager:handleGetBusinessLocation NumberFormatException ");
				lat = 0.0;
				lon = 0.0;
			}

			Log.d(TAG, "SyncManager:handleGetBusinessLocation Sending request go get the business map   " + lat + " lon " + lon);
			String fileName = getLocationImage(lat, lon);

			Log.d(TAG, "SyncManager:handleGetBusinessLocation location image file: " + fileName);

			Intent resultIntent = new Intent(context, BusinessLogicReceiver.class);
			resultIntent.setAction("com.att.action.GET_BUSINESS_LOCATION_FINISHED");
			resultIntent.putExtra(IntentExtraNames.BUSINESS_ITEM, item);

			if (isGetLocationCanceled()) {
				Log.d(TAG, "SyncManager:handleGetBusinessLocation isGetLocationCanceled = TRUE");
				deleteFile = true;
			} else {
				// A null file gives -1; "unmouted" gives -1 with the marker; any other path gives
				// 0 with the image.
				if (fileName == null) {
					resultIntent.putExtra("statusCode", -1);
					deleteFile = true;
				} else if ("unmouted".equals(fileName)) {
					resultIntent.putExtra("statusCode", -1);
					resultIntent.putExtra("locationImage", fileName);
				} else {
					resultIntent.putExtra("statusCode", 0);
					resultIntent.putExtra("locationImage", fileName);
				}

				context.startService(resultIntent);
			}

			if (deleteFile && fileName != null && !"unmouted".equals(fileName)) {
				File file = new File(fileName);
				file.delete();
			}
		}

		/**
		 * Looks up a typed address: the address is URL-encoded as geo_location, the XML reply
		 * yields a map query, and that map image is downloaded. The result carries the original,
		 * unencoded address.
		 */
		private void handleFindAddress(Intent intent) {
			String url = null;
			String searchedAddress = null;
			boolean deleteFile = false;

			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("X-YPC-Partner-Id", "ngm"));

			String orgAddress = intent.getStringExtra(IntentExtraNames.LOCATION_ADDRESS);

			try {
				if (orgAddress != null)
					searchedAddress = URLEncoder.encode(orgAddress, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				Log.e(TAG, "SyncManager:handleFindAddress " + e1);
			}

			String locationImageServerUrl = "http://" + MmsConfig.getmLocationServer() + "/v1/virtual_earth/map?"
					+ "geo_location=" + searchedAddress + "&"
					+ "format=xml&"
					+ "image_format=jpg&"
					+ "pixel_height=" + MmsConfig.getmLocationImageHeight() + "&"
					+ "pixel_width=" + MmsConfig.getmLocationImageWidth() + "&"
					+ "zoom=" + MmsConfig.getmLocationImageZoom() + "&"
					+ "current_location_allowed=" + false + "&"
					+ "api_key=" + MmsConfig.getmLocationApiKey();

			Log.d("location", "SyncManager:handleFindAddress searched address " + searchedAddress);

			try {
				if (!isGetLocationCanceled()) {
					// Only a 200 reply is parsed; any other status or a null reply leaves url
					// null, which gives status -1.
					HttpResponse ypServerClientResponse = HTTPRequestHandler.doYPGet(new HttpGet(locationImageServerUrl), headers);
					if (ypServerClientResponse != null && ypServerClientResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						Log.d(TAG, "SyncManager:handleFindAddress response code " + ypServerClientResponse.getStatusLine().getStatusCode());

						String xmlResponse = LocationResponseHelper.getModifiedResponse(ypServerClientResponse);
						String locationMicrosoftServerQuery = LocationResponseHelper.getMapQuery(xmlResponse);

						url = getLocationImageByMapQuery(locationMicrosoftServerQuery, headers);
					}
				}
			} catch (EncoreHTTPRequestHandlerException e) {
				Log.e(TAG, "SyncManager:handleFindAddress ", e);
			} catch (IllegalStateException e) {
				Log.e(TAG, "SyncManager:handleFindAddress ", e);
			}

			if (isGetLocationCanceled()) {
				Log.d(TAG, "SyncManager:handleFindAddress isGetLocationCanceled = TRUE");
				deleteFile = true;
			} else {
				Intent resultIntent = new Intent(context, BusinessLogicReceiver.class);
				resultIntent.setAction("com.att.action.GET_LOCATION_BY_ADDRESS_FINISHED");

				if (url != null && "unmouted".equals(url)) {
					resultIntent.putExtra("statusCode", -1);
					resultIntent.putExtra("locationImage", url);
				} else if (url != null) {
					resultIntent.putExtra("statusCode", 0);
					resultIntent.putExtra("locationAddress", orgAddress);
					resultIntent.putExtra("locationImage", url);
				} else {
					resultIntent.putExtra("statusCode", -1);
				}

				context.startService(resultIntent);
			}

			if (deleteFile && url != null && !"unmouted".equals(url)) {
				File file = new File(url);
				file.delete();
			}
		}

		/**
		 * Asks Geocoder for at most one result and joins its parts: the first address line (or the
		 * thoroughfare when there are no lines), locality, admin area, postal code and country, as
		 * in <line>, <city>, <area> <postal>, <country>. Null parts are skipped along with their
		 * separator. No result or an IOException yields the noLocaiton resource string.
		 */
		private String getLocationAddress(double lat, double lon) {
			Geocoder gc = new Geocoder(EncoreApplication.getContext(), Locale.getDefault());
			Log.v(TAG, "getLocationAddress Geocoder instance created ");
			List<Address> addresses;
			StringBuilder sb = new StringBuilder();
			try {
				Log.v(TAG, "getLocationAddress calling Geocoder getFromLocation ");
				addresses = gc.getFromLocation(lat, lon, 1);
				Log.v(TAG, "getLocationAddress Geocoder getFromLocation passed");
				if (addresses.size() > 0) {
					Address address = addresses.get(0);
					if (address.getMaxAddressLineIndex() > -1) {
						sb.append(address.getAddressLine(0) == null ? "" : address.getAddressLine(0) + ", ");
					} else {
						sb.append(address.getThoroughfare() == null ? "" : address.getThoroughfare() + ", ");
					}
					sb.append(address.getLocality() == null ? "" : address.getLocality() + ", ");
					sb.append(address.getAdminArea() == null ? "" : address.getAdminArea() + " ");
					sb.append(address.getPostalCode() == null ? "" : address.getPostalCode() + ", ");
					sb.append(address.getCountryName() == null ? "" : address.getCountryName());
				} else {
					sb.append(EncoreApplication.getContext().getResources().getString(R.string.noLocaiton));
				}
			} catch (IOException e) {
				Log.e(TAG, "SyncManager:getLocationAddress " + e);
				return EncoreApplication.getContext().getResources().getString(R.string.noLocaiton);
			}
			return sb.toString();
		}

		/**
		 * Requests a push-pin map description and then downloads the image it names. Returns the
		 * saved file path or "unmouted", or null when canceled, on a null or non-200 reply, or on
		 * a request exception.
		 */
		private String getLocationImage(double lat, double lon) {
			String file = null;
			
			Log.d(TAG,"in SyncManager:getLocationImage");
			
			StringBuilder request = new StringBuilder("http://").append(MmsConfig.getmLocationServer()).append("/ngm/businesses/push_pins_map?").append(
	                "format=xml&").append("image_format=jpg&").append("pixel_height=")
	                .append(MmsConfig.getmLocationImageHeight()).append("&")
	                .append("pixel_width=").append(MmsConfig.getmLocationImageWidth())
	                .append("&").append("zoom=").append(MmsConfig.getmLocationImageZoom())
	                .append("&").append("api_key=").append(MmsConfig.getmLocationApiKey())
	                .append("&").append("current_location_allowed=true");

			Log.d(TAG, "getLocationImage YP server = " + MmsConfig.getmLocationServer());

			// Pins are added only when both coordinates are non-zero.
			if (lat != 0.0 && lon != 0.0) {
				request.append("&push_pins[][lat]=").append(lat).append("&push_pins[][lon]=").append(lon);
			}

			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("X-YPC-Partner-Id", "ngm"));

			try {
				HttpResponse ypServerClientResponse = null;

				if (isGetLocationCanceled()) {
					Log.d(TAG, "SyncManager:getLocationImage isGetLocationCanceled = TRUE");
				} else {
					Log.d(TAG, "getLocationImage Sending request for image query to YP server ");

					// Without coordinates, the isProdVersion setting (default true) routes the
					// request through doYPGetThruWapAndProxy; otherwise doYPGet is used.
					if (lat == 0.0 && lon == 0.0) {
						if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isProdVersion", true)) {
							Log.d(TAG, "getLocationImage sending a request thru the WAP gateway");
							Log.d(TAG, "getLocationImage doGetThruWapAndProxy ");
							ypServerClientResponse = HTTPRequestHandler.doYPGetThruWapAndProxy(new HttpGet(request.toString()), headers);
						} else {
							Log.d(TAG, "getLocationImage doGet ");
							ypServerClientResponse = HTTPRequestHandler.doYPGet(new HttpGet(request.toString()), headers);
						}
					} else {
						Log.d(TAG, "getLocationImage doGet ");
						ypServerClientResponse = HTTPRequestHandler.doYPGet(new HttpGet(request.toString()), headers);
					}

					Log.d(TAG, "getLocationImage got HTTP response  ");

					if (ypServerClientResponse == null) {
						Log.d(TAG, "getLocationImage got HTTP response = null  ");
					}

					if (ypServerClientResponse != null && ypServerClientResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						Log.d(TAG, "getLocationImage Get location image query response code from YP server: " + ypServerClientResponse.getStatusLine().getStatusCode());
						if (lat == 0.0 && lon == 0.0) {
							Log.d(TAG, "getLocationImage query received with location LBS ");
						}
						// parse the response and get the image query to send to the map server
						String xmlResponse =  LocationResponseHelper.getModifiedResponse(ypServerClientResponse);

						Log.d(TAG, "getLocationImage Sending request to Microsoft Bing Maps server for a map ");

						String locationMicrosoftServerQuery = LocationResponseHelper.getMapQuery(xmlResponse);
						file = getLocationImageByMapQuery(locationMicrosoftServerQuery, headers);
					} else {
						if (ypServerClientResponse != null) {
							Log.d(TAG, "getLocationImage Get location image query response code from YP server: " + ypServerClientResponse.getStatusLine().getStatusCode());
						}
					}
				}
			} catch (EncoreHTTPRequestHandlerException e) {
				Log.e(TAG, "SyncManager:getLocationImage " + e);
			}

			return file;
		}

		/**
		 * Returns "unmouted" when external storage is not accessible. It returns null when
		 * canceled, when the query is not an http: or https: URL, when the reply is not 200, or on
		 * an exception; otherwise it returns the saved file path.
		 */
		private String getLocationImageByMapQuery(String mapQuery, List<Header> headers) {
			String fileName = null;

			try {
				if (Utils.isExternalStorageAccessible()) {
					if (isGetLocationCanceled()) {
						Log.d("location", "SyncManager:getLocationImageByMapQuery isGetLocationCanceled = TRUE");
					} else if (mapQuery != null && (mapQuery.startsWith("http:") || mapQuery.startsWith("https:"))) {
						HttpResponse ypServerClientResponse = HTTPRequestHandler.doYPGet(new HttpGet(URI.create(mapQuery)), headers);

						if (ypServerClientResponse != null && ypServerClientResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
							final String draftLocationFile = context.getResources().getString(R.string.draftLocationFile).concat("_");
							// The name is the draftLocationFile resource, an underscore, the
							// current millis and .jpg, as in <prefix>_<millis>.jpg, so each lookup
							// gets its own timestamped name.
							final String localFileName = draftLocationFile  + System.currentTimeMillis() + ".jpg";
							fileName = MBox.getInstance().saveAttachmentToLocal(context,
									localFileName, ypServerClientResponse.getEntity().getContent());
							Log.d(TAG, "SyncManager:getLocationImageByMapQuery image returned from Microsoft server.  map location file: " + fileName);
						}
					}
				} else {
					fileName = "unmouted";
				}
			} catch (EncoreHTTPRequestHandlerException e) {
				Log.e(TAG, "SyncManager:getLocationImageByMapQuery " + e);
			} catch (UInboxException e) {
				Log.e(TAG, "SyncManager:getLocationImageByMapQuery " + e);
			} catch (IOException e) {
				Log.e(TAG, "SyncManager:getLocationImageByMapQuery " + e);
			}

			return fileName;
		}

		/**
		 * Searches businesses near a typed address, near given coordinates, or, with neither, with
		 * no location parameter, limited by the configured count and radius.
		 */
		private void handleFindBusiness(Intent intent) {
			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("X-YPC-Partner-Id", "ngm"));

			String businessSearchTerm = intent.getStringExtra(IntentExtraNames.BUSINESS_SEARCH_TERM);
			String address = intent.getStringExtra(IntentExtraNames.LOCATION_ADDRESS);
			Double lat = intent.getDoubleExtra(IntentExtraNames.LOCATION_LAT, 0);
			Double lon = intent.getDoubleExtra(IntentExtraNames.LOCATION_LON, 0);

			try {
				businessSearchTerm = URLEncoder.encode(businessSearchTerm, "UTF-8");

				if (address != null)
					address = URLEncoder.encode(address, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				Log.e(TAG, "SyncManager:handleFindBusiness " + e1);
			}

			Log.d(TAG, "SyncManager:handleFindBusiness searched term " + businessSearchTerm);

			StringBuilder request = new StringBuilder("http://").append(MmsConfig.getmLocationServer()).append(
	                 "/ngm/businesses?");
	        
	        request.append("search_term=").append(businessSearchTerm).append("&")
	                .append("api_key=").append(MmsConfig.getmLocationApiKey()).append("&")
	                .append("limit=").append(MmsConfig.getmLocationFindBusinessLimit())
	                .append("&").append("radius=")
	                .append(MmsConfig.getmLocationFindBusinessRadius()).append("&")
	                .append("format=xml");
	        
	        // A PermissionDialogState of 0 counts as declined, and the default -1 does not; when
	        // declined, current_location_allowed is not sent at all.
	        boolean permissionDeclined = 0L == MetaSwitchSettings.INSTANCE.getLongFromSettings("PermissionDialogState", -1L);
	        
	        if (address != null) {
	            request.append("&geo_location=").append(address);
	            
	            if (!permissionDeclined) {
	                request.append("&format=xml&current_location_allowed=false");
	            }
	            
	            Log.d(TAG, "SyncManager:handleFindBusiness searched address " + address);
	        } else if (lat != 0 && lon != 0) {
	            request.append("&lat=").append(lat).append("&lon=").append(lon);
	            
	            if (!permissionDeclined) {
	                request.append("&format=xml&current_location_allowed=true");
	            }
	            
	            Log.d(TAG, "SyncManager:handleFindBusiness searched lat " + lat + " lon " + lon);
	        } else {
	            Log.d(TAG, "SyncManager:handleFindBusiness Could not get lat and lon - trying to get it from AT&T LBS ");
	            
	            if (!permissionDeclined) {
	                request.append("&format=xml&current_location_allowed=true");
	            }
	        }

			try {
				if (isGetLocationCanceled()) {
					Log.d(TAG, "SyncManager:handleFindBusiness isGetLocationCanceled = TRUE");
				} else {
					HttpResponse ypServerClientResponse = null;

					Intent resultIntent = new Intent(context, BusinessLogicReceiver.class);
					resultIntent.setAction("com.att.action.SEARCH_BUSINESS_FINISHED");
					resultIntent.putExtra("searchType", true);
					resultIntent.putExtra("businnesSearchTerm", businessSearchTerm);

					ArrayList<AlternateLocation> alternateLocationsList;

					Log.d(TAG, "SyncManager:handleFindBusiness Send request to YP for finding a business list. serach term = " + businessSearchTerm);
					Log.d(TAG, "Request sent to YP server " + MmsConfig.getmLocationServer());

					// Only the case with no coordinates and no address may use the gateway route,
					// and only when isProdVersion (default true) is set.
					if (lat == 0 && lon == 0 && address == null) {
						Log.d(TAG, "getLocationImage location received from LBS ");
						if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isProdVersion", true)) {
							ypServerClientResponse = HTTPRequestHandler.doYPGetThruWapAndProxy(new HttpGet(request.toString()), headers);
						} else {
							ypServerClientResponse = HTTPRequestHandler.doYPGet(new HttpGet(request.toString()), headers);
						}
					} else {
						ypServerClientResponse = HTTPRequestHandler.doYPGet(new HttpGet(request.toString()), headers);
					}

					if (ypServerClientResponse != null) {
						Log.d("location", "SyncManager:handleFindBusiness http response code fo business list " + ypServerClientResponse.getStatusLine().getStatusCode());
					}

					// Null gives -1. A 200 reply gives 0 with the business list if it is
					// non-empty. The configured multiple-locations code gives 0 with the
					// alternates and switches the action to
					// SEARCH_BUSINESS_SHOW_ALTRNATIVE_LOCATIONS. The configured no-location code
					// gives 0 with no list, and any other code gives -1.
					if (ypServerClientResponse == null) {
						resultIntent.putExtra("statusCode", -1);
					} else if (ypServerClientResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						if (lat == 0 && lon == 0) {
							Log.d("location", "handleFindBusiness LAT and LON received from LBS ");
						}
						ArrayList<Business> businessList = (ArrayList<Business>) LocationResponseHelper.parseBusinessListFromResponse(ypServerClientResponse);
						resultIntent.putExtra("statusCode", 0);

						if (businessList != null && !businessList.isEmpty()) {
							resultIntent.putExtra("businessList", businessList);
							Log.d("location", "SyncManager:handleFindBusiness found " + businessList.size() + " businesses");
						}
					} else if (ypServerClientResponse.getStatusLine().getStatusCode() == MmsConfig.getmMultipleLocationsResponseCode()) {
						alternateLocationsList = (ArrayList<AlternateLocation>) LocationResponseHelper.parseAlternateLocationListFromResponse(ypServerClientResponse);
						resultIntent.putExtra("statusCode", 0);
						resultIntent.setAction("com.att.action.SEARCH_BUSINESS_SHOW_ALTRNATIVE_LOCATIONS");

						if (alternateLocationsList != null && !alternateLocationsList.isEmpty()) {
							resultIntent.putExtra("alternateLocationList", alternateLocationsList);
							Log.d(TAG, "SyncManager:handleFindBusiness ret code = " + ypServerClientResponse.getStatusLine().getStatusCode());
							Log.d(TAG, "SyncManager:handleFindBusiness found " + alternateLocationsList.size() + " alternative locations");
						}
					} else if (ypServerClientResponse.getStatusLine().getStatusCode() == MmsConfig.getmNoLocationResponseCode()) {
						Log.d(TAG, "SyncManager:handleFindBusiness ret code = " + ypServerClientResponse.getStatusLine().getStatusCode());
						resultIntent.putExtra("statusCode", 0);
					} else {
						Log.d(TAG, "SyncManager:handleFindBusiness ret code = " + ypServerClientResponse.getStatusLine().getStatusCode());
						resultIntent.putExtra("statusCode", -1);
					}

					context.startService(resultIntent);
				}
			} catch (EncoreHTTPRequestHandlerException e) {
				// A request exception ends the search without sending a result intent.
				Log.e(TAG, "SyncManager:handleFindBusiness " + e);
			}
		}

		/**
		 * Static and shared by every location handler thread; all access goes through class-level
		 * synchronized methods.
		 */
		private static boolean isGetLocationCanceled = false;

		public static synchronized boolean isGetLocationCanceled() {
			return isGetLocationCanceled;
		}

		/**
		 * Private, but onHandleIntent in the outer class calls it to reset the flag for each new
		 * location request.
		 */
		private static synchronized void setGetLocationCanceled(boolean isGetLocationCanceled) {
			EncoreLocationManager.isGetLocationCanceled = isGetLocationCanceled;
		}

		/**
		 * Public entry for stopping a running lookup; handlers see it at their next check.
		 */
		public static synchronized void cancelGetLocation() {
			isGetLocationCanceled = true;
		}
	}

	/**
	 * Forwards the reportToNimbusValue extra (default -1) and the force-renew flag (default false)
	 * to NimbusProvisioningUtils. It is synchronized on the service, so concurrent reports run one
	 * after another.
	 */
	private synchronized void handleReportToNimbus(Intent intent) {
		Log.i(TAG, "handleReportToNimbus start...");
		int status = intent.getIntExtra("reportToNimbusValue", -1);
		boolean forceRenewCookies = intent.getBooleanExtra("reportToNimbusForceRenewCookies", false);
		NimbusProvisioningUtils.sendApplicationInstallStatusToNimbus(status, forceRenewCookies);
	}
}
