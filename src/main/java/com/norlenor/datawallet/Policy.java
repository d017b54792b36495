package com.norlenor.datawallet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data wallet policy as the backend serves it: a JSON object whose "version" is a number in
 * text ("1.2"); the rest is the policy's content, kept as received.
 */
public class Policy {

    /**
     * The policy in force before any is known.
     */
    public static final Policy VERSION_ZERO = new Policy(createVersionZero());

    @NonNull
    private final JSONObject json;

    private Policy(@NonNull JSONObject json) {
        this.json = json;
    }

    private static JSONObject createVersionZero() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", "0");
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * @return the policy of the JSON object, or {@link #VERSION_ZERO} when it is null or has no version
     */
    @NonNull
    public static Policy fromJson(@Nullable JSONObject json) {
        if (json == null || json.optString("version", "").isEmpty()) {
            return VERSION_ZERO;
        }
        return new Policy(json);
    }

    @NonNull
    public String getVersion() {
        return json.optString("version");
    }

    /**
     * @return the policy's JSON text, as stored in the database
     */
    @Override
    public String toString() {
        return json.toString();
    }
}
