/*
 * Keeps the analytics opt-in flag in memory and persists it in the norlenor.configuration
 * preferences file, which OptInHeapDumpState also uses under a different key. The constructor
 * reads the stored value once and falls back to the configuration default when none exists. The
 * setter updates memory first and then writes the value asynchronously.
 */
package com.norlenor.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.norlenor.NorleNor;

/**
 * Stores data collection settings : report add personal parameters...
 */
public class OptInAnalyticsState {

    final String PERSISTENT_SETTINGS_OPTOUT_KEY = "norlenor.configuration.optout";

    private final String PREFERENCES_NAME = "norlenor.configuration";
    private SharedPreferences preferences;
    private boolean optInAnalytics;


    /**
     * Constructor.
     */
    public OptInAnalyticsState(@NonNull Context mContext,
                               @NonNull NorleNor.Configuration mConfigurationDefaults) {
        preferences = mContext.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Read only here, so a value written through another instance after construction is not
        // seen by this one's getter.
        optInAnalytics = preferences
                .getBoolean(PERSISTENT_SETTINGS_OPTOUT_KEY, mConfigurationDefaults.getOptInAnalyticsDefault());
    }

    /**
     * @return True if Analytics parameters collection allowed.
     */
    public boolean getOptInAnalytics() {
        return this.optInAnalytics;
    }

    /**
     * @param optInAnalytics True to enable Analytics parameters collection
     */
    public void setOptInAnalytics(boolean optInAnalytics) {
        this.optInAnalytics = optInAnalytics;
        // apply() writes in the background, so the getter reflects the new value at once, even
        // before it reaches disk.
        preferences.edit()
                .putBoolean(PERSISTENT_SETTINGS_OPTOUT_KEY, this.optInAnalytics)
                .apply();
    }
}
