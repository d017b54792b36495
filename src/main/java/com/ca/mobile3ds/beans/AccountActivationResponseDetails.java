package com.ca.mobile3ds.beans;

import com.ca.mobile3ds.aotp.Mobile3DSAccount;

/**
 * Server result for one request of a linked activation, keyed by its reference id. A success
 * carries the account and, once matched to its request, the activation code; a failure carries
 * the error code.
 */
public class AccountActivationResponseDetails {

	private Mobile3DSAccount account;
	private String referenceId;
	private String activationCode;
	private String status;
	private String errorCode;

	public AccountActivationResponseDetails(Mobile3DSAccount account, String referenceId, String activationCode, String status, String errorCode) {
		this.account = account;
		this.referenceId = referenceId;
		this.activationCode = activationCode;
		this.status = status;
		this.errorCode = errorCode;
	}

	/**
	 * Failure form: no account and no activation code.
	 */
	public AccountActivationResponseDetails(String referenceId, String status, String errorCode) {
		this.referenceId = referenceId;
		this.status = status;
		this.errorCode = errorCode;
	}

	public Mobile3DSAccount getAccount() {
		return account;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
