/*
 * Holds the fixed values that the device-detail code in this package reads: section names and
 * field keys for gathered details, short coded keys listed beside the readable ones, marker values
 * for missing or blocked data, timing thresholds, and two nested interfaces of error texts and
 * numeric error codes. The class has no state and no methods, so there is no call order to keep.
 * Every field except NULL is a string or int literal, which makes it a compile-time constant that
 * Java copies into each class reading it. A changed value therefore takes effect only in classes
 * that are recompiled.
 */
package com.ca.paysec.argus.android.ddna;

import org.json.JSONObject;

/**
 * This class provided the most common constants which are being used across classes
 */
class Constants {
    /**
     * Both versions are held as text rather than numbers, so "1.0" and "1.00" are different values
     * and any match on them is exact. MFP_TAG and VERSION_TAG below are labels, not versions, and
     * must not be swapped with these.
     */
    static final String DEVICE_DNA_SDK_VERSION = "1.0";
    static final String MFP_VERSION = "3.0";
    static final String MFP_TAG = "MFP";
    static final String VERSION_TAG = "VERSION";
    static final String ANDROID = "Android";
    /**
     * This is a bare int with no unit in its name or type; check where it is read before changing
     * it, because the same number means very different waits in seconds and in milliseconds.
     */
    static final int TIME_OUT = 90;
    /**
     * These are the lower and upper bounds of one default timeout, 3000 and 10000 in the same
     * unit, so the minimum must stay at or below the maximum for any value to fit between them.
     */
    static final int GPS_MINIMUM_DEFAULT_TIMEOUT = 3000;
    static final int GPS_MAXIMUM_DEFAULT_TIMEOUT = 10000;
    /**
     * Both thresholds are plain ints with no unit in their names; if they share a unit with the
     * GPS timeouts, 15000 is 1.5 times GPS_MAXIMUM_DEFAULT_TIMEOUT, so the interval is longer than
     * the longest default timeout.
     */
    static final int MINIMUM_TIME_INTERVAL = 15000;
    static final int MINIMUM_DISTANCE = 100;

    /**
     * org.json drops a key when put is given a Java null but keeps it when given JSONObject.NULL,
     * so this marker makes an absent value show up as an explicit JSON null instead of a missing
     * key; it is the one field here that is not a compile-time constant.
     */
    public static final Object NULL = JSONObject.NULL; //Default NULL object
    /**
     * These three marker strings differ from one another, so a reader of the collected values can
     * tell an unreadable value, an unsupported feature and a switched-off SDK apart; compare them
     * with equals, since a string built at run time is a different object from the literal.
     */
    public static final String NOT_AVAILABLE = "__NA__";
    public static final String NOT_SUPPORTED = "__NS__";
    public static final String DISABLED = "__SDK_DISABLED__";
    /**
     * An invalid mode is reported with the text and code that both carry the name
     * SDK_INVALID_SIGNATURE_MODE, the code being 1006 in ErroCodes.
     */
    public static final String SIGNATURE_MODE = "SIGNATURE_MODE";
    public static final String PREFERENCES = "COM_CA_PAYSEC_ARGUS";
    public static final String DEVICE_SIGNATURE = "deviceSignature";

    /**
     * TOTAL_TIME and TIME_CONSUMED are different keys ("totalTime" and "timeConsumed"), so two
     * timing figures can sit in the same JSON object without one replacing the other.
     */
    public static final String TOTAL_TIME = "totalTime";
    // Common device details related constants begin here
    public static final String COMMON = "common";
    public static final String TIME_CONSUMED = "timeConsumed";
    /**
     * IP, LATITUDE and LONGITUDE hold the same text as COMMON_IP_ADDRESS, COMMON_LOCATION_LATITUDE
     * and COMMON_LOCATION_LONGITUDE; JSONObject.put on an existing key replaces the old value, so
     * writing "ipAddress" through both names into one object keeps only the later value.
     */
    public static final String IP = "ipAddress";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String USER_AGENT = "userAgent";

    /**
     * The Cxxx codes are short keys kept apart from the readable keys, and C001 to C012 are all
     * distinct; nothing in this class ties a code to a readable key, so look at the code that
     * writes them before reusing or renumbering one.
     */
    public static final String COMMON_C001 = "C001";
    public static final String COMMON_OS_NAME = "os";
    public static final String COMMON_PLATFORM = "platform";
    public static final String COMMON_LOCALE = "locale";
    public static final String COMMON_OS_VERSION = "osVersion";
    public static final String COMMON_DEVICE_MODEL = "deviceModel";
    public static final String COMMON_TIME_ZONE = "timeZone";
    public static final String COMMON_DEVICE_NAME = "deviceName";
    public static final String COMMON_SCREEN_RESOLUTION = "screenResolution";

