package com.dorbevex.android.webview;

import com.dorbevex.android.internal.object.campaigns.Campaign;

/**
 * What the web content of a displayed campaign can ask of the view showing it.
 */
public interface CurrentCampaignAdapter {

    Campaign.CampaignType getCampaignInAppType();

    String getCampaignIdentifier();

    /**
     * Closes the displayed campaign.
     */
    void onClose();
}
