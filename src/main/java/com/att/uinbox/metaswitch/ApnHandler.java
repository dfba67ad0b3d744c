/*
 * Finds an MMS access point in the device's telephony carriers table, exposes its proxy and port,
 * and can undo an earlier APN change. A lazily created singleton first loads a template APN from
 * the ApnSettings.properties asset, with mcc and mnc replaced by the SIM operator when one is
 * reported. It then queries carrier rows filtered by that mcc/mnc, keeps those whose type counts
 * as MMS, and picks one by proxy priority. The getters read the chosen row or the template.
 * revertMmsApn reads two keys from the shared settings object, deletes a previously inserted row
 * and writes saved apn, proxy and port values back onto an existing row.
 */
package com.att.uinbox.metaswitch;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Support of MetaSwitch
 * Class for pick out or create MMS APN for MetaSwitch needs to work with MMS
 */
public class ApnHandler {
    private static final String TAG = "ApnHandler";
    public static final String APN_ID = "apn_id";
    public static final String PREFERRED_APN_URI = "content://telephony/carriers/preferapn";

    /**
     * Keys read from ApnSettings.properties by the Apn(Properties) constructor; a missing key
     * yields an empty string, not null.
     */
    private static final String PROP_NAME = "apn.name";
    private static final String PROP_APN = "apn.apn";
    private static final String PROP_PROXY = "apn.proxy";
    private static final String PROP_PORT = "apn.port";
    private static final String PROP_USERNAME = "apn.username";
    private static final String PROP_PASSWORD = "apn.password";
    private static final String PROP_SERVER = "apn.server";
    private static final String PROP_MMSC = "apn.mmsc";
    private static final String PROP_MNC = "apn.mnc";
    private static final String PROP_MCC = "apn.mcc";
    private static final String PROP_MMS_PROXY = "apn.mms.proxy";
    private static final String PROP_MMS_PORT = "apn.mms.port";
    private static final String PROP_AUTH_TYPE = "apn.auth.type";
    private static final String PROP_TYPE = "apn.type";

    /**
     * Separates the id, apn, proxy and port fields in the string built by buildApnParams and split
     * again in revertMmsApn.
     */
    private static final String PARAM_DELIMITER = "|";
    private static final String PROPERTY_FILE_NAME = "ApnSettings.properties";
    /**
     * Proxy value given second priority, compared ignoring case, when choosing the preferred MMS
     * APN.
     */
    private static final String DEFAULT_PROXY = "wireless.cingular.com";
    private static final String EMPTY_STRING = "";
    private static final String STR_SPACE = " ";

    /**
     * Narrow projection used by both MMS lookups; its column order must match the INDEX_ constants
     * below, so adding or reordering columns here means renumbering them.
     */
    private static final String[] mainPropsProjection = new String[] {
                    "_id", "apn", "proxy", "port", "type", "mcc", "mnc"
            };
    /**
     * Full projection used only by printApnTable; the _INDEX constants below follow this order,
     * position 0 is read through INDEX_ID, and position 11 (numeric) has no constant and is not
     * read.
     */
    private static final String[] sProjection = new String[] {
                    "_id", "name", "apn", "proxy", "port", "user",
                    "server", "password", "mmsc", "mcc", "mnc", "numeric",
                    "mmsproxy", "mmsport", "authtype", "type", "current"
            };
    /**
     * Carriers table used for every query, insert and update here; single rows are deleted through
     * their own inserted URI instead.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");

    /**
     * Appended after a column name to form a placeholder clause, e.g. "mcc =? ", whose argument is
     * added to the separate argument list.
     */
    private static final String STR_QUESTION = " =? ";
    private static final String STR_AND = " AND ";

    // column indexes in mainPropsProjection
    private static final int INDEX_ID = 0;
    private static final int INDEX_APN = 1;
    private static final int INDEX_PROXY = 2;
    private static final int INDEX_PORT = 3;
    private static final int INDEX_TYPE = 4;
    private static final int INDEX_MCC = 5;
    private static final int INDEX_MNC = 6;

