package com.ca.paysec.argus.android.ddna;

/**
 * Error handed to the client through {@link ArgusMobileClientCallback} or thrown by the SDK API.
 * Codes: 1001 internal error, 1003 JSON error, 1004 no listener, 1005 not initialised, 1006 bad mode.
 */
public class ArgusMobileSDKError extends Exception {

    private final int errorCode;
    private final String errorDetail;

    public ArgusMobileSDKError(String message, int code, String detail) {
        super(message);
        errorCode = code;
        errorDetail = detail;
    }

    public ArgusMobileSDKError(Throwable cause, int code, String message) {
        super(message, cause);
        errorCode = code;
        errorDetail = cause == null ? null : cause.getMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
