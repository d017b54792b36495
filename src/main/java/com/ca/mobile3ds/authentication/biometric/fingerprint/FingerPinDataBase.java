/*
 * Keeps the fingerprint flow's encrypted PIN and cipher IV as two strings in one private
 * SharedPreferences file. The save methods write with a synchronous commit and wrap any failure in
 * Mobile3DSException. The getters return null for a missing key and an empty string when the
 * context is null. Fingerprint login counts as set up only while both keys exist, and removal
 * clears both together.
 */
package com.ca.mobile3ds.authentication.biometric.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ca.mobile3ds.util.Mobile3DSException;

/**
 * Description   : We require to store the Encrypted PIN and CryptoIv in 
 * 				   fingerprint mode to support fingerPrint authentication.
 * 				   This class handles to save and read these values from 
 * 				   shared preference 
 *
 */
public final class FingerPinDataBase {
	
	private static final String STRONG_AUTH_ANDROID_FINGERPIN_PREFERENCE_FILE = "STRONG_AUTH_ANDROID_FINGERPIN_PREFERENCE_FILE";
	private static final String STRONG_AUTH_FINGERPRINT_ENC_PIN_ALIAS = "sa.android.sdk.fingerprint.enc.pin.alias";
	private static final String STRONG_AUTH_FINGERPRINT_CRYPTO_IV_ALIAS = "sa.android.sdk.fingerprint.crypto.iv.alias";

	private FingerPinDataBase() {
	}

	/**
	 * A null context throws a NullPointerException inside the try, which is logged and rethrown as
	 * a Mobile3DSException.
	 */
	public static void saveFingerprintEncryptedPin(Context context, String encryptedPin) throws Mobile3DSException {
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(STRONG_AUTH_ANDROID_FINGERPIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(STRONG_AUTH_FINGERPRINT_ENC_PIN_ALIAS, encryptedPin);
			editor.commit();
		} catch (Exception exception) {
			Log.e("SA SDK Error", exception.getMessage(), exception);
			throw new Mobile3DSException(exception);
		}
	}

	/**
	 * A null context gives an empty string while a missing entry gives null; both reach
	 * CryptoUtil.decrypt, which Base64-decodes the value.
	 */
	public static String getFingerprintEncryptedPin(Context context) {
		if (context != null) {
			return context.getSharedPreferences(STRONG_AUTH_ANDROID_FINGERPIN_PREFERENCE_FILE, Context.MODE_PRIVATE).getString(STRONG_AUTH_FINGERPRINT_ENC_PIN_ALIAS, null);
		} else {
			return "";
		}
	}

	/**
	 * Unlike the getters, this throws a NullPointerException on a null context. A PIN without an
	 * IV, or an IV without a PIN, reports false.
	 */
	public static boolean isFingerprintAuthAvailable(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(STRONG_AUTH_ANDROID_FINGERPIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		return sharedPreferences.contains(STRONG_AUTH_FINGERPRINT_ENC_PIN_ALIAS) && sharedPreferences.contains(STRONG_AUTH_FINGERPRINT_CRYPTO_IV_ALIAS);
	}

	/**
	 * CipherUtil.getEncryptionCipher writes this each time it builds an encryption cipher,
	 * replacing the IV that decryption will read later.
	 */
	public static void saveFingerprintCryptoIv(Context context, String initializationVector) throws Mobile3DSException{
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(STRONG_AUTH_ANDROID_FINGERPIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(STRONG_AUTH_FINGERPRINT_CRYPTO_IV_ALIAS, initializationVector);
			editor.commit();
		} catch (Exception exception) {
			Log.e("SA SDK Error", exception.getMessage(), exception);
			throw new Mobile3DSException(exception);
		}
	}

	public static String getFingerprintCryptoIv(Context context) {
		if (context != null) {
			return context.getSharedPreferences(STRONG_AUTH_ANDROID_FINGERPIN_PREFERENCE_FILE, Context.MODE_PRIVATE).getString(STRONG_AUTH_FINGERPRINT_CRYPTO_IV_ALIAS, null);
		} else {
			return "";
		}
	}

	/**
	 * Both keys are removed in one edit so they disappear together; the method returns true
	 * whatever commit reports.
	 */
	public static boolean removeFingerPrintAuthentication(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(STRONG_AUTH_ANDROID_FINGERPIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(STRONG_AUTH_FINGERPRINT_ENC_PIN_ALIAS);
		editor.remove(STRONG_AUTH_FINGERPRINT_CRYPTO_IV_ALIAS);
		editor.commit();
		return true;
	}
}
