/*
 * Every method first checks one static flag, false at start, so nothing reaches logcat until
 * setLoggable(true) is called; the flag is shared across the whole package, and all lines use the
 * tag ArgusDDNA.
 */
package com.ca.paysec.argus.android.ddna;

import android.util.Log;

/**
 * SDK log lines go to logcat once logging is switched on.
 */
class Logger {

    private static final String TAG = "ArgusDDNA";
    private static boolean loggable = false;

    static void setLoggable(boolean isLoggable) {
        loggable = isLoggable;
    }

    static void d(String message) {
        if (loggable) Log.d(TAG, String.valueOf(message));
    }

    static void d(String message, Throwable t) {
        if (loggable) Log.d(TAG, String.valueOf(message), t);
    }

    static void e(String message) {
        if (loggable) Log.e(TAG, String.valueOf(message));
    }

    static void e(String message, Throwable t) {
        if (loggable) Log.e(TAG, String.valueOf(message), t);
    }
}
