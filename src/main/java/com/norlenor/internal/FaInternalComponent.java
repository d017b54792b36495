package com.norlenor.internal;

import androidx.annotation.NonNull;

import com.dorbevex.android.internal.Hub;

/**
 * A part of the SDK that takes what it needs from the {@link Hub} once the SDK has started
 * (see {@link NorleNorInternal#componentInit}).
 */
public interface FaInternalComponent {
    void init(@NonNull Hub hub);
}
