/*
 * Shows an untitled, themed dialog that holds two lists of command entries, each drawn by
 * NewMessageAdapter. The call list is always bound, and the message list only when one is passed
 * in. The constructor stores both lists and registers the dialog with its context when that
 * context is an IDialogHolder. onCreate inflates the layout, sets the header fonts and binds the
 * adapters, and onStart and onStop report the dialog's visible span to SingleTon.
 */
package com.att.video;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.command.NewMessageAdapter;
import com.att.ui.screen.IDialogHolder;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.SingleTon;

import java.util.ArrayList;

/**
 * <code><pre>
 * CLASS:
 *  This class should show the action buttons.
 *
 * </pre></code>
 */
public class NewVideoActionDlg extends Dialog {
	private static final String TAG = "NewVideoActionDlg";
	private Context context;
	final ArrayList<AbstractNewCommand> arrayList;
	ArrayList<AbstractNewCommand> arrayListTwo = null;
	private int layoutResId;

	/**
	 * The lists are kept by reference and handed to adapters only in onCreate. Touching outside
	 * the dialog cancels it.
	 */
	public NewVideoActionDlg(Context pContext,
			ArrayList<AbstractNewCommand> pCallArrayList,
			ArrayList<AbstractNewCommand> pMsgArrayList) {
		super(pContext, R.style.Encore_Theme_Dialog);
		context = pContext;
		layoutResId = R.layout.new_video_action_dialog;
		arrayList = pCallArrayList;
		arrayListTwo = pMsgArrayList;
		setCanceledOnTouchOutside(true);
		if (pContext instanceof IDialogHolder) {
			IDialogHolder dialogHolder = (IDialogHolder) pContext;
			dialogHolder.setDialog(this);
		}
	}

	@Override
	public void show() {
		// Skips super.show() while the dialog is already visible, so repeated calls don't show it
		// again.
		if (!isShowing()) {
			super.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, because Android rejects window
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		TextView msgTitle = (TextView) findViewById(R.id.msg_title);
		msgTitle.setTypeface(FontUtils.getCVTypeface(4, context));
		TextView callTitle = (TextView) findViewById(R.id.call_title);
		callTitle.setTypeface(FontUtils.getCVTypeface(4, context));

		ListView listViewCall = (ListView) findViewById(R.id.listViewCall);
		listViewCall.setAdapter(new NewMessageAdapter(context, arrayList, this));
		listViewCall.setHeaderDividersEnabled(true);
		// The list itself is not clickable, but rows may take focus and their child views get it
		// first, so controls inside each row handle taps.
		listViewCall.setClickable(false);
		listViewCall.setItemsCanFocus(true);
		listViewCall.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);

		// When no message list is given, listViewMsg gets no adapter and that part of the layout
		// stays empty.
		if (arrayListTwo != null) {
			ListView listViewMsg = (ListView) findViewById(R.id.listViewMsg);
			listViewMsg.setAdapter(new NewMessageAdapter(context, arrayListTwo,
					this));
			listViewMsg.setClickable(false);
			listViewMsg.setItemsCanFocus(true);
			listViewMsg.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	@Override
	protected void onStart() {
		// Paired with SingleTon.stopDlg in onStop, so each showing is bracketed by one start and
		// one stop call.
		SingleTon.startDlg();
	}

	@Override
	protected void onStop() {
		SingleTon.stopDlg();
	};

}
