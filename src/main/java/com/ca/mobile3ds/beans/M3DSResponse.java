package com.ca.mobile3ds.beans;

/**
 * Base of the simple SDK responses: a status, and on failure an error code and message.
 */
public class M3DSResponse {

	private String status;
	private String errorCode;
	private String errorMessage;

	public M3DSResponse(String status) {
		this.status = status;
	}

	public M3DSResponse(String status, String errorCode) {
		this.status = status;
		this.errorCode = errorCode;
	}

	public M3DSResponse(String status, String errorCode, String errorMessage) {
		this.status = status;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
