package com.ca.mobile3ds.beans;

/**
 * Result of an offline OTP generation: the OTP with status SUCCESS, or FAILURE with an error code.
 */
public class OTPResponse {

	private String otp;
	private String status;
	private String errorCode;

	/**
	 * Failure form: status is always "FAILURE".
	 */
	public OTPResponse(String errorCode) {
		this.status = "FAILURE";
		this.errorCode = errorCode;
	}

	public OTPResponse(String otp, String status) {
		this.otp = otp;
		this.status = status;
	}

	public String getOtp() {
		return otp;
	}

	public String getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
