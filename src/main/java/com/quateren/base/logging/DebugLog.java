/*
 * Passes each message to the base logger, which drops it until a logger is set.
 */
package com.quateren.base.logging;

public final class DebugLog {
    public static void log(String message) {
        com.quateren.base.log.Logger.log(message);
    }
}
