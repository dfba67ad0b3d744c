package com.att.ui.data;

import com.att.uinbox.metaswitch.MetaSwitchSettings;

/**
 * This class store all the application wide constants For public constatns need to use -<br>
 * public static final String CONTANT_NAME=CONTANT_VALUE.
 **/
public class UiConstants {

	/** Indicate if this version is pre load version. */
	public static final boolean IS_PRELOADED = false;
	
    /** Indicate if this version is demo version. */
    public static final boolean IS_DEMO_VERSION = false;

    /** Indicate if this version is offline version. */
    public static final boolean IS_OFFLINE_VERSION = false;

    /** Indicate if this version is build by automation. */
    public static final boolean IS_AUTOMATION_VERSION = false;

    /** Indicate if this version is UDH version. */
    public static final boolean IS_UDH_ENABLED = true;

    /** Indicates if this build is a production build. */
    public static final boolean IS_PRODUCTION_VERSION = true;

    /** Indicates if this build is a Cpm enabled. */
    public static final boolean IS_CPM_ENABLED =true;

    /** Client type parameter appended to login requests. */
    public static final String CLIENT_TYPE = "&clientType=handset";

    /** flag to indicate if mms hash code should be calculate locally */
    public static final boolean IS_CALCULATE_MMS_HASH_LOCALY = true;

    /** DB upgrade state: started */
    public static final byte DB_UPGRADE_START = 1;

    /** DB upgrade state: ended */
    public static final byte DB_UPGRADE_END = 2;

    /** DB upgrade extra keys and results */
    public static final String DB_UPGRADE_EXTRA_ACTION = "upgrade_action";
    /**
     * Extra key whose value is one of the two result strings below. The action itself travels
     * under DB_UPGRADE_EXTRA_ACTION as DB_UPGRADE_START or DB_UPGRADE_END.
     */
    public static final String DB_UPGRADE_RESULT = "upgrade_result";
    /**
     * Results are compared as text, so the sender and the reader must use these exact strings. No
     * third value exists for a partial result.
     */
    public static final String DB_UPGRADE_RESULT_FAILURE = "failure";
    public static final String DB_UPGRADE_RESULT_SUCCESS = "success";

    /** Outage timer default. */
    public static final int OUTAGE_TIMER_DEFAULT_MIN = 30;

    /** Min to milli sec. */
    public static final int MIN_TO_MILLISEC = 60000;

    /** The native constant. */
    public static final int NATIVE = 1;

    /** The MTS constant. */
    public static final int MTS = 0;

    /** CPM Real Time Commands. */
    public static final int HANDLE_CONTACTING_PARAM = 112;

    /** Result code for opening VVM. */
    public static final int RESULT_CODE_OPEN_VVM = 3;

    /** The multiy thread ids. */
    public static final String MULTY_THREAD_IDS = "multy_thread_ids";

    /** The action_widget. */
    public static String ACTION_WIDGET = "action_widget";

    /** The messagees subject. */
    public static final String MESSAGE_SUBJECT = "message_subject";

    /** The body. */
    public static final String BODY = "body";

    /** The Constant MESSAGE_TYPE. */
    public static final String MESSAGE_TYPE = "message_type";

    /** The Constant MESSAGE_SUBTYPE. */
    public static final String MESSAGE_SUBTYPE = "message_subtype";

    /** The Constant SUBJECT. */
    public static final String SUBJECT = "subject";

    /** The Constant POSITION. */
    public static final String POSITION = "position";

    /** The Constant SENDER. */
    public static final String SENDER = "sender";

    /** The Constant SENDER_NAME. */
    public static final String SENDER_NAME = "sender_name";

    /** The Constant MESSAGE_COUNT. */
    public static final String MESSAGE_COUNT = "messgae_count";

    /** The Constant ATTACHMENT_COUNT. */
    public static final String ATTACHMENT_COUNT = "attachmentCount";

