package com.dorbevex.android.internal.utils.tune;

/**
 * Tune SDK versions whose classes differ; name is the text Tune.getSDKVersion returns.
 */
public enum TuneVersion {
    VERSION_6("6.0.0");

    public final String name;

    TuneVersion(String name) {
        this.name = name;
    }
}
