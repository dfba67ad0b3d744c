/*
 * Builds a themed modal dialog with an optional title, body, link button, checkbox and up to three
 * buttons. Builder setters store texts and listeners on a dialog that has not been created yet.
 * When the dialog is first shown, onCreate reads those fields once, hides each part whose text is
 * null, and inflates a one-, two- or three-button panel depending on which button texts are set. A
 * button click passes the checkbox state to the registered AlertDlgInterface and then dismisses
 * the dialog. Button colors are chosen by matching the button text against localized strings, and
 * back presses can be forwarded to a supplied Activity.
 */
package com.att.ui.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.utils.FontUtils;

public class AlertDlg extends Dialog{
	private static final String TAG = "AlertDlg";
	
	/**
	 * Integer identifiers that callers can use to tell dialogs apart; no code in this class reads
	 * them.
	 */
	public static final int DLG_RECIPIENT_LIMIT_TITLE = 1;
	public static final int DLG_CLEAR_ALL = 3;
	public static final int DLG_LOCATION_FOUND_DIALOG = 4;
	public static final int DLG_LOCATION_ERROR_DIALOG = 5;
	public static final int DLG_LOCATION_ERROR_SD_CARD = 6;
	public static final int DLG_LOCATION_FIND_RETREIVIENG_DIALOG = 7;
	public static final int DLG_GREETING_CANT_RETREIVE = 8;
	public static final int DLG_GREETING_DB = 9;
	public static final int DLG_PROGRESS_DELETING = 10;
	public static final int DLG_THREAD_CLEAR_ALL_MESSAGES = 11;
	public static final int DLG_RECORD_FAIL = 12;
	public static final int DLG_GREETING_RECORD = 13;
	public static final int DLG_LOCATION_RETREIVIENG = 14;
	public static final int DLG_LOCATION_PERMISSION = 15;
	public static final int DLG_NO_LOCATION_PERMISSION = 16;
	public static final int DLG_SETTING_GREETING_CANT_RETREIVE = 17;
	public static final int DLG_NEW_VOICE_MESSAGE_SAVE_DRAFT = 18;
	public static final int DLG_NEW_VOICE_MESSAGE_ROAMING = 19;
	public static final int DLG_NEW_VOICE_MESSAGE_RECORD_FAIL = 20;
	public static final int DLG_ATTACHMENT_LIMIT = 21;
	public static final int DLG_SAVE_DRAFT_QA = 22;
	public static final int DLG_INTERNATIONAL_DIALOG = 23;
	public static final int DLG_SHORT_NUMBER_DIALOG = 24;
	public static final int DLG_ROAMING_MMS_FAIL = 25;
	public static final int DLG_VOICEMAIL_PIN_NUMBER = 26;
	public static final int DLG_DB_CREATORE_CREATE = 27;
	public static final int DLG_DB_CREATORE_SYNCING = 28;
	public static final int DLG_SHOW_BRODCAST_REMOVE_SHORT_NUMBER_DIALOG = 29;
	public static final int DLG_LOGIN_STOP_REMEBERING_ME_WARNING = 30;
	public static final int DLG_AIRPLANE_MODE_ON = 31;
	public static final int DLG_SIM_NOT_VALID = 32;
	public static final int DLG_NO_OR_UNCONNECTABLE_WIFII = 33;
	public static final int DLG_TEXT_LIMIT = 34;
	public static final int DLG_SERVICE_TEMPORARILY_UNAVAILABLE = 33;
	public static final int DLG_NO_SIM = 34;
	public static final int DLG_USERNAME_PASSWORD_ERROR_DIALOG = 35;
	public static final int DLG_MACRO_ANAVAILABLE = 36;
	public static final int DLG_VIDEO_PLUGIN_INSTALLED = 37;
	public static final int DLG_VOICE_RESOURCES_NOT_AVAILABLE = 38;
	public static final int DLG_INVALID_RECIPIENT = 39;
	public static final int DLG_LOCATION_RETREIVIENG_DIALOG = 40;
	public static final int DLG_LOCATION_GETTING_IMAGE_DIALOG = 41;
	public static final int DLG_SHOW_VIDEO_NOTIFICATION = 42;
	public static final int DLG_PROGRESS_SAVING = 43;
	public static final int DLG_UNSUPPORTED_FILE_FORMAT = 44;
	public static final int DLG_ATTACHMENT_COUNT_LIMIT = 45;
	public static final int DLG_NO_OR_UNCONNECTABLE_WIFII_CANCALLABLE = 46;
	public static final int DLG_COMPOSING_FIELD_WILL_OVERRIDE_WARNING = 47;
	public static final int DLG_LIMIT_MAILBOX_MAX_NUMBER= 50;
	public static final int DLG_LIMIT_MAILBOX_WARNING= 51;
	public static final int DLG_ENGINEERING_BACK_PRESS = 52;
	public static final int DLG_DELETE_SELECTED_THREADS = 53;
	public static final int DLG_DELETE_SELECTED_MESSAGE = 54;
	public static final int DLG_DELETE_SINGLE_SEARCH_HISTORY = 54;
	public static final int DLG_CHANGE_ENVIRONMENT = 55;
	public static final int DLG_EDIT_ENVIRONMENT = 56;
	public static final int DLG_RECIPIENTS_LIMIT_REACHED = 57;
	public static final int DLG_MESSAGE_DELIVERY_FAILED = 58;
	public static final int DLG_MAX_MESSAGE_SIZE_REACHED = 59;
	public static final int DLG_NO_PHONE_STATE_PERMISSION = 60;
	public static final int DLG_EOL = 61;
	public static final int DLG_GREETING_NO_DATA_CONNECTION = 62;

