/*
 * Debug settings screen that binds a spinner and two check boxes to values stored through
 * MetaSwitchSettings. Each control is loaded from its stored value when the screen is created and
 * writes the new value back on every change. The spinner stores the chosen confidence level under
 * "MinConfidence". The boxes store the "simulatetranslerror" and "TranslRetryFail" flags, each
 * read with a default of false.
 */
package com.att.ui.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.att.android.mobile.attmessages.R;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

public class WatsonDebugSettingsScreen extends EncoreBaseActivity {

  protected Spinner mMinConfidenceSpinner;
  private static final String TAG = "WatsonSettingActivity";
  private CheckBox simulateTranslErrorCheckBox;
  private CheckBox retryTranslErrorCheckBox;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.watson_debug_screen);                
        
        mMinConfidenceSpinner = (Spinner) findViewById(R.id.defaultConfidence);
        
        // Items come from the confidence_levels array, so a stored string must equal one of these
        // entries for the lookup below to find it.
        final ArrayAdapter<CharSequence>  adapter = ArrayAdapter.createFromResource(this, 
                R.array.confidence_levels,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMinConfidenceSpinner.setAdapter(adapter);
        
        mMinConfidenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                
                // The item text is trimmed before saving, and the same third argument, true, is
                // passed to every save on this screen.
                String choice  = parent.getItemAtPosition(pos).toString();
                MetaSwitchSettings.INSTANCE.saveInSettings("MinConfidence", choice.trim(),true);
                mMinConfidenceSpinner.setSelection(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        
        // getPosition searches the adapter for an equal string and returns -1 when neither the
        // stored value nor the default "0.0" is among the items.
        final int spinnerPosition = adapter.getPosition(MetaSwitchSettings.INSTANCE.getStringFromSettings(
                        "MinConfidence","0.0"));
        
     
        // The listener is already attached, so the selection made here can reach onItemSelected
        // and be saved again with the same value.
        mMinConfidenceSpinner.setSelection(spinnerPosition);
        
        
        // setChecked runs before the listener is attached, so restoring the stored state does not
        // trigger a save; the second box follows the same order.
        boolean initialState = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("simulatetranslerror", false);
        simulateTranslErrorCheckBox = (CheckBox) findViewById(R.id.simulateTranslErrCheckBox);
        simulateTranslErrorCheckBox.setChecked(initialState);
		
        simulateTranslErrorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
				
				MetaSwitchSettings.INSTANCE.saveInSettings("simulatetranslerror", isChecked,true);
			}
		});
        
        initialState = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("TranslRetryFail", false);
        retryTranslErrorCheckBox = (CheckBox) findViewById(R.id.translRetryFailcheckBox);
        retryTranslErrorCheckBox.setChecked(initialState);
		
        retryTranslErrorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
				
				MetaSwitchSettings.INSTANCE.saveInSettings("TranslRetryFail", isChecked, true);
			}

		});
        

    }
    
    
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Shows msg as a short toast; it is protected, so subclasses can call it.
     */
    protected void showToastMsg(String msg) {
        
        final Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();      
        
     }    
}
