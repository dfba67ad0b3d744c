/*
 * Shows up to four phone profiles in a list, keeps them in shared preferences, and syncs their
 * call settings and weekly schedules with a server over HTTP. onCreate and onActivityResult
 * rebuild arrayList from storage and bind it to ContactInfoAdapater, whose rows open
 * AddPhoneScreen for editing. The menu's send item fills two text templates from arrayList,
 * profileDisturbTurnOff and the check box, and posts each on its own thread. The get item reads
 * the configuration and then the schedules on one thread; each read hands its result to the main
 * thread. Those posts run in call order, so the schedule merge sees the list the configuration
 * read installed.
 */
package com.att.ui.mnm.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.internal.http.multipart.MultipartEntity;
import com.att.android.mobile.attmessages.R;
import com.att.http.EncoreHTTPRequestHandlerException;
import com.att.http.HTTPRequestHandler;
import com.att.http.HttpController;
import com.att.infra.activity.EncoreBaseActivity;
import com.att.logger.Log;
import com.att.ui.data.IRequestCodes;
import com.att.ui.mnm.logic.DataProfile;
import com.att.ui.mnm.logic.DataSchedule;
import com.att.ui.mnm.logic.MergeProfileintoGroups;
import com.att.ui.mnm.utils.MNRScheduleTempleate;
import com.att.ui.mnm.utils.MNRTempleateConfiguration;
import com.att.ui.screen.AlertDlgInterface;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The main screen of the MNR functionality of the app.
 *
 */
public class CallManagerScreen extends EncoreBaseActivity implements View.OnClickListener {
    /**
     * Used both as the log tag and as the prefix of the background thread names.
     */
    private static final String TAG = "CallManagerScreen";
    private String label;
    private String number;

    /**
     * String forms written into the templates' boolean placeholders.
     */
    private final String TRUE = "true";
    private final String FALSE = "false";
    /**
     * Enabled only while fewer than four profiles exist; onCreate and onActivityResult recheck the
     * count.
     */
    private Button bAddNewPhone = null;
    private ListView list = null;
    /**
     * Profiles in row order; index 0 is always the user's own phone. The adapter keeps the list
     * object it was built with. So replacing this field needs a new adapter, while arrayList.set
     * only needs notifyDataSetChanged.
     */
    private ArrayList<DataProfile> arrayList =new ArrayList<DataProfile>();
    private CheckBox cbDoNotDistrub = null;
    private String strDoNotDistrub;
    /**
     * One flag per row position, sized to the four-profile limit. It is true when that row's
     * schedule check box is on. It is stored as profileCheck_0 to profileCheck_3 and read by both
     * the adapter and the configuration post.
     */
    private boolean profileDisturbTurnOff[] = new boolean[4];
    private boolean isSchedules = false;

    /**
     * Inflates the menu whose send and get items onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.mnm_menu, menu);
        return true;
    }

    /**
     * Every network call runs off the main thread, because the HTTP helpers block until the server
     * answers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retVal = true;

        switch (menuItem.getItemId()) { //get the pressed menu item
            case R.id.send:
                /**
                 * send the configured data from UI to the MS
                 */
                Thread tPostConfiguration = new Thread(new Runnable() {
                    public void run() {
                        sendPostConfigurationToMS();
                    }
                }, TAG + " - oncOptionsItemSelected(sendPostConfigurationToMS)");

                Thread tPostSchedule = new Thread(new Runnable() {
                    public void run() {
                        sendPostScheduleToMS();
                    }
                }, TAG + " - oncOptionsItemSelected(sendPostScheduleToMS)");

                // The two posts build separate templates and share no result, so they run in
                // parallel with no order between them.
                tPostConfiguration.start();
                tPostSchedule.start();
                break;
            case R.id.get:
                /**
                 * request the configuration from the MS
                 */

                Thread tGetConfiguration = new Thread(new Runnable() {
                    public void run() {
                        sendGetReqConfiguration();
                        // The schedules join the phones just read, so they are read after them.
                        sendGetReqSchedule();
                    }
                }, TAG + " - oncOptionsItemSelected(sendGetReqConfiguration)");