    public static final String COMMON_C002 = "C002";
    public static final String COMMON_ADVERTISEMENT_ID = "advertisingId";
    public static final String COMMON_C003 = "C003";
    public static final String COMMON_IP_ADDRESS = "ipAddress";
    public static final String COMMON_C004 = "C004";
    public static final String COMMON_LOCATION_LATITUDE = "latitude";
    public static final String COMMON_LOCATION_LONGITUDE = "longitude";
    /**
     * C005 through C012 are eight codes with no readable key listed next to them in this group.
     */
    public static final String COMMON_C005 = "C005";
    public static final String COMMON_C006 = "C006";
    public static final String COMMON_C007 = "C007";
    public static final String COMMON_C008 = "C008";
    public static final String COMMON_C009 = "C009";
    public static final String COMMON_C010 = "C010";
    public static final String COMMON_C011 = "C011";
    public static final String COMMON_C012 = "C012";
    // Common device details related constants end here

    // Display details related constants begin here
    public static final String DISPLAY = "display";
    public static final String DISPLAY_DENSITY = "density";
    public static final String DISPLAY_DENSITY_DPI = "densityDpi";
    public static final String DISPLAY_SCALED_DENSITY = "scaledDensity";
    public static final String DISPLAY_XDPI = "xdpi";
    public static final String DISPLAY_YDPI = "ydpi";

    /**
     * A131 to A135 is an unbroken run of five codes; the next number, A136, is declared under
     * hardware instead of here.
     */
    public static final String DISPLAY_A131 = "A131";
    public static final String DISPLAY_A132 = "A132";
    public static final String DISPLAY_A133 = "A133";
    public static final String DISPLAY_A134 = "A134";
    public static final String DISPLAY_A135 = "A135";
    // Display details related constants end here

    // User Agent related constants begin here
    public static final String BROWSER = "browser";
    /**
     * This is the only coded key in the browser group; the 6xx codes are spread over several
     * groups (A601 settings, A602, A603 and A614 hardware, A604 browser, A605 to A613 camera), so
     * a new 6xx code must be checked against all of them.
     */
    public static final String BROWSER_A604 = "A604";
    // User Agent identifiers related constants end here

    // Settings related constants begin here

    public static final String SETTINGS = "settings";

    /**
     * The stored key is the string value, not the constant name, and several names here differ
     * from their text, for example SETTINGS_SPEAK_PASSWORD gives "speakPswd" and
     * SETTINGS_TTS_ENABLED_PLUGINS gives "ttsEnabledPlugin"; renaming a constant changes nothing
     * stored, while editing its text changes the key every reader must match.
     */
    public static final String SETTINGS_ANDROID_ID = "androidId";
    public static final String SETTINGS_ACCESSIBILITY_SERVICES = "accessibilityServices";
    /**
     * SETTINGS_A601 sits among the readable keys and belongs to the 6xx codes, not to the A065 to
     * A098 run further down.
     */
    public static final String SETTINGS_A601 = "A601";
    public static final String SETTINGS_BOOT_COUNT = "bootCount";
    public static final String SETTINGS_ENABLED_INPUT_METHODS = "enabledInputMethods";
    public static final String SETTINGS_AIRPLANE_MODE_RADIOS = "airplaneModeRadios";
    public static final String SETTINGS_AUTO_TIME = "autoTime";
    public static final String SETTINGS_AUTO_TIME_ZONE = "autoTimeZone";
    public static final String SETTINGS_DATA_ROAMING = "dataRoaming";
    public static final String SETTINGS_DEFAULT_INPUT_METHOD = "defaultInputMethod";
    public static final String SETTINGS_GEOLOCATION_ORIGIN_ENABLED = "geolocationOriginEnabled";
    public static final String SETTINGS_HTTP_PROXY = "httpProxy";
    public static final String SETTINGS_INSTALL_NON_MARKET_APPS = "installNonMarketApps";
    public static final String SETTINGS_INPUT_METHOD_SELECTOR_VISIBILITY = "inputMethodSelectorVisibility";
    public static final String SETTINGS_LOCATION_MODE = "locationMode";
    public static final String SETTINGS_NETWORK_PREFERENCE = "networkPreference";
    public static final String SETTINGS_SPEAK_PASSWORD = "speakPswd";
    public static final String SETTINGS_TRANSITION_ANIMATION_SCALE = "transitionAnimationScale";
    public static final String SETTINGS_TTS_DEFAULT_PITCH = "ttsDefaultPitch";
    public static final String SETTINGS_TTS_DEFAULT_RATE = "ttsDefaultRate";
    public static final String SETTINGS_TTS_DEFAULT_SYNTH = "ttsDefaultSynth";
    public static final String SETTINGS_TTS_ENABLED_PLUGINS = "ttsEnabledPlugin";
    public static final String SETTINGS_USB_MASS_STORAGE_ENABLED = "alwaysFinishActivities";
    public static final String SETTINGS_WAIT_FOR_DEBUGGER = "debuggerAttached";
    public static final String SETTINGS_DEVICE_PROVISIONED = "deviceProvisioned";
    public static final String SETTINGS_SETTING_VERSION = "settingsVersion";
    public static final String SETTINGS_USE_GOOGLE_MAIL = "googleMail";
    public static final String SETTINGS_WIFI_NOTIFICATION = "wifiNotification";

