/*
 * Builds a modal dialog from resource ids: onCreate sets a fixed layout, fills or hides the title,
 * message and two radio buttons, then inflates a one- or two-button panel into the buttons
 * container. A resource id of 0 hides the matching element or leaves it out. Enable flags from the
 * second constructor can disable one radio button and force the other one checked. A button click
 * passes the view and whether radio button A is checked to the AlertDlgInterface callback, then
 * dismisses the dialog.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.utils.FontUtils;

/**
 * Alert dialog with a title, a message, two radio buttons and up to two action buttons.
 * 
 */
public class AlertDlgWithRadioButton extends Dialog {
	private static final String TAG = "AlertDlgWithRadioButton";

	/**
	 * Click handlers call this without a null check, so it must be non-null whenever a button is
	 * shown.
	 */
	protected AlertDlgInterface alertDlgInterface;

	private Context context;
	private int layoutResId;
	private int titleResId;
	private int msgResId;
	private int radioButtonResIdA;
	private int radioButtonResIdB;
	private int primaryButtonResId;
	private int secondaryButtonResId;
	private RadioButton radioButtonA;
	private RadioButton radioButtonB;
	public boolean isChecked;
	
	/**
	 * Both flags default to true, so the first constructor never disables either radio button.
	 */
	private boolean rb1Enabled = true;
	private boolean rb2Enabled = true;