	/**
	 * Used for fonts, resources and the layout inflater; it is the same context passed to the
	 * Dialog superclass.
	 */
	private Context context;
	/**
	 * Set to the alert_dialog layout in the constructor and applied by setContentView in onCreate.
	 */
	private int layoutResId;

	/**
	 * The body text. If addBody is never called, it stays null and onCreate hides the message
	 * view.
	 */
	private CharSequence msgText = null;
	private TextView headerTxt;
	private TextView msgTxt;

	private CheckBox checkBox;
	
	private String primaryButtonText;
	private String secondary1ButtonText;
	private String secondary2ButtonText;
	private String titleText;
	private String checkBoxText;
	public boolean isChecked= false;
	/**
	 * Receives button clicks. When it is null, a click only dismisses the dialog.
	 */
	protected AlertDlgInterface alertDlgInterface;

	/**
	 * Holds the link button's label text itself, not a resource id. The link is shown only when
	 * mLinkClickListener is also non-null.
	 */
	private CharSequence mLinkTextResId;
	private Button mLink;
	View.OnClickListener mLinkClickListener = null;
	/**
	 * When it is non-null, back presses go to this Activity instead of the dialog's default
	 * handling.
	 */
	private Activity calledActivity;
	/**
	 * Private, so instances are created only through Builder. The 0.6 dim amount takes effect
	 * together with the FLAG_DIM_BEHIND flag set in onCreate.
	 */
	private AlertDlg(Context _context){
		super(_context, R.style.Encore_Theme_Dialog);
		this.context = _context;
		
		layoutResId = R.layout.alert_dialog;
		getWindow().getAttributes().dimAmount=0.6f;
	}
	
	/**
	 * Works only after onCreate, because msgTxt is assigned there. It does not change visibility,
	 * so a body hidden for null text stays hidden.
	 */
	public void setMessage(String msg){
		msgTxt.setText(msg);
	}

