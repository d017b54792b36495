/*
 * Static helpers that run account provisioning, saving, deletion, PIN reset, OTP generation and
 * resync through the OTP object and the store held by the OTPLib singleton, so OTPLib.init must
 * have run first. The generateAOTP overloads that take an account id load a Mobile3DSAccount from
 * the store. They then hand it to the overloads that take the account, which pick its device or
 * user credential id and ask the library for a code.
 */
package com.ca.mobile3ds.aotp;

import com.quateren.aotp.lib.Account;
import com.quateren.aotp.lib.OTP;
import com.quateren.aotp.lib.OTPException;
import com.ca.mobile3ds.util.Mobile3DSException;

import java.util.Hashtable;
import java.util.List;

/**
 * Description   : This class handles all the requested 
 * 				   AOTP SDK to the library.
 */

public class AOTPHelper {

    
	/**
	 * @param accountId : account id
	 * @param provisioningURL  : provisioning url to get the Account
	 * @param provURL   : Service url to get the Account
	 * @return
	 * @throws Mobile3DSException
	 */
	public static Account getAccount(String accountId, String provisioningURL , String provURL , byte[] provBytes) throws  Mobile3DSException{
		Account account =  null;
		try {
			OTP otp 	= OTPLib.getInstance().getOtp();
			// provBytes is turned into a String with the platform default charset. A null array,
			// an uninitialised OTPLib or any library failure is caught and rethrown as a
			// Mobile3DSException with code SAVE_ACCT_FAILURE and the cause's message.
			account = otp.provisionAccount(accountId, provisioningURL, provURL, new String(provBytes));
			account.provisioningURL  = provisioningURL;
		} catch (Exception e) {
			throw new Mobile3DSException("SAVE_ACCT_FAILURE", e.getMessage());
		}
		return account;
	}
	
	/**
	 * @param mBDSoftTokenAccount : provisioned mobile3DS softToken account
	 * @return
	 */
	public static boolean saveAccount(Mobile3DSAccount mBDSoftTokenAccount)  {
		// Starts true but is always overwritten: it takes the store's result, or false if the
		// lookup, the cast or the save throws.
		boolean isAccountSaved = true;
		try {
			Mobile3DSDBStore store = (Mobile3DSDBStore) OTPLib.getInstance().getStore();
			isAccountSaved = store.save(mBDSoftTokenAccount);
		} catch (Exception e) {
			isAccountSaved = false;
		}
		return isAccountSaved;
	}

	public static boolean deleteAccount(String accountId){
	    // This call sits outside the try, so a missing OTPLib instance surfaces as an exception;
	    // only an OTPException from the library becomes false.
	    OTP otp = OTPLib.getInstance().getOtp();
		try {
			otp.deleteAccount(accountId);
			return true;
		} catch (OTPException e) {
			return false;
		}

	}
	public static boolean resetPin(String credentialId, String oldPin , String newPin) throws Exception {
		OTP otp = OTPLib.getInstance().getOtp();
		try {
			otp.resetPin(credentialId, oldPin, newPin);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}
	public static String generateAOTP(String accountId , String transactionData , String userCredentialId , String pin) throws Exception {
		Mobile3DSDBStore store = (Mobile3DSDBStore) OTPLib.getInstance().getStore();
		Mobile3DSAccount account = store.loadMobile3DSAccount(accountId, transactionData);
		return generateAOTP(account, userCredentialId, pin);
	}
	public static String generateAOTP(String accountId , String transactionData , String userCredentialId , String pin , String challenge) throws Exception {
		Mobile3DSDBStore store = (Mobile3DSDBStore) OTPLib.getInstance().getStore();
		Mobile3DSAccount account = store.loadMobile3DSAccount(accountId, transactionData);
		return generateAOTP(account, userCredentialId, pin, challenge);
	}
	public static String generateAOTP(Mobile3DSAccount account , String userCredentialId , String pin) throws Exception {
		OTP otp = OTPLib.getInstance().getOtp();
		try {
			Hashtable otpType = new Hashtable();
			// Identify mode carries no challenge, unlike the sign mode built by the four-argument
			// overload.
			otpType.put("mode", "identify");
			if(account != null) {
				String credentialId = null;
				// The selector is matched ignoring case. Any value other than device_credential or
				// user_credential leaves credentialId null, and it is passed to generateOTP as is.
				if("device_credential".equalsIgnoreCase(userCredentialId)) {
					credentialId = account.getDeviceCredential();
				}else if("user_credential".equalsIgnoreCase(userCredentialId)) {
					credentialId = account.getUserCredential();
				}
				return otp.generateOTP(credentialId, pin, otpType);
			}else {
				throw new IllegalArgumentException("ERROR_ACCOUNT_NOT_FOUND");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	public static String generateAOTP(Mobile3DSAccount account , String userCredentialId , String pin , String challenge) throws Exception {
		OTP otp = OTPLib.getInstance().getOtp();
		try {
			Hashtable otpType = new Hashtable();
			otpType.put("mode", "sign");
			// The challenge is stored as given; Hashtable rejects a null value with a
			// NullPointerException, which is rethrown.
			otpType.put("challenge", challenge);
			if(account != null) {
				String credentialId = null;
				if("device_credential".equalsIgnoreCase(userCredentialId)) {
					credentialId = account.getDeviceCredential();
				}else if("user_credential".equalsIgnoreCase(userCredentialId)) {
					credentialId = account.getUserCredential();
				}
				return otp.generateOTP(credentialId, pin, otpType);
			}else {
				throw new IllegalArgumentException("ERROR_ACCOUNT_NOT_FOUND");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static boolean resyncAOTP(String text) throws Exception {
		OTP otp = OTPLib.getInstance().getOtp();
		try {
			com.quateren.aotp.lib.Account[] accounts = otp.getAllAccounts();
			// Resync uses only the first account the library returns. With no accounts the index
			// access throws, and that exception is printed and rethrown.
			otp.resync(accounts[0], text);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public static void pinChangeForAllAccounts(String oldPin, String newPin) throws Exception {
		Mobile3DSDBStore store   = OTPLib.getInstance().getMobile3DSDBStore();
		Mobile3DSAccount[] list = store.loadAllMobile3DSAccounts();
		for (Mobile3DSAccount mobile3DSAccount : list) {
			// Accounts with a null or empty user credential are skipped. resetPin runs in list
			// order and the first failure stops the loop, so accounts handled before it keep the
			// new PIN.
			if(mobile3DSAccount.getUserCredential() != null && !"".equals(mobile3DSAccount.getUserCredential())) {
				resetPin(mobile3DSAccount.getUserCredential(), oldPin, newPin);
			}
		}
	}
}
