/*
 * Gathers a fixed set of device attributes (platform, model, OS name and version, locale, time
 * zone, screen size, device name, IP addresses, advertising ID, coordinates) into the base class's
 * bucketAttributeList under the bucket name "common". Every Attribute is a static field, so its
 * collected and disabled flags and its values are shared by all instances and persist between
 * runs. configureBucket and setDisabledAttribute set those flags per identifier;
 * collectAttributeValues then fills in values between startTime and stopTime. The advertising ID
 * is fetched on a background task and written only when that task finishes, so its value can
 * arrive after collectAttributeValues has returned.
 */
package com.ca.paysec.argus.android.ddna;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

class CommonDetails extends AttributeBucket {

    /**
     * Static, so a flag set on one CommonDetails instance is seen by every other instance and by
     * later collections.
     */
    private static Attribute platform = new Attribute("platform", AttributeIdentifier.C001);
    private static Attribute deviceModel = new Attribute("deviceModel",AttributeIdentifier.C002);
    private static Attribute os = new Attribute("os",AttributeIdentifier.C003);
    private static Attribute osVersion = new Attribute("osVersion", AttributeIdentifier.C004);
    private static Attribute locale = new Attribute("locale",AttributeIdentifier.C005);
    private static Attribute timeZone = new Attribute("timeZone", AttributeIdentifier.C006);
    private static Attribute screenResolution = new Attribute("screenResolution", AttributeIdentifier.C008);
    private static Attribute deviceName = new Attribute("deviceName", AttributeIdentifier.C009);
    /**
     * Both IP attributes share the name "ipAddress" and identifier C010, so one C010 entry in a
     * configuration list always switches the pair together.
     */
    private static Attribute ipV4Address = new Attribute("ipAddress",AttributeIdentifier.C010);
    private static Attribute ipV6Address = new Attribute("ipAddress", AttributeIdentifier.C010);
    private static Attribute advertisingId = new Attribute("advertisingId", AttributeIdentifier.C007);
    private static Attribute latitude = new Attribute("latitude", AttributeIdentifier.C011);
    private static Attribute longitude = new Attribute("longitude", AttributeIdentifier.C012);


    /**
     * Passes "common" to the base class as this bucket's name alongside the context used for
     * resources and settings.
     */
    CommonDetails(Context applicationContext) {
        super(applicationContext,"common");
    }

    /**
     * Marks the given attributes as collected or not collected.
     */
    @Override
    public void configureBucket(List<AttributeIdentifier> attributeIdentifiers, boolean collectAttribute) {
        // Sets isCollected on the Attribute for each identifier in the list; an empty list changes
        // nothing, repeated identifiers just set the same value again, and identifiers without a
        // case are skipped.
        for(AttributeIdentifier attrIdentifier : attributeIdentifiers){
            switch (attrIdentifier){
                case C001:
                    platform.isCollected = collectAttribute;
                    break;
                case C002:
                    deviceModel.isCollected = collectAttribute;
                    break;
                case C003:
                    os.isCollected = collectAttribute;
                    break;
                case C004:
                    osVersion.isCollected = collectAttribute;
                    break;
                case C005:
                    locale.isCollected = collectAttribute;
                    break;
                case C006:
                    timeZone.isCollected = collectAttribute;
                    break;
                case C007:
                    advertisingId.isCollected = collectAttribute;
                    break;
                case C008:
                    screenResolution.isCollected = collectAttribute;
                    break;
                case C009:
                    deviceName.isCollected = collectAttribute;
                    break;
                case C010:
                    ipV4Address.isCollected = collectAttribute;
                    ipV6Address.isCollected = collectAttribute;
                    break;
                case C011:
                    latitude.isCollected = collectAttribute;
                    break;
                case C012:
                    longitude.isCollected = collectAttribute;
                    break;
            }
        }
    }

