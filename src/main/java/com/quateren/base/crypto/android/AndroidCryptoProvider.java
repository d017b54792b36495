package com.quateren.base.crypto.android;

import com.quateren.base.crypto.CryptoProvider;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * javax.crypto primitives: HMAC-SHA1, triple DES on one block (a 16-byte key is used as K1 K2 K1,
 * an 8-byte key as single DES), and the ISO/IEC 9797-1 MAC algorithm 3 (DES CBC-MAC with key A,
 * then decrypt with key B and encrypt with key A) as the session key derivation.
 */
public class AndroidCryptoProvider extends CryptoProvider {

    private static byte[] des(int mode, byte[] key, byte[] block) {
        try {
            byte[] k = key;
            if (key.length == 8 || key.length == 16) {
                k = new byte[24];
                for (int i = 0; i < 24; i++) {
                    k[i] = key[i % key.length];
                }
            }
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(k, "DESede"));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final Hmac hmac = new Hmac() {
        public byte[] compute(byte[] key, byte[] data) {
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(key, "HmacSHA1"));
                return mac.doFinal(data);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private final BlockCipher cipher = new BlockCipher() {
        public byte[] encrypt(byte[] key, byte[] block) {
            return des(Cipher.ENCRYPT_MODE, key, block);
        }
    };

    private final Kdf kdf = new Kdf() {
        public byte[] derive(byte[] keyA, byte[] keyB, byte[] data) {
            byte[] chain = new byte[8];
            for (int off = 0; off < data.length; off += 8) {
                for (int i = 0; i < 8; i++) {
                    chain[i] ^= data[off + i];
                }
                chain = des(Cipher.ENCRYPT_MODE, keyA, chain);
            }
            chain = des(Cipher.DECRYPT_MODE, keyB, chain);
            return des(Cipher.ENCRYPT_MODE, keyA, chain);
        }
    };

    @Override
    protected Hmac getHmac() {
        return hmac;
    }

    @Override
    protected BlockCipher getCipher() {
        return cipher;
    }

    @Override
    protected Kdf getKdf() {
        return kdf;
    }
}
