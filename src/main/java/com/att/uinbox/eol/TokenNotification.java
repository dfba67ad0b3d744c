/*
 * Gson maps a notification JSON object, using short keys, onto the fields of this model; the rest
 * is getters and setters. Helper methods sort the message type string into after-EOL, upcoming-EOL
 * or plain notification. They also read the interval string either as a one-character mode code
 * or, for FixedPeriod, as a whole number of hours.
 */
package com.att.uinbox.eol;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class TokenNotification {

    /**
     * Wire codes for the message type: "0" is after EOL, "1" is EOL upcoming, and "2" is a plain
     * notification.
     */
    private static final String MESSAGE_TYPE_EOL = "0";
    private static final String MESSAGE_TYPE_EOL_UPCOMING = "1";
    public static final String NOTIFICATION = "2";

    public enum TokenType {
        EolUpcoming,
        Eol,
        Notification;

        /**
         * Constant names in declaration order, for example {"EolUpcoming", "Eol", "Notification"}.
         */
        public static String[] getStringList() {
            TokenType[] values = values();
            String[] result = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                result[i] = values[i].toString();
            }
            return result;
        }

        public String getValue() {
            // Maps each constant back to its wire code; Notification gets "2".
            return this == Eol ? MESSAGE_TYPE_EOL :
                    this == EolUpcoming ? MESSAGE_TYPE_EOL_UPCOMING : NOTIFICATION;
        }
    }

    /**
     * These values must not be changed as they must match the ones in json file. These values
     * describe how often to show the message
     */
    public enum MessageInterval {
        OneTimeOnly,
        FixedPeriod,
        EverytimeAppStarts,
        EverytimeAppInForeground;

        /**
         * Constant names in declaration order, with the same shape as TokenType.getStringList.
         */
        public static String[] getStringList() {
            MessageInterval[] values = values();
            String[] result = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                result[i] = values[i].toString();
            }
            return result;
        }

        public String getValue() {
            // Gives the codes that getMessageIntervalType parses; any other constant gets
            // NOTIFICATION ("2"), which getMessageIntervalType reads back as FixedPeriod with a
            // 2-hour interval.
            return this == OneTimeOnly ? "0" :
                    this == EverytimeAppStarts ? "S" :
                    this == EverytimeAppInForeground ? "F" : NOTIFICATION;
        }
    }

    @SerializedName("MsgENG")
    private String mMessage;

    /**
     * Holds either a mode code ("0", "S", "F") or, for FixedPeriod, a decimal number of hours such
     * as "24".
     */
    @SerializedName("T2")
    private String mMessageInterval;

    @SerializedName("Ty")
    private String mMessageType;

    @SerializedName("TiENG")
    private String mTitle;

    @SerializedName("FAQURLN")
    private String mFaqUrlName;

    @SerializedName("FAQURL")
    private String mFaqUrl;

    @SerializedName("B1")
    private String mButton1Name;

    @SerializedName("B1U")
    private String mButton1Url;

    @SerializedName("B2")
    private String mButton2Name;

    @SerializedName("B2U")
    private String mButton2Url;

    public void setMessageInterval(String messageInterval) {
        this.mMessageInterval = messageInterval;
    }

    public void setMessageType(String messageType) {
        this.mMessageType = messageType;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getFaqUrlName() {
        return mFaqUrlName;
    }

    public void setFaqUrlName(String faqUrlName) {
        this.mFaqUrlName = faqUrlName;
    }

    public String getFaqUrl() {
        return mFaqUrl;
    }

    public void setFaqUrl(String faqUrl) {
        this.mFaqUrl = faqUrl;
    }

    public String getButton1Name() {
        return mButton1Name;
    }

    public void setButton1Name(String button1Name) {
        this.mButton1Name = button1Name;
    }

    public String getButton1Url() {
        return mButton1Url;
    }

    public void setButton1Url(String button1Url) {
        this.mButton1Url = button1Url;
    }

    public String getButton2Name() {
        return mButton2Name;
    }

    public void setButton2Name(String button2Name) {
        this.mButton2Name = button2Name;
    }

    public String getButton2Url() {
        return mButton2Url;
    }

    public void setButton2Url(String button2Url) {
        this.mButton2Url = button2Url;
    }

    public boolean isEol() {
        // True for both after-EOL and upcoming-EOL messages; a null type is false.
        return mMessageType != null && (mMessageType.equals(MESSAGE_TYPE_EOL) ||
                mMessageType.equals(MESSAGE_TYPE_EOL_UPCOMING));
    }

    public boolean isAfterEol() {
        // Narrower than isEol: only code "0" counts, so an upcoming-EOL message gives false.
        return mMessageType == null ? false : mMessageType.equals(MESSAGE_TYPE_EOL);
    }

    public boolean isMandatoryParametersMissing() {
        // TextUtils.isEmpty treats null and "" alike, so a field that is absent from the JSON
        // counts as missing.
        return TextUtils.isEmpty(mMessageType) || TextUtils.isEmpty(mMessageInterval) ||
                TextUtils.isEmpty(mButton1Name);
    }

    public MessageInterval getMessageIntervalType() {
        // Requires a non-null interval string. Any value other than "0", "S" or "F" is taken as
        // FixedPeriod, so "12" means a 12-hour period.
        return mMessageInterval.equals("0") ? MessageInterval.OneTimeOnly :
                mMessageInterval.equals("S") ? MessageInterval.EverytimeAppStarts :
                mMessageInterval.equals("F") ? MessageInterval.EverytimeAppInForeground :
                MessageInterval.FixedPeriod;
    }

    public int getMessageIntervalTime() {
        // Meant for FixedPeriod only. Integer.valueOf throws NumberFormatException on a
        // non-numeric string such as "S".
        return Integer.valueOf(mMessageInterval);
    }

    public TokenType getTokenType() {
        // Requires a non-null type; any value other than "0" or "1" is treated as Notification.
        return mMessageType.equals(MESSAGE_TYPE_EOL) ? TokenType.Eol :
                mMessageType.equals(MESSAGE_TYPE_EOL_UPCOMING) ? TokenType.EolUpcoming :
                TokenType.Notification;
    }

}
