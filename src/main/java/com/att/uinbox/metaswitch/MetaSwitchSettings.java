/*
 * Keeps the app's settings in one enum singleton. It holds a large set of preference key names and
 * server URL fragments, typed read and write helpers over one SharedPreferences file, and static
 * tables that map file suffixes to MIME types and back. The constructor fills the MIME tables
 * first, then opens the "UIBox" preferences file through the application context and creates the
 * one Editor that every save method writes to. Saves are staged on that shared editor and reach
 * the file only when a caller passes toApplyNow, or calls finish() or forceCommit(). Higher-level
 * helpers build on the generic getters and setters: an encrypted IMAP password, cookies stored as
 * one semicolon-joined string, a first-in-first-out queue of spam reports with a counter, and
 * one-time seeding of default environment values.
 */
package com.att.uinbox.metaswitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.utils.Crypto;
import com.google.android.mms.ContentType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicHeader;

/**
 * A single-constant enum, so the one instance is built when the class is first initialized. That
 * is when the constructor below runs, and it needs the application context to be available by
 * then.
 */
public enum MetaSwitchSettings {

    /**
     * The only instance. Several methods also reach it through INSTANCE instead of this, which is
     * the same object.
     */
    INSTANCE;

    /**
     * The ordinals 0 to 4 are the values stored under SmsAuthEnvironmentSelection and decoded by
     * getAuthEnvironment(long). Reordering or inserting constants would change what already-stored
     * numbers mean.
     */
    public enum Environment {
        PRODUCTION, AFU, PSL, SIL, FFA
    }

    public enum AuthzCtnKeys {
        OLD_SIM_CTN, SENT_CTN, USED_CTN_VERIFIED, USER_ENTERED
    }

    /**
     * Name of the preferences file opened in the constructor. Changing it points every getter and
     * setter at a different, initially empty store.
     */
    private static final String ApplicationNameForSettings = "UIBox";
    private static final String TAG = "MetaSwitchSettings";
    public static final String LoginURL = "MobileIPLogin";
    public static final String LogoutURL = "logout";
    public static final String TokenLoginURL = "login";
    public static final String RetrieveDataURL = "line/data.js?data=";
    public static final String data = "line/data";
    public static final String data_JS = "/line/data.js";
    /**
     * The version in this query is written out as a literal rather than built from
     * MetaSphereVersion, so a change to one does not reach the other.
     */
    public static final String retrieveDataByPostUrl = "/line/data.js?action=get&version=7.3.2enc&returnerrorsnow=true";
    public static final String RetrieveEventsURL = "line/events.js?events=";
    public static final String MMSAttachmentRetrieveURL = "line/mmscontent?";
    public static final String MMSId = "id=";
    public static final String MMSMessagePart = "messagepart=0";
    public static final String MMSDownloadTo = "downloadTo=";
    public static final String MessageRetrieveURL = "voicemail.amr?id=";
    public static final String VMMessageMark = "markAsRead=false";
    public static final String MessageRetrieveType = "amr";
    public static final String Meta_SubscriberDevice_MetaSphere_ICM = "Meta_SubscriberDevice_MetaSphere_ICM?device=";
    public static final String Meta_Subscriber_MetaSphere_Schedules = "Meta_Subscriber_MetaSphere_Schedules?device=";
    public static final String MessageGreetingURL = "greeting.amr?type=";
    public static final String ValidateSubscriberNumbers = "ValidateSubscriberNumbers?numbers=";
    public static final String AIRPLANE_MODE_TIME = "airplaneModeTime";
    public static final String OutageTimer = "outageTimer";
    public static final String ISFIRSTRUN = "isFirstRun";
    public static final String WAS_SIM_SWAP = "wasSimSwap";
    public static final String SessionTime = "SessionTime";
    public static final String IsNotReadyYet = "isNotReadyYet";
    public static final String IsIconCreated = "isIconCreated";
    public static final long COMET_TIME_TO_DIE = 300000; // 5 min
    /**
     * String form of COMET_TIME_TO_DIE, "300000", built by concatenation with an empty string.
     */
    public static final String CometTimeout = "" + COMET_TIME_TO_DIE;
    /**
     * Evaluates to "&timeout=300000". The leading ampersand means it is appended after an existing
     * query parameter.
     */
    public static final String CometTimeoutUrlParam = "&timeout=" + CometTimeout;
    public static final String CometKeyword = "SubscriberMessageCounts";
    public static final int SessionStringLocation = 8;
    public static final String WasEverProvisioned = "wasEverProvisioned";
    public static final String USER_ENTER_CTN = "userEnterCtn";
    public static final String SIMULATE_CTN = "simulateCtn";
    public static final String SIMULATE_CTN_CHECK_BOX = "simulateCtnCheckBox";
    public static final String SIMULATE_COMET_504 = "simulateComet504";
    public static final String FORCE_MEDIA_ID = "forceMediaId";
    public static final String FORCE_HTTP_DISABLE_HTTPS = "forceHttpDisableHttps";
    public static final String LOGIN_POPUP_ID = "LoginPopupId";
    public static final String LUXOR_CR_IS_ON = "LuxorCrIsOn";
    public static final String TEST_VIDEO_PLUGIN = "testVideoPlugin";
    public static final String SPAM_NUMBER = "spamNumber";
    public static final String SPAM_DEFAULT = "7726";
    /**
     * Key for the queued spam reports. The value is one string of entries separated by ';', each
     * entry shaped as number_id, for example "7726_15;7726_16".
     */
    private static final String SPAM_NUMBER_MESSAGE_IDS = "spamNumberMessageIds";

    public static final  boolean DEFAULT_PRODUCTION_MODE = true;

    public static final String SYNC_REQUEST_ENTITY_NAME = "data";
    public static final String SYNC_REQUEST_ENTITY_VALUE = "SubscriberMessageSync?";

