/*
 * Robolectric tests of account activation through the handler against a local http server. The
 * library must be initialised first. The first activation ends in setPin, which also activates the
 * master, while later ones finish in one call that carries the PIN. Errors map to the handler's
 * codes, and linked requests are activated together. Each test starts from a fresh fixture with no
 * account enrolled.
 */
package com.ca.mobile3ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ca.mobile3ds.beans.AccountActivationDetails;
import com.ca.mobile3ds.beans.AccountActivationRequest;
import com.ca.mobile3ds.beans.AccountsActivationDetails;
import com.ca.mobile3ds.beans.ActivationAcknowledgementResponse;
import com.ca.mobile3ds.beans.ActivationResponse;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Initialising, activating one account (with the master) and linked accounts. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private StrongAuthFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new StrongAuthFixture(false);
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    @Test
    public void initSALibIsNeededBeforeActivationAndRejectsBadArguments() {
        // The fixture already called initSALib. Clearing the device-parameter preferences undoes
        // that, so activation reports the library as uninitialised.
        fx.activity.getSharedPreferences("STRONG_AUTH_DEVICEPARAM_PREFERENCE_FILE", Context.MODE_PRIVATE).edit().clear().commit();
        fx.server.registerActivation("ref-1", "code-1", "acc-1", "TM", false);
        assertEquals("ERROR_SDK_LIB_NOT_INITIALIZED", fx.handler.verifyActivation("ref-1", "code-1", fx.server.url(), "Card 1").getErrorCode());

        // A blank token throws, and so does passing the application context instead of the
        // activity. These are exceptions, not error codes.
        assertThrows(IllegalArgumentException.class, () -> AuthenticationHandler.initSALib(fx.activity, " ", "Test phone"));
        assertThrows(IllegalArgumentException.class, () -> AuthenticationHandler.initSALib(fx.activity.getApplicationContext(), "fcm-token-2", "Test phone"));

        // After initialising again with the activity, the same activation reaches the PIN step.
        AuthenticationHandler.initSALib(fx.activity, "fcm-token-2", "Test phone");
        assertTrue(fx.handler.verifyActivation("ref-1", "code-1", fx.server.url(), "Card 1").isPinRequired());
    }

    @Test
    public void firstActivationNeedsThePinAndActivatesAccountAndMaster() {
        fx.server.registerActivation("ref-1", "code-1", "acc-1", "TM", false);

        // The four-argument verifyActivation carries no PIN. With no PIN on the device it stops at
        // isPinRequired, and no PIN is set up until setPin.
        AccountActivationDetails details = fx.handler.verifyActivation("ref-1", "code-1", fx.server.url(), "Card 1");
        assertEquals("SUCCESS", details.getStatus());
        assertTrue(details.isPinRequired());
        assertFalse(fx.handler.isPinSetUp());

        // setPin names the pending account and completes its activation at the server.
        ActivationAcknowledgementResponse ack = fx.handler.setPin("acc-1", StrongAuthFixture.PIN);
        assertEquals("SUCCESS", ack.getStatus());
        assertTrue(fx.handler.isPinSetUp());
        assertTrue(fx.server.isActive("acc-1"));
        assertEquals("Card 1", fx.handler.getAllEnrolledAccounts().get(0).getDisplayName());
    }

    @Test
    public void laterActivationCompletesAtOnceWithThePin() {
        assertEquals("SUCCESS", fx.activate("acc-1", "TM", "Card 1", false));
        fx.server.registerActivation("ref-2", "code-2", "acc-2", "TM", true);

        // A PIN already exists, so the five-argument call takes it and needs no setPin step. A
        // two-digit PIN fails on length before any activation.
        assertEquals("ERROR_INCORRECT_PIN_LENGTH", fx.handler.verifyActivation("ref-2", "code-2", fx.server.url(), "Card 2", "12").getErrorCode());
        AccountActivationDetails details = fx.handler.verifyActivation("ref-2", "code-2", fx.server.url(), "Card 2", StrongAuthFixture.PIN);

        assertEquals("SUCCESS", details.getStatus());
        assertFalse(details.isPinRequired());
        assertTrue(fx.server.isActive("acc-2"));
        assertEquals(2, fx.handler.getAllEnrolledAccounts().size());
    }

    @Test
    public void activationErrorsGiveTheHandlersCodes() {
        fx.server.registerActivation("ref-1", "code-1", "acc-1", "TM", false);
        String url = fx.server.url();

        // A wrong code gives the server's invalid_activation_code. A blank code or an empty
        // display name gives the handler's argument error.
        assertEquals("invalid_activation_code", fx.handler.verifyActivation("ref-1", "wrong", url, "Card 1").getErrorCode());
        assertEquals("ERROR_INVALID_ARGUMENT", fx.handler.verifyActivation("ref-1", " ", url, "Card 1").getErrorCode());
        assertEquals("ERROR_INVALID_ARGUMENT", fx.handler.verifyActivation("ref-1", "code-1", url, "").getErrorCode());

        // After a pending activation, setPin accepts only the pending account id and a non-empty
        // PIN.
        assertTrue(fx.handler.verifyActivation("ref-1", "code-1", url, "Card 1").isPinRequired());
        assertEquals("ERROR_ACCOUNT_NOT_FOUND", fx.handler.setPin("acc-other", StrongAuthFixture.PIN).getErrorCode());
        assertEquals("ERROR_INCORRECT_PIN_LENGTH", fx.handler.setPin("acc-1", "").getErrorCode());
        assertEquals("SUCCESS", fx.handler.setPin("acc-1", StrongAuthFixture.PIN).getStatus());

        fx.server.registerActivation("ref-2", "code-2", "acc-2", "TM", false);
        // Display names are compared regardless of case, so card 1 collides with Card 1.
        assertEquals("ERROR_DISPLAY_NAME_ALREADY_EXISTS", fx.handler.verifyActivation("ref-2", "code-2", url, "card 1", StrongAuthFixture.PIN).getErrorCode());

        // The connectivity shadow is given no active network, which the handler reports as
        // ERROR_NETWORK_UNAVAILABLE.
        shadowOf((ConnectivityManager) fx.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("ERROR_NETWORK_UNAVAILABLE", fx.handler.verifyActivation("ref-2", "code-2", url, "Card 2", StrongAuthFixture.PIN).getErrorCode());
    }

    @Test
    public void linkedAccountsActivateTogetherWhenThePinIsSet() {
        fx.server.registerActivation("ref-a", "code-a", "acc-a", "TM", false);
        fx.server.registerActivation("ref-b", "code-b", "acc-b", "TM", true);
        AccountActivationRequest[] requests = {
                new AccountActivationRequest("ref-a", "code-a", "Card A"), new AccountActivationRequest("ref-b", "code-b", "Card B") };

        // The array form takes no PIN, so with none set up it asks for one. setPin(PIN) without an
        // account id then returns one acknowledgement per pending account.
        AccountsActivationDetails details = fx.handler.verifyActivation(requests, fx.server.url());
        assertEquals("SUCCESS", details.getStatus());
        assertTrue(details.isPinRequired());
        assertEquals(2, details.getAcctActivationResponses().size());

        List<ActivationAcknowledgementResponse> acks = fx.handler.setPin(StrongAuthFixture.PIN);
        assertEquals(2, acks.size());
        for (ActivationAcknowledgementResponse ack : acks) {
            assertEquals("SUCCESS", ack.getStatus());
        }
        assertTrue(fx.handler.isPinSetUp());
        assertTrue(fx.server.isActive("acc-a"));
        assertTrue(fx.server.isActive("acc-b"));
        assertEquals(2, fx.handler.getAllEnrolledAccounts().size());
    }

    @Test
    public void linkedActivationReportsTheRefusedRequestAndKeepsTheOthers() {
        fx.server.registerActivation("ref-a", "code-a", "acc-a", "TM", false);
        fx.server.registerActivation("ref-b", "code-b", "acc-b", "TM", false);
        AccountActivationRequest[] requests = {
                new AccountActivationRequest("ref-a", "code-a", "Card A"), new AccountActivationRequest("ref-b", "wrong", "Card B") };

        // Responses are matched by reference id, not by position. ref-a succeeds and ref-b carries
        // invalid_activation_code.
        AccountsActivationDetails details = fx.handler.verifyActivation(requests, fx.server.url());
        for (ActivationResponse response : details.getAcctActivationResponses()) {
            assertEquals("ref-a".equals(response.getReferenceId()) ? "SUCCESS" : "invalid_activation_code",
                    "ref-a".equals(response.getReferenceId()) ? response.getStatus() : response.getErrorCode());
        }
        // A one-digit PIN gives ERROR_INVALID_PIN in the first acknowledgement. The correct PIN
        // afterwards still finds acc-a pending.
        assertEquals("ERROR_INVALID_PIN", fx.handler.setPin("1").get(0).getErrorCode());

        // Only the accepted request is acknowledged and enrolled, and acc-b stays inactive at the
        // server.
        List<ActivationAcknowledgementResponse> acks = fx.handler.setPin(StrongAuthFixture.PIN);
        assertEquals(1, acks.size());
        assertEquals("acc-a", acks.get(0).getAccountId());
        assertEquals(1, fx.handler.getAllEnrolledAccounts().size());
        assertFalse(fx.server.isActive("acc-b"));
    }
}
