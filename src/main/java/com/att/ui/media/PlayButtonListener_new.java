/*
 * Plays an audio file from a path when a button is clicked, switching a ViewSwitcher between its
 * play child (0) and pause child (1), and keeping a seek bar and an elapsed-time text in step with
 * playback. Each click is posted to the view's queue and then either toggles the current playback
 * or stops it and starts a new one. playMessage creates and starts an AudioPlayer, then starts a
 * thread that polls it every 200 ms. stopMessage, the completion listener and the poller share
 * player, isPlaying and progress, and lock on the listener instance whenever they touch the
 * player.
 */
package com.att.ui.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.uinbox.messagetypes.IUMessage;

import java.io.IOException;

public class PlayButtonListener_new implements View.OnClickListener {

	protected static final String TAG = "Play Button Listener";
	/**
	 * The only msg.what value hRefresh acts on; the poller thread sends it after each seek bar
	 * update.
	 */
	protected static final int UPDATE_ELAPSED_TIME = 0;

	private AudioPlayer player = null;
	private ViewSwitcher flipper;
	private String mediaPath;
	private SeekBar seeker;
	private TextView elapsed;
	private int progress;
	private boolean isPlaying = false;
	/**
	 * Set false while the user drags the seek bar thumb, so the poller does not overwrite the
	 * thumb position; set true again when the drag ends.
	 */
	private boolean isProgressEnabled;
	private Button currentPlayButton;
	/**
	 * currentPlayButton and currentFlipper record the button and switcher of the playback this
	 * listener started; stopMessage and onCompletion restore them and clear them.
	 */
	private ViewSwitcher currentFlipper;

	public PlayButtonListener_new(IUMessage imessage, SeekBar sbar,
			ViewSwitcher switcher, TextView editable, String path) {
		flipper = switcher;
		seeker = sbar;
		// Lets the user's drags on the seek bar move the player's position.
		if (seeker != null) seeker.setOnSeekBarChangeListener(new PlayBarListener());
		mediaPath = path;
		elapsed = editable;
	}

	public boolean isPlaying() {
		Log.i(TAG, "isPlaying=" + isPlaying);
		return isPlaying;
	}

	/**
	 * The player is released and set to null inside the lock, so the poller sees null on its next
	 * pass and leaves its loop.
	 */
	public void stopMessage() {
		Log.w(TAG, "stopMessage");
		synchronized (this) {
			if (isPlaying) player.stop();
			player.release();
			player = null;
		}
		if (currentPlayButton != null) {
			currentPlayButton.setBackgroundResource(R.drawable.button_round_play);
			currentPlayButton = null;
		}
		if (currentFlipper != null) {
			currentFlipper.setDisplayedChild(0);
			currentFlipper = null;
		}
		if (elapsed != null) elapsed.setText("00:00");
		isPlaying = false;
	}
	/**
	 * Created without a Looper, so it handles messages on the thread that built the listener; the
	 * TextView is updated there instead of on the poller thread. For example, a position of 65000
	 * ms becomes 65 s, shown as "01:05".
	 */
	private Handler hRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage");

