package com.ca.mobile3ds.authentication.biometric.fingerprint;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.ca.mobile3ds.util.Mobile3DSException;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Description   : This is a utility Class to handle encryption and 
 * 				   decryption of Data.
 */

public class CryptoUtil {

	/**
	 * The same charset is used both ways, so the decrypted text equals the encrypted input.
	 */
	private static final String CHARSET_UTF8 = "utf-8";
    /**
	 * Description   : This method encrypts the received String parameter.
	 *
	 * Param : forEncryption : String for encryption
	 *
	 * Returns: String       : encrypted String  
	 * 	      Exception      : throws exception if exception in encryption
	 * 				           of String
	 *
	 */
	public static String encrypt(Context context, String forEncryption) throws Mobile3DSException {
		try {
			// Creates a fresh key and IV on every call, so the result is only readable with a
			// decryption cipher built after this call. The result is not stored here.
			Cipher cipher = CipherUtil.getEncryptionCipher(context);
			byte[] encryptedBytes = cipher.doFinal(forEncryption.getBytes(CHARSET_UTF8));
			return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException | NullPointerException exception) {
            Log.e("SA SDK Error", exception.getMessage(), exception);
            throw new Mobile3DSException(exception);
        }
    }
    
	/**
	 * Description   : This method decrypts the stored encrypted PIN.
	 *
	 * Param : cipher :     Cipher Object for Decryption
	 *
	 * Returns: String       : decrypted String  
	 * 	      Exception      : throws exception if exception in decryption
	 * 				           of String
	 *
	 */
	public static String decrypt(Context context, Cipher cipher) throws Mobile3DSException {
		try {
			// Decrypts the stored PIN, not an argument, so the cipher must come from
			// getDecryptionCipher. No stored PIN, or a key or IV mismatch, ends as
			// Mobile3DSException.
			byte[] encryptedBytes = Base64.decode(FingerPinDataBase.getFingerprintEncryptedPin(context), Base64.DEFAULT);
			byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
			return new String(decryptedBytes, CHARSET_UTF8);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException | NullPointerException exception) {
            Log.e("SA SDK Error", exception.getMessage(), exception);
            throw new Mobile3DSException(exception);
        }
    }

}
