package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import com.norlenor.internal.NorleNorInternal;

/**
 * "Push" in the page: the push messages of the inbox; marking and deleting work as for the in-app
 * messages.
 */
public class PushWebViewLogger extends InAppWebViewLogger {

    @Override
    @JavascriptInterface
    public String getMessages() {
        return NorleNorInternal.componentInit(this) ? toJson(inboxManager.getPush()) : "[]";
    }
}
