package com.att.encore.views;

/**
 * Interface to speaker state listeners
 *
 */
public interface SpeakerStateListenerInterface {

    /**
     * Called whenever the speaker state changes, with the new state.
     */
    void onSpeakerStateChanged(boolean speakerState);
}
