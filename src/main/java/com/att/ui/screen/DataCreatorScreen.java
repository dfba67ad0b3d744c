package com.att.ui.screen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.syncmanager.EventsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

/**
 * Screen that fills the message DB with random SMS, MMS and call log entries for a chosen number
 * of contacts, or asks EventsHelper to upload device data. The work runs on DataCreatorThread
 * behind a modal progress dialog.
 */
public class DataCreatorScreen extends EncoreActivity {

    
    private final static String TAG = "DataCreatorScreen";

	/** number of threads editbox */
    private EditText mNumberOfThreadsEditText = null;

    /** contains the text typed by the user **/
    private String mNumberOfThreads = null;

    /** number of threads to create **/
    private int mThreadsNum = 1;
    
    /** contains the contact's phone number **/
    private String mContactPhoneNumber = null;

    /** contains the number of SMS messages to add **/
    private EditText mNumberOfSMSEditText = null;

    /** contains the number of MMS messages to add **/
    private EditText mNumberOfMMSEditText = null;

    /** contains the number of CallLog messages to add **/
    private EditText mNumberOfCallLogsEditText = null;

    /** contains the text typed by the user **/
    private String mNumberOfSMS = null;

    /** contains the text typed by the user **/
    private String mNumberOfMMS = null;

    /** contains the text typed by the user **/
    private String mNumberOfCallLogs = null;

    /**
     * Handle add messages button
     */
    private Button mAddMessagesButton = null;

    /**
     * Handle sync with server button
     */
    private Button mSyncWithServerButton = null;
    
    /**
     * The absolute path to the MMS attachment file that should exist in the 
     * sdcard. If the file doesn't exist, no MMS messages will be added.
     */
    private final String mMMSAttachementFilePath = "/mnt/sdcard/mmsAtt.png";
    
    /**
     * Defines whether MMS should be added or not.
     */
    private boolean bAddMMS = true;

    /**
     * Error code returned when threads number is greater than phone numbers
     */
    private static final int ERR_NOT_ENOUGH_CONTACT = -2;

    /**
     * Error code returned when edittext fields are empty.
     */
    private static final int ERR_FILED_EMPTY = -1;

    /**
     * Handler to communicate with UI thread
     */
    private Handler mUiHandler;

    /**
     * Stop create animation
     */
    private static final int MSG_STOP_ANIM_CREATE = 0;

    /**
     * Stop sync animation
     */
    private static final int MSG_STOP_ANIM_SYNC = 1;

    /**
     * List of contacts
     */
    private String[] mContacts = null;

    /**
     * Db creator save action
     * Two main actions: create Db or sync with server
     */
    private int bDbCreatorAction = DB_CREATOR_CREATE;

    /**
     * Db creation action
     */
    private static final int DB_CREATOR_CREATE = 0;

    /**
     * Sync with server action
     */
    private static final int DB_CREATOR_SYNC = 1;
    /**
     * Number of total messages to add
     */
    int numberOfMessages;

    public DataCreatorScreen()
    {
        super();
    }

