/*
 * Checks that FirebaseMsgingService records a new token and a received message in Runtime.calls
 * under its managed type, in call order.
 */
package solvibex;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import mono.android.Runtime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The messaging service hands a new token and a received message to the managed app. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMsgingServiceTest {
  private static final String TYPE =
      "CSTech.Oney.App.MyAccounts.Droid.Services.Firebase.FirebaseMsgingService, MesComptes";

  @Before
  public void clear() {
    // Runtime.calls is static, so it is cleared before each test.
    Runtime.calls.clear();
  }

  @Test
  public void newTokenAndMessageReachTheManagedService() {
    // setupService creates the service through its lifecycle before it is called.
    FirebaseMsgingService service = Robolectric.setupService(FirebaseMsgingService.class);
    // A message built from an empty Bundle is enough, since the test compares the object itself.
    RemoteMessage message = new RemoteMessage(new Bundle());

    service.onNewToken("token-1");
    service.onMessageReceived(message);

    assertEquals(
        List.of(
            new Runtime.Call(TYPE, "onNewToken", List.of("token-1")),
            new Runtime.Call(TYPE, "onMessageReceived", List.of(message))),
        Runtime.calls);
  }
}
