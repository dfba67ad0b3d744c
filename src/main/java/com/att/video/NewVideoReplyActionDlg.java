/*
 * Shows an untitled, themed dialog with a caller-supplied title and one list of command entries
 * drawn by NewVideoMessageAdapter. The constructor keeps the parent activity, list and title, and
 * registers the dialog with the activity when it is an IDialogHolder. onCreate fills the layout
 * and binds the adapter, and onStart and onStop report visibility to SingleTon.
 */
package com.att.video;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.screen.IDialogHolder;
import com.att.ui.utils.SingleTon;
import com.att.video.command.NewVideoMessageAdapter;

import java.util.ArrayList;

/**
 * <code><pre>
 * CLASS:
 *  This class should show the menu buttons.
 *
 * </pre></code>
 */
public class NewVideoReplyActionDlg extends Dialog {
	private static final String TAG = "NewVideoActionDlg";
	private Activity  context;
	final ArrayList<AbstractNewCommand> arrayList;
	private int layoutResId;
	private CharSequence titleStr;

	/**
	 * The title is stored here and written to the view only in onCreate.
	 */
	public NewVideoReplyActionDlg(Activity parent, CharSequence title,
			ArrayList<AbstractNewCommand> pCallArrayList) {
		super(parent, R.style.Encore_Theme_Dialog);
		context = parent;
		layoutResId = R.layout.new_action_dialog;
		arrayList = pCallArrayList;
		titleStr = title;
		setCanceledOnTouchOutside(true);
		if (parent instanceof IDialogHolder) {
			IDialogHolder dialogHolder = (IDialogHolder) parent;
			dialogHolder.setDialog(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate and setContentView, since window features can't be
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(titleStr);

		ListView listViewCall = (ListView) findViewById(R.id.listView);
		listViewCall.setAdapter(new NewVideoMessageAdapter(context, arrayList, this));
		listViewCall.setHeaderDividersEnabled(true);
		// The list is not clickable, while rows can take focus and their children get it first, so
		// controls inside rows receive taps.
		listViewCall.setClickable(false);
		listViewCall.setItemsCanFocus(true);
		listViewCall.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}// end onCreate();
	// This code is added to show only one dialog at a time
	@Override
	public void show() {
		if (!isShowing()) {
			super.show();
		}
	}

	@Override 
	protected void onStart() {
		// Matched by SingleTon.stopDlg in onStop around each showing.
		SingleTon.startDlg();
	}
	@Override
	protected void onStop() {
		SingleTon.stopDlg();
	};

}
