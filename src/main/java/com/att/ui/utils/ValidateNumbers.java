package com.att.ui.utils;

import android.text.TextUtils;
import android.util.Log;

import com.att.uinbox.metaswitch.MetaSwitchSettings;

/**
 * Singleton class to perform validation of phone numbers and also to determine
 * if a given number is a short dialing number.
 */
public class ValidateNumbers {

    /** The Constant TAG. */
    private static final String TAG = "ValidateNumbers";

    /** The Constant PREFIX_INTERNATIONAL_NUMBER. */
    private final static String PREFIX_INTERNATIONAL_NUMBER = "011";
    
    /**
     * Holds the result of the last isShortNumber(String) call and is shared by every user of the
     * single instance.
     */
    boolean isShortNumber = false;
    
    public boolean getShortNumber(){
    	return isShortNumber;
    }

    /** The m validate numbers. */
    private static ValidateNumbers mValidateNumbers;

    /**
     * Gets the single instance of ValidateNumbers.
     * 
     * @return single instance of ValidateNumbers
     */
    public static ValidateNumbers getInstance() {

        // Created on the first call and reused after that.
        if (mValidateNumbers == null) {
            mValidateNumbers = new ValidateNumbers();
        }
        return mValidateNumbers;
    }

    /**
     * Check for the short dialing numbers. In case of international numbers,
     * short dialing numbers are not used and currently we are not validating if
     * it is valid number.
     * 
     * @param number
     *            the number
     * @return true, if is short number
     */

    public boolean isShortNumber(String number) {

        boolean isShortNum = false;

        // International numbers are never short. number must not be null.
        if (!isInternationNumber(number)) {

            // Fewer than 10 characters, such as a 7-digit local number, counts as short.
            if (number.length() < 10) {
                /* Short Number */
                isShortNum = true;

            }
        }

        // Records the result for getShortNumber.
        isShortNumber = isShortNum;
        return isShortNum;
    }

    /**
     * Checks if given string is a phone number or not. If the string contains
     * any letter, then it is not a phone number.
     * 
     * @param number
     *            the number
     * @return true, if is phone number
     */
    public boolean isPhoneNumber(String number) {

        boolean result = false;

        if (!TextUtils.isEmpty(number)) {

            char[] chars = number.toCharArray();

            for (int i = 0; i < chars.length; i++) {

                // Only letters disqualify a string. Digits, spaces, '+', '-' and other symbols all
                // pass.
                if (Character.isLetter(chars[i])) {

                    result = false;
                    return result;
                }
            }

            result = true;

        } else {

            Log.e("ValidateNumbers.isPhoneNumber()",
                    "The given phone number string is NULL or EMPTY");
        }

        return result;
    }

    /**
     * Checks if is internation number.
     * 
     * @param number
     *            the number
     * @return true, if is international number outside North America
     */
    public boolean isInternationNumber(String number) {

        boolean isInternationNumber = false;

        // With this setting on, no number is treated as international.
        if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isIsraeliMailBox",false)) {
            isInternationNumber = false;
        } else if (number.startsWith(PREFIX_INTERNATIONAL_NUMBER)) {
            isInternationNumber = true;
            String northAmericanCountryCodeReplacedString = number
                    .substring(PREFIX_INTERNATIONAL_NUMBER.length());
            // Country code 1 after the prefix is North American and so not international:
            // "0111..." and "+1..." give false, while "+44..." gives true.
            if (northAmericanCountryCodeReplacedString.startsWith("1")) {
                isInternationNumber = false;
            }
        } else if (number.startsWith("+")) {
            isInternationNumber = true;
            String northAmericanCountryCodeReplacedString = number
                    .substring(1);
            // Same North American rule as for the 011 prefix.
            if (northAmericanCountryCodeReplacedString.startsWith("1")) {
                isInternationNumber = false;
            }
        }
        return isInternationNumber;

    }

}
