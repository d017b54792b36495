package com.dorbevex.android.internal.campaign;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a campaign's display on the main thread after its delay, keyed by the campaign
 * identifier, so that a campaign canceled in the meantime can take its post back.
 */
public class CancellableHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    public synchronized void postCancellableDelayed(Runnable runnable, long delayMillis, String identifier) {
        pending.put(identifier, runnable);
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Forgets the post of this campaign, once it runs.
     */
    public synchronized void removeReference(String identifier) {
        pending.remove(identifier);
    }

    /**
     * Takes back the post of this campaign if it has not run yet.
     */
    public synchronized void cancelDelayed(String identifier) {
        Runnable runnable = pending.remove(identifier);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
