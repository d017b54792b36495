// Stand-in for the feedback-form SDK's HTTP response (that SDK is not served by the registries): the
// wrappers only hand it on.
package com.usabilla.sdk.ubform.net.http;

public interface UsabillaHttpResponse {}
