/*
 * Checks how the SDK is integrated into the host app and reports it as HTML-styled text:
 * configuration values, location permissions, whether the required receiver and activities appear
 * in the manifest, whether the optional Tune SDK shares the device or user id, whether a test
 * crash was recorded, and the device id. createValidatorMessage gathers these checks and feeds
 * both the console log printer and the alert dialog. The crash result comes from
 * Configuration.shouldShowValidator, which the dialog resets through showValidatorAtStart(false)
 * once its report is built.
 */
package com.dorbevex.android.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.norlenor.NorleNor;
import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.tune.IdentifierTag;
import com.dorbevex.android.internal.utils.tune.SDKName;
import com.dorbevex.android.internal.utils.tune.TuneErrorMessage;

import java.util.HashMap;
import java.util.Map;

public class InstallationChecker {

    private static final Ln logger = new Ln(InstallationChecker.class);

    /**
     * Fully qualified class names that manifest entries are compared against; ActivityInfo.name
     * holds the fully qualified name, so moving or renaming these classes changes what counts as
     * declared.
     */
    private static final String SIGNATURE_FASDK_RECEIVER = FaSdkReceiver.class.getName();
    private static final String SIGNATURE_IN_APP_TEMPLATE_ACTIVITY = InAppTemplateActivity.class.getName();
    private static final String SIGNATURE_IN_APP_URL_ACTIVITY = InAppUrlActivity.class.getName();
    private static final String SIGNATURE_DIALOG_ACTIVITY = DialogActivity.class.getName();
    private static final String SIGNATURE_DEVICE_ID_ACTIVITY = DeviceIdActivity.class.getName();
    private static final String SIGNATURE_FA_SDK_VALIDATOR_ACTIVITY = FaSDKValidatorActivity.class.getName();

    private InstallationChecker() {
        // Prevent instantiation
    }

