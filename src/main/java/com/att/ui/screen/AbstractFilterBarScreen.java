/*
 * Base screen that joins a five-button filter bar, a list of ids marked for deletion, and a
 * phone-call watcher. A click on a bar button maps its view id to a type number from 1 to 5 and
 * calls the onFilterChanged hook. It then repaints the old and new buttons and records the new
 * type in currentType. Ids to delete collect in markedToDelete, which is created lazily, so every
 * reader treats null as empty. A PhoneStateListener registered in onCreate and removed in
 * onDestroy keeps mInCall current and releases audio focus when a call goes off-hook.
 */
package com.att.ui.screen;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.SmsComposer;

import java.util.ArrayList;

public  class AbstractFilterBarScreen extends SmsComposer
implements AdapterView.OnItemClickListener, View.OnClickListener{


	private static final String TAG = "AbstractConversationView";

	/**
	 * Type 1 is the "all" filter, so that button is the one treated as selected at start.
	 */
	protected int currentType = 1;
	protected int currentButtonLeft = 0;
	protected ImageView selectedButtonBackground;		
	protected ListView listView;
	protected int targetButtonLeft;
	/**
	 * Null until the first id is added or a list is handed in through setMarkToDeleteList. It may
	 * hold the same id more than once.
	 */
	protected ArrayList<Long> markedToDelete;
	
	/**
	 * Written from the phone-state callback. isCurrentlyOnCall queries the telephony service
	 * instead of reading this field.
	 */
	public boolean mInCall = false;
	private TelephonyManager telephonyManager = null;
	
	
	/**
	 * Callstate Listener
	 */
	protected final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Only the idle and off-hook states change mInCall. A ringing state falls to the
                // default case and leaves it as it was.
                case TelephonyManager.CALL_STATE_IDLE:
                	Log.d(TAG, "phoneStateListener.onCallStateChanged() CALL_STATE_IDLE");
                	mInCall = false;
                    break;
                 
                case TelephonyManager.CALL_STATE_OFFHOOK:
                	Log.d(TAG, "phoneStateListener.onCallStateChanged() " + (state == TelephonyManager.CALL_STATE_RINGING? "TelephonyManager.CALL_STATE_RINGING" : (state == TelephonyManager.CALL_STATE_OFFHOOK? "TelephonyManager.CALL_STATE_OFFHOOK" : state)));
                	mInCall = true;
                	// Calls should abandon audio focus
            		AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            		// This activity is passed as the audio-focus listener, so it gives up the
            		// focus it requested.
            		audiomanager.abandonAudioFocus(AbstractFilterBarScreen.this);
            		// and restore audio modes
            		EncoreApplication.getInstance().restoreDeviceAudioMode();
                	break;
                	
                default:
                	break;
            }
            
            super.onCallStateChanged(state, incomingNumber);
        }
    };
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        // Registration happens in onCreate and is undone in onDestroy, so the listener is live for
        // the whole activity lifetime.
        startCallStateListener();
    } 	
	
	@Override
	protected void onDestroy() {
		
		// Unregisters before super.onDestroy so no call-state callback reaches an activity being
		// torn down.
		stopCallStateListener();
		
		super.onDestroy();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	
	/**
	 * Empty hook called by doClick before currentType changes, so an override can still read the
	 * old type through getCurrentType.
	 */
	public synchronized void onFilterChanged (int newType) {
		
		
	}
	
	/**
	 *  Returns the currently selected filter type
	 */
	protected int getCurrentType() {
		
		return currentType;
		
	}
	
	/**
	 * Sets the current filter type without updating the filter bar
	 */
	protected void giveFocusToType(int nextType){
		// Because the bar is not repainted, the next doClick deselects this type rather than the
		// button that is actually highlighted.
		currentType = nextType;
	}
	
	protected void setupFilterBar() {
		View filterBarBtn     = findViewById(R.id.filterbarAllButton);
		View filterBarAllBtn     = findViewById(R.id.filterbarCallButton);
		View filterBarMsgBtn     = findViewById(R.id.filterbarSavedButton);
		View filterBarAddrsBtn     = findViewById(R.id.filterbarMessagesButton);
		View filterBarVoiceMsgBtn     = findViewById(R.id.filterbarVoiceMessageButton);
		
		filterBarBtn.setOnClickListener(this);	   
		filterBarAllBtn.setOnClickListener(this);
		filterBarMsgBtn.setOnClickListener(this);
		filterBarAddrsBtn.setOnClickListener(this);		
		filterBarVoiceMsgBtn.setOnClickListener(this);		
	}
	
	
	protected void selectType(int nextType) {

		doClick(nextType);
				
	}

	
	/**
	 * Synchronized on the activity, together with onFilterChanged. If nextType equals currentType,
	 * the button is deselected and then selected again, so it ends up highlighted.
	 */
	private synchronized void doClick(int nextType) {	
		
		onFilterChanged (nextType);
		setFilterbarItem(currentType, false);
		setFilterbarItem(nextType, true);
		currentType = nextType;
	}

	/**
	 * Both states use the same typeface and differ only in text color and in the spoken content
	 * description.
	 */
	protected void setFilterbarItem(int type, boolean bSelected) {
		
		TextView filterbarButtonText = getFilterTextView(type);
		if (bSelected) {
			filterbarButtonText.setTextColor(getResources().getColor(R.color.filterbar_selected_color));
			filterbarButtonText.setTypeface(FontUtils.getCVTypeface(2, this));
		}else{
			filterbarButtonText.setTextColor(getResources().getColor(R.color.default_text_color));
			filterbarButtonText.setTypeface(FontUtils.getCVTypeface(2, this));
		}

		filterbarButtonText.setContentDescription(getFilterbarItemContentDescription(type, bSelected));
	}

	
	private String getFilterbarItemContentDescription(int type, boolean selected) {
		// pick the right prefix
		int prefix_text_res = R.string.filter_all_content_description;
		// Uses the same type-to-button mapping as getFilterTextView. Unknown types fall back to
		// the "all" wording.
		switch (type) {
		case 1:
			prefix_text_res = R.string.filter_all_content_description;
			break;
		case 3:
			prefix_text_res = R.string.filter_texts_content_description;
			break;
		case 2:
			prefix_text_res = R.string.filter_voicemail_content_description;
			break;
		case 5:
			prefix_text_res = R.string.filter_favorites_content_description;
			break;			
		case 4:
			prefix_text_res = R.string.filter_calls_content_description;
			break;	
		default:
			prefix_text_res = R.string.filter_all_content_description;
		}

		// Builds prefix plus state suffix. For example, type 2 selected gives the voicemail text
		// followed by the selected text.
		StringBuilder content_description = new StringBuilder();
		content_description.append(getString(prefix_text_res));
		if (selected) {
			content_description.append(getString(R.string.filter_selected_content_description));
		} else {
			content_description.append(getString(R.string.filter_unselected_content_description));
		}

		return content_description.toString();
	}

	
	/**
	 * Mapping: 1 all, 2 voice messages, 3 messages, 4 calls, 5 saved. Any other value returns the
	 * "all" button.
	 */
	private TextView getFilterTextView(int type){
		TextView filterTV = null;
		switch (type) {
		case 1:
			filterTV = (TextView)findViewById(R.id.filterbarAllButton);
			break;
		case 3:
			filterTV = (TextView)findViewById(R.id.filterbarMessagesButton);
			break;
		case 2:
			filterTV = (TextView)findViewById(R.id.filterbarVoiceMessageButton);
			break;
		case 5:
			filterTV = (TextView)findViewById(R.id.filterbarSavedButton);
			break;			
		case 4:
			filterTV = (TextView)findViewById(R.id.filterbarCallButton);
			break;
		default:
			filterTV = (TextView)findViewById(R.id.filterbarAllButton);
		}
		
		return filterTV;
	}
	
	/**
	 * OnClick for guide bar
	 * @param v
	 */
	@Override
	public void onClick(View v) {

		
		// Each button id maps to the same type number that getFilterTextView uses for it. Views
		// not in the bar are ignored.
		switch (v.getId()) {
		
		case R.id.filterbarAllButton:
			doClick(1);

			break;
		case R.id.filterbarMessagesButton:
			doClick(3);

			break;
		case R.id.filterbarVoiceMessageButton:
			doClick(2);

			break;
		case R.id.filterbarCallButton:
			doClick(4);

			break;
		case R.id.filterbarSavedButton:
			doClick(5);
			break;
	
		default:
			break;
		}
	}

	/**
	 * Add conversation or msgs to delete
	 * In conversations list, it should be conversations id
	 * In conversation, mark msg ids to delete
	 * @param Id
	 */
	public void addConversationOrMsgsToDelete(long Id){
		// Duplicates are not checked, so adding an id twice stores it twice.
		if (markedToDelete == null) {
			markedToDelete = new ArrayList<Long>();
		}
		markedToDelete.add(Id);
	}

	
	/**
	 * 
	 * @param id to remove from list
	 */
	public void removeConversationOrMsgsIdToDelete(long id){
		if (markedToDelete != null) {
			// The long is boxed, so this removes by value rather than by index. Only the first
			// matching entry goes, which leaves any duplicate behind.
			markedToDelete.remove(id);
		}
	}

	/**
	 * Set button mode based in isEnabled boolean value. 
	 * If isEnabled is false and againstBackground is true, put button as red "Delete"
	 * If isEnabled is false and againstBackground is false, just disable
	 * If isEnable is true, enable button and changes the color as Silver
	 * @param btn to be enabled/disabled
	 * @param isEnabled if it will be enabled (on/off)
	 * @param againstBackground if mode will be enabled on a red background (true/false)
	 */
	protected void setButtonMode(Button btn, boolean isEnabled, boolean againstBackground){
		
		if (btn == null)
			return;

		// Disabled against a background still leaves the button enabled, drawn with the delete
		// drawable and white text. Disabled otherwise turns it gray and off. Enabled uses the
		// silver enabled style.
		if (isEnabled != true) { // disabled
			if (againstBackground){ // against background
				btn.setBackgroundResource(R.drawable.delete_button);
				btn.setTextColor(Color.WHITE);
				btn.setEnabled(true);
			}
			else{
				btn.setBackgroundResource(R.drawable.silver_button_disabled);
				btn.setTextColor(getResources().getColor (R.color.silver_button_inactive_text_color));
				btn.setEnabled(false);
			}
		}
		else{
			btn.setBackgroundResource(R.drawable.silver_button_enabled);
			btn.setTextColor(getResources().getColor (R.color.silver_button_text_color));
			btn.setEnabled(true);
		}
			
	}

	

	/**
	 * Clear to be deleted array
	 */
	protected void clearConversationOrMsgsIdToDelete(){
		if (markedToDelete != null) {
			markedToDelete.clear();
		}
	}
	
	/**
	 * Test whether the conversationId is to be deleted
	 * @param convId
	 * @return
	 */
	public boolean isMarkedToDelete (long convId){
		// The long is boxed for the lookup, so the match is by value.
		return (markedToDelete == null)? false: markedToDelete.contains(convId);
	 }

	
	/**
	 * 
	 * @return true has something to be deleted
	 */
	public boolean hasMarkedToDelete(){
	     return markedToDelete != null && ! markedToDelete.isEmpty();
	}
	
	
	/**
	 * 
	 * @return number of conversation/messages marked to delete
	 */
	public int getMarkedToDeleteCount(){
		// Returns 0 both when the list was never created and when it is empty.
		return markedToDelete != null && ! markedToDelete.isEmpty()? markedToDelete.size() : 0;
	}

	
	/**
	 * 
	 * @param list
	 */
	protected void setMarkToDeleteList(ArrayList<Long> list){
		// A null list is ignored. Otherwise the previous list is emptied and the given reference
		// is stored as is, so the caller and this screen share it.
		if (list != null){
			if (markedToDelete != null) {
				markedToDelete.clear();
			}
			markedToDelete = list;			
		}
	}

	/**
	 * Abstract class overrides to Editing button actions
	 */
	@Override
	public void onMaxLengthExceeded() {

	}

	@Override
	public boolean onBackKeyPressed() {
		return false;
	}

	/**
	 * start listening to Phone State
	 */
	private void startCallStateListener(){
		
		Log.d(TAG, "startCallStateListener()");
		
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only call-state events are requested, so the listener receives nothing else.
		int events =
				  PhoneStateListener.LISTEN_CALL_STATE;
		telephonyManager.listen(phoneStateListener, events);
		
		Log.d(TAG, "startCallStateListener() ended");
	}
	
	/**
	 * stop listening to Phone State
	 */
	private void stopCallStateListener(){
		
		Log.d(TAG, "stopCallStateListener()");
		Log.d(TAG, "startCallStateListener => stop listening to PhoneState");
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		Log.d(TAG, "stopCallStateListener() ended");
	}
	
	public boolean isCurrentlyOnCall (){		
	
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only the off-hook state counts as on a call. A ringing phone returns false.
		return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
	}
		
}
