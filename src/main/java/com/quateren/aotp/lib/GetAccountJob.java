package com.quateren.aotp.lib;

final class GetAccountJob extends Job {

    private API api;
    private String accountId;

    /**
     * Creates a new job to fetch a given account
     * 
     * @param call
     *        API context (ie. where the store is)
     * @param acctId
     *        the identifier of the account to fetch
     */
    GetAccountJob(final API call, final String acctId) {
        api = call;
        accountId = acctId;
    }

    public final Object run() throws Exception {
        // A null id is rejected up front. Otherwise the result is whatever storage returns for
        // that id.
        if (accountId == null) {
            throw API.err(Err.E_WRONG_ACCOUNT);
        }
        return api.storage.load(accountId);
    }

}
