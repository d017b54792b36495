package com.ca.mobile3ds.aotp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quateren.aotp.lib.Account;
import com.quateren.aotp.lib.store.DbStore;
import com.ca.mobile3ds.authentication.biometric.fingerprint.FingerPinDataBase;
import com.ca.mobile3ds.authentication.biometric.fingerprint.FingerPrintUtil;
import com.ca.mobile3ds.beans.AccountDetails;
import com.ca.mobile3ds.beans.Authentication;
import com.ca.mobile3ds.beans.AuthenticationType;
import com.ca.mobile3ds.beans.AuthenticationTypeStatus;
import com.ca.mobile3ds.util.DBConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Class to store and retrieve Account information from the SQLite database. This class helps in
 * creating the database tables CAAccounts and SAUserAuthModalities. The schema for both the tables has been mentioned
 * below.
 * <b>Database CAAccounts schema:</b>
 * <table>
 * <tr>
 * <td> AccountID   </td> <td>        String(100),</td>
 * </tr>
 * <tr><td>AccountType    </td> <td>    String(20),</td>
 * </tr>
 * <tr><td>DeviceCredProfile   </td>   <td>String(100),</td>
 * </tr>
 * <tr><td>UserCredProfile</td>       <td> String(100),</td>
 * </tr>
 * <tr><td>OrgName </td>              <td> varchar(50),</td>
 * </tr>
 * <tr><td>ServerURL  </td>           <td> String(255),</td>
 * </tr>
 * <tr><td>DisplayName</td>           <td> String(50),</td>
 *</tr>
 * <tr><td>DeviceCredential</td>      <td> String(512),</td>
 * </tr>
 * <tr><td>UserCredential</td>        <td> String(512),</td>
 *</tr>
 * <tr><td>Primary Key(AccountID,AccountType)</td><td></td></tr>
 * </table>
 * </p>
 *
 * <b>Database SAUserAuthModalities schema:</b>
 * <table>
 * <tr>
 * <td> MODALITY   </td> <td>        INT(1),</td>
 * </tr>
 * <tr><td>STATUS    </td> <td>    INT(1),</td>
 * </tr>
 * <tr><td>Primary Key(MODALITY)</td><td></td></tr>
 * </table>
 *<p>
 * <b>Note: </b>
 * Device credential refers to PinCredential and User credential refers to OTPCredential.
 * </p>
 *<p>
 * The CAAccounts database will be used as a store for a single master account,
 * and all the Service Administrators (SAs) configured in the device.
 *</p>
 *<p>
 * The SAUserAuthModalities database table shall maintain the list of authentication
 * modalities enabled for the user
 *</p>
 */

public class Mobile3DSDBStore extends DbStore {
	Context context;
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	/*
	 * 
	 * Constructor to create a Mobile3DSDBStore type of object.
	 * @param context current application context.
	 */
	public Mobile3DSDBStore(Context context) {
		// The base store is built first; the helper then opens the writable database once, and
		// every call below shares this one handle. On a fresh install, opening it runs
		// DBHelper.onCreate, which creates both tables.
		super(context);
		this.context = context;
		dbHelper = new DBHelper(this.context);
		db = dbHelper.getWritableDatabase();
	}

	@Override
	public void remove(final String ID) throws Exception {
		// Only an ID that load() can resolve reaches the base removal. Any other ID fails here
		// with an exception instead of being passed on.
		if (load(ID) == null) {
			throw new Exception("Unable to find the specified account");
		}

		super.remove(ID);
	}

