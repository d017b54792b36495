package com.dorbevex.android.internal.attribute;

/**
 * Type of a user attribute's value; stored by name.
 */
public enum AttributeType {
    STRING,
    INTEGER,
    LONG,
    DOUBLE,
    FLOAT,
    BIG_DECIMAL,
    BOOLEAN
}