    private static final int NAME_INDEX = 1;
    private static final int APN_INDEX = 2;
    private static final int PROXY_INDEX = 3;
    private static final int PORT_INDEX = 4;
    private static final int USER_INDEX = 5;
    private static final int SERVER_INDEX = 6;
    private static final int PASSWORD_INDEX = 7;
    private static final int MMSC_INDEX = 8;
    private static final int MCC_INDEX = 9;
    private static final int MNC_INDEX = 10;
    private static final int MMSPROXY_INDEX = 12;
    private static final int MMSPORT_INDEX = 13;
    private static final int AUTH_TYPE_INDEX = 14;
    private static final int TYPE_INDEX = 15;
    private static final int CURRENT_INDEX = 16;

    private static ApnHandler instance;
    private ContentResolver mContentResolver;
    private Context mContext;
    /**
     * Template loaded from the properties asset; it stays null when the asset cannot be read,
     * which stops the preferred-APN search before any query runs.
     */
    private Apn defaultMmsApn;
    // used for check already existed MMS APN which will be used for MMS transfer
    private Apn prefferedMmsApn;
    private MetaSwitchSettings msSettings;

    /**
     * Private constructor.
     */
    private ApnHandler() {
        // Create some basic objects.
        mContext = EncoreApplication.getContext();
        // Resolver shared by every query, insert, update and delete in this class.
        mContentResolver = mContext.getContentResolver();
        msSettings = MetaSwitchSettings.INSTANCE;

        // Must run before initPreferedMmsApn, because the carrier filter reads the template's mcc
        // and mnc and the search is skipped when the template is null.
        initApn();
        initPreferedMmsApn();

    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the first caller runs
     * the asset load and carrier queries on its own thread.
     */
    public synchronized static ApnHandler getInstance() {
        if(instance == null) {
            instance = new ApnHandler();
        }
        return instance;
    }

    public String getMmsProxy() {
        // Null both when no preferred APN was chosen and when the chosen row has a null proxy
        // column.
        return prefferedMmsApn != null ? prefferedMmsApn._proxy : null;
    }

    public String getDefaultMmsProxy() {
        return defaultMmsApn != null ? defaultMmsApn._proxy : null;
    }

    /**
     * Falls back to port 80 when there is no preferred APN or its port is null or empty; a
     * non-numeric port string makes Integer.parseInt throw NumberFormatException.
     */
    public int getMmsPort() {
        return (prefferedMmsApn != null && !TextUtils.isEmpty(prefferedMmsApn._port)) ? Integer
                        .parseInt(prefferedMmsApn._port) : 80;
    }

    public boolean isMmsApnAvailable() {
        return prefferedMmsApn != null;
    }

    /**
     * Produces "id|apn|proxy|port", the format revertMmsApn splits, with a single space standing
     * in for any null or empty field.
     */
    private String buildApnParams(Apn apn) {
        StringBuilder buf = new StringBuilder();

        buf.append(apn._id).append(PARAM_DELIMITER);
        // The space placeholder keeps field positions intact, because StringTokenizer skips empty
        // tokens between adjacent delimiters; e.g. id 5, apn "x", proxy null, port "8080" gives
        // "5|x| |8080", which revertMmsApn tokenizes and trims back to a proxy of "".
        buf.append(apn._apn != null && apn._apn.length() > 0 ? apn._apn : STR_SPACE).append(
                        PARAM_DELIMITER);
        buf.append(apn._proxy != null && apn._proxy.length() > 0 ? apn._proxy : STR_SPACE).append(
                        PARAM_DELIMITER);
        buf.append(apn._port != null && apn._port.length() > 0 ? apn._port : STR_SPACE);

        return buf.toString();
    }

    /**
     * Deletes created MMS APN and returns back the parameters of the previous APN
     */
    public void revertMmsApn() {

        // "CreatedApnKey" holds the URI string of a row inserted earlier; null or empty means
        // there is nothing to delete.
        String prevApnUri = msSettings.getStringFromSettings(
                        "CreatedApnKey", null);

        if (prevApnUri != null && prevApnUri.length() > 0) {
            // delete created MMS APN
            deleteApn(Uri.parse(prevApnUri));
            // Clearing the key after the delete stops a second revert from deleting the same URI
            // again.
            msSettings.saveInSettings("CreatedApnKey",
                            EMPTY_STRING, true);

            Log.i(TAG, "Remove Created MMS APN : " + prevApnUri);
        }

        // restore saved parameters of the previously existing APN
        String basicApnParams = msSettings.getStringFromSettings(
                        "MmsApnParams", null);

        // "MmsApnParams" holds a string in the buildApnParams format describing the row as it was
        // before it was changed.
        if (basicApnParams != null && basicApnParams.length() > 0) {
            Log.i(TAG, "Revert APN Params to " + basicApnParams);
            // fill up again all parameters for APN existed previously
            StringTokenizer st = new StringTokenizer(basicApnParams, PARAM_DELIMITER);
            // Arguments are evaluated left to right, so tokens map to id, apn, proxy and port in
            // order; a string with fewer than four tokens yields empty strings for the missing
            // trailing fields rather than an exception.
            setApnParams(getNextToken(st), getNextToken(st).trim(), getNextToken(st).trim(),
                            getNextToken(st).trim());

            // Cleared after the restore so the same parameters are not written back on a later
            // call.
            msSettings.saveInSettings("MmsApnParams",
                            EMPTY_STRING, true);
        }
    }

    /**
     * Returns an already trimmed token, or "" once the tokenizer is exhausted.
     */
    private String getNextToken(StringTokenizer st) {
        return st.hasMoreTokens() ? st.nextToken().trim() : EMPTY_STRING;
    }

    /**
     * Intit default mms apn which we will use to create new apn inapplicable
     */
    private void initApn() {
        // Kept outside the try so the finally block can close the stream even when Properties.load
        // fails.
        InputStream input = null;
        try {
            input = EncoreApplication.getContext().getAssets()
                            .open(PROPERTY_FILE_NAME);
            Properties properties = new Properties();
            properties.load(input);

            // Only reached when the asset opened and parsed; any IOException leaves defaultMmsApn
            // null.
            defaultMmsApn = new Apn(properties);

        } catch (IOException ioe) {
            Log.e(TAG, "Error loading APN properties : " + ioe.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // A failure while closing is only logged, so it never discards a template that
                    // has already loaded.
                    Log.e(TAG, "Catched IOException" , e);
                }
            }
        }
    }

