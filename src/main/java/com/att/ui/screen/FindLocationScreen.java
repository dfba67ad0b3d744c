/*
 * Lets the user search for a street address or, in business mode, for businesses near an address
 * or the device's own position, and returns the outcome to the calling activity. Each search text
 * is first saved into a per-type history table that feeds the autocomplete dropdowns. The search
 * itself is sent to the SyncManager service as an intent. The reply comes back through the
 * BusinessLogicListener callback locationRetrieved, which either opens the results screen or ends
 * this activity with the data. A business search with no typed address first waits for a GPS fix,
 * then a network fix, on 20 second timers held by one Handler.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.AlternateLocation;
import com.att.uinbox.syncmanager.Business;
import com.att.uinbox.syncmanager.SyncManager;

import java.util.ArrayList;

public class FindLocationScreen extends EncoreActivity implements BusinessLogicListener,
        LocationListener {

    /**
     * Message codes posted with a delay to handlerWaitingForLocation; each marks the end of the 20
     * second wait for one location provider.
     */
    private final static int MESSAGE_WAIT_FOR_GPS_LOCATION = 8001;
    private final static int MESSAGE_WAIT_FOR_WIRELESS_LOCATION = 8002;
    /**
     * The light face is shown while a search field is empty and the book face once it holds text,
     * as switched by the two text watchers in onCreate.
     */
    private static final Typeface fontClearViewLight = FontUtils.getCVTypeface(1);
    private static final Typeface fontClearViewBook = FontUtils.getCVTypeface(2);
    /**
     * Cap on history rows kept per record type; insertLocationSearchIntoDB inserts up to this many
     * and then overwrites existing rows in turn.
     */
    private static final int MAX_LOCATION_SEARCH_ROWS_DB = 100;

    private AutoCompleteTextView searchBuissnesText;
    private AutoCompleteTextView searchAddressText;
    /**
     * Replaced by a new Handler on each startGpsRequest call, so only the latest request's timeout
     * messages are handled.
     */
    private Handler handlerWaitingForLocation;
    /**
     * Fetched lazily in startGpsRequest; cancelGpsRequest checks it for null because it stays null
     * until the first GPS request.
     */
    private LocationManager locationManager = null;
    /**
     * Read from the "searchType" extra; when false the business field is hidden and the search
     * button follows the address field only.
     */
    private boolean isBuissnesScreen = false;
    /**
     * Set once a location fix has sent the FIND_BUSINESS intent, so a timeout that fires
     * afterwards does not start a fallback request.
     */
    private boolean mIsFindBusinessIntentSent = false;

    /**
     * Cursor adapter for the autocomplete fields; each row's "text" column is both the dropdown
     * label and the value written into the field, and typed text is matched against stored
     * searches of this adapter's record type.
     */
    public static class LocationSearchAdaptor extends CursorAdapter implements Filterable {

        public static class ViewHolder {
            public TextView dropDownItemText;
        }

        /**
         * Reused across calls; each row view keeps its own holder in its tag, so this field only
         * ever points at the holder being filled.
         */
        private ViewHolder holder = null;
        private LayoutInflater layoutInflater;
        /**
         * Stays 0 when the two-argument constructor is used; onCreate uses the three-argument form
         * with type 1 or 2.
         */
        private long mRecordType;

        public LocationSearchAdaptor(Context context, Cursor c) {
            super(context, c);
        }

        public LocationSearchAdaptor(Context context, Cursor c, long recordType) {
            this(context, c);
            mRecordType = recordType;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates a dropdown row, sets its font and text from the current cursor row, and
            // stores the holder in the view's tag for bindView.
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.location_dropdown_item, null);
            holder = new ViewHolder();
            holder.dropDownItemText = (TextView) view.findViewById(R.id.dropdownItem);
            holder.dropDownItemText.setTypeface(FontUtils.getCVTypeface(4));
            String text = cursor.getString(cursor.getColumnIndex("text"));
            holder.dropDownItemText.setText(text);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Recycled rows skip inflation: the holder is taken from the tag and only the text is
            // replaced.
            holder = (ViewHolder) view.getTag();
            String text = cursor.getString(cursor.getColumnIndex("text"));
            holder.dropDownItemText.setText(text);
        }

        /**
         * The autocomplete view puts this string into the field when the user picks a suggestion.
         */
        @Override
        public String convertToString(Cursor cursor) {
            return cursor.getString(cursor.getColumnIndex("text"));
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // A filter query provider, when one is set, takes precedence over the built-in history
            // lookup.
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }
            Cursor cursor = null;
            // A null constraint returns a null cursor with no database query.
            if (constraint != null) {
                try {
                    cursor = MBox.getInstance().getLocationSearchByText(mRecordType,
                            constraint.toString());
                } catch (UInboxException e) {
                    // A failed lookup is only logged; the method then returns null, so no
                    // suggestions are shown.
                    Log.e("location",
                            "Error when runing a query search text in  location search. text="
                                    + constraint);
                }
            }
            return cursor;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_find_an_address_screen);

        Intent intent = getIntent();
        if (intent != null) {
            // Chooses business mode or address-only mode for the rest of the screen.
            isBuissnesScreen = getIntent().getExtras().getBoolean("searchType");
        }
        searchBuissnesText = (AutoCompleteTextView) findViewById(R.id.serachLocationBuisness);
        searchAddressText = (AutoCompleteTextView) findViewById(R.id.searchLocationField);

        searchBuissnesText.setHint(R.string.locaitonBuisnnesSeraching);
        searchAddressText.setHint(R.string.locationSerachingEditBox);

        searchBuissnesText.setTypeface(fontClearViewLight);
        searchAddressText.setTypeface(fontClearViewLight);

        // record type 1 = address searches, 2 = business searches
        long recordType = 1L;
        // Both history queries share one try block, so if the address query throws, the business
        // query is skipped too and neither field gets an adapter.
        try {

            Cursor cursorAddress = MBox.getInstance().getLocationSearchByType(recordType);
            // Managed cursors follow the activity lifecycle, so they are not closed by hand here.
            startManagingCursor(cursorAddress);
            LocationSearchAdaptor adapter = new LocationSearchAdaptor(FindLocationScreen.this,
                    cursorAddress, recordType);
            searchAddressText.setAdapter(adapter);

            recordType = 2L;
            Cursor cursorBusiness = MBox.getInstance().getLocationSearchByType(recordType);
            startManagingCursor(cursorBusiness);
            adapter = new LocationSearchAdaptor(FindLocationScreen.this, cursorBusiness, recordType);
            searchBuissnesText.setAdapter(adapter);

        } catch (UInboxException e) {
            e.printStackTrace();
        }
        TextView title = (TextView) findViewById(R.id.locationTitle);
        title.setTypeface(FontUtils.getCVTypeface(4, this));
        title.setText(R.string.locationTitle);

        // In address mode only the address field and its title stay visible.
        if (!isBuissnesScreen) {
            searchBuissnesText.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.locationTitle)).setText(R.string.FindABusinessTitle);
        }

        // On the business screen the title is hidden while the address field has focus, leaving
        // room for the dropdown, and shown again when focus leaves.
        searchAddressText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasfocus) {
                if (isBuissnesScreen) {
                    if (!hasfocus) {
                        ((TextView) findViewById(R.id.locationTitle)).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) findViewById(R.id.locationTitle)).setVisibility(View.GONE);
                    }
                }
            }
        });

        // Pressing Enter in the business field moves focus to the address field so the user can
        // type the location next.
        searchBuissnesText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) searchBuissnesText
                                .getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (imm != null) {

                            searchAddressText.setFocusable(true);
                            searchAddressText.requestFocus();
                        }
                    }
                }
                // Returning false lets the key event go on to the view's default handling.
                return false;
            }
        });

        searchAddressText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) searchAddressText
                                .getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (imm != null) {
                            // Enter in the address field closes the soft keyboard and brings back
                            // the title hidden by the focus listener.
                            imm.hideSoftInputFromWindow(searchAddressText.getWindowToken(), 0);

                            TextView title = (TextView) findViewById(R.id.locationTitle);
                            title.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return false;
            }
        });

        final Button searchButton = (Button) findViewById(R.id.locaitonSearchButton);
        searchButton.setTypeface(FontUtils.getCVTypeface(2, this));
        // Registration is needed for locationRetrieved to receive the service's reply; onDestroy
        // removes it.
        BusinessLogicReceiver.addBusinessLogicListener(this);

        // The button starts disabled and unfocusable; the text watchers below enable it once the
        // field that drives the current mode holds text.
        searchButton.setEnabled(false);
        searchButton.setFocusable(false);
        searchButton.setFocusableInTouchMode(false);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each non-empty field is saved to its history before the search runs. On the
                // business screen both fields are saved, business text as type 2 and address as
                // type 1.
                String searchText = null;
                if (isBuissnesScreen) {
                    ((TextView) findViewById(R.id.locationTitle)).setVisibility(View.VISIBLE);
                    searchText = searchBuissnesText.getText().toString();
                    if (!TextUtils.isEmpty(searchText)) {
                        insertLocationSearchIntoDB(2L,
                                searchText);
                    }
                    searchText = searchAddressText.getText().toString();
                    if (!TextUtils.isEmpty(searchText)) {
                        insertLocationSearchIntoDB(1L,
                                searchText);
                    }

                } else {
                    searchText = searchAddressText.getText().toString();
                    if (!TextUtils.isEmpty(searchText)) {
                        insertLocationSearchIntoDB(1L,
                                searchText);
                    }
                }
                // The search runs even when the saved texts were empty; the button state is what
                // keeps an empty main field from reaching here.
                if (isBuissnesScreen) {
                    findBusiness();
                } else {
                    findAddress();
                }
            }

        });

        searchAddressText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On the address screen this field enables the button. On the business screen it
                // only hides the title, and the button depends on the business field alone.
                if (searchAddressText.length() > 0) {
                    if (!isBuissnesScreen) {
                        searchButton.setEnabled(true);
                        searchButton.setFocusable(true);
                    } else {
                        ((TextView) findViewById(R.id.locationTitle)).setVisibility(View.GONE);
                    }
                    searchAddressText.setTypeface(fontClearViewBook);
                } else {
                    if (!isBuissnesScreen) {
                        searchButton.setEnabled(false);
                        searchButton.setFocusable(false);
                    }
                    searchAddressText.setTypeface(fontClearViewLight);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchBuissnesText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the address watcher, but only drives the button on the business screen.
                if (searchBuissnesText.length() > 0) {
                    if (isBuissnesScreen) {
                        searchButton.setEnabled(true);
                        searchButton.setFocusable(true);
                    }
                    searchBuissnesText.setTypeface(fontClearViewBook);
                } else {
                    if (isBuissnesScreen) {
                        searchButton.setEnabled(false);
                        searchButton.setFocusable(false);
                    }
                    searchBuissnesText.setTypeface(fontClearViewLight);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops the managed dialogs built by onCreateDialog so none is restored or left open when
        // the activity comes back.
        removeDialog(7);
        removeDialog(4);
        removeDialog(5);
        removeDialog(6);
    }

    /**
     * Keeps a rolling history of at most MAX_LOCATION_SEARCH_ROWS_DB entries per record type, with
     * a write counter stored in settings under a separate key per type. Up to 100 writes add new
     * rows; after that each write overwrites row (count mod 100), with 0 mapped to 100. The
     * counter is saved only when the database call succeeds.
     */
    private void insertLocationSearchIntoDB(long recordType, String searchText) {

        MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;
        long insertCount = 0L;

        if (recordType == 2L) {
            insertCount = settings.getLongFromSettings("InsertDBCountBusiness");
            // A stored -1 is treated as 0 before incrementing, so a fresh counter's first write
            // gets count 1 and a new row.
            if (insertCount == -1) {
                insertCount++;
            }
            insertCount++;

        } else {
            insertCount = settings.getLongFromSettings("InsertDBCountAddress");
            if (insertCount == -1) {
                insertCount++;
            }
            insertCount++;
        }
        try {
            // Example: stored 99 becomes 100, which is at most 100, so a new row is created.
            if (insertCount <= MAX_LOCATION_SEARCH_ROWS_DB) {
                MBox.getInstance().createLocationSearchTextEntry(recordType, searchText);
            } else {

                // Example: stored 100 becomes 101 and row 1 is overwritten; stored 199 becomes
                // 200, 200 mod 100 is 0, so row 100 is overwritten.
                long rowIndex = insertCount % MAX_LOCATION_SEARCH_ROWS_DB;

                if (rowIndex == 0) {
                    rowIndex = rowIndex + MAX_LOCATION_SEARCH_ROWS_DB;
                }
                MBox.getInstance().updateLocationSearchRow(recordType, searchText, rowIndex);
            }
            Log.d("location", "insertLocationSearchIntoDB insertCount =" + insertCount);
            // Keeps the stored counter within 1..200 while preserving the row order. Example: 200
            // mod 200 is 0, which is saved as 100, so the next write becomes 101 and overwrites
            // row 1 again, not a new insert.
            insertCount = insertCount % (MAX_LOCATION_SEARCH_ROWS_DB * 2);
            if (insertCount == 0) {
                insertCount = insertCount + MAX_LOCATION_SEARCH_ROWS_DB;
            }

            // The updated counter goes back under the same key it was read from.
            if (recordType == 2L) {
                settings.saveInSettings("InsertDBCountBusiness", insertCount, true);
            } else {
                settings.saveInSettings("InsertDBCountAddress", insertCount, true);
            }

        } catch (UInboxException e) {
            Log.e("Error when inerting or updating location search" + searchText);
        }
    }

    /**
     * Removes any pending provider timeouts, cancels the service-side location request and stops
     * GPS or network updates; every dialog's button calls this.
     */
    private void cancelMyLocationRequest() {
        if (null != handlerWaitingForLocation) {
            handlerWaitingForLocation.removeMessages(MESSAGE_WAIT_FOR_GPS_LOCATION);
            handlerWaitingForLocation.removeMessages(MESSAGE_WAIT_FOR_WIRELESS_LOCATION);
        }
        SyncManager.EncoreLocationManager.cancelGetLocation();
        cancelGpsRequest();
    }

    @Override
    protected void onDestroy() {

        // Removes the listener added in onCreate and stops timers and location updates, so no
        // callback or fallback intent runs after the activity is gone.
        BusinessLogicReceiver.removeBusinessLogicListener(this);
        if (null != handlerWaitingForLocation) {
            handlerWaitingForLocation.removeMessages(MESSAGE_WAIT_FOR_GPS_LOCATION);
            handlerWaitingForLocation.removeMessages(MESSAGE_WAIT_FOR_WIRELESS_LOCATION);
        }
        cancelGpsRequest();
        super.onDestroy();
    }

    /**
     * Get the user's location and find businesses in the area that match the
     * specified search term.
     */
    private void findBusiness() {

        // Dialog 7 is the searching dialog with a cancel button; locationRetrieved removes it when
        // any reply arrives.
        showDialog(7);
        String searchAddressValue = searchAddressText.getText().toString();
        Log.d("location", "FindLocationScreen Find a buissness. Business enterd by the user = "
                + searchBuissnesText.getText().toString());

        // Check whether the user declined the location permission dialog
        boolean isGpsPermassionDeclined = 0L == MetaSwitchSettings.INSTANCE
                .getLongFromSettings("PermissionDialogState", -1L);

        // The device's own position is used only when permission was not declined and the address
        // field is empty or holds exactly the hint text. Otherwise, including when permission was
        // declined and the field is empty, the search goes to the service with the typed address.
        if (!isGpsPermassionDeclined
                && ("".equals(searchAddressValue)
                || (searchAddressValue.equals(getString(R.string.locationSerachingEditBox))))) {

            // Start the GPS system
            Log.d("location",
                    "FindLocationScreen Find a buissness. Starting GPS to get device location for Address = ");
            startGpsRequest();

        } else {
            // Search around the entered address
            Intent intent = new Intent("com.att.action.REFRESH", null, EncoreApplication.getContext(),
                    SyncManager.class);
            intent.putExtra("synmanager-action",
                    "FIND_BUSINESS");

            Log.d("location", "FindLocationScreen Find a buissness. Address enterd by the user = "
                    + searchAddressValue);
            intent.putExtra("searchTerm", searchBuissnesText.getText()
                    .toString());
            intent.putExtra("address", searchAddressValue);
            // The service replies through locationRetrieved with a business list, alternative
            // locations, or an error status.
            startService(intent);
        }
    }

    /**
     * Look up the location of the address entered by the user.
     */
    private void findAddress() {

        // Unlike findBusiness, no device location is involved; the typed address is sent as is.
        showDialog(7);

        Intent intent = new Intent("com.att.action.REFRESH", null, EncoreApplication.getContext(),
                SyncManager.class);

        String searchAddressValue = searchAddressText.getText().toString();
        Log.d("location", "FindLocationScreen Find an Address. Address enterd by the user = "
                + searchAddressValue);
        intent.putExtra("synmanager-action", "FIND_ADDRESS");

        intent.putExtra("address", searchAddressValue);
        startService(intent);
    }

    /**
     * Of the listener callbacks, only locationRetrieved acts on what it receives; this one logs,
     * and the others below are empty.
     */
    @Override
    public void newMessageReceived(long msgId, long parentId) {
        Log.i("readStateChanged - DO NOTHING");
    }

    @Override
    public void uinboxUpdated(long msgId) {

    }

    @Override
    public void messageSendProgress(long msgId, double percentageCompleted) {

    }

    @Override
    public void updateUploadBar(double percentage) {

    }

    @Override
    public void messageSent(long msgId) {

    }

    @Override
    public void messageSendError(long msgId, String errMsg) {

    }

    @Override
    public void notifyDeleteCompleted() {

    }

    @Override
    public void mergeCompleted(Intent intent) {

    }

    @Override
    public void notifyVoiceMailAluSetupUpdate() {

    }

    @Override
    public void notifyImapResult(int state, int resultCode) {

    }

    @Override
    public void notifyFirstALUSyncCompleted() {

    }

    @Override
    public void locationRetrieved(Intent data) {
        Intent intent = null;

        String action = data.getAction();
        int status = data.getIntExtra("statusCode", 0);

        // Always finish the progress dialog
        removeDialog(7);

        // If we already canceled this location request, just bail
        if (true == SyncManager.EncoreLocationManager.isGetLocationCanceled()) {
            return;
        }

        // A non-zero status means an error: dialog 6 (the SD card message) when locationImage is
        // "unmouted", otherwise dialog 5 (the search error message). The success branches are
        // skipped.
        if (status != 0) {

            String locationType = data.getStringExtra("locationImage");
            if ("unmouted".equals(locationType)) {
                showDialog(6);
            } else {
                showDialog(5);
            }
        } else if (action.equals("com.att.action.SEARCH_BUSINESS_FINISHED")) {

            @SuppressWarnings("unchecked")
            ArrayList<Business> list = (ArrayList<Business>) data
                    .getSerializableExtra("businessList");

            // A null or empty list shows dialog 4, the no-location-found message, instead of
            // opening the results screen.
            if (list != null && !list.isEmpty()) {

                // The reply intent, with all its extras, is redirected to the results screen; that
                // screen's result comes back through onActivityResult.
                intent = data;
                intent.setClass(EncoreApplication.getContext(), FindLocationResultsScreen.class);
                Log.d("location", "FindLocationScreen:locationRetrieved. business list received  ");
                startActivityForResult(intent, 1);

            } else {
                showDialog(4);
            }
        } else if (action.equals("com.att.action.SEARCH_BUSINESS_SHOW_ALTRNATIVE_LOCATIONS")) {
            @SuppressWarnings("unchecked")
            ArrayList<AlternateLocation> list = (ArrayList<AlternateLocation>) data
                    .getSerializableExtra("alternateLocationList");

            if (list != null && !list.isEmpty()) {

                Log.d("location", "FindLocationScreen:locationRetrieved. alternative locations list received  ");
                intent = data;
                intent.setClass(EncoreApplication.getContext(), FindLocationResultsScreen.class);
                startActivityForResult(intent, 1);
            } else {
                showDialog(4);
            }

        } else if (action.equals("com.att.action.GET_LOCATION_BY_ADDRESS_FINISHED")) {
            // An address lookup returns straight to the caller with the service's intent as result
            // data.
            setResult(RESULT_OK, data);
            finish();

        } else

        if ("com.att.action.GET_BUSINESS_LOCATION_FINISHED".equals(action)) {
            setResult(RESULT_OK, data);
            finish();
        } else

        {
            // Any other action counts as nothing found.
            showDialog(4);
        }
    }

    /**
     * Ask for my location using GPS provider.
     */
    private void startGpsRequest() {

        // Cleared before a new request so a flag left from an earlier fix cannot block this
        // request's fallbacks.
        mIsFindBusinessIntentSent = false;
        // Cancelling first ensures only one set of provider updates and timeouts is active.
        cancelMyLocationRequest();

        // The GPS timeout falls back to the network provider. The network timeout falls back to a
        // GET_MY_LOCATION request with no position. Example: with both providers enabled and no
        // fix, about 40 seconds pass before that request is sent. After a fix the flag stops both
        // fallbacks, but the message is still handled.
        handlerWaitingForLocation = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_WAIT_FOR_GPS_LOCATION) {
                    Log.d("in startGpsRequest handleMessage GPS timer passed ");
                    cancelGpsRequest();

                    if (!mIsFindBusinessIntentSent) {

                        tryGetLocationFromNetworkProvider();
                    }
                }
                if (msg.what == MESSAGE_WAIT_FOR_WIRELESS_LOCATION) {

                    Log.d("in startGpsRequest handleMessage WIRELESS timer passed ");
                    cancelGpsRequest();

                    if (!mIsFindBusinessIntentSent) {
                        Log.d("startGpsRequest handleMessage  - did not receive location from WIRELESS . try to get location from LBS");

                        SendEmptyLocationIntent();

                    }

                }
                super.handleMessage(msg);
            }
        };
        // Obtained once and reused by later requests and by cancelGpsRequest.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        // check if GPS is enabled on the device. If yes go and get the location
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d("startGpsRequest  - GPS is not enabled on the device");
            Log.d("startGpsRequest  - try NETWORK_PROVIDER");
            tryGetLocationFromNetworkProvider();
        } else {
            // Register to listen for the updates
            Log.d("startGpsRequest  - requestLocationUpdates GPS_PROVIDER");
            // Zero minimum time and distance ask for updates as often as possible;
            // onLocationChanged acts on the first one and removes the listener.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, this);
            // If no fix arrives within 20000 ms, handleMessage stops GPS updates and tries the
            // network provider.
            handlerWaitingForLocation.sendEmptyMessageDelayed(MESSAGE_WAIT_FOR_GPS_LOCATION,
                    20000);
            Log.d("startGpsRequest  - staring timer 20 secs for GPS");
        }
    }

    /**
     * Unregisters this activity from every provider it was added to, both GPS and network.
     */
    private void cancelGpsRequest() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Send GET_MY_LOCATION request to attmessages service.
     */
    private void SendEmptyLocationIntent() {
        Log.d("SendEmptyLocationIntent sending GET_MY_LOCATION intent ");
        Intent intent = new Intent("com.att.action.REFRESH", null, EncoreApplication.getContext(),
                SyncManager.class);
        intent.putExtra("synmanager-action", "GET_MY_LOCATION");
        // Both coordinates are sent as 0 under the same keys a real fix uses in onLocationChanged.
        intent.putExtra("lat", (double) 0);
        intent.putExtra("lon", (double) 0);
        startService(intent);
    }

    /**
     * Try to ask for location from NETWORK PROVIDER, if exists.
     */
    private void tryGetLocationFromNetworkProvider() {
        Log.d("startGpsRequest  - try NETWORK_PROVIDER");
        // Relies on startGpsRequest having set locationManager and handlerWaitingForLocation;
        // calling it any other way would hit nulls. If the network provider is disabled, the
        // no-position request is sent at once.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d("startGpsRequest  - requestLocationUpdates NETWORK_PROVIDER");
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0,
                    0, this);
            handlerWaitingForLocation.sendEmptyMessageDelayed(
                    MESSAGE_WAIT_FOR_WIRELESS_LOCATION,
                    20000);
            Log.d("startGpsRequest  - staring timer 20 secs for NETWORK_PROVIDER ");
        } else {
            Log.d("startGpsRequest  - GPS is not enabled on the device. try to get location from LBS ");
            SendEmptyLocationIntent();

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the results screen returns, whether a cancel or a chosen item, is passed
        // unchanged to this screen's caller, and this screen closes.
        setResult(resultCode, data);
        finish();
    }

    /**
     * When we receive the location from GPS, this method send the
     * FIND_BUSSINESS intent to attMessages service.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Runs for the first fix from either provider; the updates are removed before the search
        // is sent, so later fixes cannot send a second FIND_BUSINESS.
        cancelGpsRequest();
        locationManager.removeUpdates(this);
        Intent intent = new Intent("com.att.action.REFRESH", null, EncoreApplication.getContext(),
                SyncManager.class);
        intent.putExtra("synmanager-action",
                "FIND_BUSINESS");
        intent.putExtra("searchTerm", searchBuissnesText.getText()
                .toString());

        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lon", location.getLongitude());

        // Pending timeout messages are not removed here; this flag makes them skip their fallback.
        mIsFindBusinessIntentSent = true;
        startService(intent);
    }

    @Override
    public void showBarber(boolean show) {

    }

    /**
     * Provider state changes are ignored; the 20 second timers alone decide when to fall back.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Builds the four managed dialogs shown by this screen: 7 while searching, 4 for nothing
     * found, 5 for a search error and 6 for the SD card message. Each has a single button, and
     * each button cancels any location request still in progress. onPause removes them.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;

        switch (id) {

            case 7:

                dialog = new AlertDlg.Builder(this)
                        .addBody(getString(R.string.searchingYellowpagesMsg))
                        .addPrimaryButton(getString(R.string.cancel)).build();

                ((AlertDlg) dialog)
                        .setAlertDlgInterface(new AlertDlgInterface() {

                            @Override
                            public void handlePrimaryButton(View view, boolean checkBoxState) {
                                // Cancelling the searching dialog stops the provider timers and
                                // updates and marks the service request as canceled, so a late
                                // reply to locationRetrieved only dismisses the dialog.
                                cancelMyLocationRequest();
                            }

                            @Override
                            public void handleSecondary1Button(View view, boolean checkBoxState) {
                            }

                            @Override
                            public void handleSecondary2Button(View view, boolean checkBoxState) {
                            }
                        });

                return dialog;
            case 4:

                dialog = new AlertDlg.Builder(this).addBody(getString(R.string.noLocationFoundMessage))
                        .addPrimaryButton(getString(R.string.ok)).build();

                ((AlertDlg) dialog)
                        .setAlertDlgInterface(new AlertDlgInterface() {

                            @Override
                            public void handlePrimaryButton(View view, boolean checkBoxState) {
                                cancelMyLocationRequest();
                            }

                            @Override
                            public void handleSecondary1Button(View view, boolean checkBoxState) {
                            }

                            @Override
                            public void handleSecondary2Button(View view, boolean checkBoxState) {
                            }
                        });

                return dialog;
            case 5:

                dialog = new AlertDlg.Builder(this).addBody(getString(R.string.searchLocationErrorMessage))
                        .addPrimaryButton(getString(R.string.ok)).build();

                ((AlertDlg) dialog)
                        .setAlertDlgInterface(new AlertDlgInterface() {

                            @Override
                            public void handlePrimaryButton(View view, boolean checkBoxState) {
                                cancelMyLocationRequest();
                            }

                            @Override
                            public void handleSecondary1Button(View view, boolean checkBoxState) {
                            }

                            @Override
                            public void handleSecondary2Button(View view, boolean checkBoxState) {
                            }
                        });
                return dialog;

            case 6:

                dialog = new AlertDlg.Builder(this).addBody(getString(R.string.sdcardNotFound))
                        .addPrimaryButton(getString(R.string.ok)).build();

                ((AlertDlg) dialog)
                        .setAlertDlgInterface(new AlertDlgInterface() {

                            @Override
                            public void handlePrimaryButton(View view, boolean checkBoxState) {
                                cancelMyLocationRequest();
                            }

                            @Override
                            public void handleSecondary1Button(View view, boolean checkBoxState) {
                            }

                            @Override
                            public void handleSecondary2Button(View view, boolean checkBoxState) {
                            }
                        });
                return dialog;
            default:
                // Other ids are left to the base activity.
                return super.onCreateDialog(id);
        }
    }

}
