/*
 * Describes one event condition of a campaign trigger. parse builds it from a JSON object and
 * leaves databaseId and count at 0, so both are set later through their setters. isReached then
 * decides the condition: for an enter-area event it checks the current area ids, and for any other
 * event it compares count with threshold through the Operator.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import org.json.JSONObject;

import java.util.List;

/**
 * Counts the logs that match its event; the condition holds once the count compares with the
 * threshold as the operator says.
 */
public class CampaignTriggerEventConf {

    private long databaseId;
    private String identifier;
    private int threshold;
    private int count;
    /**
     * Kept when the JSON has no operator or one that Operator.fromString does not recognise.
     */
    private Operator operator = Operator.GREATER_OR_EQUAL;
    private CampaignTriggerEvent event;

    static CampaignTriggerEventConf parse(JSONObject json) {
        CampaignTriggerEventConf eventConf = new CampaignTriggerEventConf();
        eventConf.identifier = json.optString("identifier", null);
        // A missing threshold becomes 1, so with the default >= a single matching log is enough:
        // count 0 gives false, count 1 gives true.
        eventConf.threshold = json.optInt("threshold", 1);
        Operator operator = Operator.fromString(json.optString("operator", null));
        // fromString answers null for an absent or unknown operator, and the null check keeps the
        // default instead of storing null.
        if (operator != null) {
            eventConf.operator = operator;
        }
        JSONObject event = json.optJSONObject("event");
        // Without an event object the event stays null, and isReached falls back to comparing
        // count with threshold.
        if (event != null) {
            eventConf.event = CampaignTriggerEvent.parse(event, false);
        }
        return eventConf;
    }

    /**
     * An area event holds when the user is in one of the given areas; any other when its count is
     * reached.
     */
    boolean isReached(List<String> areaIds) {
        if (event != null && event.isEnterArea()) {
            // A null area list never matches, and the event's detail must equal one of the ids
            // exactly.
            return areaIds != null && areaIds.contains(event.getDetail());
        }
        // For example, operator < with threshold 3 holds for counts 0, 1 and 2 and fails from 3
        // on.
        return operator.isReached(count, threshold);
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

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public CampaignTriggerEvent getEvent() {
        return event;
    }

    public void setEvent(CampaignTriggerEvent event) {
        this.event = event;
    }
}
