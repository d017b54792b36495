package com.dorbevex.android.internal.attribute;

/**
 * Represent an action type on Attributes.
 */
public enum Action {
    /**
     * Action to set a value to an Attribute Of String or Array type
     */
    SET_ADD("ADD"),
    /**
     * Action to remove a value to an Attribute Of String or Array Type
     */
    SET_REMOVE("REMOVE"),
    /**
     * Action to delete a whole array.
     */
    SET_EMPTY("DEL"),
    /**
     * Default type
     */
    NONE("none");

    /**
     * The string sent for this action. fromString matches it case-insensitively.
     */
    final String action;

    Action(String action) {
        this.action = action;
    }

    /**
     * Convert a string value to an Action type, NONE if no type matches.
     */
    static Action fromString(String text) {
        // Null, blank and unknown text all map to NONE, as does "none" in any case.
        if (text != null && text.trim().length() != 0) {
            for (Action action : Action.values()) {
                if (text.equalsIgnoreCase(action.action)) {
                    return action;
                }
            }
        }
        return Action.NONE;
    }

    public String getAction() {
        return action;
    }
}
