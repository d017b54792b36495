package com.ca.paysec.argus.android.ddna;

import android.content.Context;

/**
 * Collecting all Device attribute details .
 */

class ThreeDSAttributeDetails {

    Context applicationContext;
    ArgusMobileClientSDK mCallbackListener;

    /**
     * Signature of device.
     */
    private String devSignature = "";
    private double latitude;
    private double longitude;

    private DeviceInfoCollection deviceInfoCollection = null;


    /**
     * Constructor
     *
     * @param con Context
     * @param clientSDK listener receiving the collected device data
     */

    ThreeDSAttributeDetails(Context con, ArgusMobileClientSDK clientSDK) {
        applicationContext = con;
        mCallbackListener = clientSDK;
        deviceInfoCollection = new DeviceInfoCollection(con,this);
    }

    /**
     * Any exception from getDeviceParams is logged and swallowed, so the caller gets no failure
     * signal.
     */
    public void collectDeviceAttributes() {
        try {
            deviceInfoCollection.getDeviceParams();
        } catch (Exception e) {
            Logger.e(" AdvertisementId is not available", e);
        }
    }

    //This method is to set the Device data String to the module
    public void setDeviceInfo(String devSignature) {
        // The signature is stored before the listener is called. The constructor does not check
        // mCallbackListener, so a null listener throws here.
        this.devSignature = devSignature;
        mCallbackListener.collectDeviceData(devSignature);
    }

    public void setLocationDetails(double latitude, double longitude) {
        deviceInfoCollection.setLocationParams(latitude, longitude);
    }

}