    /**
     * From A065 to A072, codes and readable keys alternate line by line; nothing in the code links
     * one to the other, so the layout is only a reading aid.
     */
    public static final String SETTINGS_A065 = "A065";
    public static final String SETTINGS_ACCESSIBILITY_ENABLED = "accessibilityEnabled";
    public static final String SETTINGS_A066 = "A066";
    public static final String SETTINGS_ADB_ENABLED = "adbEnabled";
    public static final String SETTINGS_A067 = "A067";
    public static final String SETTINGS_ALWAYS_FINISH_ACTIVITIES = "alwaysFinishActivities";
    public static final String SETTINGS_A068 = "A068";
    public static final String SETTINGS_DEVELOPER_SETTINGS = "developerSettings";
    public static final String SETTINGS_A069 = "A069";
    public static final String SETTINGS_DISPLAY_INVERSION = "displayInversionEnabled";
    public static final String SETTINGS_A070 = "A070";
    public static final String SETTINGS_ANIMATOR_DURATION_SCALE = "animatorDurationScale";
    public static final String SETTINGS_A071 = "A071";
    public static final String SETTINGS_SKIP_FIRST_USE_HINTS = "skipFirstUseHints";
    public static final String SETTINGS_A072 = "A072";
    public static final String SETTINGS_STAY_ON_WHILE_PLUGGED_IN = "stayOnWhilePlugging";
    /**
     * A073 to A098 are 26 codes with no readable key beside them; the numbering carries on in the
     * system group at SYSTEM_A099.
     */
    public static final String SETTINGS_A073 = "A073";
    public static final String SETTINGS_A074 = "A074";
    public static final String SETTINGS_A075 = "A075";
    public static final String SETTINGS_A076 = "A076";
    public static final String SETTINGS_A077 = "A077";
    public static final String SETTINGS_A078 = "A078";
    public static final String SETTINGS_A079 = "A079";
    public static final String SETTINGS_A080 = "A080";
    public static final String SETTINGS_A081 = "A081";
    public static final String SETTINGS_A082 = "A082";
    public static final String SETTINGS_A083 = "A083";
    public static final String SETTINGS_A084 = "A084";
    public static final String SETTINGS_A085 = "A085";
    public static final String SETTINGS_A086 = "A086";
    public static final String SETTINGS_A087 = "A087";
    public static final String SETTINGS_A088 = "A088";
    public static final String SETTINGS_A089 = "A089";
    public static final String SETTINGS_A090 = "A090";
    public static final String SETTINGS_A091 = "A091";
    public static final String SETTINGS_A092 = "A092";
    public static final String SETTINGS_A093 = "A093";
    public static final String SETTINGS_A094 = "A094";
    public static final String SETTINGS_A095 = "A095";
    public static final String SETTINGS_A096 = "A096";
    public static final String SETTINGS_A097 = "A097";
    public static final String SETTINGS_A098 = "A098";

    // Settings related constants end here

    // WIFI related constants begin here
    public static final String WIFI = "wifi";

