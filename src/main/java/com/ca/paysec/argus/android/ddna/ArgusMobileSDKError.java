package com.ca.paysec.argus.android.ddna;

/**
 * Error handed to the client through {@link ArgusMobileClientCallback} or thrown by the SDK API.
 * Codes: 1001 internal error, 1003 JSON error, 1004 no listener, 1005 not initialised, 1006 bad mode.
 * The detail argument is not kept.
 */
public class ArgusMobileSDKError extends Exception {

    private final int errorCode;

    public ArgusMobileSDKError(String message, int code, String detail) {
        super(message);
        errorCode = code;
    }

    public ArgusMobileSDKError(Throwable cause, int code, String message) {
        super(message, cause);
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
