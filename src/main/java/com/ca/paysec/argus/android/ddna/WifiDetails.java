/*
 * Gathers Wi-Fi capability flags and current connection details into the shared bucket attribute
 * list, under the bucket name "wifi". configureBucket and setDisabledAttribute first set the
 * isCollected and isDisabled flags on eleven static Attribute objects, keyed by identifiers A028
 * through A038. collectAttributeValues then fills in their values and availability flags and
 * appends them to bucketAttributeList. Because those Attribute fields are static, every
 * WifiDetails instance shares and overwrites the same objects. The connection's IPv4 address is
 * kept apart from the attribute list and read back through getWifiIpAddress after collection.
 */
package com.ca.paysec.argus.android.ddna;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * All the Wifi Related Attributes
 */
class WifiDetails extends AttributeBucket {

    /**
     * Each static Attribute pairs a key name with an identifier, and all three public methods
     * change these shared objects in place, so flags and values set in one call persist into later
     * calls and across instances.
     */
    private static Attribute wifiMacAddress = new Attribute("macAddress", AttributeIdentifier.A028);
    private static Attribute wifiBSSID = new Attribute("bssid", AttributeIdentifier.A029);
    private static Attribute wifiSSID = new Attribute("ssid", AttributeIdentifier.A030);
    private static Attribute wifiNetworkId = new Attribute("networkId", AttributeIdentifier.A031);
    private static Attribute wifi5GHzSupported = new Attribute("is5GHzBandSupported", AttributeIdentifier.A032);
    private static Attribute wifiDeviceApRTT = new Attribute("isDeviceToApRttSupported", AttributeIdentifier.A033);
    private static Attribute wifiEnhancedPowerSupported = new Attribute("isEnhancedPowerReportingSupported", AttributeIdentifier.A034);
    private static Attribute wifiP2PSupported = new Attribute("isP2pSupported", AttributeIdentifier.A035);
    private static Attribute wifiPreferredNetwork = new Attribute("isPreferredNetworkOffloadSupported", AttributeIdentifier.A036);
    private static Attribute wifiScanAlways = new Attribute("isScanAlwaysAvailable", AttributeIdentifier.A037);
    private static Attribute wifiTDLSSupported = new Attribute("isTdlsSupported", AttributeIdentifier.A038);


    /**
     * Starts empty and changes only when collectAttributeValues obtains connection info, so a
     * later run without connection info keeps the address from an earlier run.
     */
    private String wifiIpAddress = "";

    public WifiDetails(Context applicationContext) {
        // Passes the context and the bucket name "wifi" to AttributeBucket.
        super(applicationContext, "wifi");
    }