    /**
     * Activity's lifecycle
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_creator_screen);

        mNumberOfThreadsEditText = (EditText) findViewById(R.id.numberOfThreads);
        mNumberOfSMSEditText = (EditText) findViewById(R.id.numberOfSMS);
        mNumberOfMMSEditText = (EditText) findViewById(R.id.numberOfMMS);
        mNumberOfCallLogsEditText = (EditText) findViewById(R.id.numberOfCallLogs);
        // The handler is created on the UI thread, so handleMessage and its removeDialog calls run
        // there.
        mUiHandler = new UIHandler();

        // add messages Button listener
        mAddMessagesButton = (Button) findViewById(R.id.addMessagesButton);
        mAddMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(arg0.getWindowToken(), 0);

                    fetchDataFromComponents();
                    int ret = validateData();
                    if (ret < 0)
                    {
                        Toast confirmationMessage = null;
                        switch(ret)
                        {
                            case ERR_FILED_EMPTY:
                                confirmationMessage = Toast.makeText(DataCreatorScreen.this,
                                        "All fields must be filled", Toast.LENGTH_LONG);
                                break;
                            case ERR_NOT_ENOUGH_CONTACT:
                                confirmationMessage = Toast.makeText(DataCreatorScreen.this,
                                        "Not enough contacts in phonebook to create all threads", Toast.LENGTH_LONG);
                                // if this exception happened, Let user fix it.
                                mNumberOfThreadsEditText.requestFocus();
                                break;
                        }
                        if (confirmationMessage != null)
                            confirmationMessage.show();
                    }
                    else
                    {
                        // This is set before start() so the worker reads the create action. Id 27
                        // must match onCreateDialog and the removeDialog call in UIHandler.
                        bDbCreatorAction = DB_CREATOR_CREATE;
                        // progress dialog for data creation
                        showDialog(27);
                        new DataCreatorThread().start();
                    }
                }
                catch (Exception ex) {
                    Log.e(TAG, "Catched Exception", ex);
                }
            }
        });

        // sync with server button listener
        mSyncWithServerButton = (Button) findViewById(R.id.syncWithServerButton);
        mSyncWithServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // hide the virtual keyboard
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(arg0.getWindowToken(), 0);

                    // This is set before start() so the worker reads the sync action. Id 28 must
                    // match onCreateDialog and UIHandler.
                    bDbCreatorAction = DB_CREATOR_SYNC;
                    // progress dialog for sync with server
                    showDialog(28);
                    new DataCreatorThread().start();
                }
                catch (Exception ex) {
                    Log.e(TAG, "Catched Exception", ex);
                }
            }
        });
    }

    /**
     * Fetch data from the EditBox fields
     */
    private void fetchDataFromComponents()
    {
        mNumberOfThreads = mNumberOfThreadsEditText.getText().toString();
        mNumberOfSMS = mNumberOfSMSEditText.getText().toString();
        mNumberOfMMS = mNumberOfMMSEditText.getText().toString();
        mNumberOfCallLogs = mNumberOfCallLogsEditText.getText().toString();
    }
    
    /**
     * Return the number of phone numbers in the phone book
     *
     * @return
     */
    private int getPhoneNumbers()
    {
        mContacts = ContactUtils.getDefaultPhoneNumArr(this);
        // A null result from ContactUtils counts as zero contacts, which fails validation for any
        // thread count.
        return mContacts == null ? 0 : mContacts.length;
    }

    /**
     * Validate the input data
     *
     * @return
     */
    private int validateData()
    {
        int ret = 0;

        // check if fields aren't empty
        if (mNumberOfThreads.equals("") || mNumberOfSMS.equals("")
                || mNumberOfMMS.equals("")
                || mNumberOfCallLogs.equals(""))
        {
            ret = ERR_FILED_EMPTY;
        }
        else
        {
            // parseInt throws NumberFormatException on text that is not a whole number. The click
            // handler catches it and only logs it, so no toast appears.
            mThreadsNum = Integer.parseInt(mNumberOfThreads);
            // Zero or negative thread counts become 1, so at least one contact is always required.
            if (mThreadsNum < 1)
            {
                // assume at least one thread
                mThreadsNum = 1;
            }
            // Besides counting, this fills mContacts, which the worker indexes. It must run before
            // the worker starts.
            int numContacts = getPhoneNumbers();
            if (numContacts < mThreadsNum)
            {
                ret = ERR_NOT_ENOUGH_CONTACT;
            }
        }

        return ret;
    }

