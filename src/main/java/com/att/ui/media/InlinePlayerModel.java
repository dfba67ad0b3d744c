/*
 * Drives an inline audio player for one message attachment. Public calls such as play, pause,
 * seekTo, mount and unmount only post a message to one shared background handler. That handler
 * runs the matching synchronized Impl method on the model, then posts the same message code to the
 * model's UI handler so the bound views are redrawn. The Impl methods share the player, the state
 * and the saved position under the model's lock. A static reference holds the playing model, so
 * starting another model pauses it. While a model plays, a timer posts UI refresh messages every
 * 200 ms.
 */
package com.att.ui.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.ui.media.audio_player.AudioPlayerAccess;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Inline audio player model. Public calls are routed as messages through a shared
 * background handler (PlayerLogicHandler); after the player work is done, the same
 * message code is forwarded to the model's UI handler to refresh the bound views.
 */
public final class InlinePlayerModel implements AudioPlayerAccess {
    // MESSAGE CODES >>>>>>>>>>>>>>>>>>>>>>>>>
    static final int MSG_Mount = 0;
    static final int MSG_Unmount = 1;
    static final int MSG_START = 2;
    static final int MSG_PAUSE = 3;
    static final int MSG_SEEK = 5;
    static final int MSG_PLAYBACK_ENDED = 6;
    static final int MSG_ERROR = 7;
    static final int MSG_SYNC = 8;
    /**
     * Codes 9 and 10 are posted straight to the UI handler and never pass through the player
     * handler.
     */
    private static final int MSG_UPDATE_UI = 9;
    private static final int MSG_UPDATE_SPEAKER = 10;

    // STATES >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    public static final int VIEW_MSG = 0;
    public static final int VIEW_PLAYER = 1;
    private static final int STATE_UNMOUNTED = 0; // set via unmountImpl()
    private static final int STATE_PAUSED = 1;    // set via mountImpl() and pauseImpl()
    private static final int STATE_PLAYING = 2;   // set via playImpl()

    private static final String TAG = "InlinePlayerModel";
    private static final int UI_UPDATE_INTERVAL = 200; // update UI every x millis

    //*************************** static fields *******************************

    private static InlinePlayerModel CurrentPlayingModel = null;
    /**
     * While true, getCurrentModel reports the playing model and playImpl pauses any earlier
     * playing model before starting.
     */
    private static boolean SingleAudioModel = true;
    /**
     * One listener instance is shared by every model; it tells the models apart through the tag
     * that each seek bar and play button carries.
     */
    private static PlayerUI_Listener playerListener = new PlayerUI_Listener();

