package com.quateren.aotp.lib;

import java.util.Vector;

final class FilterAccountsJob extends Job {

    private API api;
    private String host;

    /**
     * Creates a new job to list the accounts allowed for a host
     * 
     * @param call
     *        API context (ie. where the store is)
     * @param h
     *        the host value to filter on
     */
    FilterAccountsJob(final API call, final String h) {
        api = call;
        host = h;
    }

    public final Object run() throws Exception {
        // The host is validated before any storage access. An invalid host reports the URL error
        // code.
        final boolean isvalid = API.validStr(host);
        if (!isvalid) {
            throw Err.fromCode(Err.E_WRONG_URL);
        }

        // Fetch all accounts on disk
        final Account[] src = api.storage.loadAll();
        boolean include;
        Vector dst = new Vector();

        // Check if each one is OK per the filtering parameters
        for (int i = 0; i < src.length; i++) {
            // An account is kept when it allows this host. Accounts keep the order in which
            // storage returned them.
            include = (host == null || src[i].allowHost(host));
            if (include) {
                dst.addElement(src[i]);
            }
        }

        // Finally, return the list of filtered accounts
        final int len = dst.size();
        // Copies into a typed array. If nothing matches, the result is an empty array, never null.
        final Account[] result = new Account[len];
        for (int i = 0; i < len; i++) {
            result[i] = (Account)dst.elementAt(i);
        }
        return result;
    }

}
