/*
 * Holds process-wide SDK state in a single enum constant: the context and preferences passed to
 * init, cached package info, interface idiom, country code and notification opt-in state, next to
 * static getters for device, locale, screen and app facts. Preference-backed getters such as
 * getUserId, getAppLaunchCount and getCountryCode read INSTANCE.settings directly, so init must
 * first have run with non-null settings; the other accessors check for null settings and fall back
 * to defaults. Typed writes go through the private savePreference overloads, while campaign and
 * shared data are committed directly. Request pacing combines a stored delay and last-request
 * time, and saveRequestDelay also schedules a repeating broadcast to FaSdkReceiver.
 */
package com.dorbevex.android.internal;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.norlenor.internal.OptInNotificationsState;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.NotificationsUtils;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.dorbevex.android.internal.utils.StringUtils;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.io.File;
import java.util.UUID;

/**
 * Stores general parameters that you can use from anywhere in the SDK
 */
public enum Configuration
{
    /**
     * The only constant; every static accessor reads or writes its instance fields, so the state
     * is shared by all callers in the process.
     */
    INSTANCE;

    public enum Platform
    {
        DEFAULT, CORDOVA
    }

    /**
     * Both Build values are read once, when the class is first loaded, and returned unchanged by
     * getDeviceModel and getOs.
     */
    private static final String deviceModel = android.os.Build.DEVICE;
    private static final String deviceOs = android.os.Build.VERSION.RELEASE;
    private static final Ln logger = new Ln(Campaign.class);

    public static Platform getPlatform()
    {
        return INSTANCE.platform;
    }

    public static void setPlatform(final Platform pl)
    {
        INSTANCE.platform = pl;
    }

    /**
     * Stays DEFAULT until setPlatform is called.
     */
    private Platform platform = Platform.DEFAULT;

    private Context context;
    /**
     * Static rather than an instance field; stays null until setCurrentCampaign is called.
     */
    private static InAppTemplateCampaign currentCampaign;

    public static void setCurrentCampaign(final InAppTemplateCampaign  appCampaign)
    {
        currentCampaign = appCampaign;
    }

    public static InAppTemplateCampaign getCurrentCampaign()
    {
        return currentCampaign;
    }

