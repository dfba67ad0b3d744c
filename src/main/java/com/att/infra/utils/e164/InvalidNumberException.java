package com.att.infra.utils.e164;

/**
 * Thrown by E164.normalizePhone. errorType mirrors libphonenumber parse errors, and is
 * GENERAL_ERROR for null input and local validation failures.
 */
public class InvalidNumberException extends Exception {
    public enum ErrorType {
        GENERAL_ERROR, // Weird erroneous input
        INVALID_COUNTRY_CODE, // Invalid country calling code
        NOT_A_NUMBER, // String called "phone number" and it contains no numbers
        TOO_LONG, // String is too long
        TOO_SHORT_AFTER_IDD, // String that should contain only the country calling
        // code and the IDD prefix doesn't (e.g. +1, 011).
        TOO_SHORT_NSN // String too short (possibly because it's the wrong length) to
        // contain a nationally significant number.
    }

    /**
     * Set only by the constructor.
     */
    ErrorType errorType;

    public InvalidNumberException(ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
