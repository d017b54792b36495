package com.quateren.aotp.lib;

import java.security.MessageDigest;

/**
 * Binds a key to a secret (activation code, PIN, device key): the key is XORed with a SHA-256
 * stream of the secret, so the result has the key's length and deriving twice with the same secret
 * gives the key back. A PIN change therefore keeps the passcode key, and a wrong PIN gives a wrong
 * passcode.
 */
public final class KeyDerivation {
    public static byte[] derive(byte[] key, byte[] secret) {
        try {
            byte[] out = new byte[key.length];
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] block = null;
            for (int i = 0; i < out.length; i++) {
                if (i % 32 == 0) {
                    md.update(secret);
                    md.update((byte) (i / 32));
                    block = md.digest();
                }
                out[i] = (byte) (key[i] ^ block[i % 32]);
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
