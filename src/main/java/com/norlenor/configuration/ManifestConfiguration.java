package com.norlenor.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.push.DefaultMessageHandler;
import com.dorbevex.android.internal.utils.Ln;

/**
 * This class is responsible for reading configuration in Manifest of Android.
 * Configuration available is:
 * - API Key (read {@link #getApiKey(Context) here})
 * - Environment (read {@link #getEnv(Context) here}}
 * - Message Push enable/disabled (read {@link #getMessagePush(Context) here})
 * - Message In-App enable/disabled (read {@link #getMessageInApp(Context) here})
 * - Optin Analytics (opt-in analytics settings - read {@link #getCustomizedConfiguration(Context) here})
 * - DataWallet policy file (read {@link #getCustomizedConfiguration(Context) here})
 */
public final class ManifestConfiguration {

    private static final Ln logger = new Ln(ManifestConfiguration.class);

    /**
     * Static-only utility; never instantiated.
     */
    private ManifestConfiguration() {
    }

    /**
     * Retrieve the default NorleNor API key.
     * This value can be set in AndroidManifest.xml, under two different ways:
     * 1) in a metadata tag with name {@code FAID}.<br/>
     * Example :
     * <pre>
     * <meta-data android:value="YOUR_API_KEY" android:name="FAID"/>
     * </pre>
     * 2) in the string-resource XML file, under the name {@code faid}.<br/>
     * Example :
     * <pre>
     * <resources>
     * <string name="faid">YOUR_API_KEY</string>
     * </resources>
     * </pre>
     *
     * @param context the application context
     * @return the NorleNor API Key, read from AndroidManifest or resources. {@code null} if no API Key is found.
     */
    @Nullable
    public static String getApiKey(@NonNull Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the app declares no meta-data. The resulting
            // NullPointerException is swallowed, and the lookup falls through to the string
            // resource.
            String faid = ai.metaData.getString("FAID");
            if (faid != null && faid.trim().length() > 0) {
                return faid.trim();
            }
        } catch (Exception ignored) {
        }

        try {
            // getIdentifier returns 0 when no "faid" string exists. getString(0) then throws
            // Resources.NotFoundException, which leads to the null return.
            int id = context.getResources().getIdentifier("faid", "string", context.getPackageName());
            String string = context.getString(id);

            if (string.trim().length() > 0) {
                // The trim only decides whether the value counts. Unlike the meta-data path, the
                // resource value is returned as stored.
                return string;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Get the Environment to use declared in the AndroidManifest
     * This value can be set in AndroidMainifest.xml, in meta-data tag with name
     * {@code com.norlenor.environment}
     * <pre>
     * <meta-data android:name="com.norlenor.environment" android:value="TEST"/>
     * </pre>
     *
     * @param context the application context
     * @return the NorleNor environment set in AndroidManifest, or null
     */
    @Nullable
    public static String getEnv(@NonNull Context context) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable e) {
            // nothing to do, we will return null
        }

        String res = null;
        // metaData is null when the manifest declares no meta-data tags.
        if (ai != null && ai.metaData != null) {
            res = ai.metaData.getString("com.norlenor.environment");
        }
        return res;
    }

    /**
     * @param context The application context
     * @return True if Message Push is enabled, false if Message Push is disabled. Null if Message Push is not found.
     */
    @Nullable
    public static Boolean getMessagePush(@NonNull Context context) {
        Boolean res = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = ai.metaData;
            // containsKey keeps "absent" (null) apart from an explicit false. A null bundle
            // throws, is logged, and also yields null. getBoolean gives false if the value is not
            // stored as a boolean.
            if (bundle.containsKey("com.norlenor.message.push.enable")) {
                res = bundle.getBoolean("com.norlenor.message.push.enable");
            }
        } catch (Throwable e) {
            logger.e(e.getMessage());
        }

