package com.quateren.base.crypto;

/**
 * Holds the process-wide crypto provider that CryptoProvider's static accessors use.
 */
public final class Crypto {
    private static CryptoProvider provider;

    public static void setProvider(CryptoProvider p) {
        provider = p;
    }

    public static CryptoProvider getProvider() {
        return provider;
    }
}