    /** The Constant UNREAD_MESSAGES_COUNT. */
    public static final String UNREAD_MESSAGES_COUNT = "unread_messages_count";

    /** The Constant MESSAGE_ID. */
    public static final String MESSAGE_ID = "message_id";

    /** The Constant CONTACT_PHONE_NUMBER. */
    public static final String CONTACT_PHONE_NUMBER = "phone_number";

    /** The Constant CONTACT_PHONE_TYPE. */
    public static final String CONTACT_PHONE_TYPE = "phone_type";

    /** The Constant CONTACT_USER_ID. */
    public static final String CONTACT_USER_ID = "contact_id";

    /** The Constant CONTACT_EMAIL_ADDRESS. */
    public static final String CONTACT_EMAIL_ADDRESS = "email_address";

    /** The Constant CONTACT_NAME. */
    public static final String CONTACT_NAME = "contact_name";

    /** The Constant CONTACT_MULTIPLE_EMAILS. */
    public static final String CONTACT_MULTIPLE_EMAILS = "contact_multiple_emails";

    /** The Constant CONTACT_MULTIPLE_NUMBERS. */
    public static final String CONTACT_MULTIPLE_NUMBERS = "contact_multiple_numbers";

    /** The Constant SYSTEM_GROUP_PREFIX. */
    public static final String SYSTEM_GROUP_PREFIX = "System Group: ";

    /** The Constant IMAGE_WIDTH_DEF. */
    public static final int IMAGE_WIDTH_DEF = 195;

    /** The Constant IMAGE_HEIGHT_DEF. */
    public static final int IMAGE_HEIGHT_DEF = 260;

    /** The Constant DISPLAY_NAME. */
    public static final String DISPLAY_NAME = "display_name";

    /** The Constant CONTACT_CHANGED_FLAG. */
    public static final String CONTACT_CHANGED_FLAG = "contact_changed_flag";

    /** The Constant MESSAGE_WAS_SENT. */
    public static final String MESSAGE_WAS_SENT = "message_was_sent";

    /** The Constant DRAFT_VOICE_MESSAGE. */
    public static final String DRAFT_VOICE_MESSAGE = "draft_voice_message";

    /** The Constant DRAFT_VOICE_MESSAGE_URI. */
    public static final String DRAFT_VOICE_MESSAGE_URI = "draft_voice_uri";

    /** The Constant THREAD_ID. */
    public static final String THREAD_ID = "thread_id";

    /**
     * The word used for conversation rule mode change that wouldn't enforce the program to use the
     * last textable number.
     */
    public static final String IS_TO_ENFORCE_LAST_TEXTABLE_NUMBER = "isToEnforceLastTextableNumber";
    /**
     * The word used for conversation rule mode change that will tell if to recover after
     * provisioning.
     */
    public static final String IS_TO_RECOVER_AFTER_PROVISIONING = "isRecoverAfterProvisioning";

    /** Constant for attachment types. */
    public static final String AUDIO_FILTER_AMR = ".amr";
    /** 3GPP format at MMS attachments */
    public static final String AUDIO_FILTER_3GPP = ".3gp";

    /** Constant for audio attachment types. */
    public static final String AUDIO_FILTER_M4A = ".m4a";
    /** Constant for ringtone types. */
    public static final String AUDIO_FILTER_MID = ".mid";

    /** Constant for ringtone types. */
    public static final String AUDIO_FILTER_MP3 = ".mp3";
    /** Constant for ringtone types. */
    public static final String AUDIO_FILTER_AAC = ".aac";

    /** The Constant EDIT_DRAFT. */
    public static final String EDIT_DRAFT = "edit_draft";

    /** The Constant FORWARD_MESSAGE. */
    public static final String FORWARD_MESSAGE = "forward_message";

    /** The Constant UPLOAD_PERCENT. */
    public static final String UPLOAD_PERCENT = "uploadPercent";

