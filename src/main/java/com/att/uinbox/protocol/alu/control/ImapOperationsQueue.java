/*
 * A single worker thread runs queued IMAP mailbox operations one at a time over one server
 * connection. Callers on any thread add work through the enqueue methods. These check the stored
 * credentials and use per-kind pending markers so that fetch headers, delete and greeting requests
 * are not queued twice. run() takes each operation, connects, logs in and selects the inbox when
 * needed, then executes it. Depending on the integer result, it retries after a sleep, drops the
 * operation or clears the whole queue. A helper HandlerThread carries out TUI password changes and
 * shares the connection, login flag and retry counters with run(); operationLock keeps the two
 * from working at once. createInstance must run before getInstance, because the first getInstance
 * builds the instance and the constructor starts the thread at once.
 */
package com.att.uinbox.protocol.alu.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.ui.receiver.NotificationService;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.NetworkConnectivityManager;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.control.operations.DeleteOperation;
import com.att.uinbox.protocol.alu.control.operations.FetchBodiesOperation;
import com.att.uinbox.protocol.alu.control.operations.FetchHeadersOperation;
import com.att.uinbox.protocol.alu.control.operations.GetMetaDataOperation;
import com.att.uinbox.protocol.alu.control.operations.LoginOperation;
import com.att.uinbox.protocol.alu.control.operations.Operation;
import com.att.uinbox.protocol.alu.control.operations.SelectInboxOperation;
import com.att.uinbox.protocol.alu.control.operations.SendGreetingOperation;
import com.att.uinbox.protocol.alu.control.operations.SetMetaDataOperation;
import com.att.uinbox.protocol.alu.control.operations.TuiSkipOperation;
import com.att.uinbox.protocol.alu.control.operations.ValidatePasswordOperation;
import com.att.uinbox.protocol.alu.control.operations.XChangeTUIPasswordOperation;
import com.att.uinbox.protocol.alu.data.Greeting;
import com.att.uinbox.protocol.alu.model.ALUMessagesTable;
import com.att.uinbox.protocol.alu.protocol.ImapHandler;
import com.att.uinbox.syncmanager.EventsHelper;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends Thread and starts itself from the private constructor; the only instance is built by the
 * holder class on the first getInstance() call.
 */
public final class ImapOperationsQueue extends Thread {
		
	private static final String TAG = "ImapOperationsQueue";
	
	/**
	 * Settings key for a persisted flag that marks a sync as started but not finished;
	 * onConnectionConnected reads it to restart an interrupted sync.
	 */
	private static final String IS_ALU_SYNC_IN_PROCESS_KEY = "IsAluSyncInProcess";
	
	/**
	 * Static state set by createInstance and read by the queue thread, the helper thread and every
	 * operation built here.
	 */
	private static Context context;
	private static ImapHandler imap4handler;
	private static ALUMessagesTable aluMessageTable;
	
	/**
	 * Loop flag of run(), set to true when the thread starts.
	 */
	private boolean isAlive = false;
	/**
	 * The operation being worked on; it stays set when run() loops back for a retry, so the next
	 * pass re-runs it instead of polling the queue.
	 */
	private Operation currentOperation;
	private LinkedBlockingQueue<Operation> operationsQueue = null;
	/**
	 * Set by verifyLogin after a successful login and cleared by logoutAndTerminateConnection and
	 * notifyDisconnect; while true, run() skips connect, login and inbox selection.
	 */
	private boolean isLoggedIn = false;
	
	/**
	 * Markers for a queued request of each kind; the matching enqueue method refuses to add
	 * another while its marker is set, and run() or the reset methods clear it.
	 */
	private FetchHeadersOperation pendingFetchHeadersOperation = null;
	private DeleteOperation pendingDeleteOperation = null;
	private GetMetaDataOperation pendingGetGreetingsOperation = null;
	private GetMetaDataOperation pendingGetExistingGreetingsOperation = null;
	
	/**
	 * Each lock object guards the pending markers named after it; tuiSkipOperationLockObject only
	 * wraps the TUI skip enqueue.
	 */
	private Object fetchHeadersOperationLockObject = new Object();
	private Object deleteOperationLockObject = new Object();
	private Object getMetaDataOperationLockObject = new Object();
	private Object tuiSkipOperationLockObject = new Object();
	/**
	 * Monitor that run() waits on, at most one minute at a time, while the mailbox status requires
	 * a password change.
	 */
	private Object resetPasswordObject = new Object();
	// Held by run() while it works on an operation and by the password change on the helper
	// thread, which share the connection, the login flag, the retry counters and the queue.
	private final ReentrantLock operationLock = new ReentrantLock();
		
	/**
	 * The what code of password change messages sent to the helper handler.
	 */
	private static final int EVENT_XCHANGE_PASSWORD = 2;
	
	private static final String NEW_PASSWORD = "new_password";
	
	/**
	 * Both counters restart at 1 after a success or a queue reset; currentNetworkTry is checked
	 * against maxRetriesConnect in connect() and against maxRetries in retryOnNetworkError, while
	 * currentTransactionTry counts protocol retries against maxRetries.
	 */
	private int currentNetworkTry = 1;
	private int currentTransactionTry = 1;
	
    private ExchangePasswordHandler exchangePasswordHandler;
    