    @Override
    public void setDisabledAttribute(List<AttributeIdentifier> disabledAttributes, boolean enabled) {
        // Writes the passed value straight into isDisabled for each listed identifier, with the
        // same switch layout as configureBucket, so passing true marks the attributes disabled.
        for (AttributeIdentifier disabledIdentifier: disabledAttributes){
            switch (disabledIdentifier){
                case C001:
                    platform.isDisabled = enabled;
                    break;
                case C002:
                    deviceModel.isDisabled = enabled;
                    break;
                case C003:
                    os.isDisabled = enabled;
                    break;
                case C004:
                    osVersion.isDisabled = enabled;
                    break;
                case C005:
                    locale.isDisabled = enabled;
                    break;
                case C006:
                    timeZone.isDisabled = enabled;
                    break;
                case C007:
                    advertisingId.isDisabled = enabled;
                    break;
                case C008:
                    screenResolution.isDisabled = enabled;
                    break;
                case C009:
                    deviceName.isDisabled = enabled;
                    break;
                case C010:
                    ipV4Address.isDisabled = enabled;
                    ipV6Address.isDisabled = enabled;
                    break;
                case C011:
                    latitude.isDisabled = enabled;
                    break;
                case C012:
                    longitude.isDisabled = enabled;
                    break;
            }
        }
    }

    /**
     * Collects the Common details of platform, device model, OS, OS version,
     * IP address, locale, time zone, screen resolution and device name.
     */
    @Override
    public void collectAttributeValues() {
        try {
            startTime();

            // Starts the advertising ID lookup on a background thread and returns at once; the
            // attributes below are filled without waiting for it.
            getAdvertisingId();

            // Attribute - C001
            platform.attrValue = "Android";
            // Each attribute is added right after its value is set, so a failure partway leaves
            // the earlier attributes in the list and skips the later ones.
            bucketAttributeList.add(platform);

            // Attribute - C002
            deviceModel.attrValue = Build.MODEL;
            bucketAttributeList.add(deviceModel);

            // Attribute - C003
            os.attrValue = getOsName();
            bucketAttributeList.add(os);

            // Attribute - C004
            osVersion.attrValue = Build.VERSION.RELEASE;
            bucketAttributeList.add(osVersion);

            // Attribute - C005
            locale.attrValue = Locale.getDefault().toString();
            bucketAttributeList.add(locale);

            // Attribute - C006
            Calendar cal = Calendar.getInstance();
            TimeZone tz= cal.getTimeZone();
            // getDisplayName gives the zone's long standard name in the default locale rather than
            // its ID.
            timeZone.attrValue = tz.getDisplayName();
            bucketAttributeList.add(timeZone);

            // Attribute - C008
            int screenWidth = applicationContext.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = applicationContext.getResources().getDisplayMetrics().heightPixels;
            // Joins width and height with "*", so a 1080 by 2340 pixel display yields "1080*2340".
            screenResolution.attrValue = screenWidth+"*"+screenHeight;
            bucketAttributeList.add(screenResolution);

            // Attribute - C009
            deviceName.attrValue = getDeviceName();
            bucketAttributeList.add(deviceName);

            // Attribute - C010
            String[] ipAddress = this.getIPAddress();
            // Element 0 of getIPAddress holds the IPv4 text and element 1 the IPv6 text; these two
            // lines store element 0 in ipV6Address and element 1 in ipV4Address.
            ipV6Address.attrValue = ipAddress[0];
            ipV4Address.attrValue = ipAddress[1];
            bucketAttributeList.add(ipV4Address);
            bucketAttributeList.add(ipV6Address);

            stopTime();
        } catch (Exception ex) {
            // stopTime runs on the failure path too, so the timing started above is always closed
            // before the error is logged.
            stopTime();
            Logger.e("Failed to collect common details.", ex);
        }
    }

    /**
     * To get Android device OS
     *
     * @return A string with the Android OS Name
     */
    public String getOsName() {
        // The name of the Build.VERSION_CODES constant whose value is SDK_INT, or "" if none is.
        String osName = DeviceInfoCollection.getOsName();
        Logger.d("Android OsName:" + osName);
        return osName;
    }

