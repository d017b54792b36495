/*
 * Robolectric tests of transactions, with acc-1 activated against a local http server. They cover
 * fetching pending and specific transactions, approval by user PIN or by consent, wrong-PIN
 * strikes until the server refuses, and cancelling. They also cover auto-enrolling a second
 * account inside its transaction, and the errors for a non-JSON reply and a missing network. In
 * these tests, registerTransaction's third argument picks the method offered: "1" gives the user
 * PIN and "0" the device PIN.
 */
package com.ca.mobile3ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ca.mobile3ds.beans.AuthenticationResponse;
import com.ca.mobile3ds.beans.AuthenticationType;
import com.ca.mobile3ds.beans.AutoEnrollmentResponse;
import com.ca.mobile3ds.beans.TransactionDetailsResponse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fetching, approving, cancelling and auto-enrolling transactions. */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    private StrongAuthFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new StrongAuthFixture(false);
        // Activated with deviceCredential true, unlike the fixture's use in the other test
        // classes.
        assertEquals("SUCCESS", fx.activate("acc-1", "TM", "Card 1", true));
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    @Test
    public void pendingTransactionIsFetchedForTheDevicesAccountsAndById() {
        // Before anything is registered, the fetch reports that no transaction is available rather
        // than succeeding empty.
        assertEquals("ERROR_NO_TRANSACTION_AVAILABLE", fx.handler.getTransaction().getErrorCode());
        String txnId = fx.server.registerTransaction("acc-1", "TM", "1", "Pay 10 EUR to Shop", null, null);

        TransactionDetailsResponse txn = fx.handler.getTransaction();
        assertEquals("SUCCESS", txn.getStatus());
        assertEquals(txnId, txn.getTransactionId());
        assertEquals("Pay 10 EUR to Shop", txn.getTransactionMessage());
        // The display name is the one given at activation.
        assertEquals("Card 1", txn.getDisplayName());
        assertEquals(Collections.singletonList(AuthenticationType.USER_PIN_AUTH), txn.getAuthenticationTypes());

        // Fetching by id succeeds even with account type FM instead of the registered TM, while an
        // empty id is an argument error.
        assertEquals(txnId, fx.handler.getTransaction(txnId, "acc-1", "FM").getTransactionId());
        assertEquals("ERROR_INVALID_ARGUMENT", fx.handler.getTransaction("", "acc-1", "TM").getErrorCode());
    }

    @Test
    public void aPageThatIsNoJsonIsAnErrorNotACrash() throws Exception {
        // A plain JDK HTTP server on a free port that answers every path with 200 and an HTML
        // body.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html>Service unavailable</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            // Pointing the handler at it gives a reply that is not JSON, which must end as
            // ERROR_SDK_INTERNAL rather than an exception.
            assertTrue(fx.handler.setURL(fx.server.url(), "http://localhost:" + page.getAddress().getPort()));
            assertEquals("ERROR_SDK_INTERNAL", fx.handler.getTransaction().getErrorCode());
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void rightPinApprovesTheTransaction() {
        // The fifth argument is signing data, and the PIN approval succeeds without the app
        // supplying it.
        String txnId = fx.server.registerTransaction("acc-1", "TM", "1", "Pay 10 EUR", "IBAN DE00 1234;10.00", null);

        AuthenticationResponse response = fx.handler.authenticateUsingUserPin(fx.handler.getTransaction(), StrongAuthFixture.PIN);

        assertEquals("SUCCESS", response.getStatus());
        assertEquals(txnId, response.getTransactionId());
        assertEquals("approved", fx.server.transactionState(txnId));
    }

    @Test
    public void wrongPinIsRefusedAndStrikesAreCountedUntilTheTransactionIsRefused() {
        String txnId = fx.server.registerTransaction("acc-1", "TM", "1", "Pay 10 EUR", null, null);
        TransactionDetailsResponse txn = fx.handler.getTransaction();

        // The strike count is 1 after the following wrong PIN, so this empty PIN did not count as
        // a strike.
        AuthenticationResponse empty = fx.handler.authenticateUsingUserPin(txn, "");
        assertEquals("ERROR_INCORRECT_PIN_LENGTH", empty.getErrorCode());
        assertTrue(empty.getAttemptAgain());

        AuthenticationResponse first = fx.handler.authenticateUsingUserPin(txn, "9999");
        assertEquals("FAILURE", first.getStatus());
        assertEquals("ERROR_INVALID_PIN", first.getErrorCode());
        assertTrue(first.getAttemptAgain());
        assertEquals(1, fx.server.strikes(txnId));

        // Worked count: one strike after 9999, two after 9998. The third wrong PIN gives
        // attempts_exhausted with attemptAgain false, and the server refuses the transaction.
        fx.handler.authenticateUsingUserPin(txn, "9998");
        AuthenticationResponse third = fx.handler.authenticateUsingUserPin(txn, "9997");
        assertEquals("attempts_exhausted", third.getErrorCode());
        assertFalse(third.getAttemptAgain());
        assertEquals("refused", fx.server.transactionState(txnId));
        // Once the transaction is refused, even the correct PIN finds no transaction.
        assertEquals("ERROR_NO_TRANSACTION_AVAILABLE", fx.handler.authenticateUsingUserPin(txn, StrongAuthFixture.PIN).getErrorCode());
    }

    @Test
    public void consentApprovesWithTheDeviceCredential() {
        String txnId = fx.server.registerTransaction("acc-1", "TM", "0", "Log in to online banking", null, null);
        TransactionDetailsResponse txn = fx.handler.getTransaction();
        // With type "0" the only method offered is the device PIN, so the user-PIN call is
        // rejected and consent approves.
        assertEquals(Collections.singletonList(AuthenticationType.DEVICE_PIN_AUTH), txn.getAuthenticationTypes());

        assertEquals("ERROR_INVALID_AUTHENTICATION_TYPE", fx.handler.authenticateUsingUserPin(txn, StrongAuthFixture.PIN).getErrorCode());
        assertEquals("SUCCESS", fx.handler.authenticateUsingConsent(txn).getStatus());
        assertEquals("approved", fx.server.transactionState(txnId));
    }

    @Test
    public void cancelledTransactionIsGoneAtTheServer() {
        String txnId = fx.server.registerTransaction("acc-1", "TM", "1", "Pay 10 EUR", null, null);
        TransactionDetailsResponse txn = fx.handler.getTransaction();

        // Once cancelled, the same transaction cannot be cancelled again, and null is an argument
        // error.
        assertEquals("SUCCESS", fx.handler.cancelTransaction(txn).getStatus());
        assertEquals("cancelled", fx.server.transactionState(txnId));
        assertEquals("ERROR_NO_TRANSACTION_AVAILABLE", fx.handler.cancelTransaction(txn).getErrorCode());
        assertEquals("ERROR_INVALID_ARGUMENT", fx.handler.cancelTransaction(null).getErrorCode());
    }

    @Test
    public void accountIsAutoEnrolledDuringItsTransaction() {
        // The last argument is the auto-enrolment id. It comes back on the fetched transaction for
        // acc-2, which is not yet enrolled here.
        String txnId = fx.server.registerTransaction("acc-2", "TM", "1", "Pay 20 EUR", null, "ae-1");
        TransactionDetailsResponse txn = fx.handler.getTransaction(txnId, "acc-2", "TM");
        assertEquals("ae-1", txn.getAutoEnrollId());

        // verifyPin with the transaction and the id must succeed first. autoEnrollAccount then
        // completes that transaction and enrols the account under the new name.
        assertEquals("SUCCESS", fx.handler.verifyPin(StrongAuthFixture.PIN, txn, "ae-1").getStatus());
        AutoEnrollmentResponse response = fx.handler.autoEnrollAccount("Card 2");

        assertEquals("SUCCESS", response.getStatus());
        assertEquals(txnId, response.getTransactionId());
        assertEquals("approved", fx.server.transactionState(txnId));
        assertTrue(fx.server.isActive("acc-2"));
        assertEquals(2, fx.handler.getAllEnrolledAccounts().size());

        // a later plain PIN check no longer names the finished auto-enrolment
        fx.handler.verifyPin("9999");
        // Zero strikes means the wrong PIN was not charged to the completed transaction.
        assertEquals(0, fx.server.strikes(txnId));
    }

    @Test
    public void autoEnrolmentNeedsTheVerifiedPin() {
        String txnId = fx.server.registerTransaction("acc-2", "TM", "1", "Pay 20 EUR", null, "ae-1");
        TransactionDetailsResponse txn = fx.handler.getTransaction(txnId, "acc-2", "TM");

        // Neither call leaves a verified PIN. autoEnrollAccount then rejects an empty name first,
        // and otherwise fails with error_auto_enrollment_failure.
        assertEquals("ERROR_INVALID_ARGUMENT", fx.handler.verifyPin(StrongAuthFixture.PIN, txn, "").getErrorCode());
        assertEquals("ERROR_INVALID_PIN", fx.handler.verifyPin("9999", txn, "ae-1").getErrorCode());
        assertEquals("error_invalid_display_name", fx.handler.autoEnrollAccount("").getErrorCode());
        AutoEnrollmentResponse refused = fx.handler.autoEnrollAccount("Card 2");
        assertEquals("FAILURE", refused.getStatus());
        assertEquals("error_auto_enrollment_failure", refused.getErrorCode());
        assertFalse(fx.server.isActive("acc-2"));
    }

    @Test
    public void withoutNetworkTheTransactionCallsSayNetworkUnavailable() {
        fx.server.registerTransaction("acc-1", "TM", "1", "Pay 10 EUR", null, null);
        TransactionDetailsResponse txn = fx.handler.getTransaction();
        // The network is removed only after the fetch, so txn stays a valid transaction for the
        // calls below.
        shadowOf((ConnectivityManager) fx.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals("ERROR_NETWORK_UNAVAILABLE", fx.handler.getTransaction().getErrorCode());
        assertEquals("ERROR_NETWORK_UNAVAILABLE", fx.handler.authenticateUsingUserPin(txn, StrongAuthFixture.PIN).getErrorCode());
        assertEquals("ERROR_NETWORK_UNAVAILABLE", fx.handler.cancelTransaction(txn).getErrorCode());
        // The auto-enrolment verifyPin reports FAILURE status along with the network code, which
        // the next call reads.
        assertEquals("FAILURE", fx.handler.verifyPin(StrongAuthFixture.PIN, txn, "ae-1").getStatus());
        assertEquals("ERROR_NETWORK_UNAVAILABLE", fx.handler.verifyPin(StrongAuthFixture.PIN, txn, "ae-1").getErrorCode());
        assertEquals("ERROR_NETWORK_UNAVAILABLE", fx.handler.autoEnrollAccount("Card 2").getErrorCode());
    }
}
