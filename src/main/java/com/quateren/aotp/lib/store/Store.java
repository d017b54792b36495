/*
 * Account persistence keyed by account id, implemented by DbStore, MemoryStore and ProxyStore;
 * every method may throw Exception.
 */
package com.quateren.aotp.lib.store;

import com.quateren.aotp.lib.Account;

public interface Store {

    Account load(String accountId) throws Exception;
    Account[] loadAll() throws Exception;
    void remove(String accountId) throws Exception;
    void save(Account account) throws Exception;
}
