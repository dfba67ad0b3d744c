/*
 * Wraps MediaPlayer so that each instance takes the application wake lock in its constructor, and
 * the mHoldsWakeLock flag records whether this instance still holds it. The create() factory
 * builds, loads and prepares a player in one call and returns null on any failure. The
 * setDataSource overloads log their exceptions instead of throwing them, so a bad source only
 * shows up later, when prepare() or playback fails. Most other overrides just delegate to
 * MediaPlayer.
 */
package com.att.ui.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * MediaPlayer that holds the application wake lock from construction until pause(), stop(),
 * release() or reset().
 * Transport calls and state queries are synchronized on the instance.
 */
public class AudioPlayer extends MediaPlayer {
	private static final String TAG = "AudioPlayer"; 
	/**
	 * True from construction until pause(), stop(), release() or reset() runs. release() and
	 * reset() test it, so whichever of them comes after the others gives the lock back only if
	 * this instance still holds it.
	 */
	private boolean mHoldsWakeLock;
	public AudioPlayer() {
		super();
		// Acquired once per instance. pause(), stop(), release() and reset() release it, so every
		// player must reach one of them.
		EncoreApplication.getInstance().acquireWakeLock();
		mHoldsWakeLock = true;
	}

	/**
	 * setDataSource here only logs a failure, so the player may reach prepare() without a source.
	 * If prepare() throws, release() drops the wake lock and null is returned, so callers must
	 * check for null.
	 */
	public static AudioPlayer create(Context argContext,
			Uri argURI) {
		AudioPlayer player = new AudioPlayer();
		player.setDataSource(argContext, argURI);
		try {
			player.prepare();
		} catch (IOException e) {
			Log.e(TAG, "Prepare failed");
			player.release();
			return null;
		} catch (IllegalStateException e) {
			Log.e(TAG, "Called in illegal state");
			player.release();
			return null;
		}
		return player;
	}

	@Override
	public synchronized int getDuration() {
		return super.getDuration();
	}

	/**
	 * Returns 0 instead of throwing when MediaPlayer rejects the position query in its current
	 * state, for example after release().
	 */
	@Override
	public synchronized int getCurrentPosition() {
		int position = 0;
		try {
			position = super.getCurrentPosition();
		} catch(IllegalStateException e) {
			Log.e(TAG, "getCurrentPosition", e);
		}
		return position;
	}

	@Override
	public synchronized boolean isPlaying() {
		return super.isPlaying();
	}

	@Override
	public synchronized void pause() {
		super.pause();
		// Runs even if the player was not playing. Clearing the flag stops a later release() or
		// reset() from releasing the lock again.
		EncoreApplication.getInstance().releaseWakeLock();
		mHoldsWakeLock = false;
	}

	@Override
	public synchronized void seekTo(int msec) {
		super.seekTo(msec);
	}


	@Override
	public void setAudioStreamType(int streamtype) {
		super.setAudioStreamType(streamtype);	
	}

	/**
	 * Strings starting with "content:" go to MediaPlayer unchanged. Any other string is treated as
	 * a file path, opened, and handed over as a descriptor. The stream is closed in finally once
	 * setDataSource returns. On any caught error the player is left without a source and nothing
	 * is thrown.
	 */
	@Override
	public void setDataSource(String audioPath) {
		FileInputStream fin = null;
		try {
			if(audioPath.startsWith("content:")) {
				super.setDataSource(audioPath);				
			} else {
				fin = new FileInputStream(audioPath);
				super.setDataSource(fin.getFD());				
			}
		} catch (IOException e) {
			Log.e(TAG, "Access file failed");
		} catch (IllegalStateException e) {
			Log.e(TAG, "Called in illegal state");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "The path is invalid");
		} finally {
			try {
				if (fin != null)
					fin.close();
			} catch (IOException e) {
				Log.e(TAG, "Access file failed");
			}
		}
	}

	/**
	 * An invalid descriptor, offset or length is only logged, so the caller sees no failure until
	 * prepare.
	 */
	@Override
	public void setDataSource(FileDescriptor argFileDescriptor, long argOffset, long argLength) {
		try {
			super.setDataSource(argFileDescriptor, argOffset, argLength);
		} catch (IOException e) {
			Log.e(TAG, "Access file failed");
		} catch (IllegalStateException e) {
			Log.e(TAG, "Called in illegal state");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "One of the params is invalid");
		}
	}

	@Override
	public void setDataSource(FileDescriptor argFileDescriptor) {
		try {
			super.setDataSource(argFileDescriptor);
		} catch (IOException e) {
			Log.e(TAG, "Access file failed");
		} catch (IllegalStateException e) {
			Log.e(TAG, "Called in illegal state");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "The descriptor is invalid");
		}		
	}

	@Override
	public void setDataSource(Context context, Uri uri) {
		try {
			super.setDataSource(context, uri);
		} catch (IOException e) {
			Log.e(TAG, "Access URI failed");
		} catch (IllegalStateException e) {
			Log.e(TAG, "Called in illegal state");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "One of the params is invalid");
		}		
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		super.setDisplay(sh);
	}

	@Override
	public void setLooping(boolean looping) {
		super.setLooping(looping);		
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		super.setOnBufferingUpdateListener(listener);		
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		super.setOnCompletionListener(listener);
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		super.setOnErrorListener(listener);
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		super.setOnInfoListener(listener);
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		super.setOnPreparedListener(listener);
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		super.setOnSeekCompleteListener(listener);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		super.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		super.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void setWakeMode(Context context, int mode) {
		super.setWakeMode(context, mode);
	}

	@Override
	public synchronized void start() {
		super.start();
	}

	@Override
	public synchronized void stop() {
		super.stop();
		EncoreApplication.getInstance().releaseWakeLock();
		mHoldsWakeLock = false;
	}

	@Override
	public synchronized void release() {
		// The native player is released first. The lock is given back only if pause() or stop()
		// has not already done so.
		super.release();
		if (mHoldsWakeLock) {
			EncoreApplication.getInstance().releaseWakeLock();
			mHoldsWakeLock = false;
		}
	}

	@Override
	public synchronized void reset() {
		// reset() keeps the object reusable but drops the wake lock. A player reused after reset()
		// runs without it, because only the constructor acquires it.
		super.reset();
		if (mHoldsWakeLock) {
			EncoreApplication.getInstance().releaseWakeLock();
			mHoldsWakeLock = false;
		}
	}
}
