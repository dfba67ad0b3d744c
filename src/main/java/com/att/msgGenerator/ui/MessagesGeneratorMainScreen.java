/*
 * An activity that collects generator settings (days back, message count, profile, label, deposit
 * flag) and pushes them into one MessageGenerator on every button click. It then starts generation
 * into the Encore database or the native store, or uploads device data. The typed message count
 * and the selected profile's ratio give the thread count shown on screen. notifyProgress and
 * setButtonsStateEnable post their work to the UI thread, so they can be called from a background
 * thread.
 */
package com.att.msgGenerator.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.msgGenerator.constants.MessageGeneratorConstants;
import com.att.msgGenerator.core.GeneratorDefaultProfiles;
import com.att.msgGenerator.core.MessageGenerator;
import com.att.uinbox.syncmanager.EventsHelper;

public class MessagesGeneratorMainScreen extends Activity implements
		View.OnClickListener, MessageGeneratorConstants ,AdapterView.OnItemSelectedListener{

	private TextView daysBackTextView;
	private TextView totalMessagesText;
	private TextView totalThreadsText;
	private EditText generationLabelText;
	private int requestedMessages;
	private CheckBox markAsDeposite;

	private Button generateNativeMailboxButton;
	private Button generateMailboxButton;
	/**
	 * Built with this activity at field initialization and reused across clicks; each click
	 * overwrites all of its settings.
	 */
	private MessageGenerator generator = new MessageGenerator(this);
	/**
	 * Stays the default until the spinner reports a selection; its ratios set the thread count and
	 * are passed to the generator.
	 */
	private GeneratorDefaultProfiles selectedProfile = GeneratorDefaultProfiles.power_user;
	
	private TextView progressText;
	private TextView elapsedText;
	private TextView remainingText;
	private Button syncButton;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generate_mailbox_screen);

		generateMailboxButton = (Button) findViewById(R.id.generateButton);
		generateMailboxButton.setOnClickListener(this);
		
		daysBackTextView = (TextView) findViewById(R.id.daysBackEditText);
		daysBackTextView.setText("5");

		totalThreadsText = (TextView) findViewById(R.id.totalThreads);

		totalMessagesText = (EditText) findViewById(R.id.totalMessages);
		// The default is assigned directly because the watcher added below is not attached yet, so
		// the setText on the next line does not update requestedMessages.
		requestedMessages = 7500;
		totalMessagesText.setText("" + requestedMessages);
		
		generateNativeMailboxButton = (Button) findViewById(R.id.generateNativeButton);
		Spinner spinner = (Spinner) findViewById(R.id.spinner);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, getEnumAsStrings());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		generateNativeMailboxButton.setOnClickListener(this);
		syncButton = (Button) findViewById(R.id.syncButton);
		if(syncButton != null){
			syncButton.setOnClickListener(this);
		}
		totalMessagesText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				MessagesGeneratorMainScreen.this
						.onTotalMessagesTextChanged(editable.toString());
			}
		});

		generationLabelText = (EditText) findViewById(R.id.generationLabel);
		generationLabelText.setText("MailBox Generation");

		markAsDeposite = (CheckBox) findViewById(R.id.markDeposite);

		// Needs totalThreadsText and selectedProfile already set; it shows the thread count for
		// 7500 messages under power_user.
		recalculateThreads();
		progressText = (TextView) findViewById(R.id.messagesGeneratorProgress);
		elapsedText = (TextView) findViewById(R.id.messagesGeneratorElapsed);
		remainingText = (TextView) findViewById(R.id.messagesGeneratorRemaining);
		// Attached last; if the spinner reports its first selection, onItemSelected replaces the
		// 7500 default with that profile's message count.
		spinner.setOnItemSelectedListener(this); 
	}
    /**
     * Builds the spinner labels from the enum constant names in declaration order. onItemSelected
     * maps a label back with valueOf, so the labels must stay exactly name().
     */
    private String[] getEnumAsStrings() {
    	GeneratorDefaultProfiles[] generatorProfilesEnum = GeneratorDefaultProfiles.values();
    	String[] generatorProfilesString = new String[generatorProfilesEnum.length];
        int i= 0;
        for (GeneratorDefaultProfiles user : generatorProfilesEnum) {
        	generatorProfilesString[i++] = user.name();
        }
        
        return generatorProfilesString;
    }

	/**
	 * On total messages text change
	 * 
	 * @param totalMessages
	 */
	protected void onTotalMessagesTextChanged(String totalMessages) {
		// Empty text, non-numeric text such as "abc", or a value beyond int range such as
		// "3000000000" all give 0, so the thread count shows 0 instead of throwing.
		if(totalMessages.length() == 0){
			requestedMessages = 0;
		} else {
			try {
				requestedMessages = Integer.parseInt(totalMessages);
			} catch (NumberFormatException e) {
				requestedMessages = 0;
			}
		}
		recalculateThreads();
	}

	public void recalculateThreads() {
		
		// Multiplies by the ratio and truncates toward zero; for example, 7500 messages at a ratio
		// of 0.1 gives 750 threads.
		int totalThreads = (int) (requestedMessages * selectedProfile.getRatios().getMessagesToThreads());
		totalThreadsText.setText("" + totalThreads);
	}

	/**
	 * Uploads the device data to Metaswitch.
	 */
	protected void syncToMS() {
		EventsHelper.uploadDeviceDataToMetaswitch();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onClick(View view) {
		// Uses the count cached by the watcher rather than reparsing the field; days back stays 0
		// when its text is not an integer.
		int totalMessages = requestedMessages;
		int daysBack = 0;
		try {
			daysBack = Integer.parseInt(daysBackTextView.getText().toString()); 
		} catch (Exception e) {
		}

		// Every setting is pushed before the switch, even for the sync button, whose branch does
		// not use them.
		generator.setDaysBack(daysBack);
		generator.setTotalMessagesRequested(totalMessages);
		generator.setMarkDepositToMS(markAsDeposite.isChecked());
		generator.setDB_FileName(generationLabelText.getText().toString());
		generator.setRatios(selectedProfile.getRatios());
		switch (view.getId()) {
		case R.id.generateButton:	//generate encore mailbox
			// Generation errors are logged and swallowed so that a failed run does not crash the
			// click handler.
			try {
				generator.generateIntoEncoreDB();
			} catch (Exception e) {
				Log.e(e);
				
			}
			break;
		case R.id.generateNativeButton:		//generate native mailbox
			try {
				generator.generateIntoNative();
			} catch (Exception e) {
				Log.e(e);

			}
			break;
		case R.id.syncButton:
			syncToMS();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		// On selecting a spinner item
		String selectedProfileStr = (String) parent.getItemAtPosition(pos);
		// valueOf succeeds only because the adapter labels come from getEnumAsStrings.
		selectedProfile = GeneratorDefaultProfiles.valueOf(selectedProfileStr);
		// The profile is assigned first, so the text watcher reparses this count and recalculates
		// threads with the new ratio.
		totalMessagesText.setText("" + selectedProfile.getNumOfMessages());
		recalculateThreads();
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Posts to the UI thread. A null progressString leaves the previous progress text in place,
	 * while the elapsed and remaining fields are always overwritten.
	 */
	public void notifyProgress(String progressString,String elapsed,String remainingTimeForEntireProcess) {
		this.runOnUiThread(new Runnable(){
			public void run() {
				if(progressString != null)
				{
					progressText.setText(progressString);
				}
				 elapsedText.setText(elapsed);
				 remainingText.setText(remainingTimeForEntireProcess);
				}
			});
		
	}
	
	/**
	 * Sends the task to the background instead of ending the activity; with false, the call only
	 * takes effect when this activity is the root of its task.
	 */
	public void finish()
	{
		moveTaskToBack(false);
	}

	/**
	 * Enables or disables all three action buttons together, posting to the UI thread so worker
	 * threads can call it.
	 */
	public void setButtonsStateEnable(final boolean enable) {
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				generateMailboxButton.setEnabled(enable);
				generateNativeMailboxButton.setEnabled(enable);
				syncButton.setEnabled(enable);
			}
		});
		
	}
}
