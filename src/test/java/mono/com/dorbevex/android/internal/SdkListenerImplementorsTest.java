/*
 * Checks that Java implementor classes pass SDK callbacks to managed code, as recorded in
 * Runtime.calls (type name, method, arguments). A foreground monitor with the listener implementor
 * is started. An activity is then moved to the foreground and away again, and a configuration
 * listener is called directly. The recorded calls must match exactly, in order.
 */
package mono.com.dorbevex.android.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import java.util.List;
import mono.android.Runtime;
import mono.com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor_ForegroundStateListenerImplementor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The SDK listeners that the managed side implements get the SDK's calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkListenerImplementorsTest {
  @Test
  public void foregroundMonitorAndConfigurationChangesReachTheManagedListeners() {
    ForegroundStateMonitor monitor = ForegroundStateMonitor.choose(RuntimeEnvironment.getApplication(),
        new ForegroundStateMonitor_ForegroundStateListenerImplementor());
    monitor.start();
    // Cleared after start, so only calls caused by the activity's lifecycle are recorded.
    Runtime.calls.clear();

    // setup brings the activity to the foreground (true); pause and stop take it away (false).
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    activity.pause().stop();
    Configuration.ConfigurationChangeListener configuration = new Configuration_ConfigurationChangeListenerImplementor();
    configuration.onCanCollectLocationLogsChanged(true);

    // Assembly-qualified managed type name that the implementor reports for each call.
    String monitorType = "Com.Dorbevex.Android.Internal.Lifecycle.Foreground.ForegroundStateMonitor+IForegroundStateListenerImplementor, NorleNorSDK.Android";
    assertEquals(List.of(
        new Runtime.Call(monitorType, "foregroundStateChanged", List.of(true)),
        new Runtime.Call(monitorType, "foregroundStateChanged", List.of(false)),
        new Runtime.Call("Com.Dorbevex.Android.Internal.Configuration+IConfigurationChangeListenerImplementor, NorleNorSDK.Android",
            "onCanCollectLocationLogsChanged", List.of(true))), Runtime.calls);
  }
}