    /**
     * Shared by all speaker buttons; the button's tag, set in assignPlayerTagData, names the model
     * whose speaker update is posted to its UI handler.
     */
    private static View.OnClickListener speakerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InlinePlayerModel model = (InlinePlayerModel) v.getTag();
            model.callUpdateSpeaker();
        }
    };

    public static void setCurrentPlayingModel(InlinePlayerModel currentPlayingModel) {
        CurrentPlayingModel = currentPlayingModel;
    }

    public static PlayerUI_Listener getPlayerListener() {
        return playerListener;
    }

    public static void setPlayerListener(PlayerUI_Listener playerListener) {
        InlinePlayerModel.playerListener = playerListener;
    }

    public static InlinePlayerModel getCurrentModel() {
        // Returns null whenever single-model mode is off, even if a model is playing.
        return SingleAudioModel ? CurrentPlayingModel : null;
    }

    /**
     * Maps a state code to its name for logging; any value outside the three states gives "state
     * Unknown".
     */
    public static String print(int state) {
        String s;
        switch (state) {
            case STATE_UNMOUNTED:
                s = "STATE_UNMOUNTED";
                break;
            case STATE_PLAYING:
                s = "STATE_PLAYING";
                break;
            case STATE_PAUSED:
                s = "STATE_PAUSED";
                break;
            default:
                s = "state Unknown";
                break;
        }
        return s;
    }

    // ************************************************************************

    private AudioPlayer player = null;
    /**
     * Duration in milliseconds, read from the player once a mount succeeds; unmounting does not
     * reset it, so updateUI and the seek bar keep using it.
     */
    private int mediaDuration;
    private int state;
    /**
     * Saved position in milliseconds, used while not playing. It is set by play(pos), seekImpl and
     * pauseImpl, and is passed to seekTo before each start.
     */
    private int currentPosition;
    /**
     * Every model shares this one background handler, so player work for all models runs in order
     * on a single thread.
     */
    private Handler playerImplHandler = PlayerLogicHandler.getInstance();
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the model, so UI
     * refreshes run on that thread.
     */
    private PlayerUI_Handler uiHandler = new PlayerUI_Handler();
    private PlayerTagData tagData;
    /**
     * Non-null only while periodic refreshes are scheduled; assignPlayerTagData checks this to
     * decide whether to restart them.
     */
    private Timer uiUpdateTimer;

    public InlinePlayerModel(PlayerTagData tagData) {
        assignPlayerTagData(tagData);
    }

    /**
     * Rebinds the model to a new set of views. The old views lose their listeners and tags, and
     * the new ones get the shared listeners with this model as their tag. A running refresh timer
     * is stopped before the swap and recreated after it, so its ticks draw into the new views. The
     * argument must not be null, since its fields are read directly.
     */
    public void assignPlayerTagData(PlayerTagData tagData) {
        boolean startUpdateUI = false;
        if (uiUpdateTimer != null) {
            startUpdateUI = true;
            stopUIUpdateTimer();
        }

        disposeCurrentTagData();
        if (tagData.mSeekBar != null) {
            tagData.mSeekBar.setOnSeekBarChangeListener(playerListener);
            tagData.mSeekBar.setTag(this);
        }
        // Restores a shared listener if one was cleared through setPlayerListener, before its
        // play-button listener is read below.
        if (playerListener == null) {
            Log.e(TAG, "InlinePlayerModel.playerListener == null");
            setPlayerListener(new PlayerUI_Listener());
        }
        // The model is passed along as the tag, so the shared play-button listener can find it.
        tagData.setOnClickListener(playerListener.playBtnListener, this);
        this.tagData = tagData;
        if (startUpdateUI) {
            createUIUpdateTimer();
        }

        if (tagData.hasSpeakerButton()) {
            tagData.getSpeakerButton().setOnClickListener(speakerButtonListener);
            tagData.getSpeakerButton().setTag(this);
            tagData.drawSpeakerButtonBackground();
        }

    }

    /**
     * Only posts a message, so it can be called from the player thread, as playImpl does for a
     * model it pauses.
     */
    public void callUpdateUI() {
        uiHandler.sendEmptyMessage(MSG_UPDATE_UI);
    }

    /**
     * Cancels any earlier timer first, so at most one refresh task runs per model. The first tick
     * comes 200 ms after creation and then every 200 ms, each posting MSG_UPDATE_UI from the
     * timer's thread.
     */
    private void createUIUpdateTimer() {
        stopUIUpdateTimer();
        uiUpdateTimer = new Timer();
        uiUpdateTimer.schedule(new UIUpdateTask(), UI_UPDATE_INTERVAL, UI_UPDATE_INTERVAL);
    }

    /**
     * Unlike unmount, this releases the player at once on the calling thread instead of through
     * the player handler. It waits on the model lock while the player thread is inside an Impl
     * method.
     */
    public void dispose() {
        unmountImpl();
    }

    /**
     * Detaches this model's listeners and seek-bar tag from its current views; it does nothing
     * before the first views are assigned.
     */
    private void disposeCurrentTagData() {
        if (tagData != null) {
            if (tagData.mSeekBar != null) {
                tagData.mSeekBar.setOnSeekBarChangeListener(null);
                tagData.mSeekBar.setTag(null);
            }
            tagData.setOnClickListener(null, null);
            if (tagData.hasSpeakerButton()) {
                tagData.getSpeakerButton().setOnClickListener(null);
            }
        }
    }

    public long getCurrentMessageId() {
        // Gives -1 while no views are bound.
        return (tagData != null) ? tagData.msgId : -1L;
    }

    /**
     * While playing, the live position is read; otherwise the value saved by pause, seek or play
     * is returned. The player-thread Impl methods hold the same lock, so the player thread cannot
     * release the player between the state check and the read.
     */
    public synchronized int getCurrentPosition() {
        return (state == STATE_PLAYING) ? player.getCurrentPosition() : currentPosition;
    }

    public int getDuration() {
        return mediaDuration;
    }

    public int getState() {
        return state;
    }

    public PlayerTagData getUI_Data() {
        return tagData;
    }

    public boolean isMounted() {
        // True in both the paused and the playing state.
        return state != STATE_UNMOUNTED;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public final void mount() {
        // Only queues the request; isMounted turns true after the player thread has prepared the
        // media.
        sendMessageViaPlayerHandler(MSG_Mount);
    }

    /**
     * Runs on the player thread. The stream type is set before prepare(), as MediaPlayer requires.
     * prepare() runs on the player thread, but a UI-thread dispose or getCurrentPosition waits for
     * it, as they take the same lock.
     */
    synchronized void mountImpl() {
        // if a player is already mounted, this is a NOP
        if (player == null) {
            // received a mount message while already mounted
            if (state != STATE_UNMOUNTED) {
                unmountImpl();
            }
            // The flag lets both kinds of failure share one clean-up path after the try.
            boolean error = false;
            try {
                player = new AudioPlayer();
                // Views must be bound before mounting, since their media URI is read here.
                player.setDataSource(tagData.mMediaUri);
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                Log.w(TAG, tagData + ": Mounting media - " + tagData.mMediaUri);
                Log.d(TAG, tagData + ": Pre-mounting Free Memory: " + Runtime.getRuntime().freeMemory());
                // Synchronous prepare: the player thread blocks here until the media is ready or
                // fails.
                player.prepare();
                Log.d(TAG, tagData + ": Post-mounting Free Memory: " + Runtime.getRuntime().freeMemory());
                setState(STATE_PAUSED);
            } catch (IOException ioe) {
                Log.e(TAG, ioe);
                Log.e(TAG, tagData + " - Failed mounting media url: " + tagData.mMediaUri);
                error = true;
            } catch (IllegalStateException ise) {
                Log.e(TAG, ise);
                Log.e(TAG, tagData + " - Failed mounting media url: " + tagData.mMediaUri);
                error = true;
            }
            if (error) {
                Log.d(TAG, tagData + " - Failed Mounting Memory: " + Runtime.getRuntime().freeMemory());
                // Releases the partly built player and leaves the model unmounted.
                unmountImpl();
            } else {
                // Completion and error callbacks are routed back through the player handler, so
                // they are handled on the player thread in order with the other requests.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        sendMessageViaPlayerHandler(MSG_PLAYBACK_ENDED);
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        sendMessageViaPlayerHandler(MSG_ERROR, what, extra);
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });
                mediaDuration = player.getDuration();
                setState(STATE_PAUSED);
            }
        }
    }

    public final void pause() {
        // Queues the request; the model's state changes only when the player thread handles it.
        sendMessageViaPlayerHandler(MSG_PAUSE);
    }

    /**
     * Acts only while playing. It saves the position, pauses, clears the static playing reference
     * and then unmounts, so a paused model holds no player; the next play mounts, prepares and
     * seeks to the saved position again. The state is set to paused just before unmountImpl, so
     * unmountImpl does not enter pauseImpl again and ends in the unmounted state.
     */
    synchronized void pauseImpl() {
        // received a pause request while not playing
        if (state == STATE_PLAYING) {
            try {
                if (player != null) {
                    currentPosition = player.getCurrentPosition();
                    player.pause();
                    setCurrentPlayingModel(null);
                    setState(STATE_PAUSED);
                    unmountImpl();
                } else {
                    // Playing state with no player: only the saved position and the static playing
                    // reference are reset.
                    currentPosition = 0;
                    CurrentPlayingModel = null;
                }
            } catch (IllegalStateException ise) {
                Log.e(TAG, ise);
            } finally {
                // The refresh timer is stopped even when the player threw.
                stopUIUpdateTimer();
            }
        }
    }

    private void setState(int newState) {
        state = newState;
        Log.i(TAG, tagData + ": state = " + print(getState()));
    }

    public final void play() {
        // Resumes from the saved position, which play(pos), seeking and pausing keep up to date.
        play(currentPosition);
    }

    /**
     * Play the current selected model at the indicated position. If another
     * model is already playing, it will be paused.
     */
    public final void play(int pos) {
        // Written on the caller's thread before posting, so playImpl on the player thread starts
        // from this position.
        currentPosition = pos;
        sendMessageViaPlayerHandler(MSG_START);
    }

    void playerError(int what, int extra) {

    }

    /**
     * Mounts on demand, pauses and refreshes any other model held as playing, then seeks to the
     * saved position and starts. Example: model A is playing and play is called on B. B mounts,
     * A.pauseImpl saves A's position and releases A's player, and A's UI handler gets a refresh. B
     * then starts and becomes the playing model, with its own refresh timer.
     */
    synchronized void playImpl() {
        // if model instance is already playing, this is a NOP
        if (state == STATE_UNMOUNTED) {
            mountImpl();
        }
        if (state != STATE_PLAYING) {
            try {
                // received a play request while playing a different model
                if (SingleAudioModel) {
                    InlinePlayerModel temp = null;
                    if (CurrentPlayingModel != null) {
                        temp = CurrentPlayingModel;
                    }
                    if (temp != null) {
                        temp.pauseImpl();
                        temp.callUpdateUI();
                    } else {
                        CurrentPlayingModel = this;
                    }
                }
                // Any exception from seeking or starting, including the case where a failed mount
                // left no player, skips the state change and the timer start below.
                player.seekTo(currentPosition);
                player.start();
                setState(STATE_PLAYING);
                CurrentPlayingModel = this;
                // start calling UI callbacks for this model instance
                createUIUpdateTimer();
            } catch (Exception e) {
                playerError(-1, -1);
            }
        }
    }

    public String printState() {
        return print(state);
    }

    /**
     * Always stores the position, so a seek made while unmounted takes effect at the next play.
     * The player itself is moved only when the state is not unmounted.
     */
    synchronized void seekImpl(int millis) {
        currentPosition = millis;
        if (state != STATE_UNMOUNTED) {
            try {
                player.seekTo(millis);
            } catch (IllegalStateException ise) {
                Log.e(TAG, ise);
            }
        }
    }

    public final void seekTo(int millis) {
        // The position travels in arg1 of the message; arg2 is not read.
        sendMessageViaPlayerHandler(MSG_SEEK, millis, 0);
    }

    /**
     * Each overload releases the application wake lock before posting. The first two overloads put
     * this model in the message's obj. The third puts the given object there, and the player
     * handler casts it back to a model.
     */
    protected void sendMessageViaPlayerHandler(int what) {
        EncoreApplication.getInstance().releaseWakeLock();
        Message msg = playerImplHandler.obtainMessage(what, this);
        playerImplHandler.sendMessage(msg);
    }

    protected void sendMessageViaPlayerHandler(int what, int arg1, int arg2) {
        EncoreApplication.getInstance().releaseWakeLock();
        Message msg = playerImplHandler.obtainMessage(what, arg1, arg2, this);
        playerImplHandler.sendMessage(msg);
    }

    protected void sendMessageViaPlayerHandler(int what, Object obj) {
        EncoreApplication.getInstance().releaseWakeLock();
        Message msg = playerImplHandler.obtainMessage(what, obj);
        playerImplHandler.sendMessage(msg);
    }

    private void stopUIUpdateTimer() {
        if (uiUpdateTimer != null) {
            // Cancelling stops future ticks, but a tick already posted to the UI handler can still
            // run.
            uiUpdateTimer.cancel();
            uiUpdateTimer = null;
        }
    }

    public final void unmount() {
        // Queued; the player handler also restores the device audio mode before unmounting.
        sendMessageViaPlayerHandler(MSG_Unmount);
    }

    /**
     * A playing model is paused first so its position is saved and its timer stopped. The state
     * becomes STATE_UNMOUNTED only when a player existed. A player left by a failed mount is
     * released even though the state is still STATE_UNMOUNTED.
     */
    synchronized void unmountImpl() {
        // received an unmount request while already unmounted and without a player
        if (state != STATE_UNMOUNTED || player != null) {
            // implicitly pause the current model instance
            if (isPlaying()) {
                pauseImpl();
            }
            if (player != null) {
                Log.d(TAG, tagData + ": Pre-unmounting Free Memory: " + Runtime.getRuntime().freeMemory());
                player.release();
                Log.w(TAG, tagData + ": Unmount media url - " + tagData.mMediaUri);
                Log.d(TAG, tagData + ": Post-unmounting Free Memory: " + Runtime.getRuntime().freeMemory());
                player = null;
                setState(STATE_UNMOUNTED);
            }
        }
    }

    /**
     * Runs on the UI thread and draws only when a seek bar is bound. Example: duration 65000 ms,
     * position 20000 ms and seek bar max 100. The elapsed text shows 20 seconds, or 46 seconds in
     * countdown mode from (65000-20000)/1000+1. The progress becomes 100*20000/65000 = 30 by
     * integer division.
     */
    public void updateUI() {
        if (tagData.mSeekBar != null) {
            TextView elapsed = tagData.mElpasedTime;
            int duration = getDuration();
            int currentPos = getCurrentPosition();
            if (elapsed != null) {
                String timeStr;
                if (tagData.mShowCountdown) {
                    // The +1 rounds the remaining time up; with 999 ms left, 0+1 shows one second
                    // rather than zero.
                    timeStr = DateUtils.formatElapsedTime((duration - currentPos) / 1000 + 1);
                } else {
                    timeStr = DateUtils.formatElapsedTime(currentPos / 1000);
                }
                elapsed.setText(timeStr);

            }
            int location = 0;
            if (duration > 0) {
                // Multiplying before dividing keeps integer precision; dividing first would give 0
                // for any position shorter than the duration.
                location = tagData.mSeekBar.getMax() * currentPos / duration;
            }

            // update the ui, but only if there is a valid mSeekBar
            if (tagData.mSeekBar != null) {
                // Progress is left unchanged while the duration is zero or unknown.
                if (duration > 0) {
                    tagData.mSeekBar.setProgress(location);
                }
            } else {
                Log.e("InlinePlayerModel", "********* updateUI - tagData.mSeekBar is empty !! ***********");
            }
        }
    }

    /**
     * Runs on the UI thread. It asks the current activity, if there is one, to swap the audio
     * output, then refreshes the view flipper in either case.
     */
    public void updateSpeaker() {
        EncoreActivity activity = EncoreApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.swapAudioSource();
        }
        tagData.mViewFlipper.refresh();
    }

    public void callUpdateSpeaker() {
        uiHandler.sendEmptyMessage(MSG_UPDATE_SPEAKER);
    }

    /**
     * Enables or disables the player buttons, then redraws the play button for the current playing
     * state and redraws the speaker button.
     */
    public void invalidatePlayerButtons(boolean enabled) {
        tagData.invalidatePlayerButtons(enabled);
        Log.d(TAG, "invalidatePlayButton enabled = " + enabled);

        tagData.drawButtonBackground(isPlaying());
        tagData.drawSpeakerButtonBackground();

    }

    /**
     * Runs on the timer's own thread, so it only posts a message and leaves the drawing to the UI
     * handler.
     */
    private class UIUpdateTask extends TimerTask {
        public UIUpdateTask() {
        }

        public void run() {
            uiHandler.sendEmptyMessage(MSG_UPDATE_UI);
        }
    }

    // Player implementation handler >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    static final class PlayerLogicHandler extends Handler {

        /**
         * Created on the first getInstance call and kept in this static field, together with its
         * thread.
         */
        private static PlayerLogicHandler instance;

        static PlayerLogicHandler getInstance() {
            if (instance == null) {
                instance = new PlayerLogicHandler();
            }
            return instance;
        }

        /**
         * Starts a dedicated thread whose looper runs every player request; getLooper waits until
         * that thread's looper exists.
         */
        private static Looper getThreadLooper() {
            HandlerThread threadHandler = new HandlerThread("Audio-Player Core Delegator");
            threadHandler.start();
            return threadHandler.getLooper();
        }

        private PlayerLogicHandler() {
            super(getThreadLooper());
        }

        /**
         * Runs the requested Impl method on the player thread, then forwards the same code to the
         * model's UI handler so the views update after the work. MSG_ERROR and unknown codes leave
         * model null, so no UI message is sent for them.
         */
        public void handleMessage(android.os.Message msg) {
            InlinePlayerModel model = null;
            switch (msg.what) {
                case MSG_Mount:
                    model = (InlinePlayerModel) msg.obj;
                    model.mountImpl();
                    break;
                case MSG_Unmount:
                    Log.i("InlinePlayerModel", "restoreDeviceAudioMode() called from unmount");
                    // Unmount and playback end both restore the device audio mode before the model
                    // is touched.
                    EncoreApplication.getInstance().restoreDeviceAudioMode();
                    model = (InlinePlayerModel) msg.obj;
                    model.unmountImpl();
                    break;
                case MSG_START:
                    model = (InlinePlayerModel) msg.obj;
                    // The audio mode is set before playing; the flag passed is true when the bound
                    // views have no speaker button.
                    EncoreApplication.getInstance().setPlayerAudioMode(!model.tagData.hasSpeakerButton());
                    model.playImpl();
                    break;
                case MSG_PAUSE:
                    model = (InlinePlayerModel) msg.obj;
                    model.pauseImpl();
                    break;
                case MSG_PLAYBACK_ENDED:
                    Log.i("InlinePlayerModel", "restoreDeviceAudioMode() called from end");
                    EncoreApplication.getInstance().restoreDeviceAudioMode();
                    model = (InlinePlayerModel) msg.obj;
                    // At the end the model pauses, which also releases its player, and its saved
                    // position goes back to 0, so the next play starts from the beginning.
                    model.pauseImpl();
                    model.seekImpl(0);
                    break;
                case MSG_SEEK:
                    model = (InlinePlayerModel) msg.obj;
                    model.seekImpl(msg.arg1);
                    break;
                case MSG_ERROR:
                    break;
                default:
                    Log.i(TAG, "invalid message code: " + msg.what);
                    break;
            }
            if (model != null && model.uiHandler != null) {
                model.uiHandler.sendEmptyMessage(msg.what);
            }
        }
    }

    /**
     * Bound to the looper of the thread that creates the model. The first switch redraws per
     * message: playback end marks the message read, shows the message view and resets the
     * progress. The second switch refreshes the time text and the progress for messages that
     * change the state.
     */
    class PlayerUI_Handler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ERROR:
                    break;
                case MSG_PLAYBACK_ENDED:
                    tagData.changeMessageStatusToRead();
                    tagData.switchViewToMessage();
                    tagData.drawButtonBackground(isPlaying());
                    if (tagData.mSeekBar != null) {
                        tagData.mSeekBar.setProgress(0);
                    }
                    break;
                case MSG_START:
                case MSG_PAUSE:
                    // Start and pause also notify the view flipper before the shared redraw.
                    tagData.mViewFlipper.notifyPlayButtonClicked(tagData);
                    // fall through to redraw the play button
                case MSG_SEEK:
                case MSG_Mount:
                case MSG_Unmount:
                case MSG_UPDATE_UI:
                    tagData.drawButtonBackground(isPlaying());
                    break;
                case MSG_UPDATE_SPEAKER:
                    updateSpeaker();
                    break;
            }

            // MSG_START and MSG_SEEK get no refresh here; during playback the timer's
            // MSG_UPDATE_UI covers them.
            switch (msg.what) {
                case MSG_Mount:
                case MSG_Unmount:
                case MSG_PAUSE:
                case MSG_PLAYBACK_ENDED:
                case MSG_UPDATE_UI:
                    updateUI();
                    break;
            }
        }
    }

    // Static handler and callback listeners >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    static class PlayerUI_Listener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Set when a drag paused a playing model, so that the end of the drag resumes it.
         */
        private boolean wasPlaying;
        /**
         * The seek bar being dragged; null when no drag is under way, which limits the listener to
         * one drag at a time.
         */
        private SeekBar seekBar;

        /**
         * Toggles the model named by the button's tag between pause and play, based on the state
         * last set by the player thread.
         */
        public View.OnClickListener playBtnListener = new View.OnClickListener() {
            public void onClick(View v) {
                InlinePlayerModel model = (InlinePlayerModel) v.getTag();
                if (model != null) {
                    if (model.isPlaying()) {
                        model.pause();
                    } else {
                        Log.i(TAG, "playBtnListener  onClick before calling model.play()");
                        model.play();
                    }
                }
            }
        };

        /**
         * Only user moves on the bar being dragged cause a seek. Example: duration 65000 ms, max
         * 100 and progress 40 give 65000*40/100 = 26000 ms.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (this.seekBar == seekBar) {
                InlinePlayerModel model = (InlinePlayerModel) seekBar.getTag();
                if (fromUser) {
                    int position = (model.getDuration() * progress / seekBar.getMax());
                    model.seekTo(position);
                    model.updateUI();
                }
            }
        }

        /**
         * The first bar touched claims the drag; if its model is playing, the model is paused and
         * marked for resuming.
         */
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (this.seekBar == null) {
                InlinePlayerModel model = (InlinePlayerModel) seekBar.getTag();
                if (model.isPlaying()) {
                    model.pause();
                    wasPlaying = true;
                }
                this.seekBar = seekBar;
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // Resumes a model that the drag paused, then frees the drag for any bar.
            if (this.seekBar == null || this.seekBar == seekBar) {
                InlinePlayerModel model = (InlinePlayerModel) seekBar.getTag();
                if (wasPlaying) {
                    model.play();
                    wasPlaying = false;
                }
                this.seekBar = null;
            }
        }
    }

}
