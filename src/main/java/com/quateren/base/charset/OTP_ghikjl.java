/*
 * Default TextEncoderProvider, created by name in TextEncoder's static block, with a single UTF-8
 * encoder registered.
 */
package com.quateren.base.charset;

import java.util.Hashtable;

public class OTP_ghikjl extends TextEncoderProvider {
    private Hashtable encoders = new Hashtable();

    public OTP_ghikjl() {
        this.encoders.put("utf-8", new Utf8Encoder());
    }

    @Override
    public final TextEncoder lookup(String encoding) {
        // Names are lowercased before lookup, so "UTF-8" and "utf-8" both match, while any other
        // name returns null.
        return (TextEncoder) this.encoders.get(encoding.toLowerCase());
    }
}
