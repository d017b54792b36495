/*
 * Maps a pair of identifier tag and SDK name to the message describing a missing or mismatched
 * identifier. The static block indexes every constant under a one-entry map built from its tag and
 * SDK, and fromTagAndSDK looks a caller's map up in that index.
 */
package com.dorbevex.android.internal.utils.tune;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public enum TuneErrorMessage {

    MISSING_FA_DEVICE_ID ("NorleNor SDK device identifier is null", IdentifierTag.DEVICE_ID_TAG, SDKName.FOLLOW_ANALYTICS),
    MISSING_FA_USER_ID ("NorleNor SDK user identifier is null", IdentifierTag.USER_ID_TAG, SDKName.FOLLOW_ANALYTICS),
    MISSING_TUNE_DEVICE_ID ("Tune SDK device identifier is null", IdentifierTag.DEVICE_ID_TAG, SDKName.TUNE),
    MISSING_TUNE_USER_ID ("Tune SDK user identifier is null", IdentifierTag.USER_ID_TAG, SDKName.TUNE),
    MISS_MATCHING_DEVICE_ID ("NorleNor SDK and Tune SDK device identifiers does not match", IdentifierTag.DEVICE_ID_TAG, null),
    MISS_MATCHING_USER_ID ("NorleNor SDK and Tune SDK user identifiers does not match", IdentifierTag.USER_ID_TAG, null),
    DEFAULT_TUNE_ERROR_MESSAGE ("Tune SDK is not correctly set up", null, null);

    public String message;
    public IdentifierTag identifierTag;
    public SDKName sdk;

    TuneErrorMessage(String errorMessage, @Nullable IdentifierTag tag, @Nullable SDKName sdkName) {

        message = errorMessage;
        identifierTag = tag;
        sdk = sdkName;
    }

    /**
     * Keys are one-entry maps compared by content, so a newly built map with the same tag and SDK
     * finds the entry; a null tag or SDK is a valid key part.
     */
    private static final Map<Map<IdentifierTag, SDKName>, TuneErrorMessage> errors = new HashMap<>();

    static {

        for (TuneErrorMessage tuneErrorMessage : TuneErrorMessage.values()) {

            Map<IdentifierTag, SDKName> tuneCategoryEnumMap = new HashMap<>();
            tuneCategoryEnumMap.put(tuneErrorMessage.identifierTag, tuneErrorMessage.sdk);
            errors.put(tuneCategoryEnumMap, tuneErrorMessage);
        }
    }

    /**
     * Returns null for a map matching no constant's pair, including any map with two or more
     * entries; {DEVICE_ID_TAG: null} gives MISS_MATCHING_DEVICE_ID and {null: null} gives
     * DEFAULT_TUNE_ERROR_MESSAGE.
     */
    public static TuneErrorMessage fromTagAndSDK(Map<IdentifierTag, SDKName> map) {

        return errors.get(map);
    }
}
