package com.quateren.aotp.lib;

/**
 * Keeps the bits of data that the issuer bitmap (IPB) selects and packs them, in order, into
 * the low bits of the result (big-endian, as few bytes as hold them). Bits past the shorter array
 * are not looked at.
 */
public final class MacCalculator {
    public static byte[] compute(byte[] data, byte[] ipb) {
        int n = 0;
        int len = Math.min(data.length, ipb.length);
        for (int i = 0; i < len; i++) {
            n += Integer.bitCount(ipb[i] & 0xff);
        }
        byte[] out = new byte[(n + 7) / 8];
        int pos = out.length * 8 - n;
        for (int i = 0; i < len; i++) {
            for (int b = 7; b >= 0; b--) {
                if ((ipb[i] >> b & 1) != 0) {
                    if ((data[i] >> b & 1) != 0) {
                        out[pos / 8] |= (byte) (0x80 >> (pos % 8));
                    }
                    pos++;
                }
            }
        }
        return out;
    }
}
