/*
 * Builds the POST that reports the push token and whether the user accepted notifications.
 * HTTPMessage turns toJson into the request body and adds the common headers when the requester
 * calls createRequest.
 */
package com.dorbevex.android.internal.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the push token with the notification opt-in state. The reply holds "success".
 */
public class HTTPPushNotification extends HTTPMessage {

    @NonNull
    private final String token;
    private final boolean optIn;

    public HTTPPushNotification(@Nullable NorleNor.ApiMode apiMode, @NonNull String token, boolean optIn, @Nullable URL url) {
        super(apiMode, url, HTTPMethod.POST);
        this.token = token;
        this.optIn = optIn;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", token);
        json.put("opt_in", optIn);
        // device_id and user_id are read from Configuration when the body is first built, not when
        // this object is made, and getBody then keeps that payload.
        json.put("device_id", Configuration.getDeviceId());
        json.put("user_id", Configuration.getUserId());
        return json;
    }
}
