/*
 * Each time the screen resumes, a background task requests the app's page on the market site over
 * HTTP. A 200 status finishes this screen and opens the market app for the package. Any other
 * status shows the coming-soon screen, and a network exception shows the sorry screen. Returning
 * from the market with no result data leads to coming-soon; any other result goes home. The screen
 * also offers a delete-conversation dialog that hands the chosen thread to the SyncManager
 * service, and it pauses an inline player when left.
 */
package com.att.ui.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.att.android.mobile.attmessages.R;
import com.att.android.mobile.attmessages.VPLComingSoonActivity;
import com.att.android.mobile.attmessages.VPLSorryActivity;
import com.att.encore.EncoreActivity;
import com.att.encore.views.SpeakerListenerButton;
import com.att.ui.media.InlinePlayerModel;
import com.att.ui.utils.Utils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.SyncManager;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConversationListScreen extends EncoreActivity {
	
	private String TAG = "VPLActivity";
	private String PACKAGE_NAME = "com.att.android.mobile.attmessages";
	private String MARKET_URL = "https://market.android.com/details?id=";
	/**
	 * Reset to -1 on every resume.
	 */
	int httpResponse = -1;
	public static final int CRLEARVIEW_BOLD_ITALIC = 5;
	public static final int CLEARVIEW_BOOK = 2;
	public static final int CLEARVIEW_LIGHT = 0;
	public static final int CLEARVIEW_LIGHT_ITALIC = 1;
	public static final int CLEARVIEW_BOOK_ITALIC = 3;
	public static final int CLEARVIEW_BOLD =4;
	public static final int CLEARVIEW_MAX_INDEX = 6;
	/**
	 * Request code passed by goToMarket and matched in onActivityResult.
	 */
	public static final int DOWNLOAD_FROM_MARKET = 1;
	/**
	 * Dialog asking to delete a conversation; DeleteThreadCommand shows it with the thread's
	 * extras ("thread_id").
	 */
	public static final int DIALOG_DELETE_THREAD = 53;
	/**
	 * Setting that holds the market page address (the package name is appended); the market
	 * host is the default.
	 */
	public static final String MARKET_URL_SETTING = "marketUrl";
	/**
	 * True while the initial-sync progress indicator (the barber shop) is to be shown.
	 */
	private static boolean barberOn = false;
	/**
	 * -1 means no thread; set before each dialog showing and read when Delete is pressed.
	 */
	private long deleteThreadId = -1;
	private InlinePlayerModel playerModel;
	
	/**
	 * barberOn is static, so the value is shared by every instance of this screen.
	 */
	public static void setBarberOn(boolean on) {
		barberOn = on;
	}

	/**
	 * Keeps the inline player of a conversation row (of the given conversation and message), so
	 * that leaving the screen pauses it.
	 */
	public void setPlayerReference(long conversationId, long messageId, InlinePlayerModel model,
			SpeakerListenerButton speakerButton) {
		// Only the model is kept; the ids and button are dropped, and each call replaces the
		// previous reference.
		playerModel = model;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses only when playback is running; an idle or missing player is left alone.
		if (playerModel != null && playerModel.isPlaying()) {
			playerModel.pause();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DIALOG_DELETE_THREAD) {
			return super.onCreateDialog(id);
		}
		// Title, body, a checkbox for favourites, a primary Delete button and a Cancel button.
		AlertDlg dlg = new AlertDlg.Builder(this).addTitle(getString(R.string.deleteConversation))
				.addBody(getString(R.string.areYouSureDeleteMessages))
				.addCheckBox(getString(R.string.includingFavoriteMessages))
				.addPrimaryButton(getString(R.string.delete))
				.addSecondaryButton1(getString(R.string.cancel)).build();
		// Only the primary button acts; the checkbox state decides whether favourite messages are
		// deleted too.
		dlg.setAlertDlgInterface(new AlertDlgInterface() {

			@Override
			public void handleSecondary2Button(View v, boolean isCbChecked) {
			}

			@Override
			public void handleSecondary1Button(View v, boolean isCbChecked) {
			}

			@Override
			public void handlePrimaryButton(View v, boolean isCbChecked) {
				// Reads the field at click time, so the thread is the one from the most recent
				// onPrepareDialog.
				deleteThread(deleteThreadId, isCbChecked);
			}
		});
		return dlg;
	}

	/**
	 * The thread to delete comes with each showDialog(53, extras).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		if (id == DIALOG_DELETE_THREAD) {
			// onCreateDialog builds the dialog once per id, but this runs before every showing, so
			// the thread id must be refreshed here. Null args or a missing key yield -1, which
			// deleteThread ignores.
			deleteThreadId = args != null ? args.getLong("thread_id", -1) : -1;
		}
	}

	/**
	 * Marks the whole thread as deleted through SyncManager, as the thread screen does.
	 */
	private void deleteThread(long threadId, boolean deleteFavorites) {
		// Negative ids, including the -1 default, send nothing.
		if (threadId < 0) {
			return;
		}
		Intent intent = new Intent(this, SyncManager.class);
		intent.putExtra("synmanager-action", "MARK_MESSAGES_AS_DELETED");
		intent.putExtra("areThreadsToBeMarkedAsDeleted", SyncManager.ExtraBooleanValues.TRUE);
		// The single id is wrapped as a one-element list, e.g. thread 42 becomes [42], and is
		// placed in a Bundle under the same key as the intent extra.
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(threadId);
		Bundle bundle = new Bundle();
		bundle.putParcelable("idsToMarkAsDeleted", new Utils.ParcelableLongArray(ids));
		intent.putExtra("idsToMarkAsDeleted", bundle);
		intent.putExtra("markFavoriteMessagesAsDeleted", deleteFavorites ? SyncManager.ExtraBooleanValues.TRUE
				: SyncManager.ExtraBooleanValues.FALSE);
		startService(intent);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.white_screen);
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		httpResponse = -1; 
		// A fresh task is needed each time because an AsyncTask instance can execute only once.
		MarketTask mTask = new MarketTask();
		mTask.execute();
	} 
	
	void goToMarket()
	{							
		Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW);
		// The market scheme opens the market app's details page; the result comes back to
		// onActivityResult with request code 1.
		goToMarketIntent.setData(Uri.parse("market://details?id=" + PACKAGE_NAME));
		startActivityForResult(goToMarketIntent,DOWNLOAD_FROM_MARKET);
	}
	
	void startVPLSorryActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, VPLSorryActivity.class);
		startActivity(intent);									
	}
	
	void startVPLComingSoonyActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, VPLComingSoonActivity.class);
		startActivity(intent);									
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        
            case DOWNLOAD_FROM_MARKET:
            	// No result data leads to the coming-soon screen; any data leads to exit. Every
            	// other request code also exits.
            	if(data == null)
            	{
            		startVPLComingSoonyActivity();
            	}
            	else
            	{
            		exit(this);
            	}
                break;
        default :
        	exit(this);
        	break;
        }
    }
	
	/**
	 * Static so any activity can be sent home with it.
	 */
	public static void exit(Activity act)
	{
		act.finish();
		Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
    	mHomeIntent.addCategory(Intent.CATEGORY_HOME);
    	act.startActivity(mHomeIntent);
	}
	
	@Override
	public void onBackPressed()
	{
		// Finishes, goes home through exit, then lets the default back handling run.
		finish();
		exit(this);
		super.onBackPressed();
	}
	
	private class MarketTask extends AsyncTask<Void, Void, Boolean>
	{
		int DEFAULT_PROBLEM = -1;
		int APK_NOT_IN_THE_MARKET =0 ;
		int NETWORK_PROBLEM = 1;
		int APK_FOUND = 2;
		 /**
		  * Starts at 0, the same value as APK_NOT_IN_THE_MARKET; onPostExecute checks it for those
		  * codes only when the result is true.
		  */
		 public int retStatus;
		
		@Override
	    protected Boolean doInBackground(Void... params) 
	    {
	        
			HttpResponse response;
			// The address is the stored "marketUrl" setting, or MARKET_URL when none is stored,
			// followed by the package name.
			String finalURL = MetaSwitchSettings.INSTANCE.getStringFromSettings(MARKET_URL_SETTING, MARKET_URL) + PACKAGE_NAME;
			int responseCode = -1;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			try
			{
				HttpGet httpget = new HttpGet(finalURL);
				response = httpclient.execute(httpget);
				if(response != null)
				{
					responseCode = response.getStatusLine().getStatusCode();
					// Any status other than 200, such as 404, is treated as "not in the market"
					// and still returns true.
					if(responseCode != 200){
						  retStatus = APK_NOT_IN_THE_MARKET;
						  return true;
					}
					else{
						 retStatus = APK_FOUND;
						 return true;
					}
				}
					  
				
				
			}
			catch (ClientProtocolException e) 
			{
				//Exception occurred , hence network issue, hence sorry activity pls.
				retStatus = NETWORK_PROBLEM;
				return false;
			}
			catch (IOException e) 
			{
				//Exception occurred , hence network issue, hence sorry activity  pls.
				retStatus = NETWORK_PROBLEM;
				return false;
			}
			finally
			{
				// Runs on every path, including the early returns, so the client's connections are
				// shut down each time.
				httpclient.getConnectionManager().shutdown();
			}
			// Reached only when execute gave no response; false with retStatus still 0 makes
			// onPostExecute do nothing.
			return false;
	    }

	    @Override
	    protected void onPostExecute(Boolean response) 
	    {
	   
	    	// Runs on the UI thread: true with 0 opens coming-soon, true with 2 finishes and opens
	    	// the market, and false with 1 opens the sorry screen.
	    	if(response)
	    	{
		    	if(retStatus == APK_NOT_IN_THE_MARKET)
					startVPLComingSoonyActivity();
				else if(retStatus == APK_FOUND)
				{//go to market
					finish();
					goToMarket();
				}
			}
			else if(retStatus == NETWORK_PROBLEM)
			{
				startVPLSorryActivity();
				
			}
			
			
	    }
		
		
	}

	
}
