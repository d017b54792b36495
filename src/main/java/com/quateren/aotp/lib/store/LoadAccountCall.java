/*
 * Fetches the accounts row with the given id and decodes its data column with
 * OtpUtils.decodeAccount, returning null when no row matches. SaveAccountCall relies on that null
 * to choose insert over update.
 */
package com.quateren.aotp.lib.store;

import android.database.Cursor;

import com.quateren.aotp.lib.Account;
import com.quateren.aotp.lib.OtpUtils;

final class LoadAccountCall implements DBCall {
	private DbStore store;
	private String id;

	LoadAccountCall(DbStore store, String id) {
		this.store = store;
		this.id = id;
	}

	@Override
	public final Object run() {
		Cursor c = null;
		Account a = null;
		try {
			c = store.db.query("accounts", DbStore.COLUMNS, "id=?", new String[] { id }, null, null, null);
			if (c.moveToFirst()) {
				a = OtpUtils.decodeAccount(c.getString(c.getColumnIndexOrThrow(DbStore.COLUMNS[1])));
			}
		} finally {
			// The cursor is closed in finally, so it is released even when the query or decoding
			// throws.
			if (c != null)
				c.close();
		}
		return a;
		// return the account with the given key or null
	}
}
