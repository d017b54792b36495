package com.quateren.aotp.lib;

final class RemoveAccountJob extends Job {

    private API api;
    private String accountId;

    /**
     * Creates a new job to remove a given account
     * 
     * @param call
     *        API context
     * @param acctId
     *        the account to remove from storage
     */
    RemoveAccountJob(final API call, final String acctId) {
        api = call;
        accountId = acctId;
    }

    public final Object run() throws Exception {
        // A null id is rejected before storage is touched. Success returns null.
        if (accountId == null) {
            throw API.err(Err.E_WRONG_ACCOUNT);
        }
        api.storage.remove(accountId);
        return null;
    }

}
