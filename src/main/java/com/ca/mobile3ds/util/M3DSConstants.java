/*
 * Defines the status and error code strings, plus a few key and tag names, used as fixed results
 * and messages. The values mix upper and lower case and are compared as exact text, so changing
 * even the case of a value makes it stop matching.
 */
package com.ca.mobile3ds.util;

public class M3DSConstants {

    /**
     * SIGNING_DATA holds the same text as JSONObjectsConstants.SIGNING_DATA, so either constant
     * yields the same key.
     */
    public static final String SIGNING_DATA = "signing_data";
    public static final String MESSAGE = "message";
    public static final String ERROR_ATTEMPTS_EXHAUSTED = "attempts_exhausted";
    public static final String ERROR_NO_BIOMETRIC_AVAILABLE = "ERROR_NO_BIOMETRIC_AVAILABLE";
    public static final String ERROR_NO_TRANSACTION_AVAILABLE = "ERROR_NO_TRANSACTION_AVAILABLE";
    public static final String TRANSACTION_AVAILABLE = "TRANSACTION_AVAILABLE";
    /**
     * SUCCESS and FAILURE are upper case, while JSONObjectsConstants.SUCCESS and FAILURE are lower
     * case, so the two sets are not equal under equals.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";

    /**
     * The prefix in a constant's name says nothing about the case of its text. For example,
     * ERROR_PIN_NOT_FOUND holds "error_pin_not_found" while ERROR_INVALID_PIN holds
     * "ERROR_INVALID_PIN".
     */
    public static final String USER_PIN_NEEDED = "USER_PIN_NEEDED";
    public static final String ERROR_PIN_SETUP_PENDING = "error_pin_setup_pending";
    public static final String ERROR_AUTO_ENROLLMENT_FAILURE = "error_auto_enrollment_failure";
    public static final String ERROR_AUTHENTICATION_FAILURE = "error_authentication_failure";
    public static final String ERROR_INVALID_AUTHENTICATION_TYPE
            = "ERROR_INVALID_AUTHENTICATION_TYPE";
    public static final String ERROR_DISPLAY_NAME_ALREADY_EXISTS
            = "ERROR_DISPLAY_NAME_ALREADY_EXISTS";
    public static final String ERROR_PIN_NOT_FOUND = "error_pin_not_found";
    public static final String ERROR_INCORRECT_PIN_LENGTH = "ERROR_INCORRECT_PIN_LENGTH";
    public static final String ERROR_INVALID_PIN = "ERROR_INVALID_PIN";
    public static final String ERROR_INVALID_ARGUMENT = "ERROR_INVALID_ARGUMENT";
    public static final String ERROR_ACCOUNT_NOT_FOUND = "ERROR_ACCOUNT_NOT_FOUND";
    public static final String ERROR_NETWORK_UNAVAILABLE = "ERROR_NETWORK_UNAVAILABLE";
    public static final String ERROR_INTERNAL_READWRITE = "ERROR_INTERNAL_READWRITE";
    public static final String ERROR_NO_ACTIVE_ACCOUNTS = "ERROR_NO_ACTIVE_ACCOUNTS";
    public static final String ERROR_INVALID_DISPLAY_NAME = "error_invalid_display_name";
    public static final String ERROR_SERVER_INTERNAL = "ERROR_SERVER_INTERNAL";
    public static final String ERROR_PINNING_FAILURE = "ERROR_PINNING_FAILURE";
    public static final String ERROR_PINNING_CONFIG = "ERROR_PINNING_CONFIG";
    public static final String ERROR_SERVER_UNREACHABLE = "ERROR_SERVER_UNREACHABLE";
    public static final String PROFILE_INFO_NOT_AVAILABLE = "profile_info_not_available";
    /**
     * ERROR_OPERATION_NOT_ALLOWED and ERROR_INACTIVE_ACCOUNT drop the error prefix from their
     * values.
     */
    public static final String ERROR_OPERATION_NOT_ALLOWED = "operation_not_allowed";
    public static final String ERROR_INACTIVE_ACCOUNT = "inactive_account";
    /**
     * TransAuthMethod puts this code at the start of its log messages for JSON conversion
     * failures.
     */
    public static final String ERROR_SDK_INTERNAL = "ERROR_SDK_INTERNAL";
    public static final String TAG_AUTOENROLL = "SDK:AUTOENROLL";
    public static final String ERROR_SDK_LIB_NOT_INITIALIZED = "ERROR_SDK_LIB_NOT_INITIALIZED";
    public static final String ERROR_INVALID_ACTIVATION_PARAMS = "ERROR_INVALID_ACTIVATION_PARAMS";
    public static final String ERROR_INVALID_SERVER_URL = "ERROR_INVALID_SERVER_URL";
    /**
     * DEVICE_NICKNAME is a key name rather than an error code.
     */
    public static final String DEVICE_NICKNAME = "device_nickname";
    public static final String ERROR_INVALID_AUTO_ENROLL_ID = "error_invalid_auto_enroll_id";
    public static final String INVALID_ACTIVATION_REF_ID = "invalid_activation_ref_id";
    public static final String INVALID_ACTIVATION_CODE = "invalid_activation_code";
    public static final String ERROR_INVALID_REQUEST = "error_invalid_request";
    public static final String INVALID_CREDENTIALS = "invalid_credentials";

}