    /**
     * Supported MIME type to suffix. When several suffixes share one type, the last one registered
     * wins, so "video/mpeg" maps to "mpe" and "image/jpeg" maps to "jpeg".
     */
    private static Map<String, String> mimeTypeToExtention;
    /**
     * Supported suffix to MIME type, keyed by the suffix exactly as registered.
     */
    private static Map<String, String> extentionToMimeType;


    /**
     * These maps have no initializers on purpose. The enum constant is built before the other
     * static fields are initialized, so a "= new Hashtable" here would run after the constructor
     * and discard the entries it registered.
     */
    private static Map<String, String> unsupportedMimeTypeToExtention;
    /**
     * Suffixes that are known but deliberately not supported. The convert methods use them only to
     * stop the fallback to the platform MimeTypeMap, and never return their values.
     */
    private static Map<String, String> unsupportedExtentionToMimeType;

    public static final String TC_VERSION = "1.0";
    public static final String TC_VERSION_CORECTIVE = "2.0";
    public static final String TC_CONSENT = "tc-consent=Accept&tc-consentTimeStamp=";
    public static final String IS_TO_SHOW_TC_CORRECTION = "isNeedCorrection";
    public static final String PROXIMITY_SNSR = "proximitysnsr";
    public static final String HAS_CONTACT_CHANGED = "has_contact_changed";
    public static final String TRANSCRIPTION = "transcription";
    public static final String IsTcAccepted = "IsTcAccepted";
    public static final String TC_ACCEPTED_IN_VERSION = "tcAcceptedInVersion";
    public static final String cursor = "&cursor=";
    public static final String lastCursor = "lastcursor";
    public static final String lastDeleteCursor = "lastdeletecursor";
    public static final String APPLICATION_UPDATED = "application_updated";
    public static final String CURRENT_VERSION = "current_version";
    /**
     * Held only in memory and never written to preferences, so it reads false again after the
     * process restarts.
     */
    private static boolean isUserInProvisioningProcess = false;
    public static final String SERVER_ID = "ServerId";
    public static final String BLOCKCOUNT = "?count=100";
    public static final String MessagesListKeyword = "SubscriberMessage?id=";
    public static final String VoiceMailListKeyword = "SubscriberVMMessages";
    public static final String VoiceMailCountKeyword = "SubscriberVMMessageCounts";
    public static final String VoiceMailToEmailKeyword = "SubscriberEmailToSend";
    public static final String SessionPrefix = "session";
    public static final String SessionId = "sessionId";
    public static final String nativeMessageTime = "nativeMessageTime";
    public static final String setNativeMessageTime = "setNativeMessageTime";

    public static final String microphoneDenyedByUser = "microphoneDenyedByUser";
    public static final String ClassOfServiceKeyword = "ClassOfService";
    public static final String DirectoryNumber = "DirectoryNumber";
    public static final String GreetingsList = "GreetingsList";
    public static final String GreetingSystemAnonymous = "SystemAnonymous";
    public static final String GreetingSystemNumber = "SystemNumber";
    public static final String GreetingSpokenName = "SpokenName";
    public static final String GreetingOutOfHoursRecorded = "OutOfHoursRecorded";
    public static final String GreetingBusyRecorded = "BusyRecorded";
    public static final String GreetingOutOfHoursEnabled = "OutOfHoursEnabled";
    public static final String GreetingBusyEnabled = "BusyEnabled";
    public static final String GreetingDefaultGreetingType = "DefaultGreetingType";
    public static final String SuppressParam = "suppress=self";
    public static final String GreetingAllCalls = "AllCalls";
    public static final String GreetingBusy = "Busy";
    public static final String GreetingAvailableForDefault = "AvailableForDefault";
    public static final String GreetingBGCall = "BGCall";
    public static final String GreetingBGExtendedAbsence = "BGExtendedAbsence";
    public static final String GreetingExtended_Absence = "Extended_Absence";
    public static final String GreetingAllowMessageOnExtendedAbsence = "AllowMessageOnExtendedAbsence";
    public static final String GreetingForwardAll = "ForwardAll";
    public static final String GreetingOutOfHours = "OutOfHours";
    public static final String GreetingMultipleGreeting1 = "MultipleGreeting1";
    public static final String GreetingMultipleGreeting2 = "MultipleGreeting2";
    public static final String GreetingMultipleGreeting3 = "MultipleGreeting3";
    public static final String GreetingMultipleGreeting4 = "MultipleGreeting4";
    public static final String GreetingMultipleGreeting5 = "MultipleGreeting5";
    public static final String GreetingIsRecorded = "IsRecorded";
    public static final String GreetingFilename = "GreetingFilename";
    public static final String GreetingType = "GreetingType";
    public static final String GreetingRecordable = "Recordable";
    public static final String GreetingGroupMailbox = "GroupMailbox";
    public static final String TGUARD_TOKEN = "authenticateMemberToken";
    public static final String RetrieveGreetingFile = "/line/greeting.amr?type=";
    public static final String SubscriberGreetingsData = "SubscriberGreetingsData?returnheader=true";
    public static final String SubscriberGreetingsDataOnly = "SubscriberGreetingsData";
    public static final String SubscriberMessageSync = "SubscriberMessageSync?";
    public static final String SubscriberMWIAction = "SubscriberMWI";
    public static final String SubscriberMessageBlock = "SubscriberMessageBlock";
    public static final String SubscriberMessageToUpload = "SubscriberMessageToUpload";
    public static final String SubscriberMessageActionFavorite = "SubscriberMessageAction?action=MarkFavorite";
    public static final String SubscriberMessageActionUnfavorite = "SubscriberMessageAction?action=MarkUnfavorite";
    public static final String SubscriberMessageActionRead = "SubscriberMessageAction?action=MarkRead";
    public static final String SubscriberMessageActionUnread = "SubscriberMessageAction?action=MarkUnread";
    public static final String SubscriberMessageActionDelete = "SubscriberMessageAction?action=Delete";
    public static final String deleteNativeOnReset = "deleteNativeOnReset";
    public static final String encryptedTokenParam = "Encrypted=";
    public static final String GetTokenValidForParameter = "/line/token?ValidFor=";
    public static final String GetTokenValidForEverParameter = "/line/token?";
    public static final String GetTokenRevisionParameter = "&Revision=1";
    public static final String GetTokenRevisionParameterForExtendedToken = "Revision=1";
    public static final String SyncStateParameter = "state=";
    public static final String SyncHintParameter = "&hint=";
    public static final String isMessageIdEncoded = "isMessageIdEncoded";
    public static final String SyncState = "syncState";
    public static final String SyncHint = "syncHint";
    public static final String WAS_CONGRATULATION_DISPLAYED = "wasCongratulationsDisplayed";
    public static final String TC_ACCEPT_ATTM_VERSION_CODE = "attm_version_code";
    public static final String TC_ACCEPT_ATTM_VERSION_STRING = "attm_version_string";
    public static final String isProdVersion = "isProdVersion";
    public static final String isInteractiveLogin = "isInteractiveLogin";
    public static final String MetaSphereVersion = "7.3.2enc";
    /**
     * Evaluates to "version=7.3.2enc".
     */
    public static final String MetaSphereVersionUrlParam = "version=" + MetaSphereVersion;
    public static final String USERNAMR_FOR_HSPA_PLUS = "username";
    public static final String PASSWORD_FOR_HSPA_PLUS = "password";
    public static final String MmsApnParams = "MmsApnParams";
    public static final String CreatedApnKey = "CreatedApnKey";
    public static final String FORCE_HSPA = "forceHSPA";
    public static final String HSPA_RANDOM_KEY = "HspaRandomKey";
    public static final String GZIP_HEADER_NAME = "Accept-Encoding";
    public static final String GZIP_HEADER_VALUE = "gzip";
    public static final String Password = "Password";
    public static final String ServerURI = "Uri";
    public static final String epPAT = "Token";
    public static final String PerformSync = "performSync";
    public static final String TXT_NOTIFICATIONS_ENABLED = "txtnotif";
    public static final String TEXT_MESSAGE_RINGTONE = "txtrng";
    public static final String VOICE_NOTIFICATIONS_ENABLED = "voicenotif";
    public static final String VOICE_MESSAGE_RINGTONE = "voicerng";
    public static final String ILLUMINATE_ENABLED = "illnotif";
    public static final String displayMessageIdsOnBubble = "displayMessageIdsOnBubble";
    public static final String useNonAttSim = "isIsraeliMailBox";
    public static final String WHEN_VIBRATE = "whenvibr";
    public static final String CALL_NOTIFICATIONS_ENABLED = "mcallnotif";
    public static final String appAccessDialog = "appAccessDialog";
    public static final String appToastState = "appToastState";
    public static final String isAppAccessible = "isNetworkAccessible";
    public static final String DELETE_SESSION_TOKEN = "deleteSessionToken";
    public static final String DEVICE_CERTIF_URL = "DeviceSURL";

