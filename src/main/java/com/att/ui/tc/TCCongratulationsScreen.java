/*
 * Final provisioning screen after setup succeeds. On creation it records the first-login time
 * stamp, resets the session counter, stores "wasCongratulationsDisplayed", and in offline
 * forced-login mode takes the Skip path at once. Skip finishes once the app is the default SMS app
 * and otherwise asks the user to make it so. Record leads to PIN setup and then greeting setup,
 * also asking for default SMS status first when needed. onActivityResult chains these steps by
 * request code.
 */
package com.att.ui.tc;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.ApplicationSettings;
import com.att.encore.EncoreActivity;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.ui.data.IRequestCodes;
import com.att.ui.screen.GreetingOptionsScreen;
import com.att.ui.screen.VoicemailPinNumberScreen;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.video.VideoUtils;

/**
 * The activity allows to setup the PIN number, to record greetings, or to skip
 * these actions and continue.
 */
public class TCCongratulationsScreen extends EncoreBaseActivity implements
        View.OnClickListener {
    private static final String TAG = "TCCongratulationsScreen";

    public static final int TC_CONTINUE = 2;
    public static final int TC_SETUP_FAILED = 1;
    // Activity's views
    private Button BRecord;
    private Button bSkip;
    private boolean isTurnOnProcess;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These run before super.onCreate and on every onCreate, so a recreated screen stamps and
        // resets again.
        VideoUtils.setFirstLoginTimeStamp();
        VideoUtils.setNumberOfSessionsSinceInstallation(0L);

        super.onCreate(savedInstanceState);
        isTurnOnProcess = getIntent().getBooleanExtra("TurnOn", false);
        Log.i(TAG, "TCCongratulationsScreen onCreate isTurnOnProcess " + isTurnOnProcess);
        setContentView(R.layout.tc_congratulations_screen);
        overridePendingTransition(0, 0);

        TextView tvCongratulationsPartOne = (TextView) findViewById(R.id.CongratulationsPartOne);
        tvCongratulationsPartOne
                .setText(Html.fromHtml(getString(R.string.ATTCongratulationsPartOne)));
        // LinkMovementMethod makes the links in the HTML text clickable.
        tvCongratulationsPartOne.setMovementMethod(LinkMovementMethod.getInstance());

        BRecord = (Button) findViewById(R.id.record);
        BRecord.setOnClickListener(this);

        bSkip = (Button) findViewById(R.id.skip);
        // With the ALU voicemail class of service the Record path is hidden and Skip is restyled
        // as a blue Continue button, so it is the only action left.
        if (ApplicationSettings.isAluVoicemailCos()) {
            BRecord.setVisibility(View.GONE);
            bSkip.setText(R.string.continueText);
            bSkip.setTextColor(Color.WHITE);
            bSkip.setBackgroundResource(R.drawable.blue_button_bgr);
        } else {
            BRecord.setVisibility(View.VISIBLE);
            BRecord.setOnClickListener(this);
        }

        bSkip.setOnClickListener(this);
        MetaSwitchSettings.INSTANCE.saveInSettings("wasCongratulationsDisplayed",true,true);
        
        // In offline forced-login mode the Skip path runs straight from onCreate, so the screen
        // may finish or hand off to the default-SMS prompt before the user interacts with it.
        if (LoginController.isForceExternalLogingOkForOfflineMode()) {
            skipPressed();
        }
    }

    /**
     * Finishing requires default SMS status. Otherwise the system prompt starts, and
     * onActivityResult finishes only if the app has become the default.
     */
    private void skipPressed() {
        if (ApplicationUtils.isAppDefaultSMSProvider(this)) {
            finish();
        } else {
            Intent setAsDefault = ApplicationUtils
                    .getSetAsDefaultSmsApplicationIntent(this);
            startActivityForResult(setAsDefault, IRequestCodes.TC_REQUEST_SET_AS_DEFAULT_APPLICATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        EncoreActivity.exit(this);
        super.onBackPressed();
    }

    public void openMyGreeting(){
		Log.i(TAG, "<<<<<<<<<<<<<<  START " + "openGreeting");
		Intent intent = new Intent(this, GreetingOptionsScreen.class);
		intent.putExtra("is_called_from_congratulations_screen", true);
		startActivityForResult(intent, IRequestCodes.TC_SETUP_GREETING);		
    }    

    public void openSetupPinNumber() {
        Log.i(TAG, "<<<<<<<<<<<<<<  START " + "openSetupPinNumber");
        Intent intent = new Intent(this,
                VoicemailPinNumberScreen.class);
        intent.putExtra("is_called_from_congratulations_screen", true);
        startActivityForResult(intent, IRequestCodes.TC_SETUP_PIN_NUMBER);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == bSkip.getId()) {
            skipPressed();
        }

        // Record starts with PIN setup. If the app is not yet the default SMS app, the prompt
        // comes first, and the PIN screen opens only after it succeeds.
        if (v.getId() == BRecord.getId()) {

            if (ApplicationUtils.isAppDefaultSMSProvider(this)) {
                openSetupPinNumber();
            } else {
                Intent setAsDefault = ApplicationUtils
                        .getSetAsDefaultSmsApplicationIntent(this);
                startActivityForResult(setAsDefault, IRequestCodes.TC_REQUEST_SET_AS_DEFAULT_APPLICATION_SETUP_PIN);
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Trace: PIN screen returning RESULT_OK (-1) opens the greeting screen. From the greeting
        // screen, RESULT_OK or 2 finishes, and 0 (RESULT_CANCELED) reopens PIN setup. The two
        // default-SMS prompts are judged by checking default status again rather than by
        // resultCode. Other request codes are ignored.
        switch (reqCode) {
            case IRequestCodes.TC_SETUP_GREETING:
                if (resultCode == RESULT_OK) {
                    finish();
                } else if (resultCode == 0) {
                    openSetupPinNumber();
                } else if(resultCode == 2){
                    finish();
                }
                break;

            case IRequestCodes.TC_REQUEST_SET_AS_DEFAULT_APPLICATION:
                if (ApplicationUtils.isAppDefaultSMSProvider(this)) {
                    finish();
                }

                break;
            case IRequestCodes.TC_SETUP_PIN_NUMBER:
                if (resultCode == RESULT_OK) {
                    openMyGreeting();
                }
                break;
            case IRequestCodes.TC_REQUEST_SET_AS_DEFAULT_APPLICATION_SETUP_PIN:
                if (ApplicationUtils.isAppDefaultSMSProvider(this)) {
                    openSetupPinNumber();
                }
                break;
        }
    }

}
