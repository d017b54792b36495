/*
 * Robolectric tests of the authentication handler with one account activated against a local http
 * server. They cover offline OTPs and their signing data, PIN checks and changes, authentication
 * modes, service URLs, deletion and unenrolment, profile info and the root check. Each test gets a
 * fresh fixture with acc-1 enrolled as card1 and stops that server afterwards. Most assertions
 * compare the handler's answer with what the server reports about the same account or transaction.
 */
package com.ca.mobile3ds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.mobile3ds.beans.AccountDeletionResponse;
import com.ca.mobile3ds.beans.AccountDetails;
import com.ca.mobile3ds.beans.Authentication;
import com.ca.mobile3ds.beans.AuthenticationType;
import com.ca.mobile3ds.beans.AuthenticationTypeStatus;
import com.ca.mobile3ds.beans.OTPResponse;
import com.ca.mobile3ds.beans.ProfileInfo;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.auth.AuthServer;

/** OTPs, PIN checks and changes, modes, accounts, profile, root check. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private StrongAuthFixture fx;
    private AccountDetails card1;

    @Before
    public void setUp() throws Exception {
        // false selects plain http. Activation must succeed here because every test starts with
        // card1 enrolled.
        fx = new StrongAuthFixture(false);
        assertEquals("SUCCESS", fx.activate("acc-1", "TM", "Card 1", false));
        // Only acc-1 is enrolled at this point, so index 0 is that account.
        card1 = fx.handler.getAllEnrolledAccounts().get(0);
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    @Test
    public void theAppsStoreListsAndFiltersItsAccountsForTheOtpLibrary() throws Exception {
        // Reaches the OTP library's account store directly instead of going through the handler.
        com.quateren.aotp.lib.OTP otp = com.ca.mobile3ds.aotp.OTPLib.getInstance().getOtp();
        com.quateren.aotp.lib.Account[] all = otp.getAllAccounts();
        assertEquals(1, all.length);
        // The expected id ends in @localhost, the server's host. So the host filter below keeps it
        // for localhost and drops it for bank.example.
        assertEquals("acc-1-user.00000001@localhost", all[0].getId());
        assertEquals(1, otp.getAllAccounts("localhost").length);
        assertEquals(0, otp.getAllAccounts("bank.example").length);
    }

    @Test
    public void offlineOtpIsAcceptedByTheServer() {
        // The two-argument generateOTP gives a plain OTP, which the server checks with null
        // signing data.
        OTPResponse plain = fx.handler.generateOTP(card1, StrongAuthFixture.PIN);
        assertEquals("SUCCESS", plain.getStatus());
        assertTrue(fx.server.checkOfflineOtp("acc-1", plain.getOtp(), null));

        HashMap<String, String> inputs = new HashMap<>();
        inputs.put("signing_data", "Transfer 50 EUR to DE00 1234");
        // The signing_data input binds the OTP to that text. The server accepts it only with the
        // same text, so the altered amount on the next check fails.
        OTPResponse signed = fx.handler.generateOTP(card1, StrongAuthFixture.PIN, inputs);
        assertTrue(fx.server.checkOfflineOtp("acc-1", signed.getOtp(), "Transfer 50 EUR to DE00 1234"));
        assertFalse(fx.server.checkOfflineOtp("acc-1", signed.getOtp(), "Transfer 5000 EUR to DE00 1234"));

        // With a PIN other than the enrolled one, the server does not accept the resulting OTP.
        assertFalse(fx.server.checkOfflineOtp("acc-1", fx.handler.generateOTP(card1, "8642").getOtp(), null));
        // 12a4 has four characters but contains a letter, and it is reported as a length error. An
        // AccountDetails whose second argument is empty gives ERROR_INVALID_ARGUMENT.
        assertEquals("ERROR_INCORRECT_PIN_LENGTH", fx.handler.generateOTP(card1, "12a4").getErrorCode());
        assertEquals("ERROR_INVALID_ARGUMENT", fx.handler.generateOTP(new AccountDetails("acc-1", "", "Card 1"), StrongAuthFixture.PIN).getErrorCode());
    }

    @Test
    public void pinIsVerifiedByTheServerWithOrWithoutSigningData() {
        // verifyPin is answered by the server. A wrong four-digit PIN gives a different code than
        // a malformed one.
        assertEquals("SUCCESS", fx.handler.verifyPin(StrongAuthFixture.PIN).getStatus());
        assertEquals("ERROR_INVALID_PIN", fx.handler.verifyPin("9999").getErrorCode());

        // The fifth argument is signing data. verifyPin with signing data succeeds only when the
        // text is equal, so the changed amount gives FAILURE rather than an error code.
        fx.server.registerTransaction("acc-1", "TM", "1", "Pay 10 EUR", "DE00 1234;10.00", null);
        assertEquals("SUCCESS", fx.handler.verifyPin(StrongAuthFixture.PIN, "DE00 1234;10.00").getStatus());
        assertEquals("FAILURE", fx.handler.verifyPin(StrongAuthFixture.PIN, "DE00 1234;99.00").getStatus());
        // Empty signing data is an argument error, while an empty PIN is a length error.
        assertEquals("ERROR_INVALID_ARGUMENT", fx.handler.verifyPin(StrongAuthFixture.PIN, "").getErrorCode());
        assertEquals("ERROR_INCORRECT_PIN_LENGTH", fx.handler.verifyPin("").getErrorCode());
    }

    @Test
    public void changedPinApprovesAndTheOldOneNoLonger() {
        // A two-digit new PIN is refused for its length. The five-digit 24680 is then accepted.
        assertEquals("ERROR_INCORRECT_PIN_LENGTH", fx.handler.changePin(StrongAuthFixture.PIN, "12").getErrorCode());
        assertEquals("SUCCESS", fx.handler.changePin(StrongAuthFixture.PIN, "24680").getStatus());

        // getTransaction without arguments fetches the pending transaction registered here.
        String txnId = fx.server.registerTransaction("acc-1", "TM", "1", "Pay 10 EUR", null, null);
        // The old PIN now fails and the new one approves, as the server's transaction state
        // confirms.
        assertEquals("ERROR_INVALID_PIN", fx.handler.authenticateUsingUserPin(fx.handler.getTransaction(), StrongAuthFixture.PIN).getErrorCode());
        assertEquals("SUCCESS", fx.handler.authenticateUsingUserPin(fx.handler.getTransaction(), "24680").getStatus());
        assertEquals("approved", fx.server.transactionState(txnId));
        assertEquals("SUCCESS", fx.handler.verifyPin("24680").getStatus());
    }

    @Test
    public void modesAreListedAndOnlyFingerprintCanBeSwitched() {
        // Right after activation there is exactly one mode, and it is enabled. Switching the PIN
        // mode off is refused with operation_not_allowed.
        assertEquals(1, fx.handler.getAllAuthenticationModes().size());
        assertEquals(AuthenticationTypeStatus.ENABLED, fx.handler.getAllAuthenticationModes().get(0).getAuthTypeStatus());
        assertEquals("operation_not_allowed", fx.handler.updateAuthenticationType(
                new Authentication(AuthenticationType.USER_PIN_AUTH, AuthenticationTypeStatus.DISALBED), null).getError_code());
        Authentication fingerprintOn = new Authentication(AuthenticationType.BIOMETRIC_AUTH, AuthenticationTypeStatus.ENABLED);
        // Turning fingerprint on fails while the device reports no fingerprint hardware, even with
        // the right PIN.
        assertEquals("ERROR_NO_BIOMETRIC_AVAILABLE", fx.handler.updateAuthenticationType(fingerprintOn, StrongAuthFixture.PIN).getError_code());

        // Supplies hardware, an enrolled finger, a secure lock screen and the permission, so the
        // next failure can come only from the empty PIN.
        fx.enableFingerprint();
        assertEquals("ERROR_INCORRECT_PIN_LENGTH", fx.handler.updateAuthenticationType(fingerprintOn, "").getError_code());
        assertEquals("SUCCESS", fx.handler.updateAuthenticationType(fingerprintOn, StrongAuthFixture.PIN).getStatus());
        assertTrue(fx.handler.getEnabledAuthenticationTypes().contains(AuthenticationType.BIOMETRIC_AUTH));

        // Turning fingerprint off needs no PIN (null), and it leaves only the user PIN type
        // enabled.
        fx.handler.updateAuthenticationType(new Authentication(AuthenticationType.BIOMETRIC_AUTH, AuthenticationTypeStatus.DISALBED), null);
        assertEquals(Collections.singletonList(AuthenticationType.USER_PIN_AUTH), fx.handler.getEnabledAuthenticationTypes());
    }

    @Test
    public void accountsAndServersAreListedAndTheServerUrlChanged() throws Exception {
        // Service URLs are listed as host:port, without the scheme.
        URI uri = new URI(fx.server.url());
        assertArrayEquals(new String[] { uri.getHost() + ":" + uri.getPort() }, fx.handler.getAllServiceURLs());
        assertEquals("acc-1", card1.getAccountId());
        assertEquals("TM", card1.getAccountType());

        // setURL takes the current URL first and returns true when it replaces it. The second call
        // names the URL already replaced and returns false.
        assertTrue(fx.handler.setURL(fx.server.url(), "http://auth.example.test:8443"));
        assertArrayEquals(new String[] { "auth.example.test:8443" }, fx.handler.getAllServiceURLs());
        assertFalse(fx.handler.setURL(fx.server.url(), "http://other.example.test"));
    }

    @Test
    public void deletedAccountIsGoneHereAndAtTheServer() {
        // A second account is activated first, so deleting card1 leaves exactly one.
        assertEquals("SUCCESS", fx.activate("acc-2", "TM", "Card 2", false));

        AccountDeletionResponse response = fx.handler.deleteAccount(card1);
        assertEquals("SUCCESS", response.getStatus());
        assertFalse(fx.server.isActive("acc-1"));
        assertEquals(1, fx.handler.getAllEnrolledAccounts().size());
        // Deleting the same account again gives ERROR_ACCOUNT_NOT_FOUND, and null gives an
        // argument error.
        assertEquals("ERROR_ACCOUNT_NOT_FOUND", fx.handler.deleteAccount(card1).getErrorCode());
        assertEquals("ERROR_INVALID_ARGUMENT", fx.handler.deleteAccount(null).getErrorCode());
    }

    @Test
    public void deletionRefusedByTheServerKeepsTheAccount() throws Exception {
        // A freshly started server on a free port with no activations registered. Pointing the
        // handler at it makes the deletion fail at that server.
        AuthServer other = AuthServer.start(0);
        try {
            assertTrue(fx.handler.setURL(fx.server.url(), other.url()));
            AccountDeletionResponse response = fx.handler.deleteAccount(card1);

            // The server's refusal comes back as FAILURE with the server's own code, and the local
            // account is kept.
            assertEquals("FAILURE", response.getStatus());
            assertEquals("inactive_account", response.getErrorCode());
            assertEquals(1, fx.handler.getAllEnrolledAccounts().size());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the second server running.
            other.stop();
        }
    }

    @Test
    public void unenrolChosenAccountsThenAllWithTheMaster() {
        assertEquals("SUCCESS", fx.activate("acc-2", "TM", "Card 2", false));
        // The profile's device id is the master id known to the server, and it is checked as
        // inactive after the full unenrolment.
        String masterId = fx.handler.getProfileInfo().getDeviceId();

        // An empty list unenrols nothing and returns false. Unenrolling only card1 leaves acc-2
        // active and the PIN still set up.
        assertFalse(fx.handler.unenrollAccounts(Collections.<AccountDetails>emptyList(), true));
        assertTrue(fx.handler.unenrollAccounts(Collections.singletonList(card1), true));
        assertFalse(fx.server.isActive("acc-1"));
        assertTrue(fx.server.isActive("acc-2"));
        assertTrue(fx.handler.isPinSetUp());

        // With both flags true, every account and the master are unenrolled, and the PIN and all
        // modes are gone.
        assertTrue(fx.handler.unenrollAccounts(true, true));
        assertFalse(fx.server.isActive("acc-2"));
        assertFalse(fx.server.isActive(masterId));
        assertFalse(fx.handler.isPinSetUp());
        assertTrue(fx.handler.getAllEnrolledAccounts().isEmpty());
        assertTrue(fx.handler.getAllAuthenticationModes().isEmpty());
    }

    @Test
    public void profileInfoNamesTheMasterAndTheDevice() {
        ProfileInfo info = fx.handler.getProfileInfo();
        assertEquals("SUCCESS", info.getStatus());
        assertTrue(fx.server.isActive(info.getDeviceId()));
        assertEquals("Test phone", info.getDeviceNickname());

        // After this unenrolment, the handler no longer has profile info to return.
        fx.handler.unenrollAccounts(true, false);
        assertEquals("profile_info_not_available", fx.handler.getProfileInfo().getErrorCode());
    }

    @Test
    public void rootCheckRunsTheDetectionMethods() {
        // The host has no OTA release certificates, which DetectCerts takes for a rooted device.
        assertEquals(!new File("/etc/security/otacerts.zip").exists(), fx.handler.isDeviceJailBroken());
    }
}