	//Insert or update the values for a given modality type.
	public boolean insertOrUpdateModality(final Authentication auth) {

		// The modality is the primary key, so it has at most one row. That row's presence decides
		// whether this inserts or updates.
		return (Boolean) doCall(new DBCall() {

			@Override
			public Object run() {

				Boolean status = true;
				ContentValues values = new ContentValues();
				values.put("MODALITY", auth.getAuthType().getIntValue());
				values.put("STATUS", auth.getAuthTypeStatus().getIntValue());
				Cursor cursor = db.query("SAUSERAUTHMODALITIES",
						DBConstants.COLUMNS_MODALITY, "MODALITY = ?",
						new String[] { String
								.valueOf(auth.getAuthType().getIntValue()) },
						null, null, null);
				try {
				if (!cursor.moveToFirst()) {
					// SQLiteDatabase.insert returns -1 on failure instead of throwing, so the
					// return value is the only signal.
					if (db.insert("SAUSERAUTHMODALITIES", null, values) == -1)
						status = false;
				} else
				{
					try {
						int authStatus  = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
						// When the stored status already matches, nothing is written and the call
						// reports success.
						if(authStatus == auth.getAuthTypeStatus().getIntValue())
						{
							return true;
						}
						int updateStatus = db.update("SAUSERAUTHMODALITIES", values, "MODALITY = ?",
							    new String[] { String.valueOf(auth.getAuthType().getIntValue()) });
						// An update that touches no row counts as failure, the same as an
						// exception.
						if (updateStatus <= 0) {
							status = false;
						}
					} catch (Exception e) {
						status = false;
					}
				}
				return status;
				} finally {
					cursor.close();
				}
			}
		});
	}

