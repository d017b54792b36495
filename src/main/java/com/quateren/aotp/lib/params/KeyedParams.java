/*
 * ParamTable subtype used as the table for two-key operations.
 */
package com.quateren.aotp.lib.params;

public class KeyedParams extends ParamTable {

    public KeyedParams(String paramString) {
        super(paramString);
    }
}
