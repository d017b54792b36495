/*
 * Lets a web page list the inbox's in-app messages as JSON text, and mark or delete them by id,
 * through the inbox manager. init takes the inbox manager from the hub, and every method first
 * checks NorleNorInternal.componentInit(this). When that check fails, getMessages returns "[]" and
 * the other methods do nothing. toJson is static and package-visible, and the manager field has no
 * access modifier, so a subclass in this package can reuse both with a different message list.
 */
package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.norlenor.NorleNor;
import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * "InApp" in the page: the in-app messages of the inbox, handed to the inbox manager. Lists come
 * as JSON array text; "[]" when the SDK is not started.
 */
public class InAppWebViewLogger implements FaInternalComponent {

    /**
     * Left package-private so a subclass in this package can read it. It stays null until init
     * runs.
     */
    InboxManager inboxManager;

    @Override
    public void init(@NonNull Hub hub) {
        inboxManager = hub.getInboxManager();
    }

    @JavascriptInterface
    public String getMessages() {
        // When the check fails the literal "[]" is returned, so the page gets a parsable empty
        // array either way.
        return NorleNorInternal.componentInit(this) ? toJson(inboxManager.getInApp()) : "[]";
    }

    @JavascriptInterface
    public void markAsRead(String id) {
        if (NorleNorInternal.componentInit(this)) {
            // Passes one id per call. Nothing is returned to the page, so the page cannot tell
            // whether the gate or the manager skipped the call.
            inboxManager.markAsRead(id);
        }
    }

    @JavascriptInterface
    public void markAsUnread(String id) {
        if (NorleNorInternal.componentInit(this)) {
            inboxManager.markAsUnread(id);
        }
    }

    @JavascriptInterface
    public void delete(String id) {
        if (NorleNorInternal.componentInit(this)) {
            inboxManager.delete(id);
        }
    }

    /**
     * The fields a page shows of each inbox message.
     */
    static String toJson(List<NorleNor.Message> messages) {
        // An empty list, or a list with no FollowMessage entries, produces "[]".
        JSONArray array = new JSONArray();
        // The catch sits outside the loop, so a JSONException ends the loop and the array built up
        // to then is still returned.
        try {
            for (NorleNor.Message message : messages) {
                // Messages of any other Message implementation are skipped without notice.
                if (message instanceof FollowMessage) {
                    FollowMessage followMessage = (FollowMessage) message;
                    JSONObject json = new JSONObject();
                    // With org.json, put with a null value removes the key. So a null id, title,
                    // url and so on is left out of the object rather than written as null.
                    json.put("id", followMessage.getId());
                    json.put("campaignId", followMessage.getCampaignId());
                    json.put("title", followMessage.getTitle());
                    json.put("body", followMessage.getBody());
                    json.put("url", followMessage.getUrl());
                    json.put("deepLinkUrl", followMessage.getDeepLinkUrl());
                    json.put("category", followMessage.getCategory());
                    // read is always present, because it is a primitive boolean.
                    json.put("read", followMessage.isRead());
                    if (followMessage.getReceivedDate() != null) {
                        // Sent as epoch milliseconds, so the page can pass it straight to new
                        // Date(...). It is omitted when the date is null.
                        json.put("receivedDate", followMessage.getReceivedDate().getTime());
                    }
                    if (followMessage.getParams() != null) {
                        // Copied into a nested JSON object. It is omitted when the map is null.
                        json.put("params", new JSONObject(followMessage.getParams()));
                    }
                    array.put(json);
                }
            }
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which these fields never hold
        }
        // Compact JSON text, for example [{"id":"a","read":false}] for one message with only those
        // two fields set.
        return array.toString();
    }
}
