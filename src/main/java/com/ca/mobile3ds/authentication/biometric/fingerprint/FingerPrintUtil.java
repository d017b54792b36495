package com.ca.mobile3ds.authentication.biometric.fingerprint;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Description   : This is a utility Class which provides all the 
 * 				   features supported by fingerPrint.
 */

public class FingerPrintUtil {

	/**
	 * True only on API 24 or later with fingerprint hardware, USE_FINGERPRINT granted, at least
	 * one enrolled fingerprint and a secure keyguard. A SecurityException or NullPointerException
	 * gives false.
	 */
	public static boolean isDeviceFingerPrintEnabled(Context context) {
		// Matches the API 24 floor of the key's enrollment setting.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
		KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
		FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
		if (fingerprintManager == null) {
			return false;
		}
		try {
            if (!fingerprintManager.isHardwareDetected()) {
                return false;
            } else {
                if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                } else if (!fingerprintManager.hasEnrolledFingerprints()) {
					return false;
                }
			}
            // here device credential means finger print and
			// device credential comes in play only if android Build version is above 24(Android N)
			if (!fingerprintManager.isHardwareDetected()) {
				return false;
			} else {
				if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
					return false;
				} else if (!fingerprintManager.hasEnrolledFingerprints()) {
					return false;
				}
			}
			// A secure lock screen is needed before a key requiring user authentication can be
			// stored. A null keyguardManager lands in the catch.
			if (!keyguardManager.isKeyguardSecure()) {
				return false;
			}
		} catch (SecurityException | NullPointerException securityException) {
			return false;
		}
		//to show you that no specific reason to fail
		return true;
	}

    /**
     * Same checks as isDeviceFingerPrintEnabled except enrolled fingerprints, so this can be true
     * before any finger is enrolled.
     */
    public static boolean isBiometricSupportAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        if (fingerprintManager == null) {
            return false;
        }
        try {
            if (!fingerprintManager.isHardwareDetected()) {
                return false;
            } else {
                if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            /**
             * here device credential means finger print and
             * device credential comes in play only if android Build version is above 24(Android N)
             */
            if (!fingerprintManager.isHardwareDetected()) {
                return false;
            } else {
                if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            if (!keyguardManager.isKeyguardSecure()) {
                return false;
            }
        } catch (SecurityException | NullPointerException securityException) {
            return false;
        }
        //to show you that no specific reason to fail
        return true;
    }
	/**
	 * True only below API 24, where setInvalidatedByBiometricEnrollment is unavailable. From 24
	 * the key is imported with that flag false.
	 */
	public static boolean isKeyInvalidatedByBiometricEnrollment(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return true;
		}else{
			return false;
		}
	}
}
