package com.ca.paysec.argus.android.ddna;

import org.json.JSONObject;

/**
 * Used to implement the callback in order to receive notifications from the Argus Client SDK.
 *
 */
public interface ArgusMobileClientCallback {

    /**
     * This interface notifies device DNA json object and error status to client app.
     *
     * @param jsonObject This is {@link JSONObject} having device DNA details
     * @param error      If collection of device DNA is successful then this is NULL
     */
    public void finishDeviceDNACollection(JSONObject jsonObject, ArgusMobileSDKError error);
}