    public static final String ENG_SCREEN_SEND_LARGE_SMS_AS_SMS = "send_large_sms_as_sms";
    public static final String SIMULATE_NIMBUS_SESSION_GENERATION_FAILURE = "simulateNimbusSessionGenerationFailure";
    public static final String REPORTED_TO_NIMBUS = "reportToNimbus";
    public static final String treatUnknownSmsResultCodeAsSuccess = "treatUnknownSmsResultCodeAsSuccess";
    public static final String FAKE_TC_PROCESS = "fakeTCProcess";
    public static final String CpmSimulatorDepositToEp = "CpmSimulatorDepositToEp";
    public static final String CpmSimulatorSendToNative = "CpmSimulatorSendToNative";
    public final static String FILE_EXT_VCS = ".vcs";
    public final static String FILE_EXT_ICS = ".ics";
    public final static String FILE_EXT_VCF = ".vcf";
    public final static String MIME_TYPE_CALENDAR = "text/x-vCalendar";
    public final static String MIME_TYPE_CALENDAR_MOTOROLA = "text/calendar";

    public final static long MOVE_MEDIA_MAX_TRIALS = 3;
    public final static String LOGIN_USER_NAME = "LoginUserName";
    public final static String MOVE_MEDIA_NUM_TRIALS = "move_media_num_trials";
    public final static String ENCORE_LONG_TEXT_FILE = "enclong.txt";
    public final static String KEY_UDH = "UDH";
    public final static String KEY_LAST_REPORT_DATE = "lastReportDate";
    public static final String isUdhEnable = "isUdhEnable";
    public static final String ReplyAllShowed = "ReplyAllShowed";
    public static final String ReplyAllDoNotShowAgain = "ReplyAllDoNotShowAgain";
    public static final String IS_FIRST_SET_AS_DEFAULT_SMS_APP_SHOWN = "isFirstSetAsDefaultSmsAppShown";
    public static final String TEST_MMS_NO_HEADER_FOR_HASH = "test_mms_no_header_for_hash";
    public static final String TEST_DELETE_UNRECONCILED_MSG = "test_unreconciled_messages";
    public static final String TEST_RETRY_SENDING_TIMES = "test_retry";
    public static final String TEST_RETRY_OFF = "Off";
    public static final String IS_WIDGET_ENABLED = "is_widget_enabled";
    public static final String ATSToken = "smsAuthAtsToken";
    public static final String SMS_TIMEOUTS_RETRIES_KEY = "smsTimeoutsRetries";
    public static final String SMS_ERROR_201_RETRIES = "smsError201Retries";
    public static final String LAST_SYNC_MMS = "LastSyncTimeMms";
    public static final String LAST_SYNC_SMS = "LastSyncTimeSms";
    public static final String LAST_SYNC_SMS_SIM_CARD = "LastSyncTimeSmsSimCard";
    public static final String LAST_SYNC_CALL = "LastSyncTimeCall";
    public static final String IS_SIGN_OUT = "IsSignOut";
    public static final String CONV_ID = "ConvID";
    public static final String THREAD_ID = "ThreadID";

