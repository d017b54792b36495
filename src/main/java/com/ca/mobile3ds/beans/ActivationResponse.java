/*
 * Holds one per-account activation result: status, display name, account id, error code and the
 * reference id of the request it answers. No field changes after construction.
 */
package com.ca.mobile3ds.beans;

public class ActivationResponse {
       private String status;
       private String displayName;
       private String accountId;
       private String errorCode;
       private String referenceId;

    public ActivationResponse(String status,String displayName, String accountId, String errorCode, String referenceId) {
        this.status = status;
        this.displayName = displayName;
        this.accountId = accountId;
        this.errorCode = errorCode;
        this.referenceId = referenceId;

    }

    /**
     * Short form for failures: the display name and account id stay null.
     */
    public ActivationResponse(String status, String errorCode, String referenceId){
        this.status = status;
        this.errorCode = errorCode;
        this.referenceId = referenceId;

    }

    public String getAccountId() {
        return accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStatus() {
        return status;
    }
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Null for results created from acknowledgements, which carry no request reference.
     */
    public String getReferenceId() {
        return referenceId;
    }
}
