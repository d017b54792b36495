/*
 * Describes the authorization request as a POST with no query additions. Its JSON body is filled
 * entirely from the static Configuration getters, identifying the app build, SDK, device and
 * in-app API version.
 */
package com.dorbevex.android.internal.network;

import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deployment request: tells the backend which app, SDK and device call it. The reply holds the
 * country code and the service domain (see RequestManager.callAuth).
 */
public class HTTPAuhtorization extends HTTPMessage {

    /**
     * Both the API mode and the URL are passed to HTTPMessage unchanged and may be null.
     */
    public HTTPAuhtorization(@Nullable NorleNor.ApiMode apiMode, @Nullable URL url) {
        super(apiMode, url, HTTPMethod.POST);
    }

    @Override
    JSONObject toJson() throws JSONException {
        // The body is rebuilt from Configuration on every call. With org.json, putting a null
        // value removes the key, so any getter that returns null leaves its field out of the
        // request.
        JSONObject json = new JSONObject();
        json.put("bundle_id", Configuration.getBundleId());
        json.put("app_version", Configuration.getBundleVersionName());
        json.put("build_number", Configuration.getBuildNumber());
        json.put("sdk_version", Configuration.getSdkVersion());
        json.put("platform", Configuration.getSdkPlatform());
        json.put("device_id", Configuration.getDeviceId());
        json.put("device_type", Configuration.getDeviceType());
        json.put("device_model", Configuration.getDeviceModel());
        json.put("os_version", Configuration.getOs());
        json.put("interface_idiom", Configuration.getInterfaceIdiom());
        json.put("density", Configuration.getDeviceDensity());
        json.put("inapp_api_version", Configuration.getInAppAPIVersion());
        return json;
    }
}
