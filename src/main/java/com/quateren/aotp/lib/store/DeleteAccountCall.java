/*
 * Deletes the accounts row whose id matches and returns the affected row count boxed as an
 * Integer; DbStore.remove checks that count against zero.
 */
package com.quateren.aotp.lib.store;

final class DeleteAccountCall implements DBCall {
	private DbStore store;
	private String id;

	DeleteAccountCall(DbStore store, String id) {
		this.store = store;
		this.id = id;
	}

	@Override
	public final Object run() {
		return  store.db.delete("accounts", "id=?", new String[] { id });
		// Integer
	}
}
