package com.dorbevex.android.internal.object.campaigns.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dorbevex.android.internal.SdkTestSupport;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.storage.Database;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import standin.backend.Backend;

/**
 * The trigger rules as the trigger manager applies them to campaigns stored in and read back from
 * the SDK's database: counts against thresholds by operator, the boolean logics, launch counts,
 * details, areas and unless events. The SDK is started against the backend stand-in and left in
 * the background, so no campaign sync replaces the stored campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {

    private Backend backend;
    private Database database;
    private CampaignTriggerManager manager;
    private Session session;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        database = SdkTestSupport.start(backend).getDatabase();
        manager = new CampaignTriggerManager(database);
        session = new Session(60);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static JSONObject event(String name, String detail) throws Exception {
        return new JSONObject().put("name", name).put("type", "CUSTOM").put("detail", detail);
    }

    private static JSONObject eventConf(String name, String operator, int threshold) throws Exception {
        return new JSONObject().put("identifier", name).put("operator", operator).put("threshold", threshold)
                .put("event", event(name, null));
    }

    private static JSONObject trigger(String logic, int appLaunchCount, JSONObject... eventConfs) throws Exception {
        JSONArray confs = new JSONArray();
        for (JSONObject conf : eventConfs) {
            confs.put(conf);
        }
        return new JSONObject().put("boolean_logic", logic).put("app_launch_count", appLaunchCount).put("event_confs", confs);
    }

    /** Stores a classic campaign with this triggers_conf and reloads the trigger cache. */
    private void store(JSONObject triggersConf) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject data = new JSONObject().put("identifier", "c").put("name", "c").put("type", "classic")
                .put("start_date", now - 3600).put("end_date", now + 3600).put("triggers_conf", triggersConf)
                .put("contents", new JSONObject().put("message_title", "t").put("message_contents", "t")
                        .put("dismiss_btn", "OK").put("buttons", new JSONArray()));
        database.insertCampaign(Campaign.parse(data, SdkTestSupport.hub().getMessageHandler()), null);
        manager.loadCampaigns();
    }

    private Log log(Log.Type type, String name, String detail) {
        return Log.create(session, type, new Date(), name, detail, null);
    }

    /** Counts the log in the stored campaign, then tells whether the campaign, read back, triggers. */
    private boolean logAndCheck(String name, String detail, int appLaunchCount) {
        Log log = log(Log.Type.CUSTOM, name, detail);
        manager.incrementEventCountForLog(log, null);
        return database.getCampaign("c").shouldTrigger(null, log, appLaunchCount);
    }

    @Test
    public void storedLaunchCountIsAConditionOfItsTrigger() throws Exception {
        store(new JSONObject().put("triggers", new JSONArray().put(trigger("AND", 3, eventConf("open", ">=", 1)))));

        assertFalse(logAndCheck("open", null, 2));
        assertTrue(database.getCampaign("c").shouldTrigger(null, log(Log.Type.CUSTOM, "other", null), 3));
    }

    @Test
    public void countsComparedByOperatorAndTriggersCombinedByLogic() throws Exception {
        // (a > 1 AND b = 1) OR (launches >= 5 AND c <= 0)
        store(new JSONObject().put("boolean_logic", "OR").put("triggers", new JSONArray()
                .put(trigger("AND", 0, eventConf("a", ">", 1), eventConf("b", "=", 1)))
                .put(trigger("AND", 5, eventConf("c", "<=", 0)))));

        assertFalse(logAndCheck("a", null, 1));
        assertFalse(logAndCheck("b", null, 1));
        assertTrue(logAndCheck("a", null, 1));
        assertFalse(logAndCheck("b", null, 1));
        assertTrue(logAndCheck("x", null, 5));
        assertFalse(logAndCheck("c", null, 5));
        assertEquals(2, database.getCampaign("c").getAllTriggerEventConfs().get(0).getCount());
    }

    @Test
    public void anEventWithADetailCountsOnlyLogsOfThatDetailAndType() throws Exception {
        store(new JSONObject().put("triggers", new JSONArray().put(new JSONObject().put("event_confs", new JSONArray()
                .put(new JSONObject().put("identifier", "p").put("operator", ">=").put("threshold", 1)
                        .put("event", event("purchase", "gold")))))));

        assertFalse(logAndCheck("purchase", "silver", 0));
        assertFalse(logAndCheck("purchase", null, 0));
        manager.incrementEventCountForLog(log(Log.Type.ERROR, "purchase", "gold"), null);
        assertFalse(database.getCampaign("c").shouldTrigger(null, log(Log.Type.CUSTOM, "x", null), 0));
        assertTrue(logAndCheck("purchase", "gold", 0));
    }

    @Test
    public void anAreaMatchesOnlyAnEnteredLogStrictlyInsideItsRadius() throws Exception {
        store(new JSONObject().put("triggers", new JSONArray().put(new JSONObject().put("event_confs", new JSONArray()
                .put(new JSONObject().put("identifier", "in").put("threshold", 1).put("event", event("EnterArea", "shop"))))))
                .put("geofencing_areas", new JSONArray().put(new JSONObject().put("area_id", "shop")
                        .put("latitude", 48.0).put("longitude", 2.0).put("radius", 100))));
        Campaign campaign = database.getCampaign("c");
        Location inside = new Location("gps");
        inside.setLatitude(48.0005);
        inside.setLongitude(2.0);
        Location outside = new Location("gps");
        outside.setLatitude(48.001);
        outside.setLongitude(2.0);
        Log entered = log(Log.Type.AUTOMATIC, "FALogNameUserEnteredArea", "shop");

        assertTrue(campaign.shouldTrigger(inside, entered, 0));
        assertFalse(campaign.shouldTrigger(outside, entered, 0));
        assertFalse(campaign.shouldTrigger(null, entered, 0));
        assertFalse(campaign.shouldTrigger(inside, log(Log.Type.AUTOMATIC, "FALogNameUserExitedArea", "shop"), 0));
    }

    @Test
    public void unlessEventsWithAndCancelOnlyOnceAllWereLogged() throws Exception {
        store(new JSONObject().put("triggers", new JSONArray().put(trigger("OR", 0, eventConf("open", ">=", 1))))
                .put("unless_event", new JSONObject().put("boolean_logic", "AND").put("events", new JSONArray()
                        .put(event("logout", null)).put(event("close", null)))));
        Campaign campaign = database.getCampaign("c");
        campaign.setTriggered(true);
        database.updateCampaign(campaign);
        manager.loadCampaigns();

        manager.trigUnlessEventForLog(log(Log.Type.CUSTOM, "logout", null), null);
        assertFalse(database.getCampaign("c").shouldCancel());
        manager.trigUnlessEventForLog(log(Log.Type.CUSTOM, "close", null), null);
        assertTrue(database.getCampaign("c").shouldCancel());
    }
}
