/*
 * Records microphone audio as AMR-NB into a file at path. The path can be prefixed with the
 * external storage directory and given a default extension. start() prepares the target file,
 * checks that the mic can be opened with a short AudioRecord probe, and then configures and starts
 * a MediaRecorder. stop() releases that recorder. The recorder field is non-null only between a
 * successful start() and stop(), and getMaxAmplitude() relies on that. setMaxDuration() only takes
 * effect if called before start().
 */
package com.att.ui.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import com.att.logger.Log;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    /**
     * Null before start(), after a failed start(), and after stop().
     */
    MediaRecorder recorder;
    String path; //record to file
    private static final String TAG = "AudioRecorder";

    /**
     * Thrown by start() when the AudioRecord probe cannot initialise or cannot begin recording.
     */
    public static class MicUnaccessibleException extends Exception {
        public MicUnaccessibleException(String msg) {
            super(msg);
        }

        public MicUnaccessibleException(String msg, Throwable e) {
            super(msg, e);
        }
    }

    /**
     * Read only inside start(). It stays 0 unless set, and MediaRecorder treats 0 as no duration
     * limit.
     */
    private int maxDuration;

    public AudioRecorder(String path) {
        this(path, true);
    }

    /**
     * With isSanitizePath false, the path is used exactly as given, for example when it is already
     * absolute.
     */
    public AudioRecorder(String path, boolean isSanitizePath) {
        if (isSanitizePath) {
            this.path = sanitizePath(path);
        } else {
            this.path = path;
        }
    }

    /**
     * Example: "voice/note" becomes "/voice/note", then "/voice/note.amr", then the external
     * storage directory plus "/voice/note.amr". Any dot counts as an extension, so "my.dir/note"
     * gets no ".amr".
     */
    public static String sanitizePath(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.contains(".")) {
            path += ".amr";
        }

        return Environment.getExternalStorageDirectory().getAbsolutePath() + path;
    }

    public void start() throws IOException, MicUnaccessibleException {

        // make sure the directory we plan to store the recording in exists
        File directory = new File(path).getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created.");
        }

        File audioFile = new File(path);
        // An existing file is removed before recording, so the new recording does not start from
        // old content. If the delete fails, nothing is logged or thrown.
        if (audioFile.exists()) {
            if (audioFile.delete()) {
                Log.i(TAG, "file deleted");
            }
        }

        // The probe runs before any MediaRecorder exists, so a busy mic fails with
        // MicUnaccessibleException rather than the IOException below.
        validateMicAvailability();

        try {
            recorder = new MediaRecorder();
            recorder.reset();
            Log.i(TAG, "start()  new MediaRecorder()");
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.setMaxDuration(maxDuration);
            Log.i(TAG, "Preparing recorder url: " + path);
            recorder.prepare();
            Log.i(TAG, "start() prepare()");
            recorder.start();
            Log.i(TAG, "start() start()");
        }
        catch (Exception e) {
            // Setup failures are logged and rethrown as an IOException, so the caller knows that
            // nothing is recording. recorder is left null, so stop() does nothing and
            // getMaxAmplitude() returns 0.
            Log.e(TAG, "recorder exception", e);
            try{
                // This is guarded because recorder may be null or half-configured here. A second
                // failure is only logged, so the original cause is the one rethrown.
                recorder.release();
            }catch (Exception e1){
                Log.e(TAG,"Cant make release of the MediaFecorder's instance", e1);
            }
            recorder = null;
            throw new IOException("Recorder could not be started", e);
        }
    }

    /**
     * The probe opens a 44100 Hz mono AudioRecord with a 44100-byte buffer. A state other than
     * STOPPED right after construction means it failed to initialise. It then records briefly,
     * checks that the state became RECORDING, and stops. The finally block releases the
     * AudioRecord on every path.
     */
    private void validateMicAvailability() throws MicUnaccessibleException {
        AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            if (audio.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                throw new MicUnaccessibleException("Mic didn't successfully initialized");
            }

            audio.startRecording();
            if (audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                audio.stop();
                throw new MicUnaccessibleException("Mic is in use and can't be accessed");
            }
            audio.stop();

        } catch (IllegalStateException e) {
            Log.e(TAG, e);
            throw new MicUnaccessibleException("Mic is in use and can't be accessed", e);

        }finally {
        	audio.release();
        }
    }

    /**
     * Does nothing if nothing is recording. Because of the finally block, the recorder is released
     * and cleared even when recorder.stop() throws, and the exception still reaches the caller.
     */
    public void stop() throws IOException {

        if (recorder != null) {
            try {
                recorder.stop();
                Log.i(TAG, "recorder stop()");
            } finally {
                recorder.release();
                recorder = null;
                Log.i(TAG, "recorder release()");
            }
        }
    }

    public void setMaxDuration(int ms) {maxDuration = ms;}

    public int getMaxAmplitude() {
        if (recorder == null) {
            return 0;
        } else {
            return recorder.getMaxAmplitude();
        }
    }

	public String getPath() {
		return path;
	}

	/**
	 * The new path is stored as given, without sanitizing, and is used by the next start().
	 */
	public void setPath(String path) {
		this.path = path;
	}
}
