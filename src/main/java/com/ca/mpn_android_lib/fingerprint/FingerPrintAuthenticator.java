package com.ca.mpn_android_lib.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.ca.mobile3ds.aotp.OTPLib;
import com.ca.mobile3ds.authentication.biometric.fingerprint.FingerPrintUtil;
import com.ca.mobile3ds.beans.AccountDetails;
import com.ca.mobile3ds.beans.Authentication;
import com.ca.mobile3ds.beans.AuthenticationType;
import com.ca.mobile3ds.beans.AuthenticationTypeStatus;
import com.ca.mobile3ds.beans.TransactionDetailsResponse;

/**
 * Class that can be used for starting fingerprint authentication for various transaction purpose.
 *
 */
public class FingerPrintAuthenticator {

	/**
	 * Message passed to onAuthenticationFailure when authenticate() finds no fingerprint enrolled
	 * on the device.
	 */
	private static final String ERROR_NO_BIOMETRIC_MESSAGE = "Please enroll a fingerprint from device Settings before proceeding to authenticate";
	private FingerPrintAuthDialogFragment fingerPrintAuthDialogFragment;
	private FingerPrintAuthenticationCallback fingerPrintAuthenticationCallback;
	private Context mActivityContext;
	private FingerprintManager.CryptoObject mCryptoObject;