    /** The Constant TOTAL_MESSAGE_COUNT. */
    public static final String TOTAL_MESSAGE_COUNT = "total_messgae_count";

    /** The Constant SMS_FWD_PREFIX. */
    public static final String SMS_FWD_PREFIX = "wrote:";

    /** The Constant SUBJECT_PREFIX. */
    public static final String SUBJECT_PREFIX = "Subject: ";

    /** The Constant CONTACT_URI_KEY. */
    public static final String CONTACT_URI_KEY = "contact_uri";

    /** The Constant CONTACT_PICKER_MODE. */
    public static final String CONTACT_PICKER_MODE = "contact_picker_mode";

    /** The Constant CONTACT_MODE. */
    public static final int CONTACT_MODE = 1;

    /** The Constant GROUP_MODE. */
    public static final int GROUP_MODE = 2;

    /** The Constant NAME_ONLY_MODE. */
    public static final int NAME_ONLY_MODE = 3;

    /** The Constant FROM_CONTACT. */
    public static final String FROM_CONTACT = "FROM_CONTACT";

    /** The Constant RECIPIENTS. */
    public static final String RECIPIENTS = "recipients";

    /** The Constant SENDER_TYPE. */
    public static final String SENDER_TYPE = "sender_type";

    /** The Constant SMS_BODY. */
    public static final String SMS_BODY = "sms_body";

    /** The Constant PHONE_LOOKUP_PAIRS. */
    public static final String PHONE_LOOKUP_PAIRS = "phone_lookup_pairs";

    /** The Constant IS_GROUP_CONVERSATION. */
    public static final String IS_GROUP_CONVERSATION = "is_group_conversation";

    /** The Constant GROUP_NAME. */
    public static final String GROUP_NAME = "group_name";

    /** The Constant PARTICIPANTS. */
    public static final String PARTICIPANTS = "participants";

    /** The Constant GROUP_ID. */
    public static final String GROUP_ID = "group_id";

    /** The Constant NOTIFICATION_ORIGINATOR. */
    public static final String NOTIFICATION_ORIGINATOR = "notification_originator";

    /** The Constant IS_NOTIF_RECEIVED_WHILE_IN_FG. */
    public static final String IS_NOTIF_RECEIVED_WHILE_IN_FG = "is_package_active";

    /** The Constant IS_SHOW_CALL_BUTTON. */
    public static final String IS_SHOW_CALL_BUTTON = "is_shown_call_button";

    /** The Constant IS_REPLY. */
    public static final String IS_REPLY = "is_reply";

    /** The Constant IS_CALLED_FROM_CONGRATULATIONS_SCREEN. */
    public static final String IS_CALLED_FROM_CONGRATULATIONS_SCREEN = "is_called_from_congratulations_screen";

    /** Location extra keys. */
    public static final String LOCATION_ADDRESS = "location_address";
    /**
     * The location keys share the "location_" prefix, which keeps them distinct from the other
     * keys in this class.
     */
    public static final String LOCATION_BUSINESS_ITEM = "location_business_item";
    public static final String LOCATION_NAME = "location_name";

    /** Time in minutes of blocked wifi polling. */
    public static final long BLOCKED_WIFI_POLLING_TIME_IN_MINUTES = 5;

    /** Interval for checking the login status. */
    public static final long COMET_SLEEP_CHECK_LOGIN_STATUS_MILLISECONDS = 60 * 1000;

    /** Delay before acting with a renewed instance id. */
    public static final long COMET_SLEEP_BEFORE_RENEW_INSTANCE_MILLISECONDS = 15 * 1000;

    /** Nimbus login request path. */
    public static final String NIMBUS_LOGIN_REQUEST = "/encore/security/GetHUIMSToken";

    /** constants for nimbus provisioning request */
    public static final String NIMBUS_PROVISIONING_REQUEST = "/nimbus/services/messages/1/account";

