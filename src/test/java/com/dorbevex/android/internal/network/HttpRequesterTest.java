/*
 * Calls HttpRequester.send directly against a local Backend and checks how replies become results.
 * Backend.setStatus forces a status code on a path, and status 0 brings back the normal reply, as
 * the retry test shows. The results checked are: a JSON result for a normal reply, null for a 304,
 * a retry after a 503, null when the waiting thread is interrupted, and a downloaded template
 * saved as a file under the external cache. Each call builds a new request, so every send is
 * independent, while the backend keeps counting requests for the whole test.
 */
package com.dorbevex.android.internal.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

/** The rules HttpRequester applies to the backend's replies: accept, retry, give up, save a file. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    private Backend backend;
    private Context context;
    private HttpRequester requester;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        context = RuntimeEnvironment.getApplication();
        Configuration.init(context, Configuration.getSettings(context));
        requester = new HttpRequester(context);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private HTTPCampaign campaigns() throws Exception {
        return new HTTPCampaign(null, new URL("http://" + backend.getDomain() + "/api/campaigns"));
    }

    @Test
    public void acceptedReplyIsReturnedAndNotModifiedIsNeitherReturnedNorRetried() throws Exception {
        // The first request uses the backend's normal reply.
        HTTPResponse.JSON response = (HTTPResponse.JSON) requester.send(campaigns());
        assertTrue(response.getResult().getBoolean("success"));

        backend.setStatus("/api/campaigns", 304);
        assertNull(requester.send(campaigns()));
        // Two requests in total show that the 304 was neither returned nor retried.
        assertEquals(2, backend.requests("/api/campaigns").size());
    }

    @Test
    public void failedRequestIsRetriedAfterItsWaitAndAnInterruptGivesUp() throws Exception {
        backend.setStatus("/api/campaigns", 503);
        // A one-element array lets the lambda store its result in a captured, effectively final
        // variable.
        final HTTPResponse[] result = new HTTPResponse[1];
        Thread thread = new Thread(() -> {
            try {
                result[0] = requester.send(campaigns());
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so any exception is wrapped.
                throw new RuntimeException(e);
            }
        });
        thread.start();
        // The forced status is cleared only after the first attempt has failed, so the retry gets
        // the normal reply.
        backend.await("/api/campaigns", 1, 10000);
        backend.setStatus("/api/campaigns", 0);
        // The 15-second join leaves room for the 5-second wait before the second attempt.
        thread.join(15000);
        // the second attempt, 5 s later, gets the reply
        assertEquals(2, backend.requests("/api/campaigns").size());
        assertTrue(((HTTPResponse.JSON) result[0]).getResult().getBoolean("success"));

        backend.setStatus("/api/campaigns", 503);
        thread = new Thread(() -> {
            try {
                result[0] = requester.send(campaigns());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        // The backend total of 3 is the two earlier requests plus the first 503 in this round; the
        // interrupt comes while the requester waits to retry.
        backend.await("/api/campaigns", 3, 10000);
        thread.interrupt();
        thread.join(5000);
        // result[0] still holds the earlier success until this send returns, so null here shows
        // that send returned null after the interrupt and did not retry.
        assertNull(result[0]);
        assertEquals(3, backend.requests("/api/campaigns").size());
    }

    @Test
    public void templateIsSavedUnderTheCampaignIdAndAnIdLeavingTheFolderIsRefused() throws Exception {
        byte[] zip = {'P', 'K', 3, 4, 1, 2};
        String url = backend.addTemplate("c1", zip);

        HTTPResponse.File response = (HTTPResponse.File) requester.send(new HTTPCampaign.InAppTemplate(null,
                new InAppTemplateCampaign("c1", Campaign.CampaignType.IN_APP_TEMPLATE, "{}", url)));
        // Both paths are made canonical so that they compare equal however each one is spelled.
        assertEquals(new File(context.getExternalCacheDir(), "DownloadsNorleNor/c1").getCanonicalFile(),
                response.getResult().getCanonicalFile());
        assertArrayEquals(zip, Files.readAllBytes(response.getResult().toPath()));

        // "../c1x" would resolve to c1x directly under the external cache, outside
        // DownloadsNorleNor, so send returns null and writes nothing there.
        assertNull(requester.send(new HTTPCampaign.InAppTemplate(null,
                new InAppTemplateCampaign("../c1x", Campaign.CampaignType.IN_APP_TEMPLATE, "{}", url))));
        assertFalse(new File(context.getExternalCacheDir(), "c1x").exists());
    }
}
