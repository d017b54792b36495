/*
 * Exception carrying an integer code and a cause. The cause is kept in its own field rather than
 * passed to the superclass, so getCause is overridden to return it.
 */
package com.quateren.base;

public class CodedException extends Exception {
    private int code;
    private Throwable cause;

    public CodedException(int code, String message, Throwable cause) {
        super(message);
        this.code = code;
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }

    public int getCode() {
        return this.code;
    }
}