    /*
     * Each iteration picks a random type (101 = SMS, 102 = MMS, 104 = CallLog);
     * SMS is picked twice as often as MMS. If nothing is left of the picked type,
     * it falls back to MMS, then to CallLog and finally to SMS.
     */
    private void addApplicationMessagesToContact() throws Exception{
    	int numberOfSMS =  0;
    	int numberOfMMS = 0;
    	int numberOfCallLogs = 0;
    	
    	numberOfSMS = Integer.parseInt(mNumberOfSMS);
    	numberOfMMS = Integer.parseInt(mNumberOfMMS);
    	numberOfCallLogs = Integer.parseInt(mNumberOfCallLogs);

    	//numberOfMessages define how many messages to add to the database
    	//it is the sum of numerical values of smsMessages + mmsMessages + callLogs
    	numberOfMessages = numberOfSMS + numberOfMMS + numberOfCallLogs;
    	// This is reset for each contact, so a missing attachment is detected again, with its
    	// toast, for every contact. Within one contact, later MMS picks fall through to CallLog
    	// without checking the file again.
    	bAddMMS = true;
    	
    	// The loop runs numberOfMessages times, and each pass adds at most one message and
    	// decrements the matching count. For example, 5 SMS, 2 MMS and 3 call logs give 10 passes.
    	for (int counter = 0; counter < numberOfMessages; counter++){
    		int sendType = 0;
        	Random randomObj = new Random(); 
        	// This yields 101, 102 or 103. 103 has no type of its own and is remapped below.
        	sendType = randomObj.nextInt(3) + 101;
    		
        	if(sendType == 103){
        		sendType = IUMessage.MESSAGE_TYPE_SMS;
        	}
        	
        	if(sendType == IUMessage.MESSAGE_TYPE_SMS){
        		if(numberOfSMS != 0){
        			addApplicationMessageToContact(sendType, counter);
            		numberOfSMS--;
            		//A message has been added,let's go to the new iteration.
            		continue;
        		}else{
        			//Let's add mms messages.
        			sendType = IUMessage.MESSAGE_TYPE_MMS;
        		}
        	}
        	
        	if(sendType == IUMessage.MESSAGE_TYPE_MMS){
        		if(numberOfMMS != 0 && bAddMMS){
        			//MMS attachment exists, MMS will be added.
        			addApplicationMessageToContact(sendType, counter);
            		numberOfMMS--;
            		//A message has been added,let's go to the new iteration.
            		continue;
        		}else{
        			//Let's add CallLog messages.
        			sendType = IUMessage.MESSAGE_TYPE_CALL_LOG;
        		}
        	}
        	if((sendType == IUMessage.MESSAGE_TYPE_CALL_LOG) && (numberOfCallLogs != 0)){
        		addApplicationMessageToContact(sendType, counter);
        		numberOfCallLogs--;
        	}else if(numberOfSMS != 0){
        		addApplicationMessageToContact(IUMessage.MESSAGE_TYPE_SMS, counter);
        		numberOfSMS--;
        	}
        	
    	}
    }
    