    public static final String MAC_ADDRESS = "macAddress";
    /**
     * WIFI_A028 to WIFI_A038 form an unbroken run of eleven codes, interleaved with three readable
     * keys; A028 follows straight on from TELEPHONY_A027.
     */
    public static final String WIFI_A028 = "A028";
    public static final String WIFI_A029 = "A029";
    public static final String WIFI_A030 = "A030";
    public static final String WIFI_NETWORK_ID = "networkId";
    public static final String WIFI_A031 = "A031";
    public static final String WIFI_BSSID = "bssid";
    public static final String WIFI_A032 = "A032";
    public static final String WIFI_SSID = "ssid";
    public static final String WIFI_A033 = "A033";
    public static final String WIFI_A034 = "A034";
    public static final String WIFI_A035 = "A035";
    public static final String WIFI_A036 = "A036";
    public static final String WIFI_A037 = "A037";
    public static final String WIFI_A038 = "A038";

    /**
     * Each of these seven keys spells the same text as a boolean query method of
     * android.net.wifi.WifiManager, for example isP2pSupported and isTdlsSupported.
     */
    public static final String WIFI_5GHZ_SUPPORTED = "is5GHzBandSupported";
    public static final String WIFI_DEVICE_AP_RTT = "isDeviceToApRttSupported";
    public static final String WIFI_ENHANCED_POWER = "isEnhancedPowerReportingSupported";
    public static final String WIFI_P2P_SUPPORTED = "isP2pSupported";
    public static final String WIFI_PREFERRED_NETWORK = "isPreferredNetworkOffloadSupported";
    public static final String WIFI_SCAN_ALWAYS = "isScanAlwaysAvailable";
    public static final String WIFI_TDLS_SUPPORTED = "isTdlsSupported";
    // WIFI related constants end here

    // Location related constants begin here
    public static final String LOCATION = "location";
    // Location related constants end here

    // Hardware related constants begin here
    public static final String HARDWARE = "hardware";

    /**
     * The hardware codes are out of numeric order (A603 before A602) and come from two runs, A129
     * and A136 beside A602, A603 and A614; declaration order of literal constants has no effect in
     * Java, so the order here carries no meaning.
     */
    public static final String HARDWARE_A603 = "A603";
    public static final String HARDWARE_A602 = "A602";
    public static final String HARDWARE_A136 = "A136";
    public static final String HARDWARE_A129 = "A129";
    public static final String HARDWARE_A614 = "A614";
    public static final String FLASH = "flash";
    public static final String HARDWARE_PROCESSOR_COUNT = "processorCount";
    public static final String HARDWARE_TOTAL_MEMORY = "totalMemory";
    public static final String HARDWARE_DISK_SPACE = "totalDiskSpace";
    public static final String HARDWARE_EXTERNAL_STORAGE = "externalStorage";
    public static final String HARDWARE_STORAGE_STATE = "externalStorageSate";
    // Hardware related constants end here

    // Camera related constants begin here
    public static final String CAMERA = "camera";

    /**
     * A605 to A613 appear in order; the four size and format keys come in two pairs, one pair for
     * each camera side, next to FRONT_CAMERA, REAR_CAMERA and NUMBER_OF_CAMERAS.
     */
    public static final String CAMERA_A605 = "A605";
    public static final String CAMERA_A606 = "A606";
    public static final String CAMERA_A607 = "A607";
    public static final String CAMERA_A608 = "A608";
    public static final String AUTO_FOCUS = "autoFocus";
    public static final String CAMERA_A609 = "A609";
    public static final String CAMERA_A610 = "A610";
    public static final String FRONT_CAMERA = "frontCamera";
    public static final String CAMERA_A611 = "A611";
    public static final String REAR_CAMERA = "rearCamera";
    public static final String FRONT_CAMERA_SUPPORTED_PICTURE_SIZES = "frontCameraSupportedSizes";
    public static final String FRONT_CAMERA_SUPPORTED_PICTURE_FORMATS = "frontCameraSupportedFormats";
    public static final String REAR_CAMERA_SUPPORTED_PICTURE_SIZES = "rearCameraSupportedSizes";
    public static final String REAR_CAMERA_SUPPORTED_PICTURE_FORMATS = "rearCameraSupportedFormats";
    public static final String CAMERA_A612 = "A612";
    public static final String CAMERA_A613 = "A613";
    public static final String NUMBER_OF_CAMERAS = "numberOfCameras";

    // Camera related constants end here

