/*
 * Parses the server's reply to a transaction cancellation into a CancelTransactionResponse,
 * translating one server error code and dropping the stored auth method for the transaction
 * through TransAuthMethod. populateCancelAuthenticationResponse does all the parsing; the failure
 * constructor covers errors raised before any reply exists. Status and transaction id can only be
 * set through these two paths because their setters are private.
 */
package com.ca.mobile3ds.beans;

import android.content.Context;
import android.util.Log;

import com.ca.mobile3ds.util.Logger;
import com.ca.mobile3ds.util.TransAuthMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelTransactionResponse {

    private String transactionId;
    private static String TAG = "CANCELTRANSACTIONRESPONSE";
    private String status;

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

	public String getTransactionId() {
        return transactionId;
    }

    private void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public CancelTransactionResponse(){

    }

    /**
     * Local failure with the given code; the transaction id stays null.
     */
    public CancelTransactionResponse(String errorCode){
        this.status = "FAILURE";
        this.errorCode = errorCode;
    }

    public static CancelTransactionResponse populateCancelAuthenticationResponse(
            Context context,String jsonString) {
        CancelTransactionResponse cancelresponse = new CancelTransactionResponse();

        // Null input or JSON that fails to parse returns a response with all fields null; the
        // JSONException is only logged.
        if (jsonString != null) {
            try {
                JSONObject responseJson = new JSONObject(jsonString);

                if (responseJson.has("sa_transaction_id")) {
                    cancelresponse.setTransactionId(responseJson
                            .getString("sa_transaction_id"));
                }

                if(responseJson.has("status"))
	        	{
                	cancelresponse.setStatus(responseJson.getString("status"));
                	
                	if(cancelresponse.getStatus().equals("SUCCESS")){
                		//Remove Transaction Details from Shared preferences
                        TransAuthMethod.getInstance(context).removeAuthMethodForTransaction(cancelresponse.getTransactionId());
                	}
                		
	        	}	

                // error_code is checked independently of status, so the removal runs for any reply
                // carrying an error code, and runs a second time if that reply also says SUCCESS.
                if (responseJson.has("error_code")) {
                //Remove Transaction Details from Shared preferences
                TransAuthMethod.getInstance(context).removeAuthMethodForTransaction(cancelresponse.getTransactionId());

                // Only no_pending_transactions is mapped, to ERROR_NO_TRANSACTION_AVAILABLE; every
                // other server code is stored as received.
                if(responseJson.getString("error_code").equals("no_pending_transactions"))
                {
                    Logger.e(TAG,
                            "ERROR_NO_TRANSACTION_AVAILABLE :: Invalid_credential response from server.", new Throwable().getStackTrace()[0].getLineNumber());
                    cancelresponse.setErrorCode("ERROR_NO_TRANSACTION_AVAILABLE");
                }
                else
                {
                    cancelresponse.setErrorCode(responseJson.getString("error_code"));
                }
                }

            } catch (JSONException e) {
                Log.d("Exception in parsing Cancel Auth Response",
                        String.valueOf(e.getMessage()), e);
            }
        }
        return cancelresponse;
    }



}
