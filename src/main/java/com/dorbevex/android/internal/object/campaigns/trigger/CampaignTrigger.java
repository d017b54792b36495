package com.dorbevex.android.internal.object.campaigns.trigger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One trigger of a campaign: its event confs combined by its boolean logic (OR when none is set),
 * and, when set above 0, the number of app launches to reach.
 */
public class CampaignTrigger {

    private long databaseId;
    private BooleanLogic booleanLogic;
    private int appLaunchCount;
    private List<CampaignTriggerEventConf> eventConfs = new ArrayList<>();

    static CampaignTrigger parse(JSONObject json) {
        CampaignTrigger trigger = new CampaignTrigger();
        trigger.booleanLogic = BooleanLogic.fromString(json.optString("boolean_logic", null));
        trigger.appLaunchCount = json.optInt("app_launch_count", 0);
        JSONArray eventConfs = json.optJSONArray("event_confs");
        for (int i = 0; eventConfs != null && i < eventConfs.length(); i++) {
            trigger.eventConfs.add(CampaignTriggerEventConf.parse(eventConfs.optJSONObject(i)));
        }
        return trigger;
    }

    /**
     * @param areaIds        the areas the user is in, from the log being checked
     * @param appLaunchCount how many times the app was launched
     */
    public boolean isTriggered(List<String> areaIds, int appLaunchCount) {
        BooleanLogic logic = booleanLogic == null ? BooleanLogic.OR : booleanLogic;
        boolean triggered = logic.getNeutral();
        if (eventConfs != null) {
            for (CampaignTriggerEventConf eventConf : eventConfs) {
                triggered = logic.process(triggered, eventConf.isReached(areaIds));
            }
        }
        if (this.appLaunchCount > 0) {
            triggered = logic.process(triggered, appLaunchCount >= this.appLaunchCount);
        }
        return triggered;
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

    public int getAppLaunchCount() {
        return appLaunchCount;
    }

    public void setAppLaunchCount(int appLaunchCount) {
        this.appLaunchCount = appLaunchCount;
    }

    public List<CampaignTriggerEventConf> getEventConfs() {
        return eventConfs;
    }

    public void setEventConfs(List<CampaignTriggerEventConf> eventConfs) {
        this.eventConfs = eventConfs;
    }
}
