/*
 * Reads the cancelling events of a trigger from JSON: boolean_logic becomes a BooleanLogic and
 * each entry of the events array becomes a CampaignTriggerEvent, kept in array order. parse does
 * not set databaseId, so it stays 0 until setDatabaseId is called.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The events that cancel a triggered campaign, combined by its boolean logic.
 */
public class CampaignTriggerUnlessEvent {

    private long databaseId;
    private BooleanLogic booleanLogic;
    /**
     * Starts empty, so a JSON without an events array yields an empty list rather than null.
     */
    private List<CampaignTriggerEvent> events = new ArrayList<>();

    static CampaignTriggerUnlessEvent parse(JSONObject json) {
        CampaignTriggerUnlessEvent unlessEvent = new CampaignTriggerUnlessEvent();
        // When boolean_logic is absent, null is handed to BooleanLogic.fromString, which decides
        // the result.
        unlessEvent.booleanLogic = BooleanLogic.fromString(json.optString("boolean_logic", null));
        JSONArray events = json.optJSONArray("events");
        // The null check sits in the loop condition, so a missing array runs zero iterations.
        for (int i = 0; events != null && i < events.length(); i++) {
            unlessEvent.events.add(CampaignTriggerEvent.parse(events.optJSONObject(i), true));
        }
        return unlessEvent;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    /**
     * Returns the field itself, so changes made through it change this object.
     */
    public List<CampaignTriggerEvent> getEvents() {
        return events;
    }

    public void setEvents(List<CampaignTriggerEvent> events) {
        this.events = events;
    }
}
