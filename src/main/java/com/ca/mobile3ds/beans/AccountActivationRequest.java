/*
 * Carries the inputs for activating one account: a reference id, the activation code and the
 * display name to give the resulting account.
 */
package com.ca.mobile3ds.beans;

public class AccountActivationRequest {

    private String activationRefId;
    private String activationCode;
    private String displayName;

    public AccountActivationRequest() {}
    
    public AccountActivationRequest(String activationRefId, String activationCode, String displayName) {
        this.activationRefId = activationRefId;
        this.activationCode = activationCode;
        this.displayName = displayName;
    }
    
    /**
     * ActivationResponseCache matches this value against each server entry's transaction_ref_id,
     * which is how the code and display name reach the parsed account.
     */
    public String getActivationRefId() {
        return activationRefId;
    }

    public void setActivationRefId(String activationRefId) {
        this.activationRefId = activationRefId;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivatinCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

}
