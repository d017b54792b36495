package com.dorbevex.android.internal.utils.tune;

/**
 * The identifiers compared between this SDK and the Tune SDK.
 */
public enum IdentifierTag {
    DEVICE_ID_TAG,
    USER_ID_TAG
}
