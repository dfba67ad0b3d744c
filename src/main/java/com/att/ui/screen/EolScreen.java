/*
 * Shows an EOL notification taken from EolManager as a screen with a title, a message, up to two
 * action buttons and an optional FAQ link. Each button or FAQ link is hidden when its label is
 * missing. A button whose URL is empty closes the screen. A button with a URL opens it in the
 * browser with a request code, and the screen finishes when onActivityResult sees that code.
 * initUi and initFaq each call getEolNotification themselves. The screen carries no intent extras,
 * so callers just start the intent from getIntent.
 */
package com.att.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.eol.TokenNotification;

/**
 * Activity used to present the EOL token notification to the user.
 * The UI vary according to the information sent the EOL notification
 */
public class EolScreen extends EncoreActivity {

    /**
     * Passed to Utils.openLinkInBrowser by the buttons; onActivityResult uses it to recognise that
     * the opened link has returned and close this screen.
     */
    private static final int CLOSE_ACTIVIT_REQUEST_CODE = 722;
    /**
     * One manager per activity instance; initUi and initFaq both query it for the notification.
     */
    private EolManager mEolManager = new EolManager();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eol_screen);
        // Must follow setContentView, because initUi looks up views from the eol_screen layout and
        // would get null before it is set.
        initUi();
    }

    /**
     * Iniitailize the UI
     */
    private void initUi() {
        
        // Get EOL notification
        TokenNotification eolNotification = mEolManager.getEolNotification();
        
        // Buttons
        initButton(R.id.primary_button, eolNotification.getButton1Name(), eolNotification.getButton1Url());
        // An empty second button name hides the secondary button, so a notification with one
        // action shows only the primary button.
        initButton(R.id.secondary_button, eolNotification.getButton2Name(), eolNotification.getButton2Url());
        
        // Text
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(eolNotification.getTitle());
        // The title and header get typefaces from FontUtils by index; the header keeps the text
        // from its layout and only its typeface changes here.
        title.setTypeface(FontUtils.getCVTypeface(7, this));
        
        TextView header = (TextView) findViewById(R.id.header);
        header.setTypeface(FontUtils.getCVTypeface(8, this));
        
        TextView message = (TextView) findViewById(R.id.message);
        message.setText(eolNotification.getMessage());
        
        // FAQ
        initFaq();

    }
    
    /**
     * Initialize the FAQ section
     */
    private void initFaq() {
        // Fetched again rather than passed from initUi; it is final so the click listener below
        // can capture it.
        final TokenNotification eolNotification = mEolManager.getEolNotification();
        TextView faq = (TextView) findViewById(R.id.faq);
        faq.setTypeface(FontUtils.getCVTypeface(10, this));
        
        // The FAQ link needs both a label and a URL; if either is null or empty the view is
        // removed from layout and no listener is attached.
        if (TextUtils.isEmpty(eolNotification.getFaqUrlName()) ||
                TextUtils.isEmpty(eolNotification.getFaqUrl())) {
            faq.setVisibility(View.GONE);
            return;
        }
        
        faq.setText(eolNotification.getFaqUrlName());
        faq.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // No request code here, so coming back from the FAQ page leaves this screen open,
                // unlike the buttons.
                Utils.openLinkInBrowser(eolNotification.getFaqUrl(), EolScreen.this);                
            }
        });
        
    }
    
    /**
     * Initialize a clickable button. 
     * 
     * @param buttonResId button Id
     * @param text text
     * @param url url 
     */
    private void initButton(int buttonResId, String text, final String url) {
        
        Button button = (Button) findViewById(buttonResId);
        
        // TextUtils.isEmpty counts null as empty, so a missing name also hides the button and no
        // listener is set.
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    
                    // Decided at click time from the captured URL: an empty URL makes the button a
                    // plain close action.
                    if (TextUtils.isEmpty(url)) {
                        EolScreen.this.finish();
                    } else {
                        Utils.openLinkInBrowser(url, EolScreen.this, CLOSE_ACTIVIT_REQUEST_CODE);
                    }
                    
                }
            });
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying this request code finishes the screen, whatever its resultCode.
        if (requestCode == CLOSE_ACTIVIT_REQUEST_CODE) {
            finish();
        }
    }

    /**
     * Plain launch intent with no extras; the screen reads everything it shows from EolManager.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, EolScreen.class);
    }
    
}
