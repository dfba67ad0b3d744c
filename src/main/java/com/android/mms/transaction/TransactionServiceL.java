/*
 * Runs MMS transactions on a background HandlerThread and reports their results to a sync service.
 * onStartCommand posts each intent to ServiceHandler. onNewIntent then either builds one
 * TransactionBundle from the intent's extras or builds one per pending MMS row in the database,
 * and posts each as a transaction request. handleMessage builds the matching Transaction subclass,
 * and processTransaction drops duplicates, records the transaction in mProcessing, registers this
 * service as its observer and starts it. When a transaction reports back through update(), it is
 * removed and detached, its result is forwarded by intent, any queued entry in mPending is
 * started, and the service stops once both lists, which share the mProcessing lock, are empty.
 */
package com.android.mms.transaction;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.android.mms.ServiceProviderForOfflineVersion;
import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessagesContentProvider;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.SyncManager;

import java.io.IOException;
import java.util.ArrayList;

public class TransactionServiceL extends Service implements Observer {

    /**
     * Application context taken in onCreate; update() uses it to notify the business-logic
     * receiver when a retrieve fails.
     */
    private Context _context;
    private static final String TAG = "TransactionServiceL";

    /**
     * Message codes for ServiceHandler; handleMessage switches on exactly these four values.
     */
    private static final int EVENT_QUIT = 100;
    private static final int EVENT_TRANSACTION_REQUEST = 1;
    private static final int EVENT_HANDLE_NEXT_PENDING_TRANSACTION = 4;
    private static final int EVENT_NEW_INTENT = 5;

    public static final String TRANSACTION_COMPLETED_ACTION = "android.intent.action.TRANSACTION_COMPLETED_ACTION";

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    /**
     * Transactions that have been started and not yet reported back; the lock on this list also
     * guards mPending.
     */
    private final ArrayList<Transaction> mProcessing = new ArrayList<Transaction>();
    private final ArrayList<Transaction> mPending = new ArrayList<Transaction>();

    private PowerManager.WakeLock mWakeLock;

    public static final String STATE = "state";
    public static final String STATE_URI = "uri";

    private static final int TOAST_MSG_QUEUED = 1;
    private static final int TOAST_DOWNLOAD_LATER = 2;

    public static final String ACTION_ONALARM = "android.intent.action.ACTION_ONALARM";
    public static final String ACTION_ENABLE_AUTO_RETRIEVE = "android.intent.action.ACTION_ENABLE_AUTO_RETRIEVE";

