/*
 * Holds a status and error code and renders them in toString as text like {status='FAILURE',
 * error_code='X'}.
 */
package com.ca.mobile3ds.beans;

public class CustomError {
	
	private String status;
	private String error_code;
	
	public CustomError(String status, String error_code) {
		this.status = status;
		this.error_code = error_code;
	}
	
	@Override
	public String toString() {
		return "{status='" + status + '\'' +
			   ", error_code='" + error_code + '\'' +
			   '}';
	}
}
