/*
 * Parses the reply to a multi-account activation and keeps its results for later steps of the link
 * action. populateAccountActivationCache is the entry point: it reads the transaction id, then the
 * master account, then the successful user accounts, then the errors, and a dedicated method
 * parses each section. Results are kept in two maps: one keyed by the request's transaction
 * reference id, holding a success or failure record, and one keyed by account id, holding the
 * parsed account. The caller's requests are passed in so that activation codes and display names,
 * which the reply lacks, can be attached by matching reference ids.
 */
package com.ca.mobile3ds.beans;

import com.ca.mobile3ds.aotp.Mobile3DSAccount;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    /**
     * Cache to store the activation related information for a link action
     */

    public class ActivationResponseCache {

        private Mobile3DSAccount masterAccount;
        private String masterAcctActivationCode;
        private String saTransactionId;
        /**
         * Maps transaction_ref_id to the outcome for that request. A later put with the same id
         * replaces an earlier one, so an error listed under a reference id that also succeeded
         * overwrites the success.
         */
        private Map<String, AccountActivationResponseDetails> refIdToActDetailsMap = new HashMap<>();
        /**
         * Maps account id to the parsed user account. Only accounts from the success section go
         * here, and an account without account_id is stored under a null key.
         */
        private Map<String, Mobile3DSAccount> acctIdToM3DSAccountMap = new HashMap<>();
        private String serverUrl;

        public Map<String, Mobile3DSAccount> getAcctIdToM3DSAccountMap() {
            return acctIdToM3DSAccountMap;
        }

        public void setAcctIdToM3DSAccountMap(Map<String, Mobile3DSAccount> acctIdToM3DSAccountMap) {
            this.acctIdToM3DSAccountMap = acctIdToM3DSAccountMap;
        }

        public ActivationResponseCache() {

        }

        public String getServerUrl() {
            return serverUrl;
        }

        public void setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        public String getMasterAcctActivationCode() {
            return masterAcctActivationCode;
        }

        public void setMasterAcctActivationCode(String masterAcctActivationCode) {
            this.masterAcctActivationCode = masterAcctActivationCode;
        }

        public String getSaTransactionId() {
            return saTransactionId;
        }

        private void setSaTransactionId(String saTransactionId) {
            this.saTransactionId = saTransactionId;
        }

        public Mobile3DSAccount getMasterAccount() {
            return masterAccount;
        }

        private void setMasterAccount(Mobile3DSAccount masterAccount) {
            this.masterAccount = masterAccount;
        }


        public Map<String, AccountActivationResponseDetails> getRefIdToActDetailsMap() {
            return refIdToActDetailsMap;
        }

        public void setRefIdToActDetailsMap(Map<String, AccountActivationResponseDetails> refIdToActDetailsMap) {
            this.refIdToActDetailsMap = refIdToActDetailsMap;
        }

        /**
         * Parses a JSON array of activated user accounts. Each one becomes a Mobile3DSAccount on
         * the given server and is added to the account-id map, but it gets a SUCCESS record only
         * if it carries transaction_ref_id. Null or empty text does nothing.
         */
        public void populateUserAccounts(String responseObj,
                                         String mobileServerUrl,
                                         AccountActivationRequest[] activationRequests) throws JSONException {
            if (responseObj == null || responseObj.isEmpty())
                return;

            JSONArray userAccountsArray = new JSONArray(responseObj);
            int activatedAcctCount = userAccountsArray.length();
            for (int i = 0; i < activatedAcctCount; i++) {
                JSONObject userAccountObj = userAccountsArray.getJSONObject(i);
                Mobile3DSAccount mobile3DSAccount = new Mobile3DSAccount();
                mobile3DSAccount.setServerURL(mobileServerUrl);

                if (userAccountObj.has("account_id")) {
                    mobile3DSAccount.setAccountId(userAccountObj.getString("account_id"));
                }

                if (userAccountObj.has("account_type")) {
                    mobile3DSAccount.setAccountType(userAccountObj.getString("account_type"));
                }

                if (userAccountObj.has("device_profile_name")) {
                    mobile3DSAccount.setDevice_cred_profile(userAccountObj.getString("device_profile_name"));
                }

                if (userAccountObj.has("user_profile_name")) {
                    mobile3DSAccount.setUser_cred_profile(userAccountObj.getString("user_profile_name"));
                }

                if (userAccountObj.has("org_name")) {
                    mobile3DSAccount.setOrgName(userAccountObj.getString("org_name"));
                }

                if (userAccountObj.has("device_credential")) {
                    mobile3DSAccount.setDeviceCredential(userAccountObj.getString("device_credential"));
                }

                if (userAccountObj.has("user_credential")) {
                    mobile3DSAccount.setUserCredential(userAccountObj.getString("user_credential"));
                }

                // Without a reference id no request can be matched, so the account is cached by
                // account id alone.
                if (userAccountObj.has("transaction_ref_id")) {
                    String transactionRefId = userAccountObj.getString("transaction_ref_id");
                    AccountActivationResponseDetails acctActRespManager = new
                            AccountActivationResponseDetails(mobile3DSAccount, transactionRefId, null, "SUCCESS", null);

                    this.refIdToActDetailsMap.put(transactionRefId, acctActRespManager);
                }
                this.acctIdToM3DSAccountMap.put(mobile3DSAccount.getAccountId(), mobile3DSAccount);
            }

            // Requests that did not succeed have no entry yet
            for (AccountActivationRequest request : activationRequests){
                // Copies the activation code and display name from a request whose reference id
                // matches a SUCCESS record, since the parsed account has no display name. Example:
                // a request with ref R1 and name Card A, plus a success entry with
                // transaction_ref_id R1, gives that account the name Card A.
                if (this.refIdToActDetailsMap.get(request.getActivationRefId()) != null
                        && this.refIdToActDetailsMap.get(request.getActivationRefId()).getStatus().equals("SUCCESS")){
                    this.refIdToActDetailsMap.get(request.getActivationRefId()).setActivationCode(request.getActivationCode());
                    this.refIdToActDetailsMap.get(request.getActivationRefId()).getAccount().setDisplayName(request.getDisplayName());
                }
            }
        }

        /**
         * Parses the master account object and sets it on the cache. When the object has
         * transaction_ref_id, the activation code is taken from the first request with the same
         * reference id. Null or empty text leaves the master account null.
         */
        public void populateMasterAccount(String masterAcctResponseObj, String m3dsServerUrl, AccountActivationRequest[] activationRequests) throws JSONException {
            if (masterAcctResponseObj == null || masterAcctResponseObj.isEmpty())
                return;

            Mobile3DSAccount masterAccount = new Mobile3DSAccount();
            masterAccount.setServerURL(m3dsServerUrl);

            JSONObject masterAccObj = new JSONObject(masterAcctResponseObj);

            if (masterAccObj.has("account_id")) {
                masterAccount.setAccountId(masterAccObj.getString("account_id"));
                // The account id also serves as the display name, as in the single-activation
                // parser.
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
            // The type is fixed to MASTER rather than read from the reply;
            // AccountsActivationDetails sets its PIN flag from this account's presence.
            masterAccount.setAccountType("MASTER");

            this.setMasterAccount(masterAccount);

            if (masterAccObj.has("transaction_ref_id")) {
                String transactionRefId = masterAccObj.getString("transaction_ref_id");

                for (AccountActivationRequest request : activationRequests){
                    // Each request must have a non-null reference id, or this comparison throws
                    // NullPointerException.
                    if (request.getActivationRefId().equals(transactionRefId)){
                        setMasterAcctActivationCode(request.getActivationCode());
                        break;
                    }
                }
            }
        }

        /**
         * Parses a JSON array of failed activations into FAILURE records keyed by
         * transaction_ref_id, carrying error_code or null. Entries without a reference id are
         * dropped, since nothing could match them to a request.
         */
        public void populateActivationErrorAccounts(String errorResponseJsonObj) throws JSONException {
            if (errorResponseJsonObj == null || errorResponseJsonObj.isEmpty())
                return;

            JSONArray errorAccountsArray = new JSONArray(errorResponseJsonObj);
            for (int i = 0; i < errorAccountsArray.length(); i++) {
                JSONObject errorAccountObj = errorAccountsArray.getJSONObject(i);

                String errorCode = null;
                if (errorAccountObj.has("error_code")) {
                    errorCode = errorAccountObj.getString("error_code");
                }
                if (errorAccountObj.has("transaction_ref_id")) {
                    String transactionRefId = errorAccountObj.getString("transaction_ref_id");
                    AccountActivationResponseDetails acctActRespResolver =
                            new AccountActivationResponseDetails(transactionRefId, "FAILURE", errorCode);
                    this.refIdToActDetailsMap.put(transactionRefId, acctActRespResolver);
                }
            }
        }

        /**
         * Throws JSONException if the response is not a JSON object or a section is malformed.
         * Order matters: user accounts are parsed after the master account and errors last, so an
         * error entry replaces a success with the same reference id. The server URL is stored on
         * the cache only after every section parses, and it is also copied onto each parsed
         * account.
         */
        public static ActivationResponseCache populateAccountActivationCache(String response,
                                                                             String serverUrl, AccountActivationRequest[] requests) throws JSONException {

            ActivationResponseCache activationResponseCache = new ActivationResponseCache();

            JSONObject responseJson = new JSONObject(response);

            if (responseJson.has("sa_transaction_id")){
                activationResponseCache.setSaTransactionId(responseJson.getString("sa_transaction_id"));
            }

            if (responseJson.has("master_account")){
                // The section is fetched as text and parsed again by the helper.
                activationResponseCache.populateMasterAccount(responseJson.getString("master_account"), serverUrl, requests);
            }

            if (responseJson.has("success")){
                activationResponseCache.populateUserAccounts(responseJson.getString("success"), serverUrl, requests);
            }
            if (responseJson.has("error")){
                activationResponseCache.populateActivationErrorAccounts(responseJson.getString("error"));
            }

            activationResponseCache.setServerUrl(serverUrl);
            return activationResponseCache;
        }
    }
