/*
 * Checks two limits of the upload path. Logs queued while offline go up at most 100 per request
 * once the network returns, and a database query for unsent logs returns no more rows than its
 * limit. The pending-actions alarm is a broadcast whose intent action is
 * "com.dorbevex.android.send".
 */
package com.dorbevex.android.internal.service;

import static com.dorbevex.android.internal.SdkTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.SdkTestSupport;
import com.dorbevex.android.internal.logger.LogManager;
import com.norlenor.NorleNor;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import standin.backend.Backend;

/** Logs go up at most 100 an upload; the pending-actions alarm goes to the SDK's receiver. */
@RunWith(RobolectricTestRunner.class)
public class UploadLimitsTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void logsGoUpAHundredAtATimeAndAQueryReadsNoMoreThanAsked() throws Exception {
        Hub hub = SdkTestSupport.start(backend);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network the events stay queued, so the first upload after reconnecting
        // meets the full backlog.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Activity.class).setup();
        for (int i = 0; i < 130; i++) {
            NorleNor.logEvent("event " + i);
        }
        // The session open now; the limit of 5 caps the 130-plus unsent rows at 5.
        long session = hub.getLogManager().getSession().getLocalId();
        assertEquals(5, hub.getDatabase().getNotSentLogsForSession(session, 5).size());

        // Restoring the saved network lets the queue drain. The wait threshold is two above the
        // 130 events logged here.
        shadowOf(cm).setActiveNetworkInfo(connected);
        assertTrue(until(() -> backend.logs().size() >= 132));
        // The first /api/logs body nests its logs under sessions[0].logs, and it holds exactly
        // 100, so the rest go in later requests.
        JSONArray firstUpload = backend.requests("/api/logs").get(0).json()
                .getJSONArray("sessions").getJSONObject(0).getJSONArray("logs");
        assertEquals(100, firstUpload.length());
    }

    @Test
    public void thePendingActionsAlarmIsABroadcastToTheReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        // Called directly on the application context, with no SDK start.
        AlarmUtils.setExecutePendingActionsAlarm(context);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        ShadowPendingIntent pending = shadowOf(alarm.operation);
        // The alarm's operation has to be a broadcast pending intent, and its saved intent carries
        // the send action.
        assertTrue(pending.isBroadcastIntent());
        assertEquals("com.dorbevex.android.send", pending.getSavedIntent().getAction());
    }
}
