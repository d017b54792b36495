/*
 * A Robolectric test that starts the SDK with the network marked offline, checks that invalid
 * attribute keys and values are refused by a false return, then restores the network. Only the
 * accepted values reach the test backend in one upload.
 */
package com.dorbevex.android.internal.attribute;

import static com.dorbevex.android.internal.SdkTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbevex.android.internal.SdkTestSupport;
import com.norlenor.NorleNor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import standin.backend.Backend;

/** Attributes refused before they are stored: bad keys, values too long or too large. */
@RunWith(RobolectricTestRunner.class)
public class AttributeRulesTest {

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
    public void refusedAttributesNeverReachTheBackend() throws Exception {
        SdkTestSupport.start(backend);
        // offline, so that all go in one upload
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline, so accepted values wait and go
        // together once it is restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        // 257 'x' characters: the array starts as 257 '\0' chars that are replaced. The calls
        // below refuse this string both as a key and as a value.
        String tooLong = new String(new char[257]).replace('\0', 'x');

        assertFalse(NorleNor.setString("   ", "x"));
        assertFalse(NorleNor.setString(tooLong, "x"));
        assertFalse(NorleNor.setString("bio", tooLong));
        // Long.MAX_VALUE + 1 = 9223372036854775808 is refused, while Long.MAX_VALUE itself is
        // accepted and arrives exact.
        assertFalse(NorleNor.setNumber("big", new BigDecimal(Long.MAX_VALUE).add(BigDecimal.ONE)));
        assertTrue(NorleNor.setNumber("max", Long.MAX_VALUE));
        assertTrue(NorleNor.setString("shown", "x"));

        shadowOf(cm).setActiveNetworkInfo(connected);
        String deviceId = NorleNor.getDeviceId();
        assertTrue(until(() -> backend.attributes(deviceId).has("shown")));
        // Only "max" and "shown" reached the backend.
        assertEquals(2, backend.attributes(deviceId).length());
        assertEquals(Long.MAX_VALUE, backend.attributes(deviceId).getLong("max"));
    }
}
