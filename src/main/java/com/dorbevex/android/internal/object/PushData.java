/*
 * Turns a push payload given as a JSON string into a read-only notification object, and then into
 * an inbox FollowMessage. The static parse method is the only way in, because both constructors
 * are private. It builds an instance only when the payload has an "aps" object holding "other",
 * which in turn holds an "FA" object. The private constructor copies the "aps" fields and the
 * nested FA fields (identifier, attachment, deep link, badge delta, custom parameters) through
 * private setters. The getters and createFollowMessage then read that state, and two derived rules
 * sit on top of it: getAttachment can fall back to a custom parameter, and isSilent reads one.
 */
package com.dorbevex.android.internal.object;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.FollowPushAdapter;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed instances are immutable from outside, since every setter is private and is called only by
 * the JSON constructor.
 */
public class PushData implements FollowPushAdapter {
    private static final Ln logger = new Ln(FollowPushAdapter.class);

    private String identifier;
    /**
     * Starts as "" rather than null, and the constructor stores an optString result that is also
     * "" when the key is missing, so hasATitle can call equals on it directly.
     */
    private String title = "";
    private String message;
    private String sound;
    private String category = "";
    /**
     * Stays 0 unless the FA object has "badge_delta"; hasBadgeDelta treats 0 as no delta at all.
     */
    private int badgeDelta = 0;
    private boolean shouldForceDisplayWhenForeground;
    /**
     * Starts as an empty map and is replaced only when FA has a "c" array, so a payload without
     * custom parameters still yields an empty map rather than null.
     */
    private Map<String, String> customParams = new HashMap<>();
    private String deepLinkUrl;
    private String attachment;
    /**
     * The whole parsed payload, not only "aps", is kept so createFollowMessage can hand it on
     * unchanged.
     */
    private JSONObject rawData;

    private PushData() {
    }

    /**
     * Missing string keys become "" here, because optString returns an empty string instead of
     * null.
     */
    private PushData(JSONObject jsonObject) {
        this.rawData = jsonObject;
        JSONObject pushJsonObject = jsonObject.optJSONObject("aps");

        if (pushJsonObject != null) {
            this.setTitle(pushJsonObject.optString("title"));
            this.setMessage(pushJsonObject.optString("alert"));
            this.setSound(pushJsonObject.optString("sound"));
            this.setCategory(pushJsonObject.optString("category"));

            JSONObject otherKeyJsonObject = pushJsonObject.optJSONObject("other");
            if (otherKeyJsonObject != null) {
                JSONObject faJsonObject = otherKeyJsonObject.optJSONObject("FA");
                if (faJsonObject != null) {
                    this.setAttachment(faJsonObject.optString("attachment"));

                    // Each element must be an object with both "k" and "v" present, for example
                    // [{"k":"color","v":"red"}] gives {color=red}. Other elements are skipped, and
                    // a repeated key keeps the value from the last element.
                    JSONArray customParamsJsonObject = faJsonObject.optJSONArray("c");
                    if (customParamsJsonObject != null) {
                        HashMap<String, String> customParams = new HashMap<>();
                        for (int i = 0; i < customParamsJsonObject.length(); i++) {
                            JSONObject customParamJsonObject = customParamsJsonObject.optJSONObject(i);
                            if (customParamJsonObject != null && JsonUtils.isValuePresentForKey(customParamJsonObject, "k") && JsonUtils.isValuePresentForKey(customParamJsonObject, "v")) {
                                String key = customParamJsonObject.optString("k");
                                String value = customParamJsonObject.optString("v");
                                customParams.put(key, value);
                            }
                        }
                        this.setCustomParams(customParams);
                    }

                    // The has check keeps an absent "dlu" as null, so callers can tell a missing
                    // link from one sent as an empty string.
                    this.setDeepLinkUrl(faJsonObject.has("dlu") ? faJsonObject.optString("dlu") : null);
                    // optString makes the identifier "" rather than null when "i" is missing,
                    // which hashCode and createFollowMessage depend on.
                    this.setIdentifier(faJsonObject.optString("i"));

                    if (faJsonObject.has("badge_delta")) {
                        this.setBadgeDelta(faJsonObject.optInt("badge_delta"));
                    }
                }
            }

            // Only reached when "aps" exists, and parse requires "aps", so every parsed instance
            // ends up with this flag set.
            this.setShouldForceDisplayWhenForeground();
        }
    }