    /**
     * Built on the thread that creates the service, so toasts are shown there; a msg.what other
     * than the two TOAST codes leaves str null and shows nothing.
     */
    public Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String str = null;
            if (msg.what == TOAST_MSG_QUEUED) {
                str = getString(R.string.message_queued);
            } else if (msg.what == TOAST_DOWNLOAD_LATER) {
                str = getString(R.string.download_later);
            }
            if (str != null) {
                Toast.makeText(TransactionServiceL.this, str, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate() {
        Log.i(TAG, "--##-- Creating TransactionServiceL");

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("TransactionService");
        // The thread must be started before getLooper() so that a looper exists for
        // ServiceHandler.
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Android runs onCreate before any onStartCommand, so mServiceHandler is set before
        // intents are posted to it.
        _context = EncoreApplication.getContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "--##-- onStartCommand startId=" + startId);

        // A null intent is ignored; with START_NOT_STICKY the system does not restart the service
        // with a null intent after killing it.
        if (intent != null) {
            Message msg = mServiceHandler.obtainMessage(EVENT_NEW_INTENT);
            msg.arg1 = startId;
            msg.obj = intent;
            // startId travels in arg1 so that later stopSelf calls refer to this start request.
            mServiceHandler.sendMessage(msg);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Handles an intent delivered to the service: either launches the transaction it carries,
     * or launches transactions for all pending MMS messages.
     * @param intent
     * @param serviceId
     */
    public void onNewIntent(Intent intent, int serviceId) {
        Log.i(TAG, "--##-- onNewIntent serviceId=" + serviceId);

        String action = intent.getAction();

        // The database scan runs for the alarm action, the auto-retrieve action, or any intent
        // that carries no extras; any other intent must carry the extras TransactionBundle reads.
        if (ACTION_ONALARM.equals(action) || ACTION_ENABLE_AUTO_RETRIEVE.equals(action) ||
                intent.getExtras() == null) {
            // Get pending messages from the database.
            Cursor cursor = MBox.getInstance().getAllPendingMmsMessages(null);

            // check cursor count.
            if (cursor != null) {
                // If anything in the loop throws, the error is logged and later rows are not
                // launched, but the finally block still closes the cursor.
                try {
                    int count = cursor.getCount();
                    Log.i(TAG, "--##-- onNewIntent: cursor.count=" + count + " action=" + action);

                    // Returning here still runs the finally block, so the empty cursor is closed.
                    if (count == 0) {
                        Log.i(TAG, "--##-- onNewIntent: no pending messages. Stopping service.");
                        stopSelfIfIdle(serviceId);

                        return;
                    }

                    // getColumnIndexOrThrow throws if there is no _id column, which the catch
                    // below only logs.
                    int columnIndexOfMsgId = cursor.getColumnIndexOrThrow("_id");

                    while (cursor.moveToNext()) {
                        // Get message type and transaction type.
                        int msgType = intent.getIntExtra("TransactionType", 128);
                        int transactionType = getTransactionType(msgType);
                        Log.i(TAG, "--##-- onNewIntent: msgType=" + msgType + " transactionType="
                                + transactionType);

                        // The row id is appended to the provider URI, for example id 42 gives
                        // CONTENT_URI/42, which becomes the transaction's target URI.
                        Uri uri = ContentUris.withAppendedId(
                                MessagesContentProvider.CONTENT_URI, cursor.getLong(columnIndexOfMsgId));

                        TransactionBundle args = new TransactionBundle(transactionType, uri.toString());

                        Log.i(TAG, "--##-- onNewIntent: launchTransaction uri=" + uri);

                        // When this setting is true, a ServiceProviderForOfflineVersion is built
                        // with the stored provider selection and this service; the object is not
                        // kept.
                        boolean isNonAttSim = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isIsraeliMailBox", false);
                        if (isNonAttSim) {
                            int serviceProviderSelection = MetaSwitchSettings.INSTANCE.getServiceProviderSelectionInSettins();
                            new ServiceProviderForOfflineVersion(serviceProviderSelection, this);
                        }
                        args.setIntent(intent);
                        // Each row becomes its own EVENT_TRANSACTION_REQUEST message, handled
                        // later on the same thread, after this method returns.
                        launchTransaction(serviceId, args);
                    }

                // Catch applicable exceptions
                } catch (Exception ex) {
                    Log.e(TAG, ex);
                // Close cursor
                } finally {
                    cursor.close();
                }
            } else {
                // A null cursor sets the retry alarm before trying to stop, so a later attempt is
                // scheduled.
                Log.i(TAG, "--##-- onNewIntent: no pending messages. Stopping service.");
                RetryScheduler.setRetryAlarm(this);
                stopSelfIfIdle(serviceId);
            }

        // intent.getExtras() != null
        } else {
            Log.i(TAG, "--##-- onNewIntent: launch transaction...");

            // The extras alone define the transaction; the intent is attached because types 4 and
            // 5 in handleMessage read extra fields from it.
            TransactionBundle args = new TransactionBundle(intent.getExtras());
            args.setIntent(intent);
            boolean isNonAttSim = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isIsraeliMailBox", false);
            if (isNonAttSim) {
                int serviceProviderSelection = MetaSwitchSettings.INSTANCE.getServiceProviderSelectionInSettins();
                new ServiceProviderForOfflineVersion(serviceProviderSelection, this);
            }
            launchTransaction(serviceId, args);
        }
    }

    /**
     * The service stops only when nothing is processing or pending. Under Android rules,
     * stopSelf(startId) has no effect if a newer start request has arrived, so a later intent
     * keeps the service alive.
     */
    private void stopSelfIfIdle(int startId) {
        synchronized (mProcessing) {
            if (mProcessing.isEmpty() && mPending.isEmpty()) {
                Log.i(TAG, "--##-- stopSelfIfIdle: STOP!");
                stopSelf(startId);
            }
        }
    }

    // Maps an MMS PDU message type to the transaction type that handles it.
    private int getTransactionType(int msgType) {
        // Examples: 130 gives 1 (retrieve), 135 gives 3 (read report), 128 gives 2 (send).
        switch (msgType) {
            case 130:
                return 1; // retrieve
            case 135:
                return 3; // read report
            case 128:
                return 2; // send
            // -1 matches no case in handleMessage, so that request is logged as invalid and
            // stopSelf is called for its start id.
            default:
                Log.w(TAG, "--##-- Unrecognized MESSAGE_TYPE: " + msgType);
                return -1;
        }
    }

    /**
     * Transactions are not run here; they are posted so that every transaction starts on the
     * handler thread.
     */
    private void launchTransaction(int serviceId, TransactionBundle txnBundle) {
        Message msg = mServiceHandler.obtainMessage(EVENT_TRANSACTION_REQUEST);
        msg.arg1 = serviceId;
        msg.obj = txnBundle;

        Log.v(TAG, "--##-- launchTransaction: sending message " + msg);

        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "--##-- Destroying TransactionService");

        // Pending transactions are only logged, not run or saved; they are lost when the service
        // ends.
        if (!mPending.isEmpty()) {
            Log.w(TAG, "--##-- TransactionService exiting with transaction still pending");
        }

        releaseWakeLock();
        
        // EVENT_QUIT joins the end of the queue, so messages already posted are handled before the
        // looper quits.
        mServiceHandler.sendEmptyMessage(EVENT_QUIT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Callback from a finished Transaction. It may run on any thread that notifies, so list
     * changes happen under the mProcessing lock.
     */
    @Override
    public void update(Observable observable) {
        Transaction transaction = (Transaction) observable;
        int serviceId = transaction.getServiceId();
    
        Log.v(TAG, "#### update transaction " + serviceId);

        try {
            synchronized (mProcessing) {
                // Removing the transaction first means the emptiness checks below and in
                // stopSelfIfIdle no longer count it.
                mProcessing.remove(transaction);

                // The next pending transaction is started on the handler thread with the finished
                // transaction's connection settings, so it reuses them.
                if (mPending.size() > 0) {
                    Log.v(TAG, "#### update: handle next pending transaction...");

                    Message msg = mServiceHandler.obtainMessage(EVENT_HANDLE_NEXT_PENDING_TRANSACTION,
                            transaction.getConnectionSettings());
                    mServiceHandler.sendMessage(msg);
                } else if (mProcessing.isEmpty()) {
                    Log.v(TAG, "#### update: endMmsConnectivity");
                } else {
                    // Defer to the active transactions.
                    Log.v(TAG, "#### update: mProcessing is not empty");
                }
            }

            // One intent carries the state, and for success the URI, to SyncManager; the invoke
            // helpers add an action and per-message extras to it.
            Intent intent = new Intent(this, SyncManager.class);
            TransactionState state = transaction.getState();
            int result = state.getState();

            intent.putExtra(STATE, result);

            // Set SMS/MMS Id for updates
            long msgId = transaction.getMessageId();
            
            Uri msgURI = state.getContentUri();
            switch (result) {
                // State 1 is treated as success and 2 as failure; any other value is only logged.
                case 1: // success
                    Log.v(TAG, "#### Transaction complete: " + serviceId);

                    // Alert the UI that we're done with this transaction.
                    intent.putExtra(STATE_URI, state.getContentUri());

                    // Type 0 reports a new message with code 0, type 1 a retrieve with its message
                    // id, and type 2 one SyncManager start per id in the send's id list; type 3
                    // sends nothing.
                    switch (transaction.getType()) {
                        case 0: // notification
                            invokeGotNewMsg(intent, msgURI, 0);
                            break;
                        case 1: // retrieve
                            long messageId = msgId;
                            Log.i(TAG, "--##-- invokeRetrieveMsg message id is = " + messageId);
                            invokeRetrieveMsg(intent, msgURI, messageId, 0);
                            break;
                        case 2: // send
                            // Type 2 is assumed to be a SendTransaction; another class with type 2
                            // would throw ClassCastException, which propagates, although the
                            // finally block still runs.
                            SendTransaction sendTransaction = (SendTransaction) transaction;
                            for (long messageID : sendTransaction.mMessageIdsList) {
                                Log.i(TAG, "--##-- invokeSendMMS message id is = " + messageID);
                                invokeSentFinished(intent, msgURI, messageID, 0);
                            }
                            break;
                    }

                    break;
                // On failure, notifications are reported with code 3, retrieves update the stored
                // message, and sends and read reports only get the cleanup in finally.
                case 2: // failed
                    Log.v(TAG, "--##-- Transaction failed: " + serviceId);
                    switch (transaction.getType()) {
                        case 0: // notification
                            invokeGotNewMsg(intent, msgURI, 3);
                            break;
                        case 1: // retrieve
                            // Marks the message with error 3 and the received subtype; this call
                            // can throw the UInboxException caught below.
                            MBox.getInstance().updateMessageErrAndSubType(msgId, 3, IUMessage.MESSAGE_SUBTYPE_RECEIVED);
                            // After the database update, the business-logic receiver is started
                            // with the inbox-updated action.
                            Intent uiintent = new Intent(_context, BusinessLogicReceiver.class);
                            uiintent.setAction("com.att.action.UINBOX_UPDATED");
                            _context.startService(uiintent);
                            break;
                    }
                    break;
                default:
                    Log.v(TAG, "--##-- Transaction state unknown: " + serviceId + " " + result);
                    break;
            }

            Log.v(TAG, "--##-- update: broadcast transaction result " + result);
        } catch (UInboxException e) {
            Log.e(TAG, "--##-- Couldn't update message : " + e.getMessage());
        } finally {
            // Cleanup runs even when UInboxException is caught, so the transaction is always
            // detached and the service can stop once it is idle.
            transaction.detach(this);
            stopSelfIfIdle(serviceId);
        }
    }

    /**
     * ContentUris.parseId throws if msgURI is null, so the retrieve path relies on the state
     * always having a content URI.
     */
    private void invokeRetrieveMsg(Intent intent, Uri msgURI, long messageId, int sentResultCode) {
        Log.v(TAG, "#### invokeRetrieveMsg");

        intent.setAction("com.att.action.SYNCMANAGER");
        intent.putExtra("synmanager-action", "MMS-RETRIEVE");
        intent.putExtra("nativeId", ContentUris.parseId(msgURI));
        intent.putExtra("messageId", messageId);
        intent.putExtra("sentResultCode", sentResultCode);
        startService(intent);
    }

    /**
     * Unlike the other helpers, nativeId is added only when msgURI is not null, so a send with no
     * content URI still reaches SyncManager.
     */
    private void invokeSentFinished(Intent intent, Uri msgURI, long messageId, int sentResultCode) {
        Log.v(TAG, "#### invokeSentFinished");

        intent.setAction("com.att.action.SYNCMANAGER");
        intent.putExtra("synmanager-action", "MMS-SENT");
        intent.putExtra("messageId", messageId);

        if (msgURI != null) {
            Log.v(TAG, "#### invokeSentFinished: msgURI=" + msgURI + " native_id="
                    + ContentUris.parseId(msgURI));

            intent.putExtra("nativeId", ContentUris.parseId(msgURI));
        } else {
            Log.v(TAG, "#### invokeSentFinished: msgURI is null");
        }

        intent.putExtra("sentResultCode", sentResultCode);
        startService(intent);
    }

    /**
     * Used for notification results: sentResultCode is 0 on success and 3 on failure, and msgURI
     * must be non-null for parseId.
     */
    private void invokeGotNewMsg(Intent intent, Uri msgURI, int sentResultCode) {
        Log.v(TAG, "#### invokeGotNewMsg msgURI=" + msgURI + " errorType=" + sentResultCode);

        intent.setAction("com.att.action.SYNCMANAGER");
        intent.putExtra("synmanager-action", "GOT-NEW-MESSAGE");
        intent.putExtra("controllerKey", "Mms");
        intent.putExtra("gotNewSMS", IUMessage.MESSAGE_TYPE_MMS);
        intent.putExtra("nativeId", ContentUris.parseId(msgURI));
        intent.putExtra("sentResultCode", sentResultCode);
        startService(intent);
    }

    /**
     * Takes a native id that has already been parsed and always reports result code 0.
     */
    private void invokeGotNewMsgWithError(Intent intent, long parsedId) {
        Log.v(TAG, "#### invokeGotNewMsgWithError");

        intent.setAction("com.att.action.SYNCMANAGER");
        intent.putExtra("synmanager-action", "GOT-NEW-MESSAGE");
        intent.putExtra("controllerKey", "Mms");
        intent.putExtra("gotNewSMS", IUMessage.MESSAGE_TYPE_MMS);
        intent.putExtra("nativeId", parsedId);
        intent.putExtra("sentResultCode", 0);
        startService(intent);
    }

    /**
     * Runs on the HandlerThread's looper, so new intents, transaction requests and pending
     * hand-offs are handled one at a time in posting order.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }


        /**
         * Returns a readable name of the message's event, for logging.
         *
         * @param msg Message
         */
        private String decodeMessage(Message msg) {
            // The fallback text covers any value other than the four EVENT codes.
            String decodedMsg = "unknown message.what";

            if (msg.what == EVENT_QUIT) {
                decodedMsg = "EVENT_QUIT";
            } else if (msg.what == EVENT_TRANSACTION_REQUEST) {
                decodedMsg = "EVENT_TRANSACTION_REQUEST";
            } else if (msg.what == EVENT_HANDLE_NEXT_PENDING_TRANSACTION) {
                decodedMsg = "EVENT_HANDLE_NEXT_PENDING_TRANSACTION";
            } else if (msg.what == EVENT_NEW_INTENT) {
                decodedMsg = "EVENT_NEW_INTENT";
            }

            return decodedMsg;
        }


        /**
         * Returns a readable name of the transaction type, for logging.
         *
         * @param options transaction type
         * @return String
         */
        private String decodeTransactionType(int options) {
            // Only 0 to 3 have names; any other value, including 4 and 5, gets the fallback text.
            String decodedOptions = "invalid transaction type";

            if (options == 0) {
                decodedOptions = "NOTIFICATION_TRANSACTION";
            } else if (options == 1) {
                decodedOptions = "RETRIEVE_TRANSACTION";
            } else if (options == 2) {
                decodedOptions = "SEND_TRANSACTION";
            } else if (options == 3) {
                decodedOptions = "READREC_TRANSACTION";
            }

            return decodedOptions;
        }


        /**
         * For requests, a transaction that ends up null by the finally block means this start id
         * has nothing running, so stopSelf(serviceId) is called.
         */
        @Override
        public void handleMessage(Message msg) {
            Transaction transaction = null;

            Log.v(TAG, "--##-- Handling incoming message: " + msg + " = " + decodeMessage(msg));

            switch (msg.what) {
                case EVENT_NEW_INTENT:
                    onNewIntent((Intent) msg.obj, msg.arg1);
                    break;
                case EVENT_QUIT:
                    // Quitting the looper ends the background thread; messages still queued after
                    // this one are not handled.
                    getLooper().quit();
                    break;
                case EVENT_TRANSACTION_REQUEST:
                    // serviceId is the start id from onStartCommand, stored on the transaction so
                    // that update() can call stopSelfIfIdle with it.
                    int serviceId = msg.arg1;
                    try {
                        TransactionBundle args = (TransactionBundle) msg.obj;
                        Log.v(TAG, "--##-- EVENT_TRANSACTION_REQUEST");

                        int transactionType = args.getTransactionType();
                        Intent intent = args.getIntent();

                        Log.v(TAG, "--##-- handle EVENT_TRANSACTION_REQUEST: transactionType="
                                + transactionType + " " +decodeTransactionType(transactionType));

                        // Create appropriate transaction
                        switch (transactionType) {
                            case 0: // notification
                                // The notification body is decoded from the RAW byte extra with
                                // the platform default charset.
                                String contents = new String(args.getIntent().getByteArrayExtra("RAW"));
                                if (contents != null) {
                                    transaction = new NotificationTransaction(TransactionServiceL.this, serviceId, null, contents);
                                }
                                break;
                            case 1: // retrieve
                                transaction = new RetrieveTransaction(TransactionServiceL.this, serviceId,
                                        null, args.getUri(), args.getIntent());
                                break;
                            case 2: // send
                                transaction = new SendTransaction(TransactionServiceL.this, serviceId,
                                        null, args.getUri());
                                break;
                            case 3: // read report
                                transaction = new ReadRecTransaction(TransactionServiceL.this, serviceId,
                                        null, args.getUri(), args.getIntent());
                                break;
                            // Builds a send from the result extras; a missing messageId or date
                            // defaults to 0.
                            case 4: // send result
                                long messageId = intent.getLongExtra("messageId", 0);
                                String mUri = intent.getStringExtra("mms_uri");
                                byte[] mResponse = intent.getByteArrayExtra("mms_response");
                                long date = intent.getLongExtra("date", 0);

                                transaction = new SendTransaction(TransactionServiceL.this, serviceId,
                                        null, messageId, mUri, mResponse, date);
                                break;
                            // Builds a notification from a downloaded file path and its
                            // content-location extra.
                            case 5: // downloaded notification
                                String filePath = intent.getStringExtra("fileName");
                                String id = intent.getStringExtra("contentLocation");
                                transaction = new NotificationTransaction(TransactionServiceL.this, serviceId,
                                        null, filePath, id);
                                break;
                            // The return still runs the finally block, which stops this start id
                            // because transaction is null.
                            default:
                                Log.w(TAG, "--##-- Invalid transaction type: " + serviceId);
                                transaction = null;
                                return;
                        }

                        // A false result clears the transaction so that the finally block stops
                        // this start id.
                        if (!processTransaction(transaction)) {
                            transaction = null;
                            return;
                        }

                        Log.v(TAG, "--##-- Started processing of incoming message: " + msg);
                    } catch (Exception ex) {
                        // A transaction that failed while being set up or started is detached and
                        // removed from mProcessing so it neither reports back nor keeps the
                        // service running.
                        Log.e(TAG, "--##-- Exception occurred while handling message: " + msg, ex);
                        if (transaction != null) {
                            try {
                                transaction.detach(TransactionServiceL.this);
                                // The Throwable catch below keeps cleanup errors from escaping,
                                // and the finally block always clears the transaction.
                                if (mProcessing.contains(transaction)) {
                                    synchronized (mProcessing) {
                                        mProcessing.remove(transaction);
                                    }
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "--##-- Unexpected Throwable.", t);
                            } finally {
                                // Set transaction to null to allow stopping the transaction service.
                                transaction = null;
                            }
                        }
                    } finally {
                        // Reached on every path out of the try, including the early returns above.
                        if (transaction == null) {
                            Log.v(TAG, "--##-- Transaction was null. Stopping self: " + serviceId);
                            stopSelf(serviceId);
                        }
                    }
                    break;
                case EVENT_HANDLE_NEXT_PENDING_TRANSACTION:
                    // The local transaction is still null here, so only an entry taken from
                    // mPending can run.
                    processPendingTransaction(transaction, (TransactionSettings) msg.obj);
                    break;
                default:
                    Log.w(TAG, "--##-- what=" + msg.what);
                    break;
            }
        }

        /**
         * Takes the oldest pending transaction (FIFO), or uses the one passed in when mPending is
         * empty, and records how many are processing while holding the lock.
         */
        public void processPendingTransaction(Transaction transaction, TransactionSettings settings) {
            int numProcessTransaction;

            Log.v(TAG, "--##-- processPendingTxn: transaction=" + transaction);

            synchronized (mProcessing) {
                if (mPending.size() != 0) {
                    transaction = mPending.remove(0);
                }

                numProcessTransaction = mProcessing.size();
            }

            if (transaction != null) {
                // A null settings value leaves the transaction's own connection settings
                // unchanged.
                if (settings != null) {
                    transaction.setConnectionSettings(settings);
                }

                /*
                 * Process deferred transaction
                 */
                try {
                    int serviceId = transaction.getServiceId();
                    Log.v(TAG, "--##-- processPendingTxn: process " + serviceId);

                    // A false result stops the start id of the deferred transaction.
                    if (processTransaction(transaction)) {
                        Log.v(TAG, "--##-- Started deferred processing of transaction  "
                            + transaction);
                    } else {
                        TransactionServiceL.this.stopSelf(serviceId);
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                // With nothing pending and nothing processing, only a log entry is written.
                if (numProcessTransaction == 0) {
                    // All transactions are complete, end connectivity.
                    Log.v(TAG, "--##-- processPendingTxn: no more transaction, endMmsConnectivity");
                }
            }
        }

        /**
         * Holding the lock for the duplicate checks and the add means two equivalent requests
         * cannot both be added. A duplicate returns true, so the caller treats it as handled and
         * does not stop the service.
         */
        private boolean processTransaction(Transaction transaction) throws IOException {
            Log.v(TAG, "--##-- processTransaction transaction=" + transaction);

            synchronized (mProcessing) {
                // Check if transaction is already pending
                for (Transaction pendingTransaction : mPending) {
                    if (pendingTransaction.isEquivalent(transaction)) {
                        Log.v(TAG, "--##-- Transaction already pending: "
                            + transaction.getServiceId());
                        return true;
                    }
                }
                
                // Check if transaction is already processing
                for (Transaction processingTransaction : mProcessing) {
                    if (processingTransaction.isEquivalent(transaction)) {
                        Log.v(TAG, "--##-- Duplicated transaction: "
                            + transaction.getServiceId());
                        return true;
                    }
                }

                // The transaction is added before the lock is released, so a concurrent update()
                // or duplicate check sees it at once.
                mProcessing.add(transaction);
            }

            Log.v(TAG, "--##-- processTransaction: starting transaction " + transaction);

            // The observer is attached before process() so that a result reported during
            // processing still reaches update().
            transaction.attach(TransactionServiceL.this);
            transaction.process();

            return true;
        }
    }

    /**
     * Precondition: createWakeLock must have run first, or mWakeLock is null.
     */
    private void acquireWakeLock() {
        // It's okay to double-acquire this because we are not using it in
        // reference-counted mode.
        Log.v(TAG, "--##-- mms acquireWakeLock");
        // The lock is not reference-counted, so a single release frees it however many times it
        // was acquired.
        mWakeLock.acquire();
    }

    /**
     * Safe to call when the lock was never created or is not held; onDestroy relies on this.
     */
    private void releaseWakeLock() {
        // Don't release the wake lock if it hasn't been created and acquired.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            Log.v(TAG, "--##-- mms releaseWakeLock");
            mWakeLock.release();
        }
    }

    /**
     * synchronized on the service instance so that two callers cannot both create a lock.
     */
    private synchronized void createWakeLock() {
        // Create a new wake lock if we haven't made one yet.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Connectivity");
            // A partial wake lock keeps the CPU running while the screen may turn off.
            mWakeLock.setReferenceCounted(false);
        }
    }

}