    @Override
    public void configureBucket(List<AttributeIdentifier> userPreferredAndSupportedAttribute, boolean collectionStatus) {
        // Only identifiers present in the list are touched, and others keep their previous
        // isCollected value; identifiers outside A028 to A038 reach the default case and are
        // ignored.
        for (AttributeIdentifier attributeValue : userPreferredAndSupportedAttribute) {
            switch (attributeValue) {
                case A028:
                    wifiMacAddress.isCollected = collectionStatus;
                    break;
                case A029:
                    wifiBSSID.isCollected = collectionStatus;
                    break;
                case A030:
                    wifiSSID.isCollected = collectionStatus;
                    break;
                case A031:
                    wifiNetworkId.isCollected = collectionStatus;
                    break;
                case A032:
                    wifi5GHzSupported.isCollected = collectionStatus;
                    break;
                case A033:
                    wifiDeviceApRTT.isCollected = collectionStatus;
                    break;
                case A034:
                    wifiEnhancedPowerSupported.isCollected = collectionStatus;
                    break;
                case A035:
                    wifiP2PSupported.isCollected = collectionStatus;
                    break;
                case A036:
                    wifiPreferredNetwork.isCollected = collectionStatus;
                    break;
                case A037:
                    wifiScanAlways.isCollected = collectionStatus;
                    break;
                case A038:
                    wifiTDLSSupported.isCollected = collectionStatus;
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Set the disabled value for a particular Attribute.
     *
     * @param userPreferredAndSupportedAttribute List of AttributeID which user wants to deactivate
     * @param isDisabled                          the disabled status of that particular Attribute
     */
    @Override
    public void setDisabledAttribute(List<AttributeIdentifier> userPreferredAndSupportedAttribute, boolean isDisabled) {
        // Uses the same identifier-to-attribute mapping as configureBucket but sets isDisabled; an
        // empty list changes nothing.
        for(AttributeIdentifier attributeValue : userPreferredAndSupportedAttribute) {
            switch (attributeValue) {
                case A028: wifiMacAddress.isDisabled = isDisabled; break;
                case A029: wifiBSSID.isDisabled = isDisabled; break;
                case A030: wifiSSID.isDisabled = isDisabled; break;
                case A031: wifiNetworkId.isDisabled = isDisabled; break;
                case A032: wifi5GHzSupported.isDisabled = isDisabled; break;
                case A033: wifiDeviceApRTT.isDisabled = isDisabled; break;
                case A034: wifiEnhancedPowerSupported.isDisabled = isDisabled; break;
                case A035: wifiP2PSupported.isDisabled = isDisabled; break;
                case A036: wifiPreferredNetwork.isDisabled = isDisabled; break;
                case A037: wifiScanAlways.isDisabled = isDisabled; break;
                case A038: wifiTDLSSupported.isDisabled = isDisabled; break;
                default: break;
            }
        }
    }

    @Override
    public void collectAttributeValues() {
        try {
            // startTime and stopTime bracket the collection, and stopTime is called both at the
            // end of the try block and in the catch block, so timing is closed even when a
            // WifiManager call throws.
            startTime();

            // Without ACCESS_WIFI_STATE no WifiManager call is made; the else branch still adds
            // all eleven attributes, each marked unavailable, so the bucket lists them anyway.
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                WifiManager wifi = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);

                // Scan-always availability is read before the SDK check, so on every permitted run
                // it is added whatever the API level.
                wifiScanAlways.attrValue = String.valueOf(wifi.isScanAlwaysAvailable());
                wifiScanAlways.isAttributeNotAvailable = false;
                bucketAttributeList.add(wifiScanAlways);

                // The six capability flags below are read only on API 21 and later; on older
                // versions they are not added to the list and keep whatever value and availability
                // they last had.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    wifi5GHzSupported.attrValue = String.valueOf(wifi.is5GHzBandSupported());
                    wifi5GHzSupported.isAttributeNotAvailable = false;
                    // All six availability flags are cleared together before any of their values
                    // is read.
                    wifiDeviceApRTT.isAttributeNotAvailable = false;
                    wifiEnhancedPowerSupported.isAttributeNotAvailable = false;
                    wifiP2PSupported.isAttributeNotAvailable = false;
                    wifiPreferredNetwork.isAttributeNotAvailable = false;
                    wifiTDLSSupported.isAttributeNotAvailable = false;
                    bucketAttributeList.add(wifi5GHzSupported);

                    wifiDeviceApRTT.attrValue = String.valueOf(wifi.isDeviceToApRttSupported());                             //API Level= 21
                    bucketAttributeList.add(wifiDeviceApRTT);

                    wifiEnhancedPowerSupported.attrValue = String.valueOf(wifi.isEnhancedPowerReportingSupported());         //API Level= 21
                    bucketAttributeList.add(wifiEnhancedPowerSupported);

                    wifiP2PSupported.attrValue = String.valueOf(wifi.isP2pSupported());                                      //API Level= 21
                    bucketAttributeList.add(wifiP2PSupported);

                    wifiPreferredNetwork.attrValue = String.valueOf(wifi.isPreferredNetworkOffloadSupported());              //API Level= 21
                    bucketAttributeList.add(wifiPreferredNetwork);

                    wifiTDLSSupported.attrValue = String.valueOf(wifi.isTdlsSupported());                                    //API Level= 21
                    bucketAttributeList.add(wifiTDLSSupported);
                }

                // getConnectionInfo may return null, and both null checks below guard against
                // that.
                WifiInfo wifiInfo = wifi.getConnectionInfo();

                // With connection info, MAC, BSSID, SSID and network id are copied as returned;
                // without it they are flagged unavailable but keep their old attrValue.
                if (wifiInfo != null) {
                    wifiMacAddress.attrValue = wifiInfo.getMacAddress();
                    wifiBSSID.attrValue = wifiInfo.getBSSID();
                    wifiSSID.attrValue = wifiInfo.getSSID();
                    wifiNetworkId.attrValue = String.valueOf(wifiInfo.getNetworkId());
                    wifiMacAddress.isAttributeNotAvailable = false;
                    wifiBSSID.isAttributeNotAvailable = false;
                    wifiSSID.isAttributeNotAvailable = false;
                    wifiNetworkId.isAttributeNotAvailable = false;
                } else {
                    wifiMacAddress.isAttributeNotAvailable = true;
                    wifiBSSID.isAttributeNotAvailable = true;
                    wifiSSID.isAttributeNotAvailable = true;
                    wifiNetworkId.isAttributeNotAvailable = true;
                }

                // These four are added whether or not connection info was available, so readers of
                // the list must check isAttributeNotAvailable.
                bucketAttributeList.add(wifiMacAddress);
                bucketAttributeList.add(wifiBSSID);
                bucketAttributeList.add(wifiSSID);
                bucketAttributeList.add(wifiNetworkId);
                if (wifiInfo != null) {
                    wifiIpAddress = this.intToIP(wifiInfo.getIpAddress());
                }

            } else {
                wifiMacAddress.isAttributeNotAvailable = true;
                wifiBSSID.isAttributeNotAvailable = true;
                wifiSSID.isAttributeNotAvailable = true;
                wifiNetworkId.isAttributeNotAvailable = true;
                wifi5GHzSupported.isAttributeNotAvailable = true;
                wifiDeviceApRTT.isAttributeNotAvailable = true;
                wifiEnhancedPowerSupported.isAttributeNotAvailable = true;
                wifiP2PSupported.isAttributeNotAvailable = true;
                wifiPreferredNetwork.isAttributeNotAvailable = true;
                wifiScanAlways.isAttributeNotAvailable = true;
                wifiTDLSSupported.isAttributeNotAvailable = true;

                bucketAttributeList.add(wifiMacAddress);
                bucketAttributeList.add(wifiBSSID);
                bucketAttributeList.add(wifiSSID);
                bucketAttributeList.add(wifiNetworkId);
                bucketAttributeList.add(wifi5GHzSupported);
                bucketAttributeList.add(wifiDeviceApRTT);
                bucketAttributeList.add(wifiEnhancedPowerSupported);
                bucketAttributeList.add(wifiP2PSupported);
                bucketAttributeList.add(wifiPreferredNetwork);
                bucketAttributeList.add(wifiScanAlways);
                bucketAttributeList.add(wifiTDLSSupported);
            }
            stopTime();

        } catch (Exception e) {
            // Attributes added before the failure stay in bucketAttributeList; the exception is
            // logged and not rethrown.
            stopTime();
            Logger.e("Failed to collect wifi details.", e);
        }
    }

    // Converts the little-endian int address from WifiInfo to dotted notation
    private String intToIP(int paramInt) {
        try {
            // Takes the lowest byte first; each shift by 8 brings the next byte down and & 0xff
            // drops sign-extended bits, so -1 yields 255.255.255.255.
            return (paramInt & 0xff) + "." +
                    ((paramInt >> 8) & 0xff) + "." +
                    ((paramInt >> 16) & 0xff) + "." +
                    (paramInt >> 24 & 0xff);
        } catch (Exception e) {
            Logger.d("Exception while generating IP Address", e);
            return "";
        }
    }
    /**
     * Returns the address stored by the last collectAttributeValues run that had connection info,
     * or an empty string if none has.
     */
    public String getWifiIpAddress() {
        return wifiIpAddress;
    }
}