    /** Nimbus login / provisioning result flags. */
    public static final String IS_NIMBUS_LOGIN_SUCCEEDED = "isNimbusLoginSucceeded";
    /**
     * Distinct from IS_NIMBUS_LOGIN_SUCCEEDED, so the login result and the provisioning result can
     * be stored side by side under separate keys.
     */
    public static final String IS_NIMBUS_PROVISIONING_SUCCEEDED = "isNimbusProvisioningSucceeded";

    /** The cookie. */
    public static final String TGUARD_COOKIE = "TGUARD_COOKIE";

    /** The pd id. */
    public static final String PD_ID = "PD-ID";

    /** The pd s session id. */
    public static final String PD_S_SESSION_ID = "PD-S-SESSION-ID";

    /** The pd stateful. */
    public static final String PD_STATEFUL = "PD_STATEFUL";

    /**
     * Greeting type for Cpm voice greeting request.
     */
    public static final String GREETING_TYPE = "greetint_type";

    /**
     * Greeting - Does greeting already exist (New user) hasFile = true,false.
     */
    public static final String GREETING_HASFILE = "hasFile";

    /**
     * Greeting MAX DURATION.
     */
    public static final String GREETING_MAX_DURATION = "greeting_max_duration";

    /** The is group mode. message */
    public static final String IS_GROUP_MODE = "isGroupMode";

    /** The image mode parameters */
    public static final String IMAGE_PARAMS_ARRAY = "image_Params_array";

    /** The back screen height parameter */
    public static final String BACK_SCREEN_H = "back_screen_h";

    /** The back screen background res id 1 parameter */
    public static final String BACK_RES_ID1 = "back_res_id1";

    /** The back screen background res id 2 parameter */
    public static final String BACK_RES_ID2 = "back_res_id2";

    /** Video Duration Limit. videoLimit */
    public static final String VIDEO_LIMIT = "videoLimit";

    /** Indicates if full trace logging is enabled. */
    public static final boolean IS_FULL_TRACE_LOG = false;

    /** SMS screen modes of operation. */
    public static final int SMSSCREEN_MODE_OF_OPERATION_ACTIVE_EDIT_PORT = 100;
    /**
     * The five SMS screen modes take consecutive values 100 to 104. A mode is known only by this
     * int, so a new mode needs a value no other mode uses.
     */
    public static final int SMSSCREEN_MODE_OF_OPERATION_ACTIVE_EDIT_LAND = 101;
    public static final int SMSSCREEN_MODE_OF_OPERATION_NO_ACTIVE_EDIT = 102;
    public static final int SMSSCREEN_MODE_OF_OPERATION_ACTIVE_EDIT_HARD_KB = 103;
    public static final int SMSSCREEN_MODE_OF_OPERATION_NO_ACTIVE_EDIT_VM_FW = 104;

    /** UI back button actions. */
    public static final int UI_MODE_OF_OPERATION_BACK_BUTTON_ACTION_HIDE_SOFT_KB = 0;
    /**
     * Back button actions are 0 and 1, which overlap the keyboard type values below, so an int
     * from one group has no meaning in the other.
     */
    public static final int UI_MODE_OF_OPERATION_BACK_BUTTON_ACTION_EXIT = 1;

    /** Device keyboard types. */
    public static final int DEVICE_TYPE_NO_HARD_KEYBOARD = 0;
    /**
     * Keyboard types run 0 to 2. DEVICE_TYPE_NO_HARD_KEYBOARD is 0, the value an int field holds
     * before it is assigned.
     */
    public static final int DEVICE_TYPE_STATIC_KEBOARD = 1;
    public static final int DEVICE_TYPE_DYNAMIC_KEYBOARD = 2;

    /** The Constant RC_FOR_HANDLE_TC_CONTACTING. */
    public static final String RC_FOR_HANDLE_TC_CONTACTING = "rchandleTcContacting";

