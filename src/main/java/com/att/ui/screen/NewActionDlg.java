/*
 * Shows a themed dialog that lists AbstractNewCommand entries through a NewMessageAdapter, with a
 * title taken from either a string or a resource id. Each constructor registers the dialog with
 * its context when that context implements IDialogHolder. onCreate builds the view, and onStart
 * and onStop report to SingleTon.startDlg and stopDlg.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.command.NewMessageAdapter;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.SingleTon;

import java.util.ArrayList;

/**
 * Dialog that lists new-action commands for the user to choose from.
 */
public class NewActionDlg extends Dialog {

	private static final String TAG = "NewActionDlg";
	private Context context;
	private int layoutResId;
	/**
	 * Handed to NewMessageAdapter in onCreate together with this dialog.
	 */
	final ArrayList<AbstractNewCommand> arrayList;
	private int titleResId;
	private CharSequence titleStr;

	/**
	 * Create Dialog.
	 *
	 * @param pContext
	 * @param pTitleResStr
	 * @param pArrayList
	 */
	public NewActionDlg(Context pContext, CharSequence pTitleResStr,  ArrayList<AbstractNewCommand> pArrayList) {
		super(pContext, R.style.Encore_Theme_Dialog);
		this.context = pContext;
		this.layoutResId = R.layout.new_action_dialog;
		this.arrayList = pArrayList;
		this.titleStr = pTitleResStr;
		setCanceledOnTouchOutside(true);
		if (pContext instanceof IDialogHolder) {
			((IDialogHolder) pContext).setDialog(this);
		}
	}

	/**
	 * Create Dialog.
	 *
	 * @param pContext
	 * @param pTitleResId
	 * @param pArrayList
	 */
	public NewActionDlg(Context pContext, int pTitleResId,  ArrayList<AbstractNewCommand> pArrayList) {
		super(pContext, R.style.Encore_Theme_Dialog);
		this.context = pContext;
		this.layoutResId = R.layout.new_action_dialog;
		this.arrayList = pArrayList;
		this.titleResId = pTitleResId;
		setCanceledOnTouchOutside(true);
		if (pContext instanceof IDialogHolder) {
			((IDialogHolder) pContext).setDialog(this);
		}
	}	

	/**
	 * Calling show on a dialog that is already showing does nothing.
	 */
	@Override
	public void show() {
		if(!isShowing()){
			super.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){

		// requestWindowFeature must come before any content is set, so it runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		TextView headerTxt = (TextView)findViewById(R.id.title);
		
		// Title precedence: a non-empty titleStr wins; otherwise a titleResId of 0 hides the
		// header. The string constructor leaves titleResId at 0, so an empty string there also
		// hides the header. Any other id is set with the typeface.
		if(!TextUtils.isEmpty(titleStr)){
			headerTxt.setText(titleStr);
		}else if(0 == titleResId){
			headerTxt.setVisibility(View.GONE);
		}else{ 
			if(null != headerTxt){
				headerTxt.setTypeface(FontUtils.getCVTypeface(2, context));
				headerTxt.setText(titleResId);
			}
		}
 
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new NewMessageAdapter(context, arrayList, this));
		// The list itself is not clickable; its items take focus, so clicks go to the row views.
		listView.setClickable(false);
		listView.setItemsCanFocus(true);
		listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		// FLAG_ALT_FOCUSABLE_IM inverts how the window's focusability decides whether it interacts
		// with the input method.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	

	@Override
	protected void onStart() {
		// onStart and onStop pair SingleTon.startDlg with stopDlg.
		SingleTon.startDlg();
	}

	@Override
	protected void onStop() {
		SingleTon.stopDlg();
	
	}

}
