package com.att.ui.media;

/**
 * Implemented by the player view; PlayerTagData calls refresh after marking a message read.
 */
public interface PlayerUIInterface {
    // notify the model of a button click
    public void notifyPlayButtonClicked(PlayerTagData tag);

    void refresh();

    public static final int BUTTON_PLAY = 0;
    public static final int BUTTON_STOP = 1;

}
