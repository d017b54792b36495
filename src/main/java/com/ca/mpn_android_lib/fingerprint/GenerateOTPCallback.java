package com.ca.mpn_android_lib.fingerprint;

import com.ca.mobile3ds.beans.OTPResponse;

/**
 * Callback class that needs to be implemented to notify OTP generation status
 *
 */
public interface GenerateOTPCallback extends FingerPrintAuthenticationCallback {

	/**
	 * Callback to indicate success of OTP generation.
	 *
	 * @param otpResponse {@code OTPResponse} reference
	 */

	void onAuthenticationSuccess(OTPResponse otpResponse);
}
