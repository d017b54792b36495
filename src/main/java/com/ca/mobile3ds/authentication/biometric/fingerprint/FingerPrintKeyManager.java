package com.ca.mobile3ds.authentication.biometric.fingerprint;

import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Log;

import com.ca.mobile3ds.util.Mobile3DSException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Description   : This is a utility Class to handle security of keys.
 */

public class FingerPrintKeyManager {

    /**
     * One alias serves generate, get and remove, so only one fingerprint key exists at a time.
     */
    private final static String STRONG_AUTH_FINGERPRINT_CRYPTO_KEY_ALIAS = "sa.android.sdk.fingerprint.crypto.key.alias";
    
    /**
     * Description   : This method generates secret key and stores it in 
     * 				   Official Android Key store.
     *
     * Returns: SecretKey : it returns the generated secretKey Object.
     * 	      Exception      : throws exception if exception in generating 
     * 				           or storing the SecretKey Object.
     *
     */
    public static SecretKey generateSecretKeyInAndroidKeyStore() throws Mobile3DSException {
        try {
            // The key is made by the default provider, not inside the keystore, and then imported.
            // The returned object is that in-memory copy.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            SecretKey secretKey = keyGenerator.generateKey();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Forces the key store file to be loaded into the memory
            keyStore.load(null);
            // Purposes, CBC and PKCS7 must match CipherUtil's AES/CBC/PKCS7Padding transformation.
            KeyProtection.Builder keyProtectionBuilder = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            keyProtectionBuilder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
            keyProtectionBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // With no validity duration set, each use of the stored key needs user authentication.
            // Importing it needs a secure lock screen.
            keyProtectionBuilder.setUserAuthenticationRequired(true);
            // Enrolling new fingerprints keeps the key valid. This setter needs API 24.
            keyProtectionBuilder.setInvalidatedByBiometricEnrollment(false);
            // setEntry replaces any earlier key under the alias.
            keyStore.setEntry(STRONG_AUTH_FINGERPRINT_CRYPTO_KEY_ALIAS, new KeyStore.SecretKeyEntry(secretKey), keyProtectionBuilder.build());
            return secretKey;
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException exception) {
            Log.e("SA SDK Error", exception.getMessage(), exception);
            throw new Mobile3DSException(exception);
        }
    }

    /**
     * Description   : This method returns secret Key from Official Android 
     * 				   Key store.
     *
     * Returns: SecretKey : it returns the secretKey Object.
     * 	      Exception      : throws exception if exception in finding 
     * 				           the SecretKey Object.
     *
     */
    public static SecretKey getSecretKeyFromAndroidKeyStore() throws Mobile3DSException {
        try {
            KeyStore keyStore;
            SecretKey secretKey = null;
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Before the keystore can be accessed it must be loaded
            keyStore.load(null);
            // Returns null when no key exists under the alias. Keystore entries have no password.
            secretKey = (SecretKey) keyStore.getKey(STRONG_AUTH_FINGERPRINT_CRYPTO_KEY_ALIAS, null);
            return secretKey;
        } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException exception) {
            Log.e("SA SDK Error", exception.getMessage(), exception);
            throw new Mobile3DSException(exception);
        }
    }

    /**
     * Returns true whenever no exception is thrown, and exceptions propagate unwrapped. Afterwards
     * the getter returns null.
     */
    public static boolean removeSecretKey() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Before the keystore can be accessed it must be loaded
        keyStore.load(null);
        keyStore.deleteEntry(STRONG_AUTH_FINGERPRINT_CRYPTO_KEY_ALIAS);
        return true;
    }

}
