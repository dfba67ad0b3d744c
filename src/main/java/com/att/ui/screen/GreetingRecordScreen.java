package com.att.ui.screen;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.ApplicationSettings;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.encore.views.CustomTextViewExtra;
import com.att.encore.views.DotMeterView;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.media.AudioRecorder;
import com.att.ui.media.InlinePlayerModel;
import com.att.ui.media.PlayerTagData;
import com.att.ui.media.PlayerUIInterface;
import com.att.ui.mnm.utils.AlertDlgUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.protocol.alu.utils.AluConstants;
import com.att.utils.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Custom Record screen for Voice Message.
 *
 */
public class GreetingRecordScreen extends AbstractComposerActivity implements PlayerUIInterface, BusinessLogicListener {
    private static final String TAG = "GreetingRecordScreen";
    public static final String GREETING_FILE_NAME = "Greeting.amr";

    /**
     * Free space in bytes required before recording, checked for both the SD card and phone
     * memory.
     */
    private static final long AUDIO_RECORDING_REQUIRED_SPACE = 150000;

    private static final int VOLUME_GRAB_RATE = 4; // take value every 4 animation cycles
    private static final float VOLUME_MULTIPLIER = 2;
    private static final int UI_UPDATE_INTERVAL = 250;

    private static final int RECORD_STATE_UNKNOWN = -1;
    private static final int RECORD_STATE_NO_RECORD= 0;
    private static final int RECORD_STATE_LOADED = 1;
    private static final int RECORD_STATE_RECORDING= 2;
    private static final int RECORD_STATE_READY_TO_SET = 3;
    private static final int RECORD_STATE_UPLOADING = 4;

    private static final int PLAYER_STATUS_STOPPED= 0;
    private static final int PLAYER_STATUS_PLAYING = 1;
    private static final int PLAYER_STATUS_PAUSED = 2;

    private static final int MSG_START_ANIM = 0;
    private static final int MSG_UPDATE_ANIM = 1;
    private static final int MSG_STOP_ANIM = 2;

    private final static int MSG_UPDATE_UI = 0;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 10;
    /**
     * Amount of volume data to collect. Maximum recording duration divided by
     * UI update rate, taking into account the total granularity (VOLUME_GRAB_RATE).
     */
    private int[] ampData;
    
    private ViewFlipper controlView;
    //Buttons
    private Button rec_button;
    private Button rec_again_button;
    private Button stop_button;
    private Button play_button;
    private Button bSave;
    private Button bCancel;
    private LinearLayout gauge;
    private TextView title;

    //Ui elements in the greetings screen
    private SeekBar recProgressBar;
    private CustomTextViewExtra recTimeLeft;
    private SeekBar seekBar;
    private TextView elapsed_time;

    private Timer uiUpdateTimer;
    private AudioRecorder ARecorder;
    private Handler uiHandler;
    /**
     * Carries the delayed recorder start of handleOnClickRec(); stopRecording() drops it.
     */
    private final Handler recStartHandler = new Handler();
    private int maxRecordDuration = 60000;
    private int maxRecordArrayDataSize = maxRecordDuration/ 100;
    private int dataIndex = 0;
    private int playerStatus;
    private int remainTime_Tick;
    /**
     * Ticks left before the recorder restart in NO_RECORD; startUITimer() sets it to 100.
     */
    private int dummyRecDuration_Tick = 0;
    private int currentRecordingState = RECORD_STATE_UNKNOWN;
    private int prevRecordingState;
    //Connection between classes
    private InlinePlayerModel model;

    //Flag if user is ALU or not
    private boolean isAluUser = ApplicationSettings.isAluVoicemailCos();

    //Share record file between classes
    private String recordFilePath;
    private int playerNewPosition;
    private String mediaUri;
    private boolean inScreen = false;

    //indicate if there is a greeting  at phone
    private boolean isFileExist = false;

    //indicate the current default greeting
    private boolean current_default = false;

    //In case not ALU user indicate if a new greeting should set as default
    private boolean bSetAsdefaut = false;
    
    private int greetingType;
    
    private DotMeterView meter;
    private LinearLayout pressToRecArea;
    
    private static final float HIGH_DENSITY = 1.5f;

