/*
 * Starts the SDK the way a host app does, from manifest meta-data through SdkTestSupport, against
 * a local backend, and checks what reaches that backend. Each test gets a new backend, and
 * foreground() brings up a resumed activity so the SDK sees the app in front. Backend effects come
 * from background work, so most checks poll with until or backend.await. The tests cover wiring at
 * start, events and sessions, user attributes, location, the push token, analytics opt-out, the
 * data wallet policy, GDPR requests, shared data, and how sending waits for the request delay and
 * the network.
 */
package com.norlenor;

import static com.dorbevex.android.internal.SdkTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.SdkTestSupport;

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

import java.util.Collections;

import standin.backend.Backend;

/** The SDK started as the host app starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NorleNorTest {

    /** Named in the manifest's meta-data by the data wallet job. */
    public static class WalletConfiguration extends NorleNor.Configuration {
        /**
         * Static because the test never holds the instance the SDK builds from the class name; the
         * test resets it before starting.
         */
        static int policyChanges;

        public WalletConfiguration() {
            // Turns the data wallet on for any SDK started with this configuration.
            isDataWalletEnabled = true;
        }

        @Override
        public void onDataWalletPolicyChanged() {
            // Counts each time the SDK reports a policy change.
            policyChanges++;
        }
    }

    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private ActivityController<Activity> foreground() {
        // setup() runs the activity through create, start and resume, so the SDK sees the app in
        // the foreground.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void startsFromTheManifestAndWiresItsParts() throws Exception {
        SdkTestSupport.metaData().putBoolean("com.norlenor.message.push.enable", true);
        Hub hub = SdkTestSupport.start(backend);

        assertNotNull(hub.getLogManager());
        assertNotNull(hub.getPushManager());
        // With the push flag on, the inbox archives pushes; with no in-app flag it does not
        // archive in-app messages.
        assertTrue(hub.getInboxManager().isArchiveMessagePush());
        assertFalse(hub.getInboxManager().isArchiveMessageInApp());
        // The auth URL is built from the backend's domain over plain http.
        assertEquals("http://" + backend.getDomain() + "/api/deployment", hub.getUrlManager().getAuthUrl().toString());
        // Waits up to 10000 ms for exactly one deployment request, which carries the API key
        // header.
        assertEquals(1, backend.await("/api/deployment", 1, 10000).size());
        assertEquals("test-api-key", backend.requests("/api/deployment").get(0).headers.get("x-norlenor-key"));
    }

    @Test
    public void eventsAndSessionsReachTheBackendInTheirSessions() throws Exception {
        Hub hub = SdkTestSupport.start(backend);
        ActivityController<Activity> activity = foreground();

        assertTrue(NorleNor.logEvent("opened"));
        assertTrue(NorleNor.logEvent("purchase", "42"));
        assertTrue(NorleNor.logEvent("cart", Collections.singletonMap("item", "book")));
        assertTrue(NorleNor.logError("failed", "timeout"));
        // A blank event name is refused.
        assertFalse(NorleNor.logEvent(" "));
        assertTrue(until(() -> backend.logs("failed").size() == 1));
        // Pausing and stopping the only activity puts the app in the background.
        activity.pause().stop();
        // the background timeout's alarm closes the session
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only the session alarm is fired, so no other scheduled work runs early.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("com.dorbevex.android.session".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Idling first lets the session close; coming back to the foreground then opens a second
        // session.
        foreground();

        assertTrue(until(() -> backend.logs("FALogNameEndSession").size() == 1
                && backend.logs("FALogNameStartSession").size() == 2));
        String first = backend.logs("opened").get(0).getString("session_id");
        // The end-session log carries the first session's id, the same as the events logged before
        // backgrounding.
        assertEquals(first, backend.logs("FALogNameEndSession").get(0).getString("session_id"));
        // A string detail stays a string and a map detail becomes a JSON object. logError is typed
        // ERROR and logEvent is typed CUSTOM.
        assertEquals("42", backend.logs("purchase").get(0).get("details"));
        assertEquals("book", backend.logs("cart").get(0).getJSONObject("details").getString("item"));
        assertEquals("ERROR", backend.logs("failed").get(0).getString("type"));
        assertEquals("CUSTOM", backend.logs("cart").get(0).getString("type"));
        assertNotEquals(first, backend.logs("FALogNameStartSession").get(1).getString("session_id"));
        assertEquals(2, backend.sessionIds().size());
    }

    @Test
    public void userIdAndAttributesOfEachTypeReachTheBackend() throws Exception {
        SdkTestSupport.start(backend);
        foreground();

        NorleNor.setUserId("alice");
        assertFalse(NorleNor.setUserId("   "));   // refused: the logs keep alice
        assertTrue(NorleNor.setString("plan", "gold"));
        assertTrue(NorleNor.setNumber("age", 30));
        assertTrue(NorleNor.setNumber("score", 1.5d));
        assertTrue(NorleNor.setBoolean("vip", true));
        // FEMALE reaches the backend as 2.
        assertTrue(NorleNor.setGender(NorleNor.Gender.FEMALE));
        assertTrue(NorleNor.addToSet("tags", "new"));
        // "current_user" is refused as an attribute name and never reaches the backend.
        assertFalse(NorleNor.setString("current_user", "x"));
        assertTrue(NorleNor.logEvent("after login"));

        // Polled until the last attribute and the last event have both arrived.
        assertTrue(until(() -> backend.attributes("alice").has("tags") && backend.logs("after login").size() == 1));
        JSONObject attributes = backend.attributes("alice");
        assertEquals("gold", attributes.get("plan"));
        assertEquals(30, attributes.getInt("age"));
        assertEquals(1.5d, attributes.getDouble("score"), 0);
        assertTrue(attributes.getBoolean("vip"));
        assertEquals(2, attributes.getInt("gender"));
        assertEquals("new", attributes.getJSONArray("tags").get(0));
        assertFalse(attributes.has("current_user"));
        assertEquals("alice", NorleNor.getUserId());
        assertEquals("alice", backend.logs("after login").get(0).getString("user_id"));
    }

    @Test
    public void aLocationIsLogged() throws Exception {
        SdkTestSupport.start(backend);
        foreground();

        assertTrue(NorleNor.logLocation(48.85, 2.35));

        assertTrue(until(() -> backend.logs("FALogNameLocation").size() == 1));
        // The coordinates arrive as "latitude,longitude" in the details.
        assertEquals("48.85,2.35", backend.logs("FALogNameLocation").get(0).get("details"));
    }

    @Test
    public void thePushTokenIsSentWithTheOptIn() throws Exception {
        SdkTestSupport.start(backend);

        // The registration is keyed by device id and carries the token with opt_in true.
        NorleNor.setPushToken("token-1");
        assertTrue(until(() -> backend.pushRegistration(NorleNor.getDeviceId()) != null));
        assertEquals("token-1", backend.pushRegistration(NorleNor.getDeviceId()).getString("token"));
        assertTrue(backend.pushRegistration(NorleNor.getDeviceId()).getBoolean("opt_in"));

        // Opting out of notifications re-sends the registration with opt_in false.
        NorleNor.setOptInNotifications(false);
        assertTrue(until(() -> !backend.pushRegistration(NorleNor.getDeviceId()).getBoolean("opt_in")));
    }

    @Test
    public void optingOutStopsLoggingUntilOptingIn() throws Exception {
        SdkTestSupport.start(backend);
        foreground();
        NorleNor.logEvent("before");

        // While opted out, events are dropped and setString returns false. Opting out logs
        // FALogNameUserOptedOut in the session that was running, and opting back in puts later
        // logs in a new session.
        NorleNor.setOptInAnalytics(false);
        NorleNor.logEvent("while out");
        assertFalse(NorleNor.setString("plan", "gold"));
        NorleNor.setOptInAnalytics(true);
        NorleNor.logEvent("back in");
        // The heap-dump opt-in is a separate flag and reads back true.
        NorleNor.setOptInHeapDump(true);

        assertTrue(until(() -> backend.logs("back in").size() == 1 && backend.logs("FALogNameUserOptedOut").size() == 1));
        assertEquals(0, backend.logs("while out").size());
        assertEquals(backend.logs("before").get(0).get("session_id"), backend.logs("FALogNameUserOptedOut").get(0).get("session_id"));
        assertNotEquals(backend.logs("before").get(0).get("session_id"), backend.logs("back in").get(0).get("session_id"));
        assertTrue(NorleNor.getOptInHeapDump());
    }

    @Test
    public void aNewerPolicyIsFetchedAndItsReadStateKept() throws Exception {
        // The meta-data names the configuration class, so the data wallet is on; the backend
        // offers policy version 2.0.
        SdkTestSupport.metaData().putString("com.norlenor.configuration", WalletConfiguration.class.getName());
        backend.setPolicy(new JSONObject().put("version", "2.0").put("text", "We keep your data"));
        WalletConfiguration.policyChanges = 0;
        Hub hub = SdkTestSupport.start(backend);

        assertTrue(NorleNor.isDataWalletEnabled());
        // The fetched policy is stored in the database, the change callback runs exactly once, and
        // the policy starts unread.
        assertTrue(until(() -> "2.0".equals(hub.getDatabase().getPolicyVersion())));
        assertEquals("We keep your data", new JSONObject(hub.getDatabase().getPolicy().toString()).getString("text"));
        assertEquals("2.0", NorleNor.getDataWalletPolicy().getVersion());
        assertEquals(1, WalletConfiguration.policyChanges);
        assertFalse(NorleNor.isDataWalletPolicyRead());
        NorleNor.setDataWalletPolicyRead(true);
        assertTrue(NorleNor.isDataWalletPolicyRead());
    }

    @Test
    public void gdprRequestsAreSent() throws Exception {
        Hub hub = SdkTestSupport.start(backend);

        // Both requests go to their own endpoints; the collect request names the device id as
        // user_id.
        NorleNor.requestToAccessMyData();
        NorleNor.requestToDeleteMyData();

        assertEquals(1, backend.await("/api/gdpr/collect", 1, 10000).size());
        assertEquals(1, backend.await("/api/gdpr/erasure", 1, 10000).size());
        assertEquals(NorleNor.getDeviceId(), backend.requests("/api/gdpr/collect").get(0).json().getString("user_id"));
        // The stored GDPR requests are cleared once they have been sent.
        assertTrue(until(() -> hub.getDatabase().getGDPRrequest().isEmpty()));
    }

    @Test
    public void sharedDataIsKeptAndRequestsWaitForThrottleAndNetwork() throws Exception {
        Hub hub = SdkTestSupport.start(backend);
        // Shared and per-campaign data read back at once, with no backend call.
        NorleNor.setData("theme", "dark");
        NorleNor.setCampaignData("c1", "step", "2");
        assertEquals("dark", NorleNor.getData("theme"));
        assertEquals("2", NorleNor.getCampaignData("c1", "step"));
        assertEquals(1, backend.await("/api/deployment", 1, 10000).size());

        foreground();
        NorleNor.logEvent("first");
        assertTrue(until(() -> backend.logs("first").size() == 1));

        // throttled: nothing goes until the delay has passed since the last request
        NorleNor.setRequestDelay(60000);
        NorleNor.logEvent("held");
        hub.getRequestWorkerQueue().executePendingActionsInBackground();
        Thread.sleep(1500);
        assertEquals(0, backend.logs("held").size());
        // Moving the last request time 61 s back passes the 60 s delay, so the next run sends
        // "held".
        Configuration.saveLastTimeDelay(System.currentTimeMillis() - 61000);
        assertTrue(until(() -> backend.logs("held").size() == 1));
        // Reset so the offline part is held back only by the network.
        NorleNor.setRequestDelay(0);

        // offline: nothing goes until the network returns
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        Network network = cm.getActiveNetwork();
        // Both the active network info and the registered callbacks report the loss, so each way
        // the SDK learns of connectivity sees it.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        NorleNor.logEvent("offline");
        hub.getRequestWorkerQueue().executePendingActionsInBackground();
        Thread.sleep(1500);
        assertEquals(0, backend.logs("offline").size());
        shadowOf(cm).setActiveNetworkInfo(connected);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        // Polls for up to 10 s, then asserts exactly one "offline" log, so a duplicate send would
        // also fail.
        long end = System.currentTimeMillis() + 10000;
        while (backend.logs("offline").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(1, backend.logs("offline").size());
    }
}
