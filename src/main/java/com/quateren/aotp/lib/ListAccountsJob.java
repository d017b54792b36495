package com.quateren.aotp.lib;

final class ListAccountsJob extends Job {

    private API api;

    /**
     * Creates a new job to list all accounts
     * 
     * @param call
     *        API context (ie. where the store is)
     */
    ListAccountsJob(final API call) {
        api = call;
    }

    public final Object run() throws Exception {
        // Returns every stored account with no host filtering.
        return api.storage.loadAll();
    }

}
