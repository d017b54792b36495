package com.dorbevex.android.internal.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.GDPR;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GDPR request: an access request goes to the collect URL, any other to the erasure URL. The
 * body holds the user id, the request token and its date. The reply holds "success".
 */
public class HTTPGDPR extends HTTPMessage {

    @NonNull
    private final GDPR content;

    public HTTPGDPR(@Nullable NorleNor.ApiMode apiMode, @NonNull GDPR content,
                    @Nullable URL collectUrl, @Nullable URL deleteUrl) {
        super(apiMode, content.getTypeOfRequests() == GDPR.TYPE.ACCESS_DATA ? collectUrl : deleteUrl, HTTPMethod.POST);
        this.content = content;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", content.getUserId());
        json.put("token", content.getToken());
        json.put("date", content.getDate());
        return json;
    }
}
