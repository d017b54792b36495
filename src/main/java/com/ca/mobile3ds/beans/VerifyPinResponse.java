/*
 * Holds the result of a PIN check, built by parseVerificationResponse from a server JSON string.
 * The parser starts at "FAILURE" and switches to "SUCCESS" only on a success status. It maps
 * server failure codes onto the app's error codes and records whether another attempt is allowed.
 * For a transaction whose stored flow is "flow_autoenroll", a failure also clears that flow from
 * TransAuthMethod unless the server allows a retry, so the parser changes state shared per
 * transaction id.
 */
package com.ca.mobile3ds.beans;

import android.content.Context;

import com.ca.mobile3ds.util.TransAuthMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPinResponse {
	
	private String status;
	private String errorCode;
	private String transactionId;
        /**
         * Defaults to false; it becomes true only when attempt_again is exactly the string "true".
         */
        private boolean attemptsAgain;

    public boolean getAttemptsAgain() {
        return attemptsAgain;
    }

    public void setAttemptsAgain(boolean attemptsAgain) {
        this.attemptsAgain = attemptsAgain;
    }

    public VerifyPinResponse() {}
	
	public VerifyPinResponse(String status, String errorCode){
		this.status = status;
		this.errorCode = errorCode;
	}

        public VerifyPinResponse(String status, String errorCode, String transactionId){
		this.status = status;
		this.errorCode = errorCode;
                this.transactionId=transactionId;
	}

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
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

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
          
        
	 /**
	  * A JSONException is swallowed, and the object is returned as far as it was filled, with
	  * status still "FAILURE" unless success had already been recorded.
	  */
	 public static VerifyPinResponse parseVerificationResponse(String strVerifyResponse,Context context,String transactionid){
             
		 VerifyPinResponse verifyPinResponse = new VerifyPinResponse();
		 verifyPinResponse.setStatus("FAILURE");
		 
		try{ 
		JSONObject jsonObject = new JSONObject(strVerifyResponse);
		
		
		
		 // With no status key, the result stays "FAILURE" with a null error code, but
		 // attempt_again is still read below.
		 if(jsonObject.has("status")){
			 if(jsonObject.has("sa_transaction_id")){
			 verifyPinResponse.setTransactionId(jsonObject.getString("sa_transaction_id"));
			 }
			 
			 String status = jsonObject.getString("status");
			 // Status matching ignores case, so "failure" and "Success" count as well.
			 if("FAILURE".equalsIgnoreCase(status)){
				 
				 if(jsonObject.has("error_code")){
					 String failureCode = jsonObject.getString("error_code");
					 // For example, "invalid_credentials" becomes "ERROR_INVALID_PIN", while
					 // "attempts_exhausted" and "inactive_account" pass through unchanged. Any
					 // other code becomes "ERROR_SERVER_INTERNAL", and a failure with no
					 // error_code leaves errorCode null.
					 if("invalid_credentials".equals(failureCode)){
						 verifyPinResponse.setErrorCode("ERROR_INVALID_PIN") ;
					 }
					 else if("attempts_exhausted".equals(failureCode)){
						    verifyPinResponse.setErrorCode("attempts_exhausted");
					 }
					 else if("inactive_account".equals(failureCode)){
                                            verifyPinResponse.setErrorCode("inactive_account");
                                         }
					 else{
						 verifyPinResponse.setErrorCode("ERROR_SERVER_INTERNAL") ;
					 }
					 
				 }
				
                                 // The lookup runs before transactionid is checked for null; only
                                 // a non-null id and a stored flow go on to the auto-enrol
                                 // handling.
                                 String authMethod=TransAuthMethod.getInstance(context).getFlowForTransaction(transactionid);
                              
                                 if(transactionid!=null && authMethod!=null ){    
                                 // The stored flow is removed when attempt_again is missing or
                                 // holds anything other than "true". It is kept only when a retry
                                 // is allowed, so the next attempt can still find it.
                                 if("flow_autoenroll".equals(authMethod)){
                                 
                                         if(jsonObject.has("attempt_again")){
                                         if(!jsonObject.getString("attempt_again").equals("true")){
                                         TransAuthMethod.getInstance(context).removeAuthMethodForTransaction(transactionid);

                                     }
                                         }else{
                                         TransAuthMethod.getInstance(context).removeAuthMethodForTransaction(transactionid);
                                         }


                                 }}
			 }
			 else if("SUCCESS".equalsIgnoreCase(status)){
				 // A status other than FAILURE or SUCCESS keeps "FAILURE" with a null error code.
				 verifyPinResponse.setStatus("SUCCESS");
				 
			 }
			 
		 }
                  // Read after the status branch and whatever the status, so even a SUCCESS
                  // response carries the retry flag.
                  if(jsonObject.has("attempt_again")){
                  if(jsonObject.getString("attempt_again").equals("true")){
                                         verifyPinResponse.setAttemptsAgain(true);
                                     }else{
                                 verifyPinResponse.setAttemptsAgain(false);

                                     }   
                  }
        }
			catch(JSONException ex){
		}
		
		return verifyPinResponse;
	 }
	
	
}
