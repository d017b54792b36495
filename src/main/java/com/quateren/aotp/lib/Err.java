package com.quateren.aotp.lib;

import java.util.Hashtable;

/**
 * Error messages for codes used in Exception objects
 */
public class Err {

    /** An internal error has occurred */
    public static final int E_UNKNOWN = 1;

    /** The TOTP time is wrong */
    public static final int E_TOTP_TIME = 51;

    /** There is a problem with the CAP used: AA is missing or bad length */
    public static final int E_CAP_AA = 53;

    /** There is a problem with the CAP used: The TDS is bad */
    public static final int E_CAP_TDS = 54;

    /** There is a problem with the CAP used: TRCC is missing or bad length */
    public static final int E_CAP_TRCC = 55;

    /** There is a problem with the CAP used: UN is missing or bad length */
    public static final int E_CAP_UN = 56;

    /** The CAP used is in the wrong mode to be used */
    public static final int E_CAP_MODE = 52;

    /** There is a problem with the CAP used: AO is missing or bad length */
    private static final int E_CAP_AO = 81;

    /** There is a problem with the CAP used: CVR is missing or bad length */
    private static final int E_CAP_CVR = 82;

    /** There is a problem with the CAP used: TD is missing or bad length */
    private static final int E_CAP_TD = 83;

    /** There is a problem with the CAP used: TECC is missing or bad length */
    private static final int E_CAP_TECC = 84;

    /** There is a problem with the CAP used: TT is missing or bad length */
    private static final int E_CAP_TT = 85;

    /** There is a problem with the CAP used: TVR is missing or bad length */
    private static final int E_CAP_TVR = 86;

    /** There is a problem with the CAP used: AIP is missing or bad length */
    private static final int E_CAP_AIP = 72;

    /**
     * There is a problem with the CAP used: ATC is missing, bad length, or at
     * its maximum value
     */
    public static final int E_CAP_ATC = 71;

    /** There is a problem with the CAP used: CID is missing or bad length */
    private static final int E_CAP_CID = 73;

    /** There is a problem with the CAP used: CMK is missing or bad length */
    private static final int E_CAP_CMK = 74;

    /** There is a problem with the CAP used: IAD is missing or bad length */
    private static final int E_CAP_IAD = 75;

    /** There is a problem with the CAP used: IAF is missing or bad length */
    private static final int E_CAP_IAF = 76;

    /**
     * There is a problem with the CAP used: IPB is missing or bad length, or it
     * does not map to any data field
     */
    private static final int E_CAP_IPB = 77;

    /** There is a problem with the CAP used: PAN is missing or bad length */
    private static final int E_CAP_PAN = 78;

    /** There is a problem with the CAP used: PSN is missing or bad length */
    private static final int E_CAP_PSN = 79;

    /** An unexpected network error occurred */
    public static final int E_NETWORK = 20;

    /** The connection timed out */
    public static final int E_TIMEOUT = 21;

    /** The callback is invalid */
    public static final int E_INVALID_CALLBACK = 24;

    /** The data from the server is in error */
    public static final int E_SERVER_MSG = 22;

    /** The activation code can not be parsed */
    public static final int E_INVALID_ACTIVATIONCODE = 23;

    /** An error occurred while writing to storage */
    public static final int E_STORE_WRITE = 11;

    /** An error occurred while reading from storage */
    public static final int E_STORE_READ = 12;

    /** An error occurred while deleting from storage */
    public static final int E_STORE_DELETE = 13;

    /** A problem occurred while accessing storage for other reasons */
    public static final int E_STORE_ACCESS = 14;

    /** The provisioning URL is missing or invalid */
    public static final int E_WRONG_URL = 31;

    /** The provisioning data is missing or malformed */
    public static final int E_WRONG_XML = 32;

    /** The value passed as an account identifier is malformed */
    public static final int E_WRONG_ID = 33;

    /** An account is malformed */
    public static final int E_WRONG_ACCOUNT = 34;

    /** The PIN is invalid */
    public static final int E_WRONG_PIN = 35;

    /** The passcode algorithm for a data attribute is invalid */
    public static final int E_WRONG_ALGO = 36;

    /** The card string is invalid */
    public static final int E_WRONG_CS = 37;

    /** An attribute is invalid */
    public static final int E_WRONG_KEY = 38;

    /** The connection object is invalid */
    public static final int E_WRONG_CONNECTION_OBJ = 39;

    /** A problem occurred while locking the device */
    public static final int E_PROC_DEVLOCK = 41;

    /** The server threw an error */
    public static final int E_PROC_SERVER = 42;

    /** The XML is invalid or has missing elements */
    public static final int E_PROC_XML = 43;

    /** The account has expired and can't be used */
    public static final int E_PROC_EXPIRED = 44;

    /** The UTF-8 encoding is not supported */
    public static final int E_UNSUPPORTED_ENCODING = 45;
    