    /**
     * To get device name
     *
     * @return A string with the Android Device Name
     */
    @SuppressLint("MissingPermission")
    public String getDeviceName() {
        // Starts as "" so the method returns a string when neither the global setting nor
        // Bluetooth gives a name.
        String deviceName = "";
        String device =  Settings.Global.getString(applicationContext.getContentResolver(), Settings.Global.DEVICE_NAME);
        // A null or empty global device name falls back to the Bluetooth adapter name, if the
        // device has Bluetooth; otherwise it stays "".
        if(device != null && !device.isEmpty()){
            deviceName = device;
        } else if (BluetoothAdapter.getDefaultAdapter() != null){
            deviceName = BluetoothAdapter.getDefaultAdapter().getName();
        }
        return deviceName;
    }

    /**
     * To get device IPV4/V6 address
     *
     * @return String array with IPV4 and IPV6 address in the specified order
     */
    private String[] getIPAddress() {
        // Both slots default to "", so a device with no non-loopback address of a family, or a
        // failed lookup, reports "" for it.
        String[] ipAddress = new String[]{"", ""};
        try {
            // Collections.list throws if the enumeration is null; the catch below then returns
            // whatever slots were already filled.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing affects only IPv6 hex digits and the zone suffix, e.g.
                        // "fe80::1%wlan0" becomes "FE80::1%WLAN0" and then "FE80::1" once the
                        // suffix is cut.
                        String sAddr = addr.getHostAddress().toUpperCase();

                        boolean isIPv4 = !addr.isLoopbackAddress() && addr instanceof Inet4Address;

                        // Each matching address overwrites its slot, so the last non-loopback
                        // address of each family across all interfaces wins.
                        if (isIPv4)
                            ipAddress[0] = sAddr;// IPv4
                        else {
                            if (!isIPv4) {// IPv6: drop the zone suffix
                                int delim = sAddr.indexOf('%');

                                if (delim >= 0)
                                    sAddr = sAddr.substring(0, delim);
                            }
                            ipAddress[1] = sAddr;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return ipAddress;
    }

    /**
     * Sets advertisingId.
     *
     * @param id - advertising id value
     */
    private void setAdvertisingIdentifier(String id) {
        // A null id marks the attribute as not available and leaves attrValue as it was; an empty
        // string is stored as the value.
        if (id == null) {
            advertisingId.isAttributeNotAvailable = true;
        } else {
            advertisingId.attrValue = id;
        }
    }

    /**
     * Retrieve the advertising identifier
     */
    @SuppressLint("StaticFieldLeak")
    private void getAdvertisingId() {
        // Only doInBackground runs off the main thread; onPostExecute runs back on the main
        // thread, which is where the static attribute gets its value.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // getAdvertisingIdInfo is called only when Play services report SUCCESS; any
                    // other result or a thrown exception leaves adInfo null.
                    if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext.getApplicationContext());
                    } else {
                        Logger.e("Google Play Service is not available");
                    }

                } catch (GooglePlayServicesNotAvailableException ignore) {
                    Logger.e("Failed to retrieve advertising identifier", ignore);
                } catch (GooglePlayServicesRepairableException ignore) {
                    Logger.e("Failed to retrieve advertising identifier", ignore);
                } catch (IllegalStateException ignore) {
                    Logger.e("Failed to retrieve advertising identifier", ignore);
                } catch (Exception gpServiceException) {
                    Logger.e("Failed to retrieve advertising identifier", gpServiceException);
                }

                String advertisingId = "";

                try {
                    // When adInfo is null, requireNonNull throws, the catch logs it and the task
                    // returns "", so setAdvertisingIdentifier then stores "" rather than flagging
                    // the attribute not available.
                    advertisingId = Objects.requireNonNull(adInfo).getId();
                } catch (Exception ignored) {
                    Logger.e("Failed to retrieve advertising identifier", ignored);
                }

                return advertisingId;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs once the background lookup finishes, possibly after collectAttributeValues
                // has already returned.
                setAdvertisingIdentifier(result);
            }
        };

        task.execute();
    }

    public void setLocationDetails(double latitude, double longitude){
        // Converts each coordinate with Double.toString, e.g. 12.5 becomes "12.5"; these static
        // attributes are written only here, not during collectAttributeValues.
        this.latitude.attrValue = Double.valueOf(latitude).toString();
        this.longitude.attrValue = Double.valueOf(longitude).toString();
    }
}
