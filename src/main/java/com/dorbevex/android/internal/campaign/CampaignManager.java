/*
 * Picks which stored in-app template campaign to show and records when one has been viewed. Both
 * lookups reload the campaign list from the database on each call. They return the first campaign,
 * in database order, that has the wanted kind (embedded or banner) and that InAppTemplateManager
 * reports ready for display. updateCampaign then writes the viewed state back through the same
 * database.
 */
package com.dorbevex.android.internal.campaign;

import androidx.annotation.NonNull;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.storage.Database;

import java.util.List;

public class CampaignManager {

    private final Database database;

    public CampaignManager(@NonNull Hub hub) {
        database = hub.getDatabase();
    }

    public InAppTemplateCampaign getEmbeddedCampaign() {
        // A null list from the database is treated like an empty one, giving null.
        List<InAppTemplateCampaign> inAppTemplateCampaigns = database.loadInAppTemplateCampaigns();
        if (inAppTemplateCampaigns != null) {
            for (InAppTemplateCampaign campaign : inAppTemplateCampaigns) {
                if (campaign.isEmbedded() && InAppTemplateManager.isReadyForDisplay(campaign)) {
                    return campaign;
                }
            }
        }
        // Null when no embedded campaign is currently ready, so callers must check before
        // displaying.
        return null;
    }

    public InAppTemplateCampaign getBannerCampaign() {
        List<InAppTemplateCampaign> inAppTemplateCampaigns = database.loadInAppTemplateCampaigns();
        if (inAppTemplateCampaigns != null) {
            for (InAppTemplateCampaign campaign : inAppTemplateCampaigns) {
                if (campaign.isBanner() && InAppTemplateManager.isReadyForDisplay(campaign)) {
                    return campaign;
                }
            }
        }
        // Null when no banner campaign is currently ready.
        return null;
    }

    public void updateCampaign(InAppTemplateCampaign campaign) {
        // For the embedded and the every time inAppTemplate campaign,
        // we do nothing: their displayed status is left unchanged
        if (!campaign.isEmbedded() && !campaign.isEveryTime()) {
            database.markCampaignAsViewed(campaign);
        }
    }

}