    public static String getApplicationName(Context context)
    {
        // Uses the context passed in rather than the stored one, so it works before init.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Gets the requests timeout that runs behind the scenes.
     *
     * @return the request timeout
     */
    public static int getRequestTimeout()
    {
        return 25000;
    }

    /**
     * Gets the requests retry count that runs behind the scenes.
     *
     * @return the request retry count
     */
    public static int getRequestRetryCount()
    {
        return 10;
    }


    /**
     * Read and written only through the static synchronized accessors, which all lock the
     * Configuration class.
     */
    private String dorbeVexId;
    /**
     * Lazily filled by getInterfaceIdiom. determineInterfaceIdiom never returns null, so the value
     * is computed once and then reused.
     */
    private String interfaceIdiom;
    /**
     * Either preset through setPackageInfo or loaded on first use by getPackageInfo.
     */
    private PackageInfo packageInfo = null;
    /**
     * In-memory copy of the "country_code" preference, filled by getCountryCode and updated by
     * setCountryCode.
     */
    private String countryCode;
    private SharedPreferences settings;
    @VisibleForTesting
    boolean init = false;
    /**
     * Must be set before getPushAuthorization is called, which dereferences it.
     */
    private OptInNotificationsState optInNotificationsState;

    /**
     * Initialize the configuration.
     *
     * @param context  a valid application context
     * @param settings a valid settings
     */
    public static void init(Context context, SharedPreferences settings)
    {
        // A null settings leaves everything untouched, including the init flag, so a later call
        // with valid settings can still initialize.
        if (settings == null) {
            logger.d("Settings not initialized");
        } else {
            // The first successful call wins: later calls with another context or settings are
            // ignored.
            if (!INSTANCE.init) {
                INSTANCE.context = context;
                INSTANCE.settings = settings;
                INSTANCE.init = true;
            }
        }
    }

    public static SharedPreferences getSettings(Context mContext)
    {
        // Opens the private "dorbevex_preferences" file. init does not call this; setCountryCode
        // uses it as a fallback before init.
        return mContext.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Set fa id
     */
    public static synchronized void setDorbeVexId(String faid)
    {
        INSTANCE.dorbeVexId = faid;
    }

    public static synchronized void setOptInNotificationsState(OptInNotificationsState oPTIn)
    {
        INSTANCE.optInNotificationsState = oPTIn;
    }

    public static synchronized String getDorbeVexId()
    {
        return INSTANCE.dorbeVexId;
    }

    public static String getInAppAPIVersion()
    {
        return "1.0";
    }

    public static void setPackageInfo(PackageInfo packageInfo)
    {
        // Presets the cache so getPackageInfo skips the PackageManager lookup. Passing null makes
        // the next lookup load the info again.
        INSTANCE.packageInfo = packageInfo;
    }

    public static boolean isApplicationInDebug()
    {
        // False before init, when no context is stored; otherwise it tests the FLAG_DEBUGGABLE bit
        // of the app's flags.
        return INSTANCE.context != null && (INSTANCE.context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Gets the SDK Version that runs behind the scenes.
     *
     * @return the SDK Version
     */
    public static String getSdkVersion()
    {
        return "6.6.0";
    }

    /**
     * Gets the SDK platform that runs behind the scenes.
     *
     * @return the SDK platform
     */
    public static String getSdkPlatform()
    {
        return "Android";
    }


    /**
     * Gets the device timezone that is computed from the current device configuration.
     *
     * @return the device timezone offset from UTC in seconds
     */
    public static int getTimezoneOffset()
    {
        java.util.TimeZone tz = java.util.TimeZone.getDefault();
        java.util.Date currentDate = new java.util.Date();
        // getOffset at the current instant includes daylight saving, and dividing the milliseconds
        // by 1000 gives seconds: UTC+2 gives 7200000 ms, which becomes 7200.
        return tz.getOffset(currentDate.getTime()) / 1000;
    }

    /**
     * Gets the device timezone that is computed from the current device configuration.
     *
     * @return the device timezone in Java format
     */
    public static String getTimeZoneName()
    {
        java.util.TimeZone tz = java.util.TimeZone.getDefault();
        return tz.getID();
    }

    public static String getUserId()
    {
        // Returns null when no id was saved. Needs init, because settings is dereferenced without
        // a check.
        return INSTANCE.settings.getString("customer_id", null);
    }

    public static void saveUserId(String userId)
    {
        // A null userId removes the key, through the String overload of savePreference.
        INSTANCE.savePreference("customer_id", userId);
    }

    public static boolean getPushAuthorization()
    {
        boolean isAppOptInNotifications = INSTANCE.optInNotificationsState.getOptInNotifications();
        boolean isSystemOptInNotifications = NotificationsUtils.isNotificationEnabled(INSTANCE.context);
        // True only when both the app-level opt-in and the system notification setting are
        // enabled.
        return isAppOptInNotifications && isSystemOptInNotifications;
    }

    public static OptInNotificationsState getOptInNotificationsState()
    {
        return INSTANCE.optInNotificationsState;
    }

    public static String getDeviceId()
    {
        String deviceId = null;
        // Returns null before init. A stored id is reused; a null or whitespace-only one counts as
        // missing.
        if (INSTANCE.settings != null) {
            deviceId = INSTANCE.settings.getString("com.norlenor.android.device_id", null);
            if ((deviceId == null || deviceId.trim().length() == 0) && INSTANCE.context != null) {
                // Falls back to ANDROID_ID and then to a random UUID. The value is persisted so
                // later calls return the same id.
                deviceId =
                        Settings.Secure.getString(INSTANCE.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                }
                INSTANCE.savePreference("com.norlenor.android.device_id", deviceId);
            }
        }
        return deviceId;
    }

    public static String getDeviceType()
    {
        // The combined "MANUFACTURER MODEL" string is passed to StringUtils.truncate with a limit
        // of 64.
        return StringUtils.truncate(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, 64);
    }

    public static String getDeviceModel()
    {
        return deviceModel;
    }

    public static String getOs()
    {
        return deviceOs;
    }

    public static String getLang()
    {
        // Before Nougat only the single deprecated locale field exists; from N on, the first entry
        // of the locale list is used, for example "en_US".
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return INSTANCE.context.getResources().getConfiguration().locale.toString();
        } else {
            return INSTANCE.context.getResources().getConfiguration().getLocales().get(0).toString();
        }
    }

    public static int getMcc()
    {
        // Android reports 0 when the mobile country code is undefined; the same holds for mnc
        // below.
        return INSTANCE.context.getResources().getConfiguration().mcc;
    }

    public static int getMnc()
    {
        return INSTANCE.context.getResources().getConfiguration().mnc;
    }

    public static boolean isJailbroken()
    {
        try {
            boolean rootDetected = false;
            final String[] listsOfRootedFiles = new String[]{
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/sbin/su",
                    "/system/su",
                    "/system/bin/.ext/.su",
                    "/system/usr/we-need-root/su-backup",
                    "/system/xbin/mu",
                    "/system/app/Superuser.apk"
            };
            for (final String listsOfRootedFile : listsOfRootedFiles) {
                // Short-circuits once a path is found, so the remaining File checks are skipped;
                // true if any listed path exists.
                rootDetected = rootDetected || new File(listsOfRootedFile).exists();
            }
            return rootDetected;
        } catch (Throwable e) {
            // Any Throwable, such as a SecurityException while probing a path, is reported as not
            // rooted.
            return false;
        }
    }

    public static String getBundleId()
    {
        return INSTANCE.context.getPackageName();
    }

    public static String getBundleVersionName()
    {
        final PackageInfo pi = INSTANCE.getPackageInfo();
        // Null when the package lookup failed.
        return pi != null ? pi.versionName : null;
    }

    public static int getBuildNumber()
    {
        final PackageInfo pi = INSTANCE.getPackageInfo();
        // -1 signals that the package lookup failed.
        return pi != null ? pi.versionCode : -1;
    }

    /**
     * Returns a string describing the current density
     *
     * @return a string describing the density
     */
    public static String getDeviceDensity()
    {
        String displayDensity;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            displayDensity = "retina";
        } else {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // Maps the standard buckets ldpi, mdpi and hdpi to "normal" and xhdpi through xxxhdpi
            // to "hdpi". Any other dpi, such as tvdpi (213) or 420, falls to "retina", as does a
            // missing window manager.
            switch (displayMetrics.densityDpi) {
                case (DisplayMetrics.DENSITY_LOW):
                case (DisplayMetrics.DENSITY_MEDIUM):
                case (DisplayMetrics.DENSITY_HIGH):
                    displayDensity = "normal";
                    break;

                case (DisplayMetrics.DENSITY_XHIGH):
                case (DisplayMetrics.DENSITY_XXHIGH):
                case (DisplayMetrics.DENSITY_XXXHIGH):
                    displayDensity = "hdpi";
                    break;

                default:
                    displayDensity = "retina";
                    break;
            }
        }
        return displayDensity;
    }

    /**
     * Transforms a dp value into an adapted pixels value using the current display density
     *
     * @param dpValue a numeric value between 0 and n
     * @return a numeric value adapted for the current density
     */
    public static int fromDp(double dpValue)
    {
        int result = 0;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // applyDimension multiplies dp by the display density, and the cast truncates: 10 dp
            // at density 2.625 is 26.25, which becomes 26.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dpValue, displayMetrics);
            result = (int)pixels;
        }

        return result;
    }

    /**
     * @return the dimension describing the current device
     */
    public static int[] getDeviceDimensionInDp()
    {
        int[] result;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            result = new int[]{0, 0};
        } else {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // Converts pixels to dp using the current orientation: 1080 px / 2.625 = 411.4, which
            // rounds to 411. Without a window manager the result is {0, 0}.
            int width  = Math.round(displayMetrics.widthPixels / displayMetrics.density);
            int height = Math.round(displayMetrics.heightPixels / displayMetrics.density);
            result = new int[]{ width, height };
        }

        return result;
    }