    //region smsAuthEnvironment Default - PRODUCTION
    public final static String SmsAuthEnvironmentSelection = "smsAuthEnvironment";
    public final static String tokenNotification = "tokenNotification";
    public final static String tGuardServerUrl = "tguardServerUrl";
    public final static String appIdStr = "appIdStr";
    public static final String SmsAuthRequestID = "SmsAuthRequestID";
    //endregion

    // uinbox
    public static final String POSITION = "position";
    public static final String GROUP = "group";
    public static final String SELECTION = "selection";
    public static final String LocationSearchInsertDBCountBusiness = "InsertDBCountBusiness";
    public static final String LocationSearchInsertDBCountAddress = "InsertDBCountAddress";
    public static final String LocationIsPermissionDialogState = "PermissionDialogState";
    public static final String KEEP_ME_LOGGED_IN = "SignInAut";
    public static final String nimbusSessionCookies = "nimbusSessionCoockie";
    public static final String nimbusUrl = "nimbusUrl";

    public static final String NIMBUS_STATUS_TO_REPORT = "nimbusStatusToReport";

    public static final String NIMBUS_LOGIN_SIMULATE_IS_SIMULATE = "NimbusLoginSimulateIsSimulate";
    public static final String NIMBUS_PROVISIONING_SIMULATE_IS_SIMULATE = "NimbusProvisioningSimulateIsSimulate";
    public static final String NIMBUS_LOGIN_SIMULATE_SCENARIO_CODE = "NimbusLoginSimulateScenarioCode";
    public static final String NIMBUS_LOGIN_SIMULATE_PAT_FAILED = "NimbusLoginSimulatePatFailed";
    public static final String NIMBUS_PROVISIONING_SIMULATE_SCENARIO_CODE = "NimbusProvisioningSimulateScenarioCode";
    public static final String NIMBUS_PROVISIONING_SIMULATE_ERROR = "NimbusProvisioningSimulateError";

    public static final String SIMULATE_500_ERROR = "simulate500error";
    public static final String SIMULATE_TIMEOUT_EXCEPTION = "simulateTimeOutException";
    public static final long SocketTimeout = 0x57e40;
    public static final long PostSocketTimeout = 720000;
    public static final long PAT_VALID_FOR_TESTING = 3600000; // 60m
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    public static final long PAT_VALID_FOR_7_DAYS_IN_MS = 604800000; // 7 days * 24h * 60m * 60s * 1000ms
    /**
     * 14 × 86,400,000 = 1,209,600,000 ms, twice PAT_VALID_FOR_7_DAYS_IN_MS.
     */
    public static final long PAT_VALID_FOR_2_WEEKS = 1209600000;

    // 7 days
    public static final long tokenExpirationTime = 604800000;
    public static final long ONE_HOUR_IN_MS = 3600000;
    public static final long ONE_DAY_IN_MS = 86400000;
    public final static String isNewLogin = "isNewLogin";

    public static final String ISSYNCFAILED = "isSyncFailed";

    public static final String newMessageNotificationId = "MarkNotificationCreatedMessage";
    public static final String lastReceivedMessageNotificationTime = "MarkNotificationCreatedMessageTime";
    public static final String newCallMessageNotificationId = "MarkNotificationCreateCallMessage";
    public static final String newVoiceMessageNotificationId = "MarkNotificationCreatedVoiceMessage";
    public static final String newMessageReceived = "newMessageReceived";

    public static final String IsInitialSyncDownloadMswCompleted = "IsInitialSyncDownloadMswCompleted";
    public static final String IsInLoginProcess = "IsInLoginProcess";
    public static final String isResyncALUDone = "isResyncALUDone";
    public static final String BPMTCContent = "BPMTCContent";
    public static final String BPMErrorCode = "BPMErrorCode";
    public static final String BPMErrorString = "BPMErrorString";
    public static final String IsNeedToDeleteFolders = "isNeedToDeleteFolders";
    public static final String InitialSyncStartTime = "InitialSyncStartTime";
    public static final String SHOW_TC_UPDATE_TO_18 = "show_tc_update_to_18";
    public static final String SHOULD_CHECK_OLD_ENCORE_FOLDER = "should_check_old_encore_folder";
    public static final String HasVvmSavedData = "HasVvmSavedData";

    /**
     * Reads the in-memory provisioning flag. Nothing here synchronizes it, so it is shared as a
     * plain static field.
     */
    public static boolean isUserInProvisioningProcess() {
        return isUserInProvisioningProcess;
    }

    /**
     * Writes the process-wide flag. The setting is lost when the process ends.
     */
    public static void setUserInProvisioningProcess(boolean isUserInProvisioningProcess) {
        MetaSwitchSettings.isUserInProvisioningProcess = isUserInProvisioningProcess;
    }

