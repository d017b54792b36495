/*
 * Puts an activity into sticky immersive mode, hiding the status and navigation bars and laying
 * content out beneath them, and on Android P or later can let the window extend into the
 * short-edge display cutout.
 */
package com.dorbevex.android.internal.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager.LayoutParams;

public class DisplaySettingsUtils {

    public static void immersiveDisplaying(Activity activity, boolean shouldExtendToDisplayCutout) {

        // The cutout mode field exists only from API 28, hence the version check; when the flag is
        // false the window keeps its default cutout behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && shouldExtendToDisplayCutout) {
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Hides the navigation bar and status bar
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
