package com.att.video.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.R;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.screen.AbstractComposerActivity;
import com.att.ui.screen.ContactsPicker;
import com.att.ui.screen.NewActionDlg;
import com.att.ui.utils.SingleTon;
import com.att.video.VideoConsts;
import com.att.video.VideoHandler;

import java.util.ArrayList;

/**
 * Starts an HQ data call to msisdn or to the intent's first recipient. When there are no extras,
 * it opens the contact picker instead.
 */
public class NewDataCallCommand extends AbstractNewCommand {

	private static final String TAG = "NewDataCallCommand";
	protected boolean isPausedForPicking;

	/**
	 * Class Constructor.
	 * 
	 * Creates new instance of NewDataCallCommand.
	 * 
	 * @param context
	 *            Execution context.
	 */
	public NewDataCallCommand(Context context) {

		super(context, R.drawable.icon_hq_voice, R.string.newDataCall);

		// The command may be disabled only when video is not provisioned
		if (!VideoHandler.getInstance().isVideoProvisioned()) {
			setCommandCanBeDisable(true);
		} else {
			setCommandCanBeDisable(false);
		}
	}

	/**
	 * Class Constructor.
	 * 
	 * Creates new instance of NewDataCallCommand.
	 * 
	 * @param context
	 *            Execution context.
	 * @param intent
	 *            Intent.
	 */
	public NewDataCallCommand(Context context, Intent intent) {

		// Unlike the other constructor, this one does not set the disable flag.
		super(context, R.drawable.icon_hq_voice, R.string.newDataCall);
		this.intent = intent;
	}

	private void makeDataCall(String createDataCallString) {
		VideoHandler.getInstance()
				.makeHQCall(createDataCallString);
	}

	@Override
	public void runCommand(Bundle extras) {

		// If extras is null, means that this command was initiated from the
		// home screen
		if (extras == null) {
			callToContactPicker();
		} else {
			// A non-empty msisdn takes priority over the intent. With neither an msisdn nor intent
			// extras, nothing happens.
			if (!TextUtils.isEmpty(msisdn)) {
				makeDataCall(msisdn);
			} else {
				if (intent != null) {
					Bundle tmpExtras = intent.getExtras();
					if (tmpExtras != null) {
						// Only the first "recipients" entry is called, and any others are ignored.
						makeDataCall(tmpExtras
								.getStringArray("recipients")[0]);
					}
				}
			}
		}
	}

	private void callToContactPicker() {

		if (!(context instanceof AbstractComposerActivity)) {
			openContactsPicker();
			return;
		}
		AbstractComposerActivity composer = (AbstractComposerActivity) context;
		composer.setPausedForPicking();
		composer.saveDraftBeforePicking();
		// The picker is opened through the composer's runOnUiThread.
		composer.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				 openContactsPicker();
			}
		});
	}
	
	   public void openContactsPicker() {
	        Intent intentContact = new Intent(context, ContactsPicker.class);
	        // The picker receives the ordinal of DATA_CALL_PICKER, so reordering that enum changes
	        // the value sent.
	        intentContact.putExtra("contact_picker_type ", VideoConsts.ContactPickerType.DATA_CALL_PICKER.ordinal());
	        intentContact.putExtra("OpenVideoContactsPicker", true);
	        context.startActivity(intentContact);
	    }

	private void createMenu(ArrayList<String> arr) {
		if (SingleTon.isDlgRunning()) {
			SingleTon.cleanup();
		}
		ArrayList<AbstractNewCommand> newMessages = new ArrayList<AbstractNewCommand>();
		for (int i = 0; i < arr.size(); i++) {
			newMessages.add(new NewVideoCallCommand(arr.get(i)));
		}

		NewActionDlg newActionDialog = new NewActionDlg(context,
				"Call ", newMessages);
		newActionDialog.show();
	}
}
