/*
 * Turns the server's reply to a transaction authentication into an AuthenticationResponse,
 * translating two server error codes to SDK codes and clearing the stored auth method for the
 * transaction through TransAuthMethod once the outcome is final. popoulateAuthResponse parses raw
 * JSON and uses its Context only for that cleanup; populateAutheResponseFromVerifyPinResp copies
 * an already parsed VerifyPinResponse instead. Status and transaction id have private setters, so
 * only these factories and the failure constructor fill them.
 */
package com.ca.mobile3ds.beans;

import android.content.Context;
import android.util.Log;

import com.ca.mobile3ds.util.Logger;
import com.ca.mobile3ds.util.TransAuthMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationResponse {
    private String transactionId;

    private String status;
    private boolean attemptAgain;
    private String errorCode;

    /**
     * @return the transactionId
     */
    public String getTransactionId() {
        return transactionId;
    }


    /**
     * @param transactionId the transactionId to set
     */
    private void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }


    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }


    /**
     * @param status the status to set
     */
    private void setStatus(String status) {
        this.status = status;
    }


    public boolean getAttemptAgain() {
		return attemptAgain;
	}


	public void setAttemptAgain(boolean attemptAgain) {
		this.attemptAgain = attemptAgain;
	}


	public String getErrorCode() {
        return errorCode;
    }


    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }


    public AuthenticationResponse(){

    }

    /**
     * Local failure with the given code; the transaction id stays null.
     */
    public AuthenticationResponse(String errorCode){
        this.status = "FAILURE";
        this.errorCode = errorCode;
    }
    public static AuthenticationResponse popoulateAuthResponse(
            Context context,String jsonString) {
        AuthenticationResponse authResponse = new AuthenticationResponse();

        // Null input, or JSON that fails to parse, returns a response with every field null and
        // attemptAgain false.
        if (jsonString != null) {
            try {
                JSONObject responseJson = new JSONObject(jsonString);

                // Read first because both status branches pass it to
                // removeAuthMethodForTransaction; if the key is absent they pass null.
                if (responseJson.has("sa_transaction_id")) {
                    authResponse.setTransactionId(responseJson
                            .getString("sa_transaction_id"));
                }

                if (responseJson.has("status")) {
                	authResponse.setStatus(responseJson.getString("status"));
                	
                	// Only the exact strings FAILURE and SUCCESS lead to further work; any other
                	// status is kept as received, with no error code and no cleanup.
                	if (authResponse.getStatus().equals("FAILURE")) {
                		// Only an explicit attempt_again of false removes the stored auth method;
                		// if the key is missing, attemptAgain stays false and nothing is removed.
                		if (responseJson.has("attempt_again")) {
                			authResponse.setAttemptAgain(responseJson.getBoolean("attempt_again"));
                			
                			//Remove Transaction Details from Shared preferences if attempt again is false
                			if(!authResponse.getAttemptAgain())
                            {
                				TransAuthMethod.getInstance(context).removeAuthMethodForTransaction(authResponse.getTransactionId());
                            }
                			
                		}

                		// A FAILURE without error_code makes getString throw; the catch logs it
                		// and the response returns with status FAILURE and a null errorCode.
                		String error = responseJson.getString("error_code");

                		if ("invalid_credentials".equals(error)) {
                			authResponse.setErrorCode("ERROR_INVALID_PIN");

                		} else if ("no_pending_transactions".equals(error)) {
                			authResponse.setErrorCode("ERROR_NO_TRANSACTION_AVAILABLE");
                			//Remove Transaction Details from Shared preferences
                			TransAuthMethod.getInstance(context).removeAuthMethodForTransaction(authResponse.getTransactionId());
                			// The last argument is the source line number of this call, read from
                			// a new Throwable's top stack frame.
                			Logger.e("AuthenticationResponse popoulateAuthResponse",
                					"ERROR_NO_TRANSACTION_AVAILABLE :: No pending transactions are available.", new Throwable().getStackTrace()[0].getLineNumber());
                		} else {
                	    	authResponse.setErrorCode(responseJson.getString("error_code"));
                	    }
                	} else if (authResponse.getStatus().equals("SUCCESS")) {
	                	//Remove Transaction Details from Shared preferences
						TransAuthMethod.getInstance(context).removeAuthMethodForTransaction(authResponse.getTransactionId());
						authResponse.setStatus(responseJson.getString("status"));
	                }
				}

				} catch (JSONException e) {
					Log.d("Exception in parsing Authentication Response",
							String.valueOf(e.getMessage()), e);
				}
			}
		return authResponse;
    }

    /**
     * Defaults to FAILURE with ERROR_SDK_INTERNAL, kept only when response is null; otherwise
     * status, error code and transaction id are copied as given, nulls included.
     */
    public static AuthenticationResponse populateAutheResponseFromVerifyPinResp(VerifyPinResponse response)
    {

    	AuthenticationResponse authResponse = new AuthenticationResponse();
    	authResponse.status = "FAILURE";

    	//default failure error code unless the verify pin response provides one
    	authResponse.errorCode = "ERROR_SDK_INTERNAL";

    	if(response != null)
    	{
    		authResponse.setStatus(response.getStatus());
            authResponse.setErrorCode(response.getErrorCode());
            authResponse.setTransactionId(response.getTransactionId());
    	}
    	return authResponse;
    }


}
