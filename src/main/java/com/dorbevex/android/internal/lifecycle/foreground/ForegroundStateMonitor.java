package com.dorbevex.android.internal.lifecycle.foreground;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

/**
 * Abstract class wrapping the state of a NorleNor foreground state monitor.
 */
public abstract class ForegroundStateMonitor {

    final ForegroundStateListener listener;

    /**
     * Starts false, so the app counts as background until a monitor reports otherwise.
     */
    private boolean foregroundState;


    public interface ForegroundStateListener {
        void foregroundStateChanged(boolean foreground);
    }

    ForegroundStateMonitor(ForegroundStateListener listener) {
        this.listener = listener;
    }

    public abstract void start();


    void foregroundStateChanged(boolean fg) {
        // Only real changes reach the listener; repeated calls with the same value are ignored.
        if (foregroundState != fg) {
            foregroundState = fg;
            listener.foregroundStateChanged(fg);
        }
    }

    /**
     * @return true if the client application is currently in foreground
     */
    public boolean isForeground() {
        return foregroundState;
    }

    /**
     * @return the activity of the app resumed now, or null when none is known
     */
    @Nullable
    public Activity getResumedActivity() {
        return null;
    }

    /**
     * @return a foreground monitor state implementation
     */
    @TargetApi(14)
    public static ForegroundStateMonitor choose(Context context, ForegroundStateListener listener) {
        // Always the default implementation; it is not started here, so the caller must call
        // start.
        return new DefaultForegroundStateMonitor(context, listener);
    }
}
