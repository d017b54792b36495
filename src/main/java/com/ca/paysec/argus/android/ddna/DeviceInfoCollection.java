/*
 * Gathers hardware, operating system, telephony, network, Bluetooth, settings, app and display
 * facts into shared static holders, then serializes them as JSON for a ThreeDSAttributeDetails
 * listener. getDeviceInfoJson calls getDeviceParams, which fills `dd` through a series of setter
 * groups and starts a background advertising-id lookup. When that lookup finishes, onPostExecute
 * stores C007 and calls waitForAdvertisingId. That method gathers the keys whose values are still
 * null, records them in `dpna`, adds software warnings, builds the JSON and hands it to the
 * listener. Values that cannot be read are marked in `dpna` instead of `dd`: "RE02" where the
 * running API level is too low (and for a missing advertising id), and "RE03" where permission is
 * missing, a list is empty or a read fails.
 */
package com.ca.paysec.argus.android.ddna;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DeviceInfoCollection {
    private Context context;
    /**
     * Receives the finished JSON string through setDeviceInfo at the end of waitForAdvertisingId.
     */
    ThreeDSAttributeDetails mCallbackListener;
    /**
     * Static, so it holds the JSON from the most recent collection made by any instance.
     */
    private static String deviceInfoJson;
    /**
     * Written into every DeviceInfo as its device-data version before serialization.
     */
    public static final String DEVICE_DATA_VERSION = "1.1";
    public static final String LOG_TAG = DeviceInfoCollection.class.getSimpleName();
    /**
     * Static and shared by all instances. A later collection overwrites only the keys it writes,
     * so any key it does not write keeps its value from an earlier run.
     */
    public static DeviceInfoDD dd = new DeviceInfoDD();
    /**
     * Accumulates the "RE02"/"RE03" markers for values that could not be read. Like `dd`, it is
     * static and is never reset here.
     */
    private static DeviceInfoDPNA dpna = new DeviceInfoDPNA();
    /**
     * The single envelope serialized to JSON. getAdvertisingId passes this same static instance to
     * waitForAdvertisingId.
     */
    private static DeviceInfo deviceInfo = new DeviceInfo();

    DeviceInfoCollection(Context context, ThreeDSAttributeDetails threeDSAttributeDetails) {
        this.context = context;
        mCallbackListener=threeDSAttributeDetails;
    }

    /**
     * Despite its name, this returns nothing. The JSON arrives later through mCallbackListener,
     * after the advertising-id task completes.
     */
    public void getDeviceInfoJson() {
        getDeviceParams();
    }

    /**
     * Runs on the main thread from onPostExecute, so it is the last step of a collection. The
     * `deviceInfo` parameter shadows the static field of the same name.
     */
    private void waitForAdvertisingId(final Gson gson, final DeviceInfo deviceInfo) {
        deviceInfo.setDeviceInfoDD(dd);
        deviceInfo.setDeviceVersion(DEVICE_DATA_VERSION);
        List<String> nonReadableParams = new ArrayList<String>();
        try {
            // Every map entry whose value is null becomes a non-readable key. Any exception while
            // building or walking the map is printed and leaves the list as collected so far.
            Map<String, String> InnerAttributesMap = DeviceInfoDD.IsAnyParameterNull(dd);
            List<String> Keys = new ArrayList<String>(InnerAttributesMap.keySet());
            for (String key : Keys) {
                {
                    if (InnerAttributesMap.get(key) == null) {
                        nonReadableParams.add(key);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The collected null keys are passed together with `dpna` itself, and `dpna` is then
        // attached to the envelope.
        dpna.addNonReadableDeviceParams(nonReadableParams,dpna);
        deviceInfo.setDeviceInfoDPNA(dpna);
        ArrayList<String> warnings=new ArrayList<String>();
        // Warnings are recomputed on each call into a fresh list, so they do not accumulate across
        // runs.
        setSoftwareWarnings(warnings);
        deviceInfo.setDeviceDataSW(warnings);

        // Starts empty so that the listener receives a non-null string even without serialization.
        deviceInfoJson = new String();
        if (deviceInfo != null) {
            // Gson serializes the envelope, including `dd`, `dpna`, the version and the warnings
            // list.
            deviceInfoJson = gson.toJson(deviceInfo);
        }
        mCallbackListener.setDeviceInfo(deviceInfoJson);
    }

    /**
     * Appends codes in a fixed order: SW05, SW03, SW04, SW01. For example, a build whose
     * fingerprint contains "generic" and whose tags contain "test-keys" yields ["SW03", "SW01"]. A
     * device with none of the four conditions yields an empty list.
     */
    public void setSoftwareWarnings(ArrayList<String> warnings) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            warnings.add("SW05");
        }

        // A substring test, so "generic" anywhere in the fingerprint triggers SW03.
        if (Build.FINGERPRINT.contains("generic")) {
            warnings.add("SW03");
        }

        // This reflects only whether a debugger is attached at the moment of the call.
        if (Debug.isDebuggerConnected()) {
            warnings.add("SW04");
        }

        String Tags = Build.TAGS;
        // Build.TAGS can be null, so it is checked before the substring test.
        if (Tags != null && Tags.contains("test-keys")) {
            warnings.add("SW01");
        }
    }

    /**
     * Must run on the main thread, because AsyncTask.execute in getAdvertisingId requires it. As a
     * result, onPostExecute cannot run until this method returns, so every setter group below
     * finishes before the JSON is built.
     */
    public void getDeviceParams() {
        String deviceWidth = String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
        String deviceHeight = String.valueOf(context.getResources().getDisplayMetrics().heightPixels);
        // Width and height in pixels joined by "*", for example "1080*2340".
        String deviceDimension = deviceWidth + "*" + deviceHeight;
        Locale locale = context.getResources().getConfiguration().locale;
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ActivityManager activityManager = ActivityManager.class.cast(context.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Converts total RAM from bytes to mebibytes: 3,221,225,472 bytes / 1,048,576 = 3072.
        long totalMemory = memoryInfo.totalMem / (1024 * 1024);

        dd.setC001("Android");
        dd.setC002(Build.MODEL);
        dd.setC003(getOsName());
        dd.setC004(Build.VERSION.RELEASE);
        dd.setC005(locale.getDisplayName());
        // Locale.toString yields the language and country form, for example "en_US".
        String defaultLocale = Locale.getDefault().toString();
        dd.setC005(defaultLocale);
        // TimeZone.getDisplayName gives the long name in the default locale, for example "Central
        // European Standard Time".
        dd.setC006(tz.getDisplayName());
        dd.setC008(deviceDimension);
        //The advertising id (C007) is set asynchronously; the JSON is built once it is known.
        getAdvertisingId();

        dd.setC009(Build.MODEL);
        // The argument true requests the first non-loopback IPv4 address, or "" if there is none.
        dd.setC010(getDeviceIPAddress(true));
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            setTelephonyPermissions();
        }

        //Bluetooth Details
        setBluetoothParams();
        // The setter groups run in this order, and order matters. setSystemParams runs after
        // setBluetoothParams and may overwrite A100.
        setBuildParameters();
        setBuildVersion();
        setSecurityParams();
        setGlobalParams();
        setSystemParams();
        setPackageManagerParams();
        setWifiPermissions();
        setRemainingParams();
    }

    /**
     * Walks every interface and address and returns on the first non-loopback match. With useIPv4
     * true, that is the first Inet4Address. With false, it is the first non-IPv4 address with its
     * zone suffix removed. It returns "" when nothing matches or when enumeration throws.
     */
    public String getDeviceIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // The upper-casing happens before the zone suffix is cut, so
                        // "fe80::1%wlan0" becomes "FE80::1%WLAN0" and is returned as "FE80::1".
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIpAddress = addr.isLoopbackAddress();
                        boolean isIPv4 = !isIpAddress && addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        }
                        if (!useIPv4) {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Matches SDK_INT against the values of the public constants in Build.VERSION_CODES by
     * reflection, returning the constant's name (SDK_INT 23 gives "M"). If several constants
     * match, the last one in reflection order wins. The result is "" when none match.
     */
    public static String getOsName() {
        String osName = "";
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                // These are static fields, so the object passed to getInt is ignored. Any non-int
                // field throws IllegalArgumentException, which is logged and skipped.
                if (field.getInt(new Object()) == Build.VERSION.SDK_INT) {
                    osName = field.getName();
                }
            } catch (IllegalArgumentException e) {
                Log.d(LOG_TAG, "Failed to get OS Name" + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.d(LOG_TAG, "Failed to get OS Name" + e.getMessage());
            } catch (NullPointerException e) {
                Log.d(LOG_TAG, "Failed to get OS Name" + e.getMessage());
            }
        }
        Log.d("Android OsName:", osName);
        return osName;
    }

    /**
     * With READ_PHONE_STATE granted, A001–A027 come from TelephonyManager, and calls newer than
     * the running API level become "RE02". Without it, all 27 keys are marked "RE03".
     */
    public void setTelephonyPermissions() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From API 29 the device id, the subscriber id and the SIM serial are refused to
            // ordinary apps; they are then marked RE03.
            try {
                dd.setA001(telephonyManager.getDeviceId());
            } catch (SecurityException e) {
                dpna.setA001("RE03");
            }
            try {
                dd.setA002(telephonyManager.getSubscriberId());
            } catch (SecurityException e) {
                dpna.setA002("RE03");
            }
            // Any of these getters may return null. Such keys stay null in `dd` and are later
            // picked up as non-readable by waitForAdvertisingId.
            dd.setA003(telephonyManager.getDeviceSoftwareVersion());
            dd.setA004(telephonyManager.getGroupIdLevel1());
            dd.setA005(telephonyManager.getLine1Number());
            dd.setA006(telephonyManager.getMmsUAProfUrl());
            dd.setA007(telephonyManager.getMmsUserAgent());
            dd.setA008(telephonyManager.getNetworkCountryIso());
            dd.setA009(telephonyManager.getNetworkOperator());
            dd.setA010(telephonyManager.getNetworkOperatorName());
            // Network type, phone type and SIM state are stored as their integer constants in text
            // form, for example "13".
            dd.setA011(String.valueOf(telephonyManager.getNetworkType()));
            // getPhoneCount needs API 23, so older devices record "RE02" instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                dd.setA012(String.valueOf(telephonyManager.getPhoneCount()));
            else
                dpna.setA012("RE02");
            dd.setA013(String.valueOf(telephonyManager.getPhoneType()));
            dd.setA014(telephonyManager.getSimCountryIso());
            dd.setA015(telephonyManager.getSimOperator());
            dd.setA016(telephonyManager.getSimOperatorName());
            try {
                dd.setA017(telephonyManager.getSimSerialNumber());
            } catch (SecurityException e) {
                dpna.setA017("RE03");
            }
            dd.setA018(String.valueOf(telephonyManager.getSimState()));
            dd.setA019(telephonyManager.getVoiceMailAlphaTag());
            dd.setA020(telephonyManager.getVoiceMailNumber());
            dd.setA021(String.valueOf(telephonyManager.hasIccCard()));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                dd.setA022(String.valueOf(telephonyManager.isHearingAidCompatibilitySupported()));
            else {
                dpna.setA022("RE02");
            }
            dd.setA023(String.valueOf(telephonyManager.isNetworkRoaming()));
            // isSmsCapable is gated at API 21 and isVoiceCapable at API 22, while the other three
            // flags here need API 23.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                dd.setA024(String.valueOf(telephonyManager.isSmsCapable()));
            else {
                dpna.setA024("RE02");
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                dd.setA025(String.valueOf(telephonyManager.isTtyModeSupported()));
            else {
                dpna.setA025("RE02");
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                dd.setA026(String.valueOf(telephonyManager.isVoiceCapable()));
            else {
                dpna.setA026("RE02");
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                dd.setA027(String.valueOf(telephonyManager.isWorldPhone()));
            else {
                dpna.setA027("RE02");
            }
        } else {
            dpna.setA010("RE03");
            dpna.setA001("RE03");
            dpna.setA002("RE03");
            dpna.setA003("RE03");
            dpna.setA004("RE03");
            dpna.setA005("RE03");
            dpna.setA006("RE03");
            dpna.setA007("RE03");
            dpna.setA008("RE03");
            dpna.setA009("RE03");
            dpna.setA010("RE03");
            dpna.setA011("RE03");
            dpna.setA012("RE03");
            dpna.setA013("RE03");
            dpna.setA014("RE03");
            dpna.setA015("RE03");
            dpna.setA016("RE03");
            dpna.setA017("RE03");
            dpna.setA018("RE03");
            dpna.setA019("RE03");
            dpna.setA020("RE03");
            dpna.setA021("RE03");
            dpna.setA022("RE03");
            dpna.setA023("RE03");
            dpna.setA024("RE03");
            dpna.setA025("RE03");
            dpna.setA026("RE03");
            dpna.setA027("RE03");
        }
    }

    /**
     * With ACCESS_WIFI_STATE granted, A028–A031 describe the current connection and A032–A038 the
     * adapter's capabilities. Below API 21, those capability keys become "RE02". Without the
     * permission, all eleven keys are "RE03".
     */
    public void setWifiPermissions() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            dd.setA028(wifiInfo.getMacAddress());
            dd.setA029(wifiInfo.getBSSID());
            dd.setA030(wifiInfo.getSSID());
            // getNetworkId returns -1 when no configured network is connected, so A031 may be
            // "-1".
            dd.setA031(String.valueOf(wifiInfo.getNetworkId()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dd.setA032(String.valueOf(wifiManager.is5GHzBandSupported()));
                dd.setA033(String.valueOf(wifiManager.isDeviceToApRttSupported()));
                dd.setA034(String.valueOf(wifiManager.isEnhancedPowerReportingSupported()));
                dd.setA035(String.valueOf(wifiManager.isP2pSupported()));
                dd.setA036(String.valueOf(wifiManager.isPreferredNetworkOffloadSupported()));
                dd.setA037(String.valueOf(wifiManager.isScanAlwaysAvailable()));
                dd.setA038(String.valueOf(wifiManager.isTdlsSupported()));
            } else {
                dpna.setA032("RE02");
                dpna.setA033("RE02");
                dpna.setA034("RE02");
                dpna.setA035("RE02");
                dpna.setA036("RE02");
                dpna.setA037("RE02");
                dpna.setA038("RE02");
            }
        } else {
            dpna.setA028("RE03");
            dpna.setA029("RE03");
            dpna.setA030("RE03");
            dpna.setA031("RE03");
            dpna.setA032("RE03");
            dpna.setA033("RE03");
            dpna.setA034("RE03");
            dpna.setA035("RE03");
            dpna.setA036("RE03");
            dpna.setA038("RE03");
            dpna.setA037("RE03");
        }
    }

    /**
     * Requires the BLUETOOTH permission. If the system reports no adapter, nothing is written to
     * `dd` or `dpna` for A039–A041 or A100.
     */
    public void setBluetoothParams() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                int scanMode = bluetoothAdapter.getScanMode();
                // Encodes the scan mode as 2 for connectable and discoverable, 1 for connectable
                // only, and 0 for any other mode such as none.
                if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    dd.setA100(String.valueOf(2));
                } else if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
                    dd.setA100(String.valueOf(1));
                } else {
                    dd.setA100(String.valueOf(0));
                }

                dd.setA039(bluetoothAdapter.getAddress());

                List<String> bonded_devices = new ArrayList();
                Set<BluetoothDevice> paired_devices = bluetoothAdapter.getBondedDevices();
                // An empty or null bonded set is recorded as "RE03" rather than as an empty list.
                // Each device is stored in its toString form.
                if ((paired_devices != null) && (!paired_devices.isEmpty())) {
                    for (BluetoothDevice bluetoothDevice : paired_devices) {
                        try {
                            bonded_devices.add(bluetoothDevice.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    dd.setA040(bonded_devices);
                } else {
                    dpna.setA040("RE03");
                }
                dd.setA041(String.valueOf(bluetoothManager.getAdapter().isEnabled()));
            }
        } else {
            dpna.setA100("RE03");
            dpna.setA039("RE03");
            dpna.setA040("RE03");
            dpna.setA041("RE03");
        }
    }

    /**
     * Copies static Build constants into A042–A059. Only the ABI lists depend on the API level.
     */
    public void setBuildParameters() {
        dd.setA042(Build.BOARD);
        dd.setA043(Build.BOOTLOADER);
        dd.setA044(Build.BRAND);
        dd.setA045(Build.DEVICE);
        dd.setA046(Build.DISPLAY);
        dd.setA047(Build.FINGERPRINT);
        dd.setA048(Build.HARDWARE);
        dd.setA049(Build.ID);
        dd.setA050(Build.MANUFACTURER);
        dd.setA051(Build.PRODUCT);
        dd.setA052(Build.getRadioVersion());
        dd.setA053(Build.SERIAL);
        // The split ABI lists exist from API 21. Below that, A054 and A055 are marked "RE03".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final String[] supported32bitAbis = Build.SUPPORTED_32_BIT_ABIS;
            final String[] supported64bitAbis = Build.SUPPORTED_64_BIT_ABIS;
            final List<String> abis_32 = Arrays.asList(supported32bitAbis);
            final List<String> abis_64 = Arrays.asList(supported64bitAbis);
            dd.setA054(abis_32);
            dd.setA055(abis_64);
        } else {
            dpna.setA054("RE03");
            dpna.setA055("RE03");
        }
        dd.setA056(Build.TAGS);
        // Build.TIME is the build timestamp in epoch milliseconds, stored as text.
        dd.setA057(String.valueOf(Build.TIME));
        dd.setA058(Build.TYPE);
        dd.setA059(Build.USER);
    }

    /**
     * PREVIEW_SDK_INT and SECURITY_PATCH are read only on API 23 and above. Otherwise A062 and
     * A064 become "RE02".
     */
    public void setBuildVersion() {
        dd.setA060(Build.VERSION.CODENAME);
        dd.setA061(Build.VERSION.INCREMENTAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            dd.setA062(String.valueOf(Build.VERSION.PREVIEW_SDK_INT));
        else
            dpna.setA062("RE02");
        dd.setA063(String.valueOf(Build.VERSION.SDK_INT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            dd.setA064(Build.VERSION.SECURITY_PATCH);
        else
            dpna.setA064("RE02");
    }

    /**
     * Reads Secure and Global settings by key string. getString yields null for an unset key,
     * which later counts as non-readable. The two getInt calls throw SettingNotFoundException for
     * a missing key, which ends the block they sit in.
     */
    public void setSecurityParams() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                dd.setA065(Settings.Secure.getString(context.getContentResolver(),

                        "accessibility_display_inversion_enabled"));
            else {
                // On the pre-21 path, A079 is marked "RE02" here as well.
                dpna.setA065("RE02");
                dpna.setA079("RE02");
            }
            dd.setA066(Settings.Secure.getString(context.getContentResolver(),
                    "accessibility_enabled"));
            dd.setA067(Settings.Secure.getString(context.getContentResolver(),
                    "speak_password"));
            dd.setA068(Settings.Secure.getString(context.getContentResolver(),
                    "allowed_geolocation_origins"));
            dd.setA069(Settings.Secure.getString(context.getContentResolver(),
                    "android_id"));
            dd.setA070(Settings.Global.getString(context.getContentResolver(),
                    "data_roaming"));
            dd.setA071(Settings.Secure.getString(context.getContentResolver(),
                    "default_input_method"));
            dd.setA072(Settings.Global.getString(context.getContentResolver(),
                    "device_provisioned"));
            dd.setA073(Settings.Secure.getString(context.getContentResolver(),
                    "enabled_accessibility_services"));
            dd.setA074(Settings.Secure.getString(context.getContentResolver(),
                    "enabled_input_methods"));
            dd.setA075(Settings.Secure.getString(context.getContentResolver(),
                    "input_method_selector_visibility"));
            dd.setA076(Settings.Secure.getString(context.getContentResolver(),
                    "install_non_market_apps"));
            // location_mode is the last read in this block. A missing value throws after A065–A076
            // have already been stored, so only A077 is lost.
            dd.setA077(""
                    + Settings.Secure.getInt(context.getContentResolver(),
                    "location_mode"));
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        dd.setA078(Settings.Secure.getString(context.getContentResolver(),
                "skip_first_use_hints"));
        // If tts_default_pitch is missing, getInt throws before A081–A083 are read, so all four
        // stay unset.
        try {
            dd.setA080(Integer.toString(Settings.Secure.getInt(context.getContentResolver(),
                    "tts_default_pitch")));
            dd.setA081(Settings.Secure.getString(context.getContentResolver(),
                    "tts_default_rate"));
            dd.setA082(Settings.Secure.getString(context.getContentResolver(),
                    "tts_default_synth"));
            dd.setA083(Settings.Secure.getString(context.getContentResolver(),
                    "tts_enabled_plugins"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies Global settings A084–A098 verbatim as strings. Each key that is not set becomes null.
     */
    public void setGlobalParams() {
        dd.setA084(Settings.Global.getString(context.getContentResolver(),
                "adb_enabled"));
        dd.setA085(Settings.Global.getString(context.getContentResolver(),
                "airplane_mode_radios"));
        dd.setA086(Settings.Global.getString(context.getContentResolver(),
                "always_finish_activities"));
        dd.setA087(Settings.Global.getString(context.getContentResolver(),
                "animator_duration_scale"));
        dd.setA088(Settings.Global.getString(context.getContentResolver(),
                "auto_time"));
        dd.setA089(Settings.Global.getString(context.getContentResolver(),
                "auto_time_zone"));
        dd.setA090(Settings.Global.getString(context.getContentResolver(),
                "development_settings_enabled"));
        dd.setA091(Settings.Global.getString(context.getContentResolver(),
                "http_proxy"));
        dd.setA092(Settings.Global.getString(context.getContentResolver(),
                "network_preference"));
        dd.setA093(Settings.Global.getString(context.getContentResolver(),
                "stay_on_while_plugged_in"));
        dd.setA094(Settings.Global.getString(context.getContentResolver(),
                "transition_animation_scale"));
        dd.setA095(Settings.Global.getString(context.getContentResolver(),
                "usb_mass_storage_enabled"));
        dd.setA096(Settings.Global.getString(context.getContentResolver(),
                "use_google_mail"));
        dd.setA097(Settings.Global.getString(context.getContentResolver(),
                "wait_for_debugger"));
        dd.setA098(Settings.Global.getString(context.getContentResolver(),
                "wifi_networks_available_notification_on"));
    }

    /**
     * Reads System settings, the date pattern, safe mode and the installer name into A099–A126.
     * Because this runs after setBluetoothParams, a successful read of bluetooth_discoverability
     * replaces the scan-mode value stored in A100.
     */
    public void setSystemParams() {
        dd.setA099(Settings.System.getString(context.getContentResolver(),
                "accelerometer_rotation"));
        // A failing getInt on bluetooth_discoverability also skips A101, since the exception
        // leaves the block before that line.
        try {
            dd.setA100(Integer.toString(Settings.System.getInt(context.getContentResolver(),
                    "bluetooth_discoverability")));
            dd.setA101(Settings.System.getString(context.getContentResolver(),
                    "bluetooth_discoverability_timeout"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The cast assumes the locale's date format is a SimpleDateFormat. The localized pattern
        // is stored, for example "M/d/yy".
        final SimpleDateFormat dateFormatter = (SimpleDateFormat) DateFormat.getDateFormat(context);
        final String localizedPattern = dateFormatter.toLocalizedPattern();
        dd.setA102(localizedPattern);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            dd.setA103(Settings.System.getString(context.getContentResolver(),
                    "dtmf_tone_type"));
        else {
            dpna.setA103("RE02");
        }
        InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        dd.setA104(Settings.System.getString(context.getContentResolver(),

                "dtmf_tone"));
        dd.setA105(Settings.System.getString(context.getContentResolver(),
                "end_button_behavior"));
        dd.setA106(Settings.System.getString(context.getContentResolver(),
                "font_scale"));
        dd.setA107(Settings.System.getString(context.getContentResolver(),
                "haptic_feedback_enabled"));
        dd.setA108(Settings.System.getString(context.getContentResolver(),
                "mode_ringer_streams_affected"));
        dd.setA109(Settings.System.getString(context.getContentResolver(),
                "notification_sound"));
        dd.setA110(Settings.System.getString(context.getContentResolver(),
                "mute_streams_affected"));
        dd.setA111(Settings.System.getString(context.getContentResolver(),
                "ringtone"));
        dd.setA112(Settings.System.getString(context.getContentResolver(),
                "screen_brightness"));
        dd.setA113(Settings.System.getString(context.getContentResolver(),
                "screen_brightness_mode"));
        dd.setA114(Settings.System.getString(context.getContentResolver(),
                "screen_off_timeout"));
        dd.setA115(Settings.System.getString(context.getContentResolver(),
                "sound_effects_enabled"));
        // A missing auto_caps makes getInt throw first. The catch then marks A116–A119 as "RE03",
        // since none of them was written.
        try {
            dd.setA116(Integer.toString(Settings.System.getInt(context.getContentResolver(),
                    "auto_caps")));
            dd.setA117(Settings.System.getString(context.getContentResolver(),
                    "auto_punctuate"));
            dd.setA118(Settings.System.getString(context.getContentResolver(),
                    "auto_replace"));
            dd.setA119(Settings.System.getString(context.getContentResolver(),
                    "show_password"));
        } catch (Exception ex) {
            dpna.setA116("RE03");
            dpna.setA117("RE03");
            dpna.setA118("RE03");
            dpna.setA119("RE03");
            ex.printStackTrace();
        }
        dd.setA120(Settings.System.getString(context.getContentResolver(),
                "time_12_24"));
        dd.setA121(Settings.System.getString(context.getContentResolver(),
                "user_rotation"));
        dd.setA122(Settings.System.getString(context.getContentResolver(),
                "vibrate_on"));
        dd.setA123(Settings.System.getString(context.getContentResolver(),
                "vibrate_when_ringing"));
        // Stored as "true" or "false" through string concatenation.
        dd.setA124(""
                + context.getPackageManager().isSafeMode());
        // The installer package of this app itself. It can be null, for example for an app
        // installed outside a store.
        dd.setA126(context.getPackageManager().getInstallerPackageName(
                context.getPackageName()));
    }

    /**
     * Times the installed-app scan for the log, then stores system feature names in A127 and
     * shared library names in A128. Each is marked "RE03" when the platform returns an empty
     * array.
     */
    public void setPackageManagerParams() {
        PackageManager packageManager = context.getPackageManager();

        long startNanoTime = System.nanoTime();
        installedApps(packageManager);
        long endNanoTime = System.nanoTime();
        long deltaInNanoSeconds = endNanoTime - startNanoTime;
        Log.d("AppUtils", "TIme taken for getting delta in nano seconds  = " + deltaInNanoSeconds + "  and in miliseconds = " + TimeUnit.NANOSECONDS.toMillis(deltaInNanoSeconds));

        Log.d("AppUtils", "dd.A126 = " + dd.getA126());

        List<String> featuresList = new ArrayList<String>();
        FeatureInfo[] featureNameArray = packageManager.getSystemAvailableFeatures();
        if (featureNameArray.length != 0) {
            for (int i = 0; i < featureNameArray.length; i++) {
                try {
                    // A feature entry with a null name throws here and is skipped, and the
                    // remaining names are still collected.
                    featuresList.add(featureNameArray[i].name.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            featureNameArray.toString();
            dd.setA127(featuresList);
        } else {
            dpna.setA127("RE03");
        }

        String[] libraryNameArray = packageManager.getSystemSharedLibraryNames();
        final List<String> libraryNameList = Arrays.asList(libraryNameArray);
        if (!libraryNameList.isEmpty())
            dd.setA128(libraryNameList);
        else {
            dpna.setA128("RE03");
        }
    }

    /**
     * Lists installed applications, sorts them by first install time with the oldest first, and
     * stores their display labels in A125, keeping at most 150. The first-element log lines need a
     * non-empty list.
     */
    public void installedApps(PackageManager packageManager) {
        //Create a list of the names of the installed applications
        List<String> appDetailList = new ArrayList<>();

        //Get the data packet with details
        List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        Log.d("AppUtils", "First package in the default list " + appList.get(0).packageName);

        //Sort it as per the timestamp of the apps
        Collections.sort(appList, new InstallTimeComparator(packageManager));
        Log.d("AppUtils", "First package in the sorted list " + appList.get(0).packageName);

        //Now access each list item and get the further details
        new SimpleDateFormat("yyyyMMdd:HHmmss");
        for (ApplicationInfo aInfo : appList) {
            long timeinmiliseconds = 0;
            try {
                // The install time is read per package but only the label is stored. A package
                // missing at this point is logged and still listed.
                timeinmiliseconds = packageManager.getPackageInfo(aInfo.packageName, 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // loadLabel returns a CharSequence. Concatenating "" turns it into a String, and
            // duplicate labels are kept.
            String nameForcedUniqeness = aInfo.loadLabel(packageManager) + "";
            appDetailList.add(nameForcedUniqeness);
        }

        //Keep at most the first 150 entries
        if (appDetailList.size() > 150) {
            List<String> subAppDetailList = appDetailList.subList(0, 150);
            dd.setA125(subAppDetailList);
        } else {
            dd.setA125(appDetailList);
        }
        Log.d("AppUtils", "Final list of installed app with timestamp created");
    }

    // Comparator that compares ApplicationInfo objects by their first install timestamp
    public class InstallTimeComparator implements Comparator<ApplicationInfo> {
        /**
         * Used for the firstInstallTime lookups in compare.
         */
        private final PackageManager mPackageManager;

        public InstallTimeComparator(PackageManager manager) {
            mPackageManager = manager;
        }

        @Override
        public int compare(ApplicationInfo item1, ApplicationInfo item2) {
            final long time1, time2;
            try {
                time1 = mPackageManager.getPackageInfo(item1.packageName, 0).firstInstallTime;
                time2 = mPackageManager.getPackageInfo(item2.packageName, 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return 0;
            }
            if (time1 < time2) {
                return -1;
            } else if (time1 > time2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Records external storage state, all available locales, display metrics and the external
     * storage size in A129–A136.
     */
    public void setRemainingParams() {
        dd.setA129(Environment.getExternalStorageState());
        List<String> localeList = new ArrayList<String>();
        Locale[] localeArray = Locale.getAvailableLocales();
        if (localeArray != null) {
            for (int i = 0; i < localeArray.length; i++)
                localeList.add(localeArray[i].toString());
            // Stores each locale's toString form, for example "en_US", in the order the JVM
            // reports them.
            dd.setA130(localeList);
        } else {
            dpna.setA130("RE03");
        }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The metrics come from the default display. Density values are stored via String.valueOf,
        // for example "2.75" and "440".
        windowManager.getDefaultDisplay().getMetrics(dm);
        dd.setA131(String.valueOf(dm.density));
        dd.setA132(String.valueOf(dm.densityDpi));
        dd.setA133(String.valueOf(dm.scaledDensity));
        dd.setA134(String.valueOf(dm.xdpi));
        dd.setA135(String.valueOf(dm.ydpi));

        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // getTotalBytes gives the capacity of the filesystem holding the external storage path,
        // not the free space.
        long sdCardSize = statFs.getTotalBytes();
        dd.setA136(String.valueOf(sdCardSize));
    }

    public void  setLocationParams(double Locationpresent, double LocationAvailable){

        // RE03 is recorded only for (-1, -1), the callers' value for no location. Any other pair,
        // negative ones too, is written to dd as given.
        if (Locationpresent == -1 && LocationAvailable == -1) {
            dpna.setC011("RE03");
            dpna.setC012("RE03");
        } else {
               dd.setC011(Double.toString(Locationpresent));
               dd.setC012(Double.toString(LocationAvailable));
        }


    }

    @SuppressWarnings("missingpermission")
    private void setLocationParams() {
        Location l = getLastKnownLocation();

        if (null == l) {
            dpna.setC011("RE03");
            dpna.setC012("RE03");
        } else {
            // Coordinates are stored in Java's default double text form, for example "48.8584".
            dd.setC011("" + l.getLatitude());
            dd.setC012("" + l.getLongitude());
        }
    }

    @SuppressWarnings("missingpermission")
    private void setLocation() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            double latitude = -1;
            double longitude = -1;
            Location l = getLastKnownLocation();

            if (null != l) {
                latitude = l.getLatitude();
                longitude = l.getLongitude();
                dd.setC011(String.valueOf(latitude));
                dd.setC012(String.valueOf(longitude));
            }
        } else {
            dpna.setC011("RE03");
            dpna.setC012("RE03");
        }
    }

    /**
     * Among enabled providers, it keeps the fix with the smallest accuracy radius. For example,
     * gps at 12 m beats network at 40 m. It returns null when no provider has a fix or when the
     * permission is missing.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            // The permission is rechecked for each provider before getLastKnownLocation is called.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location l = locationManager.getLastKnownLocation(provider);

                if (l == null) {
                    continue;
                }
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
        }
        return bestLocation;
    }

    private void getAdvertisingId() {
        // Fetches the advertising id off the main thread and then finishes the collection in
        // onPostExecute. This makes the task the only path that leads to waitForAdvertisingId.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                String advertisingId = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Indicates that Google Play services is not available
                    // and the advertising ID client can't be used
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    // Indicates a recoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting the advertising ID).
                    e.printStackTrace();
                } catch (Exception e) {
                    // Indicates other unknown errors during the operation.
                    e.printStackTrace();
                }
                try {
                    // When every lookup above failed, adInfo is null. requireNonNull then throws,
                    // the exception is caught, and null is returned.
                    advertisingId = Objects.requireNonNull(adInfo).getId();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return advertisingId;
            }

            @Override
            protected void onPostExecute(String adId) {
                // A null id is recorded as "RE02" in `dd` itself rather than in `dpna`.
                if (adId == null)
                    dd.setC007("RE02");
                else {
                    dd.setC007(adId);
                }
                // The date format applies only to Date values that Gson serializes. The collected
                // fields shown here are strings and lists.
                final Gson gson = new GsonBuilder().setDateFormat("yyy-MM-dd'T'HH:mm:ss").create();
                waitForAdvertisingId(gson,deviceInfo);
            }
        };
        // The task runs once per call to getDeviceParams, so each call delivers one JSON result to
        // the listener.
        asyncTask.execute();
    }
}
