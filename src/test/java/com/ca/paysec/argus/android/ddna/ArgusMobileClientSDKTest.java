/*
 * Device DNA collection by ArgusMobileClientSDK is run under Robolectric. setUp clears the SDK's
 * static instance and listener and installs fresh DD and DPNA collectors, so every test starts
 * from getInstance. Each test grants or denies permissions, initializes with a SIGNATURE_MODE map,
 * collects through collect, and checks the JSON. ARGUS mode wraps the values in VERSION and MFP;
 * 3DS mode puts DV, DD, DPNA and SW at the top level. A value the SDK could not read is absent
 * from DD and carries a code in DPNA.
 */
package com.ca.paysec.argus.android.ddna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ArgusMobileClientSDKTest {

    /**
     * The four permissions the tests grant or deny to switch collection paths.
     */
    private static final String[] ALL = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION};

    private Application app;
    private JSONObject result;
    private ArgusMobileSDKError error;
    /**
     * Counts callback invocations, so collect can wait for the first one and check that exactly
     * one arrived.
     */
    private int calls;

    /**
     * JUnit builds a new test instance per test, so result, error and calls start empty each time.
     */
    private final ArgusMobileClientCallback callback = new ArgusMobileClientCallback() {
        @Override
        public void finishDeviceDNACollection(JSONObject jsonObject, ArgusMobileSDKError e) {
            result = jsonObject;
            error = e;
            calls++;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager lists no features or shared libraries unless given some (a device has them)
        FeatureInfo wifi = new FeatureInfo();
        wifi.name = PackageManager.FEATURE_WIFI;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(wifi);
        shadowOf(app.getPackageManager()).addSystemSharedLibraryName("android.test.runner");
        // The SDK keeps its instance, listener and DD/DPNA objects in statics for the whole process.
        setStatic(ArgusMobileClientSDK.class, "dnaInstance", null);
        setStatic(ArgusMobileClientSDK.class, "callbackListener", null);
        // Fresh collector objects keep values gathered in one test out of the next.
        setStatic(DeviceInfoCollection.class, "dd", new DeviceInfoDD());
        setStatic(DeviceInfoCollection.class, "dpna", new DeviceInfoDPNA());
    }

    /**
     * Reflection with a null receiver because the fields are static; setAccessible lets it write
     * fields that are private.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * A config map holding only SIGNATURE_MODE, so each test controls just the mode.
     */
    private static HashMap<String, String> mode(String m) {
        HashMap<String, String> config = new HashMap<>();
        config.put("SIGNATURE_MODE", m);
        return config;
    }

    /** Collects and waits for the callback (the advertising-id task posts the result to the main thread). */
    private void collect(ArgusMobileClientSDK sdk) throws Exception {
        sdk.collectDeviceDNA(callback);
        // At most 500 rounds of 20 ms, about 10 seconds, idling the main looper each round because
        // the result is posted there; it stops once calls is non-zero.
        for (int i = 0; i < 500 && calls == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, calls);
    }

    @Test
    public void getInstanceAndArgusMode() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        ArgusMobileClientSDK sdk = ArgusMobileClientSDK.getInstance(app);
        // Once created, the same instance comes back even for a null context.
        assertSame(sdk, ArgusMobileClientSDK.getInstance(null));
        sdk.initialize(mode("ARGUS"));
        collect(sdk);
        assertNull(error);
        // VERSION and the MFP wrapper belong only to the ARGUS layout.
        assertEquals("3.0", result.getString("VERSION"));
        JSONObject mfp = result.getJSONObject("MFP");
        assertEquals("1.1", mfp.getString("DV"));
        assertEquals("Android", mfp.getJSONObject("DD").getString("C001"));
    }

    @Test
    public void collect3dsWithPermissionsGranted() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        ArgusMobileClientSDK sdk = ArgusMobileClientSDK.getInstance(app);
        sdk.initialize(mode("3DS"));
        collect(sdk);
        assertNull(error);
        // The 3DS layout has no VERSION, and DV sits at the top level.
        assertFalse(result.has("VERSION"));
        assertEquals("1.1", result.getString("DV"));
        JSONObject dd = result.getJSONObject("DD");
        // phone, Wi-Fi and Bluetooth values are read; the advertising id is unavailable here (RE02)
        assertTrue(dd.has("A013") && dd.has("A031") && dd.has("A041"));
        assertEquals("RE02", dd.getString("C007"));
        assertEquals(0, result.getJSONArray("SW").length());   // no software warning on this device
        JSONObject dpna = result.getJSONObject("DPNA");
        // With every permission granted, none of these values is marked in DPNA.
        assertFalse(dpna.has("A013") || dpna.has("A031") || dpna.has("A041") || dpna.has("A038"));
        // no installer is recorded here: a value left null is marked not readable
        assertFalse(dd.has("A126"));
        assertEquals("RE03", dpna.getString("A126"));
    }

    /** From Android 10, the device and SIM identifiers are refused to an app that holds READ_PHONE_STATE. */
    @Implements(TelephonyManager.class)
    public static class RefusingTelephonyManager extends ShadowTelephonyManager {
        @Implementation
        protected String getDeviceId() {
            // A SecurityException rather than a null value; the test expects the collection to
            // finish anyway and mark the refused values.
            throw new SecurityException("refused");
        }

        @Implementation
        protected String getSubscriberId() {
            throw new SecurityException("refused");
        }

        @Implementation
        protected String getSimSerialNumber() {
            throw new SecurityException("refused");
        }
    }

    @Test
    @Config(shadows = RefusingTelephonyManager.class)
    public void refusedIdentifiersAreMarkedRE03AndTheRestCollected() throws Exception {
        // All permissions are granted, so any RE03 here comes from the refused calls, not from a
        // denied permission.
        shadowOf(app).grantPermissions(ALL);
        ArgusMobileClientSDK sdk = ArgusMobileClientSDK.getInstance(app);
        sdk.initialize(mode("3DS"));
        collect(sdk);
        JSONObject dd = result.getJSONObject("DD");
        JSONObject dpna = result.getJSONObject("DPNA");
        // The three codes the test expects marked after the refusals.
        for (String code : new String[]{"A001", "A002", "A017"}) {
            assertEquals(code, "RE03", dpna.getString(code));
        }
        // Phone values read by other getters are still collected.
        assertTrue(dd.has("A013") && dd.has("A018") && dd.has("A031"));
    }

    @Test
    public void hostLocationLandsInC011C012() throws Exception {
        ArgusMobileClientSDK sdk = ArgusMobileClientSDK.getInstance(app);
        // With no config, the test expects the 3DS layout, since it reads DD at the top level.
        sdk.initialize(null);
        sdk.setLocationDetails(-12.0464, -77.0428);   // both negative is a real place, not "no location"
        collect(sdk);
        JSONObject dd = result.getJSONObject("DD");
        // The host's coordinates are kept as given, and no location permission is granted in this
        // test.
        assertEquals("-12.0464", dd.getString("C011"));
        assertEquals("-77.0428", dd.getString("C012"));
    }

    @Test
    public void appIdStableUntilPackageUpdated() throws Exception {
        ArgusMobileClientSDK sdk = ArgusMobileClientSDK.getInstance(app);
        String id = sdk.getSDKAppID();
        assertNotNull(id);
        assertEquals(id, sdk.getSDKAppID());
        // Raising lastUpdateTime by 1000 ms in the package manager's package info stands for an
        // app update; the id changes once, then stays stable again.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.lastUpdateTime += 1000;
        String updated = sdk.getSDKAppID();
        assertNotEquals(id, updated);
        assertEquals(updated, sdk.getSDKAppID());
    }

    @Test
    public void versionIsTheSdks() {
        assertEquals("1.0", ArgusMobileClientSDK.getInstance(app).getVersion());
    }

    @Test
    public void refusedPermissionsAreMarkedRE03() throws Exception {
        // Only Wi-Fi is granted; the other three are explicitly denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ArgusMobileClientSDK sdk = ArgusMobileClientSDK.getInstance(app);
        sdk.initialize(mode("3DS"));
        collect(sdk);
        JSONObject dd = result.getJSONObject("DD");
        JSONObject dpna = result.getJSONObject("DPNA");
        // Each listed code must be marked RE03 in DPNA and absent from DD, so a value sits in only
        // one of the two objects; C011 and C012 follow the location permission here.
        for (String code : new String[]{"A001", "A013", "A027", "A039", "A040", "A041", "A100", "C011", "C012"}) {
            assertEquals(code, "RE03", dpna.getString(code));
            assertFalse(code, dd.has(code));
        }
        // Wi-Fi was granted: its values stay in DD and are not marked
        assertTrue(dd.has("A031") && dd.has("A038"));
        assertFalse(dpna.has("A031") || dpna.has("A038"));
    }

    @Test
    public void modeDefaultsToThreeDs() throws Exception {
        ArgusMobileClientSDK sdk = ArgusMobileClientSDK.getInstance(app);
        sdk.initialize(mode("argus"));   // matching is case-sensitive: unknown modes give 3DS
        collect(sdk);
        assertNull(error);
        // DD at the top level and no MFP is the 3DS layout.
        assertTrue(result.has("DD") && !result.has("MFP"));
    }

    @Test
    public void errorCodes() throws Exception {
        ArgusMobileClientSDK sdk = ArgusMobileClientSDK.getInstance(app);
        sdk.setLocationDetails(48.85, 2.35);   // before initialize and any collection: no listener to tell
        assertEquals(0, calls);
        try {
            // A null callback throws error 1004 at once instead of being reported.
            sdk.collectDeviceDNA(null);
            fail();
        } catch (ArgusMobileSDKError e) {
            assertEquals(1004, e.getErrorCode());
        }
        sdk.collectDeviceDNA(callback);   // before initialize
        // Before initialize, the callback runs at once, with no looper idling, carrying a null
        // result and error 1005.
        assertEquals(1, calls);
        assertNull(result);
        assertEquals(1005, error.getErrorCode());
    }
}
