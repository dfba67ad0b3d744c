/*
 * Debug screen that collects IMAP connection and test options and writes them into
 * MetaSwitchSettings when the login button is tapped. Choosing an entry in the host spinner copies
 * it into hostByUser, and saveSettings later reads that field back, so the saved host is whatever
 * the spinner last wrote there. The retry count is both stored and pushed straight into
 * ImapOperationsQueue. The screen closes after saving only if a user name or a password was typed.
 */
package com.att.ui.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;

public class ImapDebugSettingsScreen extends EncoreBaseActivity {

    private static final String TAG = "DevelopmentSettingActivity";
    /**
     * Filled from the spinner; left empty for the "default" entry, which makes saveSettings skip
     * saving a host.
     */
    private TextView hostByUser;
    private TextView simulateTriesTimes;
    /**
     * userName, userPass and hostName are only assigned inside saveSettings from the input fields.
     */
    private String userName;
    private String userPass;
    private String hostName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imap_debug_setting);

        Button login = (Button) findViewById(R.id.login);
        hostByUser = (TextView) findViewById(R.id.hostByUser);
        simulateTriesTimes = (TextView) findViewById(R.id.simulateTriesTimes);

        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                saveSettings();
            }
        });

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.hosts_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String host = parent.getItemAtPosition(pos).toString();
                hostByUser.setText(host);
                // The match ignores case, so "Default" and "DEFAULT" also clear the field, and
                // saveSettings then keeps whatever host was stored before.
                if (host.toLowerCase().equals("default")) {
                    hostByUser.setText("");
                }
                hostByUser.refreshDrawableState();
                Log.d(ImapDebugSettingsScreen.class.getName(),
                        "The host is " + host);

            }

            @Override public void onNothingSelected(AdapterView<?> arg0) { }});
    }

    /**
     * Saves in a fixed order: retry count, the two flags, expiration age, password, host, then
     * user name, because the last two steps decide whether the screen finishes.
     */
    private void saveSettings() {

        TextView settingUserInput = (TextView) findViewById(R.id.settingUserInput);
        TextView settingPasswordInput = (TextView) findViewById(R.id.settingPasswordInput);
        CheckBox cbSkipVvmDiscovery = (CheckBox) findViewById(R.id.cbSkipVvmDiscovery);
        CheckBox cbIgnoreDataSms = (CheckBox) findViewById(R.id.cbIgnoreDataSms);
        EditText settingMessageExpirationAgeInput = (EditText) findViewById(R.id.settingMessageExpirationAgeInput);

        boolean justPasswordWasSet = false;
        // An empty retry field falls back to 0, which is still saved and applied as zero retries;
        // text that is not a number makes Long.valueOf throw NumberFormatException, which nothing
        // here catches.
        long simulateTriesTimesVal = 0;
        String simulateTriesTimesStr = simulateTriesTimes.getText().toString();
        if (!TextUtils.isEmpty(simulateTriesTimesStr)) {
            simulateTriesTimesVal = Long.valueOf(simulateTriesTimesStr);
        }
        MetaSwitchSettings.INSTANCE.saveInSettings("simulateTryTimes", simulateTriesTimesVal, true);
        // The cast keeps only the low 32 bits of the long, so an entry of 4294967297 becomes 1.
        ImapOperationsQueue.setMaxRetries((int)simulateTriesTimesVal);
        Log.d(TAG, "saveSettings() Save simulate tries times in Shared Prefs ["+simulateTriesTimesVal+"]");

        // Both flags are written on every save, so an unchecked box overwrites an earlier true.
        if(cbSkipVvmDiscovery.isChecked()) {
            MetaSwitchSettings.INSTANCE.saveInSettings("skipVvmDiscovery", true, true);
        } else {
            MetaSwitchSettings.INSTANCE.saveInSettings("skipVvmDiscovery", false, true);
        }

        if(cbIgnoreDataSms.isChecked()) {
            MetaSwitchSettings.INSTANCE.saveInSettings("ignoreDataSms", true, true);
        } else {
            MetaSwitchSettings.INSTANCE.saveInSettings("ignoreDataSms", false, true);
        }

        // An empty expiration field leaves the stored age unchanged; a non-numeric entry throws as
        // with the retry count.
        if (!TextUtils.isEmpty(settingMessageExpirationAgeInput.getText().toString())) {
            long messageExpirationAgeVal = Long.valueOf( settingMessageExpirationAgeInput.getText().toString() );
            MetaSwitchSettings.INSTANCE.saveInSettings("aluMessageExpirationAgeInMinutes", messageExpirationAgeVal, true);
        }

        userName = settingUserInput.getText().toString();
        userPass = settingPasswordInput.getText().toString();

        // The flag is set even when saving the password throws, because the exception is only
        // logged.
        if (!TextUtils.isEmpty(userPass)) {
            Log.d(TAG, "saveSettings() Save password in Shared Prefs");
            try {
                    MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings(userPass);
            } catch (Exception e) {
                Log.e(TAG, "saveSettings() error saving password", e);
            }
            justPasswordWasSet = true;
        }

        hostName = hostByUser.getText().toString();
        if (!TextUtils.isEmpty(hostName)) {
            MetaSwitchSettings.INSTANCE.saveInSettings("aluHostPref", hostName, true);
            Log.d(TAG, "saveSettings() Save host in Shared Prefs [" + hostName + "]");
        }

        // Clearing the flag means finish() runs once here and not again below.
        if (!TextUtils.isEmpty(userName)) {
            justPasswordWasSet = false;
            MetaSwitchSettings.INSTANCE.saveInSettings("aluUserPref", userName, true);
            Log.d(TAG, "saveSettings() Save user name in Shared Prefs [" + userName + "]");
            finish();
        }

        // Reached with the flag still set only when a password was entered and no user name; with
        // neither, the screen stays open.
        if (justPasswordWasSet)
            finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
