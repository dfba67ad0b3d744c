/*
 * Normalizes phone numbers to E.164 strings. normalizePhone strips every non-digit except a
 * leading plus. It returns the number at once if it already matches the US or Israeli E.164
 * patterns, and rewrites two prefixed US forms by hand. Otherwise it checks the locale's local
 * patterns, then has PhoneNumberUtil parse and format the number. Failures surface as
 * InvalidNumberException, with library parse errors mapped to matching types, and the default
 * locale is static state changed through setLocale.
 */
package com.att.infra.utils.e164;

import com.att.infra.utils.LogWrapper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class E164 {
    private static final String TAG = "E164";
    /**
     * Removes runs of non-digits anywhere except a plus at the very start, so "+1 (212) 555-0100"
     * becomes "+12125550100".
     */
    private static final String REMOVE_ALL_SPECIAL_CHARACTERS = "(?!^\\+)\\D*";
    private static final String US_VALID_INPUT = "\\d{10}|1\\d{10}|\\+1\\d{9}|" +
            "0111\\d{10}";
    /**
     * normalizePhone inserts the missing 1, turning this into 0111 plus 10 digits, which
     * US_VALID_INPUT accepts.
     */
    private static final String US_INPUT_PREFIX_1_MISSING = "011\\d{10}";

    /**
     * Either 05 or 9725 followed by 8 digits, or 0 or 972 followed by one of 2, 3, 4, 6, 7, 8, 9
     * and then 7 digits.
     */
    private static final String ISRAEL_VALID_INPUT = "(05|9725)\\d{8}|(0|972)[2346789]\\d{7}";

    private static final String E164_FORMATTED_NUMBER_STRING_US = "\\+1\\d{10}";

    /**
     * The leading 00 is replaced by a plus, giving +1 and 10 digits.
     */
    private static final String E164_FORMATTED_NUMBER_STRING_US_PRECEDING_ZEROS = "001\\d{10}";

    /**
     * The three-digit prefix is replaced by a plus, so 0131 followed by 2125550100 becomes
     * +12125550100.
     */
    private static final String E164_FORMATTED_NUMBER_STRING_US_PRECEDING_PROVIDER =
            "(013|012|014|015)1\\d{10}";

    private static final String E164_FORMATTED_NUMBER_STRING_IL = "\\+9725\\d{8}|\\+972[2346789]\\d{7}";

    /**
     * Used by every caller of the one-argument normalizePhone; setLocale replaces it.
     */
    private static Locale CURRENT_LOCALE = Locale.US;

    private static final Locale mIsraelLocale = new Locale("he", "IL");

    /**
     * Each library error type that has a same-named value keeps its name. Any other type becomes
     * GENERAL_ERROR.
     */
    static InvalidNumberException.ErrorType convertErrorType(NumberParseException.ErrorType type) {
        if (type == NumberParseException.ErrorType.INVALID_COUNTRY_CODE) {
            return InvalidNumberException.ErrorType.INVALID_COUNTRY_CODE;
        }
        if (type == NumberParseException.ErrorType.NOT_A_NUMBER) {
            return InvalidNumberException.ErrorType.NOT_A_NUMBER;
        }
        if (type == NumberParseException.ErrorType.TOO_LONG) {
            return InvalidNumberException.ErrorType.TOO_LONG;
        }
        if (type == NumberParseException.ErrorType.TOO_SHORT_AFTER_IDD) {
            return InvalidNumberException.ErrorType.TOO_SHORT_AFTER_IDD;
        }
        if (type == NumberParseException.ErrorType.TOO_SHORT_NSN) {
            return InvalidNumberException.ErrorType.TOO_SHORT_NSN;
        }
        return InvalidNumberException.ErrorType.GENERAL_ERROR;
    }

    public static String normalizePhone(String number) throws InvalidNumberException {
        return normalizePhone(number, CURRENT_LOCALE);
    }

    public static String normalizePhone(String number, Locale locale) throws InvalidNumberException {

        if (number == null) {
            throw new InvalidNumberException(InvalidNumberException.ErrorType.GENERAL_ERROR,
                    "number is null", null);
        } else {
            number = number.replaceAll(REMOVE_ALL_SPECIAL_CHARACTERS, "");
            // This early return checks the US and Israeli patterns whatever the locale is.
            if (number.matches(E164_FORMATTED_NUMBER_STRING_US) ||
                    number.matches(E164_FORMATTED_NUMBER_STRING_IL)) {
                // Already an E.164 formatted number.
                return number;
            }

            // Both hand-rewritten branches skip the locale checks and the library and are returned
            // as they stand.
            if (number.matches(E164_FORMATTED_NUMBER_STRING_US_PRECEDING_PROVIDER)) {
                // Replace the 3-digit provider prefix with '+'
                String prefix = number.substring(0, 3);
                // replaceFirst reads the prefix as a regex, but an all-digit prefix matches
                // literally, and only its leading occurrence is replaced.
                String newNumber = number.replaceFirst(prefix, "+");

                LogWrapper.d(TAG, "Number " + number +
                        " is formatted as a US number with provider prefix: " + prefix +
                        ", reformatting to:" + newNumber);
                number = newNumber;
            } else if (number.matches(E164_FORMATTED_NUMBER_STRING_US_PRECEDING_ZEROS)) {
                // Replace the leading "00" with '+'
                String prefix = number.substring(0, 2);
                String newNumber = number.replaceFirst(prefix, "+");
                LogWrapper.d(TAG, "Number " + number +
                        " is formatted as a US number with preceding 00 reformatting to:" +
                        newNumber);
                number = newNumber;
            } else {
                // Perform local validations before asking E.164 library to format the number for us.

                if (locale.equals(Locale.US)) {
                    // For example "0112125550100" becomes "01112125550100".
                    if (number.matches(US_INPUT_PREFIX_1_MISSING)) {
                        // "011" followed by 10 digits: assume the 1 country code was left out
                        number = number.replaceFirst("011", "0111");
                    }

                    // Locales other than US and Israel skip local checks and go straight to the
                    // library.
                    if (!number.matches(US_VALID_INPUT)) {
                        throw new InvalidNumberException(
                                InvalidNumberException.ErrorType.GENERAL_ERROR,
                                "Number is not a legal US number", null);
                    }
                } else if (mIsraelLocale.equals(locale)) {
                    if (!number.matches(ISRAEL_VALID_INPUT)) {
                        throw new InvalidNumberException(
                                InvalidNumberException.ErrorType.GENERAL_ERROR,
                                "Number is not a legal Israeli number", null);
                    }
                }
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber numberProto;
                try {
                    // The locale's country code is the default region for numbers without a plus.
                    // Parse errors are rethrown as InvalidNumberException, keeping the original as
                    // the cause.
                    numberProto = phoneUtil.parse(number, locale.getCountry());
                } catch (NumberParseException e) {
                    InvalidNumberException exception =
                            new InvalidNumberException(convertErrorType(e.getErrorType()),
                                    e.getMessage(), e);
                    throw exception;
                }
                // For example, 2125550100 parsed with region US is formatted as +12125550100.
                String formattedNumber = phoneUtil.format(numberProto,
                        PhoneNumberUtil.PhoneNumberFormat.E164);
                number = formattedNumber;

            }
        }
        return number;
    }

    /**
     * Affects only later calls of the one-argument normalizePhone.
     */
    public static void setLocale(Locale locale) {
        CURRENT_LOCALE = locale;
    }
}
