// Stand-in for the feedback-form SDK's callback type (that SDK is not served by the registries): only the
// members the callable wrappers implement.
package com.usabilla.sdk.ubform;

import com.usabilla.sdk.ubform.sdk.form.FormClient;

public interface UsabillaFormCallback {
  void formLoadFail();

  void formLoadSuccess(FormClient client);

  void mainButtonTextUpdated(String text);
}
