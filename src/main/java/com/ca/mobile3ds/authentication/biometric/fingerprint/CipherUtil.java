package com.ca.mobile3ds.authentication.biometric.fingerprint;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.ca.mobile3ds.util.Mobile3DSException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Description   : This is a utility Class to get EncryptionCipher and 
 * 				   DecryptionCipher.
 */
public class CipherUtil {

    public static final String CURRENT_INIT_VECTOR_ALIAS = "CURRENT_INIT_VECTOR_ALIAS";

    /**
     * Description   : Creates a new Cipher for encryption.
     *
     * Param: Context : provide main activity context
     *
     * return         : if successful returns the object of the Cipher
     * 	      Exception: throws exception if exception in creating or finding 
     * 				     the Cipher.
     *
     */
    public static Cipher getEncryptionCipher(Context context) throws Mobile3DSException {
        // Must match the CBC mode and PKCS7 padding the key is imported with in
        // FingerPrintKeyManager, or init fails.
        final String CIPHER_TYPE = "AES/CBC/PKCS7Padding";
        try {
            // Every call replaces the key under the shared alias, so data encrypted earlier can no
            // longer be decrypted. This in-memory key needs no user authentication; the stored
            // entry does.
            SecretKey secretKey = FingerPrintKeyManager.generateSecretKeyInAndroidKeyStore();
            Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // The provider picks a random IV. It is stored before the cipher is used, overwriting
            // the previous one even if this cipher never encrypts.
            String initializationVectorString = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
			FingerPinDataBase.saveFingerprintCryptoIv(context, initializationVectorString);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | Mobile3DSException | InvalidKeyException | NullPointerException exception) {
            Log.e("SA SDK Error", exception.getMessage(), exception);
            throw new Mobile3DSException(exception);
        }
    }

    /**
     * Description   : Creates a new Cipher for decryption.
     *
     * Param: Context : provide main activity context
     *
     * return         : if successful returns the object of the Cipher
     * 	      Exception: throws exception if exception in creating or finding 
     * 				     the Cipher.
     *
     */
    public static Cipher getDecryptionCipher(Context context) throws Mobile3DSException {
        final String CIPHER_TYPE = "AES/CBC/PKCS7Padding";
        try {
            SecretKey secretKey = FingerPrintKeyManager.getSecretKeyFromAndroidKeyStore();
            String initializationVectorString = FingerPinDataBase.getFingerprintCryptoIv(context);
            // An IV that was never saved arrives as null and ends as Mobile3DSException.
            byte[] initializationVectorBytes = Base64.decode(initializationVectorString, Base64.DEFAULT);
            IvParameterSpec initializationVector = new IvParameterSpec(initializationVectorBytes);
            Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
            // Decryption uses the keystore entry, which requires user authentication before the
            // cipher can finish.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, initializationVector);
            return cipher;
        } catch (Mobile3DSException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | NullPointerException exception) {
            Log.e("SA SDK Error", exception.getMessage(), exception);
            throw new Mobile3DSException(exception);
        }
    }
}
