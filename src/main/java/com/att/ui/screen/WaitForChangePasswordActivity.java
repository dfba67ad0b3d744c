/*
 * Shows an "updating account" wait screen, starts a password change on the IMAP operations queue,
 * and closes with a result code once the outcome arrives through the BusinessLogicListener
 * callbacks. onCreate builds the view and registers the listener. onStart reads the password and
 * screen type from the intent extras and enqueues one of two operations, guarded by changeStarted
 * so it happens once per instance. notifyImapResult and notifyVoiceMailAluSetupUpdate turn the
 * returned events into result codes and finish. Back tries to cancel a pending metadata operation
 * and reports whether that worked.
 */
package com.att.ui.screen;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.protocol.alu.control.operations.SetMetaDataOperation;
import com.att.uinbox.protocol.alu.utils.AluConstants;

public class WaitForChangePasswordActivity extends EncoreBaseActivity implements BusinessLogicListener{
	private static final String TAG = WaitForChangePasswordActivity.class.getSimpleName();	
	private TextView tcContactingText;
	private TextView tcContactingTitle;
	/**
	 * Set only for screen type 2 and stays null for type 1, which onBackPressed relies on to skip
	 * cancelling.
	 */
	private SetMetaDataOperation operation;
	/**
	 * Starts false on every new instance, so a recreated activity would enqueue again; within one
	 * instance it blocks repeats from later onStart calls.
	 */
	private boolean changeStarted;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.tc_contacting_screen);
    	initControls();
    	// Registered before the enqueue so results for this operation reach this screen. onDestroy
    	// removes it, so results that arrive while the screen is stopped are still seen.
    	BusinessLogicReceiver.addBusinessLogicListener(this);
    }
	
	/**
	 * Shared by onCreate and onConfigurationChanged, because setContentView replaces the view tree
	 * and the fields must point at the new views. The title is hidden and only the
	 * updating-account text shows.
	 */
	private void initControls(){
        tcContactingTitle = (TextView)findViewById(R.id.tcContactingTitle);
        tcContactingText = (TextView)findViewById(R.id.tcContactingText);
        tcContactingTitle.setVisibility(View.INVISIBLE);
        tcContactingText.setText(R.string.updatingAccount);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// The starting intent must carry extras. The operation is enqueued only on the first
		// onStart, not again when the screen comes back to the foreground.
		String password = getIntent().getExtras().getString("password");
    	int screenType = getIntent().getExtras().getInt("screenType");
    	
    	if(changeStarted){
    		return;
    	}
    	changeStarted = true;
    	// Type 1 enqueues the TUI password change without keeping a handle. Type 2 keeps the
    	// returned metadata operation so back can cancel it. Any other value throws, including 0
    	// when the extra is absent, and changeStarted is already true by then.
    	switch(screenType){
    	case 1:
    		ImapOperationsQueue.getInstance().enqueueXChangeTUIPasswordOperation(password);
    		break;
    	case 2:
    		operation = ImapOperationsQueue.getInstance().enqueueSetPasswordMetaDataOperation(password);
    		break;
    	default:
    		Log.e(TAG, "this kind of screen type not supported");
    		throw new RuntimeException("screen type not supported");
    	}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		BusinessLogicReceiver.removeBusinessLogicListener(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.tc_contacting_screen);
        initControls();
	}
	
	@Override
	public void onBackPressed() {
		// Result 10 means the metadata operation was cancelled. Result 1 covers type 1, where
		// there is nothing to cancel, and a cancel that returned false. finish runs before
		// super.onBackPressed, which would also finish.
		if(operation!=null && operation.cancelExecute()){
			setResult(10);
		}else{
			setResult(1);
		}
		finish();
		super.onBackPressed();
	}

	@Override
	public void notifyFirstALUSyncCompleted(){}
	@Override
	public void uinboxUpdated(long notifyHint) {}
	@Override
	public void newMessageReceived(long nwTid, long msgId) {}
	@Override
	public void notifyVoiceMailAluSetupUpdate() {
		Log.i(TAG, "notifyVoiceMailAluSetupUpdate");
		if (EncoreApplication.isAppUIInForeground()) {
			if (AluUtils.getVmAluSetupState() == AluUtils.VmAluSetupState.INITIALIZED) {
				setResult(1);
				finish();
			}
		}
	}
	@Override
	public void notifyDeleteCompleted() {}
	@Override
	public void messageSent(long msgId) {}
	@Override
	public void messageSendProgress(long msgId, double perc) {}
	@Override
	public void messageSendError(long msgId, String err) {}
	@Override
	public void updateUploadBar(double percentage) {}
	@Override
	public void mergeCompleted(Intent intent) {}
	@Override
	public void notifyImapResult(int eventId, int status) {
		Log.i(TAG, "notifyImapResult() eventId: " + eventId + " status: " + status);
		
		switch(eventId){
		case AluConstants.EVENTS.SET_METADATA_PASSWORD_FINISHED:
			Log.i(TAG, "notifyImapResult() SET_METADATA_PASSWORD_FINISHED");
			setResult(status);
	        finish();
			break;
		case AluConstants.EVENTS.XCHANGE_TUI_PASSWORD_FINISHED_SUCCESSFULLY:
			Log.i(TAG, "notifyImapResult() XCHANGE_TUI_PASSWORD_FINISHED_SUCCESSFULLY");
			setResult(1);
	        finish();
			break;
		case AluConstants.EVENTS.XCHANGE_TUI_PASSWORD_FAILED:
			Log.i(TAG, "notifyImapResult() XCHANGE_TUI_PASSWORD_FAILED");
			setResult(2);
	        finish();
			break;
		case AluConstants.EVENTS.CHANGE_PASSWORD_FAILED:
		case AluConstants.EVENTS.LOGIN_FAILED_DUE_TO_WRONG_PASSWORD:
		case AluConstants.EVENTS.LOGIN_FAILED_DUE_TO_PASSWORD_EXPIRED:
			Log.i(TAG, "notifyImapResult() CHANGE_PASSWORD_FAILED");
			setResult(2);
	        finish();
			break;
		case AluConstants.EVENTS.IMAP_NETWORK_ERROR:
			Log.i(TAG, "notifyImapResult() SET_METADATA_PASSWORD_FINISHED");
			setResult(3);
	        finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void locationRetrieved(Intent intent) {}
	@Override
	public void showBarber(boolean enable) {}
}
