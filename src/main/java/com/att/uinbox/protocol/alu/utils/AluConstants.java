package com.att.uinbox.protocol.alu.utils;

import android.text.format.DateUtils;

/**
 * Shared constants for the ALU voicemail code; nothing here holds state.
 */
public class AluConstants {

	public static final String ALU_LINK_TEXT = "Additional information on .lvp audio files can be found at http://www.audioinfo.example/mvp";
	public static final String WELCOME_MESSAGE_FILE_NAME = "welcome.amr";
	public static final String VVM_SAVED_MSGS_PROVIDER_URI = "content://com.att.vvm.savedmessages";
	public static final String VVM_SAVED_MSGS_GET_FILE_PROVIDER_URI = VVM_SAVED_MSGS_PROVIDER_URI + "/filename/";
	/**
	 * Equals 2147483647, the largest int, so adding anything to this id overflows to a negative
	 * value.
	 */
	public static final int WELCOME_MESSAGE_ID = Integer.MAX_VALUE;
	/**
	 * A single space rather than an empty string; comparisons must match this one-character value
	 * exactly.
	 */
	public static final String NO_TRANSCRIPTION_STRING = " ";
	public static final String TIME_FORMAT_12 = "hh:mm a"; //example: 07:40 PM. TODO: should be localized?
	/**
	 * In this pattern "kk" counts hours 1-24, so midnight prints as 24:00, not 00:00.
	 */
	public static final String TIME_FORMAT_24 = "kk:mm"; //example: 21:40. TODO: should be localized?
	public static final String EXACT_DAY_OF_WEEK_FORMAT = "EEEE";
	/**
	 * Two weeks: 2 * 604,800,000 ms = 1,209,600,000 ms.
	 */
	public static final long MESSAGE_EXPIRATION_AGE_IN_MILLIS = DateUtils.WEEK_IN_MILLIS * 2;
	/**
	 * The trailing space is part of the constant, so the command text follows it directly.
	 */
	public static final String IMAP4_TAG_STR = "ATT_VVM__ ";
	public static final String BACKUP_DATE_FORMAT = "MM/dd";
	/**
	 * Uses strftime-style % fields, unlike the letter patterns above, and needs a formatter that
	 * reads that style.
	 */
	public static final String SAVED_TOAST_TIME_FORMAT = "%Y-%m-%d.%H.%M.%S";
	/**
	 * Zero written as a string; it must be parsed before it is compared with a confidence value.
	 */
	public static final String DEFAULT_MIN_CONFIDENCE_LEVEL = "0.0";

	public static final String IS_TO_DELETE_FROM_ALU = "isToDeleteFromALU";
	public static final String LIMIT_MAILBOX_NUMBER_OF_VOICE_MESSAGES_ON_SERVER =
			"numberOfVoiceMessagesOnVoiceServer";
	public static final String LIMIT_MAILBOX_DO_NOT_SHOW_AGAIN_WARNING =
			"userCheckedDoNotShowAgainInWarningDlg";
	public static final String LIMIT_MAILBOX_DO_NOT_SHOW_AGAIN_MAX_MESSAGES =
			"userCheckedDoNotShowAgainInMaxMessagesDlg";
	/**
	 * With 40 and 0.9, VoicemailLimitUtils computes a warning threshold of 36 and treats 40 or
	 * more as full.
	 */
	public static final int LIMIT_MAILBOX_MAX_MESSAGES_NUMBER = 40;
	public static final double LIMIT_MAILBOX_WARNING_PERCENTAGE = 0.9;


	/**
	 * Interface fields are implicitly public static final, so entries without the public keyword
	 * are just as visible. Ids jump from 13 to 20 and to 30, and a new id must not reuse a listed
	 * value.
	 */
	public interface EVENTS {
		/**
		 * The only negative id, so it cannot clash with the positive result events below.
		 */
		public static final int MAILBOX_SETUP_STATE_CHANGED = -1;
		static final int GET_METADATA_GREETING_DETAILS_FINISHED = 1;
		static final int GET_METADATA_EXISTING_GREETINGS_FINISHED = 2;
		static final int GET_METADATA_GREETING_FAILED = 3;