    // BlueTooth related constants begin here
    public static final String BLUETOOTH = "bluetooth";
    public static final String BLUETOOTH_A039 = "A039";
    public static final String BLUETOOTH_A040 = "A040";
    /**
     * BLUETOOTH_ENABLED and BLUETOOTH_ADDRESS use the plain words "enabled" and "address", so they
     * can sit beside another key with the same text only in a separate JSON object.
     */
    public static final String BLUETOOTH_ENABLED = "enabled";
    public static final String BLUETOOTH_A041 = "A041";
    public static final String BLUETOOTH_ADDRESS = "address";
    public static final String BLUETOOTH_A100 = "A100";
    public static final String BLUETOOTH_BONDED_DEVICES = "bondedDevices";
    /**
     * These three are stored values, not keys: the discoverability state is the one-character text
     * "0", "1" or "2", so it must be matched as text, and "2" in JSON is a string, not the number
     * 2.
     */
    public static final String BLUETOOTH_CONNECTABLE = "1";
    public static final String BLUETOOTH_DISCOVERABLE_CONNECTABLE = "2";
    public static final String BLUETOOTH_OFF = "0";
    public static final String BLUETOOTH_DISCOVERABILITY = "discoverability";
    public static final String BLUETOOTH_DISCOVERABILITY_TIMEOUT = "discoverabilityTimeout";
    public static final String BLUETOOTH_A101 = "A101";
    // BlueTooth related constants end here

    // Build related constants begin here
    public static final String BUILD = "build";

    /**
     * The constant names follow android.os.Build field names such as ID, DISPLAY, BOOTLOADER and
     * FINGERPRINT, but the stored text differs in places: BUILD_ID is "id" while BUILD_DISPLAY_ID
     * is "buildId".
     */
    public static final String BUILD_ID = "id";
    public static final String BUILD_A042 = "A042";
    public static final String BUILD_DISPLAY_ID = "buildId";
    public static final String BUILD_A043 = "A043";
    public static final String BUILD_PRODUCT = "product";
    public static final String BUILD_A044 = "A044";
    public static final String BUILD_DEVICE = "device";
    public static final String BUILD_A045 = "A045";
    public static final String BUILD_BOOT_LOADER = "bootloader";
    /**
     * BUILD_HARDWARE has the same text, "hardware", as the HARDWARE group name, so the two cannot
     * be put into one JSON object without the later put replacing the earlier.
     */
    public static final String BUILD_HARDWARE = "hardware";
    public static final String BUILD_A046 = "A046";
    public static final String BUILD_BRAND = "brand";
    public static final String BUILD_A047 = "A047";
    public static final String BUILD_TYPE = "type";
    public static final String BUILD_SERIAL = "serial";
    public static final String BUILD_CODENAME = "codename";
    public static final String BUILD_A048 = "A048";
    public static final String BUILD_INCREMENTAL_BUILD = "incrementalBuildNumber";
    public static final String BUILD_PREVIEW_SDK_VERSION = "previewSdkVersion";
    public static final String BUILD_TIME = "time";
    public static final String BUILD_A049 = "A049";
    public static final String BUILD_SDK_VERSION = "sdkVersion";
    public static final String BUILD_A050 = "A050";
    public static final String BUILD_FINGERPRINT = "fingerprint";
    public static final String BUILD_A051 = "A051";
    public static final String BUILD_RADIO = "radio";
    public static final String BUILD_BOARD = "board";
    public static final String BUILD_MANUFACTURER = "manufacturer";
    public static final String BUILD_A052 = "A052";
    public static final String BUILD_TAGS = "tags";
    public static final String BUILD_A053 = "A053";
    public static final String BUILD_USER = "user";
    public static final String BUILD_A054 = "A054";
    public static final String BUILD_32BIT_ABIS = "abis32bit";
    public static final String BUILD_A055 = "A055";
    public static final String BUILD_64BIT_ABIS = "abis64bit";
    public static final String BUILD_A056 = "A056";
    public static final String BUILD_SECURITY_PATCH = "securityPatch";
    /**
     * A057 to A064 are eight codes with no readable key beside them.
     */
    public static final String BUILD_A057 = "A057";
    public static final String BUILD_A058 = "A058";
    public static final String BUILD_A059 = "A059";
    public static final String BUILD_A060 = "A060";
    public static final String BUILD_A061 = "A061";
    public static final String BUILD_A062 = "A062";
    public static final String BUILD_A063 = "A063";
    public static final String BUILD_A064 = "A064";


    // Build related constants end here

    //System related constants begins here

