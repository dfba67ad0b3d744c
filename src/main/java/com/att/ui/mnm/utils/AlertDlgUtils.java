package com.att.ui.mnm.utils;

import android.app.Activity;
import android.view.View;

import com.att.ui.screen.AlertDlg;

/**
 * Shows a simple dialog: a title, a body and up to two buttons, whose clicks go to an
 * AlertDlgInterface.
 */
public final class AlertDlgUtils {

	/** Clicks on the buttons of a dialog of showDialog; the dialog closes after each. */
	public interface AlertDlgInterface {
		void handlePositiveButton(View positiveButton);

		void handleNegativeButton(View negativeButton);
	}

	private AlertDlgUtils() {
	}

	/**
	 * Shows the dialog.
	 *
	 * @param titleResId the title, 0 for none
	 * @param bodyResId the body, 0 for none
	 * @param positiveTextResId the positive button, 0 for none
	 * @param negativeTextResId the negative button, 0 for none
	 * @param cancelable whether Back closes the dialog
	 */
	public static void showDialog(Activity activity, int titleResId, int bodyResId, int positiveTextResId,
			int negativeTextResId, boolean cancelable, final AlertDlgInterface callback) {
		AlertDlg.Builder builder = new AlertDlg.Builder(activity);
		if (titleResId != 0) {
			builder.addTitle(activity.getString(titleResId));
		}
		if (bodyResId != 0) {
			builder.addBody(activity.getString(bodyResId));
		}
		if (positiveTextResId != 0) {
			builder.addPrimaryButton(activity.getString(positiveTextResId));
		}
		if (negativeTextResId != 0) {
			builder.addSecondaryButton1(activity.getString(negativeTextResId));
		}
		AlertDlg dialog = builder.build();
		dialog.setCancelable(cancelable);
		dialog.setAlertDlgInterface(new com.att.ui.screen.AlertDlgInterface() {
			@Override
			public void handlePrimaryButton(View v, boolean isChecked) {
				if (callback != null) {
					callback.handlePositiveButton(v);
				}
			}

			@Override
			public void handleSecondary1Button(View v, boolean isChecked) {
				if (callback != null) {
					callback.handleNegativeButton(v);
				}
			}

			@Override
			public void handleSecondary2Button(View v, boolean isChecked) {
			}
		});
		dialog.show();
	}
}