	//Loads the Authentication for a given auth type
	public Authentication loadAuthenticationType(final AuthenticationType authType) {
		return (Authentication) doCall(new DBCall() {

			@Override
			public Object run() {
				Cursor cursor = null;
				Authentication auth = null;
				try {

					cursor = db.query("SAUSERAUTHMODALITIES", new String[] {
							"MODALITY", "STATUS" }, "MODALITY = ?", new String[] { String
							.valueOf(authType.getIntValue()) }, null, null, null);

					// Returns null when the modality has no row.
					if (cursor.moveToFirst()) {
						auth = new Authentication(AuthenticationType
								.getAuthTypeFromIntValue(cursor.getInt(cursor
										.getColumnIndexOrThrow("MODALITY"))),
								AuthenticationTypeStatus.
								getAuthTypeFromIntValue(cursor
										.getInt(cursor.getColumnIndexOrThrow("STATUS"))));
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return auth;
			}
		});
	}

	//Loads all the Auth modalities available
	public ArrayList<Authentication> loadAllAuthenticationTypes() {
		return (ArrayList<Authentication>) doCall(new DBCall() {

			@Override
			public Object run() {
				ArrayList<Authentication> authTypeList = null;
				Cursor cursor = null;
				try {

					cursor = db.query("SAUSERAUTHMODALITIES", DBConstants.COLUMNS_MODALITY, null, null, null,
							null, null);

					// The list is sized from the row count. The loop steps from before the first
					// row, so one moveToNext per index visits each row once. An empty table gives
					// an empty list, not null.
					authTypeList = new ArrayList<Authentication>(cursor.getCount());

					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToNext();
						Authentication authType = new Authentication(
								AuthenticationType
										.getAuthTypeFromIntValue(cursor
												.getInt(cursor
														.getColumnIndexOrThrow("MODALITY"))),
										AuthenticationTypeStatus.getAuthTypeFromIntValue(cursor
												.getInt(cursor
														.getColumnIndexOrThrow("STATUS"))));
						authTypeList.add(authType);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return authTypeList;
			}
		});

	}

	//Loads enabled auth modalities. Biometric modality is avoided if the fingerprint credential is invalid.
	public ArrayList<AuthenticationType> loadEnabledAuthenticationTypes(final Context pContext) {
		return (ArrayList<AuthenticationType>) doCall(new DBCall() {

			@Override
			public Object run() {
				ArrayList<AuthenticationType> authTypeList = null;
				Cursor cursor = null;
				try {

					// Only rows whose STATUS equals the ENABLED value are read. Other statuses are
					// left out without being decoded.
					cursor = db.query("SAUSERAUTHMODALITIES",
							new String[] { "MODALITY" }, "STATUS = ?",
							new String[] { String
									.valueOf(AuthenticationTypeStatus.ENABLED.getIntValue()) }, null,
									null, null);

					authTypeList = new ArrayList<AuthenticationType>(cursor.getCount());

					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToNext();
						AuthenticationType authType = AuthenticationType
								.getAuthTypeFromIntValue(cursor.getInt(cursor.getColumnIndexOrThrow("MODALITY")));
						// A biometric row is returned only while the device still has fingerprint
						// enabled. Otherwise this read also deletes the row.
						if(authType == AuthenticationType.BIOMETRIC_AUTH)
						{
							if(FingerPrintUtil.isDeviceFingerPrintEnabled(pContext))
							{
								authTypeList.add(authType);
							}
							else
							{
								// The fingerprint data is removed only when a row was actually
								// deleted. doCall runs inline, so this delete happens while the
								// cursor is still open.
								if(deleteAuthenticationType(authType))
								{
									FingerPinDataBase.removeFingerPrintAuthentication(pContext);
								}
							}
						}
						else
						{
							authTypeList.add(authType);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return authTypeList;
			}
		});

	}

	//Deletes the given auth modality.
	public boolean deleteAuthenticationType(final AuthenticationType authType) {
		return (Boolean) doCall(new DBCall() {

			@Override
			public Object run() {
				try
				{
					int rowsAffected = db.delete("SAUSERAUTHMODALITIES",
							"MODALITY = ?", new String[] { String
							.valueOf(authType.getIntValue()) });
					// Deleting a modality with no row returns false, and so does a failed delete.
					if(rowsAffected > 0)
					{
						return true;
					}
				}

				catch(Exception e)
				{}
				return false;
			}
		});
	}

	//Deletes all the auth modalities present in the database. 
	public boolean deleteAllAuthTypes() {
		return (Boolean) doCall(new DBCall() {

			@Override
			public Object run() {
				try
				{
					// Returns true even when the table is already empty.
					db.execSQL("delete from SAUSERAUTHMODALITIES");
					return true;
				}catch(Exception e)
				{
					return false;
				}
			}
		});
	}

	//Delete a particular account from the CAACCOUNTS database table
	public boolean deleteAccount(final String pAccountId, final String pAccountType) {
		return (Boolean)doCall(new DBCall() {

			@Override
			public Object run() {
				try
				{
					// Both key columns must match. Returns false when no row matched.
					int rowsAffected = db.delete("CAACCOUNTS",
							"ACCOUNTID = ? AND ACCOUNTTYPE = ?", new String[] { pAccountId,
							pAccountType });
					if (rowsAffected > 0)
					{
						return true;
					}
				} catch (Exception e) {
				}
				return false;
			}
		});
	}

	/*
	 * Deletes all the records from the CAACCOUNTS database table.
	 * If removePinSetup is true all the records including the record with the accountType MASTER are deleted.
	 * If removePinSetup is false only records whose accountType is not MASTER are deleted.
	 * @param removePinSetup boolean value to indicate if pin setup has to be removed from device or not.
	 */
	public boolean deleteAllAccounts(final boolean removePinSetup) {
		return (Boolean)doCall(new DBCall() {

			@Override
			public Object run() {
				try
				{
					if(removePinSetup == true){
						db.execSQL("delete from CAACCOUNTS");
					}
					else{
						// Rows whose ACCOUNTTYPE is NULL match neither branch's filter in the same
						// way. The unconditional delete removes them, but this comparison does
						// not.
						db.execSQL("delete from CAACCOUNTS where ACCOUNTTYPE != 'MASTER'");
					}

					return true;
				}catch(Exception e)
				{
					return false;
				}

			}
		});
	}

	//Saves a Mobile3DSAccount object to the CAACCOUNTS database table.
	public boolean save(final Mobile3DSAccount acc) {
		return (Boolean) doCall(new DBCall() {

			@Override
			public Object run() {
				
				Boolean status = true;

				int rowsAffected = 0;

				ContentValues values = new ContentValues();
				values.put("ACCOUNTID", acc.getAccountId());
				values.put("ACCOUNTTYPE", acc.getAccountType());
				values.put("DEVICECREDPROFILE", acc.getDevice_cred_profile());
				values.put("USERCREDPROFILE", acc.getUser_cred_profile());
				values.put("ORGNAME", acc.getOrgName());
				values.put("DISPLAYNAME", acc.getDisplayName());
				values.put("SERVERURL", acc.getServerURL());
				values.put("DEVICECREDENTIAL", acc.getDeviceCredential());
				values.put("USERCREDENTIAL", acc.getUserCredential());

				// Existence is checked through a full load, which also resolves the linked device
				// and user accounts. The result only selects insert or update.
				Mobile3DSAccount info = loadMobile3DSAccount(acc.getAccountId(), acc.getAccountType());

				if (info == null) {
					if (db.insert("CAACCOUNTS", null, values) == -1)
						status = false;
				}
				else
				{
					try {
						rowsAffected = db.update("CAACCOUNTS", values, "ACCOUNTID = ? AND ACCOUNTTYPE = ?",
								new String[] { acc.getAccountId() ,
										acc.getAccountType()});

						if (rowsAffected <= 0) {
							status = false;
						}
					} catch (Exception e) {
						status = false;
					}
				}

				return status;
			}
		});		
	}

	//Loads Master Mobile3DS account information. Returns null if account is not available.
	public Mobile3DSAccount loadMasterAccount() {

		return (Mobile3DSAccount) doCall(new DBCall() {

			@Override
			public Object run() {
				Cursor cursor = null;
				Mobile3DSAccount acc = null;
				try {

					// The key is (ACCOUNTID, ACCOUNTTYPE), so several MASTER rows with different
					// IDs can exist. Only the first one returned is used.
					cursor = db.query("CAACCOUNTS", DBConstants.COLUMNS, "ACCOUNTTYPE = ?",
							new String[] { "MASTER" }, null, null, null);
					if (cursor.moveToFirst()) {
						acc = populateMobile3DSAccount(cursor);
					}

				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return acc;
			}
		});
	}

	/*
	 * Returns true if the master account is available in the <i> CAACCOUNTS </i> database table.
	 * Returns false if the account is not available..
	 */
	public boolean isMasterAccountPresent() {

		return (Boolean) doCall(new DBCall() {

			@Override
			public Object run() {
				Cursor cursor = null;
				try {

					// Only one column is fetched, because any matching row is enough.
					cursor = db.query("CAACCOUNTS", new String[] { "ACCOUNTID" }, "ACCOUNTTYPE = ?",
							new String[] { "MASTER" }, null, null, null);

					if (cursor.moveToFirst()) {
						return true;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return false;
			}
		});
	}

	// Get the full info of the account identified by the account id and account type.
	public Mobile3DSAccount loadMobile3DSAccount(final String accountID,
			final String accountType) {
		return (Mobile3DSAccount) doCall(new DBCall() {

			@Override
			public Object run() {
				Cursor cursor = null;
				Mobile3DSAccount acc = null;
				try {
					// Returns null when the pair has no row. Callers such as save rely on this.
					cursor = db.query("CAACCOUNTS", DBConstants.COLUMNS,
							"ACCOUNTID = ? AND ACCOUNTTYPE = ?", new String[] {
							accountID, accountType }, null, null,
							null);
					if (cursor.moveToFirst()) {
						acc = populateMobile3DSAccount(cursor);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}

				}
				return acc;
			}
		});

	}

	//Updates the new URL in the ServerURL column of the CAACCOUNTS database for all the accounts on the given ServerURL
	//Returns true on successful update.
	public boolean updateMobile3DSServiceURL(final String originalUrl, final String newUrl) {
		return (Boolean) doCall(new DBCall() {

			@Override
			public Object run() {
				ContentValues values = new ContentValues();
				values.put("SERVERURL", newUrl);
				int rows = db
						.update("CAACCOUNTS",
								values,
								"SERVERURL = ?",
								new String[] { originalUrl });
				// False when no account carries that ServerURL, so an unknown URL cannot be told
				// apart from a failed write.
				return rows > 0 ? true : false;
			}
		});

	}

	//Gets the ServerURL from CAACCOUNTS given AccountId and AccountType.
	public String loadMobile3DSServiceURL(final String accountId,
			final String accountType) {
		return (String) doCall(new DBCall() {
			@Override
			public Object run() {
				Cursor cursor = null;
				String url = null;
				try {
					cursor = db.query("CAACCOUNTS",
							new String[] { "SERVERURL" },
							"ACCOUNTID = ? AND ACCOUNTTYPE = ?",
					new String[] { accountId, accountType }, null, null, null);
					// A row with a NULL SERVERURL returns null, the same as a missing row.
					if (cursor.moveToFirst()) {
						url = cursor.getString(cursor
								.getColumnIndexOrThrow("SERVERURL"));
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return url;
			}
		});
	}

	/*
	 * Returns true if the given url is present in CAACCOUNTS.
	 */
	public boolean isServiceURLPresentInDB(final String url) {
		return (Boolean) doCall(new DBCall() {

			@Override
			public Object run() {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("SELECT COUNT(*) FROM CAACCOUNTS WHERE SERVERURL= ?",new String[]{url});

				// COUNT(*) always yields one row, so the count itself decides
				if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
					    return true;	
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return false;
			}
		});
	}

	//Loads all the Distinct Mobile3DS ServerURLs
	public String[] loadAllDistinctMobile3DSServiceURLs() {

		return (String[]) doCall(new DBCall() {

			@Override
			public Object run() {
				Cursor cursor = null;
				String[] urls = null;
				try {
					// DISTINCT and GROUP BY both collapse duplicate URLs. Accounts without a URL
					// collapse into one null entry in the array.
					cursor = db.query(true, "CAACCOUNTS",
							new String[] { "SERVERURL" }, null, null, "SERVERURL", null, null, null);

					urls = new String[cursor.getCount()];

					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToNext();
						String url = cursor.getString(cursor
								.getColumnIndexOrThrow("SERVERURL"));

						urls[i] = url;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return urls;
			}
		});

	}

	/**
	 * The cursor must include every column read here, or getColumnIndexOrThrow throws
	 * IllegalArgumentException. Columns are looked up by name, so their order in the projection
	 * does not matter.
	 */
	private Mobile3DSAccount populateMobile3DSAccount(Cursor cursor) {
		String accId = cursor.getString(cursor
				.getColumnIndexOrThrow("ACCOUNTID"));
		String deviceCell =  cursor.getString(cursor
				.getColumnIndexOrThrow("DEVICECREDENTIAL"));
		String userCell =  cursor.getString(cursor
				.getColumnIndexOrThrow("USERCREDENTIAL"));

		Mobile3DSAccount acc = new Mobile3DSAccount();
		acc.setAccountId(accId);
		acc.setAccountType(cursor.getString(cursor
				.getColumnIndexOrThrow("ACCOUNTTYPE")));
		acc.setDevice_cred_profile(cursor.getString(cursor
				.getColumnIndexOrThrow("DEVICECREDPROFILE")));
		acc.setUser_cred_profile(cursor.getString(cursor
				.getColumnIndexOrThrow("USERCREDPROFILE")));
		acc.setOrgName(cursor.getString(cursor
				.getColumnIndexOrThrow("ORGNAME")));
		acc.setDisplayName(cursor.getString(cursor
				.getColumnIndexOrThrow("DISPLAYNAME")));
		acc.setServerURL(cursor.getString(cursor
				.getColumnIndexOrThrow("SERVERURL")));
		acc.setDeviceCredential(cursor.getString(cursor
				.getColumnIndexOrThrow("DEVICECREDENTIAL")));
		acc.setUserCredential(cursor.getString(cursor
				.getColumnIndexOrThrow("USERCREDENTIAL")));

		// The credential columns hold IDs that are loaded from the base store. A NULL column
		// leaves that linked account unset rather than calling load(null).
		if(deviceCell != null){
			acc.setDeviceAccount(load(deviceCell));
		}

		if(userCell != null){
			acc.setUserAccount(load(userCell));
		}

		return acc;
	}

	//Loads all service administrator accounts. The master account shall be excluded from the list.
	@Override
	public Account[] loadAll() {

		return (Account[])doCall(new DBCall() {

			@Override
			public Object run() {
				Cursor cursor = null;
				Mobile3DSAccount[] accs = null;
				try {
					// The != filter leaves out MASTER rows and also rows whose ACCOUNTTYPE is
					// NULL.
					cursor = db.query("CAACCOUNTS", DBConstants.COLUMNS, "ACCOUNTTYPE != ?",
							new String[] { "MASTER" }, null, null, null);

					// The array length equals the row count. No matches gives an empty array,
					// never null.
					accs = new Mobile3DSAccount[cursor.getCount()];

					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToNext();
						Mobile3DSAccount acc = populateMobile3DSAccount(cursor);
						accs[i] = acc;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// The OTP library's accounts of these rows: each row's user and device account.
				ArrayList<Account> list = new ArrayList<Account>();
				for (Mobile3DSAccount a : accs) {
					if (a.getUserAccount() != null) list.add(a.getUserAccount());
					if (a.getDeviceAccount() != null) list.add(a.getDeviceAccount());
				}
				return list.toArray(new Account[0]);
			}
		});
	}

	// Loads Mobile3DS account details
	public ArrayList<AccountDetails> loadAllAccountDetails() {

		return (ArrayList<AccountDetails>) doCall(new DBCall() {

			@Override
			public Object run() {
				ArrayList<AccountDetails> accountList = null;
				Cursor cursor = null;
				try {				

					// Only the three columns that AccountDetails needs are fetched.
					cursor = db.query("CAACCOUNTS", new String[] {
							"ACCOUNTID", "ACCOUNTTYPE", "DISPLAYNAME" },
							"ACCOUNTTYPE != ?",
							new String[] { "MASTER" }, null, null, null);

					accountList = new ArrayList<AccountDetails>(cursor.getCount());

					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToNext();
						AccountDetails accountDetails = new AccountDetails(cursor.getString(cursor
								.getColumnIndexOrThrow("ACCOUNTID")),
								cursor.getString(cursor
										.getColumnIndexOrThrow("ACCOUNTTYPE")),
										cursor.getString(cursor
												.getColumnIndexOrThrow("DISPLAYNAME")));
						accountList.add(accountDetails);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return accountList;
			}
		});
	}

	// Loads Mobile3DS account display names
	public ArrayList<String> loadAllAccountDisplayNames() {

		return (ArrayList<String>) doCall(new DBCall() {

			@Override
			public Object run() {
				ArrayList<String> displayList = null;
				Cursor cursor = null;
				try {				

					cursor = db.query("CAACCOUNTS", new String[] {
							"DISPLAYNAME" },
							"ACCOUNTTYPE != ?",
							new String[] { "MASTER" }, null, null, null);

					displayList = new ArrayList<String>(cursor.getCount());

					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToNext();
						
						String  displayName =  cursor.getString(cursor
                                .getColumnIndexOrThrow("DISPLAYNAME"));
						displayList.add(displayName);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return displayList;
			}
		});
	}
    //Loads all mobile 3DS accounts except the master account
	public Mobile3DSAccount[] loadAllMobile3DSAccounts() {

		return (Mobile3DSAccount[])doCall(new DBCall() {

			@Override
			public Object run() {
				Cursor cursor = null;
				Mobile3DSAccount[] accs = null;
				try {
					cursor = db.query("CAACCOUNTS", DBConstants.COLUMNS, "ACCOUNTTYPE != ?",
							new String[] { "MASTER" }, null, null, null);

					accs = new Mobile3DSAccount[cursor.getCount()];

					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToNext();
						Mobile3DSAccount acc = populateMobile3DSAccount(cursor);
						accs[i] = acc;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return accs;
			}
		});


	}
    //Loads all mobile 3DS accounts; the master account is included only when removePinSetup is true
	public Mobile3DSAccount[] loadAllSAAccounts(final boolean removePinSetup) {

		return (Mobile3DSAccount[]) doCall(new DBCall() {

			@Override
			public Object run() {
				Cursor cursor = null;
				Mobile3DSAccount[] accs = null;
				try {
					
					// This selects the same rows that deleteAllAccounts deletes for the same flag.
					if(removePinSetup)
					{
						cursor = db.query("CAACCOUNTS", DBConstants.COLUMNS,
								null,
								null, null, null, null);
					}
					else
					{
						cursor = db.query("CAACCOUNTS", DBConstants.COLUMNS,
								"ACCOUNTTYPE != ?",
								new String[] { "MASTER" }, null, null, null);
					}
				
					accs = new Mobile3DSAccount[cursor.getCount()];

					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToNext();
						Mobile3DSAccount acc = populateMobile3DSAccount(cursor);
						accs[i] = acc;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return accs;
			}
		});
	
}

	//Gets a list of service administrator account ids for each of the Service URLs corresponding to those accounts.
	public HashMap<String, List<String>> getAccountIds() {
		Mobile3DSAccount[] acc;

		acc = loadAllMobile3DSAccounts();

		HashMap<String, List<String>> map = new HashMap<String, List<String>>();

		// Accounts are grouped by ServerURL in query order. HashMap accepts a null key, so
		// accounts without a URL share one entry.
		for (int j = 0; j < acc.length; j++) {
			List<String> accIdList = map.get(acc[j].getServerURL());
			if (accIdList == null) {
				accIdList = new ArrayList<String>();
				map.put(acc[j].getServerURL(), accIdList);
			}
			accIdList.add(acc[j].getAccountId());
		}
		return map;
	}

	/**
	 * Runs the call synchronously on the caller's thread. No lock or transaction is added, so a
	 * multi-step call such as save is not atomic.
	 */
	private Object doCall(DBCall call) {
		return call.run();
	}

	class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			// The database file is "Mobile3DS" at schema version 1. onUpgrade runs only when a
			// stored version is below the one given here.
			super(context, "Mobile3DS", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLite does not enforce VARCHAR and INT lengths, so the sizes in the class doc are
			// not checked on insert.
			db.execSQL("create table if not exists CAACCOUNTS ("
					+ "ACCOUNTID VARCHAR(100),"
					+ "ACCOUNTTYPE VARCHAR(20),"
					+ "DEVICECREDPROFILE VARCHAR(100),"
					+ "USERCREDPROFILE VARCHAR(100),ORGNAME VARCHAR(50),"
					+ "SERVERURL VARCHAR(255),DISPLAYNAME VARCHAR(50),"
					+ "DEVICECREDENTIAL VARCHAR(512),USERCREDENTIAL VARCHAR(512)," + "PRIMARY KEY(ACCOUNTID,ACCOUNTTYPE))");

			// The primary key on MODALITY is what limits each modality to one row.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + "SAUSERAUTHMODALITIES " + "("
					+ "MODALITY INT(1)," + "STATUS INT(1)," + "PRIMARY KEY(MODALITY)" + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Account rows are copied into TEMP before the drop so that they survive recreating
			// CAACCOUNTS.
			db.execSQL("create table if not exists TEMP ("
					+ "ACCOUNTID VARCHAR(100),"
					+ "ACCOUNTTYPE VARCHAR(20),"
					+ "DEVICECREDPROFILE VARCHAR(100),"
					+ "USERCREDPROFILE VARCHAR(100),ORGNAME VARCHAR(50),"
					+ "SERVERURL VARCHAR(255),DISPLAYNAME VARCHAR(50),"
					+ "DEVICECREDENTIAL VARCHAR(512),USERCREDENTIAL VARCHAR(512)," + "PRIMARY KEY(ACCOUNTID,ACCOUNTTYPE))");

			// SELECT * copies by column position, so TEMP and CAACCOUNTS must declare the same
			// columns in the same order.
			db.execSQL("INSERT INTO TEMP " + "SELECT * " + "FROM "
					+ " CAACCOUNTS");
			// The drop must come after the copy to TEMP, and the copy back must come after the
			// recreate, or the rows are lost.
			db.execSQL("drop table CAACCOUNTS");
			db.execSQL("create table if not exists CAACCOUNTS ("
					+ "ACCOUNTID VARCHAR(100),"
					+ "ACCOUNTTYPE VARCHAR(20),"
					+ "DEVICECREDPROFILE VARCHAR(100),"
					+ "USERCREDPROFILE VARCHAR(100),ORGNAME VARCHAR(50),"
					+ "SERVERURL VARCHAR(255),DISPLAYNAME VARCHAR(50),"
					+ "DEVICECREDENTIAL VARCHAR(512),USERCREDENTIAL VARCHAR(512),"
					+ "PRIMARY KEY(ACCOUNTID,ACCOUNTTYPE)" + ")");

			db.execSQL("INSERT INTO " + " CAACCOUNTS " + " SELECT * " + "FROM "
					+ "TEMP");
			db.execSQL("drop table TEMP");
			// Creates SAUSERAUTHMODALITIES if it is absent. CAACCOUNTS already exists at this
			// point, so its create is skipped.
			onCreate(db);
			 
		}
	}
}
