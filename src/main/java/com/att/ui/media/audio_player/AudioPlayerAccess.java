package com.att.ui.media.audio_player;

/**
 * public interface for play audio instance
 */
public interface AudioPlayerAccess {
	/**
	 * Lifecycle pair declared alongside playback control; the time units for play and seek are
	 * left to implementations.
	 */
	void mount();
	void unmount();
    void play();
    void play(int time);
    void pause();
    boolean isPlaying();
    boolean isPaused();
    void seekTo(int time);
}
