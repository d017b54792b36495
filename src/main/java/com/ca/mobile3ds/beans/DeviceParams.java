/*
 * Collects device facts for the SDK's server requests and persists the registration ID and device
 * nickname in a private SharedPreferences file. initContext must run first: the other entry points
 * read the static context, and initDeviceParams, isDeviceParamInitialized and getDeviceParamsJson
 * throw Mobile3DSException while it is null. getDeviceParamsJson builds one JSONObject lazily,
 * caches it in a static field and returns that same instance each time, refreshing only the device
 * token on each call.
 */
package com.ca.mobile3ds.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ca.mobile3ds.authentication.biometric.fingerprint.FingerPrintUtil;
import com.ca.mobile3ds.rootdetection.CAAndroidTools;
import com.ca.mobile3ds.util.Mobile3DSException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceParams {

	private static final String DEVICE_TYPE = "device_type";
	private static final String OS = "os";

	private static final String DEVICE_TOKEN = "device_token";
	private static final String ANDROID_SDK_VERSION = "android_sdk_version";
	private static final String ANDROID_DEVICE_TOKEN = "os_device_token";
	private static final String SA_SDK_VERSION = "sa_sdk_version";
	private static final String AOTP_SDK_VERSION = "aotp_sdk_version";
	private static final String DEVICETYPE_VALUE = "Android";
	private static final String M3DS_SDK_VERSION_VALUE = "1.4.2";
	private static final String AOTP_SDK_VERSION_VALUE = "2.2.3";
	private static final String IS_DEVICE_ROOTED = "isDeviceRooted";

	private static final String DEVICE_NICKNAME = "device_nickname";
	private static final String BIOMETRIC_ENABLED = "biometric_enabled";

	/**
	 * Built once and shared by all callers; fields other than device_token keep the values read at
	 * first build, so a nickname saved later is not reflected here.
	 */
	private static JSONObject deviceParams;
	private static Context context;

	/**
	 * Although named like files, PREFERENCE_FILE_REGID and PREFERENCE_FILE_APP_VERSION serve as
	 * keys inside STRONG_AUTH_DEVICEPARAM_PREFERENCE_FILE.
	 */
	public static final String PREFERENCE_FILE_REGID = "com.ca.safp.fcm.registration.ID";
	public static final String PREFERENCE_FILE_APP_VERSION = "com.ca.safp.appVersion";
	public static final String STRONG_AUTH_DEVICEPARAM_PREFERENCE_FILE = "STRONG_AUTH_DEVICEPARAM_PREFERENCE_FILE";

	public static void initContext(Context context) {
		DeviceParams.context = context;
	}

	/**
	 * Saves the registration ID, then the nickname; the && short-circuits, so a failed first save
	 * skips the nickname and returns false.
	 */
	public static boolean initDeviceParams(String regID, String nickname)
			throws Mobile3DSException {

		if (context == null)
			throw new Mobile3DSException(
					"Activity Context not initialized in DeviceParams");

		return (saveKeyValue(PREFERENCE_FILE_REGID, regID) && saveKeyValue(
				DEVICE_NICKNAME, nickname));

	}

	/**
	 * True only when both keys exist in the preference file, whatever values they hold.
	 */
	public static boolean isDeviceParamInitialized() throws Mobile3DSException {

		if (context == null)
			throw new Mobile3DSException(
					"Activity Context not initialized in DeviceParams");

		return (isKeyPresent(PREFERENCE_FILE_REGID) && isKeyPresent(DEVICE_NICKNAME));

	}

	private static boolean saveKeyValue(String key, String value) {

		try {
			final SharedPreferences bioAuthPrefs = context.getSharedPreferences(
					STRONG_AUTH_DEVICEPARAM_PREFERENCE_FILE,
					Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = bioAuthPrefs.edit();

			// The app's versionCode is written on the first save only and is never updated
			// afterwards, even after an app upgrade.
			if (!bioAuthPrefs.contains(PREFERENCE_FILE_APP_VERSION)) {
				int appVersion = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionCode;
				editor.putInt(PREFERENCE_FILE_APP_VERSION, appVersion);
				
			}

			editor.putString(key, value);
			editor.commit();
			// Returns true once commit has run; any exception, such as a failed package lookup, is
			// logged and turns into false.
			return true;
		} catch (Exception e) {
			Log.d("Error while storing key in shared preferences",
					String.valueOf(e.getMessage()));
			return false;
		}
	}

	private static String getValue(String key) {

		final SharedPreferences sharedPreferences = context
				.getSharedPreferences(
						STRONG_AUTH_DEVICEPARAM_PREFERENCE_FILE,
						Context.MODE_PRIVATE);
		// Null when the key was never stored.
		return (sharedPreferences.getString(key, null));

	}

	private static boolean isKeyPresent(String key) {

		final SharedPreferences sharedPreferences = context
				.getSharedPreferences(
						STRONG_AUTH_DEVICEPARAM_PREFERENCE_FILE,
						Context.MODE_PRIVATE);
		if (sharedPreferences.contains(key))
			return true;

		return false;
	}

	public static JSONObject getDeviceParamsJson() throws Mobile3DSException {

		if (deviceParams == null) {
			if (context == null)
				throw new Mobile3DSException(
						"Activity Context not initialized in DeviceParams");

			deviceParams = new JSONObject();
			try {
				deviceParams.put(DEVICE_TYPE, DEVICETYPE_VALUE);
				deviceParams.put(OS, Build.VERSION.RELEASE);

				final String android_id = Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

				deviceParams.put(ANDROID_SDK_VERSION, Build.VERSION.SDK_INT);
				deviceParams.put(ANDROID_DEVICE_TOKEN, android_id);
				deviceParams.put(SA_SDK_VERSION, M3DS_SDK_VERSION_VALUE);
				deviceParams.put(AOTP_SDK_VERSION, AOTP_SDK_VERSION_VALUE);
				deviceParams.put(IS_DEVICE_ROOTED, CAAndroidTools.isDeviceRooted());
				deviceParams.put(DEVICE_NICKNAME, getValue(DEVICE_NICKNAME));
				
				//Whether fingerprint authentication is enabled on the device
				deviceParams.put(BIOMETRIC_ENABLED, FingerPrintUtil.isDeviceFingerPrintEnabled(context));
			} catch (JSONException e) {
				throw new Mobile3DSException("JSONException in DeviceParams");
			}
		}

		// Runs on every call, not just the first, so a registration ID saved after the cache was
		// built still reaches device_token.
		try {
			deviceParams
					.put(DEVICE_TOKEN, getValue(PREFERENCE_FILE_REGID));
		} catch (JSONException e) {
			throw new Mobile3DSException(
					"JSONException in DeviceToken of the DeviceParams");
		}

		return deviceParams;
	}

}