    /** The Constant HANDLE_TC_CONTACTING. */
    public static final String HANDLE_TC_CONTACTING = "handleTcContacting";

    /**
     * Default greeting Constant...
     */
    public static final String DEFAULT_GREETING = "current_default";

    /**
     * Filter Type...
     */
    public static final String FILTER_TYPE = "filter_type";

    /**
     * Full text search term
     */
    public static final String FTS_TERM = "fts_term";

    /** The colo device certification url. */
    public static final String COLO_DEVICE_CERTIF_URL = "http://video-lab.example/provisioning/v1/devices/plguinMetaData/model/";

    /** The D2 d_ device c f_ url. */
    public static final String D2D_DEVICE_CERTIF_URL = "http://video-d2d-lab.example/provisioning/v1/devices/plguinMetaData/model/";

    /** The PRODUCTIO n_ device c f_ url. */
    public static final String PRODUCTION_DEVICE_CERTIF_URL = "http://video-central"
            + ".example/provisioning/v1/devices/plguinMetaData/model/";

    /** The default device certification url. */
    public static final String DEFAULT_DEVICE_CERTIF_URL = "http://video-central.example/provisioning/v1/devices/plguinMetaData/model/";

    /** The Constant TEST_HOST. */
    public static final String TEST_HOST = "test.messaging.example";

    /** The Constant PRODUCTION_HOST. */
    public static final String PRODUCTION_HOST = "prod.messaging.example";

    /**
     * The Constant META_SWITCH_HOST. This host is for dev needs, between HOSTS you can switch using
     * the profile v option
     */
    public static final String META_SWITCH_HOST = "test.messaging.example";

    /**
     * The Constant DEFAULT_HOST. This host is for publish needs, UI looks for that host for metaSwitch one
     */
    public static final String DEFAULT_HOST = "prod.messaging.example";

    /** The Constant DEFAULT_SWITCH_LOGIN. */
    public static final String DEFAULT_SWITCH_LOGIN = "Directory Number";

    /** The Constant CPM_HOST. */
    public static final String CPM_HOST = "staging.messaging.example";

    /** The Constant DEFAULT_URI_LOGIN. */
    public static final String DEFAULT_URI_LOGIN = DEFAULT_HOST + "/handset/";

    /** The Constant CPM_URI_LOGIN. */
    public static final String CPM_URI_LOGIN = CPM_HOST + "/handset/";

    /** Ucc nimbus environment */
    public static final String NIMBUS_PROVISIONING_ENV = "provisioning.example";

    /** The http prefix. */
    public static final String HTTP_WITH_SLASH = "http://";

    /** The http prefix. */
    public static final String HTTP_PREFIX = "http://";

    /** The https prefix. */
    public static final String HTTPS_PREFIX = "https://";

    /** The Nimbus provisioning parameters. */
    public static final String NIMBUS_PROVISIONING_REQUEST_PARAMS = "?applicationID=ENCORE_HANDSET&contextInfo=version%3D"
            + ("v" + MetaSwitchSettings.INSTANCE.getVersionString());

    /** The Constant LOGIN_AUHENTICATION_PRODUCTION. */
    public static final String LOGIN_AUHENTICATION_RESIGTER_PRODUCTION = "https://"
            + "account.example/sson/m_registration?source=app://callback" + ".example&key=";

    /** The Constant LOGIN_AUHENTICATION_PRODUCTION. */
    public static final String LOGIN_AUHENTICATION_FORGOT_YOUR_PASSWORD_PRODUCTION = "https://"
            + "account.example/sson/m_forgotPassword?source=app://callback" + ".example&key=";

    /** The Constant LOGIN_AUHENTICATION_TEST. */
    public static final String LOGIN_AUHENTICATION_RESIGTER_TEST = "https://"
            + "account.example/sson/m_registration?source=app://callback" + ".example&key=";

