/*
 * Stores one account as its id plus encoded text. The row is first loaded through the store by id,
 * then inserted when nothing is found or updated otherwise. The call returns null.
 */
package com.quateren.aotp.lib.store;

import android.content.ContentValues;

import com.quateren.aotp.lib.Account;
import com.quateren.aotp.lib.OtpUtils;

final class SaveAccountCall implements DBCall {
	private DbStore store;
	private Account account;

	SaveAccountCall(DbStore store, Account account) {
		this.store = store;
		this.account = account;
	}

	@Override
	public final Object run() {
		String accountID = account.getId();
		String accountData = OtpUtils.encodeAccount(account);
		ContentValues values = new ContentValues(DbStore.COLUMNS.length);
		values.put(DbStore.COLUMNS[0], accountID);
		values.put(DbStore.COLUMNS[1], accountData);
		// This lookup chooses update over insert, since inserting an id that already exists would
		// violate the UNIQUE constraint on the id column.
		final Account a = store.load(accountID);
		if(a == null) {
			 store.db.insert("accounts", null, values);
		} else {
			store.db.update("accounts", values, "id=?", new String[] { accountID });
		}
		return null;
	}
}
