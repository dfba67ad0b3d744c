/*
 * Callbacks that report the end of playback or a player error.
 */
package com.att.ui.media;

public interface PlayerModelListener {
    void playbackEnded();

    void playerError();
}
