package com.ca.mobile3ds.beans;

/**
 * Result of auto-enrolling an account during a transaction, with the transaction it approved.
 */
public class AutoEnrollmentResponse {

	private String transactionId;
	private String status;
	private String errorCode;

	public AutoEnrollmentResponse(String transactionId, String status, String errorCode) {
		this.transactionId = transactionId;
		this.status = status;
		this.errorCode = errorCode;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
