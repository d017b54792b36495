/*
 * Final SingleKeyParams subclass that only forwards the parameter string to its parent.
 */
package com.quateren.aotp.lib.params;

/** Default single key parameters. */
final public class DefaultSingleKeyParams extends SingleKeyParams {
    public DefaultSingleKeyParams(String paramString) {
        super(paramString);
    }
}
