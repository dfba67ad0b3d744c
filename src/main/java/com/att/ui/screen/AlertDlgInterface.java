/*
 * Callbacks for AlertDlg's three buttons, each receiving the clicked view and the checkbox state.
 */
package com.att.ui.screen;

import android.view.View;

public interface AlertDlgInterface {
	public void handlePrimaryButton(View v, boolean isChecked);
	public void handleSecondary1Button(View v, boolean isChecked);
	public void handleSecondary2Button(View v, boolean isChecked);
}