    /**
     * Acts as the gate for parse: the result is true only when the path aps.other.FA leads to a
     * JSON object.
     */
    private static boolean isNorleNorPushMessage(JSONObject jsonObject) {
        boolean result = false;
        JSONObject pushJsonObject = jsonObject.optJSONObject("aps");
        if (pushJsonObject != null) {
            JSONObject otherKeyJsonObject = pushJsonObject.optJSONObject("other");
            if (otherKeyJsonObject != null) {
                JSONObject FAJsonObject = otherKeyJsonObject.optJSONObject("FA");
                if (FAJsonObject != null && FAJsonObject.optString("i") != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Nullable
    public static PushData parse(String payload) {
        PushData pushData = null;
        if (payload != null) {
            try {
                JSONObject pushJsonObject = new JSONObject(payload);
                if (PushData.isNorleNorPushMessage(pushJsonObject)) {
                    pushData = new PushData(pushJsonObject);
                }
            } catch (JSONException e) {
                logger.e("Problem found syntactically with the following payload : " + payload);
            }
        }

        return pushData;
    }

    public String getIdentifier() {
        return identifier;
    }

    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getMessage() {
        return message;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    public String getSound() {
        return sound;
    }

    private void setSound(String sound) {
        this.sound = sound;
    }

    public int getBadgeDelta() {
        return badgeDelta;
    }

    private void setBadgeDelta(int badge) {
        this.badgeDelta = badge;
    }

    @Override
    public int hashCode() {
        // When the identifier equals "TEST_" plus the bundle id, ignoring case, the hash comes
        // from the current time, so each such push gets a different notification id. Any other
        // identifier always hashes to the same value. createFollowMessage uses this result as the
        // notification id.
        return this.identifier.equalsIgnoreCase("TEST_" + Configuration.getBundleId()) ? String.valueOf(TimeUtils.getCurrentTimeMillis()).hashCode() : this.identifier.hashCode();
    }

    public Map<String, String> getCustomParams() {
        // The null guard hands back a new empty map without storing it, so changes made to that
        // map are lost.
        return customParams == null ? new HashMap<>() : this.customParams;
    }

    private void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }

    /**
     * @return whether the application should be interrupted when the app is on foreground.
     * @deprecated This will always return true.
     */
    @Deprecated
    public boolean isShouldForceDisplayWhenForeground() {
        return shouldForceDisplayWhenForeground;
    }

    private void setShouldForceDisplayWhenForeground() {
        this.shouldForceDisplayWhenForeground = true;
    }

    public String getAttachment() {
        // A null or whitespace-only attachment, for example "  ", is replaced by the
        // "fa_attachment" custom parameter. The result is written back to the field, so later
        // calls skip the lookup.
        if (attachment == null || attachment.trim().length() == 0) {
            attachment = getCustomParams().get("fa_attachment");
        }
        return attachment;
    }

    private void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    private void setDeepLinkUrl(String dlURL) {
        this.deepLinkUrl = dlURL;
    }

    @Override
    public String toString() {
        return "PushData{" +
                "identifier='" + identifier + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", sound='" + sound + '\'' +
                ", badge=" + badgeDelta +
                ", shouldForceDisplayWhenForeground=" + shouldForceDisplayWhenForeground +
                ", customParams=" + customParams +
                ", deepLinkURL='" + deepLinkUrl + '\'' +
                '}';
    }

    @Override
    public FollowMessage createFollowMessage() {
        // The same identifier serves as both campaign id and message id, and the message is always
        // marked as a native push with the "notif" layout.
        FollowMessage followMessage = new FollowMessage();
        followMessage.setCampaignId(identifier);
        followMessage.setId(identifier);
        followMessage.setNotificationId(hashCode());
        followMessage.setMessageType("native");
        followMessage.setLayout("notif");
        followMessage.setTitle(title);
        followMessage.setBody(message);
        followMessage.setRawData(rawData);
        followMessage.setDeepLinkUrl(deepLinkUrl);
        followMessage.setCategory(category);
        followMessage.setParams(customParams != null ? customParams : new HashMap<>());
        followMessage.setIsSilentPush(isSilent());
        followMessage.setIsPush(true);
        // Goes through getAttachment rather than the field, so the "fa_attachment" fallback
        // applies here too.
        followMessage.setUrl(getAttachment());
        return followMessage;
    }

    public boolean isSilent() {
        boolean isSilent = false;
        if (customParams != null) {
            // The "fa_silence" value is lower-cased and then parsed, so "TRUE" gives true, while
            // "yes", "1", an empty value or a missing key all give false.
            String silentCustomParam = customParams.get("fa_silence");
            if (!TextUtils.isEmpty(silentCustomParam)) {
                isSilent = Boolean.parseBoolean(silentCustomParam.toLowerCase());
            }
        }
        return isSilent;
    }

    public String getCategory() {
        return category;
    }

    private void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public boolean hasATitle() {
        return !this.title.equals("");
    }

    public boolean hasBadgeDelta() {
        // Any non-zero value counts, so a negative delta such as -1 is reported as present.
        return this.badgeDelta != 0;
    }
}
