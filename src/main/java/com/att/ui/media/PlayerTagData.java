/*
 * Holds the views and state for one message's audio player UI: a main button on the message child
 * (0) of a ViewAnimator, a secondary button on the player child (1), and an optional speaker
 * button. currentButton follows whichever child is shown, and the background and
 * content-description setters act only on it. Callers set the public fields directly. The class
 * also marks the message, and then its thread, as read through MBox and UInboxManager.
 */
package com.att.ui.media;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.encore.views.SpeakerListenerButton;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.model.UInboxManager;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;

public class PlayerTagData {

    private Button mainButton;
    private Button secondaryButton;
    private SpeakerListenerButton speakerButton;
    private Button currentButton;
    /**
     * True while the player child is shown; drawButtonBackground uses it to pick the idle play
     * background.
     */
    public boolean inline;
    public ViewAnimator mViewSwitcher;
    public PlayerUIInterface mViewFlipper;
    public boolean mShowCountdown;
    public SeekBar mSeekBar;
    public TextView mElpasedTime;
	public String mMediaUri;
    /**
     * Selects the new-message play background; changeMessageStatusToRead clears it.
     */
    public boolean newMessage;
    public View bubbleView;
    /**
     * -1 means no message is attached, and changeMessageStatusToRead then does nothing.
     */
    public long msgId = -1;
    private Context _context;

    public PlayerTagData(Context context) {
        _context = context;
    }

    @Override
    public String toString() {
        return "" + msgId;
    }

    public void setMainButton(Button button, boolean isinline) {
        setMainButton(button);
        this.inline = isinline;
    }

    /**
     * A null argument keeps the earlier mainButton but still sets currentButton to null.
     */
    public void setMainButton(Button button) {
        if (button != null) this.mainButton = button;
        else button = null;
        currentButton = button;
    }

    public void setSecondaryButton(Button button) {
        if (button != null) this.secondaryButton = button;
    }

    /**
     * Both buttons get the same listener and carry the model as their tag, so a click handler can
     * read the model from the clicked view.
     */
    public void setOnClickListener(View.OnClickListener listener, InlinePlayerModel model) {
        if (mainButton != null) {
            mainButton.setOnClickListener(listener);
            mainButton.setTag(model);
        }
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(listener);
            secondaryButton.setTag(model);
        }
    }

    /**
     * Does nothing without a switcher, so currentButton and inline then keep their old values.
     */
    public void switchViewToMessage() {
        if (mViewSwitcher != null) {
            mViewSwitcher.setDisplayedChild(0);
            currentButton = mainButton;
            inline = false;
        }
    }

    public void switchViewToPlayer() {
        if (mViewSwitcher != null) {
            mViewSwitcher.setDisplayedChild(1);
            currentButton = secondaryButton;
            inline = true;
            Log.d("PlayerTagData", "switchViewToPlayer");
        }
    }

    public Button getCurrentButton() {
        return currentButton;
    }

    public void setButtonImage(int background) {
        if (currentButton != null) {
            currentButton.setBackgroundResource(background);
        }
    }

    public void setButtonContentDescription(int string) {
        if (currentButton != null) {
            currentButton.setContentDescription(_context.getString(string));
        }
    }

    /**
     * When idle, newMessage wins first, then the message view, then the player view. Example:
     * newMessage true and inline true give the new-message background. While playing, the pause
     * background is always used.
     */
    public void drawButtonBackground(boolean isPlaying) {

        if (!isPlaying) {
            if (newMessage) setButtonImage(R.drawable.button_play_new_background);
            else if (!inline) setButtonImage(R.drawable.button_play_old_backbround);
            else setButtonImage(R.drawable.active_play_button);
            setButtonContentDescription(R.string.play_content_description);
        } else {
            setButtonImage(R.drawable.button_pause_active_background);
            setButtonContentDescription(R.string.pause_content_description);
        }
    }

    /**
     * Disabling also removes the click listeners of the main and secondary buttons, and enabling
     * does not restore them, so setOnClickListener must be called again. The speaker button is
     * only enabled or disabled.
     */
    public void invalidatePlayerButtons(boolean enabled) {
        if (mainButton != null) {
            mainButton.setEnabled(enabled);
            mainButton.invalidate();
            if (!enabled) mainButton.setOnClickListener(null);
        }
        if (secondaryButton != null) {
            secondaryButton.setEnabled(enabled);
            secondaryButton.invalidate();
            if (!enabled) secondaryButton.setOnClickListener(null);

        }
        if (speakerButton != null) {
            speakerButton.setEnabled(enabled);
            speakerButton.invalidate();
        }
        Log.d("PlayerTagData", "invalidatePlayButton enabled = " + enabled);
    }

    /**
     * newMessage is cleared for any found message, but the status changes only when it is UNREAD.
     * If the UInboxManager call throws, the local model keeps its UNREAD status.
     */
    public void changeMessageStatusToRead() {
        if (msgId != -1) {
            IUMessage message = MBox.getInstance().getMessageByMessageId(msgId);
            if (message != null) {
                newMessage = false;
                // 401: unread, 400: read
                if (message.getMessageStatus() == IUMessage.Status.UNREAD) {
                    try {
                        UInboxManager.INSTANCE.setMessageStatus(msgId, IUMessage.Status.READ);
                        // refresh the model data
                        message.setMessageStatus(IUMessage.Status.READ);
                        if (mViewFlipper != null) mViewFlipper.refresh();
                        // The notification is cleared only when an activity is current.
                        EncoreActivity encoreActivity = EncoreApplication.getInstance().getCurrentActivity();
                        if (encoreActivity != null) {
                            encoreActivity.clearNotification(message.getIUMessageNotificationType());
                        }
                    } catch (Exception e) {
                        Log.e("Failed updating message status to read. Details:");
                        Log.e("Native-ID: " + message.getNativeId() + ", ID: " + message.getId());
                        Log.e(e);
                    }
                }
            }
        }
    }

    /**
     * A null or empty unread list both count as having no unread messages left, and only then is
     * the whole conversation marked read.
     */
    public void changeThreadStatusRead() {
        // Change Status of Thread to Read if there are no other unread messages;
        // msgId must be populated before calling this.
        IUMessage message = MBox.getInstance().getMessageByMessageId(msgId);
        IUMessage[] messageForThread = MBox.getInstance().getMessagesDB().getUnreadMessageForThread(message.getThreadId());
        if (messageForThread == null || messageForThread.length == 0) {
            try {
                UInboxManager.INSTANCE.markConversationAsRead(message.getThreadId());
            } catch (UInboxException e) {
                Log.e("Failed updating thread status to read. Details:");
                Log.e("Native-ID: " + message.getNativeId() + ", ID: " + message.getId());
                Log.e(e);
            }
        }
    }

    public void setSpeakerButton(SpeakerListenerButton button) {
        if (button != null) this.speakerButton = button;
    }

    public void drawSpeakerButtonBackground() {
        if (speakerButton != null) {
            speakerButton.drawSpeakerButtonBackground();
        }
    }

    public boolean hasSpeakerButton() {
        return (speakerButton != null);
    }

    public Button getSpeakerButton() {
        return speakerButton;
    }


}