    /**
     * Overwrites just the apn, proxy and port columns of the row whose _id equals id; other
     * columns are untouched, and a missing id matches no row.
     */
    private void setApnParams(String id, String apn, String proxy, String port) {
        Log.i(TAG, "Set to APN " + id + " parameters : " + apn + " " + proxy + " " + port);

        ContentValues values = new ContentValues();
        values.put("apn", apn);
        values.put("proxy", proxy);
        values.put("port", port);

        // The id travels as a selection argument, so it is bound as a value rather than pasted
        // into the where clause.
        mContentResolver.update(CONTENT_URI, values, "_id = ?", new String[] {id});
    }

    /**
     * Create MMS APN in applicable with values from module properties [ApnSettings.properties]
     */
    private Uri createApn(Apn apn) {
        // Only fields with non-empty values become columns, and current is always set to 1 (see
        // toContentValues).
        ContentValues values = apn.toContentValues();
        // Create a new row in the APN database.
        Uri insertedApnUri = mContentResolver.insert(CONTENT_URI, values);

        return insertedApnUri;
    }

    /**
     * Returns the first MMS-typed row among those matching the template's mcc/mnc, in provider
     * order, with only id, type, apn, proxy and port filled; null when the cursor is null or no
     * row qualifies.
     */
    private Apn getMmsApn() {
        Cursor cursor = null;

        Apn apn = new Apn();
        StringBuffer selection = new StringBuffer();
        ArrayList<String> selArgs = new ArrayList<String>();
        // Dereferences defaultMmsApn, so this must only be called after the template has loaded.
        buildExistSelectionData(selection, selArgs);

        try {
            cursor = mContentResolver.query(CONTENT_URI, mainPropsProjection, selection.toString(),
                            selArgs.toArray(new String[selArgs.size()]), null);

            if(cursor == null) {
                return null;
            }

            // A fresh Apn is filled only on a match, so the object is returned from inside the
            // loop and the first match wins.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(INDEX_ID);
                String type = cursor.getString(INDEX_TYPE);

                android.util.Log.i(TAG, "#### next apn : " + id + " " + type);

                if (isMmsType(type)) {

                    apn._id = id;
                    apn._type = type;
                    apn._apn = cursor.getString(INDEX_APN);
                    apn._proxy = cursor.getString(INDEX_PROXY);
                    apn._port = cursor.getString(INDEX_PORT);

                    return apn;
                }
            }

            // no MMS APN found
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Picks the preferred MMS APN by priority: first one with an empty proxy, then one whose proxy
     * equals DEFAULT_PROXY ignoring case, then any other. Within a pass, query result order
     * decides. The field stays null when no matching MMS APN exists or the properties failed to load.
     */
    private void initPreferedMmsApn() {

        // Guard needed because getAllMmsApns builds its filter from the template's mcc and mnc.
        if (defaultMmsApn == null) {
            return;
        }

        List<Apn> allApns = getAllMmsApns();

        if (allApns == null || allApns.isEmpty()) {
            return;
        }

        // firstly we should to check that it could be already created
        // MMS APN with empty proxy
        for (Apn item : allApns) {
            // TextUtils.isEmpty is true for null and "", so rows whose proxy column is NULL also
            // win this first pass.
            if (TextUtils.isEmpty(item._proxy)) {
                android.util.Log.i(TAG, "#### found MMS apn with empty proxy");
                prefferedMmsApn = item;
                return;
            }
        }

        // secondly we should to check that it could be already created
        // MMS APN with the default proxy
        for (Apn item : allApns) {
            // The isEmpty check keeps equalsIgnoreCase from being called on a null proxy.
            if (!TextUtils.isEmpty(item._proxy)
                            && item._proxy.equalsIgnoreCase(DEFAULT_PROXY)) {
                android.util.Log.i(TAG, "#### found MMS apn with proxy: " + DEFAULT_PROXY);
                prefferedMmsApn = item;
                return;
            }
        }

        // finally check other MMS APN with non-empty proxy
        for (Apn item : allApns) {
            // Reaching this pass means the first pass found no empty proxy, so every item here has
            // a non-empty proxy and the first item in query order is taken.
            if (!TextUtils.isEmpty(item._proxy)) {
                android.util.Log.i(TAG, "#### found MMS other apn");
                prefferedMmsApn = item;
                return;
            }
        }
    }

    private Apn getPreferedMmsApn() {
        return prefferedMmsApn;
    }

    /**
     * Collects every MMS-typed row matching the template's mcc/mnc, in query order, with mcc and
     * mnc filled as well; returns an empty list, never null, when the cursor is null or nothing
     * matches.
     */
    private List<Apn> getAllMmsApns() {
        List<Apn> result = new ArrayList<Apn>();
        Cursor cursor = null;

        StringBuffer selection = new StringBuffer();
        ArrayList<String> selArgs = new ArrayList<String>();
        buildExistSelectionData(selection, selArgs);

        try {
            cursor = mContentResolver.query(CONTENT_URI, mainPropsProjection, selection.toString(),
                            selArgs.toArray(new String[selArgs.size()]), null);

            // The null check inside the loop condition lets a null cursor fall straight through to
            // an empty result.
            while (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(INDEX_ID);
                String type = cursor.getString(INDEX_TYPE);

                android.util.Log.i(TAG, "#### next apn : " + id + " " + type);

                if (isMmsType(type)) {
                    Apn item = new Apn();

                    item._id = id;
                    item._type = type;
                    item._apn = cursor.getString(INDEX_APN);
                    item._proxy = cursor.getString(INDEX_PROXY);
                    item._port = cursor.getString(INDEX_PORT);
                    item._mcc = cursor.getString(INDEX_MCC);
                    item._mnc = cursor.getString(INDEX_MNC);

                    // contains uses Apn.equals, which compares every field including _id, so only
                    // rows identical in all of those are dropped as duplicates.
                    if(!result.contains(item)) {
                        result.add(item);
                    }
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Appends a placeholder clause for each non-empty template field and the matching argument,
     * keeping clause and argument order aligned; e.g. mcc "123" and mnc "45" give "mcc =? " + "
     * AND " + "mnc =? " with arguments ["123", "45"]. With both empty, the selection and the
     * argument list stay empty.
     */
    private void buildExistSelectionData(StringBuffer selection, ArrayList<String> selArgs) {

        // Relies on _mcc and _mnc being non-null, which the Properties constructor guarantees
        // through its empty-string defaults.
        if (defaultMmsApn._mcc.length() > 0) {
            selection.append("mcc").append(STR_QUESTION);
            selArgs.add(defaultMmsApn._mcc);
        }
        if (defaultMmsApn._mnc.length() > 0) {
            // The AND joiner is only added when an mcc clause precedes it, so an mnc-only filter
            // reads "mnc =? ".
            if (selection.length() > 0) {
                selection.append(STR_AND);
            }
            selection.append("mnc").append(STR_QUESTION);
            selArgs.add(defaultMmsApn._mnc);
        }
    }

    /**
     * Not only MMS type, also no type and *
     *
     * @param type
     *            - from database APN table
     *
     * @return true - in case when type is null, contains MMS type or is all types
     */
    private boolean isMmsType(String type) {
        // Null and "*" come first, so contains is only called on a non-null value; the match is
        // case-sensitive, so "default,mms" qualifies and "default,supl" does not.
        return type == null || "*".equals(type)
                        || type.contains("mms");

    }

    // Delete the given row from the APN database.
    private void deleteApn(Uri mUri) {
        // Deletes by the row's own URI, so no selection or arguments are needed.
        mContentResolver.delete(mUri, null, null);
    }

    /**
     * Logs every column of every carrier row, across all operators, to the Android log at info
     * level, including user and password.
     */
    private void printApnTable() {
        android.util.Log.i(TAG, "#### printApnTable start");

        Cursor cursor = null;
        try {
            // No selection is given, so unlike the MMS lookups this query is not filtered by mcc
            // or mnc.
            cursor = mContentResolver.query(CONTENT_URI, sProjection, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(INDEX_ID);
                String name = cursor.getString(NAME_INDEX);
                String apn = cursor.getString(APN_INDEX);
                String proxy = cursor.getString(PROXY_INDEX);
                String port = cursor.getString(PORT_INDEX);
                String user = cursor.getString(USER_INDEX);
                String password = cursor.getString(PASSWORD_INDEX);
                String server = cursor.getString(SERVER_INDEX);
                String mmsc = cursor.getString(MMSC_INDEX);
                String mcc = cursor.getString(MCC_INDEX);
                String mnc = cursor.getString(MNC_INDEX);
                String mms_proxy = cursor.getString(MMSPROXY_INDEX);
                String mms_port = cursor.getString(MMSPORT_INDEX);
                String auth_type = cursor.getString(AUTH_TYPE_INDEX);
                String type = cursor.getString(TYPE_INDEX);
                String current = cursor.getString(CURRENT_INDEX);

                android.util.Log.i(
                                TAG,
                                "#### id " + id + " name " + name + " apn " + apn + " proxy " + proxy
                                                + " port " + port + " user " + user + " passw " + password
                                                + " server " + server + " mmsc " + mmsc + " mms_proxy " + mms_proxy
                                                + " mms_port " + mms_port + " mcc " + mcc + " mnc " + mnc
                                                + " auth_type " + auth_type + " type " + type + " current "
                                                + current);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }

            // Inside finally, so the end marker is logged even when the query or a column read
            // throws.
            android.util.Log.i(TAG, "#### printApnTable stop");
        }
    }

    /**
     * APN class that represents all fields in MMS Apn Entry
     */
    private class Apn {
        /**
         * Row _id from the carriers table; stays 0 for the template, which is never read from the
         * table.
         */
        private int _id;
        private String _name;
        private String _apn;
        private String _proxy;
        private String _port;
        private String _username;
        private String _password;
        private String _server;
        private String _mmsc;
        private String _mmsProxy;
        private String _mmsPort;
        private String _mcc;
        private String _mnc;
        private String _authType;
        private String _type;

        /**
         * Leaves every string null and _id 0; callers fill only the columns they read from the
         * cursor.
         */
        Apn() {
        }

        /**
         * Every field gets an empty-string default, so the length checks in toContentValues and
         * buildExistSelectionData can dereference them directly.
         */
        Apn(Properties properties) {
            _name = properties.getProperty(PROP_NAME, EMPTY_STRING);
            _apn = properties.getProperty(PROP_APN, EMPTY_STRING);

            _proxy = properties.getProperty(PROP_PROXY, EMPTY_STRING);

            _port = properties.getProperty(PROP_PORT, EMPTY_STRING);
            _username = properties.getProperty(PROP_USERNAME, EMPTY_STRING);
            _password = properties.getProperty(PROP_PASSWORD, EMPTY_STRING);
            _server = properties.getProperty(PROP_SERVER, EMPTY_STRING);
            _mmsc = properties.getProperty(PROP_MMSC, EMPTY_STRING);
            _mmsProxy = properties.getProperty(PROP_MMS_PROXY, EMPTY_STRING);
            _mmsPort = properties.getProperty(PROP_MMS_PORT, EMPTY_STRING);
            _mcc = properties.getProperty(PROP_MCC, EMPTY_STRING);
            _mnc = properties.getProperty(PROP_MNC, EMPTY_STRING);
            _authType = properties.getProperty(PROP_AUTH_TYPE, EMPTY_STRING);
            _type = properties.getProperty(PROP_TYPE, EMPTY_STRING);

            // mcc and mnc are taken from the SIM operator when available instead of properties
            TelephonyManager tel = (TelephonyManager) EncoreApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM operator string begins with the three-digit mcc, and the remaining digits
            // are the mnc.
            String simOperator = tel.getSimOperator();
            if (!TextUtils.isEmpty(simOperator)) {
                // E.g. "12345" gives mcc "123" and mnc "45"; this replaces whatever mcc and mnc
                // the properties supplied.
                _mcc = simOperator.substring(0, 3);
                _mnc = simOperator.substring(3);
            }

        }

        /**
         * Turns the template into insert values, skipping every empty field so those columns are
         * simply absent from the insert.
         */
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            if (_name.length() > 0) {
                values.put("name", _name);
            }
            if (_apn.length() > 0) {
                values.put("apn", _apn);
            }
            if (_proxy.length() > 0) {
                values.put("proxy", _proxy);
            }
            if (_port.length() > 0) {
                values.put("port", _port);
            }
            if (_username.length() > 0) {
                values.put("user", _username);
            }
            if (_password.length() > 0) {
                values.put("password", _password);
            }
            if (_server.length() > 0) {
                values.put("server", _server);
            }
            if (_mmsc.length() > 0) {
                values.put("mmsc", _mmsc);
            }
            if (_mmsProxy.length() > 0) {
                values.put("mmsproxy", _mmsProxy);
            }
            if (_mmsPort.length() > 0) {
                values.put("mmsport", _mmsPort);
            }
            if (_mcc.length() > 0) {
                values.put("mcc", _mcc);
            }
            if (_mnc.length() > 0) {
                values.put("mnc", _mnc);
            }
            // numeric is the concatenation of mcc and mnc, e.g. "123" + "45" gives "12345", and it
            // is written when either part is present.
            if (_mcc.length() > 0 || _mnc.length() > 0) {
                values.put("numeric", _mcc + _mnc);
            }
            if (_authType.length() > 0) {
                // authtype is stored as an integer, so a non-numeric property value makes parseInt
                // throw NumberFormatException here.
                values.put("authtype", Integer.parseInt(_authType));
            }
            if (_type.length() > 0) {
                values.put("type", _type);
            }

            // Every inserted row is written with current set to 1, whatever the template says.
            values.put("current", 1);

            return values;
        }

        /**
         * Mixes the same fields that equals compares, with null fields contributing 0, so equal
         * objects always produce equal hashes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Includes the enclosing instance because Apn is an inner class and equals also
            // requires the same outer handler.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((_apn == null) ? 0 : _apn.hashCode());
            result = prime * result + ((_authType == null) ? 0 : _authType.hashCode());
            result = prime * result + _id;
            result = prime * result + ((_mcc == null) ? 0 : _mcc.hashCode());
            result = prime * result + ((_mmsPort == null) ? 0 : _mmsPort.hashCode());
            result = prime * result + ((_mmsProxy == null) ? 0 : _mmsProxy.hashCode());
            result = prime * result + ((_mmsc == null) ? 0 : _mmsc.hashCode());
            result = prime * result + ((_mnc == null) ? 0 : _mnc.hashCode());
            result = prime * result + ((_name == null) ? 0 : _name.hashCode());
            result = prime * result + ((_password == null) ? 0 : _password.hashCode());
            result = prime * result + ((_port == null) ? 0 : _port.hashCode());
            result = prime * result + ((_proxy == null) ? 0 : _proxy.hashCode());
            result = prime * result + ((_server == null) ? 0 : _server.hashCode());
            result = prime * result + ((_type == null) ? 0 : _type.hashCode());
            result = prime * result + ((_username == null) ? 0 : _username.hashCode());
            return result;
        }

        /**
         * Compares the outer instance, _id and every string field, treating two nulls as equal;
         * any single difference makes the objects unequal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Apn other = (Apn) obj;
            // Objects created under different ApnHandler instances never compare equal, even when
            // all their fields match.
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (_apn == null) {
                if (other._apn != null) {
                    return false;
                }
            } else if (!_apn.equals(other._apn)) {
                return false;
            }
            if (_authType == null) {
                if (other._authType != null) {
                    return false;
                }
            } else if (!_authType.equals(other._authType)) {
                return false;
            }
            if (_id != other._id) {
                return false;
            }
            if (_mcc == null) {
                if (other._mcc != null) {
                    return false;
                }
            } else if (!_mcc.equals(other._mcc)) {
                return false;
            }
            if (_mmsPort == null) {
                if (other._mmsPort != null) {
                    return false;
                }
            } else if (!_mmsPort.equals(other._mmsPort)) {
                return false;
            }
            if (_mmsProxy == null) {
                if (other._mmsProxy != null) {
                    return false;
                }
            } else if (!_mmsProxy.equals(other._mmsProxy)) {
                return false;
            }
            if (_mmsc == null) {
                if (other._mmsc != null) {
                    return false;
                }
            } else if (!_mmsc.equals(other._mmsc)) {
                return false;
            }
            if (_mnc == null) {
                if (other._mnc != null) {
                    return false;
                }
            } else if (!_mnc.equals(other._mnc)) {
                return false;
            }
            if (_name == null) {
                if (other._name != null) {
                    return false;
                }
            } else if (!_name.equals(other._name)) {
                return false;
            }
            if (_password == null) {
                if (other._password != null) {
                    return false;
                }
            } else if (!_password.equals(other._password)) {
                return false;
            }
            if (_port == null) {
                if (other._port != null) {
                    return false;
                }
            } else if (!_port.equals(other._port)) {
                return false;
            }
            if (_proxy == null) {
                if (other._proxy != null) {
                    return false;
                }
            } else if (!_proxy.equals(other._proxy)) {
                return false;
            }
            if (_server == null) {
                if (other._server != null) {
                    return false;
                }
            } else if (!_server.equals(other._server)) {
                return false;
            }
            if (_type == null) {
                if (other._type != null) {
                    return false;
                }
            } else if (!_type.equals(other._type)) {
                return false;
            }
            if (_username == null) {
                if (other._username != null) {
                    return false;
                }
            } else if (!_username.equals(other._username)) {
                return false;
            }
            return true;
        }

        /**
         * Gives hashCode and equals access to the enclosing ApnHandler instance.
         */
        private ApnHandler getOuterType() {
            return ApnHandler.this;
        }

    }

}
