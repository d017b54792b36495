package com.ca.mpn_android_lib.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.ca.mobile3ds.StrongAuthFixture;
import com.ca.mobile3ds.authentication.biometric.fingerprint.FingerPrintKeyManager;
import com.ca.mobile3ds.beans.AccountDetails;
import com.ca.mobile3ds.beans.AuthenticationResponse;
import com.ca.mobile3ds.beans.AuthenticationType;
import com.ca.mobile3ds.beans.OTPResponse;
import com.ca.mobile3ds.beans.TransactionDetailsResponse;
import com.ca.mpn_android_lib.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Fingerprint approval and fingerprint OTPs: the dialog run from an Activity, Robolectric's fingerprint
 * shadow as the sensor, the PIN decrypted with the key store stand-in, the server stand-in
 * checking the result.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerPrintAuthenticatorTest {

    private StrongAuthFixture fx;
    /**
     * Shadow of the activity's FingerprintManager; authenticationSucceeds and authenticationFails
     * on it feed results to whatever authentication is listening at that moment.
     */
    private ShadowFingerprintManager sensor;

    /**
     * Keeps the last value each callback method received; untouched fields stay null or false, so
     * the assertions show which of the four paths ran.
     */
    static class TransactionCallback implements AuthenticateTransactionCallback {
        AuthenticationResponse success;
        String failure;
        boolean fallback, cancelled;

        public void onAuthenticationSuccess(AuthenticationResponse response) { success = response; }
        public void onAuthenticationFailure(String errorMessage) { failure = errorMessage; }
        public void onAuthenticationFallback() { fallback = true; }
        public void onAuthenticationCancelled() { cancelled = true; }
    }

    /**
     * Keeps only the success response, so a failed or cancelled OTP shows up as a null success and
     * the test fails at the status check.
     */
    static class OtpCallback implements GenerateOTPCallback {
        OTPResponse success;

        public void onAuthenticationSuccess(OTPResponse response) { success = response; }
        public void onAuthenticationFailure(String errorMessage) { }
        public void onAuthenticationFallback() { }
        public void onAuthenticationCancelled() { }
    }

    @Before
    public void setUp() throws Exception {
        fx = new StrongAuthFixture(false);
        fx.enableFingerprint();
        sensor = Shadow.extract(fx.activity.getSystemService(FingerprintManager.class));
        // Runs paused AsyncTask bodies directly on the thread that executes them, so the tests
        // never wait on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test relies on this activation: account "acc-1" with "TM" is the one transactions
        // and OTPs are made for.
        assertEquals("SUCCESS", fx.activate("acc-1", "TM", "Card 1", false));
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    private TransactionDetailsResponse pendingTransaction() {
        // Registers transaction "1" for the activated account, so the handler's next
        // getTransaction returns it as pending.
        fx.server.registerTransaction("acc-1", "TM", "1", "Pay 10 EUR", null, null);
        return fx.handler.getTransaction();
    }

    /**
     * Advances the paused main looper's clock by the given seconds and runs what falls due;
     * idle(0) runs only tasks that are due already.
     */
    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void fingerprintApprovesTheTransaction() {
        TransactionDetailsResponse txn = pendingTransaction();
        assertTrue(txn.getAuthenticationTypes().contains(AuthenticationType.BIOMETRIC_AUTH));
        TransactionCallback callback = new TransactionCallback();

        new FingerPrintAuthenticator(callback, fx.activity, txn).authenticate();
        // Lets the dialog come up and start listening before the sensor result is injected.
        idle(0);
        sensor.authenticationSucceeds();
        // Gives work posted after the fingerprint result up to two seconds of looper time to run
        // before the checks.
        idle(2);

        assertEquals("SUCCESS", callback.success.getStatus());
        assertEquals("approved", fx.server.transactionState(txn.getTransactionId()));
    }

    @Test
    public void threeFailedFingersFallBackToThePin() {
        TransactionDetailsResponse txn = pendingTransaction();
        TransactionCallback callback = new TransactionCallback();

        new FingerPrintAuthenticator(callback, fx.activity, txn).authenticate();
        idle(0);
        // Three failures in a row are expected to end in the fallback, not in a failure message.
        sensor.authenticationFails();
        sensor.authenticationFails();
        sensor.authenticationFails();
        idle(2);

        assertTrue(callback.fallback);
        assertNull(callback.success);
        // The PIN still approves the same transaction, so the failed fingerprints neither used up
        // nor closed it.
        assertEquals("SUCCESS", fx.handler.authenticateUsingUserPin(txn, StrongAuthFixture.PIN).getStatus());
    }

    @Test
    public void cancelButtonReportsCancelAndLeavesTheTransactionPending() {
        TransactionDetailsResponse txn = pendingTransaction();
        TransactionCallback callback = new TransactionCallback();

        new FingerPrintAuthenticator(callback, fx.activity, txn).authenticate();
        idle(0);
        // The fingerprint dialog is expected to be the only fragment on the activity, hence index
        // 0.
        DialogFragment dialog = (DialogFragment) fx.activity.getFragmentManager().getFragments().get(0);
        // No idle follows the click, so the checks below expect the cancel to be reported at once.
        dialog.getDialog().findViewById(R.id.cancel_button).performClick();

        assertTrue(callback.cancelled);
        assertEquals("pending", fx.server.transactionState(txn.getTransactionId()));
    }

    @Test
    public void lostFingerprintKeyFallsBackToThePin() throws Exception {
        TransactionDetailsResponse txn = pendingTransaction();
        TransactionCallback callback = new TransactionCallback();
        // With the secret key gone before authenticate, the test expects a fallback without any
        // sensor input.
        FingerPrintKeyManager.removeSecretKey();

        new FingerPrintAuthenticator(callback, fx.activity, txn).authenticate();
        idle(0);

        assertTrue(callback.fallback);
        // the dialog that reported the fallback does not show up afterwards
        assertTrue(fx.activity.getFragmentManager().getFragments().isEmpty());
        // The transaction is left untouched by the key failure.
        assertEquals("pending", fx.server.transactionState(txn.getTransactionId()));
    }

    @Test
    public void fingerprintGeneratesASignedOtp() {
        AccountDetails card = fx.handler.getAllEnrolledAccounts().get(0);
        OtpCallback callback = new OtpCallback();

        FingerPrintAuthenticator authenticator = new FingerPrintAuthenticator(callback, fx.activity, card);
        // The sign data must be set before authenticate; the server checks the OTP against this
        // exact text.
        authenticator.setTransactionSignData("Transfer 50 EUR");
        authenticator.authenticate();
        idle(0);
        sensor.authenticationSucceeds();
        idle(2);

        assertEquals("SUCCESS", callback.success.getStatus());
        assertTrue(fx.server.checkOfflineOtp("acc-1", callback.success.getOtp(), "Transfer 50 EUR"));
    }

    @Test
    public void fingerprintNeedsItsModeAndAnEnrolledFinger() {
        TransactionDetailsResponse txn = pendingTransaction();
        TransactionCallback callback = new TransactionCallback();
        FingerPrintAuthenticator authenticator = new FingerPrintAuthenticator(callback, fx.activity, txn);

        // With no enrolled fingerprint, authenticate reports the enrol message right away, without
        // any looper idling.
        sensor.setDefaultFingerprints(0);
        authenticator.authenticate();
        assertTrue(callback.failure.startsWith("Please enroll a fingerprint"));

        // An application context, not an Activity, is rejected when the authenticator is built.
        assertThrows(IllegalArgumentException.class, () -> new FingerPrintAuthenticator(callback, fx.activity.getApplicationContext(), txn));
        // One fingerprint is restored so that the next rejection comes only from the disabled
        // mode.
        sensor.setDefaultFingerprints(1);
        fx.handler.updateAuthenticationType(new com.ca.mobile3ds.beans.Authentication(AuthenticationType.BIOMETRIC_AUTH,
                com.ca.mobile3ds.beans.AuthenticationTypeStatus.DISALBED), null);
        assertThrows(IllegalArgumentException.class, () -> new FingerPrintAuthenticator(callback, fx.activity, txn));
    }
}
