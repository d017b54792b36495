package com.quateren.base.crypto;

/**
 * Encoding of key bytes as stored in parameter tables (hex, the same form HexUtil reads).
 */
public final class ByteCodec {
    public static byte[] decode(String text) {
        return HexCodec.toBytes(text);
    }

    public static String encode(byte[] data) {
        return HexCodec.toHex(data);
    }
}
