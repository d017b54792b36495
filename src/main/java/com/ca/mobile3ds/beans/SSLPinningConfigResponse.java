package com.ca.mobile3ds.beans;

/**
 * This class is used for creating an response object appropriate to the response body received from server
 */
public class SSLPinningConfigResponse extends M3DSResponse {

	/**
	 * Holds no state of its own. Each constructor passes its arguments unchanged to the matching
	 * M3DSResponse constructor.
	 */
	public SSLPinningConfigResponse(String message, String accounts, String responseCode) {
		super(message, accounts, responseCode);
	}

	public SSLPinningConfigResponse(String responseCode) {
		super(responseCode);
	}

	public SSLPinningConfigResponse(String errorMessage, String errorCode) {
		super(errorMessage, errorCode);
	}
}
