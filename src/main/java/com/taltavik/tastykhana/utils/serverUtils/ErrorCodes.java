package com.taltavik.tastykhana.utils.serverUtils;

/**
 * Codes returned by the API in error responses.
 */
public abstract class ErrorCodes {

    public static final int ERROR_INVALID_TOKEN = 1;
    public static final int INVALID_CREDENTIALS = 2;
    public static final int EMPTY_RESULTS = 3;
    public static final int PARAM_FAIL = 4;
    public static final int ACCESS_DENIED = 5;
    public static final int VERSION_NOT_SUPPORTED = 6;
    public static final int DEPRECATED = 7;
    public static final int APPLICATION_ERROR = 10;
    public static final int INVALID_VERIFICATION_CODE = 21;
    /**
     * Same value as ERROR_UNKNOWN, so the two cannot be told apart by value.
     */
    public static final int CUSTOMER_NOT_FOUND = -1;
    public static final int ADDRESS_NOT_FOUND = 30;
    public static final int EMAIL_EXISTS = 40;

    /** Returned in case the phone number is already registered */
    public static final int MOBILE_EXISTS = 41;

    /** Returned in case the reference code already exists */
    public static final int REFERENCE_CODE_EXISTS = 42;

    /** Error code returned when the current password of an user is wrong */
    public static final int WRONG_CURRENT_PASSWORD = 43;

    /**
     * Same number as the HTTP "not found" status.
     */
    public static final int METHOD_NOT_FOUND = 404;

    // Generic error code to indicate unknown error.
    public static final int ERROR_UNKNOWN = -1;
}
