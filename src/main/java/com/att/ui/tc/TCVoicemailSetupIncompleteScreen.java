package com.att.ui.tc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.ui.screen.ConversationListScreen;

/**
 * Class that will launch the incomplete voicemail set up screen.
 */
public class TCVoicemailSetupIncompleteScreen extends TCVMSkipScreen implements BusinessLogicListener {
	private static final String TAG = "TCVoicemailSetupIncompleteScreen";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_voicemail_setup_incomplete_screen);
		
		TextView bodyTwo = (TextView) findViewById(R.id.bodyTwo);
		createCallLinkToCC(bodyTwo, R.string.tcVoiceMailSetupIncompleteMessage2, R.string.tcVoiceMailSetupIncompleteMessageLinkedPart);
		
		Button exitButton = (Button) findViewById(R.id.exitButton);

		// The exit button acts as btnOk for TCVMSkipScreen's default-SMS handling.
		initSkipButton(R.id.vmSkip, exitButton);
		initSkipOnClickListener();
		
		
		// In the Turn-on process the exit button is hidden
		if (isTurnOnProcess) {
			exitButton.setVisibility(View.GONE);
		} else {
		    // Outside turn-on, the skip button shows the skip label. In turn-on it keeps the
		    // layout text.
		    btnSkip.setText(R.string.skip);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Added on resume and removed on pause, so setup and IMAP updates act only while this
		// screen is resumed.
		BusinessLogicReceiver.addBusinessLogicListener(this);
	}

    @Override
	protected void onPause() {
		super.onPause();
		
		BusinessLogicReceiver.removeBusinessLogicListener(this);
	}

	/**
	 * on back pressed we exit the app
	 */
	@Override
	public void onBackPressed() {


		Log.i(TAG, "back pressed");
		// Default back handling runs first, then the app exits.
		super.onBackPressed();
		EncoreActivity.exit(this);
	}

	/**
	 * Method called when user presses continue - exit app
	 * @param v - the view
	 */
	public void clickOnExit(View v) {

		// Runs the same steps as back: default back handling, then app exit.
		Log.i(TAG, "Press on Continue");
		super.onBackPressed();
		EncoreActivity.exit(this);
	}

	@Override
	public void uinboxUpdated(long msgID) {
	}

	@Override
	public void newMessageReceived(long msgID, long threadId) {
	}

	@Override
	public void messageSendProgress(long messageId, double percent) {
	}

	@Override
	public void messageSent(long messageId) {
	}

	@Override
	public void messageSendError(long messageId, String errMsg) {
	}

	@Override
	public void locationRetrieved(Intent intent) {
	}

	@Override
	public void showBarber(boolean show) {
	}

	@Override
	public void updateUploadBar(double percentage) {
	}

	@Override
	public void notifyDeleteCompleted() {
	}

	@Override
	public void notifyVoiceMailAluSetupUpdate() {		
		// A setup update moves on to the conversation list only while the UI is in the foreground.
		// Otherwise this screen stays.
		if (EncoreApplication.isAppUIInForeground()) {
			Log.d(TAG, "notifyVoiceMailAluSetupUpdate - moving on to ConversationListScreen");
			Intent intent = new Intent(this, ConversationListScreen.class);
			startActivity(intent);
			finish();
		}		
	}

	@Override
	public void notifyImapResult(int imapEventId, int imapEventResult) {		
		// Any IMAP result moves on the same way, whatever its event id or outcome.
		if (EncoreApplication.isAppUIInForeground()) {
			Log.d(TAG, "notifyImapResult - moving on to ConversationListScreen");
			Intent intent = new Intent(this, ConversationListScreen.class);
			startActivity(intent);
			finish();
		}		
	}

	@Override
	public void mergeCompleted(Intent intent) {
	}

	@Override
	public void notifyFirstALUSyncCompleted() {
	}
}
