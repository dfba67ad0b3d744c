/*
 * Dialog that shows an optional title over a list of AbstractNewCommand entries, drawn by
 * NewMessageAdapter. Tapping an entry runs its command and closes the dialog. When the context is
 * an IDialogHolder, the dialog hands itself to that holder at construction. It closes when touched
 * outside, and show does nothing while it is already visible.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.command.NewMessageAdapter;
import com.att.ui.utils.FontUtils;

import java.util.ArrayList;

/**
 * Class for display ContactsDlg
 */
public class AddContactDlg extends Dialog {
    
    private int layoutResId;
    /**
     * Shared with the adapter and the click handler, so list positions map directly to entries
     * here.
     */
    final ArrayList<AbstractNewCommand> arrayList;
    private Context context;
    private SpannableString titleStr;
    private static final String TAG = "AddContactDlg";
    
    /**
     * Creates the dialog with the given title and commands
     * @param pContext
     * @param pTitleStr
     * @param pArrayList
     */
    public AddContactDlg(Context pContext, SpannableString pTitleStr, ArrayList<AbstractNewCommand> pArrayList) {
        super(pContext, R.style.Encore_Theme_Dialog);
        context = pContext;
        layoutResId = R.layout.new_action_dialog;
        arrayList = pArrayList;
        titleStr = pTitleStr;
        setCanceledOnTouchOutside(true);
        // Registers this dialog with the hosting context as soon as it is constructed, before it
        // is shown.
        if(pContext instanceof IDialogHolder){
            ((IDialogHolder)pContext).setDialog(this);
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);        
        setContentView(layoutResId);

        
        /* Set the name of the message*/
        TextView headerTxt = (TextView)findViewById(R.id.title);
        // With a null title the header view is hidden and no typeface is set on it.
        if (headerTxt != null ) {
        	if (titleStr == null){
        		headerTxt.setVisibility(View.GONE);        		
        	}
        	else{
        		headerTxt.setText(titleStr);
                headerTxt.setTypeface(FontUtils.getCVTypeface(2, context));
        	}
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new NewMessageAdapter(context, arrayList,this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, View view,
        			int position, long id) {
        		// The command is run with a null argument, and the dialog is dismissed right after
        		// it returns.
        		arrayList.get(position).runCommand(null);
        		dismiss();
        	}
        });      		
		// The list itself is not clickable and its rows can take focus before the list does.
		listView.setClickable(false);
		listView.setItemsCanFocus(true);
		listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		

        // invert the dialog's focusability towards the input method
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    }
    
    @Override
    public void show(){
    	// Guards against a second show call while the dialog is already on screen.
    	if(!isShowing()){
    		super.show();
    	}
    }

}