	/**
	 * Loaded from resources by createInstance and zero until it has run.
	 */
	private static int maxRetries = 0;
	private static int maxRetriesConnect = 0;
	private static int retryIntervalSeconds = 0;
    
	/**
	 * Server message count from the last inbox selection, recorded only while a fetch headers
	 * request is pending.
	 */
	private int numberOfMessages = 0;
	/**
	 * Kept across passes: while already logged in, run() reuses the last selection result instead
	 * of selecting again.
	 */
	private int selectInboxResult = 2; //initialize as general failure
    private HandlerThread helperHandlerThread;
	
	/**
	 * The queue exists before start() so that run() can poll it at once; the helper thread's
	 * looper is used later, when the first password change is requested.
	 */
	private ImapOperationsQueue() {
		super(ImapOperationsQueue.class.getSimpleName());
		operationsQueue = new LinkedBlockingQueue<Operation>();
		start(); 
		helperHandlerThread = new HandlerThread("OperationsQueueHelperHandlerThread");
		helperHandlerThread.start();
	}
	
	/**
	 * The context is kept from the first call only, but the retry settings and the handler and
	 * table references are reloaded on every call.
	 */
	public static void createInstance(Context c) {
		if (context == null) {
			context = c;
		}
		
		// The numeric default is passed as a format argument to getString, and Integer.valueOf
		// then parses the formatted text; text that is not a number throws NumberFormatException.
		retryIntervalSeconds = Integer.valueOf(context.getString(R.string.retryIntervalSeconds, Integer.valueOf(30)));
		maxRetriesConnect = Integer.valueOf(context.getString(R.string.maxRetriesConnect, Integer.valueOf(2)));
		maxRetries = Integer.valueOf(context.getString(R.string.maxRetriesTransaction, Integer.valueOf(5)));

		// In debuggable builds a stored setting can override the transaction retry limit, falling
		// back to the resource value.
		if(EncoreApplication.isDebuggable()) {
			long maxRetriesDef = maxRetries;
			maxRetries = (int) MetaSwitchSettings.INSTANCE.getLongFromSettings("simulateTryTimes", maxRetriesDef);
		}
		imap4handler = ImapHandler.getInstance(context);
    	
		aluMessageTable = MBox.getInstance().getALUMessagesDB();
	}		

	/**
	 * Without a prior createInstance this only logs an error and still returns the instance, whose
	 * static fields are then null.
	 */
	public static ImapOperationsQueue getInstance() {
		if (context == null) {
			Log.e(TAG, "OperationsQueue.getInstance() must call create instance before calling getInstance()");
		}
		return OperationsQueueHolder.INSTANCE;
	}
	
	/**
	 * Class initialisation creates the instance, and so starts the thread, lazily and only once,
	 * even when several threads call getInstance.
	 */
	private static class OperationsQueueHolder {
		private static final ImapOperationsQueue INSTANCE = new ImapOperationsQueue();
	}
	
