/*
 * Gathers device settings and package-manager facts into a bucket named "system" of Attribute
 * objects. Each Attribute is a static field that pairs a key with an AttributeIdentifier.
 * configureBucket and setDisabledAttribute set its isCollected and isDisabled flags by identifier.
 * collectAttributeValues fills in attrValue, or a not-supported or not-available flag, and appends
 * each Attribute to the inherited bucketAttributeList between startTime and stopTime calls. The
 * installed-apps value comes from installedApps, which sorts packages with InstallTimeComparator
 * and joins label/time pairs.
 */
package com.ca.paysec.argus.android.ddna;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Every Attribute below is static, so any flags or values set through one SystemDetails instance
 * are seen by all instances and remain until overwritten on a later call.
 */
class SystemDetails extends AttributeBucket {

	/**
	 * The key string is what appears in the bucket, and it need not match the setting it reads.
	 * This one holds Settings.System.ACCELEROMETER_ROTATION, not a timeout.
	 */
	private static Attribute systemAccelerometerRotation = new Attribute("accelerometerTimeout", AttributeIdentifier.A099);
	private static Attribute systemBluetoothDiscoverability = new Attribute("bluetoothDiscoverability", AttributeIdentifier.A100);
	private static Attribute systemBluetoothDiscoverabilityTimout = new Attribute("bluetoothDiscoverabilityTimeout",AttributeIdentifier.A101);
	private static Attribute systemDateFormat = new Attribute("dateFormat", AttributeIdentifier.A102);
	private static Attribute systemDTMFToneType = new Attribute("dtmfToneType", AttributeIdentifier.A103);
	private static Attribute systemDTMFTone = new Attribute("dtmfTone", AttributeIdentifier.A104);
	private static Attribute systemEndButtonBehavior = new Attribute("endButtonBehavior", AttributeIdentifier.A105);
	private static Attribute systemFontScale = new Attribute("fontScale", AttributeIdentifier.A106);
	private static Attribute systemHapticFeedback = new Attribute("hapticFeedback", AttributeIdentifier.A107);
	private static Attribute systemRingerStreamsAffected = new Attribute("ringerStreamAffected", AttributeIdentifier.A108);
	private static Attribute systemNotificationSound = new Attribute("notificationSound", AttributeIdentifier.A109);
	private static Attribute systemMuteStreamsAffected = new Attribute("muteStreamAffected", AttributeIdentifier.A110);
	private static Attribute systemRingtone = new Attribute("ringtone", AttributeIdentifier.A111);
	private static Attribute systemScreenBrightness = new Attribute("screenBrightness", AttributeIdentifier.A112);
	private static Attribute systemScreenBrightnessMode = new Attribute("screenBrightnessMode", AttributeIdentifier.A113);
	private static Attribute systemScreenTimeout = new Attribute("screenOffTimeout", AttributeIdentifier.A114);
	private static Attribute systemSoundEffects = new Attribute("soundEffectsEnabled",AttributeIdentifier.A115);
	private static Attribute systemTextAutoCaps = new Attribute("textAutoCaps", AttributeIdentifier.A116);
	private static Attribute systemTextAutoPunctuate = new Attribute("textAutoPunctuate", AttributeIdentifier.A117);
	private static Attribute systemTextAutoReplace = new Attribute("textAutoReplace", AttributeIdentifier.A118);
	private static Attribute systemTextShowPswd = new Attribute("textShowPassword", AttributeIdentifier.A119);
	private static Attribute systemTimeFormat = new Attribute("timeFormat", AttributeIdentifier.A120);
	private static Attribute systemScreenRotation = new Attribute("screenRotation", AttributeIdentifier.A121);
	private static Attribute systemVibratorOn = new Attribute("vibratorOn", AttributeIdentifier.A122);
	private static Attribute systemVibratorWhenRinging = new Attribute("vibrateWhenRinging", AttributeIdentifier.A123);
	private static Attribute systemSafeMode = new Attribute("safeMode", AttributeIdentifier.A124);
	/**
	 * Holds the comma-joined list built by installedApps, or the not-available flag when that list
	 * comes back null or empty.
	 */
	private static Attribute systemInstalledApplications = new Attribute("installedApplications", AttributeIdentifier.A125);
	/**
	 * Despite its key, this holds the installer package name of this app alone, not a list of
	 * installed packages.
	 */
	private static Attribute systemInstalledPackageNames = new Attribute("installedPackageNames", AttributeIdentifier.A126);
	private static Attribute systemAvailableFeatures = new Attribute("availableFeatures", AttributeIdentifier.A127);
	private static Attribute systemSharedLibraryNames = new Attribute("sharedLibraryNames", AttributeIdentifier.A128);
	/**
	 * Holds a hash of the JVM's available-locale list rather than the list itself, so the value
	 * has a fixed length whatever the number of locales.
	 */
	private static Attribute availableLocales = new Attribute("availableLocales", AttributeIdentifier.A130);


