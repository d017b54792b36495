/*
 * Placeholder Store in which each of the four methods throws a RuntimeException with the same
 * message, so any use fails at once.
 */
package com.quateren.aotp.lib.store;

import com.quateren.aotp.lib.Account;

public final class ProxyStore implements Store {
    private static String UNSUPPORTED_MESSAGE = "ProxyStore: Unsupported method";

    /**
     * A fresh exception is built on each call, so its stack trace starts at the failing caller.
     */
    private static RuntimeException unsupported() {
        return new RuntimeException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public final Account load(String accountId) {
        throw unsupported();
    }

    @Override
    public final Account[] loadAll() {
        throw unsupported();
    }

    @Override
    public final void remove(String accountId) {
        throw unsupported();
    }

    @Override
    public final void save(Account account) {
        throw unsupported();
    }
}
