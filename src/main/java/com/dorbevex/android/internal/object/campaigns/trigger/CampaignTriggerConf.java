package com.dorbevex.android.internal.object.campaigns.trigger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A campaign's triggers_conf: its triggers combined by a boolean logic, an unless event that
 * cancels it, its geofencing areas, and whether it is shown every time it triggers. The format:
 * <pre>
 * {"every_time": false, "boolean_logic": "OR",
 *  "triggers": [{"boolean_logic": "AND", "app_launch_count": 3,
 *                "event_confs": [{"identifier": "c1", "threshold": 2, "operator": "&gt;=",
 *                                 "event": {"name": "purchase", "type": "CUSTOM", "detail": "gold"}}]}],
 *  "unless_event": {"boolean_logic": "OR", "events": [{"name": "logout", "type": "CUSTOM"}]},
 *  "geofencing_areas": [{"area_id": "shop", "latitude": 48.85, "longitude": 2.35, "radius": 100}]}
 * </pre>
 * An event named "EnterArea" or "ExitArea" names an area in its detail.
 */
public class CampaignTriggerConf {

    private long databaseId;
    private BooleanLogic booleanLogic;
    private boolean everyTime;
    private List<CampaignTrigger> campaignTriggers = new ArrayList<>();
    private CampaignTriggerUnlessEvent unlessEvent;
    private List<CampaignGeofencingArea> geofencingAreas = new ArrayList<>();

    public static CampaignTriggerConf parse(JSONObject json) {
        CampaignTriggerConf conf = new CampaignTriggerConf();
        if (json != null) {
            conf.everyTime = json.optBoolean("every_time", false);
            conf.booleanLogic = BooleanLogic.fromString(json.optString("boolean_logic", null));
            JSONArray triggers = json.optJSONArray("triggers");
            for (int i = 0; triggers != null && i < triggers.length(); i++) {
                conf.campaignTriggers.add(CampaignTrigger.parse(triggers.optJSONObject(i)));
            }
            JSONObject unlessEvent = json.optJSONObject("unless_event");
            if (unlessEvent != null) {
                conf.unlessEvent = CampaignTriggerUnlessEvent.parse(unlessEvent);
            }
            JSONArray areas = json.optJSONArray("geofencing_areas");
            for (int i = 0; areas != null && i < areas.length(); i++) {
                conf.geofencingAreas.add(CampaignGeofencingArea.parse(areas.optJSONObject(i)));
            }
        }
        return conf;
    }

    public List<CampaignGeofencingArea> getAllGeofences() {
        return geofencingAreas == null ? new ArrayList<CampaignGeofencingArea>() : geofencingAreas;
    }

    /**
     * The first trigger event that fires on entering an area, or null.
     */
    public CampaignTriggerEvent getLocationInAreaEvent() {
        for (CampaignTrigger trigger : campaignTriggers) {
            for (CampaignTriggerEventConf eventConf : trigger.getEventConfs()) {
                if (eventConf.getEvent() != null && eventConf.getEvent().isEnterArea()) {
                    return eventConf.getEvent();
                }
            }
        }
        return null;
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

    public boolean isEveryTime() {
        return everyTime;
    }

    public void setEveryTime(boolean everyTime) {
        this.everyTime = everyTime;
    }

    public List<CampaignTrigger> getCampaignTriggers() {
        return campaignTriggers;
    }

    public void setCampaignTriggers(List<CampaignTrigger> campaignTriggers) {
        this.campaignTriggers = campaignTriggers;
    }

    public CampaignTriggerUnlessEvent getUnlessEvent() {
        return unlessEvent;
    }

    public void setUnlessEvent(CampaignTriggerUnlessEvent unlessEvent) {
        this.unlessEvent = unlessEvent;
    }

    public List<CampaignGeofencingArea> getGeofencingAreas() {
        return geofencingAreas;
    }

    public void setGeofencingAreas(List<CampaignGeofencingArea> geofencingAreas) {
        this.geofencingAreas = geofencingAreas;
    }
}