        return res;
    }

    /**
     * @param context The application context
     * @return True if Message InApp is enabled, false if Message InApp is disabled. Null if Message InApp is not found.
     */
    @Nullable
    public static Boolean getMessageInApp(@NonNull Context context) {
        Boolean res = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = ai.metaData;
            // Same absent/false distinction and null-bundle handling as getMessagePush.
            if (bundle.containsKey("com.norlenor.message.inapp.enable")) {
                res = bundle.getBoolean("com.norlenor.message.inapp.enable");
            }
        } catch (Throwable e) {
            logger.e(e.getMessage());
        }

        return res;
    }

    /**
     * Get a custom environment domain to use declared in the AndroidManifest
     * This value can be set in AndroidMainifest.xml, in meta-data tag with name
     * {@code com.norlenor.environment.domain}:
     * <pre>
     * <meta-data android:name="com.norlenor.environment.domain" android:value="http://myhost.example:8080/"/>
     * </pre>
     *
     * @param context the application context
     * @return the custom NorleNor environment domain set in AndroidManifest, or null
     */
    @Nullable
    public static String getEnvDomain(@NonNull Context context) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable e) {
            // nothing to do, we will return null
        }

        String res = null;
        if (ai != null && ai.metaData != null) {
            res = ai.metaData.getString("com.norlenor.environment.domain");
        }
        return res;
    }

    /**
     * Get the {@link MessageHandler} reference in AndroidMainifest.xml
     *
     * <pre>
     * <meta-data android:name="com.norlenor.deeplinking.handler" android:value="com.your.app.namespace.YourMessageHandler"/>
     * </pre>
     * {@code YourMessageHandler} must be an implementation of {@link MessageHandler}.
     *
     * @param context context of the application
     * @return {@link MessageHandler} an instance of {@link MessageHandler} set in AndroidManifest or {@link DefaultMessageHandler} if a problem occurs.
     */
    @NonNull
    public static MessageHandler getMessageHandlerFromManifest(@NonNull Context context) {
        MessageHandler result = null;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            String messageHandlerClassName = bundle.getString("com.norlenor.deeplinking.handler");
            if (messageHandlerClassName == null) {
                // Throwing here sends the missing-key case through the same log-and-fallback path
                // as every other failure.
                throw new Exception("No meta-data with name com.norlenor.deeplinking.handler found in AndroidManifest");
            }

            // The named class needs a public no-argument constructor and must implement
            // MessageHandler. A missing class, failed instantiation or ClassCastException all end
            // in the catch.
            result = (MessageHandler) Class.forName(messageHandlerClassName).newInstance();

            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            logger.d("Unable to get MessageHandler from AndroidManifest, will use DefaultMessageHandler: " + e.getMessage());
        } finally {
            // Every failure path leaves result null and ends up with DefaultMessageHandler here,
            // so the method never returns null.
            if (result == null) {
                result = new DefaultMessageHandler();
            }
        }

        return result;
    }

    /**
     * Gets customized SDK configuration from AndroidManifest (meta-data definition) or default configuration otherwise
     *
     * <p>
     * Meta-data to be defined is {@code com.norlenor.configuration} that references an instance
     * of {@code NorleNor.Configuration} (sub)-class, like this:
     * </p>
     * <pre>
     * <meta-data android:name="com.norlenor.configuration" android:value="NorleNor.Configuration"/>
     * </pre>
     * <p>
     * {@code NorleNor.Configuration} is the class containing SDK configuration options.
     * </p>
     *
     * @param context The application context
     * @return the customized configuration or the default configuration if not
     */
    @NonNull
    public static NorleNor.Configuration getCustomizedConfiguration(@NonNull Context context) {
        ApplicationInfo ai = null;
        // The default is created first, so any failure below simply keeps it.
        NorleNor.Configuration res = new NorleNor.Configuration();

        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable ignored) {
            // nothing to do, the default configuration is kept
        }

        if (ai != null && ai.metaData != null) {
            String configurationClassName = ai.metaData.getString("com.norlenor.configuration");

            if (configurationClassName != null) {
                try {
                    // The named class must be NorleNor.Configuration or a subclass with a
                    // public no-argument constructor. Otherwise the default stays in place.
                    res = (NorleNor.Configuration) Class.forName(configurationClassName).newInstance();

                } catch (Exception e) {
                    logger.d("No Configuration found in manifest. NorleNor SDK will use the default configuration.");
                }
            }
        }
        // These log the effective configuration, whether customized or default.
        logger.d("OptInAnalyticsDefault: " + res.getOptInAnalyticsDefault());
        logger.d("DataWalletEnabledDefault: " + res.isDataWalletEnabled());
        logger.d("DataWalletPathPolicyDefault: " + res.getDefaultPolicyFilePath());
        return res;
    }
}
