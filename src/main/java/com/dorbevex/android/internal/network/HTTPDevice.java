package com.dorbevex.android.internal.network;

import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests about this device.
 */
public final class HTTPDevice {

    private HTTPDevice() {
    }

    /**
     * Registers this device as a test device with the token of the registration link. The reply
     * holds "success" with result.device.name, or "errorId" and "error_message" (see
     * DeviceIdActivity).
     */
    public static class Register extends HTTPMessage {

        @Nullable
        private final String token;

        public Register(@Nullable NorleNor.ApiMode apiMode, @Nullable String token, @Nullable URL url) {
            super(apiMode, url, HTTPMethod.POST);
            this.token = token;
        }

        @Override
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("device_id", Configuration.getDeviceId());
            json.put("device_type", Configuration.getDeviceType());
            json.put("os_version", Configuration.getOs());
            return json;
        }
    }
}