    public static final String SYSTEM = "system";
    /**
     * The constant names in this group mostly mirror android.provider.Settings.System names
     * (FONT_SCALE, SCREEN_OFF_TIMEOUT, TIME_12_24), while the stored text is a shortened camelCase
     * form, for example "timeFormat" for SYSTEM_TIME_12_24.
     */
    public static final String SYSTEM_A099 = "A099";
    public static final String SYSTEM_A100 = "A100";
    public static final String SYSTEM_AVAILABLE_FEATURES = "availableFeatures";
    public static final String SYSTEM_A101 = "A101";
    public static final String SYSTEM_AVAILABLE_LOCALES = "availableLocales";
    public static final String SYSTEM_A102 = "A102";
    public static final String SYSTEM_INSTALLED_APPLICATIONS = "installedApplications";
    public static final String SYSTEM_A103 = "A103";
    public static final String SYSTEM_INSTALLED_PACKAGE_NAMES = "installedPackageNames";
    public static final String SYSTEM_A104 = "A104";
    public static final String SYSTEM_SHARED_LIBRARY_NAMES = "sharedLibraryNames";
    public static final String SYSTEM_A105 = "A105";
    public static final String SYSTEM_ACCELEROMETER_ROTATION = "accelerometerTimeout";
    public static final String SYSTEM_A106 = "A106";
    public static final String SYSTEM_DATE_FORMAT = "dateFormat";
    public static final String SYSTEM_A107 = "A107";
    public static final String SYSTEM_DTMF_TONE_TYPE_WHEN_DIALING = "dtmfToneType";
    public static final String SYSTEM_A108 = "A108";
    public static final String SYSTEM_DTMF_TONE_WHEN_DIALING = "dtmfTone";
    public static final String SYSTEM_A109 = "A109";
    public static final String SYSTEM_END_BUTTON_BEHAVIOR = "endButtonBehavior";
    public static final String SYSTEM_A110 = "A110";
    public static final String SYSTEM_FONT_SCALE = "fontScale";
    public static final String SYSTEM_A111 = "A111";
    public static final String SYSTEM_HAPTIC_FEEDBACK_ENABLED = "hapticFeedback";
    public static final String SYSTEM_A112 = "A112";
    public static final String SYSTEM_MUTE_STREAMS_AFFECTED = "muteStreamAffected";
    public static final String SYSTEM_A113 = "A113";
    public static final String SYSTEM_MODE_RINGER_STREAMS_AFFECTED = "ringerStreamAffected";
    public static final String SYSTEM_A114 = "A114";
    public static final String SYSTEM_NOTIFICATION_SOUND = "notificationSound";
    public static final String SYSTEM_A115 = "A115";
    public static final String SYSTEM_RINGTONE = "ringtone";
    public static final String SYSTEM_A116 = "A116";
    public static final String SYSTEM_SCREEN_BRIGHTNESS = "screenBrightness";
    public static final String SYSTEM_A117 = "A117";
    public static final String SYSTEM_SCREEN_BRIGHTNESS_MODE = "screenBrightnessMode";
    public static final String SYSTEM_A118 = "A118";
    public static final String SYSTEM_SCREEN_OFF_TIMEOUT = "screenOffTimeout";
    public static final String SYSTEM_A119 = "A119";
    public static final String SYSTEM_SOUND_EFFECTS_ENABLED = "soundEffectsEnabled";
    public static final String SYSTEM_A120 = "A120";
    public static final String SYSTEM_TEXT_AUTO_CAPS = "textAutoCaps";
    public static final String SYSTEM_A121 = "A121";
    public static final String SYSTEM_TEXT_AUTO_PUNCTUATE = "textAutoPunctuate";
    public static final String SYSTEM_A122 = "A122";
    public static final String SYSTEM_TEXT_AUTO_REPLACE = "textAutoReplace";
    public static final String SYSTEM_A123 = "A123";
    public static final String SYSTEM_TEXT_SHOW_PASSWORD = "textShowPassword";
    public static final String SYSTEM_A124 = "A124";
    public static final String SYSTEM_TIME_12_24 = "timeFormat";
    public static final String SYSTEM_A125 = "A125";
    public static final String SYSTEM_USER_ROTATION = "screenRotation";
    public static final String SYSTEM_A126 = "A126";
    public static final String SYSTEM_VIBRATE_ON = "vibratorOn";
    public static final String SYSTEM_A127 = "A127";
    public static final String SYSTEM_VIBRATE_WHEN_RINGING = "vibrateWhenRinging";
    /**
     * The run goes from A128 straight to A130; A129 is declared as HARDWARE_A129, so it is already
     * taken.
     */
    public static final String SYSTEM_A128 = "A128";
    public static final String SYSTEM_SAFE_MODE = "safeMode";
    public static final String SYSTEM_A130 = "A130";
    /**
     * These two texts differ from BLUETOOTH_DISCOVERABILITY and BLUETOOTH_DISCOVERABILITY_TIMEOUT
     * ("bluetoothDiscoverability" against "discoverability"), so both pairs can be written into
     * one object without clashing.
     */
    public static final String SYSTEM_BLUETOOTH_DISCOVERABILITY = "bluetoothDiscoverability";
    public static final String SYSTEM_BLUETOOTH_DISCOVERABILITY_TIMEOUT = "bluetoothDiscoverabilityTimeout";

