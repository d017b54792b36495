package com.dorbevex.android.internal.object.campaigns.trigger;

import androidx.annotation.Nullable;

/**
 * How the conditions of a trigger conf, a trigger or an unless event are combined. The
 * representation is what triggers_conf and the database hold.
 */
public enum BooleanLogic {
    OR("OR"),
    AND("AND");

    private final String representation;

    BooleanLogic(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }

    /**
     * The value a fold starts from: false for OR, true for AND.
     */
    public boolean getNeutral() {
        return this == AND;
    }

    public boolean process(boolean accumulated, boolean value) {
        return this == AND ? accumulated && value : accumulated || value;
    }

    /**
     * Null for null or an unknown representation; the case is ignored.
     */
    @Nullable
    public static BooleanLogic fromString(@Nullable String representation) {
        for (BooleanLogic logic : values()) {
            if (logic.representation.equalsIgnoreCase(representation)) {
                return logic;
            }
        }
        return null;
    }
}
