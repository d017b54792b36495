package com.ca.paysec.argus.android.ddna;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Please use this API to get different Device Attributes necessary to provide in authentication requests
 *
 */
public class ArgusMobileClientSDK extends Activity implements LocationCallbackListener {

    private final static String TAG = ArgusMobileClientSDK.class.getSimpleName();
    /**
     * A single instance for the whole process. The application context from the first getInstance
     * call is kept, and contexts passed later are ignored.
     */
    private static ArgusMobileClientSDK dnaInstance = null;
    /**
     * Static, so the most recent listener given to collectDeviceDNA receives all later results,
     * including those from collectDeviceData.
     */
    private static ArgusMobileClientCallback callbackListener;
    private ThreeDSAttributeDetails threeDSAttributeDetails;
    private Context context;
    private SignatureMode signatureMode = SignatureMode.THREE_DS;
    private LocationDetails locationDetails = null;
    String jsonDeviceDNAString = null;
    private boolean initFlag = false;

    private ArgusMobileClientSDK(Context context) {
        threeDSAttributeDetails = null;
        this.context = context != null ? context.getApplicationContext() : null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * This API provides instance of Argus mobile SDK using Activity context
     *
     * @param context This is {@link Context} object to provide context of activity currently running
     *
     * @return {@link ArgusMobileClientSDK} object
     */
    public static ArgusMobileClientSDK getInstance(Context context) {

        if (dnaInstance == null) {
            dnaInstance = new ArgusMobileClientSDK(context);
        }
        return dnaInstance;
    }

    /**
     * This API initializes device attribute collectors for Device DNA collection
     *
     * @param argusMobileClientSDKConfig All the application specific requirements needs to be sent
     *                                   as part of this map. Currently below mentioned keys are supported
     *                                   SIGNATURE_MODE
     */
    public void initialize(HashMap<String, String> argusMobileClientSDKConfig) {
        // A null map selects the default mode. A map whose SIGNATURE_MODE is missing or
        // unrecognised gets THREE_DS through getSignatureMode.
        if (argusMobileClientSDKConfig != null) {
            String requestedSignatureMode = argusMobileClientSDKConfig.get("SIGNATURE_MODE");
            signatureMode = getSignatureMode(requestedSignatureMode);
            // Attribute collectors are built only here, so collection requires initialize() to
            // have run first.
            if (signatureMode == SignatureMode.THREE_DS || signatureMode == SignatureMode.ARGUS) {
                threeDSAttributeDetails = new ThreeDSAttributeDetails(context, this);
                initFlag = true;
            } else {
                initFlag = false;
            }
        } else {
            //Set the default signature mode
            signatureMode = SignatureMode.getDefaultMode();
            threeDSAttributeDetails = new ThreeDSAttributeDetails(context, this);
            initFlag = true;
        }
    }

    /**
     * This API generates SDK app id and returns that id
     *
     *
     * @return String   SDK app id
     */
    public String getSDKAppID() {
        GenerateSDKAppID generateSDKAppID = new GenerateSDKAppID(context);
        return generateSDKAppID.getSdkAppId();
    }

    /**
     * This API initiates the collection of device DNA attributes and gives the callback
     * with the DeviceDNA jsonObject to the client app
     *
     * @param interfaceListener All the SDK notifications to the clients will be through this callback.
     *                          The Callback method must be from class implementing {@link ArgusMobileClientCallback}.
     */
    public void collectDeviceDNA(ArgusMobileClientCallback interfaceListener) throws ArgusMobileSDKError {
        // A null listener is thrown as error 1004, since there is no callback to report it
        // through.
        if (interfaceListener == null || !(interfaceListener instanceof ArgusMobileClientCallback)) {
            throw new ArgusMobileSDKError("Call back listener object (ArgusMobileClientCallback) is not set", 1004,
                    "Call back listener object (ArgusMobileClientCallback) is not set");
        }
        try {
            // Before initialize(), error 1005 goes to the listener passed in rather than being
            // thrown. Nothing is stored or collected.
            if (!initFlag) {
                ArgusMobileSDKError error = new ArgusMobileSDKError("SDK is not initialized. Call initialize() API before calling this API.", 1005, "SDK is not initialized. Call initialize() API before calling this API.");
                interfaceListener.finishDeviceDNACollection(null, error);
                return;
            }
            // Stored before collection starts, so location and attribute results arriving later
            // can reach it.
            callbackListener = interfaceListener;
            Logger.setLoggable(true);

            //Get the location details if location permission granted
            if (LocationDetails.isLocationPermissionGranted(context)) {
                locationDetails = new LocationDetails(context, this);
                locationDetails.startUpdatingLocation();
            } else {
                //Set the default value for the location parameter
                setLocationDetails(-1.0, -1.0);
            }
            if (signatureMode == SignatureMode.ARGUS || signatureMode == SignatureMode.THREE_DS) {
                threeDSAttributeDetails.collectDeviceAttributes();

            } else {
                ArgusMobileSDKError error = new ArgusMobileSDKError("Invalid mode for SDK initialization ...", 1006, "Invalid mode for SDK initialization ...");
                callbackListener.finishDeviceDNACollection(null, error);
            }
        } catch (Exception e) {
            // Any exception during setup is reported as error 1001, carrying the exception
            // message.
            Logger.e("Execution is interrupted ...", e);
            ArgusMobileSDKError error = new ArgusMobileSDKError("Internal error", 1001, e.getMessage());
            callbackListener.finishDeviceDNACollection(null, error);
        }
    }

    /**
     * Here application passes the coordinates which needs to be used in the SDK for DNA collection
     *
     * @param latitude  as type of double containing location's latitude
     * @param longitude as type of double containing location's longitude
     */
    @Override
    public void setLocationDetails(double latitude, double longitude) {
        if (!initFlag) {
            ArgusMobileSDKError error = new ArgusMobileSDKError("Failed to initialize the Argus Client SDK", 1005, "Failed to initialize the Argus Client SDK");
            if (callbackListener != null) {
                callbackListener.finishDeviceDNACollection(null, error);
            }
        } else if (signatureMode == SignatureMode.ARGUS || signatureMode == SignatureMode.THREE_DS) {
            threeDSAttributeDetails.setLocationDetails(latitude, longitude);
        }
    }

    /**
     * Receives the collected DNA as a JSON string. In ARGUS mode it is wrapped as
     * {"VERSION":"3.0","MFP":{...}}. In THREE_DS mode it is parsed and passed on unchanged.
     */
    protected void collectDeviceData(String deviceDNA) {
        JSONObject jsonDeviceSignature = null;

        try {
            jsonDeviceDNAString = deviceDNA;
            if (signatureMode == SignatureMode.ARGUS) {
                jsonDeviceSignature = new JSONObject();
                jsonDeviceSignature.put("VERSION", "3.0");
                JSONObject MFPObj = new JSONObject(jsonDeviceDNAString);
                jsonDeviceSignature.put("MFP", MFPObj);
            } else {
                jsonDeviceSignature = new JSONObject(jsonDeviceDNAString);
            }
            if (callbackListener != null) {
                callbackListener.finishDeviceDNACollection(jsonDeviceSignature, null);
            } else {
                ArgusMobileSDKError error = new ArgusMobileSDKError("Call back listener object (ArgusMobileClientCallback) is not set",
                        1004, "Call back listener object (ArgusMobileClientCallback) is not set");
                callbackListener.finishDeviceDNACollection(null, error);
            }
        } catch (JSONException e) {
            // A string that is not valid JSON is reported as error 1003.
            Logger.e("Error: " + "Failed to generate device signature JSON object", e);
            ArgusMobileSDKError error = new ArgusMobileSDKError("Exception while preparing String Object which binds all the device DNA details."
                    , 1003,
                    e.getMessage());
            callbackListener.finishDeviceDNACollection(null, error);
        }
    }

    /**
     * It provides the version of the ArgusMobileSDK
     *
     * @return String version number.
     *
     */
    public String getVersion() {
        // Fixed version string returned on every call.
        return "1.0";
    }



    /**
     * Null is turned into an empty string so the string switch does not throw. Matching is
     * case-sensitive: "3DS" gives THREE_DS and "ARGUS" gives ARGUS. Anything else, including
     * "argus" or an empty string, gives THREE_DS.
     */
    private SignatureMode getSignatureMode(String signatureModeString) {
        if (signatureModeString == null) {
            signatureModeString = "";
        }
        switch (signatureModeString) {
            case "3DS":
                return SignatureMode.THREE_DS;
            case "ARGUS":
                return SignatureMode.ARGUS;
            default:
                return SignatureMode.THREE_DS;
        }
    }

}
