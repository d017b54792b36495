package com.quateren.aotp.lib;

final class AddAccountJob extends Job {

    private API api;
    private Account acct;

    /**
     * Creates a new job to add a given account
     * 
     * @param call
     *        API context (ie. where the store is)
     * @param account
     *        the account to add to storage
     */
    AddAccountJob(final API call, final Account account) {
        api = call;
        acct = account;
    }

    public final Object run() throws Exception {
        // A null account is rejected before storage is touched.
        if (acct == null) {
            throw API.err(Err.E_WRONG_ACCOUNT);
        }
        api.storage.save(acct);
        // There is no result, so callers get null on success.
        return null;
    }

}
