package com.dorbevex.android.internal.badge;

import android.content.Context;

/**
 * Shows a count on the app icon. Returns whether the launcher took the count.
 */
public interface Badge {

    boolean set(Context context, Integer number);
}