	public SystemDetails(Context ctx) {
		// Passes the bucket name "system" to AttributeBucket, along with the context that later
		// reads use as applicationContext.
		super(ctx, "system");
	}

	/**
	 * Sets isCollected to isAllAttribute for each identifier in the list. Identifiers that are not
	 * listed keep their current flag, and identifiers with no case here, such as those of other
	 * buckets, are ignored. For example, [A099, A125] with true marks only accelerometer rotation
	 * and installed applications. An empty list changes nothing.
	 */
	@Override
	public void configureBucket(List<AttributeIdentifier> attributeIds, boolean isAllAttribute) {
		for (AttributeIdentifier attrId : attributeIds) {
			switch (attrId) {
				case A099:
					systemAccelerometerRotation.isCollected = isAllAttribute;
					break;
				case A100:
					systemBluetoothDiscoverability.isCollected = isAllAttribute;
					break;
				case A101:
					systemBluetoothDiscoverabilityTimout.isCollected = isAllAttribute;
					break;
				case A102:
					systemDateFormat.isCollected = isAllAttribute;
					break;
				case A103:
					systemDTMFToneType.isCollected = isAllAttribute;
					break;
				case A104:
					systemDTMFTone.isCollected = isAllAttribute;
					break;
				case A105:
					systemEndButtonBehavior.isCollected = isAllAttribute;
					break;
				case A106:
					systemFontScale.isCollected = isAllAttribute;
					break;
				case A107:
					systemHapticFeedback.isCollected = isAllAttribute;
					break;
				case A108:
					systemRingerStreamsAffected.isCollected = isAllAttribute;
					break;
				case A109:
					systemNotificationSound.isCollected = isAllAttribute;
					break;
				case A110:
					systemMuteStreamsAffected.isCollected = isAllAttribute;
					break;
				case A111:
					systemRingtone.isCollected = isAllAttribute;
					break;
				case A112:
					systemScreenBrightness.isCollected = isAllAttribute;
					break;
				case A113:
					systemScreenBrightnessMode.isCollected = isAllAttribute;
					break;
				case A114:
					systemScreenTimeout.isCollected = isAllAttribute;
					break;
				case A115:
					systemSoundEffects.isCollected = isAllAttribute;
					break;
				case A116:
					systemTextAutoCaps.isCollected = isAllAttribute;
					break;
				case A117:
					systemTextAutoPunctuate.isCollected = isAllAttribute;
					break;
				case A118:
					systemTextAutoReplace.isCollected = isAllAttribute;
					break;
				case A119:
					systemTextShowPswd.isCollected = isAllAttribute;
					break;
				case A120:
					systemTimeFormat.isCollected = isAllAttribute;
					break;
				case A121:
					systemScreenRotation.isCollected = isAllAttribute;
					break;
				case A122:
					systemVibratorOn.isCollected = isAllAttribute;
					break;
				case A123:
					systemVibratorWhenRinging.isCollected = isAllAttribute;
					break;
				case A124:
					systemSafeMode.isCollected = isAllAttribute;
					break;
				case A125:
					systemInstalledApplications.isCollected = isAllAttribute;
					break;
				case A126:
					systemInstalledPackageNames.isCollected = isAllAttribute;
					break;
				case A127:
					systemAvailableFeatures.isCollected = isAllAttribute;
					break;
				case A128:
					systemSharedLibraryNames.isCollected = isAllAttribute;
					break;
				case A130:
					availableLocales.isCollected = isAllAttribute;
					break;

			}
		}
	}

