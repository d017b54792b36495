/*
 * Caches whether notifications may be shown. The value is loaded once from the push_authorization
 * key of dorbevex_preferences, with the configuration default as fallback, and changes made
 * through the setter are persisted.
 */
package com.norlenor.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.norlenor.NorleNor;

/**
 * Stores the authorization of notifications display.
 */
public class OptInNotificationsState {

    private SharedPreferences preferences;
    private boolean optInNotifications;


    /**
     * Constructor.
     */
    public OptInNotificationsState(@NonNull Context context,
                                   @NonNull NorleNor.Configuration configuration) {

        preferences = context.getApplicationContext()
                .getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);

        // The fallback is not written back, so until the setter stores a value, a different
        // configuration default changes the result.
        optInNotifications = preferences
                .getBoolean("push_authorization", configuration.getOptInNotificationsDefault());
    }

    /**
     * @return True if can display notifications.
     */
    public boolean getOptInNotifications() {
        return this.optInNotifications;
    }

    /**
     * @param optInNotifications True to allow notifications display.
     */
    public void setOptInNotifications(boolean optInNotifications) {
        // Writes only when the value changes, so repeating the current value causes no preference
        // edit.
        if (this.optInNotifications != optInNotifications) {
            this.optInNotifications = optInNotifications;
            preferences.edit().putBoolean("push_authorization", this.optInNotifications).apply();
        }
    }
}
