package com.quateren.base.log;

/**
 * Process-wide logger of the library; nothing is written until one is set.
 */
public abstract class Logger {
    private static Logger logger;

    public static void setLogger(Logger l) {
        logger = l;
    }

    public static void log(String message) {
        if (logger != null) {
            logger.write(message);
        }
    }

    protected abstract void write(String message);
}
