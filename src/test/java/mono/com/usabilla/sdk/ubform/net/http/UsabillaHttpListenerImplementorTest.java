/*
 * Checks that the HTTP listener implementor records onSuccess and onFailure in Runtime.calls with
 * each response, in call order.
 */
package mono.com.usabilla.sdk.ubform.net.http;

import static org.junit.Assert.assertEquals;

import com.usabilla.sdk.ubform.net.http.UsabillaHttpListener;
import com.usabilla.sdk.ubform.net.http.UsabillaHttpResponse;
import java.util.List;
import mono.android.Runtime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP listener that the managed side hands to the feedback SDK passes each response on. */
@RunWith(RobolectricTestRunner.class)
public class UsabillaHttpListenerImplementorTest {
  private static final String TYPE =
      "Com.Usabilla.Sdk.Ubform.Net.Http.IUsabillaHttpListenerImplementor, UsabillaSdkAndroid";

  @Test
  public void responsesReachTheManagedListener() {
    // Runtime.calls is a shared static list, so it is cleared before the listener is used.
    Runtime.calls.clear();
    UsabillaHttpListener listener = new UsabillaHttpListenerImplementor();
    // Two separate anonymous responses, so the recorded arguments show which call received which
    // object.
    UsabillaHttpResponse ok = new UsabillaHttpResponse() {};
    UsabillaHttpResponse failed = new UsabillaHttpResponse() {};

    listener.onSuccess(ok);
    listener.onFailure(failed);

    assertEquals(List.of(new Runtime.Call(TYPE, "onSuccess", List.of(ok)),
        new Runtime.Call(TYPE, "onFailure", List.of(failed))), Runtime.calls);
  }
}