			switch (msg.what) {
				case UPDATE_ELAPSED_TIME:
					if (elapsed != null && player != null) {
						elapsed.setText(DateUtils.formatElapsedTime(player
								.getCurrentPosition() / 1000));
					}
					break;
				default:
					break;
			}
		}
	};

	class PlayBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Log.i(TAG, "onProgressChanged fromUser=" + fromUser);
			if (fromUser && player != null) {
				if (player.isPlaying()) {
					// Example: duration 120000 ms and progress 25 of a max of 100 give 120000 * 25
					// / 100 = 30000 ms; multiplying before dividing keeps integer precision.
					int position = player.getDuration() * progress
							/ seekBar.getMax();
					Log.v(TAG, "Seek Bar changed: " + position);
					player.pause();
					player.seekTo(position);
					player.start();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.v(TAG, "SeekBar listener onStartTrackingTouch: disable progress");
			isProgressEnabled = false;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.v(TAG, "SeekBar listener onStopTrackingTouch: enable progress");
			isProgressEnabled = true;
		}
	}

	/**
	 * Called whenever a user pushes the play/pause button for the audio bubble
	 * view
	 * 
	 * @param v the view (button) that was pressed
	 */
	@Override
	public void onClick(final View v) {
		// Posting runs the toggle from the view's message queue after the click has been handled.
		v.post(new Runnable() {
			public void run() {
				Log.i(TAG, "run()");
				v.invalidate();
				v.getParent().requestLayout();
				// A flipper equal to currentFlipper means this click targets the playback already
				// tracked, so it toggles; otherwise any running playback is stopped first.
				if (flipper == currentFlipper) {
					if (!isPlaying) playMessage(v);
					else stopMessage();
					// playing a different message
				} else {
					// stop currently playing message
					if (isPlaying) stopMessage();
					playMessage(v);
				}
			}

			// Only one player may exist per listener; the caller must have stopped or finished the
			// previous one.
			private void playMessage(final View button) throws IllegalStateException {
				Log.w(TAG, "playMessage");
				if (player != null) {
					throw new IllegalStateException("player already exists");
				}
				player = new AudioPlayer();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer inmp) {
						Log.w(TAG, "onCompletion");
						synchronized (PlayButtonListener_new.this) {
							// On natural end the listener restores the play icon and child 0,
							// clears the current references, then releases and nulls the player so
							// the poller exits.
							player.reset();
							((Button) button).setBackgroundResource(R.drawable.button_round_play);
							if (isPlaying) {
								isPlaying = false;
								// restore view to initial state
								if (flipper != null) flipper.setDisplayedChild(0);
							}
							if (flipper == currentFlipper) currentFlipper = null;
							if (currentPlayButton == button) currentPlayButton = null;
							player.release();
							player = null;
						}
					}
				});
				// If prepare fails, the player is released and isPlaying stays false, so no poller
				// thread starts.
				player.setDataSource(mediaPath);
				try {
					player.prepare();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					player.release();
					player = null;
					return;
				} catch (IllegalStateException e) {
					Log.e(TAG, e.getMessage(), e);
					player.release();
					player = null;
					return;
				}
				// isPlaying is set before the poller starts, because the poller's loop runs only
				// while it is true.
				player.start();
				isPlaying = true;
				// switch to visualize the "pause" button
				if (flipper != null) flipper.setDisplayedChild(1);
				// enable thread that updates progress bar
				isProgressEnabled = true;
				((Button) v).setBackgroundResource(R.drawable.button_roundstop);
				currentPlayButton = (Button) v;

				currentFlipper = flipper;

				new Thread(new Runnable() {
					public void run() {
						Log.w(TAG, "run");
						while (isPlaying) {
							try {
								// show the "automatic" progress of the audio file
								Thread.sleep(200);
							} catch (InterruptedException e) {
								Log.e(TAG, "onClick", e);
							}
							synchronized (PlayButtonListener_new.this) {
								// player was released in the meantime
								if (null == player) {
									break;
								}
								if (isProgressEnabled) {
									int duration = 0;
									try {
										// If getDuration throws, duration stays 0 and progress
										// falls back to 0.
										duration = player.getDuration();
									} catch (IllegalStateException e) {
										Log.e(TAG, e.getMessage(), e);
									}
									// Example: a max of 100, a position of 45000 ms and a duration
									// of 90000 ms give progress 50.
									if (duration > 0) progress = seeker.getMax()
											* player.getCurrentPosition() / duration;
									else progress = 0;
									seeker.setProgress(progress);
									hRefresh.sendEmptyMessage(UPDATE_ELAPSED_TIME);
								}
							}
						}
					}
				}, "PlayButtonListener - onClick() inner thread").start();
			}
		});
	}
}