    /**
     * Registers the unsupported types first, then the supported ones, then opens preferences.
     * Registration order matters for the reverse map, where a later suffix overwrites an earlier
     * one for the same type; for example "3g2" replaces "3gp" for "video/3gpp".
     */
    MetaSwitchSettings() {
        registerUnssuportedMimeTypeAndSuffix("tif", "image/tiff");
        registerUnssuportedMimeTypeAndSuffix("ogg", "application/ogg");

        registerMimeTypeAndSuffix("mpeg", "video/mpeg");
        registerMimeTypeAndSuffix("mpg", "video/mpeg");
        registerMimeTypeAndSuffix("mpe", "video/mpeg");
        registerMimeTypeAndSuffix("qt", "video/quicktime");
        registerMimeTypeAndSuffix("mov", "video/quicktime");
        registerMimeTypeAndSuffix("flv", "video/x-flv");
        registerMimeTypeAndSuffix("mp4", "video/mp4");
        registerMimeTypeAndSuffix("3gp", "video/3gpp");
        registerMimeTypeAndSuffix("avi", "video/avi");
        registerMimeTypeAndSuffix("mmf", "application/vnd.smaf");
        registerMimeTypeAndSuffix("3ga", "audio/mp4");
        registerMimeTypeAndSuffix("mp3", "audio/x-mpeg");
        registerMimeTypeAndSuffix("m4a", "audio/x-m4a");
        registerMimeTypeAndSuffix("wma", "audio/x-ms-wma");
        registerMimeTypeAndSuffix("amr", "audio/amr");
        registerMimeTypeAndSuffix("awb", "audio/amr-wb");
        registerMimeTypeAndSuffix("aac", "audio/aac");
        registerMimeTypeAndSuffix("mid", "audio/x-midi");
        registerMimeTypeAndSuffix("gif", "image/gif");
        registerMimeTypeAndSuffix("png", "image/png");
        registerMimeTypeAndSuffix("bmp", "image/bmp");
        registerMimeTypeAndSuffix("jpg", "image/jpeg");
        registerMimeTypeAndSuffix("jpe", "image/jpeg");
        registerMimeTypeAndSuffix("jpeg", "image/jpeg");
        registerMimeTypeAndSuffix("3g2", "video/3gpp");
        registerMimeTypeAndSuffix("smil", "application/smil");
        // FILE_EXT_VCF includes its leading dot, so this entry is keyed ".vcf", not "vcf" like the
        // entries above it.
        registerMimeTypeAndSuffix(FILE_EXT_VCF, "text/x-vCard");


        // The calendar suffixes get one of two MIME types depending on how ContentType classifies
        // "text/x-vCalendar". In either branch .vcs and .ics map to the same type, and because
        // .ics is registered second it is the suffix returned for that type.
        if (ContentType.isImageType("text/x-vCalendar")) {
            registerMimeTypeAndSuffix(FILE_EXT_VCS, MIME_TYPE_CALENDAR);
            registerMimeTypeAndSuffix(FILE_EXT_ICS, MIME_TYPE_CALENDAR);
        } else {
            registerMimeTypeAndSuffix(FILE_EXT_VCS, MIME_TYPE_CALENDAR_MOTOROLA);
            registerMimeTypeAndSuffix(FILE_EXT_ICS, MIME_TYPE_CALENDAR_MOTOROLA);
        }

        // Mode 0 is Context.MODE_PRIVATE. The application context is used, so the preferences are
        // not tied to any activity's lifetime.
        mPrefs = EncoreApplication.getContext().getSharedPreferences(ApplicationNameForSettings, 0);
        // The one editor that all save, clear and finish methods share. A change staged by one
        // caller is written by whichever call applies next.
        editor = mPrefs.edit();
    }

    /**
     * Falls back to the built-in handset URI when ServerURI has never been stored.
     * initSMSAuthEnviroment seeds the same value, and the result is logged on every call.
     */
    public String getMetaSwitchURIFromSettings() {
        String MsUri = getStringFromSettings(ServerURI, "enc.carrier.example/handset/");
        Log.i(TAG, "MS URI: " + MsUri);
        return MsUri;
    }

    /**
     * Defaults to true when the key is absent. It is synchronized even though it only reads.
     */
    public synchronized boolean getProximitySwitcher() {
        return getBooleanFromSettings(PROXIMITY_SNSR, true);
    }


    /**
     * Transcription defaults to off when nothing is stored.
     */
    public synchronized boolean getTranscriptionSwitcher() {
        return getBooleanFromSettings(TRANSCRIPTION, false);
    }

    /**
     * Group setting defaults to on when nothing is stored.
     */
    public synchronized boolean getGroupSwitcher() {
        return getBooleanFromSettings(GROUP, true);
    }

    /**
     * Encrypts through Crypto, passing "Crypto" as the third argument on API levels above 16 and
     * null otherwise. getImapPasswordFromSettings makes the same choice, so both must change
     * together. An empty or null password leaves the previously stored value in place, and
     * exceptions from Crypto propagate to the caller.
     */
    public void saveImapPasswordInSettings(final String password) throws Exception {
        String encryption;
        if (android.os.Build.VERSION.SDK_INT > 16) {
            encryption = Crypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", password, "Crypto");
        } else {
            encryption = Crypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", password, null);
        }
        // Only a non-empty password is stored. The write is applied at once and does not wait for
        // a later finish().
        if (!TextUtils.isEmpty(password)) {
            editor.putString("aluPasswordPref", encryption);
            editor.apply();
        }
    }

