/*
 * Terms screen: if terms HTML was stored under BPMTCContent it is shown in a WebView whose links
 * open in place. Accept opens TCContactingScreen with a gauge text and closes this screen; Exit
 * and back leave the app. The back key first steps back through WebView history before normal back
 * handling.
 */
package com.att.ui.tc;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

public class TCRegisterScreen extends EncoreBaseActivity implements OnClickListener{
	
	private Button bExit;
	private Button bIAcceptButton;
	WebView mWebView;
	
	/**
	 * Stays null when nothing is stored, and then the WebView is never set up.
	 */
	private String strBPMTCContent = null;
	
	private static class TCWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true after loading the URL in the same view keeps followed links inside
			// the WebView.
			view.loadUrl(url);
			return true;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_register_screen);
		overridePendingTransition(0, 0);
		
		strBPMTCContent = MetaSwitchSettings.INSTANCE.getStringFromSettings("BPMTCContent", null);
		
		if(strBPMTCContent != null)
		{
			mWebView = (WebView)findViewById(R.id.tcWebView);
			mWebView.loadData(strBPMTCContent, "text/html", "UTF-8");
			mWebView.setWebViewClient(new TCWebViewClient());
		}
		
		bIAcceptButton = (Button)findViewById(R.id.tcIAcceptButton);
		bIAcceptButton.setOnClickListener(this);
		
		bExit = (Button)findViewById(R.id.tcExit);
		bExit.setOnClickListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		EncoreActivity.exit(this);
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		boolean result;
		// the web view only exists when terms content was stored
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack())
		{
			mWebView.goBack();
			result = true;
		}
		else
		{
			// With no WebView history left this falls through to normal key handling, which leads
			// to onBackPressed.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	
	public void onClick(View v){
		if(v.getId() == bIAcceptButton.getId()){
			Intent intent = new Intent();
			intent.setClass(this, TCContactingScreen.class);
			// Passes the string resource id, an int, not the text itself.
			intent.putExtra("gaugetext", R.string.tcContactingGaugeText);
			startActivity(intent);
			this.finish();
		}
		
		// A separate if rather than else; the two ids are checked one after the other.
		if(v.getId() == bExit.getId())
		{
			EncoreActivity.exit(this);
		}
	   
		
	}
}
