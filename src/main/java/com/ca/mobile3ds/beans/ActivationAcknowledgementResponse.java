/*
 * Models the server's acknowledgement of an activated account: account id, display name, status
 * and error code. Its static builders turn acknowledgement JSON into these objects, looking up
 * accounts by id in a caller-supplied map so that results carry locally known display names.
 * populateLinkedActivationAckResponse handles a batch of linked accounts, and
 * populateCardActivationAcknowledgementResponse handles a single card account.
 * populateFailureAckResponse marks every mapped account FAILURE with ERROR_SERVER_UNREACHABLE.
 */
package com.ca.mobile3ds.beans;

import com.ca.mobile3ds.aotp.Mobile3DSAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationAcknowledgementResponse {
    private String accountId;
    private String displayName;
    private String status;
    private String errorCode;

    public ActivationAcknowledgementResponse(){

    }

    public ActivationAcknowledgementResponse(String errorCode){
        this.errorCode = errorCode;
        this.status = "FAILURE";
    }

    public ActivationAcknowledgementResponse(String errorCode, String displayName){
        this.status = "FAILURE";
        this.displayName = displayName;
        this.errorCode = errorCode;
    }

    public ActivationAcknowledgementResponse(String accountId, String displayName, String status){
        this.accountId = accountId;
        this.displayName = displayName;
        this.status = status;
    }

    public ActivationAcknowledgementResponse(String accountId, String displayName, String status, String errorCode){
        this.accountId = accountId;
        this.status = status;
        this.displayName = displayName;
        this.errorCode = errorCode;
    }

    public String getAccountId() {
        return accountId;
    }

    private void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getStatus() {
        return status;
    }

    private void setStatus(String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Produces one FAILURE entry per map value, in the map's iteration order, each with
     * ERROR_SERVER_UNREACHABLE; an empty map gives an empty list.
     */
    public static List<ActivationAcknowledgementResponse> populateFailureAckResponse(Map<String, Mobile3DSAccount> acctIdToAccountMap){
        List<ActivationAcknowledgementResponse> responses = new ArrayList<>();
        for(Map.Entry<String,Mobile3DSAccount> entry : acctIdToAccountMap.entrySet()){
            responses.add(new ActivationAcknowledgementResponse(entry.getValue().getAccountId(), entry.getValue().getDisplayName(),
                    "FAILURE", "ERROR_SERVER_UNREACHABLE"));
        }
        return responses;
    }

    /**
     * Reads the success and failure arrays of the reply and emits one entry per listed account id
     * found in the map. Ids missing from the map and entries without an account_id are skipped.
     * Unlike the card variant, parse errors propagate as JSONException.
     */
    public static List<ActivationAcknowledgementResponse> populateLinkedActivationAckResponse(String resultJson, Map<String, Mobile3DSAccount> acctIdToAccountMap) throws JSONException{
        List<ActivationAcknowledgementResponse> responses = new ArrayList<>();
        ActivationAcknowledgementResponse acknowledgementResponse;
        JSONObject response = new JSONObject(resultJson);

        if (response.has("success")){

            JSONArray successArray = response.getJSONArray("success");
            for (int i = 0 ; i < successArray.length(); i++){
                JSONObject entry = successArray.getJSONObject(i);
                if (entry.has("account_id")){
                    Mobile3DSAccount account = acctIdToAccountMap.get(entry.getString("account_id"));
                    if (account != null){
                        acknowledgementResponse = new ActivationAcknowledgementResponse(account.getAccountId(),
                                account.getDisplayName(), "SUCCESS");
                        responses.add(acknowledgementResponse);
                    }
                }
            }
        }

        if (response.has("failure")){
            JSONArray failureArray = response.getJSONArray("failure");
            for (int i = 0 ; i < failureArray.length(); i++){
                JSONObject entry = failureArray.getJSONObject(i);
                if (entry.has("account_id")){
                    Mobile3DSAccount account = acctIdToAccountMap.get(entry.getString("account_id"));
                    if (account != null){
                        acknowledgementResponse = new ActivationAcknowledgementResponse(account.getAccountId(),
                                account.getDisplayName(), "FAILURE", entry.getString("error_code"));
                        responses.add(acknowledgementResponse);
                    }
                }
            }
        }

        // Fallback for a reply with no usable entries but a top-level FAILURE status: every mapped
        // account fails with the top-level error code, or null if there is none. Example:
        // {"status":"FAILURE","error_code":"E"} with two mapped accounts yields two FAILURE
        // entries with code E.
        if (responses.isEmpty() && response.has("status") && response.getString("status").equals("FAILURE")){
            for (Map.Entry<String,Mobile3DSAccount> entry : acctIdToAccountMap.entrySet()){
                responses.add(new ActivationAcknowledgementResponse(entry.getValue().getAccountId(),
                        entry.getValue().getDisplayName(), "FAILURE", response.has("error_code") ? response.getString("error_code") : null));
            }

        }
        return responses;
    }

    /**
     * Builds a single acknowledgement that keeps the caller's display name and account id. A reply
     * naming a different account_id is FAILURE whatever its status; otherwise the reply's status
     * is copied, and it stays null if absent. JSON errors are swallowed, so a malformed reply
     * returns an object with every field null.
     */
    public static ActivationAcknowledgementResponse populateCardActivationAcknowledgementResponse(String response , String displayName, String accountId){
        ActivationAcknowledgementResponse acknowledgementResponse = new ActivationAcknowledgementResponse();
        try {
            JSONObject activationResponse = new JSONObject(response);
            acknowledgementResponse.setDisplayName(displayName);
            acknowledgementResponse.setAccountId(accountId);
            if (activationResponse.has("account_id") && !activationResponse.getString("account_id").equals(accountId)) {
                acknowledgementResponse.setStatus("FAILURE");
            }else {
                if (activationResponse.has("status")) {
                    acknowledgementResponse.setStatus(activationResponse.getString("status"));
                }
            }
            // A nested error code, if present, is kept as the error code.
            if (activationResponse.has("error")) {
                // getJSONObject throws if error is not an object; the catch then returns the
                // fields set so far, including the status.
                JSONObject errorObject = activationResponse.getJSONObject("error");
                if (errorObject.has("error_code")) {
                    acknowledgementResponse.setErrorCode(errorObject.getString("error_code"));
                }
            }
        }catch (JSONException ex){

        }
    return acknowledgementResponse;
    }
}