    /**
     * Returns null when nothing is stored, when the stored string is empty, or when decryption
     * throws; the exception is logged and swallowed. The API-level branch must match the one used
     * when saving.
     */
    public String getImapPasswordFromSettings() {
        String password = null;
        String encryptedPassword = INSTANCE.getStringFromSettings("aluPasswordPref", null);
        if ((encryptedPassword != null) && encryptedPassword.length() > 0) {
            try {
                if (android.os.Build.VERSION.SDK_INT > 16) {
                    password = Crypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", encryptedPassword, "Crypto");
                } else {
                    password = Crypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", encryptedPassword, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "getImapPasswordFromSettings() failed", e);
            }
        }
        return password;
    }

    /**
     * With toApplyNow false the value stays pending on the shared editor. Getters read mPrefs, so
     * they do not see it until some later apply, finish() or forceCommit() writes it.
     */
    public void saveInSettings(String name, String value, boolean toApplyNow) {
        editor.putString(name, value);
        if (toApplyNow) {
            editor.apply();
        }
    }

    /**
     * Stores the index as an int under SELECTION and applies immediately.
     */
    public void saveServiceProviderInSettins(int providerIndex) {
        saveIntInSettings(SELECTION, providerIndex, true);
    }

    /**
     * Returns 0 when no provider has been selected yet.
     */
    public int getServiceProviderSelectionInSettins() {
        return getIntFromSettings(SELECTION, 0);
    }

    /**
     * Removing a key that is absent is harmless. As with the save methods, the removal is pending
     * until applied.
     */
    public void clearFromSetting(String name, boolean toApplyNow) {
        editor.remove(name);
        if (toApplyNow) {
            editor.apply();
        }
    }

    /**
     * An int argument such as an enum ordinal resolves to this long overload by widening. The
     * value is then stored as a long and must be read with getLongFromSettings; SharedPreferences
     * getInt on it throws ClassCastException.
     */
    public void saveInSettings(String name, long value, boolean toApplyNow) {
        editor.putLong(name, value);
        if (toApplyNow) {
            editor.apply();
        }
    }

    /**
     * Stores a true int, for keys read back with getIntFromSettings.
     */
    public void saveIntInSettings(String name, int value, boolean toApplyNow) {
        editor.putInt(name, value);
        if (toApplyNow) {
            editor.apply();
        }
    }

    public void saveInSettings(String name, boolean value, boolean toApplyNow) {
        editor.putBoolean(name, value);
        if (toApplyNow) {
            editor.apply();
        }
    }

    /**
     * Writes everything staged on the shared editor by saves that passed toApplyNow false. The
     * write is asynchronous through apply().
     */
    public void finish() {
        editor.apply();
    }

    // Return -1 if setting doesn't exist
    public long getLongFromSettings(String name) {
        // The -1 sentinel cannot be told apart from a stored -1; initSMSAuthEnviroment relies on
        // it to detect an unset key.
        return getLongFromSettings(name, -1);
    }

    /**
     * Throws ClassCastException if the key was stored with a different type, for example by the
     * long overload of saveInSettings.
     */
    public int getIntFromSettings(String name, int defaultValue) {
        return mPrefs.getInt(name, defaultValue);
    }

    /**
     * if the key doesn't exist we return the defaultValue
     */
    public long getLongFromSettings(String name, long defaultValue) {
        return mPrefs.getLong(name, defaultValue);
    }

    public String getStringFromSettings(String name, String defaultValue) {
        return mPrefs.getString(name, defaultValue);
    }

    public boolean getBooleanFromSettings(String name, boolean defaultValue) {
        return mPrefs.getBoolean(name, defaultValue);
    }

    /**
     * Creates the maps lazily because the enum constructor calls this before static field
     * initializers would run. Hashtable rejects null, so a null suffix or type throws
     * NullPointerException.
     */
    private static void registerMimeTypeAndSuffix(String suffix, String mimeType) {
        if (mimeTypeToExtention == null) {
            mimeTypeToExtention = new Hashtable<String, String>();
        }

        if (extentionToMimeType == null) {
            extentionToMimeType = new Hashtable<String, String>();
        }

        mimeTypeToExtention.put(mimeType, suffix);
        extentionToMimeType.put(suffix, mimeType);
    }

    /**
     * Same lazy creation as registerMimeTypeAndSuffix, for the unsupported tables.
     */
    private static void registerUnssuportedMimeTypeAndSuffix(String suffix, String mimeType) {
        if (unsupportedMimeTypeToExtention == null) {
            unsupportedMimeTypeToExtention = new Hashtable<String, String>();
        }

        if (unsupportedExtentionToMimeType == null) {
            unsupportedExtentionToMimeType = new Hashtable<String, String>();
        }

        unsupportedMimeTypeToExtention.put(mimeType, suffix);
        unsupportedExtentionToMimeType.put(suffix, mimeType);
    }

    /**
     * Lowercases the suffix before each lookup. "JPG" gives "image/jpeg". "tif" is found only in
     * the unsupported table, so the result is null and the platform map is never consulted. A
     * suffix in neither table, such as "webp", falls back to MimeTypeMap, which may also return
     * null. A null suffix throws NullPointerException.
     */
    public static String convertSuffixToMimeType(String suffix) {

        String mimeType = extentionToMimeType.get(suffix.toLowerCase());
        String unsupportedMimeType = unsupportedExtentionToMimeType.get(suffix.toLowerCase());

        // The platform fallback is reached only when the suffix is in neither table. This is how
        // an unsupported suffix ends up returning null.
        if (mimeType == null && unsupportedMimeType == null) {

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimeType = mimeTypeMap.getMimeTypeFromExtension(suffix.toLowerCase());// note that the extension key string in lower case
        }

        return mimeType;
    }

    /**
     * Suffix search, by mime type match
     */
    public static String convertMimeTypeTosuffix(String mimeType) {

        String extention = mimeTypeToExtention.get(mimeType.toLowerCase());
        String unsupportedExtention = unsupportedMimeTypeToExtention.get(mimeType.toLowerCase());

        if (extention == null && unsupportedExtention == null) {

            MimeTypeMap map = MimeTypeMap.getSingleton();
            // The platform lookup receives the type as passed, not the lowercased form used for
            // the tables.
            extention = map.getExtensionFromMimeType(mimeType.toString());
        }

        return extention;
    }

    /**
     * Case-insensitive check on the trailing letters only. "Greeting.WAV" and a name ending in
     * "wav" without a dot both return true.
     */
    public static boolean isWav(String wavfile) {

        return (wavfile.toLowerCase().endsWith("wav"));
    }

    /**
     * Same trailing-letter test for "amr". For example, "voicemail.amr" returns true.
     */
    public static boolean isAmr(String amrfile) {
        return (amrfile.toLowerCase().endsWith("amr"));
    }

    /**
     * Always returns false, whatever is stored.
     */
    public boolean shouldMonitorIncomingCalls() {
        return false;
    }

    /**
     * Removes every key in this preferences file, including values staged but not yet applied, and
     * applies the change asynchronously.
     */
    public void clearSettings() {
        editor.clear().apply();
    }

    /**
     * Returns "?" when the context is null, the package info is null, or the lookup throws. In the
     * last case the exception is logged rather than rethrown.
     */
    public String getVersionString() {
        String version = "?";
        try {
            Context appContext = EncoreApplication.getContext();
            if (appContext != null) {
                PackageInfo pi = appContext.getPackageManager()
                        .getPackageInfo(appContext.getPackageName(), 0);
                if (pi != null) {
                    version = pi.versionName;
                } else {
                    Log.e(TAG,
                            "Error in getting version name, package info is null");
                }

            }
        } catch (Exception e) {
            Log.e(e);
        }
        return version;
    }

    /**
     * Returns 0 if the lookup fails for any reason, including a null application context, because
     * the resulting exception is caught.
     */
    public static int getVersionCode() {

        PackageInfo pi;
        int versionCode = 0;

        try {
            pi = EncoreApplication.getContext().getPackageManager()
                    .getPackageInfo(EncoreApplication.getContext().getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Log.e(e);
        }

        return versionCode;
    }

    /**
     * Reads the stored selection as a long, matching how initSMSAuthEnviroment stores it. An unset
     * key decodes to 0, which is PRODUCTION.
     */
    public String getAuthEnvironment() {
        long currentEnv = getLongFromSettings(MetaSwitchSettings.SmsAuthEnvironmentSelection, 0);
        return getAuthEnvironment(currentEnv);
    }

    /**
     * The long is narrowed to int before switching. Only cases 0 and 4 return strings equal to
     * Environment constant names; cases 1 to 3 return display labels with server names. Any value
     * outside 0 to 4 falls to PRODUCTION.
     */
    public String getAuthEnvironment(long currentEnv) {
        String authEnv;
        switch ((int) currentEnv) {
            case 0:
                authEnv = "PRODUCTION";
                break;
            case 1:
                authEnv = "AFU (SIB01 & SIB02)";
                break;
            case 2:
                authEnv = "PSL (PSA01 & PSA02)";
                break;
            case 3:
                authEnv = "SIL (SIA01)";
                break;
            case 4:
                authEnv = MetaSwitchSettings.Environment.FFA.name();
                break;
            default:
                authEnv = "PRODUCTION";
        }
        return authEnv;
    }

    /**
     * Keeps only each cookie's name and value. Two cookies a=1 and b=2 become ";a=1;b=2", and the
     * leading ';' is cut off to store "a=1;b=2". A null or empty list stores null, which
     * SharedPreferences treats as removing the key.
     */
    public void saveCookies(List<Cookie> cookies) {
        if (cookies == null || cookies.isEmpty()) {
            INSTANCE.saveInSettings(MetaSwitchSettings.nimbusSessionCookies, (String) null, true);
        } else {
            StringBuilder cookiesStr = new StringBuilder();
            for (Cookie cookie : cookies) {
                cookiesStr.append(";" + cookie.getName() + "=" + cookie.getValue());
            }
            String cookiesToSave = cookiesStr.toString().substring(1);
            Log.w(TAG, "saveCookies: " + cookies.size() + " cookies");
            INSTANCE.saveInSettings(MetaSwitchSettings.nimbusSessionCookies, cookiesToSave, true);
        }
    }

    /**
     * Splits the stored string on ';' and emits one "Cookie" header per name=value pair, so
     * "a=1;b=2" yields two headers. StringTokenizer skips empty tokens. With no stored cookies the
     * list is empty, never null.
     */
    public ArrayList<Header> getCookiesAsHeaders() {
        ArrayList<Header> cookies = new ArrayList<Header>();
        String cookiesStr = INSTANCE.getStringFromSettings(MetaSwitchSettings.nimbusSessionCookies, null);
        if (!TextUtils.isEmpty(cookiesStr)) {
            StringTokenizer st = new StringTokenizer(cookiesStr, ";");
            while (st.hasMoreTokens()) {
                cookies.add(new BasicHeader("Cookie", st.nextToken()));
            }
        }
        return cookies;
    }

    public String getNimbusProvServerUrl() {
        String nimbusUrl = INSTANCE.getStringFromSettings(MetaSwitchSettings.nimbusUrl, "messagessms.carrier.example");
        Log.i(TAG, "Nimbus prov URI: " + nimbusUrl);
        if (!nimbusUrl.startsWith("http")) {
            nimbusUrl = "https://" + nimbusUrl;
        }
        return nimbusUrl;
    }

    /**
     * Seeds the environment only when the selection key is absent, detected by the -1 default.
     * Once any selection exists, none of the five seeded keys are rewritten, even if some are
     * missing. Each value is applied immediately, and the application context must be non-null to
     * read the string resources.
     */
    public void initSMSAuthEnviroment() {

        Log.v(TAG, "initSMSAuthEnviroment() Set the default environment to PRODUCTION in case they are empty");
        if (INSTANCE.getLongFromSettings(MetaSwitchSettings.SmsAuthEnvironmentSelection, -1) == -1) {
            // condition  true = no seetings were set manually,setting them to production
            Log.v(TAG, "initSMSAuthEnviroment() Set the default environment to PRODUCTION");
            // ordinal() is an int, so this resolves to the long overload and stores 0 as a long,
            // which is what getAuthEnvironment reads back.
            INSTANCE.saveInSettings(MetaSwitchSettings.SmsAuthEnvironmentSelection, Environment.PRODUCTION.ordinal(), true);
            Context context = EncoreApplication.getContext();
            INSTANCE.saveInSettings(MetaSwitchSettings.appIdStr, context.getString(R.string.appIdProd), true);
            INSTANCE.saveInSettings(MetaSwitchSettings.tGuardServerUrl, context.getString(R.string.tGuardUrlProd), true);
            INSTANCE.saveInSettings(MetaSwitchSettings.nimbusUrl, "messagessms.carrier.example", true);

            INSTANCE.saveInSettings(ServerURI, "enc.carrier.example/handset/", true);
        } else {
            Log.v(TAG, "initSMSAuthEnviroment() environment settings were set manually: ");
        }


    }

    /**
     * Returns the part before the first '_', for example "7726" from "7726_15".
     */
    public String getSpamNumber(String spam) {
        return spam.split("_")[0];
    }

    /**
     * Parses the part after the first '_' as a long, giving 15 for "7726_15". A missing '_' throws
     * ArrayIndexOutOfBoundsException and a non-numeric id throws NumberFormatException.
     */
    public Long getSpamId(String spam) {
        return Long.parseLong(spam.split("_")[1]);
    }

    /**
     * Removes and returns the oldest entry. Stored "a;b;c" returns "a" and saves "b;c". A single
     * stored "a" returns "a" and saves an empty string. When nothing is stored it returns null and
     * writes nothing. The spam counter is left for the caller to adjust.
     */
    public String getNextSpamMessage() {
        String nextId = null;
        String allMessages = getStringFromSettings(SPAM_NUMBER_MESSAGE_IDS, null);
        if (!TextUtils.isEmpty(allMessages)) {
            ArrayList<String> idsArrLst = new ArrayList<String>();
            String arr[] = allMessages.split(";");
            for (String id : arr) {
                idsArrLst.add(id);
            }
            if (!idsArrLst.isEmpty()) {
                nextId = idsArrLst.remove(0);
                StringBuilder builder = new StringBuilder("");
                // Rejoins the remaining entries with ';' between them and no trailing separator,
                // so the stored format stays the same as saveSpamMessage writes it.
                for (int i = 0; i < idsArrLst.size(); i++) {
                    builder.append(idsArrLst.get(i));
                    if (i != idsArrLst.size() - 1) {
                        builder.append(";");
                    }
                }
                saveInSettings(SPAM_NUMBER_MESSAGE_IDS, builder.toString(), true);
            }
        }
        return nextId;
    }

    /**
     * Appends at the tail, so together with getNextSpamMessage the key works as a
     * first-in-first-out queue. Stored "a;b" plus "c" becomes "a;b;c", and an empty store becomes
     * just the new entry. Every call also increments the reply counter and logs the whole queue.
     */
    public void saveSpamMessage(String NumberAndMessageId) {
        String allMessages = getStringFromSettings(SPAM_NUMBER_MESSAGE_IDS, null);
        if (TextUtils.isEmpty(allMessages)) {//NumberAndId doesn't exist
            saveInSettings(SPAM_NUMBER_MESSAGE_IDS, NumberAndMessageId, true);
        } else {
            ArrayList<String> idsArrLst = new ArrayList<String>();
            String arr[] = allMessages.split(";");
            for (String numId : arr) {
                idsArrLst.add(numId);
            }
            idsArrLst.add(NumberAndMessageId);
            StringBuilder builder = new StringBuilder();
            for (String numId : idsArrLst) {
                builder.append(numId + ";");
            }
            // Drops the separator appended after the last entry, so the result never ends with
            // ';'.
            builder.deleteCharAt(builder.length() - 1);
            saveInSettings(SPAM_NUMBER_MESSAGE_IDS, builder.toString(), true);
        }
        increaseSpamReplyMessageCounter();
        INSTANCE.logAllSpam();

    }

    /**
     * The counter is persisted as a decimal string rather than an int. It must be read with the
     * string getter, and a non-numeric stored value makes the counter methods throw
     * NumberFormatException.
     */
    private static final String SPAM_REPLY_MESSAGE_COUNTER = "spamReplyMessageCounter";

    /**
     * Read-modify-write through preferences, without synchronization. Starting from an absent key,
     * the counter becomes "1".
     */
    public void increaseSpamReplyMessageCounter() {
        String strCounter = getStringFromSettings(SPAM_REPLY_MESSAGE_COUNTER, "0");
        Log.v(TAG, "spam: SPAM_REPLY_MESSAGE_COUNTER= " + strCounter);
        int counter = Integer.parseInt(strCounter);
        ++counter;
        saveInSettings(SPAM_REPLY_MESSAGE_COUNTER, Integer.toString(counter), true);
        Log.v(TAG, "spam: SPAM_REPLY_MESSAGE_COUNTER increased to " + counter);
    }

    /**
     * Has no lower bound. Called on an absent key it stores "-1".
     */
    public void decreaseSpamReplyMessageCounter() {
        String strCounter = getStringFromSettings(SPAM_REPLY_MESSAGE_COUNTER, "0");
        Log.v(TAG, "spam: SPAM_REPLY_MESSAGE_COUNTER= " + strCounter);
        int counter = Integer.parseInt(strCounter);
        --counter;
        saveInSettings(SPAM_REPLY_MESSAGE_COUNTER, Integer.toString(counter), true);
        Log.v(TAG, "spam: SPAM_REPLY_MESSAGE_COUNTER decreased to " + counter);
    }

    /**
     * Returns 0 when the key is absent.
     */
    public int getSpamReplyMessageCounter() {
        return Integer.parseInt(getStringFromSettings(SPAM_REPLY_MESSAGE_COUNTER, "0"));

    }

    public void logAllSpam() {
        Log.v(TAG, "spam: Report as spam ID's = " + getStringFromSettings(SPAM_NUMBER_MESSAGE_IDS, null));
    }

    /**
     * Unlike the apply() used elsewhere, commit() writes synchronously on the calling thread
     * before returning.
     */
    public void forceCommit() {
        editor.commit();
    }

    /**
     * True only when a non-empty token string is stored; both null and "" count as absent.
     */
    public boolean isATSTokenExist() {
        String atsToken = INSTANCE.getStringFromSettings(MetaSwitchSettings.ATSToken, null);
        return !TextUtils.isEmpty(atsToken);
    }

    /**
     * Assigned once in the constructor and read by every getter.
     */
    private SharedPreferences mPrefs = null;
    /**
     * The single shared editor described above, also assigned in the constructor.
     */
    private SharedPreferences.Editor editor = null;
}
