package com.dorbevex.android.internal.activities;

import static com.dorbevex.android.internal.SdkTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevex.android.internal.SdkTestSupport;
import com.norlenor.NorleNor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.backend.Backend;

/** Test-device registration from its link, and the integration validator. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdAndValidatorJobsTest {

    /** Named in the manifest's meta-data so the validator's report is printed. */
    public static class VerboseConfiguration extends NorleNor.Configuration {
        public VerboseConfiguration() {
            // Verbose output lets the validator's report reach the log the test reads.
            isVerbose = true;
        }
    }

    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new backend for each test, stopped in tearDown so the next test gets its own.
        backend = Backend.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the link as the browser does, through the manifest's filter, and taps "Register". */
    private TextView register(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Confirms that the manifest's filter routes this link to DeviceIdActivity.
        assertEquals(DeviceIdActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        DeviceIdActivity activity = Robolectric.buildActivity(DeviceIdActivity.class, intent).setup().get();
        // The layout is read by position: child 0 is the status text, 1 shows the device id, 2 is
        // the register button, so a reordered screen breaks these indices.
        LinearLayout screen = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) screen.getChildAt(1)).getText().toString().contains(NorleNor.getDeviceId()));
        screen.getChildAt(2).performClick();
        return (TextView) screen.getChildAt(0);
    }

    @Test
    public void deviceIdLinkShowsTheIdAndRegistersTheDevice() throws Exception {
        // Only this token is known to the backend, under the name "QA phone".
        backend.addDeviceToken("tok123", "QA phone");
        SdkTestSupport.start(backend);

        // The link carries the registration token before "@deviceid".
        TextView accepted = register("com.example.bankingapp://tok123@deviceid");
        assertTrue(until(() -> accepted.getText().toString().contains("QA phone")));
        // The backend stores the device id under the token's name.
        assertEquals("QA phone", backend.testDevices().get(NorleNor.getDeviceId()));

        // A second registration in the same test, with a token the backend does not know; its
        // refusal text is shown as is.
        TextView refused = register("com.example.bankingapp://unknown@deviceid");
        assertTrue(until(() -> refused.getText().length() > 0));
        assertEquals("Unknown registration token", refused.getText().toString());
    }

    @Test
    public void validatorPrintsItsReportAndShowsItsDialogNamingAMissingPermission() throws Exception {
        // Set before start so init reads the configuration class name.
        SdkTestSupport.metaData().putString("com.norlenor.configuration", VerboseConfiguration.class.getName());
        SdkTestSupport.start(backend);
        // Denied after start; the report below still lists the permission as missing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        NorleNor.printValidatorReport(app);
        String report = "";
        // The report can span several log lines, so all messages for the tag are joined before
        // checking.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NorleNor.InstallationChecker")) {
            report += item.msg;
        }
        assertTrue(report.contains("Checking NorleNor SDK setup"));
        assertTrue(report.contains("❌ Coarse location permission"));
        assertTrue(report.contains("✅ SDK receivers are all declared"));

        NorleNor.showValidator(app);
        // showValidator starts an activity; the test builds it from the captured intent so its
        // dialog appears.
        Intent started = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(FaSDKValidatorActivity.class, started).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String shown = shadowOf(dialog).getMessage().toString();
        assertTrue(shown.contains("❌ Coarse location permission"));
        // The dialog also shows the API key that start put in the meta-data.
        assertTrue(shown.contains("ApiKey : test-api-key"));
    }
}