    /**
     * Computes every check up front, then writes the report as HTML with the configuration block
     * first and the device id last, and converts it to a styled CharSequence. Missing coarse
     * permission, receivers or activities get a cross, while missing fine permission, Tune setup
     * or crash get only a warning sign.
     */
    @VisibleForTesting
    static CharSequence createValidatorMessage(@NonNull Context context,
                                               @NonNull NorleNor.Configuration config) {
        boolean areCoarseLocationPermissionsGranted = PermissionsUtils.hasCoarseLocationPermission(context);
        boolean areFineLocationPermissionsGranted = PermissionsUtils.hasFineLocationPermission(context);

        boolean areSDKReceiversDeclared = InstallationChecker.hasDeclaredSDKReceivers(context);
        boolean areSDKActivitiesDeclared = InstallationChecker.hasDeclaredSDKActivities(context);
        boolean isTuneSDKSet = InstallationChecker.isTuneSDKSet();
        StringBuilder message = new StringBuilder();

        // Add the configuration first
        message.append(createConfigurationMessage(config, context));
        message.append("<br/>").append("<b>Manifest</b>").append("<br/>");
        message.append(areCoarseLocationPermissionsGranted ? "✅" : "❌").append(" Coarse location permission").append("<br/>");
        message.append(areFineLocationPermissionsGranted ? "✅" : "❕").append(" Fine location permission");
        if (!areFineLocationPermissionsGranted) {
            message.append(" (geofencing features won't work)");
        }
        message.append("<br/>");
        message.append(areSDKReceiversDeclared ? "✅" : "❌").append(" SDK receivers are all declared");
        message.append("<br/>");
        message.append(areSDKActivitiesDeclared ? "✅" : "❌").append(" SDK activities are all declared");
        message.append("<br/>");
        message.append("<br/>").append("<b>Tune SDK </b>").append("<br/>");

        if (isTuneSDKSet) {
            message.append("✅").append("  Tune SDK correctly set up");
        } else {
            message.append("❕").append(" Tune SDK absent or not correctly set up (optional)");
        }
        message.append("<br/>").append("<br/>");

        boolean isCrashedByTest = isCrashedByTest();
        message.append("<br/>").append("<b>Crash Test </b>").append("<br/>");
        if (isCrashedByTest) {
            message.append("✅").append(" Crash detected");
        } else {
            message.append("❕").append("No crash detected");
        }
        message.append("<br/>").append("<br/>");

        // Add the FA device Id at the end
        message.append("<b>Fa Device ID</b>").append("<br/>").append(NorleNor.getDeviceId());

        // The fromHtml overload taking a mode flag exists only from API 24, so older versions use
        // the single-argument form.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(message.toString());
        } else {
            return Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_LEGACY);
        }
    }

    /**
     * Returns true only when both ids are present and equal ignoring case. The same map is reused
     * with id_tag as its only key, so each logged error sees one entry whose value names the SDK
     * lacking the id, or null for a mismatch; when both ids are null, two errors are logged and
     * false is returned.
     */
    private static boolean areIdsMatching(String tuneSDKId, String norleNorId,
                                          IdentifierTag id_tag) {
        Map<IdentifierTag, SDKName> keys = new HashMap<>();

        if (norleNorId == null) {
            keys.put(id_tag, SDKName.FOLLOW_ANALYTICS);
            logTuneErrorMessage(TuneErrorMessage.fromTagAndSDK(keys));
        }

        if (tuneSDKId == null) {
            keys.put(id_tag, SDKName.TUNE);
            logTuneErrorMessage(TuneErrorMessage.fromTagAndSDK(keys));
        }

        if (norleNorId != null && tuneSDKId != null) {
            if (tuneSDKId.equalsIgnoreCase(norleNorId)) {
                return true;
            }
            keys.put(id_tag, null);
            logTuneErrorMessage(TuneErrorMessage.fromTagAndSDK(keys));
        }

        return false;
    }

    private static void logTuneErrorMessage(TuneErrorMessage errorMessage) {
        logger.e(errorMessage.message);
    }

    /**
     * Device ids are compared first and user ids only when those differ, so either pair matching
     * is enough. A ClassNotFoundException is treated as the optional Tune library being absent and
     * logged at debug level; any other exception is logged as an error, and both return false.
     */
    private static boolean isTuneSDKSet() {
        try {
            TuneSDKInteractor tuneSDKInteractor = new TuneSDKInteractor();
            tuneSDKInteractor.setUp();
            return areIdsMatching(tuneSDKInteractor.getTuneDeviceId(),
                    NorleNor.getDeviceId(), IdentifierTag.DEVICE_ID_TAG) ||
                    areIdsMatching(tuneSDKInteractor.getTuneUserId(),
                            NorleNor.getUserId(), IdentifierTag.USER_ID_TAG);
        } catch (
                Exception e) {
            if (e instanceof ClassNotFoundException) {
                logger.d("Optional Tune SDK is missing");
            } else {
                logger.e("Tune SDK is not properly set up");
            }
            return false;
        }
    }

    /**
     * Returns true if any receiver in the app's manifest has the SDK receiver's class name; a
     * package that cannot be found or lists no receivers yields false.
     */
    @VisibleForTesting
    static boolean hasDeclaredSDKReceivers(Context context) {
        boolean mandatoryReceiversDeclared = false;

        try {
            PackageInfo manifestReceivers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (manifestReceivers.receivers != null) {
                for (ActivityInfo receiver : manifestReceivers.receivers) {
                    if (receiver.name.equals(SIGNATURE_FASDK_RECEIVER)) {
                        mandatoryReceiversDeclared = true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return mandatoryReceiversDeclared;
    }

    /**
     * All five SDK activities must be declared for true; order and duplicates don't matter because
     * each match only sets its own flag. If the package info can't be read or lists no activities,
     * every flag stays false and so does the result.
     */
    @VisibleForTesting
    static boolean hasDeclaredSDKActivities(Context context) {
        boolean mandatoryActivitiesDeclared = false;

        boolean hasInAppTemplateActivity = false;
        boolean hasInAppUrlActivity = false;
        boolean hasDialogActivity = false;
        boolean hasDeviceIdActivity = false;
        boolean hasFaSDKValidatorActivity = false;

        try {
            PackageInfo manifestActivities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (manifestActivities.activities != null) {
                for (ActivityInfo activity : manifestActivities.activities) {
                    String activityName = activity.name;
                    if (activityName.equals(SIGNATURE_IN_APP_TEMPLATE_ACTIVITY)) {
                        hasInAppTemplateActivity = true;
                    } else if (activityName.equals(SIGNATURE_IN_APP_URL_ACTIVITY)) {
                        hasInAppUrlActivity = true;
                    } else if (activityName.equals(SIGNATURE_DIALOG_ACTIVITY)) {
                        hasDialogActivity = true;
                    } else if (activityName.equals(SIGNATURE_DEVICE_ID_ACTIVITY)) {
                        hasDeviceIdActivity = true;
                    } else if (activityName.equals(SIGNATURE_FA_SDK_VALIDATOR_ACTIVITY)) {
                        hasFaSDKValidatorActivity = true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        mandatoryActivitiesDeclared = hasInAppTemplateActivity && hasInAppUrlActivity && hasDialogActivity
                && hasDeviceIdActivity && hasFaSDKValidatorActivity;
        return mandatoryActivitiesDeclared;
    }

    /**
     * Concatenating the styled CharSequence keeps only its text, so the log receives the converted
     * report without HTML tags, framed by separator lines.
     */
    public static void printSDKValidatorMessageInConsoleLog(Context context, @NonNull NorleNor.Configuration config) {
        String res = "--------Checking NorleNor SDK setup--------\n"
                + createValidatorMessage(context, config)
                + "\n--------------------------------------------------\n";
        logger.i(res);
    }

    /**
     * Shows the report in an alert dialog on the given activity, with one button that throws on
     * purpose and one that restarts the app. The one-element array lets the anonymous callback
     * hand the configuration back from componentInit; nothing is shown unless it is filled by the
     * time componentInit returns.
     */
    public static void displaySDKValidatorDialog(@NonNull final Activity activity) {

        final NorleNor.Configuration[] configuration = new NorleNor.Configuration[1];
        NorleNorInternal.componentInit(new FaInternalComponent() {

            @Override
            public void init(@NonNull Hub hub) {
                configuration[0] = hub.getNorleNorConfiguration();
            }
        });
        if (configuration[0] != null) {

            Context context = activity.getApplicationContext();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle("FA SDK Integration Check");
            // The message must be built before the crash flag is reset below, because
            // isCrashedByTest reads that flag while building it.
            alertDialogBuilder.setMessage(InstallationChecker.createValidatorMessage(context, configuration[0]));
            // The report has read the crash test's flag: the validator opens once after the crash.
            showValidatorAtStart(false);
            // The RuntimeException is not caught here and propagates out of the click handler,
            // carrying a fixed crash-test message.
            alertDialogBuilder.setPositiveButton("Test Crash", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    throw new RuntimeException("com.norlenor.crash_test");
                }
            });
            // Restarts the app from its launch intent: NEW_TASK with CLEAR_TASK replaces the
            // existing task so the app starts fresh; if the package has no launch intent, the
            // dialog just closes.
            alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                    if (i != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(i);
                    }
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Stores the show-at-start choice in Configuration; the dialog passes false once its report
     * has read the value through isCrashedByTest.
     */
    public static void showValidatorAtStart(boolean value) {
        Configuration.showValidator(value);
    }

    /**
     * NEW_TASK lets a non-activity context, such as the application context, start the validator
     * activity; any exception while starting it is caught and dropped.
     */
    public static void displayValidator(Context context) {
        try {
            Intent launchIntent = new Intent(context, FaSDKValidatorActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Returns Configuration.shouldShowValidator(), so the report counts a crash as detected
     * whenever the validator is set to show at start.
     */
    public static boolean isCrashedByTest() {
        return Configuration.shouldShowValidator();
    }

    /**
     * Lists configuration values one per line as HTML; the API key is printed in full when present
     * and marked with a cross when null or empty, and the Environment line appears only for a
     * non-empty value.
     */
    @VisibleForTesting
    static StringBuilder createConfigurationMessage(@NonNull NorleNor.Configuration config,
                                                    Context context) {

        StringBuilder res = new StringBuilder();
        res.append("<b>Configuration</b>").append("<br/>");
        res.append("OptInAnalyticsDefault : ").append(config.getOptInAnalyticsDefault()).append("<br/>");
        res.append("Archive Push Messages : ").append(config.getArchivePushMessages()).append("<br/>");
        res.append("Archive InApp Messages : ").append(config.getArchiveInAppMessages()).append("<br/>");
        res.append("Notification Channel Name : ").append(config.getNotificationChannelName(context)).append("<br/>");
        res.append("IsDataWalletEnabled : ").append(config.isDataWalletEnabled()).append("<br/>");

        res.append("Default Policy File Path : ").append(config.getDefaultPolicyFilePath())
                .append("<br/>");
        if (config.getApiKey() != null && !config.getApiKey().isEmpty()) {
            res.append("✅").append(" ApiKey : ").append(config.getApiKey()).append("<br/>");
        } else {
            res.append("❌").append(" ApiKey").append("<br/>");
        }
        res.append("Environment Protocol : ").append(config.getEnvironmentProtocol()).append("<br/>");
        res.append("Environment Domain : ").append(config.getEnvironmentDomain()).append("<br/>");
        if (config.getEnvironment() != null && !config.getEnvironment().isEmpty()) {
            res.append("Environment : ").append(config.getEnvironment()).append("<br/>");
        }

        res.append("ApiMode : ").append(config.getApiMode()).append("<br/>");
        res.append("IsVerbose : ").append(config.isVerbose()).append("<br/>");
        res.append("MaxBackgroundTimeWithinSession : ").append(config.getMaxBackgroundTimeWithinSession())
                .append("<br/>");

        return res;
    }
}