                tGetConfiguration.start();
                break;
            default:
                // Items not handled here fall back to the base activity.
                retVal = super.onOptionsItemSelected(menuItem); //default behavior
        }

        return retVal;
    }


    /**
     * Profiles must be loaded before the adapter is built, because the adapter keeps a reference
     * to arrayList as it stands.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mnm_call_manager);
        // Clears all four flags first; readProfileCheck at the end of onCreate overwrites them
        // with stored values.
        initProfileDisturbTurnOff();
        list = (ListView) findViewById(R.id.listProfile);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // On a first run this also creates and stores the own-phone profile, so arrayList is never
        // empty afterward.
        readFromDB();

        if (getIntent() != null) {
            ContactInfoAdapater cia = new ContactInfoAdapater(this,R.layout.mnm_phone_list,arrayList);
            list.setAdapter(cia);
        }
        else{
            saveMyProfileInDB();
        }

        ((ArrayAdapter<ArrayList<DataProfile>>)list.getAdapter()).notifyDataSetChanged();

        cbDoNotDistrub = (CheckBox) findViewById(R.id.bDoNotDistrubOnOff);
        cbDoNotDistrub.setOnClickListener(this);

        bAddNewPhone = (Button) findViewById(R.id.addNewPhone);
        bAddNewPhone.setOnClickListener(this);

       // Four is the profile limit, matching the size of profileDisturbTurnOff.
       if (arrayList.size() == 4){
            bAddNewPhone.setEnabled(false);
        }else{
            bAddNewPhone.setEnabled(true);
        }

        // Rows are drawn in getView after onCreate returns, so the restored flags still reach the
        // check boxes.
        readProfileCheck();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            default:
                readFromDB();
                readProfileCheck();
                // readFromDB assigned a new list object, so a new adapter is needed to show it.
                ContactInfoAdapater cia = new ContactInfoAdapater(this,R.layout.mnm_phone_list,arrayList);
                list.setAdapter(cia);
                ((ArrayAdapter<ArrayList<DataProfile>>)list.getAdapter()).notifyDataSetChanged();

                if (arrayList.size() == 4){
                    bAddNewPhone.setEnabled(false);
                }else{
                    bAddNewPhone.setEnabled(true);
                }

                // Rewrites the profile count and profile 0 from the reloaded list.
                saveMyProfileInDB();
                break;
        }
    }

    /**
     * Resets every row flag to off.
     */
    private void initProfileDisturbTurnOff(){
        for (int i = 0; i < profileDisturbTurnOff.length; i++){
            profileDisturbTurnOff[i] = false;
        }
    }

     /**
     * Reads number of profiles from DB.
     */
    private int readNumberOfProfiles(){
        SharedPreferences sps;
        sps = getSharedPreferences("numberProfiles", 0);
        return sps.getInt("numberProfiles", 0);
    }

    /**
     * Save selected profiles.
     */
    private void saveProfileCheck(){
        SharedPreferences sp = getSharedPreferences("profileCheck_", 0);
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 0; i < profileDisturbTurnOff.length; i++){
            editor.putBoolean("profileCheck_" + i, profileDisturbTurnOff[i]);
        }
        editor.commit();
    }

    /**
     * Reads selected profiles from DB.
     */
    private void readProfileCheck(){
        SharedPreferences sp = getSharedPreferences("profileCheck_", 0);
        for (int i = 0; i < profileDisturbTurnOff.length; i++){
            profileDisturbTurnOff[i] = sp.getBoolean("profileCheck_" + i, false);
        }
    }

    /**
     * Saves my profile in DB.
     */
    private void saveMyProfileInDB(){
        DataProfile dp = arrayList.get(0);
        saveNumberProfile();
        SharedPreferences sp = getSharedPreferences("Profile_0", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Label", dp.getLabel());
        editor.putString("Number", dp.getNumber());
        editor.commit();
    }

    /**
     * Reads data from DB into Profile Array.
     */
    private void readFromDB(){
        int numberProfiles = readNumberOfProfiles();
        ArrayList<DataProfile> arr = new ArrayList<DataProfile>();
        DataProfile dp = null;
        // With no count stored, the list starts with the own phone only, labeled with the MyMobile
        // text and the device's number.
        if (numberProfiles == 0){
            dp = new DataProfile((String)getText(R.string.MyMobile), PlatformUtils.getMyPhoneNumber());
            arr.add(dp);
            arrayList = arr;
            saveMyProfileInDB();
        }
        else{
            // Reads files 0 through numberProfiles inclusive; for example, a count of 2 reads
            // Profile_0, Profile_1 and Profile_2.
            for (int index = 0; index < numberProfiles + 1; index++){
                SharedPreferences sp = getSharedPreferences("Profile_" + index, 0);
                // create profile!
                dp = new DataProfile(sp.getString("Label", ""), sp.getString("Number", ""));
                // The raw map is used so that optional schedule keys can be tested for presence
                // before they are cast to Integer.
                Map<String, Object> arrMap = (Map<String, Object>) sp.getAll();
                if (arrMap.get("lenofSchedule") != null){
                    int lenofSchedule = (Integer)arrMap.get("lenofSchedule");
                    for (int i = 0; i < lenofSchedule; i++){
                        // Seven day slots, one per weekday; -1 marks a slot with no stored day.
                        int dd[] = {-1, -1, -1, -1, -1, -1, -1};
                        if ((Integer) arrMap.get("dayAr" + i) != null) {
                            int lenofDayAr = (Integer) arrMap.get("dayAr" + i);
                            for (int j = 0; j < lenofDayAr; j++) {
                                // Keys join the two indexes with no separator; for example,
                                // schedule 1, day 2 is "days_12". Filling stops at the first
                                // missing key.
                                if (arrMap.containsKey("days_" + i + j)) {
                                    dd[j] = (Integer) arrMap.get("days_" + i + j);
                                } else {
                                    break;
                                }
                            }
                            // A schedule is added only when its dayAr<i> count exists.
                            dp.addSchedule((String) arrMap.get("time_" + i), dd);
                        }
                    }
                }

                // add profile!
                if (dp.getLabel().length() > 0){
                    arr.add(dp);
                }
            }
            arrayList = arr;
        }
    }

    public void onBackPressed(){
        Log.d(this.getClass().getName(), "back button pressed");
        Intent intent = new Intent();
        // Reports RESULT_OK with an empty intent, so the calling screen sees a normal return.
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    /**
     * The click has already toggled the check box, so the title and body describe the state the
     * user just chose.
     */
    public MnmDlg createDialog(){
        int title = R.string.titleDoNotDisturbEnabled;
        int body = R.string.bodyTurnoffDoNotDisturb;
        if (!cbDoNotDistrub.isChecked()) {
            title = R.string.titleDoNotDisturbEnabled;
            body = R.string.bodyTurnoffDoNotDisturb;
        }
        else {
            title = R.string.titleDoNotDisturbDisabled;
            body = R.string.bodyTurnonDoNotDisturb;
        }
        MnmDlg newDialog = new MnmDlg(CallManagerScreen.this, title, body,
                0, R.string.cancel, R.string.ok , new AlertDlgInterface() {

            @Override
            public void handleSecondary2Button(View view, boolean checkState) {
            }

            @Override
            public void handleSecondary1Button(View view, boolean checkState) {
                Log.d("CallManagerScreen", "AlertDlg handleSecondaryButton");
                // This button flips the check box back, undoing the click that opened the dialog.
                cbDoNotDistrub.setChecked(!cbDoNotDistrub.isChecked());
            }

            @Override
            public void handlePrimaryButton(View view, boolean checkState) {
                // This button keeps the new check box state as it is.
                Log.d("CallManagerScreen", "AlertDlg handlePrimaryButton");

            }
        });
        newDialog.show();
        return newDialog;
    }
    @Override
    public void onClick(View v) {
        // The check box's own listener fires after it has toggled, so isChecked() gives the new
        // state.
        if (v.getId() == cbDoNotDistrub.getId()) {
            TextView tvDoNotDistrub = (TextView) findViewById(R.id.callMobile);
            CharSequence s;
            if (!cbDoNotDistrub.isChecked()) {
                s = getText(R.string.mnmNotifcation);
            }
            else{
                s = getText(R.string.CallMobile);
            }
            tvDoNotDistrub.setText(s);
            tvDoNotDistrub.invalidate();
            // The notification is posted on every toggle, whether the box was turned on or off.
            showNotif();
            createDialog();
        }
        if (v.getId() == bAddNewPhone.getId()) {
            // Before opening AddPhoneScreen, it saves the own profile, the count and the row
            // flags. The reload in onActivityResult then starts from the current state.
            if (arrayList.size() != 4) {
                saveMyProfileInDB();
                saveNumberProfile();
                saveProfileCheck();
                Intent intent = new Intent(CallManagerScreen.this, AddPhoneScreen.class);
                // -1 asks AddPhoneScreen for a new profile; rows pass their own position (0 or
                // more) instead.
                intent.putExtra("listPosition", -1);
                startActivityForResult(intent, IRequestCodes.SCREEN_NAME_ADD_PHONE);

            }
         }
    }

    /**
     * Tapping the notification reopens this screen, and FLAG_AUTO_CANCEL removes it after the tap.
     * The same notify id is used each time, so a new post replaces the previous one rather than
     * stacking.
     */
    private void showNotif(){
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.ststusiconalert;
        CharSequence tickerText = getText(R.string.mnmNotifcation);
        CharSequence contentTitle = getText(R.string.mnmTitleNotifcationOn);
        CharSequence contentText;
        long when = System.currentTimeMillis();
        contentText = tickerText;

        Intent notificationIntent = new Intent(this, CallManagerScreen.class);
        // Request code 0 and no flags, so later calls reuse the same pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification;
        // API levels from LOLLIPOP use the platform builder in the helper below; older levels use
        // the support library builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification = buildPreLollipopNotification(icon, tickerText, contentTitle, when, contentText, contentIntent);
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(icon)
                    .setTicker(tickerText)
                    .setWhen(when)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .build();
        }


        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The custom layout replaces the built content view, so the shade shows
        // mnm_notification_layout rather than the title and text set above.
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.mnm_notification_layout);
        notification.contentView = contentView;
        mNotificationManager.notify(R.string.mnmNotifcation, notification);
    }

    /**
     * Builds the notification with the platform builder; the annotation lets the builder calls
     * compile below their API level.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildPreLollipopNotification(int icon, CharSequence tickerText, CharSequence contentTitle, long when, CharSequence contentText, PendingIntent contentIntent) {
        Notification notification;
        notification = new Notification.Builder(this)
                .setSmallIcon(icon)
                .setTicker(tickerText)
                .setWhen(when)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .build();
        return notification;
    }

    /**
     * Stores the profile count, which includes the own phone at index 0.
     */
    private void saveNumberProfile(){
        SharedPreferences sps;
        SharedPreferences.Editor edit;
        sps = getSharedPreferences("numberProfiles", 0);
        edit = sps.edit();
        edit.putInt("numberProfiles", arrayList.size());
        edit.commit();
    }


    /**
     * Binds the profile list to rows. Row state comes from profileDisturbTurnOff by position, so
     * flags follow positions, not profiles. Its check boxes write back into that array.
     */
    private class ContactInfoAdapater extends ArrayAdapter<DataProfile> {
        private LayoutInflater inflater = null;
        private List<DataProfile> objects = null;

        public ContactInfoAdapater(Context context, int textViewResourceId, List<DataProfile> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // assign the view we are converting to a local variable

            View v = convertView;

            // Reuses a recycled row when one is passed in and inflates a new one only when needed.
            if(v == null){
                v = inflater.inflate(R.layout.mnm_phone_list, parent, false);
            }
            list = (ListView) findViewById(R.id.listProfile);
            // A non-null first schedule slot is what marks a profile as having a schedule in this
            // adapter, the global check box handlers and the posts.
            if (objects.get(position).getSchedule()[0] != null) {
                CheckBox cbox = (CheckBox) v.findViewById(R.id.bcheckBoxProfile);
                if(profileDisturbTurnOff[position]){
                    cbox.setChecked(true);
                }
                Drawable drawable;
                if (cbox.isChecked()) {
                    drawable = getResources().getDrawable(R.drawable.device_schedule_icon_enabled);
                } else {
                    drawable = getResources().getDrawable(R.drawable.device_schedule_icon_disabled);
                }
                ImageView img = (ImageView) v.findViewById(R.id.scheduleIcon);
                img.setImageDrawable(drawable);
            }
            // The label and number are read from the row's text views, which the end of getView
            // filled from the same position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveProfileCheck();
                    String title = ((TextView) v.findViewById(R.id.mnmScreen_phoneLabel)).getText().toString();
                    String number = ((TextView) v.findViewById(R.id.mnmScreen_phoneNumber)).getText().toString();
                    Intent intent = new Intent(CallManagerScreen.this, AddPhoneScreen.class);
                    intent.putExtra("Label", title);
                    intent.putExtra("Number", number);
                    intent.putExtra("listPosition", position);
                    startActivityForResult(intent, IRequestCodes.SCREEN_NAME_ADD_PHONE);
                }
            });
            CheckBox cbox = (CheckBox) v.findViewById(R.id.bcheckBoxProfile);
            // A row with no first schedule cannot be toggled. When the global check box is on,
            // every row is shown unchecked and disabled. Its flag stays as it was, so turning the
            // global box off restores it.
            if (objects.get(position).getSchedule()[0] == null) {
                cbox.setEnabled(false);
            }
            else if (cbDoNotDistrub.isChecked()) {
                cbox.setChecked(false);
                cbox.setEnabled(false);
                // A freshly inflated row has no convertView; its icon was already set by the block
                // above.
                if(convertView != null) {
                    ImageView img = (ImageView) convertView.findViewById(R.id.scheduleIcon);
                    img.setImageDrawable(getResources().getDrawable(R.drawable.device_schedule_icon_disabled));
                }
            }
            else{
                cbox.setEnabled(true);
                cbox.setChecked(profileDisturbTurnOff[position]);
                if(convertView != null) {
                    ImageView img = (ImageView) convertView.findViewById(R.id.scheduleIcon);
                    img.setImageDrawable(getResources().getDrawable(profileDisturbTurnOff[position] ? R.drawable.device_schedule_icon_enabled : R.drawable.device_schedule_icon_disabled));
                }
            }

            // Records the new state in the row's flag and redraws the list. The flag is only kept
            // in memory until saveProfileCheck runs.
            cbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox)v;
                    if (objects.get(position).getSchedule()[0] != null) {
                        Drawable drawable;
                        if (check.isChecked()) {
                            profileDisturbTurnOff[position] = true;
                            drawable = getResources().getDrawable(R.drawable.device_schedule_icon_enabled);
                        }
                        else{
                            profileDisturbTurnOff[position] = false;
                            drawable = getResources().getDrawable(R.drawable.device_schedule_icon_disabled);
                        }
                        if(convertView != null) {
                            ImageView img = (ImageView) convertView.findViewById(R.id.scheduleIcon);
                            img.setImageDrawable(drawable);
                        }
                    }
                    notifyDataSetChanged();
                }
            });


            TextView phoneNumber = (TextView)v.findViewById(R.id.mnmScreen_phoneNumber);
            // Opens the same editor as a row tap, but takes the label and number from the list
            // itself.
            phoneNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CallManagerScreen.this, AddPhoneScreen.class);
                    intent.putExtra("Label", objects.get(position).getLabel());
                    intent.putExtra("Number", objects.get(position).getNumber());
                    intent.putExtra("listPosition", position);
                    startActivityForResult(intent, IRequestCodes.SCREEN_NAME_ADD_PHONE);

                }
            });

            TextView phoneLabel = (TextView)v.findViewById(R.id.mnmScreen_phoneLabel);
            // The own phone at position 0 gets a different typeface from the rest.
            if (position == 0) {
                phoneLabel.setTypeface(FontUtils.getCVTypeface(4, CallManagerScreen.this));
            }
            phoneLabel.setText(((ArrayList<DataProfile>) objects).get(position).getLabel());
            phoneNumber.setText(((ArrayList<DataProfile>) objects).get(position).getNumber());

            return v;
        }
    }

    /**
     * Runs on a background thread. It reads the server's destination groups for this device from
     * data[0].data.DestinationGroups, each with a Pattern holding Name, Number and
     * CallPresentation.
     */
    private void sendGetReqConfiguration(){
        MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
        String prefixUrl = settings.getMetaSwitchURIFromSettings() + "session";

       try {
           String contentResponse;
           contentResponse = HttpController.INSTANCE.handleGet(prefixUrl, "/line/data.js?data=Meta_SubscriberDevice_MetaSphere_ICM?device=" + PlatformUtils.getMyPhoneNumber(), null);

            if (contentResponse != null) {
                JSONObject mnrConfigurationObj = new JSONObject(contentResponse);
                JSONArray MetaSubscriberDeviceAr = mnrConfigurationObj.getJSONArray("data").getJSONObject(0).getJSONObject("data").getJSONArray("DestinationGroups");

                JSONObject mnrConfigurationParse;
                final ArrayList<DataProfile> devices = new ArrayList<DataProfile>();
                // The local own-phone profile is kept at index 0 in place of the server's first
                // group.
                devices.add(arrayList.get(0));
                for (int i = 0; i < MetaSubscriberDeviceAr.length(); i++){
                    mnrConfigurationParse  = MetaSubscriberDeviceAr.getJSONObject(i).getJSONObject("Pattern");
                    // Group 1 is the user's own number; unused groups are named NOTPRESENT. A name
                    // carries the status prefix sent with it, e.g. "DISABLE: Office".
                    String name = mnrConfigurationParse.getString("Name");
                    if (i > 0 && !name.equals("NOTPRESENT")) {
                        // Strips the status prefix: for "DISABLE: Office", indexOf(": ") is 7, so
                        // the label starts at 9 and is "Office". If a name has no ": ", indexOf
                        // returns -1 and only the first character is dropped.
                        devices.add(new DataProfile(name.substring(name.indexOf(": ") + 2), mnrConfigurationParse.getString("Number"),
                                mnrConfigurationParse.getBoolean("CallPresentation")));
                    }
            }
                // The new profiles carry no schedules; sendGetReqSchedule fills them in afterward.
                // A new list object needs a new adapter, and both must be set on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        arrayList = devices;
                        list.setAdapter(new ContactInfoAdapater(CallManagerScreen.this, R.layout.mnm_phone_list, arrayList));
                    }
                });
            }
        } catch (EncoreHTTPRequestHandlerException e) {
            // On an HTTP or parse failure, the error is logged and the shown list is left
            // unchanged.
            Log.e(TAG, "sendGetReqConfiguration", e);
        } catch (JSONException e) {
            Log.e(TAG, "sendGetReqConfiguration", e);
        }
    }

    /**
     * Fills the configuration template with the global state and one set of placeholders per
     * profile, then posts it as a multipart body.
     */
    private void sendPostConfigurationToMS(){
        MNRTempleateConfiguration mnrSend = new MNRTempleateConfiguration("MNRConfigureTemplate.txt", getBaseContext(), arrayList.size());
        DataProfile dp = null;
        mnrSend.replaceDND_SETTING(getCbDoNotDistrubValue());

        if (cbDoNotDistrub.isChecked() || isSchedules){
            mnrSend.replaceDND_SETTING(FALSE);
        }
        else{
            mnrSend.replaceDND_SETTING(TRUE);
        }

        mnrSend.replaceDND_SETTING(getCbDoNotDistrubValue());

        // Turned off when the global check box is on or when any row flag is set.
        if (cbDoNotDistrub.isChecked() || isPofileDisturbTurnOff()){
            mnrSend.replaceBASIC_SIMRING_ACTIVE(FALSE);
        }
        else                                                      {
            mnrSend.replaceBASIC_SIMRING_ACTIVE(TRUE);
        }

        // ACTIVE_CHOICE_ENUM DISABLED Global setting/use none:1
        // ACTIVE_CHOICE_ENUM Enabled Global setting/use all:2
        // ACTIVE_CHOICE_ENUM Global setting/use schedule: 3
        if (cbDoNotDistrub.isChecked()){
            mnrSend.replaceACTIVE_CHOICE_ENUM("1");
        }
        else {
            if (isPofileDisturbTurnOff()) {
                mnrSend.replaceACTIVE_CHOICE_ENUM("3");
            }
            mnrSend.replaceACTIVE_CHOICE_ENUM("2");
        }


        // Template slots are 1-based, while arrayList and the flags are 0-based, hence index - 1.
        for (int index = 1 ; index < arrayList.size() + 1; index++){
             dp = arrayList.get(index -1);

            mnrSend.replacePHONE_NO_byIndex(index, dp.getNumber());
            String disableOrEnable;

            if (profileDisturbTurnOff[index - 1])
            {
                // These prefixes are what sendGetReqConfiguration later strips from the group
                // names.
                disableOrEnable = "ENABLED: ";
            }else{
                disableOrEnable = "DISABLE: ";
            }

            if (index == 1) {
                // The own phone in slot 1 gets only the status prefix and no label. Other slots
                // get prefix and label, e.g. "ENABLED: Office".
                mnrSend.replacePHONE_NAME_byIndex(index, disableOrEnable);
            }
            else {
                mnrSend.replacePHONE_NAME_byIndex(index, disableOrEnable + dp.getLabel());
            }
            mnrSend.replacePHONE_CP_byIndex(index, dp.getStrCallPresentation());
        }

        MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
        try {
            String prefixUrl = settings.getMetaSwitchURIFromSettings() + "session";
            String suffixpostURL = "/line/data";

            String strFile = mnrSend.getFileString();

            // The text is parsed only to log it. A parse failure is logged, and the post below
            // still sends the raw text.
            try {
                JSONObject mnrConfigurationObj = new JSONObject(strFile);;
                String test = mnrConfigurationObj.toString();

                Log.i("Send Req:", test);

            } catch (JSONException e1) {
                Log.e(e1);
            }

            // The part is named for this device's configuration data and carries the filled
            // template text.
            MultipartEntity entity = HTTPRequestHandler.buildMultiPartEntity("Meta_SubscriberDevice_MetaSphere_ICM?device=" + PlatformUtils.getMyPhoneNumber(), mnrSend.getFileString());

            String contentResponse[];
            contentResponse = HttpController.INSTANCE.handlePost(prefixUrl, suffixpostURL, entity, null, false);
            if (contentResponse != null){
                Log.i("sendPostConfigurationToMS:", contentResponse[0]);
            }

        } catch (Exception ex){
            // Any failure, including network errors, is only logged; nothing is retried or shown
            // to the user.
            Log.e("CallManager", "Exception occured r-> ", ex);
        }
    }

    /**
     * Checks all four flags, even those past the current profile count.
     */
    private boolean isPofileDisturbTurnOff() {
        for (int i = 0; i < profileDisturbTurnOff.length; i++){
            if(profileDisturbTurnOff[i]){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one weekly entry as JSON text: ScheduleType, Days as an array of {"_": day} objects,
     * EndTime and StartTime. On a JSON error it returns null.
     */
    private synchronized String getJsonEntriesSch(DataSchedule ds, boolean isJsonForGroup){
        JSONObject jObj = new JSONObject();
        String str = null;
        JSONObject json;
        JSONObject jsonWeek;
        JSONObject jsonEnd;
        JSONObject jsonStart;
        try {
            JSONArray jArr = new JSONArray();
            JSONObject jsonDay;
            // Per-phone entries use getMarksDays; group entries from the merged timeline use
            // getDays.
            int ar[] = ds.getMarksDays();
            if (isJsonForGroup){
                ar = ds.getDays();
            }

            for (int i = 0; i < ar.length; i++) {
                jsonDay = new JSONObject();
                jArr.put(jsonDay.put("_", ar[i]));
            }

            Log.i("jArr.toString()", jArr.toString());

            json = new JSONObject();
            jsonWeek = new JSONObject();
            json.put("ScheduleType", jsonWeek.put("_", "WeeklySched"));
            json.put("Days", jArr);
            jsonEnd = new JSONObject();
            json.put("EndTime", jsonEnd.put("_", ds.getEndTime()));
            jsonStart = new JSONObject();
            json.put("StartTime", jsonStart.put("_", ds.getStartTime()));
            JSONArray jsonObj = new JSONArray();
            jsonObj.put(json);
            // The entry is wrapped in {"":[...]} and unwrapped by position. substring(5) drops the
            // five characters {"":[ and the final cut drops ]}. For example, {"":[{"A":1}]}
            // becomes {"A":1}.
            jObj.put("", jsonObj);
            str = jObj.toString().trim();
            str = str.substring(5);
            str = str.substring(0, str.length() - 2);
            String repRight = "\"[";
            String repLeft = "]\"";
            String repR = "[";
            String repL = "]";
            // Days is put as jArr itself, so it is serialized as an array. Dropping any quote
            // before [ and after ] keeps that value an array before the text is parsed again.
            str = str.replace(repRight, repR);
            str = str.replace(repLeft, repL);

            // Reparsing checks that the trimmed text is a valid object and reserializes it.
            JSONObject json1 = new JSONObject(str);
            str = json1.toString();

        } catch (JSONException e) {
            Log.e(TAG, "Catched JSONException", e);
        }
         return str;
    }

    /**
     * Fills four phone slots with three schedule slots each, from arrayList, then posts the
     * result. Each profile also goes into MergeProfileintoGroups, whose per-day timeline becomes
     * the group entries.
     */
    private void sendPostScheduleToMS(){
        MNRScheduleTempleate mnrSend = new MNRScheduleTempleate("MNRScheduleTemplate.txt", getBaseContext());

        int maxSch = 4;
        int maxPhone = 5;
        DataSchedule ds;
        String str, strEntriesDummyPhone;
        MergeProfileintoGroups mProfileGroup = new MergeProfileintoGroups();

        // phoneIndex runs from 1 to 4 and sch from 1 to 3, since both limits are exclusive.
        for (int phoneIndex = 1; phoneIndex < maxPhone; phoneIndex++){
            DataProfile dp;
            if (phoneIndex - 1 < arrayList.size()){
                dp = arrayList.get(phoneIndex - 1);
                if (dp.getAvailableSchedule() != 0) {
                    for (int sch = 1; sch < maxSch; sch++) {
                        if (dp.getSchedule()[sch - 1] != null) {
                            ds = dp.getSchedule()[sch - 1];
                            // Ids that carry a schedule end in -Enabled. For example, a second
                            // phone with only its first schedule gives "Dummy-Phone2-Sch1-Enabled"
                            // with entries, and Sch2 and Sch3 with empty entries.
                            str = "Dummy-Phone" + phoneIndex + "-Sch" + sch + "-Enabled";
                            strEntriesDummyPhone = getJsonEntriesSch(ds, false);
                        }else{
                            ds = dp.getSchedule()[sch - 1];
                            str = "Dummy-Phone" + phoneIndex + "-Sch" + sch;
                            strEntriesDummyPhone = "";
                        }
                        mnrSend.replaceDUMMY_IndexPhoneIndexSch(phoneIndex, sch, str);
                        mnrSend.replaceDUMMY_PHONE_Index_SCH_Index(phoneIndex, sch, strEntriesDummyPhone);
                    }
                }else {
                    // A profile with no available schedule still has all three placeholders
                    // replaced, with plain ids and empty entries.
                    for (int sch = 1; sch < maxSch; sch++) {
                       str = "Dummy-Phone" + phoneIndex + "-Sch" + sch;
                       strEntriesDummyPhone = "";
                       mnrSend.replaceDUMMY_IndexPhoneIndexSch(phoneIndex, sch, str);
                       mnrSend.replaceDUMMY_PHONE_Index_SCH_Index(phoneIndex, sch, strEntriesDummyPhone);
                   }
                }
               // The index set here is the profile's 0-based position in arrayList.
               mProfileGroup.createProfile(dp);
               mProfileGroup.setProfileIndex(phoneIndex-1);
                if(dp.isProfilehasSchedule()){
                    mProfileGroup.updateTimeLine();
                }
            }else{
                // Phone slots past the end of the list get plain ids and empty entries.
                for (int sch = 1; sch < maxSch; sch++) {
                    str = "Dummy-Phone" + phoneIndex + "-Sch" + sch;
                    strEntriesDummyPhone = "";
                    mnrSend.replaceDUMMY_IndexPhoneIndexSch(phoneIndex, sch, str);
                    mnrSend.replaceDUMMY_PHONE_Index_SCH_Index(phoneIndex, sch, strEntriesDummyPhone);
                }
            }
        }

        // Vector i holds the merged entries for day i.
        Vector<Vector<String>> vectors = mProfileGroup.getTimeLine();
        String[] sDayTime = null;
        DataSchedule dataSchedule = null;
        int[] dayArr;
        // A group's placeholder can be replaced only once, so the entries of each group are
        // joined first.
        HashMap<String, String> groupEntries = new HashMap<String, String>();

        for (int i = 0; i < vectors.size(); i++){
            Vector<String> vec = vectors.get(i);
            for (int j = 0; j < vec.size(); j++){
                str = vec.get(j);
                sDayTime = str.split(":");
                // An entry is "group:start,end" and holds no day; its day is the place i of its
                // vector, Sunday first.
                dayArr = new int[] {i};
                String[] sAr;
                sAr = sDayTime[1].split(",");
                // For an entry "A:s,e", this builds schedule "s-e" for group A on day i.
                dataSchedule = new DataSchedule(sAr[0] + "-" + sAr[1], dayArr);
                String js = getJsonEntriesSch(dataSchedule, true);
                // Entries of the same group are joined with ", ", across all days.
                groupEntries.put(sDayTime[0], groupEntries.containsKey(sDayTime[0]) ? groupEntries.get(sDayTime[0]) + ", " + js : js);
            }
        }
        for (Map.Entry<String, String> entry : groupEntries.entrySet()) {
            mnrSend.replaceSCH_GROUP_Index_TIMES(entry.getKey(), entry.getValue());
        }
        // Called only after every group has had its entries put in.
        mnrSend.replaceSCH_GROUP_Index_TIMESDefaultValue();
        mnrSend.printFile();

        MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
        try {
            String prefixUrl = settings.getMetaSwitchURIFromSettings() + "session";
            String suffixpostURL = "/line/data";
            MultipartEntity entity = HTTPRequestHandler.buildMultiPartEntity("Meta_Subscriber_MetaSphere_Schedules?device=" + PlatformUtils.getMyPhoneNumber(), mnrSend.getFileString());

            String contentResponse[];
            // The response is not checked; only exceptions are logged.
            contentResponse = HttpController.INSTANCE.handlePost(prefixUrl, suffixpostURL, entity, null, false);

        } catch (Exception ex){
            Log.e("CallManager", "Exception occured r-> ", ex);
        }
    }

    /**
     * Runs on the get thread after sendGetReqConfiguration. It reads this device's schedule items
     * from data[0].data and gathers their entries into four slots, one per list position.
     */
    private void sendGetReqSchedule(){
        MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
        String prefixUrl = settings.getMetaSwitchURIFromSettings() + "session";

       try {
           String contentResponse;
           contentResponse = HttpController.INSTANCE.handleGet(prefixUrl, "/line/data.js?data=Meta_Subscriber_MetaSphere_Schedules?device=" + PlatformUtils.getMyPhoneNumber(), null);

            if (contentResponse != null) {
                JSONObject mnrConfigurationObj = new JSONObject(contentResponse);
                JSONArray ar = mnrConfigurationObj.getJSONArray("data").getJSONObject(0).getJSONArray("data");
                Log.i("sendGetReqSchedule *", ar.toString());
                JSONObject parse;
                String name;
                String id;

                // The slots start blank, so a phone with no stored items ends up with no
                // schedules.
                final DataProfile dpArr[] = new DataProfile[4];
                for (int dp = 0; dp < dpArr.length; dp++){
                    dpArr[dp] = new DataProfile();
                }
                // The Entries of each Dummy-Phone item attach to the slot its name gives.
                int num = 0;
                for (int i = 0; i < ar.length(); i++){
                    parse  = ar.getJSONObject(i);
                    name = (String)parse.get("Name");
                    id = (String)parse.get("Id");
                    if (id.startsWith("Dummy-Phone")){
                        // The slot comes from the digit after the first "e" in the name. In
                        // "Dummy-Phone2-Sch1" that "e" is at 10, so character 11 is "2" and the
                        // slot is 1. Only one digit is read.
                        int indexOfletterE = name.indexOf("e") + 1;
                        num = Integer.parseInt(name.substring(indexOfletterE, indexOfletterE + 1)) - 1;
                        dpArr[num].setLabel(arrayList.get(0).getLabel());
                        if (!id.contentEquals("Enabled") && !id.contentEquals("Disable")){
                            dpArr[num].setLabel("");
                        }
                    } else {
                        // ScheduleGroup items hold the merged times of all phones, not one phone's.
                        continue;
                    }

                    // Each entry becomes a "start-end" time with its day numbers, added to the
                    // slot. Several items for the same phone add up in one slot.
                    if (!parse.isNull("Entries")){
                        JSONArray entries = (JSONArray)parse.get("Entries");
                        for (int e = 0; e < entries.length(); e++) {
                            parse = entries.getJSONObject(e);
                            JSONArray days = (JSONArray) parse.get("Days");
                            int arrDays[] = new int[days.length()];
                            for (int d = 0; d < days.length(); d++) {
                                arrDays[d] = (Integer) days.get(d);
                            }
                            String end = (String) parse.get("EndTime");
                            String start = (String) parse.get("StartTime");
                            String time = start + "-" + end;
                            dpArr[num].addSchedule(time, arrDays);
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Slot n holds the schedules of the phone at position n of the list.
                        for (int n = 0; n < dpArr.length && n < arrayList.size(); n++) {
                            dpArr[n].setLabel(arrayList.get(n).getLabel());
                            dpArr[n].setNumber(arrayList.get(n).getNumber());
                            dpArr[n].setCallPresentation(arrayList.get(n).getCallPresentation());
                            arrayList.set(n, dpArr[n]);
                        }
                        ((ArrayAdapter<DataProfile>) list.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        } catch (EncoreHTTPRequestHandlerException e) {
            Log.e(TAG, "sendGetReqSchedule", e);
        } catch (JSONException e) {
            Log.e(TAG, "sendGetReqSchedule", e);
        }
    }

    /**
     * Returns the check box state as "true" or "false" and keeps the last value in
     * strDoNotDistrub.
     */
    private String getCbDoNotDistrubValue() {
        if (cbDoNotDistrub.isChecked()) {
            strDoNotDistrub = TRUE;
        }
        else{
            strDoNotDistrub = FALSE;
        }
        return strDoNotDistrub;
    }

}
