package com.dorbevex.android.internal.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;

import java.net.URL;
import java.util.Map;

/**
 * Requests about the data wallet.
 */
public final class HTTPDataWallet {

    private HTTPDataWallet() {
    }

    /**
     * Fetches the current data wallet policy, telling the backend the version held locally. The
     * reply holds "success" and the policy in "result" (see RequestManager.retrieveDataWalletPolicy).
     */
    public static class RetrievePolicy extends HTTPMessage {

        @Nullable
        private final String version;

        public RetrievePolicy(@Nullable NorleNor.ApiMode apiMode, @Nullable String version, @Nullable URL url) {
            super(apiMode, url, HTTPMethod.GET);
            this.version = version;
        }

        @NonNull
        @Override
        Map<String, String> getQuery() {
            Map<String, String> query = super.getQuery();
            query.put("version", version);
            return query;
        }
    }
}
