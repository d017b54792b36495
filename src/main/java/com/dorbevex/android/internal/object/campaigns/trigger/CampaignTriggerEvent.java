package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;

import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;

import org.json.JSONObject;

/**
 * An event of a trigger or of an unless event: a log of a type and name, with a detail when one
 * is given. The area events "EnterArea" and "ExitArea" name the area in their detail and match the
 * logs of the user entering or leaving it.
 */
public class CampaignTriggerEvent {

    static final String ENTER_AREA = "EnterArea";
    private static final String EXIT_AREA = "ExitArea";

    private long databaseId;
    private String name;
    private boolean unlessEvent;
    private Log.Type type = Log.Type.CUSTOM;
    private String detail;
    private String hash;
    private boolean unlessEventTriggered;
    private Campaign campaign;

    static CampaignTriggerEvent parse(JSONObject json, boolean unlessEvent) {
        CampaignTriggerEvent event = new CampaignTriggerEvent();
        event.name = json.optString("name", null);
        for (Log.Type type : Log.Type.values()) {   // read leniently: an unknown type stays CUSTOM
            if (type.name().equalsIgnoreCase(json.optString("type"))) {
                event.type = type;
            }
        }
        event.detail = json.optString("detail", null);
        event.hash = json.optString("hash", null);
        event.unlessEvent = unlessEvent;
        return event;
    }

    /**
     * The location is the last known one when the log was made; the area logs already say where
     * the user is, so it is not needed to match them.
     */
    public boolean isTriggeredByLog(Log log, Location location) {
        boolean matches;
        if (ENTER_AREA.equalsIgnoreCase(name)) {
            matches = log.isUserEnteredArea();
        } else if (EXIT_AREA.equalsIgnoreCase(name)) {
            matches = log.isUserExitedArea();
        } else {
            matches = log.getLogType() == type && name != null && name.equals(log.getName());
        }
        return matches && (detail == null || detail.equals(log.getDetails().toString()));
    }

    boolean isEnterArea() {
        return ENTER_AREA.equalsIgnoreCase(name);
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUnlessEvent() {
        return unlessEvent;
    }

    public void setUnlessEvent(boolean unlessEvent) {
        this.unlessEvent = unlessEvent;
    }

    public Log.Type getType() {
        return type;
    }

    public void setType(Log.Type type) {
        this.type = type;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isUnlessEventTriggered() {
        return unlessEventTriggered;
    }

    public void setUnlessEventTriggered(boolean unlessEventTriggered) {
        this.unlessEventTriggered = unlessEventTriggered;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }
}
