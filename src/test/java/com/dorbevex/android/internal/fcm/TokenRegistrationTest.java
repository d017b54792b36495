package com.dorbevex.android.internal.fcm;

import static com.dorbevex.android.internal.SdkTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevex.android.internal.SdkTestSupport;
import com.norlenor.NorleNor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.Backend;

/** The push token goes to the backend only while the app lets the SDK register it. */
@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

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
    public void aTokenIsSentOnlyWhileRegistrationIsEnabled() throws Exception {
        SdkTestSupport.start(backend);
        NorleNor.setFcmRegistrationEnabled(false);
        NorleNor.setPushToken("refused");
        // queued behind the token on the same worker thread: once it arrives, the token was handled
        NorleNor.requestToAccessMyData();
        assertEquals(1, backend.await("/api/gdpr/collect", 1, 10000).size());
        assertEquals(0, backend.requests("/api/notification").size());

        NorleNor.setFcmRegistrationEnabled(true);
        NorleNor.setPushToken("accepted");
        assertTrue(until(() -> backend.requests("/api/notification").size() == 1));
        assertEquals("accepted", backend.requests("/api/notification").get(0).json().getString("token"));
    }
}
