/*
 * Checks that two fingerprint callbacks, the rentetix one used through FingerprintManagerCompat
 * and the talvitor one used through FingerprintManager, pass every result to their managed types.
 * Robolectric's fingerprint shadow is set up with hardware and enrolled prints. Each callback then
 * gets a failure and a success from the sensor, plus a help and an error call made directly.
 * assertAllReached checks the recorded order and arguments.
 */
package rentetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import java.util.List;
import java.util.stream.Collectors;
import mono.android.Runtime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Both fingerprint callbacks hand every sensor result to their managed types. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationCallBackTest {
  @Test
  public void sensorResultsReachTheManagedCallbacks() {
    Context context = RuntimeEnvironment.getApplication();
    // Feature, hardware and enrolled prints are all switched on, so authenticate reaches the
    // callback.
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    FingerprintManager manager = context.getSystemService(FingerprintManager.class);
    ShadowFingerprintManager sensor = Shadow.extract(manager);
    sensor.setIsHardwareDetected(true);
    sensor.setHasEnrolledFingerprints(true);

    rentetix.AuthenticationCallBack compat = new rentetix.AuthenticationCallBack();
    Runtime.calls.clear();
    // Called with no crypto object, flags 0, no cancellation signal and no handler.
    FingerprintManagerCompat.from(context).authenticate(null, 0, null, compat, null);
    // The sensor reports a failure, then a success, which gives the first two recorded calls.
    runSensor(sensor);
    compat.onAuthenticationHelp(1, "Move your finger");
    compat.onAuthenticationError(5, "Cancelled");
    assertAllReached("MesComptes.Platforms.Android.Services.Security.AuthenticationCallBack, MesComptes");

    talvitor.AuthenticationCallBack platform = new talvitor.AuthenticationCallBack();
    Runtime.calls.clear();
    manager.authenticate(null, null, 0, platform, null);
    runSensor(sensor);
    platform.onAuthenticationHelp(1, "Move your finger");
    platform.onAuthenticationError(5, "Cancelled");
    assertAllReached("CSTech.Oney.App.MyAccounts.Services.Data.AuthenticationCallBack, MesComptes");
  }

  private static void runSensor(ShadowFingerprintManager sensor) {
    sensor.authenticationFails();
    sensor.authenticationSucceeds();
  }

  /**
   * Checks the four method names in order, the full help call with its managed type, and the error
   * call's arguments.
   */
  private static void assertAllReached(String type) {
    assertEquals(List.of("onAuthenticationFailed", "onAuthenticationSucceeded", "onAuthenticationHelp",
        "onAuthenticationError"), Runtime.calls.stream().map(Runtime.Call::method).collect(Collectors.toList()));
    assertEquals(new Runtime.Call(type, "onAuthenticationHelp", List.of(1, "Move your finger")), Runtime.calls.get(2));
    assertEquals(List.of(5, "Cancelled"), Runtime.calls.get(3).args());
  }
}
