/*
 * Checks that the device DNA SDK's collection result reaches CSArgusMobileClientCallback. The test
 * prepares Robolectric's package manager, initializes the SDK and then starts collection.
 * Collection finishes asynchronously, so the test drives the main looper until one call is
 * recorded in Runtime.calls and then checks it.
 */
package norletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.ca.paysec.argus.android.ddna.ArgusMobileClientSDK;
import java.util.HashMap;
import mono.android.Runtime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device DNA result of the SDK reaches the managed callback. */
@RunWith(RobolectricTestRunner.class)
public class CSArgusMobileClientCallbackTest {
  @Test
  public void deviceDnaResultReachesTheManagedCallback() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Registers the Wi-Fi feature and a shared library name with the package manager before the
    // SDK instance is obtained.
    FeatureInfo wifi = new FeatureInfo();
    wifi.name = PackageManager.FEATURE_WIFI;
    shadowOf(app.getPackageManager()).addSystemAvailableFeature(wifi);
    shadowOf(app.getPackageManager()).addSystemSharedLibraryName("android.test.runner");
    ArgusMobileClientSDK sdk = ArgusMobileClientSDK.getInstance(app);
    HashMap<String, String> config = new HashMap<>();
    config.put("SIGNATURE_MODE", "3DS");
    sdk.initialize(config);
    // Cleared after initialize, so only the collection result is counted.
    Runtime.calls.clear();

    sdk.collectDeviceDNA(new CSArgusMobileClientCallback());
    // Idles the main looper and sleeps 20 ms per round, at most 500 rounds (about 10 seconds),
    // stopping once a call is recorded.
    for (int i = 0; i < 500 && Runtime.calls.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }

    assertEquals(1, Runtime.calls.size());
    Runtime.Call call = Runtime.calls.get(0);
    assertEquals("CSTech.Oney.App.MyAccounts.Droid.Services.Security.CSArgusMobileClientCallback, MesComptes", call.type());
    assertEquals("finishDeviceDNACollection", call.method());
    // The first argument is a JSONObject with a "DD" entry, and the second is null.
    assertTrue(((JSONObject) call.args().get(0)).has("DD"));
    assertNull(call.args().get(1));
  }
}
