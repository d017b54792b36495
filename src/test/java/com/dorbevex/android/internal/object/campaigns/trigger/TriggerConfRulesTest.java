/*
 * Checks the campaign trigger rules without any network. Campaigns are parsed by Campaign.parse
 * from JSON shaped like the server's triggers_conf and built with the campaign, triggers, trigger
 * and event helpers. The tests then set event counts directly, call shouldTrigger(location, log,
 * launch count) or shouldCancel, and compare the results with hand-worked expectations. counts()
 * sets the counts in the order getAllTriggerEventConfs returns, which matches the order in which
 * the event confs are declared across triggers. setUp initialises Configuration first, because
 * creating a log reads the app version from it.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The rules a campaign's triggers_conf sets out, on campaigns parsed as the server sends them:
 * how counts, launches, areas and unless events decide that a campaign triggers or is canceled.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerConfRulesTest {

    /**
     * A custom log named "other" that matches no event in these campaigns, so results depend only
     * on counts, launch count and location.
     */
    private Log any;

    @Before
    public void setUp() {
        // a log's session reads the app version from the SDK's configuration
        Configuration.init(RuntimeEnvironment.getApplication(), Configuration.getSettings(RuntimeEnvironment.getApplication()));
        any = log(Log.Type.CUSTOM, "other", null);
    }

    private static Campaign campaign(JSONObject triggersConf) throws Exception {
        // Only triggers_conf varies between campaigns; the other required fields are fixed values.
        return Campaign.parse(new JSONObject().put("identifier", "c").put("name", "c").put("type", "local_notif")
                .put("start_date", 0).put("end_date", 0).put("contents", new JSONObject())
                .put("triggers_conf", triggersConf), null);
    }

    private static JSONObject trigger(String logic, JSONObject... eventConfs) throws Exception {
        return new JSONObject().put("boolean_logic", logic).put("event_confs", new JSONArray(Arrays.asList(eventConfs)));
    }

    private static JSONObject triggers(String logic, JSONObject... triggers) throws Exception {
        return new JSONObject().put("boolean_logic", logic).put("triggers", new JSONArray(Arrays.asList(triggers)));
    }

    private static JSONObject event(String name, Integer threshold, String operator) throws Exception {
        // org.json removes a key when it is put with a null value, so a null threshold or operator
        // leaves that key out of the event conf.
        return new JSONObject().put("identifier", name).put("threshold", threshold).put("operator", operator)
                .put("event", new JSONObject().put("name", name));
    }

    private static Log log(Log.Type type, String name, String details) {
        return Log.create(new Session(1800), type, new Date(), name, details, null);
    }

    /** Sets the counts of the campaign's event confs, in order. */
    private static Campaign counts(Campaign campaign, int... counts) {
        // Indexes run across all triggers: in the first test, a, b, c and d are confs 0 to 3.
        List<CampaignTriggerEventConf> confs = campaign.getAllTriggerEventConfs();
        for (int i = 0; i < counts.length; i++) {
            confs.get(i).setCount(counts[i]);
        }
        return campaign;
    }

    @Test
    public void booleanLogicCombinesEventConfsAndTriggers() throws Exception {
        // (a >= 2 OR b >= 1) AND (c >= 1 AND d >= 1)
        Campaign campaign = campaign(triggers("AND",
                trigger("OR", event("a", 2, ">="), event("b", 1, ">=")),
                trigger("AND", event("c", 1, ">="), event("d", 1, ">="))));
        assertFalse(counts(campaign, 0, 0, 0, 0).shouldTrigger(null, any, 0));
        // Counts (1,0,1,1): a is 1, which is below 2, and b is 0, so the OR group fails and the
        // outer AND fails.
        assertFalse(counts(campaign, 1, 0, 1, 1).shouldTrigger(null, any, 0));
        // Counts (2,0,1,0): a is 2, so the first group holds, but d is 0, so the second AND group
        // fails.
        assertFalse(counts(campaign, 2, 0, 1, 0).shouldTrigger(null, any, 0));
        // Counts (0,1,1,1): b satisfies the first group, and c and d satisfy the second.
        assertTrue(counts(campaign, 0, 1, 1, 1).shouldTrigger(null, any, 0));

        // no logic, or one not known, is OR
        Campaign or = campaign(new JSONObject().put("triggers", new JSONArray()
                .put(trigger(null, event("a", 1, ">="), event("b", 1, ">=")))
                .put(trigger("XOR", event("c", 1, ">=")))));
        // A missing logic and an unknown "XOR" are both treated as OR, at the trigger level and at
        // the campaign level; here b alone is enough.
        assertTrue(counts(or, 0, 1, 0).shouldTrigger(null, any, 0));
        assertTrue(counts(or, 0, 0, 1).shouldTrigger(null, any, 0));
        assertFalse(counts(or, 0, 0, 0).shouldTrigger(null, any, 0));
        // fromString ignores case.
        assertEquals(BooleanLogic.AND, BooleanLogic.fromString("and"));
    }

    @Test
    public void operatorsCompareTheCountWithTheThreshold() throws Exception {
        // Each row gives an operator and the expected results for counts 1, 2 and 3 against
        // threshold 2. For example, "=" gives "010": true only at count 2. A null operator and "!"
        // behave like ">=".
        String[][] table = {{"=", "010"}, {">", "001"}, {">=", "011"}, {"<", "100"}, {"<=", "110"},
                {null, "011"}, {"!", "011"}};
        for (String[] row : table) {
            Campaign campaign = campaign(triggers("OR", trigger("OR", event("a", 2, row[0]))));
            for (int count = 1; count <= 3; count++) {
                // The message names the operator and count of the row that failed.
                assertEquals(row[0] + " " + count, row[1].charAt(count - 1) == '1',
                        counts(campaign, count).shouldTrigger(null, any, 0));
            }
        }
        // no threshold: once
        Campaign once = campaign(triggers("OR", trigger("OR", event("a", null, null))));
        // Without a threshold, a single occurrence is enough: count 0 is false and count 1 is
        // true.
        assertFalse(counts(once, 0).shouldTrigger(null, any, 0));
        assertTrue(counts(once, 1).shouldTrigger(null, any, 0));
    }

    @Test
    public void eventsMatchLogsByTypeNameAndDetail() throws Exception {
        CampaignTriggerEvent gold = CampaignTriggerEvent.parse(new JSONObject().put("name", "purchase").put("detail", "gold"), false);
        assertTrue(gold.isTriggeredByLog(log(Log.Type.CUSTOM, "purchase", "gold"), null));
        // Detail, log type and name all have to match, and the name match is case sensitive; with
        // no type given, only CUSTOM logs match.
        assertFalse(gold.isTriggeredByLog(log(Log.Type.CUSTOM, "purchase", "silver"), null));
        assertFalse(gold.isTriggeredByLog(log(Log.Type.ERROR, "purchase", "gold"), null));
        assertFalse(gold.isTriggeredByLog(log(Log.Type.CUSTOM, "Purchase", "gold"), null));

        CampaignTriggerEvent error = CampaignTriggerEvent.parse(new JSONObject().put("name", "timeout").put("type", "ERROR"), false);
        assertTrue(error.isTriggeredByLog(log(Log.Type.ERROR, "timeout", "any detail"), null));
        assertFalse(error.isTriggeredByLog(log(Log.Type.CUSTOM, "timeout", null), null));

        CampaignTriggerEvent enter = CampaignTriggerEvent.parse(new JSONObject().put("name", "EnterArea").put("detail", "shop"), false);
        // "EnterArea" matches the automatic entered-area log whose detail is the area id, and
        // "ExitArea" matches the exited-area log.
        assertTrue(enter.isTriggeredByLog(log(Log.Type.AUTOMATIC, "FALogNameUserEnteredArea", "shop"), null));
        assertFalse(enter.isTriggeredByLog(log(Log.Type.AUTOMATIC, "FALogNameUserEnteredArea", "mall"), null));
        assertFalse(enter.isTriggeredByLog(log(Log.Type.AUTOMATIC, "FALogNameUserExitedArea", "shop"), null));
        CampaignTriggerEvent exit = CampaignTriggerEvent.parse(new JSONObject().put("name", "ExitArea").put("detail", "shop"), false);
        assertTrue(exit.isTriggeredByLog(log(Log.Type.AUTOMATIC, "FALogNameUserExitedArea", "shop"), null));
    }

    @Test
    public void unlessEventsCancelByTheirLogic() throws Exception {
        JSONObject events = new JSONObject().put("events", new JSONArray()
                .put(new JSONObject().put("name", "logout")).put(new JSONObject().put("name", "close")));
        Campaign or = campaign(new JSONObject().put("unless_event", events));
        Campaign and = campaign(new JSONObject().put("unless_event", new JSONObject(events.toString()).put("boolean_logic", "AND")));
        // With no unless event triggered, neither campaign cancels.
        assertFalse(or.shouldCancel());
        assertFalse(and.shouldCancel());
        or.getAllUnlessEvents().get(1).setUnlessEventTriggered(true);
        and.getAllUnlessEvents().get(1).setUnlessEventTriggered(true);
        assertTrue(or.shouldCancel());
        // Under the default OR logic one triggered unless event is enough to cancel, while AND
        // needs every event.
        assertFalse(and.shouldCancel());
        and.getAllUnlessEvents().get(0).setUnlessEventTriggered(true);
        assertTrue(and.shouldCancel());
        // A campaign without unless_event never cancels.
        assertFalse(campaign(new JSONObject()).shouldCancel());
    }

    @Test
    public void appLaunchCountIsAConditionOfItsTrigger() throws Exception {
        Campaign launches = campaign(triggers("OR", new JSONObject().put("app_launch_count", 3)));
        // A trigger with only app_launch_count and no event conf is false at 2 launches and true
        // at 3.
        assertFalse(launches.shouldTrigger(null, any, 2));
        assertTrue(launches.shouldTrigger(null, any, 3));

        Campaign and = campaign(triggers("OR", trigger("AND", event("a", 1, ">=")).put("app_launch_count", 3)));
        // Under AND, both the event count and the launch count must be met: count 1 with 2
        // launches fails, count 0 with 3 launches fails, and only count 1 with 3 launches
        // triggers.
        assertFalse(counts(and, 1).shouldTrigger(null, any, 2));
        assertFalse(counts(and, 0).shouldTrigger(null, any, 3));
        assertTrue(counts(and, 1).shouldTrigger(null, any, 3));

        Campaign or = campaign(triggers("OR", trigger("OR", event("a", 1, ">=")).put("app_launch_count", 3)));
        // Under OR, the launch count alone is enough, so count 0 with 3 launches triggers but with
        // 2 launches does not.
        assertTrue(counts(or, 0).shouldTrigger(null, any, 3));
        assertFalse(counts(or, 0).shouldTrigger(null, any, 2));
    }

    @Test
    public void enteringAnAreaTriggersWithinItsRadiusOnly() throws Exception {
        Campaign campaign = campaign(triggers("OR", trigger("OR",
                new JSONObject().put("identifier", "e").put("event", new JSONObject().put("name", "EnterArea").put("detail", "shop"))))
                .put("geofencing_areas", new JSONArray()
                        .put(new JSONObject().put("area_id", "shop").put("latitude", 48.8566).put("longitude", 2.3522).put("radius", 200))
                        .put(new JSONObject().put("area_id", "mall").put("latitude", 48.8606).put("longitude", 2.3376).put("radius", 100))));
        Log entered = log(Log.Type.AUTOMATIC, "FALogNameUserEnteredArea", "shop");
        // nearShop is about 50 m from the shop centre (0.0004° of latitude and 0.0003° of
        // longitude), inside the 200 m radius; nearMall is about 13 m from the mall centre, inside
        // the 100 m radius.
        Location nearShop = location(48.8570, 2.3525);
        Location nearMall = location(48.8607, 2.3377);

        assertEquals(Collections.singletonList("shop"), campaign.getMatchingGeofencingAreas(nearShop, entered));
        assertTrue(campaign.shouldTrigger(nearShop, entered, 0));
        // in another area of the campaign, away from the area, without a location, or leaving
        assertEquals(Collections.singletonList("mall"), campaign.getMatchingGeofencingAreas(nearMall, entered));
        // The log names "shop" but the location is only inside "mall", so the campaign does not
        // trigger.
        assertFalse(campaign.shouldTrigger(nearMall, entered, 0));
        // This location is about 1.5 km north of the shop and lies outside both areas.
        assertFalse(campaign.shouldTrigger(location(48.87, 2.36), entered, 0));
        assertFalse(campaign.shouldTrigger(null, entered, 0));
        assertFalse(campaign.shouldTrigger(nearShop, log(Log.Type.AUTOMATIC, "FALogNameUserExitedArea", "shop"), 0));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