    /** The Constant LOGIN_AUHENTICATION_TEST. */
    public static final String LOGIN_AUHENTICATION_FORGOT_YOUR_PASSWORD_TEST = "https://"
            + "account.example/sson/m_forgotPassword?source=app://callback" + ".example&key=";

    /** The Constant LOGIN_AUHENTICATION_PRODUCTION. */
    public static final String LOGIN_AUHENTICATION_RESIGTER = true ? LOGIN_AUHENTICATION_RESIGTER_PRODUCTION
            : LOGIN_AUHENTICATION_RESIGTER_TEST;

    /** The Constant LOGIN_AUHENTICATION_PRODUCTION. */
    public static final String LOGIN_AUHENTICATION_FORGOT_YOUR_PASSWORD = true ? LOGIN_AUHENTICATION_FORGOT_YOUR_PASSWORD_PRODUCTION
            : LOGIN_AUHENTICATION_FORGOT_YOUR_PASSWORD_TEST;

    /** The default encoding. */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /** The default start uri. */
    public static final String DEFAULT_START_URI = "/handset/";

    /**
     * The Constant NIMBUS_LOGIN_REQUEST_PARAMS.
     */
    public static final String NIMBUS_LOGIN_REQUEST_PARAMS = "?applicationID=ENCORE_HANDSET&contextInfo=version%3D"
            + ("v" + MetaSwitchSettings.INSTANCE.getVersionString()) + CLIENT_TYPE;

    /** The constants for maximal number of attachments. */
    public static final int MAX_ATTACHMENTS_COUNT = 5;

    /** The constants for maximal image dimensions in pixels. */
    public static final int IMAGE_MAX_HEIGHT = 1280;
    /**
     * With IMAGE_MAX_HEIGHT this bounds images to a 720 x 1280 portrait box, a 9:16 ratio of at
     * most 921,600 pixels. Swapping the two values turns the box to landscape.
     */
    public static final int IMAGE_MAX_WIDTH = 720;

    /** The constants for minimum space for saving operations */
    public static final int MIN_SPACE_LEFT_FOR_COMPRESSION = 50 *1024; // in bytes, 50KB

    /** The constants for maximal mms attachment size */
    public static final int MAX_MMS_SIZE = 590 * 1024;// in bytes, 590KB

    /** The constants for maximal audio attachment in bytes. */
    public static final int MAX_AUDIO_ATTACHMENT_SIZE = MAX_MMS_SIZE;


    /** CONSTANT for forcing access ID screen */
    public static final String FORCE_ACCESS_ID_SCREEN_KEY = "forceMediaIdScreenKey";

    /** CONSTANT for first login time stamp */
    public static final String FIRST_LOGIN_TIME_STAMP_KEY = "firstLoginTimeStamp";

    /** The Constant MEDIA_GALLERY_CURRENT_POSITION. */
    public static final String MEDIA_GALLERY_CURRENT_POSITION = "currentPosition";

    /** used for determine upgrade state per Activity */
    public static final String DB_UPGRADE_IS_STARTED = "upgrade_start_state";

    /** Message Details Extra Keys-STARTS * */
    public static final String TYPE = "type";
    /**
     * Short generic keys for the message details group. TYPE ("type") is a separate key from
     * MESSAGE_TYPE ("message_type"), so a value stored under one is not found under the other.
     */
    public static final String VALUE = "value";
    public static final String FROM = "from";
    public static final String TO = "to";

    /** NSCS access id lookup constants */
    public static final String nLOOKUP = "lookup";

    /** Contacts lookup constants** */
    public static final String RECIPIENTS_NAMES = "recipients_names";
    public static final String RECIPIENTS_COUNT = "recipients_count";
    /**
     * These two keys are mixed case, unlike most keys in this class. Key lookups match case
     * exactly, so readers must use the same spelling.
     */
    public static final String TGUARD_AMA_AUTH_EXTRA_REQ_ID = "ReqID";
    public static final String TGUARD_AMA_AUTH_EXTRA_REQ_SMS_TOKEN_URL = "RequestSmsTokenUrl";

