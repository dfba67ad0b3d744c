package com.att.video.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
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
 * Places a video call. It dispatches like the data-call command but uses makeVideoCall and the
 * video picker type.
 */
public class NewVideoCallCommand extends AbstractNewCommand {

	public static final String TAG = "NewVideoCallCommand";
	protected boolean isPausedForPicking;

	/**
	 * Class Constructor.
	 * 
	 * Creates new instance of NewVideoCallCommand.
	 * 
	 * @param context
	 *            Execution context.
	 * 
	 * @param id
	 *            Contact id.
	 */
	public NewVideoCallCommand(Context context, long id) {

		super(context, R.drawable.new_message_modal_video_message,
				R.string.newVideoCall);
		// Only this constructor sets contactId.
		contactId = id;
	}

	/**
	 * Class Constructor.
	 * 
	 * Creates new instance of NewVideoCallCommand.
	 * 
	 * @param context
	 *            Execution context.
	 */
	public NewVideoCallCommand(Context context) {

		super(context, R.drawable.new_message_modal_video_message,
				R.string.newVideoCall);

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
	 * Creates new instance of NewVideoCallCommand.
	 * 
	 * @param context
	 *            Execution context.
	 * @param intent
	 *            Intent.
	 */
	public NewVideoCallCommand(Context context, Intent intent) {
		// The icon id is 0 here. Of all the constructors, only this one keeps the intent, which
		// runCommand reads when msisdn is empty.
		super(context, 0, R.string.newVideoCall);
		this.intent = intent;
	}

	/**
	 * Class Constructor.
	 * 
	 * Creates new instance of NewVideoCallCommand.
	 * 
	 * @param msisdn
	 *            Number to call.
	 */
	public NewVideoCallCommand(String msisdn) {
		// No context is passed in, so the application context is used. The icon is set after super
		// because this super call takes no icon.
		super(EncoreApplication.getContext(), R.string.VideoCall, msisdn);
		this.setIconResId(R.drawable.new_message_modal_video_message);
		this.msisdn = msisdn;
		
	}

	private void makeVideoCall(String createDataCallString) {
		VideoHandler.getInstance()
				.makeVideoCall(createDataCallString);
	}

	@Override
	public void runCommand(Bundle extras) {

		// If extras is null, means that this command was initiated from the
		// home screen
		if (extras == null) {
			callToContactPicker();
		} else {
			// A non-empty msisdn wins over the intent's recipients. With neither, no call is made.
			if (!TextUtils.isEmpty(msisdn)) {
				makeVideoCall(msisdn);
			} else {
				if (intent != null) {
					Bundle tmpExtras = intent.getExtras();
					if (tmpExtras != null) {
						// Only the first recipient is called.
						makeVideoCall(tmpExtras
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
		composer.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				 openContactsPicker();
			}
		});
	}
	
	   public void openContactsPicker() {
	        Intent intentContact = new Intent(context, ContactsPicker.class);
	        // The picker receives the ordinal of VIDEO_PICKER, so reordering that enum changes the
	        // value sent.
	        intentContact.putExtra("contact_picker_type ", VideoConsts.ContactPickerType.VIDEO_PICKER.ordinal());
	        intentContact.putExtra("OpenVideoContactsPicker", true);
	        context.startActivity(intentContact);
	    }

	private void createMenu(ArrayList<String> arr) {
		if (SingleTon.isDlgRunning()) {
			SingleTon.cleanup();
		}
		ArrayList<AbstractNewCommand> newMessages = new ArrayList<AbstractNewCommand>();
		for (int i = 0; i < arr.size(); i++) {
			// Each number becomes its own video call entry, in input order.
			newMessages.add(new NewVideoCallCommand(arr.get(i)));
		}

		NewActionDlg newActionDialog = new NewActionDlg(context,
				"Call ", newMessages);
		newActionDialog.show();
	}
}
