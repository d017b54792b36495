package com.quateren.base.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Encodes a char array to UTF-8 bytes using the standard UTF-8 Charset.
 */
public final class Utf8Encoder extends TextEncoder {
    private Charset charset = Charset.forName("UTF-8");

    @Override
    public final byte[] encode(char[] chars) {
        ByteBuffer buffer = this.charset.encode(CharBuffer.wrap(chars));
        // The encoded buffer may have spare capacity, so only its remaining bytes are copied into
        // an array sized to fit.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