		static final int SET_METADATA_GREETING_FINISHED = 4;
		public static final int SET_METADATA_GREETING_FAILED = 5;

		static final int GREETING_UPLOAD_SUCCEED = 6;
		static final int GREETING_UPLOAD_FAILED = 7;
		static final int GET_METADATA_PASSWORD_FINISHED = 8;
		static final int SET_METADATA_PASSWORD_FINISHED = 9;
		static final int XCHANGE_TUI_PASSWORD_FINISHED_SUCCESSFULLY = 10;
		static final int XCHANGE_TUI_PASSWORD_FAILED = 11;
		public static final int IMAP_PASSWORD_CHANGE_REQUIRED_AFTER_RESET_BY_ADMIN = 12;
		//This event is sent when android client logs in to IMAP after administrator has forced
		//password reset. Any IMAP commands are rejected until arranged change of the password.
		static final int ACTIVITY_REQUEST_WAIT_PASSWORD_CHANGE = 13;
		//This event is sent when android client should wait with additional IMAP push communication
		//until password change is completed (successfully or not).
		static final int VALIDATE_PASSWORD_FINISHED = 20;
		//This event is sent when password validation (occurring before password change) finishes.
		public static final int CHANGE_PASSWORD_FAILED = 21;
		//This event is sent when password change attempt fails.
		public static final int LOGIN_FAILED_DUE_TO_WRONG_PASSWORD = 22;
		//Special case of a login failure - failure due to wrong password.
		public static final int LOGIN_FAILED_DUE_TO_PASSWORD_EXPIRED = 23;
		//Special case of a login failure - failure due to expired password. Used after reset by the admin.
		public static final int IMAP_NETWORK_ERROR = 30;
	
		/**
		 * Intent action for IMAP result events; the two extra names below are the keys for the
		 * event id and result carried with it.
		 */
		static final String INTENT_ACTION_IMAP_RESULT_EVENT =
				"com.att.action.INTENT_ACTION_IMAP_RESULT_EVENT";

		static final String EXTRA_IMAP_EVENT_ID = "EXTRA_IMAP_EVENT_ID";

		static final String EXTRA_IMAP_RESULT = "EXTRA_IMAP_RESULT";
	}
	
	public interface EXTRAS {
		/**
		 * The value ends in an underscore that the field name lacks; the exact string must match
		 * on both sides.
		 */
		static final String EXTRA_NEW_MESSAGE_ROW_ID = "EXTRA_NEW_MESSAGE_ROW_";
		static final String EXTRA_SHORTCUT_DUPLICATE = "EXTRA_SHORTCUT_DUPLICATE";
		public static final String RESET_PASSWORD = "RESET_PASSWORD";
		//Name of the Intent extra for launching PasswordActivity.
		public static final int EXTRA_VALUE_RESET_PASSWORD_SCREEN_TYPE = 1;
		//Value of the RESET_PASSWORD extra that signals PasswordActivity should show
		//screen for password reset.
		static final String EXTRA_NEW_PASSWORD_SCREEN_TYPE = "EXTRA_NEW_PASSWORD_SCREEN_TYPE";
		//Name of the Intent extra for launching PasswordActivity.
		static final int EXTRA_VALUE_NEW_PASSWORD_SCREEN_TYPE = 2;
		//Value of the RESET_PASSWORD extra that signals PasswordActivity should show
		//screen voicemail credentials change.
		public static final String RESET_PASSWORD_NOTIFICATION_EXIST =  "EXIST";
		//Name of Intent extra for launching ManageVoicemailCredentialsActivity. The extra
		//signals that PasswordActivity was reset after recieving IMAP email reset command.
		//The intent extra SHOULD be also removed after Manage Voicemail credentials screen
		//is closed for any reason.
	}

