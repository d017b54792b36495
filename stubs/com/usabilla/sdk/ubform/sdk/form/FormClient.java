// Stand-in for the feedback-form SDK's loaded form (that SDK is not served by the registries): the wrappers
// only hand it on.
package com.usabilla.sdk.ubform.sdk.form;

public interface FormClient {}
