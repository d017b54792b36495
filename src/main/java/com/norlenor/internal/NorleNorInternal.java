package com.norlenor.internal;

import android.util.Log;

import androidx.annotation.NonNull;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Hub;

/**
 * SDK internal methods called by other NorleNor modules.
 */
public final class NorleNorInternal {

    private static Hub hub;

    private NorleNorInternal() {
    }

    /**
     * Called by NorleNor internal components.
     */
    public static synchronized boolean componentInit(@NonNull final FaInternalComponent component) {
        if (hub != null) {
            component.init(hub);
            return true;
        }
        Log.d(NorleNor.class.getName(), "NorleNor SDK is not initialised.");
        return false;
    }

    /**
     * Internal method, will be called after instance is built.
     */
    public static synchronized void setHub(@NonNull final Hub hub) {
        NorleNorInternal.hub = hub;
    }
}
