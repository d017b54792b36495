/*
 * Robolectric tests checking that the feedback activity forwards each lifecycle step and form
 * callback, and that each of two broadcast receivers forwards the intent it gets. Each forward
 * shows up as a call in the static Runtime.calls list, with its type name, method and arguments.
 * Assertions read that list by position, so it is emptied before every test.
 */
package bralerix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.lifecycle.Lifecycle;
import com.usabilla.sdk.ubform.sdk.form.FormClient;
import java.util.List;
import java.util.stream.Collectors;
import mono.android.Runtime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import pelvafen.UsabillaMaui_CampaignCloseReceiver;

/** The feedback activity's lifecycle and form callbacks, and both close receivers. */
@RunWith(RobolectricTestRunner.class)
public class PassiveFeedbackActivityTest {
  /**
   * Type name expected on the activity's recorded calls. The close-receiver check derives the
   * nested receiver's name from it by text replacement.
   */
  private static final String ACTIVITY = "MesComptes.Platforms.Android.PassiveFeedbackActivity, MesComptes";

  @Before
  public void clear() {
    // Runtime.calls is static, so without clearing, calls from an earlier test would shift the
    // indexes asserted below.
    Runtime.calls.clear();
  }

  @Test
  public void lifecycleAndFormCallbacksReachTheManagedActivity() {
    ActivityController<PassiveFeedbackActivity> controller =
        Robolectric.buildActivity(PassiveFeedbackActivity.class).setup();
    PassiveFeedbackActivity activity = controller.get();
    assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());

    FormClient client = new FormClient() {};
    activity.formLoadSuccess(client);
    activity.mainButtonTextUpdated("Send");
    activity.formLoadFail();
    controller.pause().stop().destroy();

    // The list must match exactly, so onResume and onPause must not be recorded. This fixes index
    // 2 as formLoadSuccess and index 3 as mainButtonTextUpdated.
    assertEquals(
        List.of("onCreate", "onStart", "formLoadSuccess", "mainButtonTextUpdated", "formLoadFail",
            "onStop", "onDestroy"),
        Runtime.calls.stream().map(Runtime.Call::method).collect(Collectors.toList()));
    assertEquals(new Runtime.Call(ACTIVITY, "formLoadSuccess", List.of(client)), Runtime.calls.get(2));
    assertEquals(List.of("Send"), Runtime.calls.get(3).args());
    assertEquals(Lifecycle.State.DESTROYED, activity.getLifecycle().getCurrentState());
  }

  @Test
  public void closeReceiversGetTheirBroadcasts() {
    Context context = RuntimeEnvironment.getApplication();
    Intent formClosed = new Intent("form.closed").setClass(context, PassiveFeedbackActivity_PassiveFormCloseReceiver.class);
    Intent campaignClosed = new Intent("campaign.closed").setClass(context, UsabillaMaui_CampaignCloseReceiver.class);

    context.sendBroadcast(formClosed);
    context.sendBroadcast(campaignClosed);
    // The broadcasts are only delivered once the main looper is idled, so nothing is recorded
    // before this line.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, Runtime.calls.size());
    assertEquals(ACTIVITY.replace("Activity,", "Activity+PassiveFormCloseReceiver,"), Runtime.calls.get(0).type());
    // Argument 1 of each recorded receive call is the delivered Intent, which still carries the
    // action that was sent.
    assertEquals("form.closed", ((Intent) Runtime.calls.get(0).args().get(1)).getAction());
    assertEquals("CSTech.Oney.App.MyAccounts.Droid.Services.Usabilla.UsabillaMaui+CampaignCloseReceiver, MesComptes",
        Runtime.calls.get(1).type());
    assertEquals("campaign.closed", ((Intent) Runtime.calls.get(1).args().get(1)).getAction());
  }
}
