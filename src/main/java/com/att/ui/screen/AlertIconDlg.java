/*
 * Builds a modal dialog whose onCreate fills or hides the title and message from resource ids,
 * then inflates a panel of one, two or three buttons chosen by which ids are non-zero. Each button
 * click calls the matching AlertDlgInterface method with the view and the public isChecked field,
 * then dismisses the dialog. show() displays the dialog only when an owner activity exists and is
 * not finishing. Each button's style is chosen from its text after that text is set.
 */
package com.att.ui.screen;

import android.app.Activity;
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
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.utils.FontUtils;

/**
 * Alert dialog with a title, a message and up to three buttons that dismiss it.
 * 
 */
public class AlertIconDlg extends Dialog {
	private static final String TAG = "AlertDlg";

	protected AlertDlgInterface alertDlgInterface;

	private Context context;
	private int layoutResId;
	private int titleResId;
	private int msgResId;
	private int primaryButtonResId;
	private int secondary1ButtonResId;
	private int secondary2ButtonResId;
	/**
	 * Nothing in this class writes this field, so clicks report whatever a caller assigned, or
	 * false by default.
	 */
	public boolean isChecked;
	/**
	 * A resource id of 0 hides the title or message, or drops that button and any button counted
	 * after it.
	 */
	public AlertIconDlg(Context pContext, int pIcon, int pTitleResId, int pMsgResId, int pPrimaryButtonResId, int pSecondary1ButtonResId, int pSecondary2ButtonResId, AlertDlgInterface pAlertDlgInterface) {
		super(pContext, R.style.Encore_Theme_Dialog);

		context = pContext;
		layoutResId = R.layout.alert_dialog_with_icon;
		titleResId = pTitleResId;
		msgResId = pMsgResId;
		primaryButtonResId = pPrimaryButtonResId;
		secondary2ButtonResId = pSecondary2ButtonResId;
		secondary1ButtonResId = pSecondary1ButtonResId;
		alertDlgInterface = pAlertDlgInterface;
		Log.i(TAG, "set alertDlgInterface");	
		
	}

	@Override
	public void show() {
		// getOwnerActivity can return null. In that case show does nothing, as it also does while
		// the dialog is already showing or once the activity is finishing.
		Activity activity = getOwnerActivity();
		if (!isShowing() && activity != null && !activity.isFinishing()) {
			super.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, " onCreate");	
		// Must come before setContentView, since window features cannot be requested after content
		// is added.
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

			// FLAG_ALT_FOCUSABLE_IM inverts the window's input method interaction relative to its
			// focusability.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			
		// Buttons
		int numButtons = 0;
		// Ids count in order: secondary1 needs primary, and secondary2 needs both. For example,
		// primary and secondary2 set with secondary1 at 0 yields one button.
		if (primaryButtonResId != 0) {
			if(secondary1ButtonResId != 0) {
				if(secondary2ButtonResId != 0) {
					numButtons = 3;
				}
				else
				{
					numButtons = 2;
				}
			} else {
				numButtons = 1;
			}
		}

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup buttonsContainer = (ViewGroup) findViewById(R.id.buttons);
		View buttonsPanel = null;
		Button primaryButton = null;
		Button secondary1Button = null;
		Button secondary2Button = null;

		switch (numButtons) {
		case 0:
			buttonsContainer.setVisibility(View.GONE);
			break;
		case 1:
			// Inflating with a null root leaves the panel root's XML layout attributes unapplied
			// until addView attaches it with the container's defaults.
			buttonsPanel = layoutInflater.inflate(R.layout.dialog_one_button, null);
			break;
		case 2:
			buttonsPanel = layoutInflater.inflate(R.layout.dialog_two_buttons, null);
			break;
		case 3:
			buttonsPanel = layoutInflater.inflate(R.layout.dialog_three_buttons, null);
			break;
		default:
			break;
		}

		if (buttonsPanel != null) {
			buttonsContainer.addView(buttonsPanel);
			primaryButton = (Button) buttonsPanel.findViewById(R.id.primaryButton);
			secondary1Button = (Button) buttonsPanel.findViewById(R.id.secondary1Button);
			// Panels with fewer buttons may lack these ids, so the lookups can return null; the
			// checks below guard against that.
			secondary2Button = (Button) buttonsPanel.findViewById(R.id.secondary2Button);
		}
		if (primaryButton != null && primaryButtonResId != 0) {
			primaryButton.setText(primaryButtonResId);
			// Each button reports its choice to the caller's interface, then dismisses the dialog.
			primaryButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "primary button clicked");	
					// Passes the isChecked field, which this class does not derive from any view.
					alertDlgInterface.handlePrimaryButton(v, isChecked);
					dismiss();
				}
			});
			primaryButton.setTypeface(FontUtils.getCVTypeface(2, context));
			// Styling reads the button text, so it must follow setText.
			setupButtonBackground(primaryButton);
		}

		if (secondary1Button != null && secondary1ButtonResId != 0) {
			secondary1Button.setText(secondary1ButtonResId);
			secondary1Button.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "primary button clicked");	
					alertDlgInterface.handleSecondary1Button(v, isChecked);
					dismiss();
				}
			});
			
			secondary1Button.setTypeface(FontUtils.getCVTypeface(2, context));
			setupButtonBackground(secondary1Button);
		}
		
		if (secondary2Button != null && secondary2ButtonResId != 0) {
			secondary2Button.setText(secondary2ButtonResId);
			secondary2Button.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "primary button clicked");	
					alertDlgInterface.handleSecondary2Button(v, isChecked);
					dismiss();
				}
			});
			secondary2Button.setTypeface(FontUtils.getCVTypeface(2, context));
			setupButtonBackground(secondary2Button);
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
	 * Compares the button text with localized strings. Delete, clear all or don't save get the
	 * delete_button background, cancel keeps the layout's look, and any other label gets the blue
	 * background.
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
	
}
