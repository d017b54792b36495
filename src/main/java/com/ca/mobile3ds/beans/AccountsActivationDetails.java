/*
 * Collects per-account activation results for a link action into one list, with an overall status,
 * error code and PIN flag. It is built from an ActivationResponseCache, from a plain error code,
 * or from the cache's failures alone, and acknowledgement results can be appended afterward
 * through mergeActivationAckResponse. The overall status reports whether the call itself worked;
 * each ActivationResponse in the list carries its own SUCCESS or FAILURE.
 */
package com.ca.mobile3ds.beans;

import java.util.ArrayList;
import java.util.List;

public class AccountsActivationDetails {
    private List<ActivationResponse> acctActivationResponses;
    private String status;
    private String errorCode;
    private boolean isPinRequired;

    public AccountsActivationDetails() {
        acctActivationResponses = new ArrayList<>();
    }

    public AccountsActivationDetails(List<ActivationResponse> acctActivationResponses){
        this.acctActivationResponses = acctActivationResponses;
    }

    /**
     * With this constructor the result list stays null.
     */
    public AccountsActivationDetails(String errorCode){
        this.status = "FAILURE";
        this.errorCode = errorCode;
    }

    /**
     * A null cache yields FAILURE with ERROR_SERVER_INTERNAL and a null list. Otherwise the
     * overall status is SUCCESS, and each cached entry becomes one result: a SUCCESS entry with an
     * account keeps its display name and account id, and any other entry becomes a FAILURE
     * carrying its error code and reference id.
     */
    public AccountsActivationDetails(ActivationResponseCache activationResponseCache){
        if (activationResponseCache == null) {

            this.status = "FAILURE";
            this.errorCode = "ERROR_SERVER_INTERNAL";
            return;

        }
        this.status = "SUCCESS";
        this.acctActivationResponses = new ArrayList<>();

       List<AccountActivationResponseDetails> responseDetails = new ArrayList<>(activationResponseCache.getRefIdToActDetailsMap().values());
        for (AccountActivationResponseDetails actDetails: responseDetails){
            if (actDetails.getStatus().equals("SUCCESS") && actDetails.getAccount() != null) {
                this.acctActivationResponses.add(new ActivationResponse("SUCCESS",
                        actDetails.getAccount().getDisplayName(),
                        actDetails.getAccount().getAccountId(), null, actDetails.getReferenceId()));
            }
            else{
                this.acctActivationResponses.add(new ActivationResponse("FAILURE",
                        actDetails.getErrorCode(), actDetails.getReferenceId()));
            }
        }

        // The PIN flag is set only when the cache holds a master account.
        if (activationResponseCache.getMasterAccount() != null){
            this.isPinRequired = true;
        }
    }

    /**
     * Keeps only cached entries whose status is exactly FAILURE and drops the rest, while the
     * overall status is still SUCCESS.
     */
    public static AccountsActivationDetails populateFailedActivationDetails(ActivationResponseCache activationResponseCache){
        AccountsActivationDetails accountsActDetails = new AccountsActivationDetails();
        accountsActDetails.status = "SUCCESS";
        List<AccountActivationResponseDetails> responseDetails = new ArrayList<>(activationResponseCache.getRefIdToActDetailsMap().values());
        for (AccountActivationResponseDetails actDetails: responseDetails){
            if (actDetails.getStatus().equals("FAILURE")){
                accountsActDetails.acctActivationResponses.add(new ActivationResponse("FAILURE", actDetails.getErrorCode(), actDetails.getReferenceId()));
            }
        }
        return accountsActDetails;
    }

    /**
     * Appends one result per acknowledgement, with no reference id, and returns this same object
     * so that calls can chain.
     */
    public AccountsActivationDetails mergeActivationAckResponse(List<ActivationAcknowledgementResponse> acknowledgementResponses){
        for (ActivationAcknowledgementResponse acknowledgementResponse:acknowledgementResponses){
            this.acctActivationResponses.add(new ActivationResponse(acknowledgementResponse.getStatus(),
                    acknowledgementResponse.getDisplayName(), acknowledgementResponse.getAccountId(),
                    acknowledgementResponse.getErrorCode(), null));
        }
        return this;
    }

    public List<ActivationResponse> getAcctActivationResponses() {
        return acctActivationResponses;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean isPinRequired() {
        return isPinRequired;
    }

    public void setPinRequired(boolean pinRequired) {
        isPinRequired = pinRequired;
    }
}