    /**
     * These message strings are public so other code can build exceptions with the same wording as
     * the table below. The rest are reachable only through the code lookup.
     */
    public static final String S_GENERIC_NETWORK = "Unexpected network error";
    public static final String S_TIMEOUT = "Connection timed out";
    public static final String S_INVALID_CALLBACK = "Invalid callback";
    public static final String S_FROM_SERVER = "Error in data from Server";
    public static final String S_INVALID_ACTIVATION_CODE = "Invalid Activation Code";
    private static final String S_UNKNOWN = "An internal error has occurred";
    private static final String S_CAP_AO = "AO missing, wrong length";
    private static final String S_CAP_CVR = "CVR missing, wrong length";
    private static final String S_CAP_TD = "TD missing, wrong length";
    private static final String S_CAP_TECC = "TECC missing, wrong length";
    private static final String S_CAP_TT = "TT missing, wrong length";
    private static final String S_CAP_TVR = "TVR missing, wrong length";
    private static final String S_CAP_AIP = "AIP missing, wrong length";
    private static final String S_CAP_ATC = "ATC missing, wrong length, at max value";
    private static final String S_CAP_CID = "CID missing, wrong length";
    private static final String S_CAP_CMK = "CMK missing, wrong length";
    private static final String S_CAP_IAD = "IAD missing, wrong length";
    private static final String S_CAP_IAF = "IAF missing, wrong length";
    private static final String S_CAP_IPB = "IPB missing, wrong length, does not map to data";
    private static final String S_CAP_PAN = "PAN missing, wrong length";
    private static final String S_CAP_PSN = "PSN missing, wrong length";
    private static final String S_STORE_WRITE = "Error writing account";
    private static final String S_STORE_READ = "Error reading account";
    private static final String S_STORE_DELETE = "Error deleting account";
    private static final String S_STORE_ACCESS = "Error accessing storage";
    private static final String S_BAD_NS = "Invalid namespace";
    private static final String S_BAD_XML = "Invalid XML";
    private static final String S_BAD_ID = "Invalid account identifier";
    private static final String S_BAD_ACCOUNT = "Invalid account";
    private static final String S_BAD_PIN = "Invalid PIN";
    private static final String S_BAD_ALGO = "Invalid passcode algorithm";
    private static final String S_BAD_CS = "Invalid card string";
    private static final String S_BAD_ATTR = "Invalid attribute";
    private static final String S_BAD_CONNOBJ = "Invalid connection object";
    private static final String S_PROC_DEVLOCK = "Error processing device locking";
    private static final String S_PROC_SERVER = "The server threw an error";
    private static final String S_PROC_XML = "Error processing account XML";
    private static final String S_PROC_EXPIRED = "Account has expired";
    private static final String S_TOTP_TIME = "Wrong TOTP time";
    private static final String S_UNSUPPORTED_ENCODING = "Error using UTF-8 encoding";
    private static final String S_CAP_AA = "AA missing, wrong length";
    private static final String S_CAP_TDS = "TDS missing, wrong size, wrong field length";
    private static final String S_CAP_TRCC = "TRCC missing, wrong length";
    private static final String S_CAP_MODE = "CAP wrong mode";
    private static final String S_CAP_UN = "UN missing, wrong length";
            

