package com.att.ui.tc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

/**
 * Screen asking the user whether to revert to VVM.
 * 'Accept' starts the reject process, 'Reject' marks a correction as needed and goes back.
 */
public class TCVVMRevertScreen extends TCRejectProcessScreen  implements View.OnClickListener {

    private final static String TAG = "TCVVMRevertScreen";

    private Button bAccept;
    private Button bReject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tc_vvm_revert_screen);
        overridePendingTransition(0, 0);

        TextView firstPart = (TextView) findViewById(R.id.superTitle);
        firstPart.setTypeface(FontUtils.getCVTypeface(9, this));

        TextView title = (TextView) findViewById(R.id.revertToVVMScreenTitle);
        title.setTypeface(FontUtils.getCVTypeface(11, this));

        TextView body = (TextView) findViewById(R.id.revertToVVMScreenBody);
        body.setTypeface(FontUtils.getCVTypeface(10, this));

        bAccept = (Button)findViewById(R.id.accept);
        bAccept.setOnClickListener(this);
        bReject = (Button)findViewById(R.id.reject);
        bReject.setOnClickListener(this);

        bAccept.setEnabled(true);
        bReject.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == bReject.getId()) {     
            // The flag is saved before goBack and finish.
            MetaSwitchSettings.INSTANCE.saveInSettings("isNeedCorrection",true,true);
            Log.d(TAG, "User canceled VVM revert Screen");
            goBack();
            finish();
        } else if (v.getId() == bAccept.getId()) {
            Log.d(TAG, "User accepted VVM revert - clearing data");

            // Both buttons are disabled so that a second tap cannot start the reject process again
            // or trigger Reject while it runs.
            bAccept.setEnabled(false);
            bReject.setEnabled(false);
            startRejectProcess();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posts handler messages 4 and then 3. Messages sent this way are handled in the order they
     * were posted.
     */
    @Override
    protected void clearDataOrUninstall() {
        Log.d(TAG, "clearDataOrUninstall() -> MSG_UNINSTALL_APP");
        mHandler.sendEmptyMessage(4);
        mHandler.sendEmptyMessage(3);
    }
}
