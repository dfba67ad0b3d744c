package com.att.ui.media;

/**
 * This interface is used to notify when playback has ended
 */
public interface EndPlaybackNotifier {

    /**
     * Emits a playback ended notification to a listener
     */
    void playbackEnded();
}