    /**
     * Maps each error code, boxed as an Integer, to its standard message. Every code needs an
     * entry here, private ones included, or messageFor falls back to S_UNKNOWN. Codes must stay
     * unique, since a second put with the same key silently replaces the first message.
     */
    private static Hashtable map = new Hashtable();
    static {
        // Codes fall into ranges: 1 is the generic error, 11-14 storage, 20-24 network, 31-39 bad
        // input, 41-45 processing, 51-56 time and CAP mode or data, and 71-86 individual CAP
        // fields.
        map.put(new Integer(E_UNKNOWN), S_UNKNOWN);
        map.put(new Integer(E_STORE_WRITE), S_STORE_WRITE);
        map.put(new Integer(E_STORE_READ), S_STORE_READ);
        map.put(new Integer(E_STORE_DELETE), S_STORE_DELETE);
        map.put(new Integer(E_STORE_ACCESS), S_STORE_ACCESS);
        // The URL code is paired with the namespace message, so callers see "Invalid namespace"
        // for a missing or unparsable provisioning URL.
        map.put(new Integer(E_WRONG_URL), S_BAD_NS);
        map.put(new Integer(E_WRONG_XML), S_BAD_XML);
        map.put(new Integer(E_WRONG_ID), S_BAD_ID);
        map.put(new Integer(E_WRONG_ACCOUNT), S_BAD_ACCOUNT);
        map.put(new Integer(E_WRONG_PIN), S_BAD_PIN);
        map.put(new Integer(E_WRONG_ALGO), S_BAD_ALGO);
        map.put(new Integer(E_WRONG_CS), S_BAD_CS);
        map.put(new Integer(E_WRONG_KEY), S_BAD_ATTR);
        map.put(new Integer(E_WRONG_CONNECTION_OBJ), S_BAD_CONNOBJ);
        map.put(new Integer(E_PROC_DEVLOCK), S_PROC_DEVLOCK);
        map.put(new Integer(E_PROC_SERVER), S_PROC_SERVER);
        map.put(new Integer(E_PROC_XML), S_PROC_XML);
        map.put(new Integer(E_PROC_EXPIRED), S_PROC_EXPIRED);
        map.put(new Integer(E_UNSUPPORTED_ENCODING), S_UNSUPPORTED_ENCODING);
        map.put(new Integer(E_TOTP_TIME), S_TOTP_TIME);
        map.put(new Integer(E_CAP_AA), S_CAP_AA);
        map.put(new Integer(E_CAP_TDS), S_CAP_TDS);
        map.put(new Integer(E_CAP_TRCC), S_CAP_TRCC);
        map.put(new Integer(E_CAP_UN), S_CAP_UN);
        map.put(new Integer(E_CAP_MODE), S_CAP_MODE);
        map.put(new Integer(E_CAP_AO), S_CAP_AO);
        map.put(new Integer(E_CAP_CVR), S_CAP_CVR);
        map.put(new Integer(E_CAP_TD), S_CAP_TD);
        map.put(new Integer(E_CAP_TECC), S_CAP_TECC);
        map.put(new Integer(E_CAP_TT), S_CAP_TT);
        map.put(new Integer(E_CAP_TVR), S_CAP_TVR);
        map.put(new Integer(E_CAP_AIP), S_CAP_AIP);
        map.put(new Integer(E_CAP_ATC), S_CAP_ATC);
        map.put(new Integer(E_CAP_CID), S_CAP_CID);
        map.put(new Integer(E_CAP_CMK), S_CAP_CMK);
        map.put(new Integer(E_CAP_IAD), S_CAP_IAD);
        map.put(new Integer(E_CAP_IAF), S_CAP_IAF);
        map.put(new Integer(E_CAP_IPB), S_CAP_IPB);
        map.put(new Integer(E_CAP_PAN), S_CAP_PAN);
        map.put(new Integer(E_CAP_PSN), S_CAP_PSN);
        // Network codes 20-24 sit below the input range 31-39 but are registered last. Order
        // within this block does not matter because keys are distinct.
        map.put(new Integer(E_NETWORK), S_GENERIC_NETWORK);
        map.put(new Integer(E_TIMEOUT), S_TIMEOUT);
        map.put(new Integer(E_INVALID_CALLBACK), S_INVALID_CALLBACK);
        map.put(new Integer(E_SERVER_MSG), S_FROM_SERVER);
        map.put(new Integer(E_INVALID_ACTIVATIONCODE), S_INVALID_ACTIVATION_CODE);
    }

    // // //////////////////////////////////////////////////////////////////
    // UTILITY STUFF
    // // //////////////////////////////////////////////////////////////////

    /**
     * Creates a new exception with the given code, using the standard message
     * 
     * @param code
     *        the code for the exception
     * @return the new exception
     */
    public static OTPException fromCode(final int code) {
        // The standard message is resolved first, so an unregistered code still yields an
        // exception, carrying S_UNKNOWN as its message.
        final String msg = messageFor(code);
        return withMessage(code, msg);
    }

    /**
     * Creates a new exception with the given code and the given message
     * 
     * @param code
     *        the code for the exception
     * @param msg
     *        message for the exception
     * @return the new exception
     */
    public static OTPException withMessage(final int code, final String msg) {
        // The message is passed through unchanged with no cause attached. It is used when the text
        // comes from elsewhere, such as a server error message.
        return new OTPException(code, msg, null);
    }

    /**
     * Creates a new exception with the given code, using the standard message,
     * with the given exception as the cause
     * 
     * @param code
     *        the code for the exception
     * @param cause
     *        the original throwable
     * @return the new exception
     */
    public static OTPException withCause(final int code, final Throwable cause) {
        // Same lookup as fromCode, but the original throwable is kept as the cause so its stack
        // trace is not lost.
        final String msg = messageFor(code);
        return new OTPException(code, msg, cause);
    }

    /**
     * Returns the standard message associated with the given error code
     * 
     * @param code
     *        the error code to look for
     * @return the message, if found, or a generic message otherwise
     */
    private static String messageFor(final int code) {
        // The key must be boxed the same way as in the static block. Hashtable matches Integer
        // keys by value, not identity.
        final Object msg = map.get(new Integer(code));
        // Any code missing from the table, including zero or negative values, gets the generic
        // internal-error text rather than null.
        return msg == null ? S_UNKNOWN : msg.toString();
    }

}
