package com.dorbevex.android.internal.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.Ln;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Fetches the campaigns running for this device. The reply holds "success" and "result", an
 * object of campaigns keyed by identifier (see Campaign.parseList).
 */
public class HTTPCampaign extends HTTPMessage {

    private static final Ln logger = new Ln(HTTPCampaign.class);

    public HTTPCampaign(@Nullable NorleNor.ApiMode apiMode, @Nullable URL url) {
        super(apiMode, url, HTTPMethod.GET);
    }

    @NonNull
    @Override
    Map<String, String> getQuery() {
        Map<String, String> query = super.getQuery();
        query.put("user_id", Configuration.getUserId());
        query.put("inapp_api_version", Configuration.getInAppAPIVersion());
        query.put("app_version", Configuration.getBundleVersionName());
        return query;
    }

    /**
     * Downloads the template archive of a campaign from its zip URL. HttpRequester writes the
     * reply to a file named after the campaign identifier.
     */
    public static class InAppTemplate extends HTTPMessage {

        @NonNull
        private final InAppTemplateCampaign campaign;

        public InAppTemplate(@Nullable NorleNor.ApiMode apiMode, @NonNull InAppTemplateCampaign campaign) {
            super(apiMode, toURL(campaign.getZipURL()), HTTPMethod.GET);
            this.campaign = campaign;
        }

        @NonNull
        public InAppTemplateCampaign getCampaign() {
            return campaign;
        }

        /**
         * A missing or malformed zip URL gives null, which the requester treats as a failed
         * connection.
         */
        @Nullable
        private static URL toURL(@Nullable String url) {
            if (url == null) {
                return null;
            }
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                logger.e("Invalid template URL " + url, e);
                return null;
            }
        }
    }
}
