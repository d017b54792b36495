package com.ca.mobile3ds.util;

/**
 * Checked exception of the SDK. The code form's SDK error code (such as SAVE_ACCT_FAILURE) is not
 * kept; only its message is.
 */
public class Mobile3DSException extends Exception {

    public Mobile3DSException(String message) {
        super(message);
    }

    public Mobile3DSException(String errorCode, String message) {
        super(message);
    }

    public Mobile3DSException(Throwable cause) {
        super(cause);
    }
}