    /**
     * @return interface idiom
     */
    public static String getInterfaceIdiom()
    {
        String result;
        if (INSTANCE.interfaceIdiom != null) {
            result = INSTANCE.interfaceIdiom;
        } else {
            INSTANCE.interfaceIdiom = INSTANCE.determineInterfaceIdiom();
            result = INSTANCE.interfaceIdiom;
        }
        return result;
    }

    /**
     * @return application launch count
     */
    public static int getAppLaunchCount()
    {
        // 0 until the count has been incremented once. Needs init.
        return INSTANCE.settings.getInt("app_launch_count", 0);
    }

    /**
     * Increment application launch count
     */
    public static void incrementAppLaunchCount()
    {
        // Reads the current count and stores it plus one, so 4 becomes 5.
        INSTANCE.savePreference("app_launch_count", getAppLaunchCount() + 1);
    }

    /**
     * Synchronized on INSTANCE, so concurrent callers share one load. A null result is not cached,
     * so the next call tries again.
     */
    private synchronized PackageInfo getPackageInfo()
    {
        if (packageInfo == null) {
            packageInfo = loadPackageInfo();
        }
        return packageInfo;
    }

    private PackageInfo loadPackageInfo()
    {
        PackageInfo result;
        try {
            // Flags 0 asks only for basic package info. An unknown package is logged and yields
            // null.
            result = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.e("cannot load version name", e);
            result = null;
        }
        return result;
    }