     /**
     * Add one application message to the current contact
     */
    @SuppressWarnings("resource")
	public void addApplicationMessageToContact(int messageSendType, int counter)
    {
        MBox mboxDb = MBox.getInstance();
        FileInputStream attInStream = null;
        File mmsAttachment = null;

        /* Test if the attachment file exists.
         * If it doesn't exist, then no MMS messages will be added.
         */
        if(messageSendType == IUMessage.MESSAGE_TYPE_MMS){
        	mmsAttachment = new File(mMMSAttachementFilePath);
        	// When the file is missing, bAddMMS is cleared so the caller stops adding MMS for the
        	// rest of this contact.
        	if(!mmsAttachment.exists()){
            	runOnUiThread(new MessageDisplayer("MMS attachment file doesn't exist. MMS messages will not be added!"));
            	bAddMMS = false;
        		return;
        	}
        }
    	
        // Create the message in the Phone DB
        long messageId = 0;
        try
        {
        	Random r = new Random();

            IUMessage messageStructure = IUMessage.newDraft("", false, messageSendType);

            messageStructure.setMessageStatus(IUMessage.Status.READ);
            // Call logs get no favourite flag.
            if (messageSendType != IUMessage.MESSAGE_TYPE_CALL_LOG) {
                messageStructure.setFavourite( r.nextBoolean() );
            }
            boolean bSentOut = r.nextBoolean();
            
            if (messageSendType != IUMessage.MESSAGE_TYPE_CALL_LOG) {
                messageStructure.setSubType(bSentOut ? IUMessage.MESSAGE_SUBTYPE_SEND : IUMessage.MESSAGE_SUBTYPE_RECEIVED);
            } else {
                boolean bAnswered = r.nextBoolean();
                // Mark as 205/206 when sent out, 204/201 otherwise
                messageStructure.setSubType(
                        bSentOut ? 
                                ( bAnswered ? IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED : IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED )
                                : ( bAnswered ? IUMessage.MESSAGE_SUBTYPE_CALL_MISSED : IUMessage.MESSAGE_SUBTYPE_RECEIVED ) );
            }
            
            String send = PlatformUtils.getMyPhoneNumber();
            
            /* if we couldn't retrieve the own number, use a placeholder number */
            if (TextUtils.isEmpty(send)){
            	send = "123456789";
            }
            
            // Set the 'sender' field to be either 'my number' or the contact's
            // number depending on whether the message is an incoming or outgoing one.
            messageStructure.setSender(bSentOut ? send : mContactPhoneNumber);
                       
            // Set the 'recipient' field the other way round.
            if (bSentOut){
            	// Outgoing: the sender is the own number and the recipient is the contact.
            	// Incoming: the reverse, with the own number left in send.
            	send = mContactPhoneNumber;
            }
            
            messageStructure.setRecipients(send);
            
            if (messageSendType == IUMessage.MESSAGE_TYPE_SMS) {
                messageStructure.setText( new StringBuffer("test").append(r.nextLong()).toString() );
            }
            else {
                messageStructure.setText( "" );
            }
            
            // The cast relies on newDraft returning a UCallLogMessage for type 104. A
            // ClassCastException would be caught below and reported as a failed message. The
            // duration is in 0..Integer.MAX_VALUE-1.
            if(messageSendType == IUMessage.MESSAGE_TYPE_CALL_LOG){
            	((UCallLogMessage)messageStructure).setCallDuration( Math.abs(r.nextInt(Integer.MAX_VALUE )) );
            }
            
            // random time within the last 2592 * 1000000 ms (30 days)
            int nextRandomNo = Math.abs(r.nextInt( 2592 ));
            // For example, 1000 gives 1,000,000,000 ms, about 11.6 days back. The largest value,
            // 2591, gives about 29.99 days.
            long delta = Math.abs( nextRandomNo * 1000000L );     
            long cur = System.currentTimeMillis();
            // This falls back to the current time if the clock is below delta, so the timestamp is
            // never negative.
            delta = cur > delta ? cur - delta : cur;
            messageStructure.setModified( delta );
            messageStructure.setMessageSendType(messageSendType);
            // Both types take the same value.
            messageStructure.setMessageDepositType(messageSendType);
            messageStructure.setSyncFlags(4);
            messageStructure.setErrorType(-1);          
            
            // The row is written only after every field is set. On any failure above, the method
            // returns before an attachment could be tied to a messageId of 0.
            messageId = mboxDb.createMessage( messageStructure, true ).getId();
            
            } catch( final Throwable t )
            {
                // Post out of thread
                runOnUiThread(new MessageDisplayer("Message couldn't be added to the contact."));
                return;
            }

        // The message row already exists here. If attaching fails, it stays without an attachment.
        try
        {
            /* Add MMS attachment */
            if(messageSendType == IUMessage.MESSAGE_TYPE_MMS){
                attInStream = new FileInputStream(mmsAttachment);
                long id = messageId;
                String fileName = mmsAttachment.getName();
                // For "mmsAtt.png" this gives "png". A name without a dot gives -1, and the whole
                // name is then passed as the suffix.
                int extensionIndex = fileName.lastIndexOf(".");
                String mime = MetaSwitchSettings.convertSuffixToMimeType(fileName.substring(extensionIndex + 1));  
                mboxDb.createAttachment(attInStream, id, -1L, 
                		mime, 901, fileName);
            }

            /* Everything went successfully */
            Log.i("addApplicationMessageToContact()", "Message number " + counter + " has been added successfully.");
        }
        catch (final Throwable t)
        {
            runOnUiThread(new MessageDisplayer("Message couldn't be added to the contact."));
        }
        finally
        {
            /* close the input stream */
            try
            {
                /* Don't forget to close the InputSteam to avoid resource leakage */
                 if( attInStream != null )
                 {
                     attInStream.close();
                 }
            }
            catch (final Throwable t)
            {
                Log.e(TAG, "Catched Throwable", t);
            }
        }
    }

    /**
     * Toasts must be shown on the UI thread, so the worker posts this through runOnUiThread.
     */
    private class MessageDisplayer implements Runnable
    {

        private String mMessage = null;

        private MessageDisplayer(String message)
        {
            mMessage = message;
        }

        @Override
        public void run()
        {
            Toast confirmationMessage = null;
            confirmationMessage = Toast.makeText(DataCreatorScreen.this,
                    mMessage, Toast.LENGTH_SHORT);
            confirmationMessage.show();
        }
    }

    /**
     * Clean screen components
     */
    private class ComponentsCleaner implements Runnable
    {
        /**
         * Clear all screen components
         */
        private void clearScreenComponents()
        {
            mNumberOfThreadsEditText.setText("1");
            mNumberOfSMSEditText.setText("");
            mNumberOfMMSEditText.setText("");
            mNumberOfCallLogsEditText.setText("");
            mNumberOfThreadsEditText.requestFocus();
        }

        @Override
        public void run()
        {
            clearScreenComponents();
        }
    }

