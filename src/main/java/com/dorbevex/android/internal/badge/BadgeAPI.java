package com.dorbevex.android.internal.badge;

/**
 * The app icon badge count: read it, set it, or move it by a delta.
 */
public interface BadgeAPI {

    Integer get();

    BadgeAPI set(Integer number);

    BadgeAPI updateBy(Integer number);
}
