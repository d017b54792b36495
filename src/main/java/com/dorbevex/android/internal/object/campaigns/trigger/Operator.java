package com.dorbevex.android.internal.object.campaigns.trigger;

import androidx.annotation.Nullable;

/**
 * Compares the count of an event with its threshold. The representation is what triggers_conf
 * and the database hold.
 */
public enum Operator {
    EQUAL("="),
    GREATER(">"),
    GREATER_OR_EQUAL(">="),
    LESS("<"),
    LESS_OR_EQUAL("<=");

    private final String representation;

    Operator(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }

    public boolean isReached(int count, int threshold) {
        switch (this) {
            case EQUAL:
                return count == threshold;
            case GREATER:
                return count > threshold;
            case LESS:
                return count < threshold;
            case LESS_OR_EQUAL:
                return count <= threshold;
            default:
                return count >= threshold;
        }
    }

    /**
     * Null for null or an unknown representation.
     */
    @Nullable
    public static Operator fromString(@Nullable String representation) {
        for (Operator operator : values()) {
            if (operator.representation.equals(representation)) {
                return operator;
            }
        }
        return null;
    }
}
