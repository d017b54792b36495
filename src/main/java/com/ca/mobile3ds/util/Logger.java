package com.ca.mobile3ds.util;

import android.util.Log;

/**
 * SDK log lines go to logcat; the line number, where given, is appended to the message.
 */
public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message, int line) {
        Log.d(tag, message + " (line " + line + ")");
    }

    public static void e(String tag, String message, int line) {
        Log.e(tag, message + " (line " + line + ")");
    }
}