	/**
	 * Works only after onCreate, because headerTxt is assigned there. A title hidden because
	 * titleText was null stays hidden.
	 */
	public void setTitle(String title){
		headerTxt.setText(title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.i(TAG, " onCreate");
		// Window features must be requested before setContentView; requesting them later makes
		// Android throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// setting header
		headerTxt = (TextView)findViewById(R.id.title );
		if (headerTxt != null){
			// The title is shown only when addTitle gave a non-null string.
			if (titleText == null){
				headerTxt.setVisibility(View.GONE);
			}
			else{
				headerTxt.setText(titleText);
				headerTxt.setTypeface(FontUtils.getCVTypeface(2, context));
			}
		}
		
		// setting body
		msgTxt = (TextView)findViewById(R.id.message);
		if (msgTxt != null){
			msgTxt.setTypeface(FontUtils.getCVTypeface(2, context));
			if (msgText != null){
				msgTxt.setText(msgText);
				// LinkMovementMethod lets clickable spans in a CharSequence body respond to taps.
				// Making the view focusable lets keyboard or D-pad users reach those links.
				msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
				msgTxt.setFocusable(true);
			}
			else{
				msgTxt.setVisibility(View.GONE);
			}
		}
		// Inverts how the window relates to the input method. Because this dialog window is
		// focusable, the flag means it does not need to interact with the soft keyboard.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mLink = (Button)findViewById(R.id.link);
		// Needs both the text and the listener; if either one is missing, the link button is
		// hidden.
		if (mLinkTextResId != null && mLinkClickListener != null){
			mLink.setText(mLinkTextResId);
			mLink.setTypeface(FontUtils.getCVTypeface(2, context));
			mLink.setOnClickListener(mLinkClickListener);
		}
		else {
			mLink.setVisibility(View.GONE);
		}
		// setting checkbox
		checkBox = (CheckBox)findViewById(R.id.deleteFavourites );
		// A shown checkbox always starts unchecked, whatever state it had before.
		if (checkBoxText == null){
			checkBox.setVisibility(View.GONE);
		}
		else{
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setText(checkBoxText);
			checkBox.setTypeface(FontUtils.getCVTypeface(2, context));
			checkBox.setChecked(false);
		}
		
		// setting buttons
		int numButtons = 0;
		// The button count follows the order primary, secondary1, secondary2. A later text is
		// ignored once an earlier one is null. For example, primary "OK", secondary1 null and
		// secondary2 "Later" gives numButtons 1, so "Later" never appears.
		if (primaryButtonText == null){
			numButtons = 0;
		}
		else if (secondary1ButtonText == null){
			numButtons = 1;
		}
		else if (secondary2ButtonText == null){
			numButtons = 2;
		}
		else{
			numButtons = 3;
		}

		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup buttonsContainer = (ViewGroup)findViewById(R.id.buttons);

		View buttonsPanel = null;
		Button primaryButton = null;
		Button secondary1Button = null;
		Button secondary2Button = null;

		// Case 0 hides the whole button area. The default branch is not reached, because
		// numButtons is always 0 to 3.
		switch(numButtons){
		case 0:{
			buttonsContainer.setVisibility(View.GONE);
			break;
		}
		case 1:{
			buttonsPanel = layoutInflater.inflate(R.layout.dialog_one_button, null);
			break;
		}
		case 2:{
			buttonsPanel = layoutInflater.inflate(R.layout.dialog_two_buttons, null);
			break;
		}
		case 3:{
			buttonsPanel = layoutInflater.inflate(R.layout.dialog_three_buttons, null);
			break;
		}
		default:{
			break;
		}
	}

		if (buttonsPanel != null){
			buttonsContainer.addView(buttonsPanel);
			// Looking up an id that the inflated panel lacks returns null. The null checks below
			// depend on this to skip unused buttons.
			primaryButton = (Button)buttonsPanel.findViewById(R.id.primaryButton);
			secondary1Button = (Button)buttonsPanel.findViewById(R.id.secondary1Button);
			secondary2Button = (Button)buttonsPanel.findViewById(R.id.secondary2Button);
		}		

		
		
		
		// Each handler passes the current checkbox state and then dismisses the dialog. Dismissal
		// happens even when no interface is registered.
		if (primaryButton != null && primaryButtonText != null){
			primaryButton.setText(primaryButtonText);
			primaryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "primary button clicked");
					if (alertDlgInterface != null){
						// The checkbox exists even when it is hidden, so its state is still
						// reported in that case.
						alertDlgInterface.handlePrimaryButton(v, checkBox.isChecked());
					}
					dismiss();
				}
			});
			primaryButton.setTypeface(FontUtils.getCVTypeface(2, context));
			setupButtonBackground(primaryButton);
		}		
		
		if (secondary1Button != null && secondary1ButtonText != null){
			secondary1Button.setText(secondary1ButtonText);
			secondary1Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "primary button clicked");
					if (alertDlgInterface != null){
						alertDlgInterface.handleSecondary1Button(v, checkBox.isChecked());
					}
					dismiss();
				}
			});	



			secondary1Button.setTypeface(FontUtils.getCVTypeface(2, context));
			setupButtonBackground(secondary1Button);
            // Gives initial focus to the first secondary button when one is shown.
            secondary1Button.requestFocus();
		}		
		
		if (secondary2Button != null && secondary2ButtonText != null){
			secondary2Button.setText(secondary2ButtonText);
			secondary2Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "primary button clicked");
					if (alertDlgInterface != null){
						alertDlgInterface.handleSecondary2Button(v, checkBox.isChecked());
					}
					dismiss();
				}
			});
			secondary2Button.setTypeface(FontUtils.getCVTypeface(2, context));
			setupButtonBackground(secondary2Button);
		}		
	}
	
	/**
	 * Works only after onCreate, because checkBox is assigned there. The box is cleared before its
	 * visibility changes, so a box that is shown again starts unchecked.
	 */
	public void setCheckBoxVisibility(int visibility){
		checkBox.setChecked(false);
		checkBox.setVisibility(visibility);
	}
	
	private void setButtonBlueStyle(Button button){
		ColorStateList scolor = context.getResources().getColorStateList(R.color.blue_button_text_color); 
		setupButtonTextColorAndBackground(button, scolor, R.drawable.blue_button_bgr);
	}

	/**
	 * Uses the same text color list as the blue style; only the background drawable differs.
	 */
	private void setButtonRedStyle(Button button){
		ColorStateList scolor = context.getResources().getColorStateList(R.color.blue_button_text_color); 
		setupButtonTextColorAndBackground(button, scolor, R.drawable.delete_button);
	}

	private void setupButtonTextColorAndBackground(Button button, ColorStateList color, int bg){
		button.setTextColor(color);		
		button.setBackgroundResource(bg); 

	}
	
	/**
	 * Chooses a style by exact match against localized strings. Delete, clear all and don't save
	 * get the red background. Cancel, skip and exit keep the layout's default. Any other text,
	 * such as an "OK" label, gets the blue style.
	 */
	private void setupButtonBackground(Button button){
		CharSequence text = button.getText();
		
		String deleteStr = context.getResources().getString(R.string.delete);
		String clearAllStr = context.getResources().getString(R.string.clearAll);
		String dontSaveStr = context.getResources().getString(R.string.dontSave);

		if (text.equals(deleteStr) || text.equals(clearAllStr) || text.equals(dontSaveStr)){
			setButtonRedStyle(button);
		}
		else{
			String cancelStr = context.getResources().getString(R.string.cancel);
			String skipStr = context.getResources().getString(R.string.skip);
			String exitStr = context.getResources().getString(R.string.ATTExit);

			if (text.equals(cancelStr) || text.equals(skipStr) || text.equals(exitStr)){
				// neutral buttons keep their default style
			}
			else{
				// set blue style to all other buttons.
				setButtonBlueStyle(button);
			}
		}
	}
	
	public void setAlertDlgInterface(AlertDlgInterface alertDlgInterface){
		this.alertDlgInterface = alertDlgInterface;
	}
	
	/**
	 * Returns false before onCreate, because checkBox is still null then.
	 */
	public boolean getChecked(){
		boolean result = false;
		if (checkBox != null){
			result = checkBox.isChecked();
		}
		return result;
	}
	
	/**
	 * Has no effect before onCreate. Afterwards, it changes the state that button handlers report.
	 */
	public void setChecked(boolean checked){
		if (checkBox != null){
			checkBox.setChecked(checked);
		}
	}
	
	/**
	 * Writes straight into the dialog's private fields. build returns the same instance every
	 * time, and every setter must run before the first show, because onCreate reads the fields
	 * only once.
	 */
	public static class Builder{
		private AlertDlg dialog;

		public Builder(Context context){
			if (context == null)
				throw new NullPointerException("Context cannot be null");
			else
				dialog = new AlertDlg(context);
		}
		/**
		 * When isNeedHandleSearch is true, onSearchRequested returns false and search is
		 * suppressed. When it is false, Dialog's default behavior applies.
		 */
		public Builder(Context context,boolean isNeedHandleSearch){
			if (context == null)
				throw new NullPointerException("Context cannot be null");
			else
				dialog = new AlertDlg(context){
				@Override
				public boolean onSearchRequested() {
					return isNeedHandleSearch?false:super.onSearchRequested();
					}
			};
		}

		public Builder addTitle(String title){
			dialog.titleText = title;
			return this;
		}
		
		public Builder addBody(CharSequence bodyStr){
			dialog.msgText = bodyStr;
			return this;
		}
		
		public Builder addCheckBox(String checkBoxString){
			dialog.checkBoxText = checkBoxString;
			return this;
		}
		
		public Builder addPrimaryButton(String primaryButtonText){
			dialog.primaryButtonText = primaryButtonText;
			return this;
		}
		
		public Builder addSecondaryButton1(String secondaryButton1Text){
			dialog.secondary1ButtonText = secondaryButton1Text;
			return this;
		}
		
		public Builder addSecondaryButton2(String secondaryButton2Text){
			dialog.secondary2ButtonText = secondaryButton2Text;
			return this;
		}
		
		public Builder addLink(CharSequence linkText, View.OnClickListener listener){
			dialog.mLinkTextResId = linkText;
			dialog.mLinkClickListener = listener;
			return this;
		}
		
		/**
		 * Takes effect immediately on the dialog, unlike the text setters, which wait for
		 * onCreate.
		 */
		public Builder addOnKeyListener(DialogInterface.OnKeyListener listener){
			dialog.setOnKeyListener(listener);
			return this;
		}
		
		public AlertDlg build(){
			return dialog;
		}
	}

	@Override
	public void show(){
		// Skips showing again while the dialog is already visible, so repeated calls are harmless.
		if(!isShowing()){
			super.show();
		}
	}

	@Override
	public void onContentChanged(){
		super.onContentChanged();
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params){
		super.onWindowAttributesChanged(params);
	}
	public void setCalledActivity(Activity calledActivity) {
		this.calledActivity = calledActivity;
	}
	@Override
	public void onBackPressed() {
		// A forwarded back press does not dismiss this dialog by itself; that is left to the
		// Activity.
		if(calledActivity!=null)
			calledActivity.onBackPressed();
		else 
			super.onBackPressed();
	}
}
