/*
 * Checked exception for communication errors carrying an integer code, a message, an optional
 * cause and the raw response text; the static create methods build it from an error code looked up
 * via Err or from a caught exception.
 */
package com.quateren.aotp.lib.network;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;

public class QuaterenOTPCommException extends Exception {
    /**
     * The cause is kept in this field rather than passed to the superclass, so getCause is
     * overridden to return it.
     */
    private Throwable cause;
    private int code;
    private String rawMessage = "";

    public QuaterenOTPCommException(int iCode, String message, String rawResponseStr,
            Throwable cause) {
        super(message);
        this.code = iCode;
        this.cause = cause;
        if (rawResponseStr == null) {
            rawResponseStr = "";
        }

        this.rawMessage = rawResponseStr;
    }

    public QuaterenOTPCommException(int iCode, String message, Throwable cause) {
        super(message);
        this.code = iCode;
        this.cause = cause;
    }

    public static QuaterenOTPCommException create(int code) {
        OTPException err = Err.fromCode(code);
        return(new QuaterenOTPCommException(err.getCode(), err.getMessage(), null));
    }

    public static QuaterenOTPCommException create(Exception cause, String msg) {
        // Uses the fixed code 1 for every wrapped exception.
        return (new QuaterenOTPCommException(1, msg, cause));
    }

    @Override
    public Throwable getCause() {
        return (this.cause);
    }

    public int getCode() {
        return (this.code);
    }

    public String getRawMessage() {
        if (rawMessage == null) {
            return ("");
        } else {
            return (rawMessage);
        }
    }
}