	/**
	 * secondaryButtonResId stays 0 here, so this form shows at most the primary button.
	 */
	public AlertDlgWithRadioButton(Context pContext, int pTitleResId, int pMsgResId, int pRadioButtonResIdA,
			int pRadioButtonResIdB, int pPrimaryButtonResId, AlertDlgInterface pAlertDlgInterface) {
		super(pContext, R.style.Encore_Theme_Dialog);

		context = pContext;
		layoutResId = R.layout.alert_dialog_with_radiobutton;
		titleResId = pTitleResId;
		msgResId = pMsgResId;
		radioButtonResIdA = pRadioButtonResIdA;
		radioButtonResIdB = pRadioButtonResIdB;
		alertDlgInterface = pAlertDlgInterface;
		primaryButtonResId = pPrimaryButtonResId;
		
	}

/**
 * If either enable flag is false, onCreate disables that radio button and checks the other one.
 */
public AlertDlgWithRadioButton(Context pContext, int pTitleResId, int pMsgResId, int pRadioButtonResIdA, boolean pRb1Enabled,
		int pRadioButtonResIdB, boolean pRb2Enabled, int pPrimaryButtonResId, int pSecondaryButtonResId, AlertDlgInterface pAlertDlgInterface) {
	super(pContext, R.style.Encore_Theme_Dialog);

	context = pContext;
	layoutResId = R.layout.alert_dialog_with_radiobutton;
	titleResId = pTitleResId;
	msgResId = pMsgResId;
	radioButtonResIdA = pRadioButtonResIdA;
	radioButtonResIdB = pRadioButtonResIdB;
	alertDlgInterface = pAlertDlgInterface;
	primaryButtonResId = pPrimaryButtonResId;
	secondaryButtonResId = pSecondaryButtonResId;
	rb1Enabled = pRb1Enabled;
	rb2Enabled = pRb2Enabled;
	
	Log.i(TAG, "set alertDlgInterface");	
	
}
	@Override
	public void show() {

		// A repeated show() while the dialog is already visible does nothing.
		if (!isShowing()) {
			super.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, " onCreate");	
		// This has to run before setContentView, because Android rejects window feature requests
		// once content has been added; it drops the platform title bar so the layout's own title
		// view is used.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(layoutResId);

		// Title
		TextView headerTxt = (TextView) findViewById(R.id.title);
		if (headerTxt != null) {
			// An id of 0 hides the view instead of passing an invalid resource to setText.
			if (titleResId == 0) {
				headerTxt.setVisibility(View.GONE);
			} else {
				headerTxt.setText(titleResId);
				headerTxt.setTypeface(FontUtils.getCVTypeface(2, context));
			}
		}
		// Message
		TextView msgTxt = (TextView) findViewById(R.id.message);
		if (msgTxt != null) {
			if (msgResId == 0) {
				msgTxt.setVisibility(View.GONE);
			} else {
				msgTxt.setText(msgResId);
				msgTxt.setTypeface(FontUtils.getCVTypeface(2, context));
			}
		}

			// FLAG_ALT_FOCUSABLE_IM inverts how the window interacts with the input method
			// relative to its focusability.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			// RadioButton 1
			 radioButtonA = (RadioButton) findViewById(R.id.rb1);
			// Unlike the title and message, rb1 and rb2 are used without a null check, so the
			// layout must contain both.
			if (radioButtonResIdA == 0) {
				radioButtonA.setVisibility(View.GONE);
			} else {
				radioButtonA.setVisibility(View.VISIBLE);
				String label = context.getResources().getString(radioButtonResIdA);
				// The label gets one leading space, e.g. "Yes" is shown as " Yes".
				radioButtonA.setText(" "+label);
				radioButtonA.setTypeface(FontUtils.getCVTypeface(2, context));				
			}

			// RadioButton 2
			 radioButtonB = (RadioButton) findViewById(R.id.rb2);
			if (radioButtonResIdB == 0) {
				radioButtonB.setVisibility(View.GONE);
			} else {
				radioButtonB.setVisibility(View.VISIBLE);
				String label = context.getResources().getString(radioButtonResIdB);
				radioButtonB.setText(" "+label);
				radioButtonB.setTypeface(FontUtils.getCVTypeface(2, context));				
			}
		
		// This runs after both radio fields are bound because it uses both. If both flags are
		// false, only the first branch runs: A is disabled and B is checked.
		checkRadiobuttonsDisabled();
		// Buttons
		int numButtons = 0;
		// The secondary button counts only when a primary exists. For example, primary 0 with a
		// secondary id set gives 0 buttons, and the whole button row is hidden.
		if (primaryButtonResId != 0) {
			if(secondaryButtonResId != 0) {
				numButtons = 2;
			} else {
				numButtons = 1;
			}
		}

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup buttonsContainer = (ViewGroup) findViewById(R.id.buttons);
		View buttonsPanel = null;
		Button primaryButton = null;
		Button secondaryButton = null;

		switch (numButtons) {
		case 0:
			buttonsContainer.setVisibility(View.GONE);
			break;
		case 1:
			// Inflating with a null root means the panel root's XML layout attributes are not
			// turned into layout params; addView below attaches it with the container's defaults.
			buttonsPanel = layoutInflater.inflate(R.layout.dialog_one_button, null);
			break;
		case 2:
			buttonsPanel = layoutInflater.inflate(R.layout.dialog_two_buttons, null);
			break;
		default:
			buttonsContainer.setVisibility(View.GONE);
		}

		if (buttonsPanel != null) {
			buttonsContainer.addView(buttonsPanel);
			primaryButton = (Button) buttonsPanel.findViewById(R.id.primaryButton);
			// The one-button panel may not contain secondary1Button, so this can be null; the
			// checks below cover that case.
			secondaryButton = (Button) buttonsPanel.findViewById(R.id.secondary1Button);
		}
		if (primaryButton != null && primaryButtonResId != 0) {
			primaryButton.setText(primaryButtonResId);
			primaryButton.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					Log.i(TAG, "primary button clicked");	
					// The boolean passed is radio button A's checked state, not the isChecked
					// field; false covers both B being chosen and neither being checked.
					alertDlgInterface.handlePrimaryButton(v,radioButtonA.isChecked());
					dismiss();
				}
			});
			primaryButton.setTypeface(FontUtils.getCVTypeface(2, context));
			// Styling is chosen from the button text, so it must run after setText.
			setupButtonBackground(primaryButton);
		}

		if (secondaryButton != null && secondaryButtonResId != 0) {
			secondaryButton.setText(secondaryButtonResId);
			secondaryButton.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					Log.i(TAG, "primary button clicked");	
					alertDlgInterface.handleSecondary1Button(v,radioButtonA.isChecked());
					dismiss();
				}
			});
			
			secondaryButton.setTypeface(FontUtils.getCVTypeface(2, context));
			setupButtonBackground(secondaryButton);
		}
	}


	private void setButtonBlueStyle(Button button) {
	        ColorStateList scolor = context.getResources().getColorStateList(R.color.blue_button_text_color);			
			setupButtonTextColorAndBackground(button, scolor, R.drawable.blue_button_bgr);
	}
	
	private void setButtonRedStyle(Button button) {
	    ColorStateList scolor = context.getResources().getColorStateList(R.color.blue_button_text_color);			
		setupButtonTextColorAndBackground(button, scolor, R.drawable.delete_button);
	}

	private void setupButtonTextColorAndBackground(Button button, ColorStateList color, int bg) {
		button.setTextColor(color);
		button.setBackgroundResource(bg);
	}
	
	/**
	 * Picks a style by comparing the button text with localized strings. Delete, clear all or
	 * don't save get the delete_button background. Cancel keeps the layout's own look. Any other
	 * label gets the blue background.
	 */
	private void setupButtonBackground(Button button) {

		CharSequence text = button.getText();
		String deleteStr = context.getResources().getString(R.string.delete);
		String clearAllStr = context.getResources().getString(R.string.clearAll);
		String dontSaveStr = context.getResources().getString(R.string.dontSave);
		if(text.equals(deleteStr) || text.equals(clearAllStr) || text.equals(dontSaveStr))
			setButtonRedStyle(button);
		else {
			String cancelStr = context.getResources().getString(R.string.cancel);
			if(!text.equals(cancelStr)) {
				setButtonBlueStyle(button);
			}
		}
	}	
	
	/**
	 * When one flag is false, the other radio button is checked, so the dialog opens with an
	 * enabled choice selected.
	 */
	private void checkRadiobuttonsDisabled() {
		if (!rb1Enabled) {
			setupRadioButtonDisabled(radioButtonA);
			radioButtonB.setChecked(true);
		} else if (!rb2Enabled) {
			setupRadioButtonDisabled(radioButtonB);
			radioButtonA.setChecked(true);
		}
	}
	
	/**
	 * Greys the text, disables the button and clears its check, so it cannot be the reported
	 * choice.
	 */
	private void setupRadioButtonDisabled(RadioButton rb) {
		rb.setTextColor(context.getResources().getColorStateList(R.color.lightGray_text_color));
		rb.setEnabled(false);
		rb.setChecked(false);
	}

}
