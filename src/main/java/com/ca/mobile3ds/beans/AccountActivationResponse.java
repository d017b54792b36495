/*
 * Parses the JSON reply to a single account activation into a user account, an optional master
 * account and transaction data. populateAccountActivationResponse is the only way to fill the
 * account and id fields, because their setters are private; status and error code also have public
 * setters. An error_code in the reply stops parsing and yields a FAILURE result with no accounts.
 * Any exception during parsing is swallowed, so callers get whatever fields were set before it and
 * must check the status and the accounts for null.
 */
package com.ca.mobile3ds.beans;

import com.ca.mobile3ds.aotp.Mobile3DSAccount;

import org.json.JSONObject;

/**
 * Class to represent the response of a single account activation.
 */

public class AccountActivationResponse {

    /**
     * Built from the reply's nested master_account object; it stays null when the reply has none.
     */
    private Mobile3DSAccount masterAccount;
    private Mobile3DSAccount userAccount;
    private String saTransactionId;
    private String autoEnrollId;
    private String status;
    private String errorCode;
    public Mobile3DSAccount getMasterAccount() {
        return masterAccount;
    }

    private void setMasterAccount(Mobile3DSAccount masterAccount) {
        this.masterAccount = masterAccount;
    }

    public Mobile3DSAccount getUserAccount() {
        return userAccount;
    }

    private void setUserAccount(Mobile3DSAccount userAccount) {
        this.userAccount = userAccount;
    }

    public String getSaTransactionId() {
        return this.saTransactionId;
    }

    private void setSaTransactionId(String saTransactionId) {
        this.saTransactionId = saTransactionId;
    }

    public String getAutoEnrollId() {
        return autoEnrollId;
    }

    private void setAutoEnrollId(String autoEnrollId) {
        this.autoEnrollId = autoEnrollId;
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
     * Fills a fresh response from raw JSON text. serverUrl and displayName are not in the reply,
     * so they are copied onto the user account; autoEnrollId is stored as passed. Any exception
     * thrown while parsing is caught, and the method then returns the object as far as it got,
     * e.g. a malformed reply gives every field null.
     */
    public static AccountActivationResponse populateAccountActivationResponse(String response,
        String serverUrl, String displayName, String autoEnrollId){
        AccountActivationResponse acctActivationResponse = new AccountActivationResponse();
        try {
            JSONObject responseJson = new JSONObject(response);
            if (responseJson.has("status")){
                acctActivationResponse.setStatus(responseJson.getString("status"));
            }
            // An error code overrides the reply's status and skips the accounts:
            // {"status":"SUCCESS","error_code":"X"} gives status FAILURE, error code X and null
            // accounts.
            if (responseJson.has("error_code")){
                acctActivationResponse.setErrorCode(responseJson.getString("error_code"));
                acctActivationResponse.setStatus("FAILURE");
                return acctActivationResponse;
            }
            // Every key below is optional; an absent key leaves the matching account field unset.
            Mobile3DSAccount userAccount = new Mobile3DSAccount();
            userAccount.setServerURL(serverUrl);
            userAccount.setDisplayName(displayName);
            if (responseJson.has("account_id")) {
                userAccount.setAccountId(responseJson.getString("account_id"));
            }
            if (responseJson.has("account_type")) {
                userAccount.setAccountType(responseJson.getString("account_type"));
            }
            if (responseJson.has("device_profile_name")) {
                userAccount.setDevice_cred_profile(responseJson.getString("device_profile_name"));
            }
            if (responseJson.has("user_profile_name")) {
                userAccount.setUser_cred_profile(responseJson.getString("user_profile_name"));
            }
            if (responseJson.has("org_name")) {
                userAccount.setOrgName(responseJson.getString("org_name"));
            }
            if (responseJson.has("device_credential")) {
                userAccount.setDeviceCredential(responseJson.getString("device_credential"));
            }

            if (responseJson.has("user_credential")) {
                userAccount.setUserCredential(responseJson.getString("user_credential"));
            }
            if (responseJson.has("sa_transaction_id")) {
                acctActivationResponse.setSaTransactionId(responseJson.getString("sa_transaction_id"));
            }
            // Set on any reply that gets this far, whether or not an sa_transaction_id arrived.
            acctActivationResponse.setAutoEnrollId(autoEnrollId);
            // A master account is created only when the reply nests one; it shares the user
            // account's server URL and gets a fixed MASTER type.
            if (responseJson.has("master_account")){
                Mobile3DSAccount masterAccount = new Mobile3DSAccount();
                masterAccount.setServerURL(userAccount.getServerURL());

                JSONObject masterAccObj = responseJson.getJSONObject("master_account");

                if (masterAccObj.has("account_id")) {
                    String accountId = masterAccObj.getString("account_id");
                    masterAccount.setAccountId(accountId);
                    // The master account has no display name of its own, so its account id is used
                    // as one.
                    masterAccount.setDisplayName(masterAccount.getAccountId());
                }
                if (masterAccObj.has("user_profile_name")) {
                    masterAccount.setUser_cred_profile(masterAccObj.getString("user_profile_name"));
                }
                if (masterAccObj.has("user_credential")) {
                    masterAccount.setUserCredential(masterAccObj.getString("user_credential"));
                }
                if (masterAccObj.has("org_name")) {
                    masterAccount.setOrgName(masterAccObj.getString("org_name"));
                }

                masterAccount.setAccountType("MASTER");

                acctActivationResponse.setMasterAccount(masterAccount);
            }
            // The user account is attached last, so an exception in the master-account block
            // leaves it null even though it was fully parsed.
            acctActivationResponse.setUserAccount(userAccount);
        }catch(Exception ex){

        }

        return acctActivationResponse;
    }
}
