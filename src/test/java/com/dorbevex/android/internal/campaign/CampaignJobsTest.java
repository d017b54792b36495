/*
 * Robolectric tests in which the test backend serves campaign JSON that a started SDK loads once
 * an activity comes to the foreground. start sets the served campaigns, starts the SDK and waits
 * for the load-finished broadcast, which a receiver registered in setUp records in loaded. Helpers
 * build campaigns, trigger confs, event confs and in-memory zip archives, and nextShown maps the
 * next started dialog back to its campaign identifier. The tests cover storage by type and
 * template unzipping, event triggers combined by AND or OR, unless events, every-time campaigns,
 * launch counts, local-notification alarms and an entered geofence area.
 */
package com.dorbevex.android.internal.campaign;

import static com.dorbevex.android.internal.SdkTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.SdkTestSupport;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.norlenor.NorleNor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.backend.Backend;

/**
 * Campaigns served by the backend stand-in, fetched by a started SDK, triggered by
 * the app's events and by an area entered, shown (dialogs) or scheduled (local notifications).
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobsTest {

    private Backend backend;
    private Application app;
    private Hub hub;
    private ActivityController<Activity> activity;
    /**
     * Set by the receiver registered in setUp; a test that reloads campaigns clears it first so
     * that it waits for the new load.
     */
    private final boolean[] loaded = {false};

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        app = RuntimeEnvironment.getApplication();
        // Registered before any test calls start, so the first load's broadcast cannot be missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] = true;
            }
        }, new IntentFilter("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUEST_FINISHED"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Serves the campaigns, starts the SDK and brings the app to the foreground, which loads them. */
    private void start(JSONObject... campaigns) throws Exception {
        // The campaigns must be set before the SDK starts, since the foreground activity's first
        // load fetches them.
        backend.setCampaigns(Arrays.asList(campaigns));
        hub = SdkTestSupport.start(backend);
        activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(until(() -> loaded[0]));
    }

    private static JSONObject campaign(String id, String type, JSONObject contents, JSONObject triggersConf) throws Exception {
        // Active window from one hour ago to one day ahead; triggersConf may be null, as for the
        // untriggered local notification.
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("identifier", id).put("name", id).put("type", type)
                .put("start_date", now - 3600).put("end_date", now + 86400)
                .put("contents", contents).put("triggers_conf", triggersConf);
    }

    private static JSONObject classic(String title) throws Exception {
        return new JSONObject().put("message_title", title).put("message_contents", title)
                .put("dismiss_btn", "OK").put("buttons", new JSONArray());
    }

    /** A triggers_conf of one trigger whose event confs are combined by the logic. */
    private static JSONObject conf(String logic, JSONObject... eventConfs) throws Exception {
        // One trigger whose boolean_logic combines its event confs: with AND all must be reached,
        // with OR any one.
        return new JSONObject().put("triggers", new JSONArray().put(new JSONObject()
                .put("boolean_logic", logic).put("event_confs", new JSONArray(Arrays.asList(eventConfs)))));
    }

    /**
     * The operator ">=" compares the event's logged count with the threshold; threshold 2 needs
     * the event logged twice, as "purchase" is below.
     */
    private static JSONObject event(String name, int threshold) throws Exception {
        return new JSONObject().put("identifier", name).put("threshold", threshold).put("operator", ">=")
                .put("event", new JSONObject().put("name", name).put("type", "CUSTOM"));
    }

    /**
     * One entry, named as given, so a name such as "../../slip.html" stays a path that leaves the
     * unzip folder.
     */
    private static byte[] zip(String entry, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    /** The identifier of the next campaign whose dialog the SDK starts. */
    private String nextShown() throws Exception {
        // Takes the next started intent, checks that it is a DialogActivity, and looks up its
        // campaign by the database id extra (-1 when absent).
        final Intent[] intent = new Intent[1];
        assertTrue(until(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(DialogActivity.class.getName(), intent[0].getComponent().getClassName());
        return hub.getDatabase().getCampaign(intent[0].getLongExtra("EXTRA_CAMPAIGN_DATABASE_ID", -1)).getIdentifier();
    }

    @Test
    public void campaignsOfEachTypeStoredTemplatesUnzippedDroppedOnesDeleted() throws Exception {
        // No test logs "never", so these campaigns are stored but never shown.
        JSONObject never = conf("OR", event("never", 1));
        // "e" is served as automated_evaluation and stored as evaluation; "s" has an entry leaving
        // its folder and "b" is not a zip, and both are absent from the expected map.
        start(campaign("c", "classic", classic("Hi"), never),
                campaign("e", "automated_evaluation", new JSONObject().put("global_title", "Like us?"), never),
                campaign("r", "rich", new JSONObject().put("inapp_content_url", "https://bank.example/news")
                        .put("inapp_content_title", "News"), never),
                campaign("n", "local_notif", new JSONObject().put("aps", new JSONObject().put("alert", "Hi")
                        .put("other", new JSONObject().put("FA", new JSONObject().put("i", "n")))), never),
                campaign("t", "faiatemplate", new JSONObject().put("url", backend.addTemplate("t", zip("index.html", "<p>t</p>"))), never),
                campaign("s", "faiatemplate", new JSONObject().put("url", backend.addTemplate("s", zip("../../slip.html", "x"))), never),
                campaign("b", "faiatemplate", new JSONObject().put("url", backend.addTemplate("b", "not a zip".getBytes("UTF-8"))), never));

        Map<String, String> types = new HashMap<>();
        for (Campaign campaign : hub.getDatabase().getAllCampaigns().values()) {
            types.put(campaign.getIdentifier(), campaign.getCampaignType().getValue());
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("c", "classic");
        expected.put("e", "evaluation");
        expected.put("r", "rich");
        expected.put("n", "local_notif");
        expected.put("t", "faiatemplate");
        assertEquals(expected, types);
        assertTrue(new File(InAppTemplateManager.getOutFolder("t"), "index.html").exists());
        // an archive that does not unzip drops its campaign, and is no zip slip
        // the archive whose entry leaves its folder: nothing written outside, campaign dropped, logged
        assertFalse(new File(InAppTemplateManager.getOutFolder("s"), "../../slip.html").exists());
        assertTrue(until(() -> backend.logs("FALogNameZipSlipVulnerability").size() == 1));
        assertEquals("../../slip.html", backend.logs("FALogNameZipSlipVulnerability").get(0)
                .getJSONObject("details").getString("traversalFilePath"));

        // the server drops the classic and the template campaigns; the broken archive is now whole
        backend.setCampaigns(Arrays.asList(campaign("e", "evaluation", new JSONObject(), never),
                campaign("b", "faiatemplate", new JSONObject().put("url", backend.addTemplate("b", zip("index.html", "<p>b</p>"))), never)));
        // Cleared so that the wait below sees this reload and not the first one.
        loaded[0] = false;
        hub.getRequestWorkerQueue().loadCampaignsInBackground(false);
        assertTrue(until(() -> loaded[0]));
        // Only e and b remain; t's folder went with its campaign, b is ready now that its archive
        // unzips, and the path log count stays at one.
        assertEquals(new HashSet<>(Arrays.asList("e", "b")), hub.getDatabase().getAllCampaigns().keySet());
        assertFalse(InAppTemplateManager.getOutFolder("t").exists());
        assertTrue(InAppTemplateManager.isReadyForDisplay(hub.getDatabase().getCampaign("b")));
        assertEquals(1, backend.logs("FALogNameZipSlipVulnerability").size());
    }

    @Test
    public void campaignShownOnceItsCountIsReachedUnlessCanceledEveryTimeOneAgain() throws Exception {
        // A logout between the trigger and the display holds the campaign back.
        JSONObject unless = conf("OR", event("open", 1)).put("unless_event", new JSONObject()
                .put("events", new JSONArray().put(new JSONObject().put("name", "logout").put("type", "custom"))));   // read as CUSTOM
        // "and" needs two purchases and a view; "or" needs three logins or one transfer; "held"
        // waits 30 s after its trigger; "again" shows on every tap.
        start(campaign("and", "classic", classic("And"), conf("AND", event("purchase", 2), event("view", 1))),
                campaign("or", "classic", classic("Or"), conf("OR", event("login", 3), event("transfer", 1))),
                campaign("held", "classic", classic("Held"), unless).put("delay", 30),
                campaign("again", "classic", classic("Again"), conf("OR", event("tap", 1)).put("every_time", true)));

        // two purchases alone do not show "and"; a transfer shows "or"
        NorleNor.logEvent("purchase");
        NorleNor.logEvent("purchase");
        NorleNor.logEvent("transfer");
        assertEquals("or", nextShown());
        NorleNor.logEvent("view");
        assertEquals("and", nextShown());

        // "held" triggers, waits its 30 s, and a logout meanwhile holds it back
        NorleNor.logEvent("open");
        NorleNor.logEvent("logout");

        // every_time shows the campaign again on each tap, so two taps start two dialogs.
        NorleNor.logEvent("tap");
        assertEquals("again", nextShown());
        NorleNor.logEvent("tap");
        assertEquals("again", nextShown());

        // 31 s passes held's 30-s delay; no dialog starts, and one log with details "held" reports
        // the unless condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(until(() -> backend.logs("FALogNameUnlessConditionsReached").size() == 1));
        assertEquals("held", backend.logs("FALogNameUnlessConditionsReached").get(0).get("details"));
    }

    @Test
    public void launchCountCampaignShownOnTheAppsSecondLaunchOnly() throws Exception {
        JSONObject secondLaunch = conf("AND", event("transfer", 1));
        // app_launch_count 2 is added to the trigger, so both campaigns wait for a transfer but
        // "second" only counts on the second launch.
        secondLaunch.getJSONArray("triggers").getJSONObject(0).put("app_launch_count", 2);
        start(campaign("second", "classic", classic("Second"), secondLaunch),
                campaign("first", "classic", classic("First"), conf("AND", event("transfer", 1))));
        NorleNor.logEvent("transfer");
        assertEquals("first", nextShown());
        // The transfer on the first launch shows "first" and leaves "second" untriggered.
        assertFalse(hub.getDatabase().getCampaign("second").isTriggered());

        // the app leaves, its session ends when the SDK's alarm fires, and the app is launched again
        activity.pause().stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The session alarm is found by the action of its PendingIntent's saved intent, and idle
        // runs the work its firing posts.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.dorbevex.android.session".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back to the foreground is the second launch: "second" is shown, and nothing else
        // starts.
        activity.start().resume();
        assertEquals("second", nextShown());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static JSONObject notification(String id, String text) throws Exception {
        return new JSONObject().put("aps", new JSONObject().put("title", "Bank").put("alert", text)
                .put("other", new JSONObject().put("FA", new JSONObject().put("i", id))));
    }

    /** The local notification alarm the SDK set for the campaign. */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(String id) throws Exception {
        // Polls the scheduled alarms for one whose saved intent has the local-notification action
        // and whose message parses to a PushData with this id. Alarms without a PendingIntent are
        // skipped, and the last match wins.
        final ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
        assertTrue(until(() -> {
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                Intent intent = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
                if (intent != null && "com.dorbevex.android.notification.locale".equals(intent.getAction())
                        && id.equals(PushData.parse(intent.getStringExtra("message")).getIdentifier())) {
                    alarm[0] = a;
                }
            }
            return alarm[0] != null;
        }));
        return alarm[0];
    }

    @Test
    public void localNotificationsScheduledAndShownWhenTheirAlarmsFire() throws Exception {
        // "welcome" has no trigger and is scheduled once loaded; "ready" once its event is logged
        long loadedAt = System.currentTimeMillis();
        start(campaign("welcome", "local_notif", notification("welcome", "Welcome"), null).put("delay", 60),
                campaign("ready", "local_notif", notification("ready", "Your card is ready"), conf("OR", event("order", 1))).put("delay", 600));
        ShadowAlarmManager.ScheduledAlarm welcome = alarmFor("welcome");
        assertTrue(welcome.getTriggerAtMs() >= loadedAt + 60000);
        // scheduled once: no longer waiting for display
        assertTrue(until(() -> hub.getDatabase().getCampaign("welcome").isViewed()));
        long orderedAt = System.currentTimeMillis();
        NorleNor.logEvent("order");
        ShadowAlarmManager.ScheduledAlarm ready = alarmFor("ready");
        assertTrue(ready.getTriggerAtMs() >= orderedAt + 600000);

        // No notification is shown before the alarms fire.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(0, notifications.size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(welcome);
        alarms.fireAlarm(ready);
        shadowOf(Looper.getMainLooper()).idle();
        // Each notification is posted with its campaign id as tag and the id's hashCode as number.
        assertEquals("Welcome", notifications.getNotification("welcome", "welcome".hashCode()).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Your card is ready", notifications.getNotification("ready", "ready".hashCode()).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void enteringAnAreaTriggersItsCampaign() throws Exception {
        // The last known location lies roughly 50 m from the shop area's centre, inside its 200 m
        // radius.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8570);
        here.setLongitude(2.3525);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The EnterArea event's detail "shop" matches the area_id of the geofencing area below.
        JSONObject inShop = conf("OR", new JSONObject().put("identifier", "enter").put("threshold", 1)
                .put("event", new JSONObject().put("name", "EnterArea").put("detail", "shop")))
                .put("geofencing_areas", new JSONArray().put(new JSONObject().put("area_id", "shop")
                        .put("latitude", 48.8566).put("longitude", 2.3522).put("radius", 200)));
        start(campaign("welcome", "classic", classic("Welcome"), inShop));

        // Play services tells the receiver the registered "shop" geofence was entered
        Geofence shop = hub.getDatabase().getCampaign("welcome").getAllGeofences().get(0).getGeofence(Geofence.GEOFENCE_TRANSITION_ENTER);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) shop));
        Intent intent = FaSdkReceiver.getBroadCastIntent(app, "com.dorbevex.android.geofencing")
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        app.sendBroadcast(intent);

        // Entering the area shows the dialog and logs one entered-area event whose details are the
        // area id.
        assertEquals("welcome", nextShown());
        assertTrue(until(() -> backend.logs("FALogNameUserEnteredArea").size() == 1));
        assertEquals("shop", backend.logs("FALogNameUserEnteredArea").get(0).get("details"));
    }
}