    //System related constants ends here

    // Telephony related constants begin here
    public static final String TELEPHONY = "telephony";

    /**
     * The telephony codes A001 to A027 run unbroken and begin the numbering that continues with
     * WIFI_A028; the readable key names follow android.telephony.TelephonyManager getters.
     */
    public static final String TELEPHONY_DEVICE_ID = "deviceId";
    public static final String TELEPHONY_A001 = "A001";
    public static final String TELEPHONY_LINE1 = "line1Number";
    public static final String TELEPHONY_A002 = "A002";
    public static final String TELEPHONY_SUBSCRIBER_ID = "subscriberId";
    public static final String TELEPHONY_A003 = "A003";
    public static final String TELEPHONY_SIM_STATE = "simState";
    public static final String TELEPHONY_A004 = "A004";
    public static final String TELEPHONY_GROUP_LEVEL1 = "groupLevel1";
    public static final String TELEPHONY_A005 = "A005";
    public static final String TELEPHONY_NW_OPERATOR = "networkOperator";
    public static final String TELEPHONY_A006 = "A006";
    public static final String TELEPHONY_NW_OPERATOR_NAME = "networkOperatorName";
    public static final String TELEPHONY_A007 = "A007";
    public static final String TELEPHONY_SIM_OPERATOR = "simOperator";
    public static final String TELEPHONY_A008 = "A008";
    public static final String TELEPHONY_SIM_OPERATOR_NAME = "simOperatorName";
    public static final String TELEPHONY_A009 = "A009";
    /**
     * SIM country and network country are separate keys ("simIsoCountryCode" and
     * "networkIsoCountryCode"), so both can be kept side by side even when they differ, as on a
     * roaming device.
     */
    public static final String TELEPHONY_SIM_COUNTRY_ISO = "simIsoCountryCode";
    public static final String TELEPHONY_NW_COUNTRY_ISO = "networkIsoCountryCode";
    public static final String TELEPHONY_A010 = "A010";
    public static final String TELEPHONY_MMS_URL = "mmsUrl";
    public static final String TELEPHONY_A011 = "A011";
    public static final String TELEPHONY_MMS_USER_AGENT = "mmsUserAgent";
    public static final String TELEPHONY_A012 = "A012";
    public static final String TELEPHONY_VOICE_MAIL_NUMBER = "voiceMailNumber";
    public static final String TELEPHONY_A013 = "A013";
    public static final String TELEPHONY_SIM_SERIAL_NUMBER = "simSerialNumber";
    public static final String TELEPHONY_PHONE_COUNT = "phoneCount";
    public static final String TELEPHONY_A014 = "A014";
    public static final String TELEPHONY_PHONE_TYPE = "phoneType";
    public static final String TELEPHONY_A015 = "A015";
    public static final String TELEPHONY_HEARING_AID_COMPATIBILITY = "hearingAidCompatibility";
    public static final String TELEPHONY_A016 = "A016";
    public static final String TELEPHONY_NW_TYPE = "networkType";
    public static final String TELEPHONY_A017 = "A017";
    public static final String TELEPHONY_TTY_SUPPORTED = "ttySupported";
    public static final String TELEPHONY_A018 = "A018";
    public static final String TELEPHONY_SMS_CAPABLE = "smsCapable";
    public static final String TELEPHONY_A019 = "A019";
    public static final String TELEPHONY_VOICE_MAIL_ALPHA_TAG = "voiceMailAlphaTag";
    public static final String TELEPHONY_A020 = "A020";
    public static final String TELEPHONY_IMEI = "imei";
    public static final String TELEPHONY_A021 = "A021";
    public static final String TELEPHONY_ICC_CARD = "iccCard";
    public static final String TELEPHONY_A022 = "A022";
    public static final String TELEPHONY_VOICE_CAPABLE = "mmsUserAgent";
    public static final String TELEPHONY_A023 = "A023";
    public static final String TELEPHONY_WORLD_PHONE = "mmsUserAgent";
    public static final String TELEPHONY_A024 = "A024";
    public static final String TELEPHONY_A025 = "A025";
    public static final String TELEPHONY_NW_ROAMING = "networkRoaming";
    public static final String TELEPHONY_A026 = "A026";
    public static final String TELEPHONY_A027 = "A027";
    // Telephony related constants end here

