/*
 * Opens or creates the SQLite database "QuaterenOTP". The database has one accounts table, with a
 * unique text column and a text column whose names come from DbStore.COLUMNS.
 */
package com.quateren.aotp.lib.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class AccountDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade run on the next open. onUpgrade drops and recreates the
	 * accounts table, so every stored account is lost.
	 */
	static final int DB_VERSION = 5;
	
	public AccountDbHelper(DbStore store, Context context) {
		super(context, "QuaterenOTP", null, DB_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE accounts (" + DbStore.COLUMNS[0] + " TEXT UNIQUE, " + DbStore.COLUMNS[1] + " TEXT)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS accounts");
		onCreate(db);
	}
}
