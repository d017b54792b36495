/*
 * Store backed by SQLite. The constructor opens a writable database through AccountDbHelper. Each
 * Store method wraps its work in a DBCall that reads the package-visible db field, then casts the
 * Object result to the expected type. close shuts db, so no call works after it.
 */
package com.quateren.aotp.lib.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quateren.aotp.lib.Account;

public class DbStore implements Store {
	/**
	 * Index 0 is the unique account id and index 1 the encoded account text. The table schema and
	 * every call class index this array, so the order matters.
	 */
	static final String[] COLUMNS = new String[] { "id", "data" };
	
	SQLiteDatabase db;
	private AccountDbHelper dbHelper;

	public DbStore(Context context) {
		dbHelper = new AccountDbHelper(this, context);
		db = dbHelper.getWritableDatabase();
	}
	
	private Object doCall(DBCall call) {
		return call.run();
	}
	
	public void close() {
		db.close();
		dbHelper.close();
	}
	
	// Methods must be implemented by the Store interface
	@Override
	public Account load(String accountID) {
		return (Account) doCall(new LoadAccountCall(this, accountID));
	}
	
	@Override
	public Account[] loadAll() {
		return (Account[]) doCall(new LoadAllAccountsCall(this));
	}
	
	@Override
	public void remove(String accountID) throws Exception {
		// The delete call returns the number of rows removed. Zero means no row had that id, so
		// removing an unknown id raises an Exception here.
		final int deleted = ((Integer) doCall(new DeleteAccountCall(this, accountID))).intValue();
		if(deleted == 0) throw new Exception("Unable to find the specified account");
	}

	@Override
	public void save(Account account) {
		doCall(new SaveAccountCall(this, account));
	}
}
