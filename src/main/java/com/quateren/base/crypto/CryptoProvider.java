package com.quateren.base.crypto;

/**
 * The primitives the OTP engines use, reached through the provider installed with
 * Crypto.setProvider.
 */
public abstract class CryptoProvider {

    /** Keyed hash (HMAC-SHA1 for the OCRA engines). */
    public interface Hmac {
        byte[] compute(byte[] key, byte[] data);
    }

    /** Block cipher over one 8-byte block. */
    public interface BlockCipher {
        byte[] encrypt(byte[] key, byte[] block);
    }

    /** Session key from two 8-byte keys and data padded to whole 8-byte blocks. */
    public interface Kdf {
        byte[] derive(byte[] keyA, byte[] keyB, byte[] data);
    }

    protected abstract Hmac getHmac();

    protected abstract BlockCipher getCipher();

    protected abstract Kdf getKdf();

    public static Hmac hmac() {
        return Crypto.getProvider().getHmac();
    }

    public static BlockCipher cipher() {
        return Crypto.getProvider().getCipher();
    }

    public static Kdf kdf() {
        return Crypto.getProvider().getKdf();
    }
}
