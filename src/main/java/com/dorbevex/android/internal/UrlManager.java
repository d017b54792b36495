/*
 * Builds the absolute endpoint URLs the SDK calls by joining a protocol, an optional host prefix,
 * an environment suffix and a domain, then adding a fixed API path. The protocol, environment and
 * domain are read from the "dorbevex_preferences" settings by refreshSdkProtocol, falling back to
 * the constructor values, and are cached in fields until the next refresh. The redirection token
 * is loaded from its own preferences file at construction and written back whenever it is set.
 * When the subdomain flag is on, most endpoints put the token first in the host name, while the
 * auth and device-registration endpoints use a fixed label instead.
 */
package com.dorbevex.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.net.URL;

/**
 * Builds the SDK endpoint URLs from a protocol, an environment and a domain read from
 * "dorbevex_preferences", falling back to the constructor defaults. The redirection token is
 * kept in a separate preferences file.
 */
public class UrlManager {

    private final Context mContext;
    private final String mDefaultEnvironmentProtocol;
    private final String mDefaultEnvironment;
    private final String mDefaultEnvironmentDomain;
    private final boolean mHasEnvironmentSubdomain;
    /**
     * Null until a token was saved earlier or setRedirectionToken is called; with the subdomain
     * flag on it becomes the first part of the host for the log-style URLs.
     */
    private String mRedirectionToken;
    private String mProtocol;
    private String mEnvironment;
    private String mDomain;

    public UrlManager(@NonNull Context context,
                      @NonNull String environmentProtocol,
                      @NonNull String environment,
                      @NonNull String environmentDomain,
                      boolean hasEnvironmentSubdomain) {
        mContext = context;
        mDefaultEnvironmentProtocol = environmentProtocol;
        mDefaultEnvironment = environment;
        mDefaultEnvironmentDomain = environmentDomain;
        mHasEnvironmentSubdomain = hasEnvironmentSubdomain;

        // Must run before any URL getter, because the getters use mProtocol, mEnvironment and
        // mDomain as they are cached here.
        refreshSdkProtocol();
        loadPreferences();
    }

    public void setRedirectionToken(String redirection_token) {
        this.mRedirectionToken = redirection_token;
        // A null token is held in memory but not written, so the stored token stays as it was.
        savePreferences();
    }

    public synchronized URL getUploadAttributeUrl() {
        final String domain = getDomain();
        String res;
        res = mProtocol + (mHasEnvironmentSubdomain ? "://sor-" + mRedirectionToken : "://") + getEnvironment() + domain + "/api/attribute_values";
        return createURL(res);
    }

    /**
     * Call again after the settings change; URLs built before the call keep the old values.
     */
    public void refreshSdkProtocol() {
        mProtocol = getConfigurationProtocol();
        mEnvironment = getConfigurationEnvironment();
        mDomain = getConfigurationEnvironmentDomain();
    }

    public synchronized URL getAuthUrl() {
        final String res = mProtocol + (mHasEnvironmentSubdomain ? "://auth" : "://") + getEnvironment() + getDomain() + "/api/deployment";
        return createURL(res);
    }

    public synchronized URL getSessionIdUrl() {
        return getUrlLog("/api/sessionId");
    }

    public synchronized URL getSendLogsUrl() {
        return getUrlLog("/api/logs");
    }

    public synchronized URL getCampaignsUrl() {
        return getUrlLog("/api/campaigns");
    }

    public synchronized URL getHeapDumpUrl() {
        return getUrlLog("/api/heapdump");
    }

    public URL getDataWalletPolicyUrl() {
        return getUrlLog("/api/data_wallet/policy");
    }

    public URL getGDPRDataCollectUrl() {
        return getUrlLog("/api/gdpr/collect");
    }

    public URL getGDPRDeleteDataUrl() {
        return getUrlLog("/api/gdpr/erasure");
    }

    public synchronized URL getNotificationsUrl() {
        return getUrlLog("/api/notification");
    }

    private URL getUrlLog(String path) {

        String res =
                mProtocol
                        + "://"
                        + (mHasEnvironmentSubdomain ? mRedirectionToken : "")
                        + getEnvironment()
                        + getDomain()
                        + path;

        return createURL(res);
    }

    /**
     * Returns null when the string is not a valid URL, so every public getter may return null and
     * callers must check.
     */
    private URL createURL(String url) {
        URL createdUrl = null;
        try {
            createdUrl = new URL(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return createdUrl;
    }

    private String getEnvironment() {
        // An empty environment adds nothing; otherwise it is joined with a leading hyphen, e.g.
        // "dev" becomes "-dev".
        return mEnvironment.isEmpty() ? mEnvironment : "-" + mEnvironment;
    }

    private String getDomain() {
        // The dot is added only when a label comes before the domain, that is, when the subdomain
        // flag is on.
        return (mHasEnvironmentSubdomain ? "." : "") + mDomain;
    }

    public URL getDeviceRegistrationURL() {
        String environment = getEnvironment();
        String domain = getDomain();
        String url = mProtocol + (mHasEnvironmentSubdomain ? "://api" : "://") + environment + domain + "/api/user_test_devices/register_device_id";
        return createURL(url);
    }

    @SuppressLint("ApplySharedPref")
    private void savePreferences() {
        if (mRedirectionToken != null) {
            // Uses its own file, not the one getSettings reads, so the token and the endpoint
            // settings are stored apart; commit writes at once before returning.
            SharedPreferences prefs = mContext.getSharedPreferences("url_manager.preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("com.dorbevex.prefs.key_redirection_token", mRedirectionToken);
            editor.commit();
        }
    }

    private void loadPreferences() {
        SharedPreferences prefs = mContext.getSharedPreferences("url_manager.preferences", Context.MODE_PRIVATE);
        mRedirectionToken = prefs.getString("com.dorbevex.prefs.key_redirection_token", null);
    }

    public String getConfigurationProtocol() {
        return getSettings().getString("com.dorbevex.prefs.key_protocol", mDefaultEnvironmentProtocol);
    }

    public String getConfigurationEnvironment() {
        return getSettings().getString("com.dorbevex.prefs.key_environment", mDefaultEnvironment);
    }

    public String getConfigurationEnvironmentDomain() {
        return getSettings().getString("com.dorbevex.prefs.key_domain", mDefaultEnvironmentDomain);
    }

    SharedPreferences getSettings() {
        return mContext.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
    }
}
