/*
 * Shows a dialog with a title, a message, an optional check box and two buttons, all given as
 * resource ids at construction and applied in onCreate. A check-box or primary-button id of 0
 * hides that view. Each button passes the check box state to the AlertDlgInterface and then closes
 * the dialog: the cancel button through cancel() and the primary button through dismiss().
 */
package com.att.ui.mnm.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.screen.AlertDlgInterface;

public class MnmDlg extends Dialog {
	
	private static final String TAG = "AlertDlg";
	
	/**
	 * Fixed layout; onCreate expects title, message, deleteFavourites, CancelBt and ClearAllBt
	 * views in it.
	 */
	private int layoutResId = R.layout.mnm_dialog;
   	private int titleResId;
   	private int msgResId;
   	private int checkBoxResId;
	private int primaryButtonResId;
	private int cancelButtonResId;
	private CheckBox checkBox;
	/**
	 * Set only when the primary button is clicked, to the check box state at that moment; false
	 * until then.
	 */
	public boolean isChecked;
   	
	protected AlertDlgInterface alertDlgInterface;
	
	// Constructor
	public MnmDlg(Context context, int titleResId, int msgResId, int checkBoxResId, int cancelButtonResId, int primaryButtonResId, AlertDlgInterface alertDlgInterface) 
	{
		super(context);
		this.titleResId = titleResId;
		this.msgResId = msgResId;
		this.checkBoxResId =  checkBoxResId;
		this.primaryButtonResId = primaryButtonResId;
		this.cancelButtonResId = cancelButtonResId;
		this.alertDlgInterface = alertDlgInterface;
		Log.i(TAG, "set alertDlgInterface");
	}
	
	@Override
	public void show() 
	{
		// Skips super.show() when the dialog is already visible, so repeated calls do not show it
		// twice.
		if(!isShowing())
		{
			super.show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.i(TAG, " onCreate");
		Window window = getWindow();
		// The no-title feature must be requested before setContentView, because Android rejects
		// feature requests once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	    setContentView(layoutResId);
	    
	    TextView headerTxt = (TextView) findViewById(R.id.title);
	    headerTxt.setText(titleResId);
	    TextView msgTxt = (TextView) findViewById(R.id.message);
	    msgTxt.setText(msgResId);
	    checkBox = (CheckBox) findViewById(R.id.deleteFavourites);
	    if( checkBoxResId == 0){
	    	 checkBox.setVisibility(View.GONE);
	    }else{
	    	 checkBox.setVisibility(View.VISIBLE);
	    	 checkBox.setText(checkBoxResId);
	    }
    	Button cancelBt = (Button)findViewById(R.id.CancelBt);
    	cancelBt.setText(cancelButtonResId);
    	cancelBt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Log.i(TAG, "Cancel Click");
				// The handler runs first, then cancel(), which also fires any cancel listener set
				// on this dialog.
				alertDlgInterface.handleSecondary1Button(v, checkBox.isChecked());
				cancel();
			}
		  }
	    );
    	
    	Button primaryBt = (Button)findViewById(R.id.ClearAllBt);
    	// 0 hides the primary button, as it hides the check box.
    	if (primaryButtonResId == 0) {
    		primaryBt.setVisibility(View.GONE);
    	} else {
    		primaryBt.setText(primaryButtonResId);
    	}
    	primaryBt.setOnClickListener(new View.OnClickListener()
    	{

			@Override
			public void onClick(View v) {
				Log.i(TAG, "Primary Bt checkBox.isChecked="+ checkBox.isChecked());
				isChecked = checkBox.isChecked();
				Log.i(TAG, "before calling handlePrimaryButton");
				alertDlgInterface.handlePrimaryButton(v, checkBox.isChecked());
				Log.i(TAG, "After calling handlePrimaryButton");
				dismiss();
				
			}
    	}
    	);
	  
	}
	
}