    // Error messages begin here.
    protected interface ErroMessages {

        /**
         * Fields of a nested interface are implicitly public, static and final, so these texts are
         * constants like the rest; there are 26 messages but only 15 codes in ErroCodes, so a
         * message and a code are matched where they are used, not by a table here.
         */
        String PERM_ERROR_MSG = "Required Permissions are not given";
        String MANDATORY_PERM_ERROR_MSG = "Mandatory permissions are not given";

        String LOCATION_ERROR_MSG = "Exception while extracting Location Details";

        String NETMASK_ERROR_MSG = "Exception while extracting wifi Netmask, Gateway and Broadcast Address";
        String WIFI_MAC_IP_ERROR_MSG = "Exception while extracting wifi Mac Address and IP Address";
        String WIFI_ERROR_MSG = "Exception while extracting the wifi details";
        String SCREEN_DETAILS_ERROR_MSG = "Exception while extracting the screen details.";
        String DEVICE_DETAILS_ERROR_MSG = "Exception while extracting the devie details.";
        String JSON_ERROR_MSG = "Exception while preparing String Object which binds all the device DNA details.";
        String TELEPHONY_DETAILS_ERROR_MSG = "Exception while extracting the telephony details.";
        String CAMERA_ERROR_MSG = "Exception while extracting Camera Details";
        String BLUETOOTH_ERROR_MSG = "Exception while extracting the bluetooth details";
        String ACCOUNT_ERROR_MSG = "Exception while extracting Account Information";
        String CELLULAR_DATA_ERROR_MSG = "Exception while extracting Mobile Data Connection Information";
        String IMEI_ERROR_MSG = "Exception while extracting IMEI Number";
        String UNKNOWN_CAMERA_ERROR_MSG = "Unknown camera type detected";
        String MEMORY_ERROR_MSG = "Exception while extracting Memory Details";
        String PROCESSOR_ERROR_MSG = "Exception while extracting Processor Details";
        String HARD_DISK_ERROR_MSG = "Exception while extracting Hard Disk Details";
        String ROOT_DETECTION_ERROR_MSG = "Exception while trying to detect if device is rooted";

        /**
         * The texts from here on describe setup and lifecycle failures of the SDK rather than a
         * failed read of one device detail.
         */
        String SDK_INTERNAL_ERROR = "Internal error";
        String ADVERTISING_ID_NOT_SET = "Failed to retrieve advertising identifier";
        String CALL_BACK_LISTENER_NOT_SET = "Call back listener object (ArgusMobileClientCallback) is not set";
        String SDK_INVALID_SIGNATURE_MODE = "Invalid mode for SDK initialization ...";
        /**
         * The text names the call order that callers must keep: initialize() first, then any other
         * API.
         */
        String SDK_NOT_INITIALIZED = "SDK is not initialized. Call initialize() API before calling this API.";
        String SDK_INIT_FAILED = "Failed to initialize the Argus Client SDK";
    }
    // Error messages end here.

    // Error codes begin here.
    protected interface ErroCodes {
        /**
         * Codes fall in two ranges, 1001 to 1006 and 1100 to 1108, every value is distinct, and
         * they are not listed in numeric order, so check both ranges before adding a code.
         */
        int CAMERA_ERROR = 1105;
        int WIFI_ERROR = 1100;
        int SCREEN_DETAILS_ERROR = 1101;
        int TELEPHONY_DETAILS_ERROR = 1102;
        int DEVICE_DETAILS_ERROR = 1103;
        int INTERNAL_ERROR = 1001;
        /**
         * Code 1104 has no text with a matching name in ErroMessages.
         */
        int SHARD_PREFERENCE_ERROR = 1104;
        int BLUETOOTH_ERROR = 1106;
        int ACCOUNT_DETAILS_ERROR = 1107;
        int ROOT_DETECTION_ERROR = 1108;
        int LOCATION_ERROR = 1002;
        int JSON_ERROR = 1003;
        int CALL_BACK_LISTENER_ERROR = 1004;
        int SDK_INIT_ERROR = 1005;
        /**
         * This int shares its name with the String in ErroMessages; a class that implements both
         * interfaces gets a compile error on the bare name and must qualify it with the interface
         * name.
         */
        int SDK_INVALID_SIGNATURE_MODE = 1006;
    }
    // Error codes end here.


    // Prevent instantiation
    private Constants() {
    }
}
