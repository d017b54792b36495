package com.dorbevex.android.internal.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.Session;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend for the id of a session it has not seen yet. The reply holds
 * result.sessionId (see RequestManager.getSessionId).
 */
public class HTTPSession extends HTTPMessage {

    @NonNull
    private final Session session;

    public HTTPSession(@Nullable NorleNor.ApiMode apiMode, @NonNull Session session, @Nullable URL url) {
        super(apiMode, url, HTTPMethod.POST);
        this.session = session;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = sessionInfo(session);
        json.put("device_id", Configuration.getDeviceId());
        json.put("user_id", Configuration.getUserId());
        return json;
    }

    /**
     * The fields of a session that identify it and its context, without its logs. Dates are in
     * milliseconds since the epoch.
     */
    @NonNull
    static JSONObject sessionInfo(@NonNull Session session) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("local_id", session.getLocalId());
        json.put("start_date", session.getStartDate().getTime());
        json.put("app_version", session.getAppVersion());
        json.put("session_timeout", session.getSessionTimeOut());
        json.put("build_number", session.getBuildNumber());
        json.put("os_version", session.getOsVersion());
        json.put("language", session.getLanguageCode());
        json.put("country", session.getCountryCode());
        json.put("timezone_offset", session.getTimeZoneOffset());
        json.put("timezone_name", session.getTimeZoneName());
        json.put("sdk_version", session.getSdkVersion());
        json.put("mcc", session.getMobileCountryCode());
        json.put("mnc", session.getMobileNetworkCode());
        return json;
    }
}