    /**
     * called when the activity is created (screen will be activated)
     * 
     * @param savedInstanceState
     * 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.greeting_message);

        final Intent intent = getIntent();
        if (intent != null) {
            // The extra key is spelled "greetint_type" and is returned under the same key by
            // doneSaving(). Type 2 selects the custom greeting texts; any other value selects the
            // name greeting.
            greetingType = intent.getIntExtra("greetint_type", 1);
            Log.i(TAG, "greetingType " + greetingType);
            
            isFileExist = intent.getBooleanExtra("hasFile",false);
            current_default = intent.getBooleanExtra("current_default",false);
            
            // maxRecordArrayDataSize keeps one slot per 100 ms, e.g. 60000 ms gives 600.
            maxRecordDuration = intent.getIntExtra("greeting_max_duration", maxRecordDuration);
            maxRecordArrayDataSize = maxRecordDuration/ 100;
        }

        // One slot per 100 ms of maximum duration plus 10 spare slots, e.g. 60000 ms gives 600 +
        // 10 = 610.
        ampData = new int[maxRecordArrayDataSize + 10];
        init();

        // Add the receiver only when the user is an ALU user
        if (isAluUser) {
            // isAluUser is read once when the object is constructed, so this add and the remove in
            // onDestroy stay paired.
            BusinessLogicReceiver.addBusinessLogicListener(this);
        }

        // Create a new Audio Recorder that writes the greeting file into the application's files folder
        recordFilePath = new StringBuilder(getFilesDir().getAbsolutePath()).append(File.separator).append(GREETING_FILE_NAME).toString();;

        ARecorder = new AudioRecorder(recordFilePath, false);

        ARecorder.setMaxDuration(maxRecordDuration);
        
        mediaUri = ARecorder.getPath();
           	

        if (isFileExist) {
        	// Find File to test its size
            try {
    			// Resizes the volume buffer to the stored greeting file's available byte count
    			// plus 10. If the file cannot be opened, the screen continues as if no greeting
    			// were stored.
    			ampData = new int[openFileInput(GREETING_FILE_NAME).available() + 10];
            } catch (IOException e) {
               Log.e(TAG,e);
               isFileExist = false;
            }

            // The state is still UNKNOWN here, so the recorder is stopped and the meter and timer
            // are reset before the screen is shown.
            stopRecording();
            if (current_default) {
            	// "current_default" - true -> "set" should not be activated
            	bSetAsdefaut = false;
            }else{
            	// when "current_default" - false -> "set" can be activated (not mandatory)
            	bSetAsdefaut = true;
            }
        }

        // A stored greeting that is already the default opens as LOADED, with Save disabled. A
        // stored greeting that is not the default opens as READY_TO_SET, so it can be set. Without
        // a file the state is NO_RECORD.
        if (currentRecordingState == RECORD_STATE_UNKNOWN) {
            if (isFileExist) {
            	if (current_default) {
            		// Option of "Set" should deactivate
            		currentRecordingState = RECORD_STATE_LOADED;
            	}else{
            		// Option of "Set" should activate
            		currentRecordingState = RECORD_STATE_READY_TO_SET;
            	}
                                
            } else {
                currentRecordingState = RECORD_STATE_NO_RECORD;
            }
        }

        playerStatus = PLAYER_STATUS_STOPPED; // Hide the Player Buttons
        // Shows the full allowance before recording, e.g. 60000 ms is shown as 01:00.
        recTimeLeft.setText(DateUtils.formatElapsedTime(maxRecordDuration / 1000));

        uiUpdateTimer = new Timer();
        uiHandler = new UIHandler();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
        switch (requestCode) {
        case REQUEST_RECORD_AUDIO_PERMISSION:
            if (PermissionUtils.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                handleOnClickRec();
            } else if (PermissionUtils.wasNeverAskAgainChecked(Manifest.permission.RECORD_AUDIO, this)) {
                // The first time "never ask again" is seen, the flag is only flipped and no dialog
                // appears. The explanatory dialog is shown from the next denial on.
                // handleOnClickRec() clears the flag once permission is granted.
                if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("microphoneDenyedByUser", true)) {
                    MetaSwitchSettings.INSTANCE.saveInSettings("microphoneDenyedByUser", false, true); //Set dialog as presented to user and don't show it for all app life time
                } else {
                    int bodyID = (greetingType == 2) ? R.string.enable_permissions_dialog_custom_greeting
                            : R.string.enable_permissions_dialog_name_greeting;
                    AlertDlgUtils.showDialog(this, R.string.permission_access, bodyID,
                            R.string.ok_got_it, 0, true,
                            new AlertDlgUtils.AlertDlgInterface() {
                        @Override
                        public void handlePositiveButton(final View positiveButton) {
                        }
                        @Override
                        public void handleNegativeButton(final View negativeButton) {
                        }});
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @SuppressWarnings("deprecation")
    private void init() {
    	pressToRecArea =  (LinearLayout) findViewById(R.id.pressToRecArea);
        controlView = (ViewFlipper) findViewById(R.id.ControlView);
        rec_button = (Button) findViewById(R.id.ButtonRec);
        stop_button = (Button) findViewById(R.id.stopRecButton);
        rec_again_button = (Button) findViewById(R.id.ButtonRecAgain);
        play_button = (Button) findViewById(R.id.newVoiceMessagePlayerButton);
        seekBar = (SeekBar) findViewById(R.id.newVoiceMessagePlayProgressBar);
        elapsed_time = (TextView) findViewById(R.id.newVoiceMessagePlayTimeElapsed);
        recProgressBar = (SeekBar) findViewById(R.id.newVoiceMessageRecordingProgressBar);
        recTimeLeft = (CustomTextViewExtra) findViewById(R.id.newVoiceMessageRecTime);
        title = (TextView) findViewById(R.id.title);
        //To Manage The Gauge
        gauge = (LinearLayout) findViewById(R.id.gauge);
        bCancel = (Button) findViewById(R.id.cancel);
        bSave = (Button) findViewById(R.id.save);

        if (greetingType == 2) {
            title.setText(R.string.CustomGreeting);
        } else {
            title.setText(R.string.NameGreeting);
        }
        meter = (DotMeterView) findViewById(R.id.meter);
        if (isLargeScreen()) {
            meter.setDensity(HIGH_DENSITY);
        }
        // In onCreate this runs while currentRecordingState is still RECORD_STATE_UNKNOWN (-1).
        // The state constants are not all child indices: READY_TO_SET is 3, but its layout is
        // child 2. changeRecordState() selects the child explicitly afterwards.
        controlView.setDisplayedChild(currentRecordingState);
        
        pressToRecArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnClickRec();
                // Cleared even when handleOnClickRec() returns early to request permission. A
                // later Save by an ALU user then uploads the file instead of only switching the
                // greeting type. handleOnClickRec() does not read this flag, so the order of these
                // two lines does not matter.
                isFileExist = false;
            }
        });

        rec_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               handleOnClickRec();
               isFileExist = false;
            }
        });

        stop_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnClickStop(v);
            }
        });

        rec_again_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	isFileExist = false;
                handleOnClickRec();
            }
        });

        play_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                meter.restart();
                meter.setDotsColor(true);
            }
        });

        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressSave();
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Remove the receiver only if it has been added for an ALU user.
        if (isAluUser) {
            BusinessLogicReceiver.removeBusinessLogicListener(this);
        }
    }

    /**
     * Invoked on click of Record button.
     */
    public void handleOnClickRec() {
        // When permission is missing, onRequestPermissionsResult() calls this method again once it
        // is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO_PERMISSION);
            return;
        }
        MetaSwitchSettings.INSTANCE.clearFromSetting("microphoneDenyedByUser", true);
        // Recording may only start from NO_RECORD, LOADED or READY_TO_SET. A click in RECORDING,
        // UPLOADING or UNKNOWN is ignored.
        switch (currentRecordingState) {
            case RECORD_STATE_NO_RECORD:
                stopRecording();
                break;
            case RECORD_STATE_LOADED:
                break;
            case RECORD_STATE_READY_TO_SET:
                break;
            default:
                return;
        }