    /** Parameter on preferences that indicates if instance was renewed */
    public static final String REPORT_TO_NIMBUS_FORCE_RENEW_COOKIES = "reportToNimbusForceRenewCookies";

    /** Parameter on preferences that indicates value to be reported to nimbus */
    public static final String REPORT_TO_NIMBUS_VALUE = "reportToNimbusValue";

    /** Parameter on preferences that indicates number of retries in provisioning on the same delay */
    public static final String NIMBUS_PROVISIONING_NUMBER_OF_RETRIES_ERRORCODE = "numberOfRetryInProvisioning";

    /** Parameter on preferences that indicates number of retries in provisioning on the same delay */
    public static final String NIMBUS_PROVISIONING_NUMBER_OF_RETRIES_EXCEPTIONCODE = "numberOfRetryInProvisioning2";

    /** Parameter on preferences that indicates value of the delay after provisioning failure */
    public static final String NIMBUS_AFTER_ERROR_DELAY = "nimbusAfterErrorDelay";

    /** Nimbus provisioning time stamp */
    public static final String NIMBUS_PROVISIONING_TIMESTAMP = "nimbusProvisionTimeStamp";

    /** The Constant TGUARD_AUTH_MEMBER_URL. */
    public static final String TGUARD_AUTH_MEMBER_URL_PRODUCTION = "https://auth.example/commonLogin/" + "cgate_aact/services/tWSManagerSoapHTTPPort";

    /** The Constant TGUARD_AUTH_MEMBER_URL. */
    public static final String TGUARD_AUTH_MEMBER_URL_TEST = "https://auth-stage" + ".example/commonLogin" + "/cgate_aact/services/tWSManagerSoapHTTPPort";

    /** The Constant TGUARD_AUTH_MEMBER_URL. */
    public static final String TGUARD_AUTH_MEMBER_URL = true ? TGUARD_AUTH_MEMBER_URL_PRODUCTION : TGUARD_AUTH_MEMBER_URL_TEST;

    /** The Constant TGUARD_SSO_REQUEST_URL. */
    public static final String TGUARD_SSO_REQUEST_URL_PRODUCTION = "https://sso.example/commonLogin/" + "igate_edam/controller.do?";

    /** The Constant TGUARD_SSO_REQUEST_URL. */
    public static final String TGUARD_SSO_REQUEST_URL_TEST = "https://sso-stage" + ".example/commonLogin" + "/igate_edam/controller.do?";

    /** The Constant TGUARD_SSO_REQUEST_URL. */
    public static final String TGUARD_SSO_REQUEST_URL = true ? TGUARD_SSO_REQUEST_URL_PRODUCTION : TGUARD_SSO_REQUEST_URL_TEST;

    /** The Constant TGUARD_AUTH_MEMBER_SOAP_ACTION. */
    public static final String TGUARD_AUTH_MEMBER_SOAP_ACTION = "https://gateway.example/cgate_aact/" + "tWSManagerPortType/authenticateMemberRequest";

    /** The Constant TGUARD_COOKIES. */
    public final static String[] TGUARD_COOKIES = new String[] {
        PD_STATEFUL,
        "JSESSIONID",
        "PD-H-SESSION-ID",
        PD_ID,
        "SERVERID",
        PD_S_SESSION_ID };

    /** added to fix the possibility of deleting contact when the calling to ABSelector from a new screen. */
    public final static String IS_REMOVE_CONTACT_ME = "is_remove_contact_me";

    /** The Constant BARBER. */
    public static final String BARBER = "barber";

    /** Indicate if the application is in provisioning flow. */
    public static final String IS_IN_PROVISIONING_FLOW = "isAccountDeletedOn6014";

    /** Flag for using video experience parameters from the engineering screen. */
    private static boolean USE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN = false;

