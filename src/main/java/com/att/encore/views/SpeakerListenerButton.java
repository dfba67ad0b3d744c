/*
 * A Button whose background and content description follow its enabled state and the
 * application-wide speaker flag. The listener callback ignores the state it is passed and redraws
 * from isEnabled() and EncoreApplication's isApplicationSpeakerOn(), so both drawing methods read
 * the same source. setContentDescription is not called by the callback, so the caller must invoke
 * it separately to keep the description in step.
 */
package com.att.encore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;

/**
 * A Button that listens to changes in the speaker state
 *
 */
public class SpeakerListenerButton extends Button implements
        SpeakerStateListenerInterface {

    public SpeakerListenerButton(Context context) {

        super(context);
    }

    public SpeakerListenerButton(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public SpeakerListenerButton(Context context, AttributeSet attrs,
                                 int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    public void onSpeakerStateChanged(boolean state) {
        Log.i("SpeakerListenerButton", "SpeakerListenerButton.onSpeakerStateChanged state ="+state);
        // The state argument is only logged; the drawable is chosen from the application flag, not
        // from this value.
        drawSpeakerButtonBackground();
    }

    public void drawSpeakerButtonBackground() {
    	// Disabled takes priority over speaker state, so a disabled button shows the disabled
    	// drawable even while the speaker is on.
    	if (!isEnabled())
    	{
    		this.setBackgroundResource(R.drawable.button_speaker_disabled);
    	}
    	else if (EncoreApplication.getInstance().isApplicationSpeakerOn()) {
            this.setBackgroundResource(R.drawable.button_speaker_active);
    	}
    	else {
            this.setBackgroundResource(R.drawable.button_speaker_inactive);
        }
    }
    
    /**
     * Overload taking a Context to resolve the strings; it picks among the same three cases, in
     * the same order, as drawSpeakerButtonBackground.
     */
    public void setContentDescription (Context context) {
    	if (!isEnabled())
    		this.setContentDescription (context.getString(R.string.speaker_disabled_content_description));
    	else if (EncoreApplication.getInstance().isApplicationSpeakerOn())
        	this.setContentDescription (context.getString(R.string.speaker_on_content_description));
        else 
        	this.setContentDescription (context.getString(R.string.speaker_off_content_description));
    }
}