	// Result codes: 1 success, 2 general failure, 3 network error, 4 no messages,
	// 5 already logged in, 6 wrong password, 7 password expired
	@Override
	public void run() {
		isAlive = true;
		currentOperation = null;
		Looper.prepare();
		

		// Each pass either finishes one operation or loops back early; an early continue leaves
		// currentOperation set, so the same operation is tried again.
		while (isAlive) {
			
			// Released while polling and while waiting for a password change, so that the change
			// runs then and never beside an operation.
			if (operationLock.isHeldByCurrentThread()) {
				operationLock.unlock();
			}

			// After an hour with no work poll returns null; the pass still logs in and selects the
			// inbox, executes nothing, and logs out at the end because the queue is empty.
			if (currentOperation == null) {
				Log.d(TAG, "run() new loop currentOperation is null, polling new operation");
				try {
					currentOperation = operationsQueue.poll(3600, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Log.e(TAG, "run().InterruptedException: currentOperation = " + currentOperation, e);
					continue;
				}
			}

			// The wait runs without operationLock, so the helper thread can change the password
			// meanwhile; a successful change sets the status to INITIALIZED, and the loop ends at
			// its next check.
			synchronized (resetPasswordObject) {
				while (AluUtils.getMailboxStatus() == AluUtils.MailboxStatus.PASSWORD_CHANGE_REQUIRED){
					try {
						Log.d(TAG, "mail box status is PASSWORD_CHANGE_REQUIRED, operation queue is blocked, check again in 1 minute");
						resetPasswordObject.wait(60 * 1000L);
					} catch (InterruptedException e) {
						Log.d(TAG, "mail box status is " + AluUtils.getMailboxStatus());
					}
				}
			}
			// Held from here to the top of the next pass, so every continue below returns to the
			// point where it is released.
			operationLock.lock();

			Log.d(TAG, "run() currentOperation = " + currentOperation);
			// Password validation skips the queue's login and inbox selection;
			// executeValidatePasswordOperation only connects before executing it.
			if (currentOperation != null && currentOperation.getType() == Operation.OperationTypes.VALIDATE_PASSWORD) {

				executeValidatePasswordOperation();
				continue;

			}
			int loginResult = verifyLogin();
			Log.d(TAG, "run() loginResult = " + loginResult);

			// when already logged in, the previous select inbox result is kept
			if (loginResult != 5) {
				if (loginResult != 1) {
					continue;
				}
				selectInboxResult = selectInbox();
				Log.d(TAG, "run() selectInboxResult = " + selectInboxResult);
				// Passing an empty list of server messages removes every local message from the
				// table, and the sync is marked as finished.
				if (selectInboxResult == 4) {
					Log.d(TAG, "run() No VM messages in ALU inbox");
					aluMessageTable.deleteMessagesNotOnServer(new ArrayList<>());
					Log.d(TAG, "ALU sync is done (no messages)");
					setIsAluSyncInProcess(false);
				} else if (selectInboxResult != 1) {
					continue;
				}
			}
			
			// if we reached this part - we are logged-in and select inbox was successful;
			if (selectInboxResult == 4 && 
					currentOperation != null &&
					!(currentOperation instanceof GetMetaDataOperation) && 
					!(currentOperation instanceof SetMetaDataOperation) &&
					!(currentOperation instanceof SendGreetingOperation)) {
				
				Log.d(TAG, "run() No VM messages in ALU inbox - remove current operation and go to next operation");
				resetPendingOperation();
			}
			else 
			if (currentOperation != null &&  
					currentOperation.getType() == Operation.OperationTypes.DELETE) {
				// reset pendingDeleteOperation to null:
				synchronized (deleteOperationLockObject) {
					pendingDeleteOperation = null;
				}
			} else
			if (currentOperation != null &&  
					currentOperation.getType() == Operation.OperationTypes.GET_META_DATA_GREETINGS_DETAILS) {
				// reset pendingGetGreetingsOperation to null:
				synchronized (getMetaDataOperationLockObject) {
					pendingGetGreetingsOperation = null;
				}
			
			} else if (currentOperation != null &&
					currentOperation.getType() == Operation.OperationTypes.GET_META_DATA_EXISTING_GREETING) {
				// reset pendingGetExistingGreetingsOperation to null:
				synchronized (getMetaDataOperationLockObject) {
					pendingGetExistingGreetingsOperation = null;
				}			
			}
			
			// go to current operation's execute method:
			int currentOperationResult = 2;
			if (currentOperation != null) {
				Log.d(TAG, "run() going to execute current operation");
				currentOperationResult = currentOperation.execute();
			}

			// retryOnNetworkError has already logged out, so the retry begins with a new connect
			// and login; when it returns false, the queue reset also clears currentOperation.
			if (currentOperation != null &&
					currentOperationResult == 3) {

				Log.d(TAG, "run() operation failed, checking if network error");
				// network error happened, retry the operation
				if(!retryOnNetworkError()) {
					resetQueueOnFailure(3);
				}
				continue;
			}
			
			// Example with maxRetries 5: the counter starts at 1, and the fifth failure in a row
			// raises it to 6 and drops the operation; the sleep happens even then.
			if (currentOperation != null &&
					currentOperationResult == 2) {
				
				Log.d(TAG, "run() operation failed, going to retry");
				
				logoutAndTerminateConnection();
				
				if (++currentTransactionTry > maxRetries) {
					Log.e(TAG, "OperationsQueue.run() - maximum number of protocol retries has been reached! going to reset current operation and ove to next");
					resetPendingOperation();
				} 
				try {
					Thread.sleep(retryIntervalSeconds * 1000);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);	
				}
				continue;
			}
				
			// if we are here, the current operation was .execute() and successful:
			if (currentOperation != null && 
					currentOperation.getType() == Operation.OperationTypes.FETCH_HEADERS) {
				
				Log.d(TAG, "run() fetch headers finished");
				
				// now that fetch headers operation finished, we can handle another fetch headers operation
				synchronized (fetchHeadersOperationLockObject) {
					pendingFetchHeadersOperation = null;
				}
			}
			
			// reset all for a new operation:
			currentOperation = null;
			currentNetworkTry = 1;
			currentTransactionTry = 1;
			
			// check if more operations are pending:
			if (!operationsQueue.isEmpty()) {
				Log.d(TAG, "run() going to next operation");
			} else {
				
				// reset pendingFetchHeadersOperation in case a new one is being enqueued:
				synchronized (fetchHeadersOperationLockObject) {
					pendingFetchHeadersOperation = null;
				}
				
				Log.d(TAG, "run() no more operations in queue, logging out...");
				logoutAndTerminateConnection();
			}
			
		} //while (isAlive)
	} //run()
	
	/**
	 * If connect() returns 2, it has already reset the queue and cleared currentOperation, so
	 * control reaches the else branch, which reports result 2 for code 20; on success the
	 * operation is dropped whatever it returned.
	 */
	private void executeValidatePasswordOperation() {
		int result = connect();
		
		if (result == 3) {
			// connect() has already retried or reset the queue.
			return;
		} else {
			if (currentOperation != null) {
				
				//execute operation and return its result via EventsHelper
				currentOperation.execute();
				
				logoutAndTerminateConnection();
				currentOperation = null;
			} 
			else {
				EventsHelper.notifyImapResult(20, 2);
			}
		}
	}
	
	/**
	 * Reports a network failure for code 20, first running the setup failure handling when the
	 * validation was started during setup.
	 */
	private void validatePasswordOperationOnNetworkError(boolean isDuringAluSetup) {
		if (isDuringAluSetup) {
			AluUtils.validateLoginDuringAluSetupOnFailure();
		}
		EventsHelper.notifyImapResult(20, 3);
	}
	
