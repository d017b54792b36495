/*
 * Mutable holder that pairs a device-side and a user-side library Account with the identifiers and
 * display data of one account. It does no validation, so every field stays null until set.
 * AOTPHelper reads its device or user credential id to choose which credential produces an OTP.
 */
package com.ca.mobile3ds.aotp;

import com.quateren.aotp.lib.Account;

public class Mobile3DSAccount {

    private Account deviceAccount;
    private Account userAccount;
    private String accountId;
    private String accountType;
    private String displayName;
    private String serverURL;
    /**
     * Credential ids like these two are what AOTPHelper passes to the library's generateOTP and
     * resetPin; pinChangeForAllAccounts skips an account whose user credential is null or empty.
     */
    private String userCredential;
    private String deviceCredential;
	private String orgName;
	private String user_cred_profile;
	private String device_cred_profile;

	public String getDevice_cred_profile() {
		return device_cred_profile;
	}

	public void setDevice_cred_profile(String device_cred_profile) {
		this.device_cred_profile = device_cred_profile;
	}

	public String getUser_cred_profile() {
		return user_cred_profile;
	}

	public void setUser_cred_profile(String user_cred_profile) {
		this.user_cred_profile = user_cred_profile;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getUserCredential() {
		return userCredential;
	}

	public void setUserCredential(String userCredential) {
		this.userCredential = userCredential;
	}

	public String getDeviceCredential() {
		return deviceCredential;
	}

	public void setDeviceCredential(String deviceCredential) {
		this.deviceCredential = deviceCredential;
	}

	/**
	 * Sets only the two library accounts. The string fields, including both credential ids, must
	 * be filled through their setters.
	 */
	public Mobile3DSAccount(Account deviceAccount, Account userAccount) {
        this.deviceAccount = deviceAccount;
        this.userAccount = userAccount;
    }

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public Mobile3DSAccount() {
    }

    public Account getDeviceAccount() {
        return deviceAccount;
    }

    public void setDeviceAccount(Account deviceAccount) {
        this.deviceAccount = deviceAccount;
    }

    public Account getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(Account userAccount) {
        this.userAccount = userAccount;
    }

}