        // Configure the phone microphone.
        adjustMicrophoneVolume();

        // Start Recording the greeting.
        changeRecordState(RECORD_STATE_RECORDING, false);
        dataIndex = 0;
        // A fresh buffer replaces any one that was sized from the stored file.
        ampData = new int[maxRecordArrayDataSize + 10];

        if (model != null) {
            model.dispose();
            model = null;
        }

        // The recorder is started after a one second delay, on recStartHandler so that
        // stopRecording() can drop the start while it still waits.

        // The recorder starts one second after the click. bSetAsdefaut is reset so that a new
        // recording is sent with the set-as-default option off.
        recStartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                bSetAsdefaut = false;
                startRecording(true);
            }
        }, 1000);


    }

    /**
     * Invoked on click of Stop button.
     */
    public void handleOnClickStop(View v) {
        if (currentRecordingState == RECORD_STATE_RECORDING) {
            stopRecording();
            changeRecordState(RECORD_STATE_READY_TO_SET, false);
        }
    }

    /**
     * Adjusts the phone microphone to be used for recording voice.
     */
    @SuppressWarnings("deprecation")
    private void adjustMicrophoneVolume() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Sets the music stream to its maximum with no flags, so no volume panel is shown.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    /**
     * Invoked when the recording will reach the limit of the duration (time
     * left = 0).
     */
    public void handleMaxDurationStop() {

        if (currentRecordingState == RECORD_STATE_RECORDING) {
            stopRecording();
            changeRecordState(RECORD_STATE_READY_TO_SET, false);
        }
    }

    /**
     * Used to change the recording state to the requested state.
     * @param requestedState requested state of recording - playing/pause etc.
     * @param isFromConfigChange indicates whether this function called from configuration change (isFromConfigChange=true) or from run time (isFromConfigChange=false)
     */
    private void changeRecordState(int requestedState, boolean isFromConfigChange) {
        // Kept so that a failed IMAP upload (events 5 and 7 in notifyImapResult) can return to the
        // state that was shown before UPLOADING. Showing the same state again (onResume, a turn of
        // the phone) keeps it.
        if (requestedState != currentRecordingState) {
            prevRecordingState = currentRecordingState;
        }
        updateUi(requestedState);

        switch (requestedState) {
            case RECORD_STATE_NO_RECORD:
                controlView.setDisplayedChild(RECORD_STATE_NO_RECORD);
                break;

            case RECORD_STATE_LOADED:

            case RECORD_STATE_READY_TO_SET:
                dataIndex = 0;

                // Child 2 holds the player layout, shared by LOADED, READY_TO_SET and UPLOADING.
                controlView.setDisplayedChild(2);
                inlinePlayerInit();
                // currentRecordingState still holds the previous state here, because it is only
                // assigned at the end of this method. Coming from RECORDING, stopRecording()
                // therefore really stops the recorder. Once the state is READY_TO_SET, it skips
                // the recorder.
                stopRecording();

                break;

            case RECORD_STATE_RECORDING:
                if (!isFromConfigChange) {
                    recTimeLeft.setText("--:--");
                } 

                // Compares against the old state, since it has not been replaced yet. Re-recording
                // from READY_TO_SET or LOADED stops any running playback and disposes of the player
                // model.
                if (currentRecordingState == RECORD_STATE_READY_TO_SET
                        || currentRecordingState == RECORD_STATE_LOADED) {
                    if (playerStatus != PLAYER_STATUS_STOPPED) {
                        meter.deactivate();
                        stopUITimer();
                        playerStatus = PLAYER_STATUS_STOPPED;
                    }

                    if (model != null) {
                        model.dispose();
                        model = null;
                    }

                }

                // Child 1 holds the recording controls.
                controlView.setDisplayedChild(1);

                break;

            case RECORD_STATE_UPLOADING:
                controlView.setDisplayedChild(2);

                // UPLOADING returns early from both branches and never reaches the assignment at
                // the end of this method, so each branch sets currentRecordingState itself. Coming
                // from NO_RECORD or RECORDING, the recorder is stopped and cleanup() deletes the
                // local files first.
                switch (currentRecordingState) {
                    case RECORD_STATE_NO_RECORD:
                    case RECORD_STATE_RECORDING:
                        stopRecording();
                        cleanup();
                        currentRecordingState = requestedState;
                        return;

                    default:
                        currentRecordingState = requestedState;
                        return;
                }
        }

        currentRecordingState = requestedState;
    }

    /**
     * Initializes the Inline Player UI & Data does not play audio, just
     * sets up mounts & update the UI.
     */
    private void inlinePlayerInit() {

        PlayerTagData data = new PlayerTagData(this);

        data.msgId = -1;
        data.mSeekBar = seekBar;
        data.mMediaUri = mediaUri;
        data.setMainButton(play_button, true);
        data.mElpasedTime = elapsed_time;
        data.mViewFlipper = this;
        data.mViewSwitcher = null;
        data.mShowCountdown = true;

        if (model == null) {
            model = new InlinePlayerModel(data);
        } else {
            model.assignPlayerTagData(data);
        }
        model.mount();
        model.callUpdateUI();
    }

    public void showInlinePlayerUI(PlayerTagData data) {

        setInlinePlayerButtonAppearance(data, 1);

    }

    public void hideInlinePlayerUI(PlayerTagData data) {

        setInlinePlayerButtonAppearance(data, 0);
    }

    /**
     * @param state 0 shows the paused player, any other value the playing one.
     */
    public void setInlinePlayerButtonAppearance(PlayerTagData data, int state) {

        if (play_button == null) {
            return;
        }

        if (state == 0) {
            play_button.setBackgroundResource(R.drawable.active_play_button);
            playerStatus = PLAYER_STATUS_PAUSED;

            // The meter and UI timer are only stopped here in READY_TO_SET, where they drive the
            // playback display.
            if (currentRecordingState == RECORD_STATE_READY_TO_SET) {
                meter.deactivate();
                stopUITimer();
            }
        } else {
            playerStatus = PLAYER_STATUS_PLAYING;
            meter.setDotsColor(true);
            meter.activate();
            startUITimer();
            play_button.setBackgroundResource(R.drawable.new_voicemessage_pause_button_selector);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Populate the controlView element with the required layout if the user
     * sleeps the phone while device shift orientation. We have to set new
     * controlView as there is no fragment view flipper mechanism, therefore we
     * need to populate the required layout manually.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again, so init() must rebind every view field and listener before
        // changeRecordState() applies the current state to the new views. Because it passes false,
        // a RECORDING state shows "--:--" again.
        setContentView(R.layout.greeting_message);
        init();
        meter.activate();
        meter.startRefreshingLoop();
        changeRecordState(currentRecordingState, false);
    }

    /**
     * Handler class used for updating the UI during the different states of the
     * recording. After each timer interval update event, we produce a Message
     * with the code = MSG_UPDATE_UI.
     *
     */
    public class UIHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    updateRecorderUi();
                    break;

                default:
                    Log.i(TAG, "unknown message in UIHandler, code: " + msg.what);
            }
        }
    }

    /**
     * Timer task that will be executed on every UI timer update interval,
     * where it will send Message with code = MSG_UPDATE_UI.
     *
     */
    private class UIUpdateTask extends TimerTask {

        public void run() {

            if (uiHandler != null) {
                // Runs on the Timer thread. The update is handed to uiHandler, which was created
                // on the main thread in onCreate, so that the views are only touched there.
                uiHandler.sendEmptyMessage(MSG_UPDATE_UI);
            }

        }

    }

    @Override
    public void notifyPlayButtonClicked(PlayerTagData data) {
        // Only the playback index is reset; the appearance of the UI (buttons/progress bar) is not changed here.
        dataIndex = 0;
    }

    @Override
    public void refresh() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the proximity wake state is held, the pause is ignored and recording goes on. The
        // flag makes the next onResume skip its re-initialisation once.
        if(!EncoreApplication.getInstance().isProximityHeld()) {
            inScreen = false;
            Log.i(TAG,"onPause");
            meter.killRefreshingLoop();
            animHandler.sendEmptyMessage(MSG_STOP_ANIM);
            Log.i(TAG,"animHandler.sendEmptyMessage(MSG_STOP_ANIM)");
            stopRecording();
            //If onPause occurs while recording we change the state to ReadyToSet
            if (currentRecordingState == RECORD_STATE_RECORDING) {
                changeRecordState(RECORD_STATE_READY_TO_SET, false);
            }
            if(model != null && model.isPlaying()) {
                model.pause();
            }
        }
        else {
            pausedOnProximityOn = true;
        }
    }

    /**
     * onResume - The activity state comes back from a suspended state
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!pausedOnProximityOn) {
            inScreen = true;
            Log.i(TAG, "onResume CurrentState=" + currentRecordingState);
            meter.startRefreshingLoop();
            changeRecordState(currentRecordingState, false);
        }
        else {
            pausedOnProximityOn = false;
        }
    }
    
    @SuppressWarnings("deprecation")
    private void startUITimer() {
        if (uiUpdateTimer == null) {
            uiUpdateTimer = new Timer();
        }
        dummyRecDuration_Tick = 100; //dead time for recorder's initialization
        // Number of 250 ms ticks in the maximum duration, e.g. 60000 / 250 = 240.
        remainTime_Tick = (maxRecordDuration*1)/UI_UPDATE_INTERVAL;
        // First tick after 100 ms, then every UI_UPDATE_INTERVAL. A cancelled java.util.Timer
        // cannot be rescheduled, which is why stopUITimer() discards it and this method creates a
        // new one.
        uiUpdateTimer.schedule(new UIUpdateTask(), 100, UI_UPDATE_INTERVAL);

        // During playback the meter index follows the player position, e.g. 5000 ms / 250 = index
        // 20.
        if (playerStatus != PLAYER_STATUS_STOPPED ) {
            playerNewPosition = model.getCurrentPosition();
            dataIndex = playerNewPosition/UI_UPDATE_INTERVAL;
        }
    }

    private void stopUITimer() {

        if (uiUpdateTimer != null) {
            uiUpdateTimer.cancel();
            uiUpdateTimer = null;
        }
    }
    
    /**
     * Updates the Ui according to the record state received from the method argument.
     * @param screenState the state of the record Ui.
     */
    private void updateUi(int screenState) {
    	
        // In every state the Save button reads "save" when this greeting is already the default,
        // and "set" otherwise. Only UPLOADING disables Cancel and shows the gauge.
        switch (screenState) {
            case RECORD_STATE_NO_RECORD:
                bCancel.setEnabled(true);
                bSave.setText((current_default == true) ? R.string.save : R.string.set);
                bSave.setEnabled(false);    
                bSave.setClickable(false);
                meter.setDotsColor(false);
                play_button.setEnabled(false);
                rec_again_button.setEnabled(true);
                gauge.setVisibility(View.GONE);                
                break;
            case RECORD_STATE_LOADED:
                bCancel.setEnabled(true);
                bSave.setText((current_default == true) ? R.string.save : R.string.set);
                bSave.setEnabled(false);
                bSave.setClickable(false);
                meter.setDotsColor(false);
                play_button.setEnabled(true);                
                rec_again_button.setEnabled(true);
                gauge.setVisibility(View.GONE);
                break;
            case RECORD_STATE_RECORDING:
                bCancel.setEnabled(true);
                bSave.setText((current_default == true) ? R.string.save : R.string.set);
                bSave.setEnabled(false);
                bSave.setClickable(false);                
                meter.setDotsColor(true);
                play_button.setEnabled(false);
                rec_again_button.setEnabled(false);
                gauge.setVisibility(View.GONE);
                break;
            case RECORD_STATE_READY_TO_SET:
                bCancel.setEnabled(true);
                bSave.setText((current_default == true) ? R.string.save : R.string.set);
                bSave.setEnabled(true);
                bSave.setClickable(true);
                meter.setDotsColor(false);
                play_button.setEnabled(true);
                rec_again_button.setEnabled(true);
                gauge.setVisibility(View.GONE);
                break;
            case RECORD_STATE_UPLOADING:
                bCancel.setEnabled(false);
                bSave.setText((current_default == true) ? R.string.save : R.string.set);
                bSave.setEnabled(false);
                bSave.setClickable(false);  
                meter.setDotsColor(false);
                play_button.setEnabled(false);
                rec_again_button.setEnabled(false);
                gauge.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Invoked on every UI timer interval (every 250 ms). Updates the UI to match
     * the current recording state.
     */
    private void updateRecorderUi() {

        switch (currentRecordingState) {
            case RECORD_STATE_NO_RECORD:
                // Starting Recording after 1 second delay
                dummyRecDuration_Tick--;
                if (dummyRecDuration_Tick <= 0) {
                    // First we should stop Audio Recorder due to 1 second wait before recording
                	try {
						ARecorder.stop();
					} catch (IOException e) {
						Log.e(TAG,e);
					}

                	// Similar to start() then stop() action we should also restart Audio Recorder
                    try {
                        seekBar.setProgress(0);
                        recProgressBar.setProgress(0);
                        Log.i(TAG,">>>>>>>>>>> 2 Enc00000733");
						
                        ARecorder.start();
					} catch (IOException e) {
						Log.e(TAG,e);
					}
                    catch (AudioRecorder.MicUnaccessibleException e) {
                    	Log.e(TAG,e);
                    	showDialog(38);
                    	changeRecordState(RECORD_STATE_NO_RECORD, false);
                    }
                    dummyRecDuration_Tick = 100;

                }

                break;

            case RECORD_STATE_RECORDING:
                // The label is refreshed every 4th tick, once a second: 240 ticks * 250 / 1000 =
                // 60 s shows as 01:00.
                if ((remainTime_Tick % VOLUME_GRAB_RATE) == 0) {
                    String timeStr = DateUtils.formatElapsedTime((remainTime_Tick*UI_UPDATE_INTERVAL)/1000);
                    recTimeLeft.setText(timeStr);
                }

                // Stops once fewer than 4 ticks (under one second) remain.
                if ((remainTime_Tick / VOLUME_GRAB_RATE) <= 0) {
                    handleMaxDurationStop();
                } else {

                	int max = maxRecordDuration;
                    int current = remainTime_Tick*UI_UPDATE_INTERVAL;
                    // Percentage of the maximum duration used, e.g. 120 ticks left gives current
                    // 30000, and (60000 - 30000) * 100 / 60000 = 50.
                    int progress = (max-current)*100/max;
                    recProgressBar.setProgress(progress);

                    remainTime_Tick--;
                }
                break;

            case RECORD_STATE_READY_TO_SET:
                // While playing, the recorded amplitudes are replayed one sample per tick.
                // Otherwise the index is held at the last known player position.
                if (playerStatus == PLAYER_STATUS_PLAYING) {
                    if (ampData != null) {
                        meter.setMeterValue(ampData[dataIndex]);
                    }

                    dataIndex++;

                } else {
                    dataIndex = playerNewPosition/UI_UPDATE_INTERVAL;
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDlg.Builder builder;
        AlertDlg dlg;
        switch (id) {
            case 12:
                boolean usbConnectedOrMounted = false;

                String mediaState = Environment.getExternalStorageState();
                // Storage that is unmounted, read-only or shared is reported as a USB connection.
                // Otherwise less than AUDIO_RECORDING_REQUIRED_SPACE bytes free on the SD card is
                // reported as lack of space, and any other cause as a missing card.
                if (mediaState.equals(android.os.Environment.MEDIA_UNMOUNTED)
                        || mediaState.equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY)
                        || mediaState.equals(android.os.Environment.MEDIA_SHARED)) {

                    usbConnectedOrMounted = true;
                }

                int bodyId;
                if (usbConnectedOrMounted) {
                    bodyId = R.string.mpRecordFailUSBConnected;
                } else if (Utils.getSDcardFreeSpace() < AUDIO_RECORDING_REQUIRED_SPACE) {
                    bodyId = R.string.not_enough_space_on_sdcard_for_greeting_message;
                } else
                	// Mobile Phone Memory might be also not presented
                    bodyId = R.string.mpRecordFailSDCardMissing;

              builder = new AlertDlg.Builder(this);

                dlg = builder.addTitle(getString(R.string.mpRecordFailTitle))
                        .addBody(getString(bodyId))
                        .addPrimaryButton(getString(R.string.mpRecordFailBtn))
                        .build();

                dialog = dlg;

                dlg.setAlertDlgInterface(new AlertDlgInterface() {
                    @Override
                    public void handleSecondary1Button(View v, boolean checkBoxIsChecked) {
                    }

                    @Override
                    public void handleSecondary2Button(View v, boolean checkBoxIsChecked) {
                    }

                    @Override
                    public void handlePrimaryButton(View v, boolean checkBoxIsChecked) {
                        // The only button of this dialog closes the screen.
                        killRecorderActivity();
                    }

                });
                break;
            case 13:
                builder = new AlertDlg.Builder(this);
                dlg = builder.addTitle(getString(R.string.titleGreetingDB))
                        .addBody(getString(R.string.bodyGreetingDB))
                        .addPrimaryButton(getString(R.string.ok))
                        .build();

                dialog = dlg;
                dlg.setAlertDlgInterface(new AlertDlgInterface() {
                    @Override
                    public void handleSecondary1Button(View v, boolean checkBoxIsChecked) {
                    }

                    @Override
                    public void handleSecondary2Button(View v, boolean checkBoxIsChecked) {
                    }

                    @Override
                    public void handlePrimaryButton(View v, boolean checkBoxIsChecked) {
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @SuppressWarnings("deprecation")
	private void startRecording(final boolean isReal) {
    	

    	// When external storage is not accessible, phone memory must have at least
    	// AUDIO_RECORDING_REQUIRED_SPACE bytes free and the recorder is pointed at recordFilePath.
    	// Otherwise the SD card needs that much free space. A shortfall shows dialog 12 and
    	// nothing starts.
    	if (!Utils.isExternalStorageAccessible())
    	{    		
    		Log.w(TAG, "SD-Card is not accessible, checking free space in Phone memory");
    		
    		long freeSpace = Utils.getPhoneMemoryFreeSpace();
    		if (freeSpace < AUDIO_RECORDING_REQUIRED_SPACE)
    		{
    			Log.w(TAG, "SD-Card is not accessible, and phone memory free space<" + AUDIO_RECORDING_REQUIRED_SPACE + " bytes");
    			showDialog(12);
    			return;
    			
    		}
    		ARecorder.setPath(recordFilePath);
    	}    		
    	else
    	{
	    	long freeSpace =  Utils.getSDcardFreeSpace();
	    	if (freeSpace < AUDIO_RECORDING_REQUIRED_SPACE)
	    	{
	    		Log.w(TAG, "SD-Card does not have enough space: space<" + AUDIO_RECORDING_REQUIRED_SPACE + " bytes");
	    		showDialog(12);
	    		return;
	    	}
    	}

    	Log.i(TAG,"startRecording  mAudioManager.setSpeakerphoneOn(true)");
        seekBar.setProgress(0);
        recProgressBar.setProgress(0);
        Log.i(TAG,">>>>>>>>>>> 1 Enc00000733");
        
		// An IOException shows dialog 12 but does not return, so the UI timer and meter still
		// start. A microphone failure returns to NO_RECORD without starting them. Any other
		// exception finishes the screen.
		try {
			ARecorder.start();
		} catch (IOException e) {
			Log.e(TAG,"startRecording  IOException mAudioManager.setSpeakerphoneOn(false)",e);
			EncoreApplication.getInstance().setIsApplicationSpeakerOn(false);
			showDialog(12);
		}
        catch (AudioRecorder.MicUnaccessibleException e) {
        	Log.e(TAG,e);
        	showDialog(38);
        	changeRecordState(RECORD_STATE_NO_RECORD, false);
        	return;
        }
		catch (Exception e) {
			Log.e(TAG,e);
			finish();
		}

        startUITimer();
        meter.setDotsColor(isReal);
        meter.activate();
        animHandler.sendEmptyMessage(MSG_START_ANIM);
        
    }

    private void stopRecording() {

        // Called from many paths, often more than once for one stop. Any exception from the
        // recorder is only logged. The wake lock is released unless the proximity switcher setting
        // is on. A recorder start still waiting for its one second delay is dropped too.
        recStartHandler.removeCallbacksAndMessages(null);
        try {
            // stop the recorder only
            if (currentRecordingState != RECORD_STATE_READY_TO_SET) {
                ARecorder.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "stopRecording: failed");
        }        
        if(!MetaSwitchSettings.INSTANCE.getProximitySwitcher()) {
            EncoreApplication.getInstance().releaseWakeLock();
        }
        Log.i(TAG,"stopRecording  mAudioManager.setSpeakerphoneOn(false)");
        stopUITimer();
        meter.deactivate();
    }
    
  

    private boolean isLargeScreen() {
    	DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        boolean isLarge= false;
        float density = displayMetrics.density;

        // Only an exact density of 1.5 counts; every other density returns false.
        if (density == HIGH_DENSITY) {
            isLarge = true;
        }
        return isLarge;
    }
    
    private Handler animHandler = new Handler() {
        
    	@Override
        public void handleMessage(Message msg) {
            
    		switch (msg.what) {
            case MSG_START_ANIM:
            	animHandler.sendEmptyMessage(MSG_UPDATE_ANIM);
                break;
            case MSG_UPDATE_ANIM:

                // The loop reschedules itself every 250 ms until the state becomes READY_TO_SET or
                // MSG_STOP_ANIM removes the pending message. The amplitude is divided by 1024,
                // e.g. 10240 gives a meter value of 10.
                if (currentRecordingState != RECORD_STATE_READY_TO_SET) {
                    int micval = (int) (ARecorder.getMaxAmplitude() / (VOLUME_MULTIPLIER * 512));

                    meter.setMeterValue(micval);
                    if (currentRecordingState == RECORD_STATE_RECORDING) {
                        // While recording, samples are stored one per 250 ms and wrap back to slot
                        // 0 at maxRecordArrayDataSize, so the index never runs past the array.
                        if (dataIndex >= maxRecordArrayDataSize)
                            dataIndex = 0;
                        ampData[dataIndex] = micval;
                        dataIndex++;
                    }

                    animHandler.sendEmptyMessageDelayed(MSG_UPDATE_ANIM, 250);
                }
                break;

            case MSG_STOP_ANIM:
            	animHandler.removeMessages(MSG_START_ANIM);
            	animHandler.removeMessages(MSG_UPDATE_ANIM);
                break;
            }
        }
    };

    public void onBackPressed()  {

        //Handle a case where we press the "back" button, close the recorder and return to the settings.
        if (currentRecordingState != RECORD_STATE_UPLOADING) {
            stopRecording();
            cleanup();
            EncoreApplication.getInstance().restoreDeviceAudioMode();
            EncoreApplication.getInstance().setIsApplicationSpeakerOn(false);
        }

        super.onBackPressed();
    }

    /**
     * called when save/set button is pressed for uploading the greeting
     * message to the server
     */
    public void pressSave() {
        Log.i(TAG,"GreetingRecordScreen pressSave");

        // Show the UPLOADING state
        meter.deactivate();

        //Stop Animating
        stopUITimer();
        
        changeRecordState(RECORD_STATE_UPLOADING,false);

        if (isAluUser )
        {
            // An existing greeting that was not re-recorded only has its greeting type changed on
            // the server. Otherwise the recorded file is sent to the IMAP recording variable of
            // the greeting list entry at index greetingType. Results arrive in notifyImapResult().
            if (isFileExist) {
                ImapOperationsQueue.getInstance().enqueueSetMetaDataGreetingTypeOperation(
                        "/private/vendor/vendor.alu/messaging/GreetingType",
                        GreetingOptionsScreen.convertOptionGreetingTypeToAluGreetingType(greetingType).name());
            } else {
                ImapOperationsQueue.getInstance().enqueueSendGreetingOperation(
                        MBox.getInstance().getALUMessagesDB().getGreetingList().get(
                                greetingType).getImapRecordingVariable(),
                                recordFilePath);
            }

        } else {
        	new SaveGreetingTask().execute();
        }
    }
    
    /**
     * Async task for saving the new greeting message on the server
     *
     */
    private class SaveGreetingTask extends AsyncTask<Void, Void, Boolean> {
    	
    	@Override
        protected Boolean doInBackground(Void... params) {
    	
    		Thread.currentThread().setName("SaveGreetingTask");
            
            Boolean ret = false;
            
            MetaSwitchController mtc = (MetaSwitchController) EncoreApplication.getUinBoxService().getControllers().get("MetaSwitch");
            try {
            	// A UInboxException leaves ret as false, which onPostExecute treats as a failed
            	// save.
            	ret = mtc.sendGreetingMessage(GreetingOptionsScreen.getGreetingTypeInStr(greetingType), recordFilePath, bSetAsdefaut);
            } catch (UInboxException e) {
                Log.i(TAG,"Error send greeting message : " + e.getMessage());
            }
            

            return ret;
        }
    	
    	protected void onPostExecute(Boolean result) {
            
    		// If the saving finished is not successful, return to the screen in Ready To Set state,
    		// so the greeting can be saved again or recorded again
            if (!result) {
            	changeRecordState(RECORD_STATE_READY_TO_SET, false);
                isNeedToShowDialogBox();                                
            }
            else
            	doneSaving(result);
        }
    }

    /**
     * Call back from the manager in BusinessLogicReceiver with the result of an IMAP operation.
     *
     * @param imapEventId the IMAP event that completed
     * @param imapEventResult the result of the event
     */
    @Override
    public void notifyImapResult(int imapEventId, int imapEventResult) {
        Log.d(TAG, "recieve imap response: imapEventId: " + imapEventId);

        switch (imapEventId) {
            case AluConstants.EVENTS.SET_METADATA_GREETING_FINISHED:
                doneSaving(true);
                break;
            case AluConstants.EVENTS.SET_METADATA_GREETING_FAILED:
                changeRecordState(prevRecordingState,false);
                isNeedToShowDialogBox();
                break;
            // After this event the greeting-type metadata is enqueued. This is the same operation
            // pressSave() enqueues on its own when no new recording exists.
            case AluConstants.EVENTS.GREETING_UPLOAD_SUCCEED:
                ImapOperationsQueue.getInstance().enqueueSetMetaDataGreetingTypeOperation(
                        "/private/vendor/vendor.alu/messaging/GreetingType",
                        GreetingOptionsScreen.convertOptionGreetingTypeToAluGreetingType(greetingType).name());
                break;
            case AluConstants.EVENTS.GREETING_UPLOAD_FAILED:
                changeRecordState(prevRecordingState,false);
                isNeedToShowDialogBox();
                break;
            default:
                break;
        }
    }
    
    protected void isNeedToShowDialogBox() {
		// The dialog is only shown while the screen is resumed.
		if (inScreen) {
			stopGauge();
			showDialog(13);
		}
	}

    @Override
    protected void stopGauge() {
        Log.i(TAG,"GreetingRecordScreen stopGauge");
        gauge.setVisibility(View.GONE);
    }

    /**
     * called when the save of the greeting message is done; sets the activity
     * result accordingly and closes the screen.
     *
     * @param result
     */
    private void doneSaving(boolean result) {

        Log.i(TAG,"GreetingRecordScreen doneSaving");
        stopGauge();
        cleanup();
        final Intent intent = new Intent();

        // Only a successful save returns the greeting type to the caller.
        if (result) {
            intent.putExtra("greetint_type", greetingType);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();// return to Greeting Options
    }

    /**
     * Removes the sent greeting from the flash memory
     */
    private void cleanup() {
        Log.i(TAG,"GreetingRecordScreen cleanup");
    	if (model != null) {
	        model.dispose();
	    }
    	
        	// A relative name resolves against the process working directory, not the files
        	// folder. The full path in recordFilePath is deleted separately below.
        	File f = new File(GREETING_FILE_NAME);
            boolean result = f.delete();
            Log.i("is the file was deleted " + result);
            if (f.exists())
            	Log.i("File is not delete well");
            
            File f1 = new File(recordFilePath);           
            if (!f1.delete())
            	Log.i("File will path is not delete well");            
    }
    

    private void killRecorderActivity() {
        finish();
    }

    @Override
    public void notifyFirstALUSyncCompleted() {
    }

    @Override
    public void uinboxUpdated(long msgID) {
    }

    @Override
    public void newMessageReceived(long msgID, long threadId) {
    }

    @Override
    public void messageSendProgress(long messageId, double percent) {
    }

    @Override
    public void messageSent(long messageId) {
    }

    @Override
    public void messageSendError(long messageId, String errMsg) {
    }

    @Override
    public void locationRetrieved(Intent intent) {

    }

    @Override
    public void mergeCompleted(Intent intent) {

    }

    @Override
    public void showBarber(boolean showBarber) {

    }

    @Override
    public void updateUploadBar(double percentage) {


    }

    @Override
    public void notifyDeleteCompleted() {

    }

    @Override
    public void notifyVoiceMailAluSetupUpdate() {
    }
}
