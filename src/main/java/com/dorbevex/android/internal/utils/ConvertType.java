package com.dorbevex.android.internal.utils;

/*
 * Utility to convert basic java types
 */
public class ConvertType {

    private static int toInt(Object value) throws IllegalAccessException {
        if (value instanceof Integer) {
            return (int) value;
        } else if (value instanceof Double) {
            // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
            return (int) toDouble(value);
        }
        throw new IllegalAccessException("Type not implemented.");
    }

    public static double toDouble(Object value) throws IllegalAccessException {
        if (value instanceof Double) {
            return (double) value;
        } else if (value instanceof Integer) {
            return toInt(value);
        }
        throw new IllegalAccessException("Type not implemented.");
    }

    public static String toString(Object value) {
        return String.valueOf(value);
    }
}