    /**
     * Enable/Disable all components in screen
     */
    private class ComponentsEnabler implements Runnable
    {
        /**
         * Control enabling the components
         */
        private boolean bToEnable = true;

        private ComponentsEnabler(boolean bEnable)
        {
            bToEnable = bEnable;
        }

        /**
         * Enable or disable all components in the screen
         */
        private void setComponentsEnable(boolean bEnable)
        {
            mNumberOfThreadsEditText.setEnabled(bEnable);
            mNumberOfSMSEditText.setEnabled(bEnable);
            mNumberOfMMSEditText.setEnabled(bEnable);
            mNumberOfCallLogsEditText.setEnabled(bEnable);
            mAddMessagesButton.setEnabled(bEnable);
            mSyncWithServerButton.setEnabled(bEnable);
        }

        @Override
        public void run()
        {
            setComponentsEnable(bToEnable);
        }
    }

    /**
     * Handler of UI
     *
     */
    public class UIHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch( msg.what ) {
	            
	            case MSG_STOP_ANIM_CREATE:
	                removeDialog(27);
	                break;
	                
	            case MSG_STOP_ANIM_SYNC:
                    removeDialog(28);
                    break;
	        
	            default:
	                Log.i("UIHandler:","unknown message in UIHandler, code: " + msg.what);
	                break;
            }
        }
    }

    /**
     * Worker thread for adding DB records
     *
     */
    private class DataCreatorThread extends Thread
    {
        public DataCreatorThread()
        {
            super("DataCreatorThread");
        }

        @Override
        public void run()
        {
            // Disabling both buttons keeps a second worker from starting while this one runs,
            // since both share the same fields.
            runOnUiThread(new ComponentsEnabler(false));
            
            // bDbCreatorAction is written just before start(), so this thread sees the action of
            // the button that launched it.
            switch (bDbCreatorAction) {
                case DB_CREATOR_CREATE:
                    try {
                        int i = 0;
                        //loop on threads
                        for (; i < mThreadsNum; i++) {
                            // validateData left mContacts with at least mThreadsNum entries, so
                            // this index stays in range. Both fields are set on the UI thread
                            // before start(), which makes them visible to this thread.
                            mContactPhoneNumber = mContacts[i];
                            // Failures inside a single message are caught there. An exception that
                            // escapes, such as a non-numeric count, ends the loop over all
                            // contacts.
                            addApplicationMessagesToContact();
                            runOnUiThread(
                                    new MessageDisplayer("Thread number " + (i+1) + ": "
                                            + mThreadsNum + " Messages for "
                                            + mContactPhoneNumber
                                            + " have been added successfully!"));
                        }
                        mUiHandler.sendEmptyMessage(MSG_STOP_ANIM_CREATE);
                    }
                    catch(Exception exc) {
                        runOnUiThread(new MessageDisplayer("Messages failed to be added"));
                        mUiHandler.sendEmptyMessage(MSG_STOP_ANIM_CREATE);
                    }
                    break;
                case DB_CREATOR_SYNC:
                    try {

                        EventsHelper.uploadDeviceDataToMetaswitch();
                        runOnUiThread(new MessageDisplayer("synchronizing DB with server..."));
                        mUiHandler.sendEmptyMessage(MSG_STOP_ANIM_SYNC);
                    }
                    catch(Exception exc) {
                        runOnUiThread(new MessageDisplayer("Failed to sync with server"));
                        mUiHandler.sendEmptyMessage(MSG_STOP_ANIM_SYNC);
                    }
                    break;
            }
            // This runs after either action, including after a failure, so the screen is always
            // re-enabled and reset.
            runOnUiThread(new ComponentsEnabler(true));
            // Clearing leaves the thread count at 1 and the other fields empty, so counts must be
            // re-entered before the next create.
            runOnUiThread(new ComponentsCleaner());
        }
    }
    
    /**
     * Create the modal progress dialog for data creator or sync with server
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        int resId = 0;
        switch (id) {

            case 27:            
            resId =  R.string.dbCreatorCreating;
            break;

            case 28:            
                resId =  R.string.dbCreatorSyncingWithServer;
            break;

            default:
            // Ids other than 27 and 28 are left to the base class.
            return super.onCreateDialog(id);
        }
               
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(resId));
        // The dialog is not cancelable, so it stays until UIHandler removes it.
        dialog.setCancelable(false);
        return dialog;
    }
}
