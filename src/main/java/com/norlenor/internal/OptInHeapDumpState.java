package com.norlenor.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.norlenor.NorleNor;

/**
 * Stores data collection settings : heap dump collection...
 */
public final class OptInHeapDumpState {

    private final String PREFERENCES_NAME = "norlenor.configuration";

    private final String PERSISTENT_SETTINGS_OPTOUT_KEY = "norlenor.configuration.optout.heapdump";

    private SharedPreferences mPreferences;

    private final boolean mOptInHeapDumpDefault;

    // Constructor

    public OptInHeapDumpState(@NonNull Context mContext, @NonNull NorleNor.Configuration mConfigurationDefaults) {

        this.mPreferences = mContext.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        this.mOptInHeapDumpDefault = mConfigurationDefaults.getOptInHeapDumpDefault();
    }

    /**
     * @return True if Heap Dump parameters collection allowed.
     */
    public boolean getOptInHeapDump() {
        return mPreferences.getBoolean(PERSISTENT_SETTINGS_OPTOUT_KEY, mOptInHeapDumpDefault);
    }

    /**
     * @param optInHeapdump True to enable Heap Dump parameters collection
     */
    public void setOptInHeapDump(boolean optInHeapdump) {
        mPreferences.edit().putBoolean(PERSISTENT_SETTINGS_OPTOUT_KEY, optInHeapdump).apply();
    }

}
