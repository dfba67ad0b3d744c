/*
 * Integer request codes that screens pass to startActivityForResult and compare in
 * onActivityResult, so each result can be matched to the launch that asked for it. Each constant
 * has its own value, from 101 upward. A repeated value would let one screen's result reach another
 * screen's handler, so new codes must not reuse any existing number. The values only need to be
 * distinct; nothing here depends on their order.
 */
package com.att.ui.data;

public interface IRequestCodes {
    public static final int REQUEST_ENTER_NEW_PASSWORD = 101;

    public static final int RETURN_FROM_ENTER_MSISDN_REQ_CODE = 102;
    public static final int REQUEST_SHOW_SMS_SCREEN = 103;

    public static final int REQUEST_CONTACT_NATIVE_INFO = 104;

    public static final int REPLY_FORWARD = 105;
    public static final int VIEW_CONTACT_INFO_RESULT = 106;
    public static final int OPEN_CONTACT_INFO_SCREEN = 107;

    public static final int REQUEST_CONVERSATION_INFO = 108;

    public static final int SELECT_EXISTING_CONTACT_RESULT = 109;
    public static final int CONVESATION_INFO = 110;
    public static final int CALL_CONTACT = 111;
    public static final int EDIT_MSG = 112;

    /**
     * These two are the codes used by the new text and new voice message commands when they start
     * their screens for a result.
     */
    public static final int SMS_RESULT = 113;
    public static final int VOICE_MSG_RESULT = 114;
    /**
     * Each of these result codes is tied to one kind of launch, so a handler switching on them can
     * tell which screen has returned.
     */
    public static final int OPEN_THREAD_RESULT = 115;
    public static final int ALL_MESSAGES_THREAD_DELETED_RESULT = 116;
    public static final int PICK_EXTRA = 117;

    public static final int MSG_COMPOSER_REQUEST = 118;
    // request to open call manger from ui
    public static final int SCREEN_NAME_CALL_MANAGER = 119;

    public static final int SCREEN_NAME_ADD_PHONE = 120;
    public static final int SCREEN_NAME_ADD_SCHEDULE = 121;
    public static final int SCREEN_NAME_ADD_CONTACT_FROM_ADDRESS_BOOK= 122;
    public static final int SCREEN_NAME_DEL_SCHEDULE =123;
    public static final int PICK_CONTACT = 124;
    public static final int GROUPPICKER = 125;
    public static final int START_RECORD_SCREEN = 126;
    public static final int ACTIVITY_REQUEST_FIND_ADDRESS = 127;
    public static final int ACTIVITY_REQUEST_FIND_BUSINESS = 128;
    public static final int ACTIVITY_REQUEST_RECENTLY_SENT = 129;
    public static final int PICTURE_OR_VIDEO = 130;
    public static final int LOCATION = 131;
    public static final int EMOTICON = 132;
    public static final int AUDIO = 133;
    public static final int NEW_PHOTO = 134;
    public static final int NEW_VIDEO = 135;
    public static final int RUN_ALULOGIN_FROM_MENU = 136;
    public static final int CONTACT_INFO = 137;
    public static final int TXT_RINGTONE = 138;
    public static final int VOICE_RINGTONE = 139;
    public static final int ACTIVITY_REQUEST_WAIT_PASSWORD_CHANGE = 140;
    public static final int TC_SETUP_PIN_NUMBER = 141;
    public static final int TC_SETUP_GREETING = 142;
    public static final int TC_REQUEST_SET_AS_DEFAULT_APPLICATION = 143;
    public static final int TC_REQUEST_SET_AS_DEFAULT_APPLICATION_SETUP_PIN = 144;
    public static final int TC_REQUEST_MSISDN = 145;
    public static final int TC_REQUEST_CODE_SET_AS_DEFAULT_APP = 146;

    public static final int TC_VM_REQUEST_CALL_VM_ALU_TUI1 = 147;
    public static final int TC_VM_REQUEST_CALL_VM_ALU_TUI2 = 148;
    public static final int TC_VM_REQUEST_ENTER_PASSWORD = 149;
    public static final int TC_VM_REQUEST_ENTER_NEW_PASSWORD = 150;
    public static final int TC_VM_REQUEST_SET_AS_DEFAULT_APPLICATION = 151;
    
    public static final int TC_REQUEST_CODE_SET_AS_DEFAULT_APP_FROM_ENCORE_ACTIVITY = 152;
    
    /**
     * The numbering skips 153 and 155. A new code may take one of those values only if no other
     * constant already uses it.
     */
    public static final int ATTACH_TAKE_IMAGE = 154;
    public static final int ATTACH_TAKE_VIDEO = 156;
    public static final int ATTACH_ALL = 157;
    public static final int CONTACT_ADDED = 158;
    
}