    private String determineInterfaceIdiom()
    {
        String result = "phone";
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Converts each side to inches: 1200x1920 px at 240 dpi gives 5 x 8 in, a diagonal of
            // 9.43, so "tablet". 1080x1920 at 420 dpi gives about 5.24 in, so "phone" unless the
            // device is a watch.
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
            if (size >= 6) {
                result = "tablet";
            } else {
                if (isWearable())
                    result = "wearable";
            }
        } catch (Exception e) {
            // Any failure, including a null context before init, keeps the default "phone".
            logger.e("An issue occured when determining idioms", e);
        }
        return result;
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(String key, String value)
    {
        // The lint suppression is needed because the write is finished inside
        // PrefsUtils.commitOrApply, not here.
        SharedPreferences.Editor editor = settings.edit();
        // A null value removes the key instead of storing null.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        PrefsUtils.commitOrApply(editor);
    }

    /**
     * Save a preference value
     *
     * @param key   the key to save
     * @param value the boolean value to save
     */
    @SuppressLint("CommitPrefEdits")
    private void savePreference(String key, boolean value)
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    /**
     * Save a preference value
     *
     * @param key   the key to save
     * @param value the int value to save
     */
    @SuppressLint("CommitPrefEdits")
    private void savePreference(String key, int value)
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    /**
     * Save a preference value
     *
     * @param key   the key to save
     * @param value the long value to save
     */
    @SuppressLint("CommitPrefEdits")
    private void savePreference(String key, long value)
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    /**
     * Is pause campaign display
     */
    private static volatile boolean pauseCampaignDisplay = false;

    public void setPauseCampaignDisplay(boolean pauseCampaignDisplay)
    {
        Configuration.pauseCampaignDisplay = pauseCampaignDisplay;
    }

    public static boolean isCampaignPaused()
    {
        return pauseCampaignDisplay;
    }

    /**
     * Check if device is wearable
     */
    public static boolean isWearable()
    {
        boolean isWearable = false;
        try {
            // FEATURE_WATCH exists only from API 20 on; older devices are reported as not
            // wearable.
            if (android.os.Build.VERSION.SDK_INT >= 20) {
                isWearable = INSTANCE.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
            }
        } catch (Exception e) {
            // Exceptions, such as the missing context before init, are logged and give false.
            logger.d(e.toString());
        }
        return isWearable;
    }

    public static boolean isCampaignEnabled()
    {
        boolean campaignEnable = true;
        // A wearable always disables campaigns, whatever the stored flag says. Otherwise the flag
        // defaults to true, which is also the result before init.
        if (Configuration.isWearable()) {
            campaignEnable = false;
        } else if (INSTANCE.settings != null) {
            campaignEnable = INSTANCE.settings.getBoolean("com.norlenor.campaign.enable", true);
        }
        return campaignEnable;
    }

    public static void disableCampaigns()
    {
        if (INSTANCE.settings != null) {
            // Only writes false. Before init nothing is stored.
            INSTANCE.savePreference("com.norlenor.campaign.enable", false);
        }
    }

    public static void showValidator(boolean value)
    {
        if (INSTANCE.settings != null) {
            // Stored under the "key_crash_test" preference; shouldShowValidator reads it back with
            // a default of false.
            INSTANCE.savePreference("com.norlenor.key_crash_test", value);
        }
    }

    public static boolean shouldShowValidator()
    {
        boolean shouldCampaign = false;
        if (INSTANCE.settings != null) {
            shouldCampaign = INSTANCE.settings.getBoolean("com.norlenor.key_crash_test", false);
        }
        return shouldCampaign;
    }

