/*
 * Holds the fields of one message, filled through plain setters and read back through the
 * NorleNor.Message getters; nothing is validated or copied. Until a setter runs, each field stays
 * null, zero or false, except params, which starts as an empty map. The one piece of behavior,
 * cancelNotification, uses the campaignId and notificationId pair to remove the system
 * notification shown for this message.
 */
package com.dorbevex.android.internal.inbox;

import android.app.NotificationManager;
import android.content.Context;

import com.norlenor.NorleNor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A standard implementation of the NorleNor.Message interface, used to store its data.
 */
public class FollowMessage implements NorleNor.Message {

    private String id;
    /**
     * Doubles as the notification tag in cancelNotification, so it must match the tag the
     * notification was posted with.
     */
    private String campaignId;
    /**
     * Used with campaignId as the tag and id pair, so the same id under a different campaign does
     * not match.
     */
    private int notificationId;
    private boolean isRead;
    private boolean isNotificationDismissed;
    private String messageType;
    private JSONObject rawData;
    private Date receivedDate;
    private String title;
    private String body;
    private String deepLinkUrl;
    private String category;
    /**
     * Starts as an empty map so getParams returns a non-null map until setParams is called;
     * setParams(null) would make getParams return null.
     */
    private Map<String, String> params = new HashMap<>();
    private String url;
    private String layout;
    private boolean isInApp;
    private boolean isPush;
    private boolean mIsSilentPush;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setIsNotificationDismissed(boolean isNotificationDismissed) {
        this.isNotificationDismissed = isNotificationDismissed;
    }

    public void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    /**
     * Set the custom data dictionary in {key:string values}
     */
    public void setParams(Map<String, String> params) {
        // Keeps the caller's map reference itself, so later changes to that map show up through
        // getParams.
        this.params = params;
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIsInApp(boolean isInApp) {
        this.isInApp = isInApp;
    }

    public void setIsPush(boolean isPush) {
        this.isPush = isPush;
    }

    public void setIsSilentPush(boolean isSilentPush) {
        this.mIsSilentPush = isSilentPush;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public int getNotificationId() {
        return notificationId;
    }

    @Override
    public Date getReceivedDate() {
        return receivedDate;
    }

    @Override
    public boolean isRead() {
        return isRead;
    }

    @Override
    public boolean isNotificationDismissed() {
        return isNotificationDismissed;
    }

    @Override
    public String getMessageType() {
        return messageType;
    }

    @Override
    public JSONObject getRawData() {
        return rawData;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getLayout() {
        return layout;
    }

    @Override
    public boolean isInApp() {
        return isInApp;
    }

    @Override
    public boolean isPush() {
        return isPush;
    }

    @Override
    public boolean isSilentPush() {
        return mIsSilentPush;
    }

    /**
     * Removes the shown notification only if both tag and id match; it has no effect on the stored
     * message fields such as isNotificationDismissed.
     */
    @Override
    public void cancelNotification(Context context) {
        // A null context makes this a no-op rather than a failure.
        if (context != null) {
            // getSystemService may return null, which is checked before use.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // With a null campaignId this cancels the notification posted with no tag under
                // the same id.
                mNotificationManager.cancel(campaignId, notificationId);
            }
        }
    }
}
