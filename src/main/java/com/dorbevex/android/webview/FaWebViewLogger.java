package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.LogManager;

/**
 * "NorleNor" (and "FADorbeVex") in the page: events and errors, handed to the log manager. Each
 * call returns false when the SDK is not started or the log is refused.
 */
public class FaWebViewLogger implements FaInternalComponent {

    private LogManager logManager;

    @Override
    public void init(@NonNull Hub hub) {
        logManager = hub.getLogManager();
    }

    @JavascriptInterface
    public boolean logEvent(String name) {
        return NorleNorInternal.componentInit(this) && logManager.logEvent(name);
    }

    @JavascriptInterface
    public boolean logEvent(String name, String detail) {
        return NorleNorInternal.componentInit(this) && logManager.logEvent(name, detail);
    }

    @JavascriptInterface
    public boolean logError(String name) {
        return NorleNorInternal.componentInit(this) && logManager.logError(name);
    }

    @JavascriptInterface
    public boolean logError(String name, String detail) {
        return NorleNorInternal.componentInit(this) && logManager.logError(name, detail);
    }
}
