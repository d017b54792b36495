package com.ca.mobile3ds.util;

/**
 * Checked exception of the SDK. The code form carries an SDK error code such as SAVE_ACCT_FAILURE.
 */
public class Mobile3DSException extends Exception {

    private String errorCode;

    public Mobile3DSException(String message) {
        super(message);
    }

    public Mobile3DSException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public Mobile3DSException(Throwable cause) {
        super(cause);
    }

    public String getErrorCode() {
        return errorCode;
    }
}
