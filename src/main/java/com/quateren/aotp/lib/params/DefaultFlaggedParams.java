/*
 * Final FlaggedParams subclass adding nothing beyond the inherited parsing constructor.
 */
package com.quateren.aotp.lib.params;

/** Default flagged parameters. */
final public class DefaultFlaggedParams extends FlaggedParams {
    public DefaultFlaggedParams(String paramString) {
        super(paramString);
    }
}