	/**
	 * Returns 1 when connected, 2 when no host or handler is set (queue already reset) and 3 when
	 * no connection was made, after either a retry sleep or a queue reset.
	 */
	private int connect() {
		String hostAddress = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluHostPref", null);
		if (hostAddress == null ||
				imap4handler == null) {
			Log.d(TAG, "connect() No host is saved, connect has failed");
			resetQueueOnFailure(2);
			return 2;
		} else {
			int mobileConnectionState = NetworkConnectivityManager.getMobileConnectionState(context);
			
			boolean canConnectWithMobileNetwork = true;
			// State 2 (logged as no mobile connection) forces a mobile route to the host, and the
			// connect is skipped if that fails; state 3 goes straight to the retry path without
			// trying to connect.
			if (mobileConnectionState == 2) {
			    Log.d(TAG, "connect() No mobile connection, going to force mobile connection...");
				canConnectWithMobileNetwork = NetworkConnectivityManager.INSTANCE.forceMobileConnectionForAddress(hostAddress);
            } else if (mobileConnectionState == 3) {
				// Example with maxRetriesConnect 2: the first failure raises the counter from 1 to
				// 2, then sleeps and retries; the next failure makes it 3, and the queue is reset.
				if (!retryOnConnectError()) {
					resetQueueOnFailure(3);
				}
				return 3;
			}

			if (canConnectWithMobileNetwork) {
				imap4handler.connect();
			}
			
			if (!imap4handler.isConnected()) {
				//自动拨号失败后，尝试retryOnConnectError()
				if (!retryOnConnectError()) {
					resetQueueOnFailure(3);
				}
				return 3;
			}
			// Only a successful connect resets the network counter.
			currentNetworkTry = 1;
			return 1;
		}
	}
	
	/**
	 * Returns 5 when already logged in, 1 after a new login and 2, 3, 6 or 7 on failure; any other
	 * login result, 1 included, is stored as logged in and reported as 1.
	 */
	private int verifyLogin() {
		int result = 3;
		if (isLoggedIn) {
			result = 5;
		} else {
			int connectResult = connect();
			if (connectResult == 3) {
				//网络连接失败后，停止hiPriRouting
				NetworkConnectivityManager.INSTANCE.stopHipriRoute(true);
				return 3;
			} else if (connectResult == 2) {
				// connect() has already reset the queue.
				return 2;
			} else {
				//Network is connected
				LoginOperation loginOperation = new LoginOperation(context);
				
				//Log in Operation Execution
				result = loginOperation.execute();
				
	        	// A protocol failure logs out and either resets the queue past maxRetries or
	        	// sleeps; the 2 returned makes run() loop back and try the login again.
	        	if (result == 2) {
				    Log.d(TAG, "OperationsQueue.verifyLogin() - login failed.");
	        		logoutAndTerminateConnection();
	        		
	        		if (++ currentTransactionTry > maxRetries) {
					    Log.e(TAG, "OperationsQueue.verifyLogin() - maximum number of protocol retries has been reached!");
	        			resetQueueOnFailure(result);
	            	} else {
		        		try {
		        			Thread.sleep(retryIntervalSeconds * 1000);
		        		} catch (Exception e) {
    						Log.e(TAG, e.getMessage(), e);	
		        		}
	            	}
	        	} else if (result == 3) {
	        		if (!retryOnNetworkError()) {
	        			resetQueueOnFailure(3);
	        		} else {
	        			//网络错误，停止hiPriRouting
	        			NetworkConnectivityManager.INSTANCE.stopHipriRoute(true);
	        		}
	        	} else if (result == 6) {
	        		
        			// A wrong password clears the queue, sends event 22 and asks
        			// NotificationService to report that a password change is required.
        			Log.d(TAG, "OperationsQueue.verifyLogin() - login failed due to wrong password");
	        		logoutAndTerminateConnection();
	        		resetQueueOnFailure(2);
	        		
	        		EventsHelper.notifyImapResult(22);
	        		Intent intentService = new Intent();
	        		intentService.setAction("com.att.action.ALU_PASSWORD_CHANGE_REQUIRED");
	        		intentService.setClass(context, NotificationService.class);
	        		context.startService(intentService);
	        	} else if (result == 7) {
        			Log.d(TAG, "OperationsQueue.verifyLogin() - login failed due to password expired");
	        		logoutAndTerminateConnection();
	        		resetQueueOnFailure(2);
	        		
	        		EventsHelper.notifyImapResult(23);
	        	} else {
	        		isLoggedIn = true;
	        		result = 1;
	        	}//else
			}
		}
		return result;
	}
	
	/**
	 * Selection failures follow the same retry rules as login; on success the server message count
	 * is recorded only while a fetch headers request is pending, and 4 is passed on for an empty
	 * inbox.
	 */
	private int selectInbox() {
		int result = 2;
		SelectInboxOperation selectInboxOperation = new SelectInboxOperation(context);
			
		result = selectInboxOperation.execute();
        	
    	if (result == 3) {
    		if (!retryOnNetworkError()) {
    			resetQueueOnFailure(3);
    		}
    		return 3;
    	} else if (result == 2) {
    		Log.e(TAG, "selectInbox() failed");
    		logoutAndTerminateConnection();
    		
    		if (++ currentTransactionTry > maxRetries) {
    			Log.e(TAG, "selectInbox() - maximum number of protocol retries has been reached!");
    			resetQueueOnFailure(result);
        	} else {			
    			try {
    				Thread.sleep(retryIntervalSeconds * 1000);
    			} catch (Exception e) {
    				Log.e(TAG, e.getMessage(), e);
    			}
        	}
    		return 2;
    	}
    	if (pendingFetchHeadersOperation != null) {
    		setNumberOfMessages(selectInboxOperation.getServerNumberOfMessage());
    	}
    	if (result == 4) {
    		return 4;
    	}
    	return 1;
	}
	
