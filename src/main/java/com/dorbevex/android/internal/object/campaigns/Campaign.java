/*
 * Holds the state shared by every campaign kind and turns server JSON into campaign objects.
 * parseList walks a JSON object of campaigns, and parse first lets createCampaign choose a
 * subclass from the "type" string through CampaignType. Parse then fills in the common fields:
 * name, dates, contents, delay and trigger configuration. At runtime, shouldTrigger and
 * shouldCancel fold the results of the configured triggers and "unless" events through a
 * BooleanLogic. Equality, hashing and Parcel transfer all rest on a small set of fields, and
 * subclasses add their own parcel data after the base fields.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.FollowPushAdapter;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base whose subclasses supply their own parse method, Parcel constructor and CREATOR.
 */
@SuppressWarnings("squid:S1192")
public abstract class Campaign
        implements Parcelable, FollowPushAdapter {
    private static final Ln logger = new Ln(Campaign.class);

    /**
     * Each constant lists the type strings it accepts from the server, with the plain name first
     * and, for four of them, an "automated_" variant after it.
     */
    public enum CampaignType {
        IN_APP_TEMPLATE("faiatemplate", "automated_faiatemplate"),
        CLASSIC("classic", "automated_classic"),
        IN_APP_URL("rich", "automated_rich"),
        EVALUATION("evaluation", "automated_evaluation"),
        LOCAL_NOTIFICATION("local_notif"),
        BANNER_VIEW("banner_view"),
        EMBEDDED_VIEW("embedded_view");

        private final String[] values;

        CampaignType(String... values) {
            this.values = values;
        }

        /**
         * True when the string equals any of this constant's values, ignoring case. For example,
         * "AUTOMATED_RICH" matches IN_APP_URL, and null matches nothing.
         */
        boolean matchString(String string) {
            boolean matchString = false;
            for (String value : values) {
                if (matchString || value.equalsIgnoreCase(string)) {
                    matchString = true;
                }
            }
            return matchString;
        }

        /**
         * Returns the first listed value, the plain form without the "automated_" prefix.
         */
        public String getValue() {
            return values[0];
        }
    }

    /**
     * Not read from JSON; it is set from outside through setDatabaseId.
     */
    private long databaseId;
    private String identifier;
    private CampaignType type;
    private String name;
    private Date startDate;
    private Date endDate;
    private int delay;
    private boolean isTriggered;
    private boolean isCanceled;
    private boolean hasTrigger;
    /**
     * The "contents" JSON object kept as text, which is also the form written to a Parcel.
     */
    private String content;
    private CampaignTriggerConf triggerConf;
    private boolean isViewed;
    /**
     * The full campaign JSON passed to parse, later attached to the follow message.
     */
    private JSONObject rawData;

    /**
     * Tries the types in a fixed order and uses the first match. BANNER_VIEW, EMBEDDED_VIEW and
     * unknown strings have no branch, so they log an error and return null.
     */
    public static Campaign createCampaign(String identifier, String type, JSONObject data, MessageHandler messageHandler) throws JSONException {
        Campaign campaign;
        if (CampaignType.CLASSIC.matchString(type)) {
            campaign = ClassicCampaign.parse(identifier, data, messageHandler);
        } else if (CampaignType.EVALUATION.matchString(type)) {
            campaign = EvaluationCampaign.parse(identifier, data);
        } else if (CampaignType.IN_APP_URL.matchString(type)) {
            campaign = InAppUrlCampaign.parse(identifier, data);
        } else if (CampaignType.LOCAL_NOTIFICATION.matchString(type)) {
            campaign = LocalNotificationCampaign.parse(identifier, data);
        } else if (CampaignType.IN_APP_TEMPLATE.matchString(type)) {
            campaign = InAppTemplateCampaign.parse(identifier, data);
        } else {
            campaign = null;
            logger.e("Unknown type : " + type);
        }
        return campaign;
    }

    /**
     * Campaigns are added in the order json.keys() yields them. Entries that parse to null are
     * dropped, but a value that is not an object, or a missing required field, throws and discards
     * the whole list.
     */
    public static List<Campaign> parseList(JSONObject json, MessageHandler messageHandler) throws JSONException {
        List<Campaign> campaigns = new ArrayList<>();
        Iterator<String> keys = json.keys();
        //noinspection WhileLoopReplaceableByForEach
        while (keys.hasNext()) {
            String key = keys.next();
            Campaign campaign = parse(json.getJSONObject(key), messageHandler);
            if (campaign != null) {
                campaigns.add(campaign);
            }
        }
        return campaigns;
    }

    /**
     * "type" and "identifier" are required, since getString throws JSONException when either is
     * missing.
     */
    public static Campaign parse(JSONObject data, MessageHandler messageHandler) throws JSONException {
        String type = data.getString("type");
        String identifier = data.getString("identifier");
        JSONObject jsonContent = data.optJSONObject("contents");

        // Without a "contents" object there is nothing to give the subclass parser, so the
        // campaign is skipped and null is returned.
        if (jsonContent == null) {
            return null;
        }

        Campaign campaign = Campaign.createCampaign(identifier, type, jsonContent, messageHandler);
        if (campaign == null) {
            return null;
        }
        // The shared fields are set only after the subclass has been built, so a subclass parse
        // method cannot read name, dates, delay or trigger configuration.
        campaign.rawData = data;
        campaign.setName(data.getString("name"));

        Date startDate;
        Date endDate;
        // An "*_instant" key takes priority over the matching "*_date" key, and each is parsed
        // with its own helper.
        if (data.has("start_instant")) {
            startDate = DateUtils.parseDateTimeWithoutTimezone(data.getString("start_instant"));
        } else {
            startDate = JsonUtils.dateForKey(data, "start_date");
        }
        campaign.setStartDate(startDate);
        if (data.has("end_instant")) {
            endDate = DateUtils.parseDateTimeWithoutTimezone(data.getString("end_instant"));
        } else {
            endDate = JsonUtils.dateForKey(data, "end_date");
        }
        campaign.setEndDate(endDate);
        // Reads the same "contents" object checked above and stores its string form.
        campaign.setContent(data.getJSONObject("contents").toString());
        // A missing delay defaults to 0.
        campaign.setDelay(data.optInt("delay", 0));

        // When triggers_conf is missing, hasTrigger is stored as false and triggerConf stays null,
        // which every trigger method below treats as having no triggers.
        boolean hasTrigger = JsonUtils.isValuePresentForKey(data, "triggers_conf");
        if (hasTrigger) {
            JSONObject triggersConfJsonObject = data.optJSONObject("triggers_conf");
            campaign.setTriggerConf(CampaignTriggerConf.parse(triggersConfJsonObject));
        }
        campaign.setHasTrigger(hasTrigger);

        return campaign;
    }

    /**
     * Flattens the event configurations of every trigger into one new list and skips triggers that
     * have none.
     */
    public List<CampaignTriggerEventConf> getAllTriggerEventConfs() {
        List<CampaignTriggerEventConf> triggerEventConfs = new ArrayList<>();
        if (triggerConf != null) {
            for (CampaignTrigger campaignTrigger : triggerConf.getCampaignTriggers()) {
                List<CampaignTriggerEventConf> eventConfs = campaignTrigger.getEventConfs();
                if (eventConfs != null) {
                    triggerEventConfs.addAll(eventConfs);
                }
            }
        }
        return triggerEventConfs;
    }

    public List<CampaignTriggerEvent> getAllUnlessEvents() {
        List<CampaignTriggerEvent> events;
        if (triggerConf == null) {
            events = new ArrayList<>();
        } else {
            CampaignTriggerUnlessEvent unlessEvent = triggerConf.getUnlessEvent();
            if (unlessEvent == null) {
                events = new ArrayList<>();
            } else {
                events = unlessEvent.getEvents();
            }
        }
        return events;
    }

    /**
     * The result starts from the logic's neutral value, and each trigger's result is then combined
     * with it in list order. With no configuration, or a null trigger list, the answer is false;
     * with an empty list it is the neutral value. OR is used when no logic is given.
     */
    public boolean shouldTrigger(Location location, Log log, int appLaunchCount) {
        boolean campaignTriggered = false;
        if (triggerConf != null) {
            List<CampaignTrigger> campaignTriggers = triggerConf.getCampaignTriggers();
            if (campaignTriggers != null) {
                BooleanLogic booleanLogic = triggerConf.getBooleanLogic();
                if (booleanLogic == null) {
                    booleanLogic = BooleanLogic.OR;
                }
                campaignTriggered = booleanLogic.getNeutral();
                // The matching areas are worked out once, before the loop, and every trigger is
                // checked against the same list.
                List<String> areas = getMatchingGeofencingAreas(location, log);
                for (CampaignTrigger campaignTrigger : campaignTriggers) {
                    boolean triggered = campaignTrigger.isTriggered(areas, appLaunchCount);
                    campaignTriggered = booleanLogic.process(campaignTriggered, triggered);
                }
            }
        }
        return campaignTriggered;
    }

    /**
     * Expects triggerConf to be set whenever location is non-null; shouldTrigger only calls it
     * after checking. A null location returns an empty list.
     */
    public List<String> getMatchingGeofencingAreas(Location location, Log log) {
        List<String> areas = new ArrayList<>();
        if (location != null) {
            List<CampaignGeofencingArea> geofencingAreas = triggerConf.getGeofencingAreas();
            if (geofencingAreas != null) {
                for (CampaignGeofencingArea geofencingArea : geofencingAreas) {
                    float distance = location.distanceTo(geofencingArea.getLocation());
                    // An area matches only when the log reports that the user entered an area and
                    // the distance in metres is strictly below the radius. For example, a distance
                    // of 100 with a radius of 100 does not match.
                    if (log.isUserEnteredArea() && distance < geofencingArea.getRadius()) {
                        areas.add(geofencingArea.getAreaId());
                    }
                }
            }
        }
        return areas;
    }

    /**
     * Works like shouldTrigger but over the "unless" events, using the logic configured on the
     * unless event itself. No configuration or no unless event gives false.
     */
    public boolean shouldCancel() {
        boolean campaignUnlessed = false;
        if (triggerConf != null) {
            CampaignTriggerUnlessEvent unlessEvent = triggerConf.getUnlessEvent();
            if (unlessEvent != null) {
                BooleanLogic booleanLogic = unlessEvent.getBooleanLogic();
                if (booleanLogic == null) {
                    booleanLogic = BooleanLogic.OR;
                }
                campaignUnlessed = booleanLogic.getNeutral();
                List<CampaignTriggerEvent> events = unlessEvent.getEvents();
                if (events != null) {
                    for (CampaignTriggerEvent event : events) {
                        campaignUnlessed = booleanLogic.process(campaignUnlessed, event.isUnlessEventTriggered());
                    }
                }
            }
        }
        return campaignUnlessed;
    }

    /**
     * Returns an empty list when there is no trigger configuration, so callers need no null check.
     */
    public List<? extends CampaignGeofencingArea> getAllGeofences() {
        return triggerConf == null ? new ArrayList<>() : triggerConf.getAllGeofences();
    }

    public boolean isEveryTime() {
        return triggerConf != null && triggerConf.isEveryTime();
    }

    public CampaignTriggerEvent getLocationInAreaEvent() {
        return this.triggerConf != null ? this.triggerConf.getLocationInAreaEvent() : null;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getIdentifier() {
        return identifier;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public CampaignType getCampaignType() {
        return type;
    }

    void setType(CampaignType type) {
        this.type = type;
    }

    public boolean hasTrigger() {
        return hasTrigger;
    }

    public void setHasTrigger(boolean hasTrigger) {
        this.hasTrigger = hasTrigger;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getContent() {
        return content;
    }

    void setContent(String content) {
        this.content = content;
    }

    public boolean isViewed() {
        return isViewed;
    }

    public void setViewed(boolean viewed) {
        isViewed = viewed;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public CampaignTriggerConf getTriggerConf() {
        return triggerConf;
    }

    public void setTriggerConf(CampaignTriggerConf triggerConf) {
        this.triggerConf = triggerConf;
    }

    public boolean isTriggered() {
        return isTriggered;
    }

    public void setTriggered(boolean triggered) {
        isTriggered = triggered;
    }

    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    @Override
    public String toString() {
        //noinspection StringBufferReplaceableByString
        return "Campaign{" +
                "databaseId=" + databaseId +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", type=" + type +
                ", content='" + content + '\'' +
                ", isViewed=" + isViewed + '\'' +
                ", isTriggered=" + isTriggered + '\'' +
                ", isCanceled=" + isCanceled + '\'' +
                ", delay=" + delay + '\'' +
                '}';
    }

    /**
     * Two campaigns are equal when their identifiers match, whatever their subclasses or other
     * fields, and hashCode uses the same identifier so hash-based collections stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Campaign)) {
            return false;
        }

        Campaign campaign = (Campaign) o;

        return identifier.equals(campaign.identifier);

    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the identifier, content, delay and type are written, so name, dates, flags and triggers
     * are lost on the other side. Subclasses must call this first and then append their own
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.content);
        dest.writeInt(this.delay);
        // The enum constant name is written rather than its server value, because the reading
        // constructor restores it with valueOf.
        dest.writeString(this.type.name());
    }

    public Campaign() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and it must stay in step
     * with that method.
     */
    Campaign(Parcel in) {
        this.identifier = in.readString();
        this.content = in.readString();
        this.delay = in.readInt();
        this.type = CampaignType.valueOf(in.readString());
    }

    /**
     * Returns false when there is no database. Template files are removed for IN_APP_TEMPLATE
     * campaigns, but only after the database row was actually deleted.
     */
    public boolean delete(Database database) {
        boolean res;
        if (database != null) {
            res = database.deleteCampaign(this);
            if (res) {
                if (getCampaignType().equals(CampaignType.IN_APP_TEMPLATE)) {
                    InAppTemplateManager.deleteFiles(identifier);
                }
                logger.d("Campaign " + identifier + " deleted. No longer on going.");
            }
        } else {
            res = false;
        }
        return res;
    }

    @Override
    @NonNull
    public FollowMessage createFollowMessage() {
        // Sets only the campaign id and raw data; subclasses call this and then add their own
        // body, title and layout.
        final FollowMessage followMessage = new FollowMessage();
        followMessage.setCampaignId(getIdentifier());
        followMessage.setRawData(rawData);
        return followMessage;
    }

}
