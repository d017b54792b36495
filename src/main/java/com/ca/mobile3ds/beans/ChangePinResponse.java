/*
 * Holds a PIN change result: a status, plus an error code only when the two-argument constructor
 * is used.
 */
package com.ca.mobile3ds.beans;

public class ChangePinResponse {

	private String status;
	private String errorCode;

	public ChangePinResponse(String status) {
		this.status = status;
	}

	public ChangePinResponse(String status, String errorCode) {
		this.status = status;
		this.errorCode = errorCode;
	}

	public String getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