	/**
	 * Values 0-18 fit in a byte; each must stay distinct because it identifies one transaction
	 * kind.
	 */
	public interface TRANSACTIONS {
		static final byte TRANSACTION_LOGIN = 0; // need to check initially
		static final byte TRANSACTION_LOGOUT = 1; // need to do it
		static final byte TRANSACTION_SELECT_INBOX = 2; // need to check initially
		static final byte TRANSACTION_DELETE = 3; // need to do it
		static final byte TRANSACTION_FETCH_AUDIO_ATTACHMENT = 4; // need to do it
		static final byte TRANSACTION_EXPUNGE = 5; // need to do it
		static final byte TRANSACTION_FETCH_HEADERS = 6; // need to do it
		static final byte TRANSACTION_READ = 7;	// need to do it
		static final byte TRANSACTION_NOOP = 8; // need to check initially
		static final byte TRANSACTION_GET_METADATA = 9;
		static final byte TRANSACTION_SEND_GREETING_REQUEST = 10;
		static final byte TRANSACTION_SEND_GREETING_DATA = 11;
		static final byte TRANSACTION_SET_METADATA = 12;
		final static byte TRANSACTION_FETCH_GREETIGNS_BODIES = 13;
		static final byte TRANSACTION_TUI_SKIP = 14;
		static final byte TRANSACTION_XCHANGE_TUI_PASSWORD = 15;
		static final byte TRANSACTION_SET_METADATA_CLIENT_ID = 16;
		static final byte TRANSACTION_FETCH_TRANSCRIPTION = 17;
		static final byte TRANSACTION_FETCH_BODYSTRUCTURE_LIST = 18;
	}
	
	/**
	 * Server metadata entry paths sharing one prefix; each is compared as an exact string, so
	 * names keep their spelling as written.
	 */
	public interface METADATA_VARIABLES {
		static final String MaxMessageLength = "/private/vendor/vendor.alu/messaging/MaxMessageLength";
		static final String MinMessageLength = "/private/vendor/vendor.alu/messaging/MinMessageLength";
		static final String MaxPasswordDigits = "/private/vendor/vendor.alu/messaging/MaxPasswordDigits";
		static final String MinPasswordDigits = "/private/vendor/vendor.alu/messaging/MinPasswordDigits";
		static final String GreetingTypesAllowed = "/private/vendor/vendor.alu/messaging/GreetingTypesAllowed";
		static final String EAGStatus = "/private/vendor/vendor.alu/messaging/EAGStatus";
		static final String GreetingType = "/private/vendor/vendor.alu/messaging/GreetingType";
		static final String ChangeableGreetings = "/private/vendor/vendor.alu/messaging/ChangeableGreetings";
		static final String MaxGreetingLength = "/private/vendor/vendor.alu/messaging/MaxGreetingLength";
		static final String AudioAcceptTypes = "/private/vendor/vendor.alu/messaging/AudioAcceptTypes";
		static final String RecordedName = "/private/vendor/vendor.alu/messaging/RecordedName";
		static final String GreetingsPersonal = "/private/vendor/vendor.alu/messaging/Greetings/Personal";
		static final String GreetingsPersonalBusy= "/private/vendor/vendor.alu/messaging/Greetings/PersonalBusy";
		static final String GreetingsPersonalNoAnswer = "/private/vendor/vendor.alu/messaging/Greetings/PersonalNoAnswer";
		static final String GreetingsExtendedAbsence = "/private/vendor/vendor.alu/messaging/Greetings/ExtendedAbsence";
		static final String GreetingsStandartWithName = "/private/vendor/vendor.alu/messaging/Greetings/StandartWithName";
		static final String GreetingsStandartWithNumber = "/private/vendor/vendor.alu/messaging/Greetings/StandartWithNumber";
		static final String TUIPassword = "/private/vendor/vendor.alu/messaging/TUIPassword";
		static final String MaxRecordedNameLength = "/private/vendor/vendor.alu/messaging/MaxRecordedNameLength";
		static final String ClientID = "/private/vendor/vendor.alu/messaging/ClientID";
	}

