/*
 * Represents the server's reply to deleting an account as a status, an error code and the display
 * name of the account involved. populateResponse builds it from JSON text, while the one-argument
 * constructor gives a ready FAILURE result with an error code. Parse errors are logged at debug
 * level and leave the fields unset.
 */
package com.ca.mobile3ds.beans;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to represent the response of cancelation.
 */
public class AccountDeletionResponse {
    private String status;
    private String displayName;
    private String errorCode;
    public AccountDeletionResponse() {
    }

    public AccountDeletionResponse(String errorCode) {
        this.status = "FAILURE";
        this.errorCode = errorCode;
    }

    /**
     * A null response skips parsing and returns an object whose fields are all null. The display
     * name is set only once the text parses, so a malformed reply leaves it null too.
     */
    public static AccountDeletionResponse populateResponse(String response, String displayName){
        AccountDeletionResponse accountDeletionResponse = new AccountDeletionResponse();
        try {
            if (response != null) {
                JSONObject responseJson = new JSONObject(response);

                accountDeletionResponse.setDisplayName(displayName);

                if (responseJson.has("status")) {
                    accountDeletionResponse.setStatus(responseJson.getString("status"));
                }
                // Unlike the activation parser, an error_code here does not force the status to
                // FAILURE; both are copied as sent.
                if (responseJson.has("error_code")) {
                    accountDeletionResponse.setErrorCode(responseJson.getString("error_code"));
                }
            }

        }
        catch (JSONException e) {
            Log.d("Exception in parsing Cancel Auth Response", String.valueOf(e.getCause()), e);
        }
        return accountDeletionResponse;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDisplayName() {
        return displayName;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
