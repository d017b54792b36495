package com.dorbevex.android.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.dorbevex.android.internal.object.campaigns.Campaign;

/**
 * "CurrentCampaign" in the page: the campaign the web view shows.
 */
public class CurrentCampaignWebViewLogger {

    private final CurrentCampaignAdapter adapter;

    public CurrentCampaignWebViewLogger(@NonNull CurrentCampaignAdapter adapter) {
        this.adapter = adapter;
    }

    public Campaign.CampaignType getCampaignType() {
        return adapter.getCampaignInAppType();
    }

    @JavascriptInterface
    public String getIdentifier() {
        return adapter.getCampaignIdentifier();
    }

    /**
     * The page calls this on the web view's own thread; the close runs on the main thread.
     */
    @JavascriptInterface
    public void close() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adapter.onClose();
            }
        });
    }
}
