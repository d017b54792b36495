/*
 * Maps campaign identifiers to a zip location under the cache directory "fa_in" and to an
 * extraction folder under "fa_out", and checks and deletes those files. init sets the two static
 * roots, so it must run before getZipFile, getOutFolder, getIndexUrl, isReadyForDisplay or
 * deleteFiles. Identifiers are sanitized in the same way for both locations, so the zip and its
 * folder always line up.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.FileSystem;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;

public class InAppTemplateManager {

    private static File inFile = null;
    private static File outFile = null;

    private static final Ln logger = new Ln(InAppTemplateManager.class);

    public static void init(Context context) {
        // mkdirs failure is ignored. Later lookups still build paths under these roots.
        inFile = new File(context.getExternalCacheDir(), "fa_in");
        if (!inFile.exists()) {
            inFile.mkdirs();
        }
        outFile = new File(context.getExternalCacheDir(), "fa_out");
        if (!outFile.exists()) {
            outFile.mkdirs();
        }

        logger.d("INDEX OUTPUT :" + outFile.getAbsolutePath());
    }

    public static String getIndexUrl(String idCampaign) {
        // Gives a file URL to the index.html inside the campaign's extraction folder, whether or
        // not that file exists.
        return "file://" + getOutFolder(idCampaign).getAbsolutePath() + "/index.html";
    }

    /**
     * Campaigns that are not template campaigns are always reported ready. Template campaigns are
     * ready only when both the extraction folder and its index.html exist.
     */
    public static boolean isReadyForDisplay(Campaign inAppCampaign) {
        boolean ready = false;
        if (inAppCampaign instanceof InAppTemplateCampaign) {
            File inAppUnzippedFolder = getOutFolder(inAppCampaign.getIdentifier());
            if (!inAppUnzippedFolder.exists()) {
                return ready;
            }

            File indexFile = new File(inAppUnzippedFolder.getAbsolutePath() + "/index.html");
            if (!indexFile.exists()) {
                return ready;
            }
        }
        return true;
    }

    private static String getSafeFileName(String idCampaign) {
        // Characters outside the allowed set are replaced with "_", so an identifier like "a/b c"
        // becomes "a_b_c". This keeps identifiers from adding path segments.
        return idCampaign.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
    }

    public static File getZipFile(String idCampaign) {
        return new File(inFile, getSafeFileName(idCampaign) + ".zip");
    }

    public static File getOutFolder(String idCampaign) {
        return new File(outFile, getSafeFileName(idCampaign));
    }

    /**
     * Each removal is attempted independently, and a failed deletion is only logged, so the method
     * never throws for file-system reasons.
     */
    public static void deleteFiles(@NonNull String idCampaign) {
        File zipFile = getZipFile(idCampaign);
        File outFolder = getOutFolder(idCampaign);

        if (zipFile.exists()) {
            boolean deletedZipFile = zipFile.delete();
            if (deletedZipFile) {
                logger.d("Zip file for this identifier campaign " + idCampaign + " deleted.");
            } else {
                logger.d("Zip file for this identifier campaign " + idCampaign + " could not be deleted.");
            }
        }

        if (outFolder.exists()) {
            boolean deletedFolder = FileSystem.delete(outFolder);
            if (deletedFolder) {
                logger.d("Folder with this identifier campaign " + idCampaign + " deleted.");
            } else {
                logger.d("Folder with this identifier campaign " + idCampaign + " could not be deleted.");
            }
        }
    }
}
