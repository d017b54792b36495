/*
 * Holds the outcome of one account activation: a status, an optional error code, a display name,
 * an account id and a PIN flag. The two-argument constructor always marks the result FAILURE,
 * while the three-argument one takes the status as given. The PIN flag is the only field with a
 * setter.
 */
package com.ca.mobile3ds.beans;

public class AccountActivationDetails {
    private String displayName;
    private String status;
    private String errorCode;
    private boolean isPinRequired;
    private String accountId;

    public String getAccountId() {
        return accountId;
    }

    public AccountActivationDetails(){

    }
    /**
     * Failure form: the account id stays null and the PIN flag false.
     */
    public AccountActivationDetails(String errorCode, String displayName){
        this.status = "FAILURE";
        this.errorCode = errorCode;
        this.displayName = displayName;
    }

    public AccountActivationDetails(String status, String displayName, String acccountId){
        this.status = status;
        this.displayName = displayName;
        this.accountId =acccountId;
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

    public boolean isPinRequired() {
        return isPinRequired;
    }

    public void setPinRequired(boolean pinRequired) {
        isPinRequired = pinRequired;
    }
}