	/**
	 * Stored preference and JSON key names; changing a value loses anything already saved under
	 * the old name.
	 */
	public interface KEYS {
		static final String IS_FIRST_USE = "aluIsFirstUse";

		public static final String PREFERENCE_NAME_GREETING = "aluNameGreetingPref";
		public static final String PREFERENCE_CUSTOM_GREETING = "aluCustomGreetingPref";
		public static final String PREFERENCE_DEFAULT_GREETING = "aluDefaultGreetingPref";
		static final String PREFERENCE_USER_NAME = "aluUserPref";
		static final String PREFERENCE_PASSWORD = "aluPasswordPref";
		public static final String TranslErrorCode = "TranslErrorCode";
		public static final String TokenErrorCode = "TokenErrorCode";
		public static final String TranslRetryFail = "TranslRetryFail";
		public static final String TokenRetryFail = "TokenRetryFail";
		public static final String SIMULATE_TOKEN_ERROR = "simulatetokenerror";
		public static final String SIMULATE_TRANSL_ERROR = "simulatetranslerror";

		static final String PREFERENCE_HOST = "aluHostPref";
		static final String PREFERENCE_PORT = "aluPortPref";
		static final String ALTERNATIVE_PORT = "aluAltPort";
		static final String PREFERENCE_SSL_PORT = "aluSslPortPref";

		static final String IS_WELCOME_MESSAGE_INSERTED = "aluIsWelcomeMessageInserted";

		/**
		 * aluTokenPref and aluToken are separate stored keys and do not alias each other.
		 */
		public static final String PREFERENCE_TOKEN = "aluTokenPref";
		public static final String PASSWORD_CHANGE_REQUIRED_STATUS =
				"aluPasswordChangeRequiredStatus";
		public static final String PREFERENCE_ALU_TOKEN = "aluToken";
		public static final String SIM_ID = "aluSimId";
		public static final String LAST_UPDATE_CHECK_DATE =
				"aluLastUpdateCheckDate";
		public static final String IS_SETUP_COMPLETED = "aluIsSetupCompleted";
		public static final String  NOTIFY_SETUP_REQUIRED_COUNTER=
				"aluNotifySetupRequiredCounter";
		public static final String DID_NOTIFICATIONS_EXIST_BEFORE_REBOOT = "aluDidNotificationsExistBeforeReboot";
		/**
		 * Kept in minutes, while MESSAGE_EXPIRATION_AGE_IN_MILLIS is in milliseconds; two weeks is
		 * 20160 minutes.
		 */
		public static final String PREFERENCE_MESSAGE_EXPIRATION_AGE_IN_MINUTES = "aluMessageExpirationAgeInMinutes";
		public static final String CREATE_SHORTCUT_CHECKBOX = "aluCreateShortcutCheckbox";
		public static final String AVAILABLE_VERSION_ON_MARKET = "aluAvailableVersionOnMarket";
		/**
		 * JSON field names are case-sensitive, so these capitalized forms must match the incoming
		 * object exactly.
		 */
		public static final String ATTM_JSON_TOKEN_KEY = "Token";
		public static final String ATTM_JSON_MAILBOX_KEY = "MailBox";
		public static final String ATTM_JSON_PASSWORD_KEY = "Password";
		public static final String ATTM_JSON_HOST_KEY = "Host";
		public static final String ATTM_JSON_PORT_KEY = "Port";
		public static final String ATTM_JSON_SSL_PORT_KEY = "SSLPort";
		public static final String PKEY = ".ldSignature";
		public static final String MinConfidence = "MinConfidence";
		public static final String PREFERENCE_IGNORE_DATA_SMS = "ignoreDataSms";
		public static final String PREFERENCE_SIMULATE_TRY_TIMES = "simulateTryTimes";
		public static final String PREFERENCE_SKIP_VVM_DISCOVERY = "skipVvmDiscovery";
	}
}
