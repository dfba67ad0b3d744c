/*
 * Shows the results of a business search either as a list of businesses or as a list of alternate
 * locations, chosen by the action of the launching intent. Selecting a row sends a request to the
 * SyncManager service. A business asks for that business's location. An alternate location reruns
 * the saved search term at that location's latitude and longitude. Each request shows a progress
 * dialog. The activity registers as a BusinessLogicListener in onCreate and unregisters in
 * onDestroy. Its locationRetrieved callback closes the progress dialogs and then either shows an
 * error dialog or returns the incoming intent as a RESULT_OK result and finishes. Dialogs are
 * built on demand in onCreateDialog and removed in onPause.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.uinbox.syncmanager.AlternateLocation;
import com.att.uinbox.syncmanager.Business;
import com.att.uinbox.syncmanager.SyncManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Of the listener callbacks only locationRetrieved acts; newMessageReceived only logs and the rest
 * are empty.
 */
public class FindLocationResultsScreen extends EncoreActivity implements
        BusinessLogicListener {

    private ListView resultsListView;
    /**
     * Set only when launched with the alternate-locations action; both the adapter and the click
     * handler index this list by row position.
     */
    private ArrayList<AlternateLocation> alternateLocationList;
    /**
     * Set only when launched with the search-finished action; shared by BusinessListAdapter and
     * onBusinessResultsClick.
     */
    private ArrayList<Business> businessList;
    private ArrayAdapter<?> arrayAdapter;
    /**
     * Search term from the launching intent, kept so choosing an alternate location can rerun the
     * same search there.
     */
    String buissnesSearchTerm;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_location_results);
        // Paired with removeBusinessLogicListener in onDestroy; while registered,
        // locationRetrieved receives the outcome of the requests made from this screen.
        BusinessLogicReceiver.addBusinessLogicListener(this);
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // Read before the action check, but only the alternate-location click handler uses it.
            buissnesSearchTerm = incomingIntent.getStringExtra("businnesSearchTerm");
            // if action is Success display list of businesses
            if (incomingIntent.getAction().equals(
                    "com.att.action.SEARCH_BUSINESS_FINISHED")) {
                // The list travels as a Serializable extra and is cast back to an ArrayList; the
                // adapter is built on this same list object.
                businessList = (ArrayList<Business>) incomingIntent
                        .getSerializableExtra("businessList");

                resultsListView = (ListView) findViewById(R.id.findLocationResultsList);
                // The android.R.id.empty view is shown by the ListView whenever the adapter has no
                // rows.
                resultsListView.setEmptyView(findViewById(android.R.id.empty));
                arrayAdapter = new BusinessListAdapter(this,
                        R.layout.business_item, businessList);
                resultsListView.setAdapter(arrayAdapter);

                resultsListView.setOnItemClickListener(onBusinessResultsClick);
                Log.d("location",
                        "FindLocationResultsScreen. display list of businesses ");
            }
            // if action is Find Alternative locations, show list of
            // alternatives
            else if (incomingIntent
                    .getAction()
                    .equals("com.att.action.SEARCH_BUSINESS_SHOW_ALTRNATIVE_LOCATIONS")) {
                // Same setup as the business branch, but with the alternate-location list, layout
                // and click handler.
                alternateLocationList = (ArrayList<AlternateLocation>) incomingIntent
                        .getSerializableExtra("alternateLocationList");
                resultsListView = (ListView) findViewById(R.id.findLocationResultsList);
                resultsListView.setEmptyView(findViewById(android.R.id.empty));
                arrayAdapter = new AlternateLocationListAdapter(this,
                        R.layout.alternate_location_item, alternateLocationList);
                resultsListView.setAdapter(arrayAdapter);

                resultsListView
                        .setOnItemClickListener(onAlternateLocationResultsClick);
                Log.d("location",
                        "FindLocationResultsScreen. display list of alternative locations  ");
            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeDialog dismisses any of these that is showing and drops the instance, so the next
        // showDialog builds it again through onCreateDialog.
        removeDialog(AlertDlg.DLG_LOCATION_RETREIVIENG_DIALOG);
        removeDialog(AlertDlg.DLG_LOCATION_GETTING_IMAGE_DIALOG);
        removeDialog(AlertDlg.DLG_LOCATION_ERROR_DIALOG);
        removeDialog(AlertDlg.DLG_LOCATION_ERROR_SD_CARD);
    }

    /**
     * Cancel the location request
     */
    private void cancelMyLocationRequest() {

        // Called from the primary button of every dialog built in onCreateDialog.
        SyncManager.EncoreLocationManager.cancelGetLocation();
    }

    // ================================ Event Handlers ================================

    /**
     * User selects an item on the businesses list
     */
    private AdapterView.OnItemClickListener onBusinessResultsClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // show the map image progress dialog
            showDialog(AlertDlg.DLG_LOCATION_GETTING_IMAGE_DIALOG);
            // The row position indexes businessList directly, matching what
            // BusinessListAdapter.getItem returns for that row.
            Business currentBusiness = businessList.get(position);
            Log.d("location",
                    "FindLocationResultsScreen. business was selected  "
                            + currentBusiness.getName());
            
            // request the business location from SyncManager
            Intent getBusinessLocationIntent = new Intent("com.att.action.REFRESH",
                    null, EncoreApplication.getContext(), SyncManager.class);
            // Explicit intent to the SyncManager service with action REFRESH; the
            // "synmanager-action" extra selects GET_BUSINESS_LOCATION and the chosen Business
            // rides along as an extra.
            getBusinessLocationIntent.putExtra("synmanager-action",
                    "GET_BUSINESS_LOCATION");
            getBusinessLocationIntent.putExtra("businessItem", currentBusiness);
            // Started from the activity; locationRetrieved finishes this screen only when it later
            // sees the GET_BUSINESS_LOCATION_FINISHED action.
            startService(getBusinessLocationIntent);
        }
    };

    /**
     * User selects an item of an alternate locations list
     */
    private AdapterView.OnItemClickListener onAlternateLocationResultsClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

            // show a progress dialog
            showDialog(AlertDlg.DLG_LOCATION_RETREIVIENG_DIALOG);
            // Position maps straight into alternateLocationList, as in
            // AlternateLocationListAdapter.getItem.
            AlternateLocation alternateLocation = alternateLocationList.get(position);
            Log.d("location",
                    "FindLocationResultsScreen. Alternate Location was selected  "
                    + alternateLocation.getCity() + " "
                    + alternateLocation.getState());
            
            // request a business search from SyncManager, based on the user selected alternative location. 
            Intent findAlternateBusinessesIntent = new Intent("com.att.action.REFRESH",
                    null, EncoreApplication.getContext(), SyncManager.class);
            // FIND_BUSINESS with the saved term and the chosen location's coordinates, so the same
            // query runs around the new point.
            findAlternateBusinessesIntent.putExtra("synmanager-action",
                    "FIND_BUSINESS");
            findAlternateBusinessesIntent.putExtra("searchTerm",
                    buissnesSearchTerm);
            findAlternateBusinessesIntent.putExtra("lat",
                    alternateLocation.getLatitude());
            findAlternateBusinessesIntent.putExtra("lon",
                    alternateLocation.getLongitude());
            // Started through the application context rather than the activity; the intent is
            // explicit to SyncManager either way.
            EncoreApplication.getContext().startService(findAlternateBusinessesIntent);

        }
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        // Sets the empty view again each time the screen resumes.
        resultsListView.setEmptyView(findViewById(android.R.id.empty));

    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no listener callback arrives for this screen once
        // it is destroyed.
        BusinessLogicReceiver.removeBusinessLogicListener(this);
        super.onDestroy();
    }

    // ================================ Implementation of BuisnessLogicListener
    // ================================
    public void uinboxUpdated(long id) {

    }

    /**
     * These BusinessLogicListener callbacks have no work on this screen and are left empty.
     */
    public void messageSendProgress(long id, double progress) {
    }

    public void messageSent(long id) {

    }

    public void newMessageReceived(long msgId, long threadId) {
        Log.i("readStateChanged - DO NOTHING");
    }

    public void messageSendError(long id, String errMsg) {

    }

    public void mergeCompleted(Intent intent) {

    }

    @Override
    public void locationRetrieved(Intent incomingIntent) {
        // A missing statusCode extra defaults to 0 and is handled as success.
        int errorCode = incomingIntent.getIntExtra("statusCode", 0);
        // Both progress dialogs are removed because either one may be showing, depending on which
        // list was clicked.
        removeDialog(AlertDlg.DLG_LOCATION_RETREIVIENG_DIALOG);
        removeDialog(AlertDlg.DLG_LOCATION_GETTING_IMAGE_DIALOG);
        String action = incomingIntent.getAction();
        Intent locationRetrievedIntent;
        // on error display a message, otherwise return the intent with data as the result
        if (errorCode != 0) {
            // if the SD card is not mounted display the SD card error message
            if ("unmouted".equals(incomingIntent
                    .getStringExtra("locationImage"))) {
                // A non-zero status with the locationImage extra equal to "unmouted" shows the SD
                // card error; any other non-zero status shows the generic location error.
                showDialog(AlertDlg.DLG_LOCATION_ERROR_SD_CARD);
            } else {
                showDialog(AlertDlg.DLG_LOCATION_ERROR_DIALOG);
            }
        } else {
            // send a result back indicating a Business Location Success,
            // otherwise keep the same view of
            // the business list
            if ("com.att.action.GET_BUSINESS_LOCATION_FINISHED"
                    .equals(action)) {
                // With statusCode 0 and action GET_BUSINESS_LOCATION_FINISHED, the incoming intent
                // is handed back unchanged as the RESULT_OK result and the screen closes. With
                // statusCode 0 and any other action, nothing more happens and the current list
                // stays on screen.
                locationRetrievedIntent = incomingIntent;
                setResult(RESULT_OK, locationRetrievedIntent);
                finish();
            }
        }
    }

    /**
     * Remaining listener callbacks are no-ops for this screen.
     */
    @Override
    public void notifyImapResult(int actionType, int resultCode) {
    }

    @Override
    public void showBarber(boolean state) {
    }

    @Override
    public void updateUploadBar(double value) {
    }

    @Override
    public void notifyDeleteCompleted() {
    }

    @Override
    public void notifyFirstALUSyncCompleted() {
    }

    @Override
    public void notifyVoiceMailAluSetupUpdate() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called when showDialog first shows an id, including again after onPause removed it;
        // every id built here wires its primary button to cancelMyLocationRequest.
        Dialog mAlertDialog = null;
        switch (id) {
        // Generic location error; its OK button cancels the pending location request.
        case AlertDlg.DLG_LOCATION_ERROR_DIALOG:
            AlertDlg.Builder builder = new AlertDlg.Builder(this);
            mAlertDialog = builder
                    .addBody(getString(R.string.searchLocationErrorMessage))
                    .addPrimaryButton(getString(R.string.ok)).build();

            ((AlertDlg) mAlertDialog).setAlertDlgInterface(new AlertDlgInterface() {
                public void handleSecondary1Button(View secondaryView, boolean isChecked) {
                }
                public void handleSecondary2Button(View secondaryView, boolean isChecked) {
                }
                public void handlePrimaryButton(View primaryView, boolean isChecked) {
                    cancelMyLocationRequest();
                }
            });
            break;

        // SD card error, chosen in locationRetrieved from the locationImage extra; OK also cancels
        // the request.
        case AlertDlg.DLG_LOCATION_ERROR_SD_CARD:
            AlertDlg.Builder builderSdcardError = new AlertDlg.Builder(this);
            mAlertDialog = builderSdcardError
                    .addBody(getString(R.string.sdcardNotFound))
                    .addPrimaryButton(getString(R.string.ok)).build();

            ((AlertDlg) mAlertDialog).setAlertDlgInterface(new AlertDlgInterface() {
                public void handleSecondary1Button(View secondaryView, boolean isChecked) {
                }
                public void handleSecondary2Button(View secondaryView,boolean isChecked) 
                {
                }
                public void handlePrimaryButton(View primaryView, boolean isChecked) {
                    cancelMyLocationRequest();
                }
            });
            break;

        // Progress dialog shown when an alternate location is picked; its Cancel button cancels
        // the location request.
        case AlertDlg.DLG_LOCATION_RETREIVIENG_DIALOG:
            AlertDlg.Builder builderFilters = new AlertDlg.Builder(this);
            mAlertDialog = builderFilters
                    .addBody(getString(R.string.searchingYellowpagesMsg))
                    .addPrimaryButton(getString(R.string.cancel)).build();

            ((AlertDlg) mAlertDialog).setAlertDlgInterface(new AlertDlgInterface() {
                        public void handleSecondary1Button(
                                View secondaryView, boolean isChecked) {
                        }
                        public void handleSecondary2Button(
                                View secondaryView, boolean isChecked) {
                        }
                        public void handlePrimaryButton(View primaryView, boolean isChecked) {
                            cancelMyLocationRequest();
                        }
                    });
            break;

        // Progress dialog shown when a business is picked; closed by locationRetrieved or
        // cancelled by its button.
        case AlertDlg.DLG_LOCATION_GETTING_IMAGE_DIALOG:
            AlertDlg.Builder builderMapDownloadProgress = new AlertDlg.Builder(this);
            mAlertDialog = builderMapDownloadProgress
                    .addBody(getString(R.string.retrievingMapImageMsg))
                    .addPrimaryButton(getString(R.string.cancel)).build();

            ((AlertDlg) mAlertDialog).setAlertDlgInterface(new AlertDlgInterface() {
                        public void handleSecondary1Button(
                                View secondaryView, boolean isChecked) {
                        }
                        public void handleSecondary2Button(
                                View secondaryView, boolean isChecked) {
                        }
                        public void handlePrimaryButton(View primaryView, boolean isChecked) {
                            cancelMyLocationRequest();
                        }
                    });
            break;

        default:
            // Ids not handled here go to the base activity.
            mAlertDialog = super.onCreateDialog(id);
        }
        return mAlertDialog;
    }

    // ================================ Inner Classes ================================

    class BusinessListAdapter extends ArrayAdapter<Business> {

        /**
         * Same list passed to super; getView reads rows from it, while getCount and getItem read
         * the outer businessList, which onCreate passed in as this same list.
         */
        private List<Business> objects = null;

        private LayoutInflater inflater = null;

        public BusinessListAdapter(Context context,
                int textViewResourceId, ArrayList<Business> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Recycles convertView when the ListView supplies one and inflates business_item only
            // when it does not.
            if (convertView == null) {
                view = inflater.inflate(R.layout.business_item, parent,
                        false);
            } else {
                view = convertView;
            }

            Business businessItem = this.objects.get(position);
            TextView businessName = (TextView) view
                    .findViewById(R.id.businessName);
            businessName.setText(businessItem.getName());

            TextView businessAddressLine1 = (TextView) view
                    .findViewById(R.id.businessAddress1);
            // First address line is shown only for a non-null, non-empty address; otherwise it is
            // removed from layout.
            if (businessItem.getAddress() != null
                    && businessItem.getAddress().length() > 0) {
                businessAddressLine1.setText(businessItem
                        .getAddress());
                businessAddressLine1.setVisibility(View.VISIBLE);
            } else {
                businessAddressLine1.setVisibility(View.GONE);
            }

            TextView businessAddressLine2 = (TextView) view
                    .findViewById(R.id.businessAddress2);
            // Builds "city, state zip". For example, city Austin, state TX and zip 78701 give
            // "Austin, TX 78701". Without a city the result is "TX 78701", and with only a city it
            // is "Austin". The comma is added only when a city came first.
            StringBuilder address = new StringBuilder("");
            if (businessItem.getCity() != null && businessItem.getCity().length() > 0 ) {
            	address.append(businessItem.getCity());
            }
            if ( businessItem.getState() != null && businessItem.getState().length() > 0 ) {
                if ( address.length() > 0 ) {
                	address.append(", ");
                }
                address.append(businessItem.getState()).append(" ");
            }
            if ( businessItem.getZip() != null && businessItem.getZip().length() > 0) {
            	address.append(businessItem.getZip());
            }
            // The second address line is removed from layout when city, state and zip are all
            // empty.
            if (address != null && address.length() > 0) {
                businessAddressLine2.setText(address);                
                businessAddressLine2.setVisibility(View.VISIBLE);
            } else {
                businessAddressLine2.setVisibility(View.GONE);
            }

            TextView businessPhone = (TextView) view
                    .findViewById(R.id.businessPhone);
            // The phone is hidden when isOmitPhone is true, even if a number is present.
            if (!businessItem.isOmitPhone() && businessItem.getPhone() != null && businessItem.getPhone().length() > 0) {
                businessPhone.setText(businessItem.getPhone());
                businessPhone.setVisibility(View.VISIBLE);
            } else {
                businessPhone.setVisibility(View.GONE);
            }

            TextView businessDistance = (TextView) view
                    .findViewById(R.id.businessDistance);
            // The distance text is followed by a space and the R.string.miles text.
            if (businessItem.getDistance() != null && businessItem.getDistance().length() > 0) {
                businessDistance.setText(businessItem.getDistance() + " " + getString(R.string.miles));
                businessDistance.setVisibility(View.VISIBLE);
            } else {
                businessDistance.setText(null);
            }

            // Five star images, each visible when the rating reaches its number. A rating of 3
            // shows stars 1 to 3 and hides 4 and 5. A rating of 0 or less hides all five, and a
            // rating of 5 or more shows all.
            int rating = businessItem.getAverageRating();
            ImageView ratingImg = (ImageView) view
                    .findViewById(R.id.businessRating5);
            if (rating < 5) {
                ratingImg.setVisibility(View.GONE);
            } else {
                ratingImg.setVisibility(View.VISIBLE);
            }

            ratingImg = (ImageView) view
                    .findViewById(R.id.businessRating4);
            if (rating < 4) {
                ratingImg.setVisibility(View.GONE);
            } else {
                ratingImg.setVisibility(View.VISIBLE);
            }

            ratingImg = (ImageView) view
                    .findViewById(R.id.businessRating3);
            if (rating < 3) {
                ratingImg.setVisibility(View.GONE);
            } else {
                ratingImg.setVisibility(View.VISIBLE);
            }

            ratingImg = (ImageView) view
                    .findViewById(R.id.businessRating2);
            if (rating < 2) {
                ratingImg.setVisibility(View.GONE);
            } else {
                ratingImg.setVisibility(View.VISIBLE);
            }

            ratingImg = (ImageView) view
                    .findViewById(R.id.businessRating1);
            if (rating < 1) {
                ratingImg.setVisibility(View.GONE);
            } else {
                ratingImg.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * Row count comes from the outer businessList field rather than the objects list.
         */
        public int getCount() {
            return businessList.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Every row reports enabled, so each one can be clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public Business getItem(int position) {
            return FindLocationResultsScreen.this.businessList
                    .get(position);
        }

        /**
         * Row id is just the position, matching how the click handlers index the lists.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Renders each alternate location as a single name line in alternate_location_item.
     */
    class AlternateLocationListAdapter extends ArrayAdapter<AlternateLocation> {

        private List<AlternateLocation> objects = null;

        private LayoutInflater inflater = null;

        public AlternateLocationListAdapter(Context context,
                int textViewResourceId, ArrayList<AlternateLocation> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Same convertView reuse as BusinessListAdapter.
            if (convertView == null) {
                view = inflater.inflate(R.layout.alternate_location_item,
                        parent, false);
            } else {
                view = convertView;
            }

            AlternateLocation alternateLocationItem = this.objects.get(position);
            TextView alternateLocationName = (TextView) view
                    .findViewById(R.id.alternateLocationName);
            // The canonical description is preferred. Otherwise the name is built from city and
            // state: Springfield with IL gives "Springfield, IL", only IL gives "IL", and neither
            // gives an empty line.
            String cannonicalDescription = alternateLocationItem.getCanonicalDescription();
            if (cannonicalDescription != null && cannonicalDescription.length() > 0) {
                alternateLocationName.setText(cannonicalDescription);
            } else {
                String city = alternateLocationItem.getCity();
                String state = alternateLocationItem.getState();
                StringBuilder alternateLocation = new StringBuilder();
                if (city != null && city.length() > 0) {
                    alternateLocation.append(city);                    
                    if (state != null && state.length() > 0) {
                        alternateLocation.append(", ").append(state);
                    }                    
                } else if (state != null && state.length() > 0) {
                    alternateLocation.append(state);
                }
                alternateLocationName.setText(alternateLocation.toString());
            } 
            return view;
        }

        /**
         * Count is read from the outer alternateLocationList, which onCreate passed to this
         * adapter.
         */
        public int getCount() {
            return alternateLocationList.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public AlternateLocation getItem(int position) {
            return FindLocationResultsScreen.this.alternateLocationList
                    .get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

}
