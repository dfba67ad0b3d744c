package com.att.ui.screen;

import android.app.Dialog;

/**
 * Holder that receives a dialog to manage.
 */
public interface IDialogHolder {

	/**
	 * Set a dialog
	 *
	 * @param alertDlgView    The dialog to set
	 */
    public void setDialog(Dialog alertDlgView);

}
