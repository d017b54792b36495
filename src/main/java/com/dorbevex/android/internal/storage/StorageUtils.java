/*
 * Turns the current row of an Android Cursor into one in-memory object: a campaign, a trigger
 * configuration, a trigger, a geofencing area, an unless event, an event configuration, an event,
 * or a follow message. Each method only reads columns by name and never moves the cursor, so the
 * caller positions it on a row and does the iterating. Integer columns used as flags become true
 * when greater than zero, and long columns holding times are passed to Date as epoch milliseconds.
 * The campaign and message readers parse a JSON column and return null when that fails; the other
 * readers return a new object filled from the row.
 */
package com.dorbevex.android.internal.storage;

import android.database.Cursor;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.Operator;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class StorageUtils {

    private static final Ln logger = new Ln(StorageUtils.class);

    /**
     * Builds the campaign from the identifier, type and JSON content columns through
     * Campaign.createCampaign, passing the handler along, then copies the stored database fields
     * onto it. Returns null when the content is not valid JSON or when createCampaign returns
     * null; in that second case the remaining columns are never read.
     */
    Campaign getCampaign(Cursor cursor, MessageHandler mMessageHandler) {
        Campaign campaign = null;
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        try {
            campaign = Campaign.createCampaign(identifier, type, new JSONObject(content), mMessageHandler);
            // Database fields are applied only to a campaign that was created; viewed, triggered,
            // canceled and has_trigger are stored as integers, so 1 becomes true and 0 becomes
            // false.
            if (campaign != null) {
                campaign.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
                campaign.setHasTrigger(cursor.getInt(cursor.getColumnIndex("has_trigger")) > 0);
                campaign.setName(cursor.getString(cursor.getColumnIndex("name")));
                // start_date and end_date hold epoch milliseconds, so a stored 0 yields the epoch
                // itself rather than an absent date.
                campaign.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex("start_date"))));
                campaign.setEndDate(new Date(cursor.getLong(cursor.getColumnIndex("end_date"))));
                campaign.setViewed(cursor.getInt(cursor.getColumnIndex("viewed")) > 0);
                campaign.setTriggered(cursor.getInt(cursor.getColumnIndex("triggered")) > 0);
                campaign.setCanceled(cursor.getInt(cursor.getColumnIndex("canceled")) > 0);
                campaign.setDelay(cursor.getInt(cursor.getColumnIndex("in_app_delay")));
            }
        } catch (JSONException e) {
            // The exception is not rethrown, so callers get a null campaign and must handle it.
            logger.e("Unable to getCampaign");
        }
        return campaign;
    }

    /**
     * Reads a trigger configuration: boolean_logic is text converted with BooleanLogic.fromString,
     * and every_time is an integer flag that is true when above zero.
     */
    CampaignTriggerConf getTriggerConf(Cursor cursor) {
        CampaignTriggerConf campaignTriggerConf = new CampaignTriggerConf();
        campaignTriggerConf.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        campaignTriggerConf.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex("boolean_logic"))));
        campaignTriggerConf.setEveryTime(cursor.getInt(cursor.getColumnIndex("every_time")) > 0);
        return campaignTriggerConf;
    }

    /**
     * Reads a trigger with its boolean logic text and the app_launch_count integer copied as is.
     */
    CampaignTrigger getTrigger(Cursor cursor) {
        CampaignTrigger campaignTrigger = new CampaignTrigger();
        campaignTrigger.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        campaignTrigger.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex("boolean_logic"))));
        campaignTrigger.setAppLaunchCount(cursor.getInt(cursor.getColumnIndex("app_launch_count")));
        return campaignTrigger;
    }

    /**
     * Reads a geofencing area; longitude and latitude are read as floats and radius as an int.
     */
    CampaignGeofencingArea getGeofencingArea(Cursor cursor) {
        CampaignGeofencingArea geofencingArea = new CampaignGeofencingArea();
        geofencingArea.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        geofencingArea.setAreaId(cursor.getString(cursor.getColumnIndex("area_id")));
        geofencingArea.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
        geofencingArea.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
        geofencingArea.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
        return geofencingArea;
    }

    /**
     * Reads an unless event, which gets only its row id and boolean logic from the row.
     */
    CampaignTriggerUnlessEvent getUnlessEvent(Cursor cursor) {
        CampaignTriggerUnlessEvent campaignTriggerUnlessEvent = new CampaignTriggerUnlessEvent();
        campaignTriggerUnlessEvent.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        campaignTriggerUnlessEvent.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex("boolean_logic"))));
        return campaignTriggerUnlessEvent;
    }

    /**
     * Reads an event configuration: the identifier text, the threshold and count integers, and the
     * operator text converted with Operator.fromString.
     */
    CampaignTriggerEventConf getEventConf(Cursor cursor) {
        CampaignTriggerEventConf campaignTriggerEventConf = new CampaignTriggerEventConf();
        campaignTriggerEventConf.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        campaignTriggerEventConf.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
        campaignTriggerEventConf.setThreshold(cursor.getInt(cursor.getColumnIndex("threshold")));
        campaignTriggerEventConf.setCount(cursor.getInt(cursor.getColumnIndex("count")));
        campaignTriggerEventConf.setOperator(Operator.fromString(cursor.getString(cursor.getColumnIndex("operator"))));
        return campaignTriggerEventConf;
    }

    /**
     * Reads an event row; type is stored as an integer and mapped back with Log.Type.fromOrdinal,
     * so stored values depend on that mapping staying stable. is_unless_event and
     * unless_event_triggered are integer flags, true when above zero.
     */
    CampaignTriggerEvent getEvent(Cursor cursor) {
        CampaignTriggerEvent campaignTriggerEvent = new CampaignTriggerEvent();
        campaignTriggerEvent.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        campaignTriggerEvent.setName(cursor.getString(cursor.getColumnIndex("name")));
        campaignTriggerEvent.setUnlessEvent(cursor.getInt(cursor.getColumnIndex("is_unless_event")) > 0);
        campaignTriggerEvent.setType(Log.Type.fromOrdinal(cursor.getInt(cursor.getColumnIndex("type"))));
        campaignTriggerEvent.setDetail(cursor.getString(cursor.getColumnIndex("detail_string")));
        campaignTriggerEvent.setHash(cursor.getString(cursor.getColumnIndex("detail_hash")));
        campaignTriggerEvent.setUnlessEventTriggered(cursor.getInt(cursor.getColumnIndex("unless_event_triggered")) > 0);

        return campaignTriggerEvent;
    }

    /**
     * Builds a follow message from the JSON in the data column through JsonUtils.create, then sets
     * its received date from added_time in epoch milliseconds, its id from the id column and its
     * read state. Returns null if parsing fails or create returns null.
     */
    FollowMessage getFollowPushMessage(Cursor cursor) {

        String messageString = cursor.getString(cursor.getColumnIndex("data"));
        String pushId = cursor.getString(cursor.getColumnIndex("id"));
        long receivedAt = cursor.getLong(cursor.getColumnIndex("added_time"));
        // A state of 0 means read; any other value, such as 1, leaves the message unread.
        boolean isRead = cursor.getLong(cursor.getColumnIndex("state")) == 0;

        FollowMessage message = null;
        try {
            message = JsonUtils.create(new JSONObject(messageString));
            if (message != null) {
                message.setReceivedDate(new Date(receivedAt));
                message.setId(pushId);
                message.setIsRead(isRead);
            }
        } catch (Exception e) {
            // Every exception, not only JSON errors, is caught here, so the method returns null
            // instead of throwing.
            e.printStackTrace();
        }
        return message;

    }
}
