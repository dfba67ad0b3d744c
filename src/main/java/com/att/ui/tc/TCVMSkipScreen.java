package com.att.ui.tc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.ui.data.IRequestCodes;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;

/**
 * Base for voicemail setup screens that have a skip button. Subclasses must call initSkipButton
 * before initSkipOnClickListener, because the listener is attached to btnSkip.
 */
public abstract class TCVMSkipScreen extends EncoreBaseActivity {
    protected static final String TAG = "TCVMSkipScreen";

    protected boolean isTurnOnProcess;
    protected Button btnSkip;
    protected Button btnOk;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // False when the caller passed no TurnOn extra.
        isTurnOnProcess = getIntent().getBooleanExtra(TCVmAluSetup.IS_TURN_ON_PROCESS, false);
        Log.i(TAG, "onCreate isTurnOnProcess " + isTurnOnProcess + " class=" + getClass().getName());
    }

    protected void initSkipButton(int skipBtnResId, Button buttonOk) {
        btnSkip = (Button) findViewById(skipBtnResId);
        btnOk = buttonOk;
    }

    protected void initSkipOnClickListener() {
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "skip ALU setup -> save OFFLINE ALU state.");
                // ALU setup is disabled before the default-SMS check, so the skip stays saved even
                // if the user then declines the switch.
                AluUtils.setVmAluSetupState(AluUtils.VmAluSetupState.DISABLED);
                if (AluUtils.getIsPasswordChangedInTUI()) {
                    AluUtils.setIsPasswordChangedInTUI(false);
                }
                if (ApplicationUtils.isAppDefaultSMSProvider(TCVMSkipScreen.this)) {
                    MetaSwitchSettings.INSTANCE.saveInSettings("wasCongratulationsDisplayed", true, true);
                    finish();
                } else {
                    Intent setAsDefault = ApplicationUtils.getSetAsDefaultSmsApplicationIntent(TCVMSkipScreen.this);
                    // Request code 151 is matched in onActivityResult.
                    startActivityForResult(setAsDefault, IRequestCodes.TC_VM_REQUEST_SET_AS_DEFAULT_APPLICATION);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, getClass().getName() + " onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);

        // If the app is still not the default SMS app, the screen stays open with btnOk enabled.
        // Any other request code, or a completed switch, finishes with RESULT_OK.
        if (requestCode == IRequestCodes.TC_VM_REQUEST_SET_AS_DEFAULT_APPLICATION && !ApplicationUtils.isAppDefaultSMSProvider(this)) {
            btnOk.setEnabled(true);
        } else {
            if (requestCode == IRequestCodes.TC_VM_REQUEST_SET_AS_DEFAULT_APPLICATION) {
                MetaSwitchSettings.INSTANCE.saveInSettings("wasCongratulationsDisplayed", true, true);
            }
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
