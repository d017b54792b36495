package com.quateren.aotp.lib.store;

import com.quateren.aotp.lib.Account;
import com.quateren.aotp.lib.OTPException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps accounts in a Hashtable keyed by account id, held only in memory. Unlike DbStore, removing
 * an unknown id is silent.
 */
public class MemoryStore implements Store
{
	private Hashtable accounts = new Hashtable();

	@Override
	public Account load(String accountID) {
		return (Account) accounts.get(accountID);
	}

	@Override
	public Account[] loadAll() {
		// The array is sized from size() and then filled from elements(), so its order follows the
		// hashtable, not insertion order.
		Account[] accs = new Account[accounts.size()];
		Enumeration e = accounts.elements();
		int i = 0;
		while (e.hasMoreElements()) {
			accs[i++] = (Account) e.nextElement();
		}
		return accs;
	}

	@Override
	public void remove(String accountID) throws OTPException
	{
		accounts.remove(accountID);
	}

	@Override
	public void save(Account account) throws OTPException
	{
		String id = account.getId();
		// Saving an id that is already present replaces the earlier account, and Hashtable rejects
		// a null id with NullPointerException.
		accounts.put(id, account);
	}
}