	/**
	 * Mirrors configureBucket, but writes isDisabled. The same rules hold: unlisted identifiers
	 * are untouched, unknown ones are skipped, and passing false clears a flag set earlier.
	 */
	@Override
	public void setDisabledAttribute(List<AttributeIdentifier> attributeIds,
										   boolean isAllAttribute) {
		for (AttributeIdentifier attrId : attributeIds) {
			switch (attrId) {
				case A099:
					systemAccelerometerRotation.isDisabled = isAllAttribute;
					break;
				case A100:
					systemBluetoothDiscoverability.isDisabled = isAllAttribute;
					break;
				case A101:
					systemBluetoothDiscoverabilityTimout.isDisabled = isAllAttribute;
					break;
				case A102:
					systemDateFormat.isDisabled = isAllAttribute;
					break;
				case A103:
					systemDTMFToneType.isDisabled = isAllAttribute;
					break;
				case A104:
					systemDTMFTone.isDisabled = isAllAttribute;
					break;
				case A105:
					systemEndButtonBehavior.isDisabled = isAllAttribute;
					break;
				case A106:
					systemFontScale.isDisabled = isAllAttribute;
					break;
				case A107:
					systemHapticFeedback.isDisabled = isAllAttribute;
					break;
				case A108:
					systemRingerStreamsAffected.isDisabled = isAllAttribute;
					break;
				case A109:
					systemNotificationSound.isDisabled = isAllAttribute;
					break;
				case A110:
					systemMuteStreamsAffected.isDisabled = isAllAttribute;
					break;
				case A111:
					systemRingtone.isDisabled = isAllAttribute;
					break;
				case A112:
					systemScreenBrightness.isDisabled = isAllAttribute;
					break;
				case A113:
					systemScreenBrightnessMode.isDisabled = isAllAttribute;
					break;
				case A114:
					systemScreenTimeout.isDisabled = isAllAttribute;
					break;
				case A115:
					systemSoundEffects.isDisabled = isAllAttribute;
					break;
				case A116:
					systemTextAutoCaps.isDisabled = isAllAttribute;
					break;
				case A117:
					systemTextAutoPunctuate.isDisabled = isAllAttribute;
					break;
				case A118:
					systemTextAutoReplace.isDisabled = isAllAttribute;
					break;
				case A119:
					systemTextShowPswd.isDisabled = isAllAttribute;
					break;
				case A120:
					systemTimeFormat.isDisabled = isAllAttribute;
					break;
				case A121:
					systemScreenRotation.isDisabled = isAllAttribute;
					break;
				case A122:
					systemVibratorOn.isDisabled = isAllAttribute;
					break;
				case A123:
					systemVibratorWhenRinging.isDisabled = isAllAttribute;
					break;
				case A124:
					systemSafeMode.isDisabled = isAllAttribute;
					break;
				case A125:
					systemInstalledApplications.isDisabled = isAllAttribute;
					break;
				case A126:
					systemInstalledPackageNames.isDisabled = isAllAttribute;
					break;
				case A127:
					systemAvailableFeatures.isDisabled = isAllAttribute;
					break;
				case A128:
					systemSharedLibraryNames.isDisabled = isAllAttribute;
					break;
				case A130:
					availableLocales.isDisabled = isAllAttribute;
					break;

			}
		}
	}
	

