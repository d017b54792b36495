/*
 * Holds one transaction's details, parsed from a JSON string, together with the authentication
 * types and display name that the caller supplies. Results come from the static factory
 * populateTransactionDetailsResponse. The factory copies only the JSON keys that are present, so
 * any missing key leaves its field null. The one-argument constructor instead builds a failure
 * result that carries only an error code. The transaction id has a private setter, so outside code
 * can read it but only this class can write it.
 */
package com.ca.mobile3ds.beans;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetailsResponse {

	private String status;
	private String transactionId;	
        private String transactionMessage;	
	private String requestorAppURL;
	private String displayName;
	/**
	 * The factory stores the caller's list reference here as given, so later changes to that list
	 * show through getAuthenticationTypes.
	 */
	private ArrayList<AuthenticationType> authenticationTypes;
	private String errorCode;
	private String autoEnrollId;

	public TransactionDetailsResponse(){}
	
	/**
	 * Builds a failure result: status is fixed to "FAILURE" and every field except errorCode stays
	 * null.
	 */
	public TransactionDetailsResponse(String errorCode){
		this.status = "FAILURE";
		this.errorCode = errorCode;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getTransactionId() {
		return transactionId;
	}
	/**
	 * Private, so within the shown code only populateTransactionDetailsResponse sets the
	 * transaction id.
	 */
	private void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * @return the transactionMessage
	 */
	public String getTransactionMessage() {
		return transactionMessage;
	}
	/**
	 * @param transactionMessage the transactionMessage to set
	 */
	public void setTransactionMessage(String transactionMessage) {
		this.transactionMessage = transactionMessage;
	}
	/**
	 * @return the requestorAppURL
	 */
	public String getRequestorAppURL() {
		return requestorAppURL;
	}
	/**
	 * @param requestorAppURL the requestorAppURL to set
	 */
	public void setRequestorAppURL(String requestorAppURL) {
		this.requestorAppURL = requestorAppURL;
	}
	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	/**
	 * @return the authenticationTypes
	 */
	public ArrayList<AuthenticationType> getAuthenticationTypes() {
		return authenticationTypes;
	}
	/**
	 * @param authenticationTypes the authenticationTypes to set
	 */
	public void setAuthenticationTypes(
			ArrayList<AuthenticationType> authenticationTypes) {
		this.authenticationTypes = authenticationTypes;
	}

	/**
	 * @return the errorCode
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @return the autoEnrollId
	 */
	public String getAutoEnrollId() {
		return autoEnrollId;
	}

	/**
	 * @param autoEnrollId the autoEnrollId to set
	 */
	public void setAutoEnrollId(String autoEnrollId) {
		this.autoEnrollId = autoEnrollId;
	} 
	
	/**
	 * Always returns a non-null instance. For null or empty input, every field is null, including
	 * the authentication types and display name. A JSONException is printed and swallowed, so the
	 * caller gets whatever fields were set before the failure, and status stays null unless the
	 * JSON supplied it.
	 */
	public static TransactionDetailsResponse populateTransactionDetailsResponse(
                                        String strTransactionDetails,
                                        ArrayList<AuthenticationType> listAuthenticationType,
                                        String displayName) {

                TransactionDetailsResponse transactionDetailsResult = new TransactionDetailsResponse();
                try {
                    if (strTransactionDetails != null) {
                        if (!strTransactionDetails.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(strTransactionDetails);
                            // Set before any key lookup, so these two values are present even when
                            // the JSON has none of the expected keys. They are not set if the
                            // string cannot be parsed at all.
                            transactionDetailsResult.setAuthenticationTypes(listAuthenticationType);
                            transactionDetailsResult.setDisplayName(displayName);
                            // Each key is optional; checking has() first keeps a missing key from
                            // throwing out of getString and losing the fields that follow.
                            if(jsonObject.has("status")){
                            transactionDetailsResult.setStatus(jsonObject.getString("status"));
                            }
                            if(jsonObject.has("sa_transaction_id")){
                            transactionDetailsResult.setTransactionId(jsonObject.getString("sa_transaction_id"));
                            }

                            if(jsonObject.has("auto_enroll_id")){
                            transactionDetailsResult.setAutoEnrollId(jsonObject.getString("auto_enroll_id"));
                            }
                            if(jsonObject.has("transaction_message")){
                            	transactionDetailsResult.setTransactionMessage(jsonObject.getString("transaction_message"));
                            }
                            if(jsonObject.has("requestor_app_url")){
                            transactionDetailsResult.setRequestorAppURL(jsonObject.getString("requestor_app_url"));
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return transactionDetailsResult;
            }
	
	
	

}
