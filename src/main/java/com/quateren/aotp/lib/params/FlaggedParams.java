package com.quateren.aotp.lib.params;

import com.quateren.aotp.lib.otpengine.OtpCore;
import com.quateren.base.crypto.ByteCodec;

/** Flag-enabled get operations. */
public class FlaggedParams extends KeyedParams {
    public FlaggedParams(String paramString) {
        super(paramString);
    }

    /** A convenience getter for IAF. */
    private String getIafOrDefault() {
        String iaf = this.get("IAF_");
        return iaf != null ? iaf : OtpCore.iafDefault;
    }

    /** Check if the truncation bit is unset. */
    final public boolean isFlagUnset() {
        // Only the first decoded byte of IAF_ is tested. If IAF_ is absent, OtpCore.iafDefault is
        // used instead.
        byte iaf = ByteCodec.decode(getIafOrDefault())[0];
        // True when bit 0x20 of that byte is clear.
        return (iaf & IAF_TRUNCATION_BIT) == 0;
    }

    /** Check if the high bit is set. */
    final public boolean hasHighBit() {
        byte iaf = ByteCodec.decode(getIafOrDefault())[0];
        return (iaf & IAF_DIGITSIZE_HIGHBIT) != 0;
    }

    final static private byte IAF_DIGITSIZE_HIGHBIT = (byte) 0x80;
    final static private byte IAF_TRUNCATION_BIT = (byte) 0x20;
}
