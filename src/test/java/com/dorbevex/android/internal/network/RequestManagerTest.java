/*
 * Drives RequestManager, taken from an SDK Hub started against a local Backend, through its
 * failure paths. The first test forces a 304 on every path it calls, so the requester gets no
 * response and each call returns its failure value: false, null or an empty list. The session
 * keeps no id, and the heap dump authorization throws instead. The second test checks
 * sendLogsToServer: an empty list sends nothing and returns true, while a session id the backend
 * never issued is refused.
 */
package com.dorbevex.android.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.SdkTestSupport;
import com.dorbevex.android.internal.logger.Session;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.Backend;

/** RequestManager's error paths: no reply, and a reply the backend refused. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    private Backend backend;
    private RequestManager requestManager;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        Hub hub = SdkTestSupport.start(backend);
        requestManager = hub.getRequestManager();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void withoutAReplyEachCallReportsFailureAndChangesNothing() throws Exception {
        for (String path : new String[]{"/api/deployment", "/api/sessionId", "/api/campaigns",
                "/api/notification", "/api/user_test_devices/register_device_id", "/api/heapdump"}) {
            // a 304 carries no body, so the requester returns no response
            backend.setStatus(path, 304);
        }
        Session session = new Session(120);

        assertFalse(requestManager.callAuth());
        assertFalse(requestManager.getSessionId(session));
        // A failed session id request leaves the session without an id.
        assertNull(session.getSessionId());
        assertTrue(requestManager.getCampaigns().isEmpty());
        assertFalse(requestManager.sendNotificationToken("token-1", true));
        assertNull(requestManager.registerDevice("token-1"));
        try {
            requestManager.getHeapDumpUploadingAuthorization();
            fail("a heap dump request without a reply must throw");
        } catch (Exception expected) {
            // the heap dump calls tell a transport failure from a refusal
        }
    }

    @Test
    public void logsOfASessionTheBackendDoesNotKnowAreRefused() throws Exception {
        // The count is taken first because starting the SDK may already have posted logs.
        int before = backend.requests("/api/logs").size();
        // With no sessions, no request is made and the call still reports success.
        assertTrue(requestManager.sendLogsToServer(Collections.<Session>emptyList()));
        assertEquals(before, backend.requests("/api/logs").size());

        Session session = new Session(120);
        session.setSessionId("never-handed-out");
        assertFalse(requestManager.sendLogsToServer(Collections.singletonList(session)));
    }
}
