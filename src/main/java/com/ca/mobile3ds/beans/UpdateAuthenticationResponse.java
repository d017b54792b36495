/*
 * Records the status of an authentication update and an optional error code. Values are set only
 * through the constructors because both setters are private; the one-argument constructor leaves
 * error_code null.
 */
package com.ca.mobile3ds.beans;

public class UpdateAuthenticationResponse {
	public UpdateAuthenticationResponse(String status, String error_code) {
		super();
		this.status = status;
		this.error_code = error_code;
	}
	public UpdateAuthenticationResponse(String status) {
		super();
		this.status = status;
	}
	private String status;
	private String error_code;
	public String getStatus() {
		return status;
	}
	private void setStatus(String status) {
		this.status = status;
	}
	public String getError_code() {
		return error_code;
	}
	private void setError_code(String error_code) {
		this.error_code = error_code;
	}
	
	

}
