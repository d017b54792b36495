package com.quateren.aotp.lib;

import com.quateren.base.CodedException;

/**
 * Exceptions for the functional library
 */
public class OTPException extends CodedException {

    // //////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // //////////////////////////////////////////////////////////////////

    /**
     * Creates a new exception with the given code, detail message and cause
     * 
     * @param code
     *        the identifier code for the exception
     * @param msg
     *        detail message for the exception
     * @param cause
     *        the original throwable, may be null
     */
    public OTPException(final int code, final String msg, final Throwable cause) {
        // The code is expected to be one of the Err.E_* values when the exception is built through
        // Err. The cause may be null.
        super(code, msg, cause);
    }

    /**
     * Returns the exception code
     * 
     * @return the exception code
     */
    public int getCode() {
        return super.getCode();
    }

}
