package com.dorbevex.android.internal.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.attribute.FAAttribute;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads attribute changes. The body holds the source (the SDK's system of record) and one
 * entry per attribute: the customer id and its type, the key, the value typed as declared, the
 * type, the action and the time it was added. The reply holds "success".
 */
public class HTTPAttribute extends HTTPMessage {

    @NonNull
    private final List<FAAttribute> attributes;
    @Nullable
    private final String source;

    public HTTPAttribute(@Nullable NorleNor.ApiMode apiMode, @NonNull List<FAAttribute> attributes,
                         @Nullable URL url, @Nullable String source) {
        super(apiMode, url, HTTPMethod.POST);
        this.attributes = attributes;
        this.source = source;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (FAAttribute attribute : attributes) {
            JSONObject json = new JSONObject();
            json.put("customer_id", attribute.getCustomerId());
            json.put("customer_id_type", attribute.getCustomerIdType());
            json.put("key", attribute.getAttributeKey());
            // A null value clears the attribute, so it is sent as JSON null rather than left out.
            Object value = attribute.getAttributeFormattedValue();
            json.put("value", value == null ? JSONObject.NULL : value);
            json.put("type", attribute.getAttributeType().name());
            json.put("action", attribute.getActionType());
            if (attribute.getAddedTime() != null) {
                json.put("date", attribute.getAddedTime().getTime());
            }
            array.put(json);
        }

        JSONObject json = new JSONObject();
        json.put("source", source);
        json.put("attributes", array);
        return json;
    }
}
