package com.dorbevex.android.internal.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return the string cut to at most maxLength characters; null stays null
     */
    public static String truncate(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }
}
