package com.dorbevex.android.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.norlenor.datawallet.Policy;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @hide
 */
public class DataWallet
{
    private static final Ln logger = new Ln(DataWallet.class);

    @NonNull private final NorleNor.Configuration configuration;
    @NonNull private final Context context;
    @NonNull private final Database database;

    public DataWallet(@NonNull Context mContext, @NonNull Database mDatabase, @NonNull NorleNor.Configuration mDataWalletConfiguration)
    {
        this.context = mContext;
        this.configuration = mDataWalletConfiguration;
        this.database = mDatabase;

        // When DataWallet is disabled, nothing is read or stored.
        if (configuration.isDataWalletEnabled()) {
            Policy policyFrom = database.getPolicy();
            Policy defaultPolicy = getDefaultLocalFilePolicy();

            // Versions are compared as floats, so "1.10" parses as 1.1 and sorts below "1.2". A
            // non-numeric version throws NumberFormatException from this constructor. The stored
            // policy is replaced only when the asset default is strictly newer. The last argument
            // is true exactly when the inserted version equals VERSION_ZERO's.
            // The table holds a single row: an existing one is updated.
            if (policyFrom == null) {
                database.insertPolicy(defaultPolicy.getVersion(), defaultPolicy.toString(), defaultPolicy.getVersion().equals(Policy.VERSION_ZERO.getVersion()));
            } else if (Float.valueOf(policyFrom.getVersion()) < Float.valueOf(defaultPolicy.getVersion())) {
                database.updatePolicy(defaultPolicy.getVersion(), defaultPolicy.toString(), defaultPolicy.getVersion().equals(Policy.VERSION_ZERO.getVersion()));
            }
        }
    }

    /**
     * Returns the latest local DataWallet policy
     * @return the stored policy, or {@link Policy#VERSION_ZERO} when none is stored
     */
    @Nullable
    public Policy retrieveLatestLocalPolicy()
    {
        Policy policy = database.getPolicy();
        return policy == null ? Policy.VERSION_ZERO : policy;
    }

    /**
     * Retrieve the last DataWallet policy available remotely
     *
     * @param requestWorkerQueue the manager of the GET DataWallet Policy requests
     */
    void retrieveRemotePolicy(RequestWorkerQueue requestWorkerQueue)
    {
        if (configuration.isDataWalletEnabled()) {
            requestWorkerQueue.retrieveDataWalletPolicyInBackground();
        }
    }

    /**
     * @return true if DataWallet is enabled
     */
    public boolean isEnabled()
    {
        return configuration.isDataWalletEnabled();
    }

    /**
     * Reads the default policy from the asset file set in the configuration, so that it can be
     * recorded in the database during the initialization of the DataWallet.
     * Logs an error when the file cannot be parsed.
     *
     * @return the policy of the file, or {@link Policy#VERSION_ZERO} when no file is set or it cannot be read
     */
    private Policy getDefaultLocalFilePolicy()
    {
        Policy result;

        // A missing path, I/O error, invalid JSON, a false or absent "success", or no "result"
        // object all yield VERSION_ZERO.
        if (configuration.isDataWalletEnabled() && isFileAvailable()) {
            InputStream is = null;
            BufferedReader br = null;

            try {
                is = context.getAssets().open(getFilePath());
                br = new BufferedReader(new InputStreamReader(is));

                StringBuilder s = new StringBuilder();
                String  line;
                // readLine drops line breaks. This is harmless for JSON, where they are only
                // whitespace between tokens.
                while ((line = br.readLine()) != null) {
                    s.append(line);
                }

                JSONObject jsonObject = new JSONObject(new JSONTokener(s.toString()));
                boolean success = jsonObject.optBoolean("success", false);
                if (success) {
                    jsonObject = jsonObject.optJSONObject("result");
                    if (jsonObject != null) {
                        result = Policy.fromJson(jsonObject);
                    } else {
                        result = Policy.VERSION_ZERO;
                    }
                } else {
                    result = Policy.VERSION_ZERO;
                }
            } catch (Exception e) {
                logger.e("Found problem to parse the following file: " + getFilePath());
                result = Policy.VERSION_ZERO;
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    logger.d(e.toString());
                }
            }
        } else {
            result = Policy.VERSION_ZERO;
        }

        return result;
    }

    /**
     * Notifies the application that the DataWallet policy changed, when DataWallet is enabled.
     */
    public void callbackMajorPolicy() {
        if (configuration.isDataWalletEnabled()) {
            configuration.onDataWalletPolicyChanged();
        }
    }

    /**
     * Read or unread Policy
     *
     * @return true if the end user read the DataWallet policy.
     */
    public boolean isPolicyRead()
    {
        // Always false while disabled, whatever the database holds.
        return configuration.isDataWalletEnabled() && database.getReadStatePolicy();
    }

    public void setPolicyRead(boolean read)
    {
        // Writes are ignored while DataWallet is disabled.
        if (configuration.isDataWalletEnabled()) {
            database.setReadStatePolicy(read);
        }
    }

    private String getFilePath()
    {
        return configuration.getDefaultPolicyFilePath();
    }

    private boolean isFileAvailable()
    {
        // Only checks that a path is configured. Whether the asset exists is found out when it is
        // opened.
        return configuration.getDefaultPolicyFilePath() != null;
    }
}
