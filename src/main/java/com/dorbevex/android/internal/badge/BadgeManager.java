/*
 * Keeps an app icon badge count and pushes each change to a ShortcutBadger-backed badge when the
 * launcher supports one. Otherwise it uses a badge that accepts every update, so the count is
 * still tracked.
 */
package com.dorbevex.android.internal.badge;

import android.content.Context;

import androidx.annotation.NonNull;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeManager implements BadgeAPI {

    /**
     * Always reports success, so set still updates the stored count when no real badge exists.
     */
    private static final Badge DUMMY_BADGE = new Badge() {
        @Override
        public boolean set(Context context, Integer number) {
            return true;
        }
    };

    private final Badge badge;
    private Integer number;
    private Context context;

    public BadgeManager(@NonNull Context context) {

        this.context = context;
        this.number = 0;
        if (ShortcutBadger.isBadgeCounterSupported(context)) {
            badge = new ShortCutBadger();
        } else {
            badge = DUMMY_BADGE;
        }
    }

    @Override
    public Integer get() {
        return this.number;
    }

    @Override
    public BadgeManager set(Integer number) {

        // Negative counts are clamped to 0, and the stored count only changes if the badge
        // accepted the value.
        int tmp = number > 0 ? number : 0;
        if (this.badge.set(this.context, tmp)) {
            this.number = tmp;
        }
        return this;
    }

    @Override
    public BadgeManager updateBy(Integer number) {
        set(this.number+number);
        return this;
    }

}
