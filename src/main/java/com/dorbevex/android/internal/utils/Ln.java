package com.dorbevex.android.internal.utils;

import android.util.Log;

/**
 * The SDK's logger: one per class, tagged with the class's simple name. Debug, info and browser
 * console messages are written only in verbose mode; warnings and errors always.
 */
public class Ln {

    private static volatile boolean verbose = false;

    private final String tag;

    public Ln(Class<?> clazz) {
        this.tag = "NorleNor." + clazz.getSimpleName();
    }

    /**
     * Set at the SDK's start from its configuration.
     */
    public static void setVerbose(boolean isVerbose) {
        verbose = isVerbose;
    }

    public void d(String message) {
        if (verbose) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public void i(String message) {
        if (verbose) {
            Log.i(tag, String.valueOf(message));
        }
    }

    /**
     * A message of a web page's console.
     */
    public void b(String message) {
        if (verbose) {
            Log.v(tag, String.valueOf(message));
        }
    }

    public void w(String message) {
        Log.w(tag, String.valueOf(message));
    }

    public void e(String message) {
        Log.e(tag, String.valueOf(message));
    }

    public void e(String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
