/*
 * Gives a read-only summary of an account (its id, type and display name), taken either from
 * explicit values or from a Mobile3DSAccount. getAllAccountDetails turns an array of accounts into
 * a list of these summaries in array order.
 */
package com.ca.mobile3ds.beans;

import com.ca.mobile3ds.aotp.Mobile3DSAccount;

import java.util.ArrayList;

public class AccountDetails {
    private String accountId;
    private String accountType;
    private String displayName;

    public AccountDetails(){
    }

    public AccountDetails(String accountId, String accountType, String displayName){
        this.accountId = accountId;
        this.accountType = accountType;
        this.displayName = displayName;
    }

    public AccountDetails(Mobile3DSAccount account){
        this.setAccountId(account.getAccountId());
        this.setAccountType(account.getAccountType());
        this.setDisplayName(account.getDisplayName());
    }

    /**
     * Returns null, not an empty list, for an empty array, so callers must check for null; a null
     * array throws NullPointerException on the length check. Example: an array of two accounts
     * gives a list of two summaries in the same order.
     */
    public static ArrayList<AccountDetails> getAllAccountDetails(Mobile3DSAccount[] accounts){
        if (accounts.length == 0)
            return null;
        ArrayList<AccountDetails> acctDetails = new ArrayList<>();
        for (Mobile3DSAccount account: accounts){
            acctDetails.add(new AccountDetails(account));
        }
        return acctDetails;
    }

    public String getAccountType() {
        return accountType;
    }

    private void setAccountType(String accountType) {
        this.accountType = accountType;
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
}