    /**
     * Timestamp which indicates when to stop sending recover to Account deleted to NIMBUS
     */
    public static final String ACCOUNT_DELETED_TIMESTAMP = "recoveryFromTimeStamp";

    /**
     * NIMBUS Simulate error
     */
    private static long NIMBUS_SIMULATE_ERROR = 0;

    /** Indicate if this version is allow to switch to mobile. */
    public static final boolean ALLOW_SWITCH_TO_MOBILE = true;

    /**
     * The value holds no file extension.
     */
    public static final String LOCATION_FILE_NAME = "INBOX_Location_ATT";

    /**
     * A key separate from BODY and SMS_BODY. A value put under one of them is not found under the
     * others.
     */
    public static final String MESSAGE_TEXT = "message_text";

    /** Prefixes for voice mail copies to VVM. */
    public static final String VM_COPY_TO_VVM_PREFIX = "VoiceMail_";
    /**
     * Paired with VM_COPY_TO_VVM_PREFIX so that a voice mail copy and its transcription copy get
     * different name prefixes.
     */
    public static final String VM_TRANSCRIPTION_COPY_TO_VVM_PREFIX = "transcription_";

    /** Links shown in the application. */
    public static final String URL_FUSION_SITE = "http://shop.example/shopmobile/globalnav/morefromatt.html?referer=messagesApp";
    public static final String URL_SETTINGS_PRIVACY_LINK = "http://www.carrier.example/gen-mobile/privacy-policy?pid=2506";
    /**
     * Unlike the two links above, the terms links carry no scheme. HTTP_PREFIX or HTTPS_PREFIX is
     * available when a full address is needed.
     */
    public static final String URL_TERM_AND_CONDISITION_IN_ENGLISH = "www.carrier.example/messagesterms";
    public static final String URL_TERM_AND_CONDISITION_IN_SPANISH = "www.carrier.example/messagesterms_es";

    /**
     * This is kept as a boxed Long, unlike the int sizes above, so comparing two such values with
     * == compares references; longValue() or equals() compares the amount. 1 * 1024L * 1024L is
     * 1,048,576 bytes, and the L suffix makes the product a long. That is above MAX_MMS_SIZE, 590
     * * 1024 = 604,160 bytes.
     */
    public static final Long MIN_PHONE_MEMORY = 1 * 1024L * 1024L;// in Bytes
                                                                  // 1MB

    /** Returns whether video experience parameters are taken from the engineering screen. */
    public static boolean isUSE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN() {
        // Returns false until the setter below has been called with true in this process.
        return USE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN;
    }

    /**
     * Sets whether video experience parameters are taken from the engineering screen.
     * 
     * @param uSE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN
     *            the new flag value
     */
    public static void setUSE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN(
            boolean uSE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN) {
        // The flag is a plain static field shared by the whole process. A new value holds for
        // every caller until it is set again or the process ends, and nothing here writes it to
        // storage.
        USE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN = uSE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN;
    }

    /**
     * Gets the nImbus simulate error.
     * 
     * @return the nIMBUS_SIMULATE_ERROR
     */
    public static long getNIMBUS_SIMULATE_ERROR() {
        // The field is private and starts at 0, so this returns 0 unless setNIMBUS_SIMULATE_ERROR
        // has been called in this process.
        return NIMBUS_SIMULATE_ERROR;
    }

    /**
     * Sets the nImbus simulate error.
     * 
     * @param nIMBUS_SIMULATE_ERROR
     *            the nIMBUS_SIMULATE_ERROR to set
     */
    public static void setNIMBUS_SIMULATE_ERROR(long nIMBUS_SIMULATE_ERROR) {
        // Any long is stored as given, with no range check. Like the flag above, it lives only in
        // memory.
        NIMBUS_SIMULATE_ERROR = nIMBUS_SIMULATE_ERROR;
    }
}
