package com.dorbevex.android;

import android.content.Context;

import java.util.Map;

/**
 * Handles the taps on the SDK's messages. The app names its own implementation in the manifest
 * (meta-data com.norlenor.deeplinking.handler); otherwise DefaultMessageHandler is used.
 */
public interface MessageHandler {

    /**
     * A push notification was tapped.
     *
     * @param url  its deep link, may be null
     * @param data its custom parameters
     */
    void onPushMessageClicked(Context context, String url, Map<String, String> data);

    /**
     * An in-app button with parameters was tapped.
     */
    void onInAppMessageClicked(Context context, String buttonText, Map<String, String> data);
}
