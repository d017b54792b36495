/*
 * Reads every accounts row into an array sized by the cursor count, decoding each data column; an
 * empty table yields a zero-length array, not null.
 */
package com.quateren.aotp.lib.store;

import android.database.Cursor;

import com.quateren.aotp.lib.Account;
import com.quateren.aotp.lib.OtpUtils;

final class LoadAllAccountsCall implements DBCall {
	private DbStore store;
	
	LoadAllAccountsCall(DbStore store) {
		this.store = store;
	}
	
	@Override
	public final Object run() {
		Cursor c = null;
		Account[] a = null;
		try {
			c = store.db.query("accounts", DbStore.COLUMNS, null, null, null, null, null);
			a = new Account[c.getCount()];
			for (int i = 0; i < c.getCount(); i++) {
				// A new cursor sits before the first row, so moveToNext must run before every
				// read, including the first.
				c.moveToNext();
				a[i] = OtpUtils.decodeAccount(c.getString(c.getColumnIndexOrThrow(DbStore.COLUMNS[1])));
			}
		} finally {
			if (c != null) c.close();
		}
		return a;
	}
}
