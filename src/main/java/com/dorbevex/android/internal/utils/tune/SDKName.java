package com.dorbevex.android.internal.utils.tune;

/**
 * The SDK an identifier is missing from.
 */
public enum SDKName {
    FOLLOW_ANALYTICS,
    TUNE
}