	/**
	 * Public constructor for an instance of Fingerprint Authenticator
	 *
	 * @param fingerPrintAuthenticationCallback handler to a callback interface to receive
	 *                                          transaction authentication callbacks
	 * @param activityContext                   current activity context reference
	 * @param transactionDetails                required transaction details for authentication
	 */
	public FingerPrintAuthenticator(
			AuthenticateTransactionCallback fingerPrintAuthenticationCallback, Context activityContext,
			TransactionDetailsResponse transactionDetails) {
		// Both checks run inside one try block. IllegalArgumentException is rethrown to the
		// caller. Any other exception from OTPLib is printed, and construction then goes on.
		try {
			// The context must be an Activity because authenticate() casts it to get the
			// FragmentManager for the dialog.
			if (fingerPrintAuthenticationCallback == null || !(activityContext instanceof Activity)
					|| transactionDetails == null) {
				throw new IllegalArgumentException("Invalid arguments supplied");
			}
			// OTPLib is initialised with this context before getInstance() is used to read the
			// stored biometric setting.
			OTPLib.init(activityContext);
			Authentication authentication = OTPLib.getInstance().getMobile3DSDBStore()
					.loadAuthenticationType(AuthenticationType.BIOMETRIC_AUTH);
			// Construction is refused unless a BIOMETRIC_AUTH record exists with status ENABLED. A
			// missing record is treated the same as a disabled one.
			if (authentication == null
					|| !(authentication.getAuthTypeStatus() == AuthenticationTypeStatus.ENABLED)) {
				throw new IllegalArgumentException(
						AuthenticationType.BIOMETRIC_AUTH.name() + " is not available or disabled");
			}

		} catch (IllegalArgumentException e) {
			// Rethrown so the caller sees invalid-argument and disabled-biometric failures
			// directly.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.fingerPrintAuthenticationCallback = fingerPrintAuthenticationCallback;
		// One dialog fragment per authenticator. All the text setters below forward to this
		// instance.
		fingerPrintAuthDialogFragment = new FingerPrintAuthDialogFragment();
		fingerPrintAuthDialogFragment.initAuthenticationDialog(fingerPrintAuthenticationCallback, transactionDetails);
		mActivityContext = activityContext;
	}

	/**
	 * Public constructor for an instance of Fingerprint Authenticator
	 *
	 * @param fingerPrintAuthenticationCallback handler to a callback interface to receive
	 *                                          OTP generation callbacks
	 * @param activityContext                   current activity context reference
	 * @param walletDetails                     user details linked with account for OTP generation
	 */
	public FingerPrintAuthenticator(
			GenerateOTPCallback fingerPrintAuthenticationCallback, Context activityContext,
			AccountDetails walletDetails) {
		// Same checks as the transaction constructor. Only the callback type and the payload
		// handed to the dialog differ.
		try {
			if (fingerPrintAuthenticationCallback == null || !(activityContext instanceof Activity)
					|| walletDetails == null) {
				throw new IllegalArgumentException("Invalid arguments supplied");
			}
			OTPLib.init(activityContext);
			Authentication authentication = OTPLib.getInstance().getMobile3DSDBStore()
					.loadAuthenticationType(AuthenticationType.BIOMETRIC_AUTH);
			if (authentication == null
					|| !(authentication.getAuthTypeStatus() == AuthenticationTypeStatus.ENABLED)) {
				throw new IllegalArgumentException(
						AuthenticationType.BIOMETRIC_AUTH.name() + " is not available or disabled");
			}
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.fingerPrintAuthenticationCallback = fingerPrintAuthenticationCallback;
		fingerPrintAuthDialogFragment = new FingerPrintAuthDialogFragment();
		fingerPrintAuthDialogFragment.initAuthenticationDialog(fingerPrintAuthenticationCallback, walletDetails);
		mActivityContext = activityContext;
	}

	/**
	 * Public API to set the user provided data to sign for a transaction.
	 *
	 * @param signData a string of user provided data to sign
	 */
	public void setTransactionSignData(String signData) {
		fingerPrintAuthDialogFragment.setTransactionSignData(signData);
	}

	/**
	 * Public API to let the user set title of fingerprint authentication dialog
	 *
	 * @param fingerPrintDialogueTitle title of dialogue
	 */
	public void setFingerPrintDialogueTitle(String fingerPrintDialogueTitle) {
		fingerPrintAuthDialogFragment.setFingerPrintTitle(fingerPrintDialogueTitle);
	}

	/**
	 * Public API to let the user set message header to display in fingerprint authentication
	 * dialog
	 *
	 * @param fingerPrintDialogueMessage message text for header of dialog
	 */
	public void setFingerPrintDialogueMessage(String fingerPrintDialogueMessage) {
		fingerPrintAuthDialogFragment.setFingerPrintMessage(fingerPrintDialogueMessage);
	}

	/**
	 * Public API to let the user set the text to be displayed to ask user to put the finger on
	 * sensor.
	 *
	 * @param touchSensorText touch sensor button text
	 */
	public void setFingerPrintTouchSensorText(String touchSensorText) {
		fingerPrintAuthDialogFragment.setFingerPrintTouchSensorText(touchSensorText);
	}

	/**
	 * API to set display text for cancel button.
	 *
	 * @param fingerPrintCancelButtonText text for cancel dialog button
	 */
	public void setFingerPrintCancelButtonText(String fingerPrintCancelButtonText) {
		fingerPrintAuthDialogFragment.setFingerPrintCancelButtonText(fingerPrintCancelButtonText);
	}

	/**
	 * API to set string text to display against failed authentication.
	 *
	 * @param authenticationFailureText text string to display for authentication failure
	 */
	public void setFingerPrintAuthenticationFailureText(String authenticationFailureText) {
		fingerPrintAuthDialogFragment.setFingerPrintAuthenticationFailureText(authenticationFailureText);
	}

	/**
	 * API to set string text to display against successful authentication.
	 *
	 * @param authenticationSuccessText text string to display for authentication success
	 */
	public void setFingerPrintAuthenticationSuccessText(String authenticationSuccessText) {
		fingerPrintAuthDialogFragment.setFingerPrintAuthenticationSuccessText(authenticationSuccessText);
	}

	/**
	 * A string text to display for PIN authentication button
	 *
	 * @param pinAuthenticationString String text for PIN dialog button
	 */
	public void setPinAuthenticationText(String pinAuthenticationString) {
		fingerPrintAuthDialogFragment.setPinAuthenticationText(pinAuthenticationString);
	}

	/**
	 * Start the fingerprint authentication. If no fingerprint is enabled at device settings
	 * level, the failure callback is notified instead.
	 */
	public void authenticate() {
		// Device-level enrollment is checked on every call. This is separate from the stored
		// BIOMETRIC_AUTH status checked at construction.
		if (FingerPrintUtil.isDeviceFingerPrintEnabled(mActivityContext)) {
			fingerPrintAuthDialogFragment
					.show(((Activity) mActivityContext).getFragmentManager(), null
					);
		} else {
			// No dialog is shown in this case. The failure callback gets the fixed enrollment
			// message instead.
			fingerPrintAuthenticationCallback.onAuthenticationFailure(ERROR_NO_BIOMETRIC_MESSAGE);
		}
	}
}
