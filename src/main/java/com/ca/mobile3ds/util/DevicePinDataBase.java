package com.ca.mobile3ds.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Description   : Keeps the random device PIN of each account (the PIN that protects its device
 * 				   credential) in a private shared preference, keyed by account id.
 */
public final class DevicePinDataBase {

	private static final String STRONG_AUTH_ANDROID_DEVICEPIN_PREFERENCE_FILE = "STRONG_AUTH_ANDROID_DEVICEPIN_PREFERENCE_FILE";

	private DevicePinDataBase() {
	}

	public static void save(Context context, String accountId, String devicePin) {
		SharedPreferences.Editor editor = context.getSharedPreferences(STRONG_AUTH_ANDROID_DEVICEPIN_PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
		editor.putString(accountId, devicePin);
		editor.commit();
	}

	/**
	 * Returns null when no PIN is stored for the account.
	 */
	public static String get(Context context, String accountId) {
		return context.getSharedPreferences(STRONG_AUTH_ANDROID_DEVICEPIN_PREFERENCE_FILE, Context.MODE_PRIVATE).getString(accountId, null);
	}

	public static void remove(Context context, String accountId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(STRONG_AUTH_ANDROID_DEVICEPIN_PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
		editor.remove(accountId);
		editor.commit();
	}
}