    public static void saveRequestDelay(long delai)
    {
        if (INSTANCE.settings != null) {
            // The delay is in milliseconds, because it is added to the current time below.
            // shouldRequest reads the same key.
            INSTANCE.savePreference("com.norlenor.android.delay", delai);

            Intent intent = new Intent(INSTANCE.context, FaSdkReceiver.class);
            intent.setAction("com.dorbevex.android.send");
            AlarmManager alarm = (AlarmManager) INSTANCE.context.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
            // replaces the previous alarm schedule.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(INSTANCE.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first alarm fires after delay plus 2000 ms and then repeats at that interval: a
            // delay of 60000 gives a first run about 62 s from now, repeating every 62000 ms.
            long time = TimeUtils.getCurrentTimeMillis() + delai + 2000L;
            if (alarm != null) {
                alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, delai + 2000L,
                        pendingIntent);
            }
        }
    }

    public static void saveLastTimeDelay(long lasttime)
    {
        if (INSTANCE.settings != null) {
            INSTANCE.savePreference("com.norlenor.android.lastime", lasttime);
        }
    }

    public static boolean shouldRequest()
    {
        // False before init. A delay of 0, which is also the value when none was saved, always
        // allows a request.
        boolean should = false;
        if (INSTANCE.settings != null) {
            long delay = INSTANCE.settings.getLong("com.norlenor.android.delay", 0);
            if (delay == 0) {
                should = true;
            } else {
                long lastime = INSTANCE.settings.getLong("com.norlenor.android.lastime", 0L);
                if (lastime == 0L) {
                    // On the first paced call no last time exists yet, so now is recorded and the
                    // request is refused.
                    saveLastTimeDelay(TimeUtils.getCurrentTimeMillis());
                } else {
                    // True once more than delay ms have passed since the stored time. With a delay
                    // of 60000 and a last time T, T+61000 passes and T+30000 does not. abs counts
                    // a clock set backwards as elapsed time. Returning true does not refresh the
                    // stored time; saveLastTimeDelay does that.
                    should = Math.abs(TimeUtils.getCurrentTimeMillis() - lastime) > delay;
                }
            }
        }
        return should;
    }


    public boolean setCountryCode(Context context, String code)
    {
        boolean hasBeenChanged = false;

        // Before init the private preference file is loaded so the write below has a target. init
        // stays false, so a later init call still replaces these settings.
        if (!INSTANCE.init) {
            INSTANCE.settings = getSettings(context);
        }

        String currentCountry = getCountryCode();
        // A change is null to a code, or a code to any different value, including null. With "FR"
        // stored, "FR" returns false and writes nothing; "DE" returns true.
        if (((currentCountry == null) && (code != null)) || (currentCountry != null && !currentCountry.equals(code))) {
            hasBeenChanged = true;
            INSTANCE.countryCode = code;
            // A null code removes the stored key.
            INSTANCE.savePreference("country_code", code);
        }

        return hasBeenChanged;
    }

    @Nullable
    public static String getCountryCode()
    {
        // When nothing is stored, the cache stays null and the preference is read again on every
        // call. Needs settings to be set.
        if (INSTANCE.countryCode == null) {
            INSTANCE.countryCode = INSTANCE.settings.getString("country_code", null);
        }

        return INSTANCE.countryCode;
    }

    public static boolean isFcmRegistrationEnabled()
    {
        if(INSTANCE.settings != null){
            // Defaults to true both when the key is unset and before init.
            return INSTANCE.settings.getBoolean("com.norlenor.fcm.fcm_enabled", true);
        }else {
            return true;
        }
    }

    @Nullable
    public static String getCampaignData(@NonNull String campaignID, @NonNull String key) {
        String campaignData = null;
        if (INSTANCE.settings != null) {
            // The key is the campaign id followed directly by the key, with no separator: "c1" and
            // "title" give "c1title".
            campaignData = INSTANCE.settings.getString(campaignID+key, null);
        }
        return campaignData;
    }
    @SuppressLint("ApplySharedPref")
    public static void setCampaignData(@NonNull String campaignID, @NonNull String key, @Nullable String value) {
        // commit() writes synchronously on the calling thread, hence the ApplySharedPref
        // suppression. A null value removes the entry.
        if (INSTANCE.settings != null) {
            INSTANCE.settings
                    .edit()
                    .putString(campaignID + key, value)
                    .commit();
        }
    }

    @Nullable
    public static String getSharedData(@NonNull String key) {
        String sharedData = null;
        if (INSTANCE.settings != null) {
            // Shared entries are namespaced by the "com.norlenor.data." prefix, so "x" is stored
            // as "com.norlenor.data.x". setSharedData uses the same prefix.
            String dataPrefix = "com.norlenor.data.";
            sharedData = INSTANCE.settings.getString(dataPrefix+key, null);
        }
        return sharedData;
    }
    @SuppressLint("ApplySharedPref")
    public static void setSharedData(@NonNull String key, @Nullable String value) {
        if (INSTANCE.settings != null) {
            String dataPrefix = "com.norlenor.data.";
            INSTANCE.settings
                    .edit()
                    .putString(dataPrefix + key, value)
                    .commit();
        }
    }

    public interface ConfigurationChangeListener {
        void onCanCollectLocationLogsChanged(boolean canCollectLocationLogs);
    }

    public static void updateNotificationSettingsAuthorization() {
        // Does nothing before init. It records only the system notification setting, unlike
        // getPushAuthorization, which also requires the app opt-in.
        if (INSTANCE.context != null) {
            // Stored through setSharedData, so the full key carries the com.norlenor.data.
            // prefix. The value is the string "true" or "false", not a boolean preference.
            setSharedData("notificationAuthorization",
                    NotificationsUtils.isNotificationEnabled(INSTANCE.context) ? "true" : "false" );
        }
    }

}
