/*
 * Base for encoders that turn a char array into bytes. forName looks up encoders through a
 * provider built once by reflection when the class loads.
 */
package com.quateren.base.charset;

import java.io.UnsupportedEncodingException;

public abstract class TextEncoder {
    private static TextEncoderProvider provider;

    public abstract byte[] encode(char[] cArr);

    static {
        // Any failure to load or construct the provider is swallowed, leaving provider null;
        // forName then rejects every encoding name.
        try {
            Class provider_class = Class.forName("com.quateren.base.charset.OTP_ghikjl");
            if (provider_class != null) {
                provider = (TextEncoderProvider) provider_class.newInstance();
            }
        } catch (Exception e) {
        }
    }

    public static TextEncoder forName(String encoding) throws UnsupportedEncodingException {
        // A missing provider and an unknown name both end in UnsupportedEncodingException, so
        // callers never receive null.
        TextEncoder textEncoder = provider == null ? null : provider.lookup(encoding);
        if (textEncoder != null) {
            return textEncoder;
        }
        throw new UnsupportedEncodingException(encoding + " charset is not supported");
    }
}
