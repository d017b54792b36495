// Stand-in for the feedback-form SDK's HTTP listener (that SDK is not served by the registries): only the
// members the callable wrappers implement.
package com.usabilla.sdk.ubform.net.http;

public interface UsabillaHttpListener {
  void onFailure(UsabillaHttpResponse response);

  void onSuccess(UsabillaHttpResponse response);
}