	/**
	 * Uses the connection limit maxRetriesConnect rather than maxRetries, and sleeps before
	 * returning true so that the caller's next pass retries after the interval.
	 */
	private boolean retryOnConnectError() {
		boolean retVal = false;
		currentNetworkTry++;
		if (currentNetworkTry > maxRetriesConnect) {
		    Log.e(TAG, "OperationsQueue.retryOnConnectError() - maximum number of socket connection tries has been reached!");
		} else {
		    Log.d(TAG, "OperationsQueue.retryOnConnectError() - socket connection try " + currentNetworkTry);
			try {
				Thread.sleep(retryIntervalSeconds * 1000);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Both branches count the attempt in currentTransactionTry and return false once maxRetries is
	 * passed; the "no mobile connection" branch also counts currentNetworkTry. The
	 * finally block logs out on every path, including the early returns, so the caller's retry
	 * starts from a fresh connect and login.
	 */
	private boolean retryOnNetworkError() {
		Log.d(TAG, "retryOnNetworkError()");
		boolean retVal = false;
		try {
		    /*
		     * Data connection has been lost. 
		     * We need to reestablish mobile network connection
		     */
			if (NetworkConnectivityManager.getMobileConnectionState(context) == 2) {	
				Log.d(TAG, "run() operation failed due to network error");
				
				// reconnect using Mobile and check for valid connection
				if (++ currentNetworkTry > maxRetries || ++ currentTransactionTry > maxRetries) {
				    Log.e(TAG, "OperationsQueue.retryOnNetworkError() - maximum number of network retries has been reached!");
					return retVal;
				}
				//网络失效，尝试重新获得hipri连接 
				String hostAddress = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluHostPref", null);
				// With no stored host the route cannot be forced, so the retry is refused.
				if (hostAddress == null) {
					return retVal;
				}
				NetworkConnectivityManager.INSTANCE.forceMobileConnectionForAddress(hostAddress);
				
			} else {
				Log.d(TAG, "OperationsQueue.retryOnNetworkError() - network try " + currentNetworkTry);
    			if (++currentTransactionTry > maxRetries) {
    				Log.e(TAG, "OperationsQueue.retryOnNetworkError() - maximum number of network retries has been reached!");
    				return retVal;
    			}
    			try {
    				Thread.sleep(retryIntervalSeconds * 1000);
    			} catch (Exception e) {
    				Log.e(TAG, e.getMessage(), e);
    			}
			}
		} finally {	
			// close connection and create new:
			logoutAndTerminateConnection();
		}
		return true;
	}
	
	/**
	 * A network failure leaves the persisted sync flag set, so onConnectionConnected restarts the
	 * sync later; any other failure clears it. Both then send event 30 and empty the queue.
	 */
	private void resetQueueOnFailure(int result) {
		if (result == 3) {
			Log.d(TAG, "resetQueueOnFailure() remove all operations from queue due to max network tries");
			EventsHelper.notifyImapResult(30);
			
			//确认是否为validatePasswordOperation提供额外信息以提供操作错误提示
			if (currentOperation != null && currentOperation.getType() == Operation.OperationTypes.VALIDATE_PASSWORD) {
			    // A queued or running password validation is told about the network failure before
			    // the queue is cleared.
			    boolean isDuringAluSetup = ((ValidatePasswordOperation)currentOperation).getIsDuringAluSetup();
			    
			    validatePasswordOperationOnNetworkError(isDuringAluSetup);
			} else {
			    if (this.queueHasOperation(ValidatePasswordOperation.class)) {
					EventsHelper.notifyImapResult(20, 3);
				}
			}
		} else {
			Log.d(TAG, "ALU sync is done (reset queue on failure which is not network error)");
			EventsHelper.notifyImapResult(30);
			setIsAluSyncInProcess(false);
		}
		resetQueue();
	}
	
	/**
	 * Compares exact classes, so a subclass of operationClass does not match.
	 */
	private boolean queueHasOperation(Class operationClass) {
		boolean retVal = false;
		
		if (operationsQueue != null && !operationsQueue.isEmpty()) {
			for(Operation op : operationsQueue) {
				
				if(op.getClass() == operationClass) {
					retVal = true;
					break;
				}
			}
		}
		
		return retVal;
	}
	
    /**
     * Logs out first, so the next operation starts with a new connect, login and selection.
     */
    public void resetQueue() {
    	Log.d(TAG, "resetQueue()");
    	logoutAndTerminateConnection();
    	operationsQueue.clear();
		currentNetworkTry = 1;
		currentTransactionTry = 1;
		this.pendingFetchHeadersOperation = null;
		currentOperation = null;
    }
    
    /**
     * Drops the current operation and clears the pending marker of its kind so that a later
     * request can queue it again; the retry counters are left as they are.
     */
    private void resetPendingOperation() {
		if (currentOperation != null) {
			Log.d(TAG, "resetPendingOperation() currentOperation = " + currentOperation.getType().name());
			if (currentOperation.getType() == Operation.OperationTypes.FETCH_HEADERS) {
				// reset pendingFetchHeadersOperation to null:
				synchronized (fetchHeadersOperationLockObject) {
					pendingFetchHeadersOperation = null;
				}
			} else if (currentOperation.getType() == Operation.OperationTypes.DELETE) {
				// reset pendingDeleteOperation to null:
				synchronized (deleteOperationLockObject) {
					pendingDeleteOperation = null;
				}
			} else if (currentOperation.getType() == Operation.OperationTypes.GET_META_DATA_GREETINGS_DETAILS) {
				// reset pendingGetGreetingsOperation to null:
				synchronized (getMetaDataOperationLockObject) {
					pendingGetGreetingsOperation = null;
				}
			
			} else if (currentOperation.getType() == Operation.OperationTypes.GET_META_DATA_EXISTING_GREETING) {
			// reset pendingGetExistingGreetingsOperation to null:
				synchronized (getMetaDataOperationLockObject) {
					pendingGetExistingGreetingsOperation = null;
				}			
			}

			currentOperation = null;
		}
	}
    
    /**
     * Read as (credentials present and password not changed in TUI) or operation allowed without
     * credentials; a refused operation ends the sync with event 30 instead of being queued.
     */
    private void enqueueOperation(Operation operation) {
		if (hasUsernameAndPassword() && !AluUtils.getIsPasswordChangedInTUI() || operation.canBeEnqueueWithNoCredentials()) {
			Log.i(TAG, "Enqueue Operation " + operation.getType().name());
			operationsQueue.add(operation);
		} else {
			Log.i(TAG, "Not Enqueue Operation " + operation.getType().name() + " : no username/password");
			EventsHelper.notifyImapResult(30);
			setIsAluSyncInProcess(false);
		}
	}
	
    private boolean hasUsernameAndPassword() {
		// A stored token takes precedence over the user name; both a name and a password must be
		// non-empty.
		String username = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluTokenPref", null);
		if(TextUtils.isEmpty(username)) {
			username = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluUserPref", null);
		}
		String password = MetaSwitchSettings.INSTANCE.getImapPasswordFromSettings();
		return (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password));
	}
    
    //*************************** Operations Enqueuing ***************************
    
    
	public void enqueueValidatePasswordOperation(String password, Boolean isDuringAluSetup) {

		ValidatePasswordOperation operation = new ValidatePasswordOperation(context,password,isDuringAluSetup);

		enqueueOperation(operation);
	}
    
    /**
	 * Enqueue fetch headers operation, followed by the TUI skip (when voice
	 * notifications are enabled), fetch bodies and delete operations
	 */
    public void enqueueFetchHeadersAndBodiesOperation() {
    	
		// Clears the after-login sync request, because this call performs that sync.
		if (AluUtils.getIsAluSyncRequiredAfterLogin()) {
			AluUtils.setIsAluSyncRequiredAfterLogin(false);
		}

		FetchHeadersOperation fetchHeadersOperation;
		// Checking and setting the marker under one lock lets concurrent callers queue at most one
		// fetch headers chain; a caller that finds one pending returns before marking a sync as
		// started.
		synchronized (fetchHeadersOperationLockObject) {
			if (pendingFetchHeadersOperation != null) {
				Log.d(TAG, "OperationsQueue.enqueueFetchHeadersAndBodiesOperation() - fetch headers operation is already pending for execution");
				return;
			}
			fetchHeadersOperation = new FetchHeadersOperation(context);
			pendingFetchHeadersOperation = fetchHeadersOperation;
		}
		//mark as sync in process
		Log.d(TAG, "enqueueFetchHeadersAndBodiesOperation(): ALU sync is in process");
		setIsAluSyncInProcess(true);
	    Log.d(TAG, "OperationsQueue.enqueueFetchHeadersAndBodiesOperation() - fetch headers and bodies operations are being queued.");
		enqueueOperation(fetchHeadersOperation);
		
		// add TUI Skip as a retrieval request
		final boolean voiceNotifEnabled = MetaSwitchSettings.INSTANCE.getBooleanFromSettings(
				"voicenotif", true);
		// Voice notifications default to enabled when the setting is missing.
		if (voiceNotifEnabled) {
			synchronized (tuiSkipOperationLockObject) {
				enqueueOperation(new TuiSkipOperation(context));
			}
		}
		
		// now that fetch headers operation was enqueued, enqueue fetch bodies operation:
		enqueueOperation(new FetchBodiesOperation(context));

		// now that fetch headers and bodies operations were enqueued, enqueue delete operation:
	    Log.d(TAG, "OperationsQueue.enqueueFetchHeadersAndBodiesOperation() - delete all marked as delete messages.");
		// Queued last, so deletes run after headers and bodies, unless a delete is already
		// pending.
		getInstance().enqueueDeleteOperation();
    }
    
	/*
	 *  This does not prevent a new delete operation from being enqueued 
	 *  while the previous one is executed.
	 */
	public synchronized void enqueueDeleteOperation() {
		// The marker stays set until run() takes the delete, so repeated calls before then add
		// nothing.
		synchronized (deleteOperationLockObject) {
			if (pendingDeleteOperation == null) {
				pendingDeleteOperation  = new DeleteOperation(context);
				enqueueOperation(pendingDeleteOperation);
			}
		}
	}

	public void enqueueGetGreetingsDetailsOperation() {
		synchronized (getMetaDataOperationLockObject) {
			// Only one greetings details request is queued at a time; run() clears the marker when
			// that request starts.
			if (pendingGetGreetingsOperation == null || 
				(pendingGetGreetingsOperation != null && pendingGetGreetingsOperation.getType() != Operation.OperationTypes.GET_META_DATA_GREETINGS_DETAILS)) {
					
				pendingGetGreetingsOperation = new GetMetaDataOperation(context, Operation.OperationTypes.GET_META_DATA_GREETINGS_DETAILS);
				GetMetaDataOperation operation = pendingGetGreetingsOperation;
				enqueueOperation(operation);
			}
		}
	}
	
	public void enqueueGetPasswordLengthOperation() {
		// No pending marker here, so every call queues another request.
		GetMetaDataOperation operation = new GetMetaDataOperation(context, Operation.OperationTypes.GET_META_DATA_PASSWORD);
		enqueueOperation(operation);
	}
	
	public void enqueueGetExistingGreetingOperation(Greeting selectedGreeting) {
		synchronized (getMetaDataOperationLockObject) {
			if (pendingGetExistingGreetingsOperation == null || 
					(pendingGetExistingGreetingsOperation != null && 
					pendingGetExistingGreetingsOperation.getType() != Operation.OperationTypes.GET_META_DATA_EXISTING_GREETING)) {
					
				pendingGetExistingGreetingsOperation = new GetMetaDataOperation(context, Operation.OperationTypes.GET_META_DATA_EXISTING_GREETING, selectedGreeting);
				GetMetaDataOperation operation = pendingGetExistingGreetingsOperation;
				enqueueOperation(operation);
			}
		}
	}
	
	public void enqueueSetMetaDataOperation(String metaDataToSet, String metaDataValue) {
		SetMetaDataOperation operation = new SetMetaDataOperation(context, Operation.OperationTypes.SET_META_DATA_GENERAL, metaDataToSet, metaDataValue);
		enqueueOperation(operation);
	}
	
	public void enqueueSetMetaDataGreetingTypeOperation(String metaDataToSet, String metaDataValue) {
		SetMetaDataOperation operation = new SetMetaDataOperation(context, Operation.OperationTypes.SET_META_DATA_GREETING_TYPE, metaDataToSet, metaDataValue);
		enqueueOperation(operation);
	}
	
	/**
	 * Returns the operation so the caller keeps a reference to it.
	 */
	public SetMetaDataOperation enqueueSetPasswordMetaDataOperation(String password) {
		SetMetaDataOperation operation = new SetMetaDataOperation(context, Operation.OperationTypes.SET_META_DATA_PASSWORD, "/private/vendor/vendor.alu/messaging/TUIPassword", password);
		enqueueOperation(operation);
		return operation;
	}
	
	public void enqueueXChangeTUIPasswordOperation(String newPassword) {
		
		// The password change runs on the helper thread, not on this queue thread, yet it shares
		// imap4handler, isLoggedIn and the retry counters with run(); operationLock keeps the two
		// from running at once.
		if (exchangePasswordHandler == null) {
			// Created on first use, on the helper thread's looper.
			exchangePasswordHandler = new ExchangePasswordHandler(helperHandlerThread.getLooper());
		}
		// While a change message is waiting, a new request is ignored, including its password; the
		// counters start at 0 because the helper increments before it compares.
		if (!exchangePasswordHandler.hasMessages(EVENT_XCHANGE_PASSWORD)) {
			exchangePasswordHandler.sendMessage(getXchangePasswordMessage(newPassword));
			currentNetworkTry = 0;
			currentTransactionTry = 0;
		}
	}
	
	/**
	 * The new password travels in the message bundle under NEW_PASSWORD so that a retry can resend
	 * it.
	 */
	private Message getXchangePasswordMessage(String newPassword) {
		Message msg = exchangePasswordHandler.obtainMessage(EVENT_XCHANGE_PASSWORD);
		Bundle bundle = new Bundle();
		bundle.putString(NEW_PASSWORD, newPassword);
		msg.setData(bundle);
		return msg;
	}
	
	public void enqueueSendGreetingOperation(String greetingType, String greetingFilePath) {
		SendGreetingOperation operation = new SendGreetingOperation(context, greetingType, greetingFilePath);
		enqueueOperation(operation);
	}
	
 	/**
 	 * The LOGOUT command is sent only on a live connection, but the login flag is cleared and the
 	 * forced route stopped in every case.
 	 */
 	private void logoutAndTerminateConnection() {                                                                   
 		Log.d(TAG, "OperationsQueue.logoutAndTerminateConnection()");
 		if (imap4handler != null && imap4handler.isConnected()) {                                                   
 			String sLogoutResponse = new StringBuilder("ATT_VVM__ ").append("LOGOUT\r\n").toString();
			imap4handler.executeImapCommand((byte) 1, 
					sLogoutResponse.getBytes());
			imap4handler.close();
		    Log.d(TAG, "OperationsQueue.logoutAndTerminateConnection() - End of session, connection closed by client");
			
 		}
		isLoggedIn = false;
 		NetworkConnectivityManager.INSTANCE.stopHipriRoute(true);
	}
 	                                                                                                                
 	/**
 	 * Only clears the flag; the next run() pass then connects, logs in and selects the inbox
 	 * again.
 	 */
 	public void notifyDisconnect() {                                                                                
 		isLoggedIn = false;         
 	}
 	
 	/**
 	 * Synchronized because the queue thread writes it while other threads may read it.
 	 */
 	public synchronized void setNumberOfMessages(int numberOfMessages) {
 		
 		this.numberOfMessages = numberOfMessages;

 	}
 	
 	public synchronized int getNumberOfMessages() {
 		return numberOfMessages;
 	}
 	
 	/**
 	 * Has an effect only in debuggable builds.
 	 */
 	public static void setMaxRetries(int newRetryLimit) {
 		if (EncoreApplication.isDebuggable()) {
 			maxRetries = newRetryLimit;
 		}
 	}
 	
 	public static int getMaxRetries() {
 		return maxRetries;
 	}
 	
 	//return the number of network error 
 	public int getCurrentNetworkTry() {
 		return currentNetworkTry;
 	}
 
 	//returns the current transaction try of an operation
 	public int getCurrentTransactionTry() {
 		return currentTransactionTry;
 	}
 	
 	//Called when connection becomes connected again; refreshes an interrupted ALU sync
 	public void onConnectionConnected() {
 		boolean isAluSyncInProcess = MetaSwitchSettings.INSTANCE.getBooleanFromSettings(IS_ALU_SYNC_IN_PROCESS_KEY, false);
 		if (isAluSyncInProcess) {
 	 		Log.d(TAG, "onConnectionConnected(): Network is back - refresh ALU sync");
 	 		enqueueFetchHeadersAndBodiesOperation();
 		}
 	}
 	
 	public static void setIsAluSyncInProcess(boolean value) {
 		MetaSwitchSettings.INSTANCE.saveInSettings(IS_ALU_SYNC_IN_PROCESS_KEY, value, true);
 	}
 	
	/**
	 * Runs password changes on the helper thread, one message at a time.
	 */
	private class ExchangePasswordHandler extends Handler {

		public ExchangePasswordHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void dispatchMessage(Message msg) {
			// Holds operationLock for the whole message, so a change never overlaps an operation;
			// run() releases the lock while it polls or waits.
			operationLock.lock();
			try {
				super.dispatchMessage(msg);
			} finally {
				operationLock.unlock();
			}
		}

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            	case EVENT_XCHANGE_PASSWORD: {
        		    Log.d(TAG, "OperationsQueue.handleMessage() EVENT_XCHANGE_PASSWORD");
            		String newPassword = msg.getData().getString(NEW_PASSWORD);
            		
            		// connect() shares the retry counters with run() and may already have reset
            		// the queue when it fails.
            		int result = connect();
            		
    	        	if (result == 1) {
    	    			XChangeTUIPasswordOperation operation = new XChangeTUIPasswordOperation(context, newPassword);
    	        		result = operation.execute();

						switch (result) {
							// A protocol failure resends the message after the retry interval
							// until the counter passes maxRetries, then drops any waiting change
							// messages and resets the queue.
							case 2:
								if (++currentTransactionTry > maxRetries) {
						 			Log.e(TAG, "OperationsQueue.handleMessage() EVENT_XCHANGE_PASSWORD - maximum number of protocol retries has been reached!");
					 				removeMessages(EVENT_XCHANGE_PASSWORD);
					 				resetQueueOnFailure(result);
					 	    	} else {
					 	    		sendMessageDelayed(getXchangePasswordMessage(newPassword), retryIntervalSeconds * 1000L);
					 	    	}
								break;
							case 3:
								Log.e(TAG, "OperationsQueue.handleMessage() EVENT_XCHANGE_PASSWORD - Result.NETWORK_ERROR");
								// retryOnNetworkError has already slept or forced the route and
								// logged out, so the message is resent at once.
								if(retryOnNetworkError()){
									sendMessage(getXchangePasswordMessage(newPassword));
								} else {
									Log.e(TAG, "OperationsQueue.handleMessage() EVENT_XCHANGE_PASSWORD - Result.NETWORK_ERROR, maximum number of retries has been reached!");
						 			removeMessages(EVENT_XCHANGE_PASSWORD);
						 			resetQueueOnFailure(result);
								}
								break;
							case 1:
								// Lets run() leave its password-change wait at its next check.
								AluUtils.setMailboxStatus(AluUtils.MailboxStatus.INITIALIZED);
								break;
							default:
								break;
						}
						// Every attempt ends its session, so a resent message starts with a new
						// connect.
						logoutAndTerminateConnection();
			        	
    	        	} else {
    	        		Log.e(TAG, "Cannot open connection. Remove EVENT_XCHANGE_PASSWORD message. Close HiPri connection. Reset queue.");
            			removeMessages(EVENT_XCHANGE_PASSWORD);
            			resetQueueOnFailure(3);
            			logoutAndTerminateConnection();
    	        	}
            	}
            }
        }
    }
	
}
