package com.dorbevex.android.internal.utils;

import android.content.SharedPreferences;

public final class PrefsUtils {

    private PrefsUtils() {
    }

    /**
     * Writes the edits in the background.
     */
    public static void commitOrApply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
