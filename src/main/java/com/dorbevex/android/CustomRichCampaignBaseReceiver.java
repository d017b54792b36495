package com.dorbevex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;

public abstract class CustomRichCampaignBaseReceiver extends BroadcastReceiver
    implements FaInternalComponent {

    private static final Ln logger = new Ln(CustomRichCampaignBaseReceiver.class);

    /**
     * Reads the rich campaign extras and forwards them when the SDK is initialised.
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *     android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (NorleNorInternal.componentInit(this)) {
            logger.d("Broadcast received");
            String title = intent.getStringExtra("EXTRA_FA_TITLE");
            String url = intent.getStringExtra("EXTRA_FA_URL");
            @SuppressWarnings("unchecked")
            HashMap<String, String> customParams =
                (HashMap<String, String>) intent.getSerializableExtra(
                    "EXTRA_FA_CUSTOM_PARAMS");
            onRichCampaignDataReceived(context, title, url, customParams);
        } else {
            Log.d(getClass().getName(), "NorleNor SDK not initialized...");
        }
    }

    @Override
    public void init(@NonNull Hub hub) {
    }

    /**
     * This method is called when the broadcast message is received from the NorleNor SDK.
     *
     * @param context                The context
     * @param campaignNorleNorTitle The campaignNorleNorTitle
     * @param campaignUrl            The URL it has to display in a web view
     * @param customParams           The custom parameters of the NorleNorInAppMessage
     */
    public abstract void onRichCampaignDataReceived(Context context,
                                                    String campaignNorleNorTitle,
                                                    String campaignUrl,
                                                    HashMap<String, String> customParams);
}