	/**
	 * Reads each value and appends its Attribute to bucketAttributeList in a fixed order.
	 * Settings.System.getString returns null for a key the device lacks, so such values are stored
	 * as null rather than raising an error. The isCollected and isDisabled flags travel with each
	 * Attribute object that is added.
	 */
	@Override
	public void collectAttributeValues() {
			try {
				// startTime and stopTime bracket the whole collection. stopTime is called on the
				// normal path and again in the outer catch, so timing is closed however the method
				// ends.
				startTime();
				systemAccelerometerRotation.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION);
				bucketAttributeList.add(systemAccelerometerRotation);
				// The cast assumes DateFormat.getDateFormat returns a SimpleDateFormat. If it does
				// not, the ClassCastException reaches the outer catch and nothing after this point
				// is collected.
				SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(applicationContext);
				systemDateFormat.attrValue = dateFormat.toLocalizedPattern();
				bucketAttributeList.add(systemDateFormat);
				// Android 6.0 (API 23) is the threshold used for these two keys. On older releases
				// they get isAttributeNotSupported instead of a value, and both are still added to
				// the list right after either branch.
				if (Build.VERSION.SDK_INT >= 23) {
					systemDTMFToneType.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.DTMF_TONE_TYPE_WHEN_DIALING);
					systemVibratorWhenRinging.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.VIBRATE_WHEN_RINGING);
				}else{
					systemDTMFToneType.isAttributeNotSupported = true;
					systemVibratorWhenRinging.isAttributeNotSupported = true;
				}
				bucketAttributeList.add(systemDTMFToneType);
				bucketAttributeList.add(systemVibratorWhenRinging);

				InputMethodManager imm = (InputMethodManager)applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);

				systemDTMFTone.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.DTMF_TONE_WHEN_DIALING);
				bucketAttributeList.add(systemDTMFTone);
				// This key is a literal string, not a Settings.System constant, so it is read by
				// name. If the device does not store it, the value is null.
				systemEndButtonBehavior.attrValue=Settings.System.getString(applicationContext.getContentResolver(),"end_button_behavior");
				bucketAttributeList.add(systemEndButtonBehavior);
				systemFontScale.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.FONT_SCALE);
				bucketAttributeList.add(systemFontScale);
				systemHapticFeedback.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.HAPTIC_FEEDBACK_ENABLED);
				bucketAttributeList.add(systemHapticFeedback);
				systemRingerStreamsAffected.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.MODE_RINGER_STREAMS_AFFECTED);
				bucketAttributeList.add(systemRingerStreamsAffected);
				systemNotificationSound.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.NOTIFICATION_SOUND);
				bucketAttributeList.add(systemNotificationSound);
				systemMuteStreamsAffected.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.MUTE_STREAMS_AFFECTED);
				bucketAttributeList.add(systemMuteStreamsAffected);
				systemRingtone.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.RINGTONE);
				bucketAttributeList.add(systemRingtone);
				systemScreenBrightness.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
				bucketAttributeList.add(systemScreenBrightness);
				systemScreenBrightnessMode.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE);
				bucketAttributeList.add(systemScreenBrightnessMode);
				systemScreenTimeout.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT);
				bucketAttributeList.add(systemScreenTimeout);
				systemSoundEffects.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.SOUND_EFFECTS_ENABLED);
				bucketAttributeList.add(systemSoundEffects);
				systemTimeFormat.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.TIME_12_24);
				bucketAttributeList.add(systemTimeFormat);
				systemScreenRotation.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.USER_ROTATION);
				bucketAttributeList.add(systemScreenRotation);
				systemVibratorOn.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.VIBRATE_ON);
				bucketAttributeList.add(systemVibratorOn);

				// Stored as the text "true" or "false" by concatenating the boolean with an empty
				// string. Note that it is not added to bucketAttributeList anywhere below.
				systemSafeMode.attrValue=""+applicationContext.getPackageManager().isSafeMode();
				PackageManager pm = applicationContext.getPackageManager();
				// Only the installedApps call is timed. The nanosecond delta goes to the debug log
				// together with its millisecond conversion; for example, 2,500,000 ns logs as 2
				// ms, since toMillis truncates.
				long starttime = System.nanoTime();
				String installedAppList = installedApps(pm);
				long delta = System.nanoTime() - starttime;
				Log.d("AppUtils","Time taken for getting delta in nano seconds  = " + delta + "  and in milliseconds = "+ TimeUnit.NANOSECONDS.toMillis(delta));
				// installedApps returns an empty string when every package lookup fails. Both that
				// case and null are reported as not available rather than as an empty value.
				if (installedAppList != null && !installedAppList.isEmpty()) {
					systemInstalledApplications.attrValue = installedAppList;
				} else
					systemInstalledApplications.isAttributeNotAvailable = true;

				bucketAttributeList.add(systemInstalledApplications);
				// getInstallerPackageName can return null, for example for a sideloaded app, and
				// that null is stored as the value.
				systemInstalledPackageNames.attrValue=pm.getInstallerPackageName(applicationContext.getPackageName());
				bucketAttributeList.add(systemInstalledPackageNames);
				// Only the counts of system features and shared libraries are recorded, converted
				// to text, so two devices with different features of the same number give the same
				// value.
				systemAvailableFeatures.attrValue=""+pm.getSystemAvailableFeatures().length;
				bucketAttributeList.add(systemAvailableFeatures);
				systemSharedLibraryNames.attrValue=""+pm.getSystemSharedLibraryNames().length;
				bucketAttributeList.add(systemSharedLibraryNames);
				// Arrays.toString keeps the order returned by getAvailableLocales, so the same set
				// of locales listed in a different order produces a different hash.
				String localeList = Arrays.toString(Locale.getAvailableLocales());
				availableLocales.attrValue = DDNAUtils.makeSHA1Hash(localeList.toString());
				bucketAttributeList.add(availableLocales);
				// Settings.System.getInt throws SettingNotFoundException when the key is absent,
				// unlike getString. It is called first so that a missing key sends control to the
				// catch before any of the four text attributes is added.
				try {
					systemTextAutoCaps.attrValue = Integer.toString(Settings.System.getInt(applicationContext.getContentResolver(),Settings.System.TEXT_AUTO_CAPS));
					bucketAttributeList.add(systemTextAutoCaps);
					systemTextAutoPunctuate.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.TEXT_AUTO_PUNCTUATE);
					bucketAttributeList.add(systemTextAutoPunctuate);
					systemTextAutoReplace.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.TEXT_AUTO_REPLACE);
					bucketAttributeList.add(systemTextAutoReplace);
					systemTextShowPswd.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.TEXT_SHOW_PASSWORD);
					bucketAttributeList.add(systemTextShowPswd);
				}catch (Exception e) {
					// Only SettingNotFoundException is logged. Any other exception is handled
					// silently, but the four attributes are still flagged not available and added,
					// so the bucket keeps its entries.
					if(e instanceof Settings.SettingNotFoundException){
						Logger.e("Settings details (text) not found. Error:" + e.getMessage());
					}
					systemTextAutoCaps.isAttributeNotAvailable=true;
					systemTextAutoPunctuate.isAttributeNotAvailable=true;
					systemTextAutoReplace.isAttributeNotAvailable=true;
					systemTextShowPswd.isAttributeNotAvailable=true;
					bucketAttributeList.add(systemTextAutoCaps);
					bucketAttributeList.add(systemTextAutoPunctuate);
					bucketAttributeList.add(systemTextAutoReplace);
					bucketAttributeList.add(systemTextShowPswd);
				}
				// Same pattern as the text block: getInt on the discoverability key decides
				// whether both Bluetooth attributes get values or are both flagged not available.
				try {
					systemBluetoothDiscoverability.attrValue = Integer.toString(Settings.System.getInt(applicationContext.getContentResolver(),Settings.System.BLUETOOTH_DISCOVERABILITY));
					bucketAttributeList.add(systemBluetoothDiscoverability);
					systemBluetoothDiscoverabilityTimout.attrValue=Settings.System.getString(applicationContext.getContentResolver(),Settings.System.BLUETOOTH_DISCOVERABILITY_TIMEOUT);
					bucketAttributeList.add(systemBluetoothDiscoverabilityTimout);
				}catch (Exception e) {
					if(e instanceof Settings.SettingNotFoundException){
						Logger.e("Settings details (bluetooth) not found. Error:" + e.getMessage());
					}
					systemBluetoothDiscoverability.isAttributeNotAvailable=true;
					systemBluetoothDiscoverabilityTimout.isAttributeNotAvailable=true;
					bucketAttributeList.add(systemBluetoothDiscoverability);
					bucketAttributeList.add(systemBluetoothDiscoverabilityTimout);
				}
				stopTime();

			} catch (Exception e) {
				// Reached when any step above throws something not caught by the inner blocks.
				// Attributes added before that point stay in bucketAttributeList, and the ones
				// after it are not collected.
				stopTime();
				Logger.e("Failed to collect system details.",e);
			}
	}
    /**
     * Builds a comma-separated string of "label-firstInstallTime" entries for installed packages,
     * oldest install first, capped at 100 entries. For example, an app labelled Notes first
     * installed at 1500000000000 ms yields "Notes-1500000000000".
     */
    public String installedApps(PackageManager pm) {
        List<String> appList = new ArrayList<String>();
        List<ApplicationInfo> packageInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		// The list must have at least one element. get(0) throws on an empty list, and that
		// exception propagates to the caller.
		Log.d("AppUtils", "First package in the default list " + packageInfo.get(0).packageName);
		// The comparator looks up each package once and reuses that install time for every
		// comparison.
		Collections.sort(packageInfo, new InstallTimeComparator(pm));
		Log.d("AppUtils", "First package in the sorted list " + packageInfo.get(0).packageName);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd:HHmmss");
		// If a lookup fails, the app is left out of the list.
		long timeStamp = 0;
        // Each package is looked up again here rather than reusing the comparator's cached times.
        // timeStamp is reassigned before every add, and a failed lookup skips the add through
        // continue, so an earlier package's time is never reused.
        for (ApplicationInfo info : packageInfo) {
			try {
				timeStamp = pm.getPackageInfo(info.packageName, 0).firstInstallTime;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				continue;
			}
			// loadLabel returns the user-visible label, which may differ from packageName. Two
			// apps with the same label are told apart only by their timestamps.
			appList.add(info.loadLabel(pm) + "-" + timeStamp);
        }
		// Only the first 100 entries (oldest installs) are reported
		List<String> initialList;
		// The cap is applied after failed lookups have been dropped, so it counts only entries
		// that were built. With 150 entries, the first 100 (oldest) are kept and the 50 most
		// recent are left out.
		if (appList.size() > 100) {
			// subList returns a view of appList, which is enough here because it is joined
			// immediately and not kept.
			initialList = appList.subList(0, 100);
		} else {
			initialList = appList;
		}
		Log.d("AppUtils", "Final list of installed app with timestamp created");
        // TextUtils.join returns an empty string for an empty list, and collectAttributeValues
        // treats that result as not available.
        return TextUtils.join(",", initialList);
}
	/**
	 * Orders ApplicationInfo objects by ascending firstInstallTime. A new instance is created for
	 * each sort, so its cache of install times lasts only for that sort.
	 */
	public static class InstallTimeComparator implements Comparator<ApplicationInfo> {
		/**
		 * Used only to fetch PackageInfo for packages missing from the cache.
		 */
		private final PackageManager mPackageManager;
		/**
		 * Maps package name to first-install time in milliseconds. Entries are added on first
		 * lookup and never removed, so repeated comparisons cost one map read each.
		 */
		private final Map<String, Long> mInstallTimes = new HashMap<String, Long>();

		public InstallTimeComparator(PackageManager mPackageManager) {
			this.mPackageManager = mPackageManager;
		}

		@Override
		public int compare(ApplicationInfo left, ApplicationInfo right) {
			// Each package is looked up once and its time kept, so a package that can no longer
			// be found sorts as time 0 throughout and the order stays consistent.
			long leftInstallTime = installTime(left);
			long rightInstallTime = installTime(right);

			// Compares the longs directly instead of subtracting them, because the difference of
			// two millisecond times can exceed the int range that compare must return.
			if (leftInstallTime < rightInstallTime) {
				return -1;
			} else if (leftInstallTime > rightInstallTime) {
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * Returns the cached time for the package, or looks it up and caches it. A failed lookup
		 * caches 0L, so that package sorts before any package with a real install time on every
		 * later comparison too.
		 */
		private long installTime(ApplicationInfo info) {
			Long time = mInstallTimes.get(info.packageName);
			if (time == null) {
				try {
					time = mPackageManager.getPackageInfo(info.packageName, 0).firstInstallTime;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					time = 0L;
				}
				mInstallTimes.put(info.packageName, time);
			}
			return time;
		}

	}

}
