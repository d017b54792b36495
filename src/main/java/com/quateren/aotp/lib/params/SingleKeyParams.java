/*
 * ParamTable subtype that single-key operations use for UDK_ and PDK_.
 */
package com.quateren.aotp.lib.params;

public class SingleKeyParams extends ParamTable {

    public SingleKeyParams(String paramString) {
        super(paramString);
    }
}
