/*
 * Gives the SDK one place to read wall-clock time in epoch milliseconds.
 */
package com.dorbevex.android.internal.utils;

/**
 * The SDK's clock.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
