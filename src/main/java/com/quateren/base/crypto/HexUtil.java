package com.quateren.base.crypto;

public final class HexUtil {
    public static byte[] hex2Bytes(String hex) {
        return HexCodec.toBytes(hex);
    }

    public static String bytes2Hex(byte[] data) {
        return HexCodec.toHex(data);
    }
}
