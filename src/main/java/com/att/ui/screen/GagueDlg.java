/*
 * Modal dialog that shows a message over the gauge_dialog layout and makes its "gauge"
 * LinearLayout visible while it is on screen. The message is the given text, or the layout's own
 * text when none is given. onCreate shows the gauge and dismiss hides it again. show is a no-op
 * while the dialog is already showing.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.utils.FontUtils;

public class GagueDlg extends Dialog {

	private static final String TAG = "GagueDlg";
	protected AlertDlgInterface alertDlgInterface;
	public boolean isChecked;
	private Context context;
	private int layoutResId;
	private LinearLayout gauge;
	/**
	 * Null or empty leaves the message from the layout untouched.
	 */
	private String text = null;

	public GagueDlg(Context context) {
		super(context, R.style.Encore_Theme_Dialog);
		this.context = context;
		this.layoutResId = R.layout.gauge_dialog;
		Log.i(TAG, "set alertDlgInterface");
	}
	
	public GagueDlg(Context context, String text) {
		super(context, R.style.Encore_Theme_Dialog);
		this.context = context;
		this.layoutResId = R.layout.gauge_dialog;
		this.text = text;
		Log.i(TAG, "set alertDlgInterface");
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		Log.i(TAG, "stopping Gauge");
		// Looks the gauge up again after super.dismiss; the null check covers a layout without
		// that view.
		gauge = (LinearLayout) findViewById(R.id.gauge);
		if (gauge != null)
			gauge.setVisibility(View.GONE);
	}
	
	@Override
	public void show(){
		// Guards against showing the same dialog twice when show is called repeatedly.
		if (!isShowing())
			super.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		// A window feature has to be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		TextView msgTxt = (TextView) findViewById(R.id.message);
		msgTxt.setTypeface(FontUtils.getCVTypeface(2, context));

		if (!TextUtils.isEmpty(text)){
			msgTxt.setText(text);
		}
		Log.i(TAG, "starting Gauge");
		gauge = (LinearLayout) findViewById(R.id.gauge);
		gauge.setVisibility(View.VISIBLE);
		// FLAG_ALT_FOCUSABLE_IM is set on the dialog's window, changing how it interacts with the
		// input method.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

	}

}
