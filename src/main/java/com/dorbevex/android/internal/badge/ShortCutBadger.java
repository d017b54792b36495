package com.dorbevex.android.internal.badge;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Badge of the launchers ShortcutBadger supports; a count of 0 removes the badge.
 */
class ShortCutBadger implements Badge {

    @Override
    public boolean set(Context context, Integer number) {
        return ShortcutBadger.applyCount(context, number);
    }
}
