/*
 * Checks whether a session survives a restart, based on how long the app was recorded as being in
 * the background. restartAfterBackground starts the SDK, puts an activity in the background, logs
 * "before", writes the background start time backgroundMillis into the past in the SDK's
 * preferences, starts the SDK again and logs "after". The tests then compare the session_id of the
 * logs the backend received: 60 s keeps the session, while 121 s ends it with FALogNameEndSession
 * and gives "after" a new one.
 */
package com.dorbevex.android.internal.logger;

import static com.dorbevex.android.internal.SdkTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.dorbevex.android.internal.SdkTestSupport;
import com.norlenor.NorleNor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

/** A session outlives the app's time in the background only up to the configured timeout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Starts the SDK, goes to the background, logs, and starts it again as a new process would,
     * the given time later. (The first start's threads live on and may send a log twice.)
     */
    private void restartAfterBackground(long backgroundMillis) throws Exception {
        SdkTestSupport.start(backend);
        // Pausing and stopping the only activity is how the app is put in the background.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        NorleNor.logEvent("before");
        // Waits until "before" reaches the backend, so the first session's id is known before the
        // restart.
        assertTrue(until(() -> backend.logs("before").size() == 1));
        // commit writes synchronously, so the backdated time is stored before the second start
        // reads it.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.norlenor.internal.logger.LogManager.preferences", Context.MODE_PRIVATE)
                .edit().putLong("passedInBackgroundAtMillis", System.currentTimeMillis() - backgroundMillis).commit();
        SdkTestSupport.start(backend);
        NorleNor.logEvent("after");
    }

    @Test
    public void aRestartWithinTheTimeoutKeepsTheSession() throws Exception {
        restartAfterBackground(60_000);

        assertTrue(until(() -> !backend.logs("after").isEmpty()));
        // Only the first "before" and "after" logs are compared, because the first start's threads
        // may send a log twice.
        assertEquals(backend.logs("before").get(0).get("session_id"), backend.logs("after").get(0).get("session_id"));
    }

    @Test
    public void aRestartPastTheTimeoutClosesTheSession() throws Exception {
        restartAfterBackground(121_000);

        // The end-session log carries the old id, and the "after" log carries a different one.
        assertTrue(until(() -> !backend.logs("after").isEmpty() && !backend.logs("FALogNameEndSession").isEmpty()));
        assertEquals(backend.logs("before").get(0).get("session_id"), backend.logs("FALogNameEndSession").get(0).get("session_id"));
        assertNotEquals(backend.logs("before").get(0).get("session_id"), backend.logs("after").get(0).get("session_id"));
    }
}
