/*
 * Converts between message objects and JSON and holds small JSON helpers. toJson writes messages
 * under the "inbox_*" keys, and create reads those same keys back into a FollowMessage. Raw data
 * travels as a JSON string and params as a nested object, and toMap rebuilds the params map. Both
 * conversions return null instead of throwing.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final Ln logger = new Ln(JsonUtils.class);
    private JsonUtils() {}

    public static boolean isValuePresentForKey(JSONObject jsonObject, String key) {
        try {
            // True only when the key exists, is not JSON null, and has a non-empty string form.
            // For example, "" gives false, while 0 or false give true.
            if (jsonObject.has(key) && !jsonObject.isNull(key) && jsonObject.get(key).toString().length() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Get a date from a value in seconds since the epoch stored in a JSON object.
     * @throws JSONException
     */
    public static Date dateForKey(JSONObject json, String key) throws JSONException {
        long seconds = json.getLong(key);

        // Multiplies by 1000 in long arithmetic. For example, 1 becomes 1000 ms after the epoch.
        return new Date(1000L * seconds);
    }

    /**
     * @param message a Notification or InApp NorleNor Message to be converted to JSON
     * @return the JSONObject if conversion was successful, {@code null} otherwise
     */
    public static JSONObject toJson(NorleNor.Message message) {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("inbox_id", message.getId());
            object.put("inbox_campaignId", message.getCampaignId());
            object.put("inbox_notification_id", message.getNotificationId());
            object.put("is_dismissed", message.isNotificationDismissed());
            object.put("inbox_type", message.getMessageType());
            object.put("inbox_title", message.getTitle());
            object.put("inbox_body", message.getBody());
            object.put("is_inapp", message.isInApp());
            object.put("is_push", message.isPush());
            // Stored as a string, which create parses back with new JSONObject. A null raw data
            // throws here, and the whole result becomes null.
            object.put("inbox_rawdata", message.getRawData().toString());
            object.put("inbox_deepLinkUrl", message.getDeepLinkUrl());
            object.put("inbox_url", message.getUrl());
            object.put("inbox_layout", message.getLayout());
            object.put("inbox_params", new JSONObject(message.getParams()));
        } catch (Exception e) {
            object = null;
        }
        return object;
    }

    /**
     *
     * @param iterable an {@link Iterable<NorleNor.Message>} to convert to JSONArray
     * @return the JSONArray if successful
     * @throws NullPointerException if the provided {@code iterable} is {@code null}
     */
    public static JSONArray toArrays(Iterable<NorleNor.Message> iterable) {
        if (iterable == null) {
            throw new NullPointerException();
        }

        JSONArray jsonArray = new JSONArray();
        for (NorleNor.Message message : iterable) {
            // Whatever toJson returns, including null for a failed conversion, is added, so the
            // array keeps one entry per message.
            jsonArray.put(toJson(message));
        }
        return jsonArray;
    }

    /**
     * Builds a message from its JSON form, or returns {@code null} if that fails.
     */
    public static FollowMessage create(JSONObject object) {
        FollowMessage message = null;
        try {
            message = new FollowMessage();
            message.setId(object.optString("inbox_id"));
            message.setCampaignId(object.optString("inbox_campaignId"));
            message.setNotificationId(object.optInt("inbox_notification_id"));
            // A missing flag reads as dismissed, unlike the other booleans, which default to
            // false.
            message.setIsNotificationDismissed(object.optBoolean("is_dismissed", true));
            message.setMessageType(object.optString("inbox_type"));
            message.setTitle(object.optString("inbox_title"));
            message.setBody(object.optString("inbox_body"));
            message.setIsPush(object.optBoolean("is_push"));
            message.setIsInApp(object.optBoolean("is_inapp"));
            // A missing key gives "" here, and parsing "" throws, so a message without raw data
            // yields null overall.
            message.setRawData(new JSONObject(object.optString("inbox_rawdata")));
            message.setDeepLinkUrl(object.optString("inbox_deepLinkUrl"));
            message.setUrl(object.optString("inbox_url"));
            message.setLayout(object.optString("inbox_layout"));
            // Missing params give null here, which toMap turns into an empty map.
            message.setParams(toMap(object.optJSONObject("inbox_params")));
        } catch (Exception e) {
            message = null;
        }
        return message;
    }

    private static Map<String, String> toMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        try {
            // A null object or a failing key stops the loop. The entries read before the failure
            // are kept, and an empty or partial map is returned.
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
