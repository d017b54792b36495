package com.quateren.base.log;

/**
 * Writes to the Android log under a fixed tag.
 */
public class TaggedLogger extends Logger {
    private final String tag;

    public TaggedLogger(String tag) {
        this.tag = tag;
    }

    @Override
    protected void write(String message) {
        android.util.Log.d(tag, message);
    }
}
