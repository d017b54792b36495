/*
 * Runs provisioning and soft sync over the network against an OtpProvisioningServer that shares
 * its OtpIssuer with the test. provisionRequest and syncRequest report their results
 * asynchronously: the callback set in setUp pushes each status and parameter table onto a queue,
 * and next() takes them off in order. Each request must therefore be followed by the matching
 * number of next() calls. tearDown stops the server before closing the OTP.
 */
package com.quateren.aotp.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quateren.aotp.lib.Account;
import com.quateren.aotp.lib.OTP;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.otp.OtpIssuer;
import standin.otp.OtpProvisioningServer;

/** Provisioning in two steps and soft sync against the provisioning stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
  private OTP otp;
  private OtpProvisioningServer server;
  private OtpIssuer issuer;
  /**
   * Callbacks may fire on another thread, so results go into a blocking queue that the test thread
   * waits on.
   */
  private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

  @Before
  public void setUp() throws Exception {
    otp = new OTP(RuntimeEnvironment.getApplication());
    issuer = new OtpIssuer();
    server = new OtpProvisioningServer(0, issuer);
    // The callback stores status and params as a pair, and next() unpacks them again.
    otp.setCallback((status, params) -> results.add(new Object[] {status, params}));
  }

  @After
  public void tearDown() {
    server.stop();
    otp.close();
  }

  /**
   * Waits up to 20 seconds. On timeout poll returns null, and reading r[0] then fails the test
   * with a NullPointerException instead of hanging.
   */
  private Hashtable next(String status) throws InterruptedException {
    Object[] r = results.poll(20, TimeUnit.SECONDS);
    assertEquals(status, r[0]);
    return (Hashtable) r[1];
  }

  /**
   * Base request: the server URL, the account id and the activation code "act-" plus the user
   * name, which matches what the tests register unless a test deliberately registers another code.
   */
  private Hashtable request(String user) {
    Hashtable req = new Hashtable();
    req.put(IQuaterenOTPComm.URL, server.getUrl());
    req.put(IQuaterenOTPComm.ACCOUNTID, user);
    req.put(IQuaterenOTPComm.ACTCODE, "act-" + user);
    return req;
  }

  /**
   * Generates an identify passcode for a stored account key, so the issuer can check the
   * provisioned account.
   */
  private String identify(String accountKey, String pin) throws Exception {
    Hashtable params = new Hashtable();
    params.put("mode", "identify");
    return otp.generateOTP(accountKey, pin, params);
  }

  /** Without PIN, one round trip saves the account. */
  @Test
  public void provisionWithoutPinIsDoneInOneStep() throws Exception {
    issuer.register("alice", "act-alice", "hotp", 0);
    otp.provisionRequest(request("alice"));
    // With no PIN required, one success callback arrives in state DONE and carries the new
    // ACCOUNT_KEY.
    Hashtable done = next("success");
    assertEquals(IQuaterenOTPComm.DONE, done.get(IQuaterenOTPComm.STATE));
    assertTrue(issuer.verify("alice", identify((String) done.get("ACCOUNT_KEY"), null), null));
  }

  /** With PIN, the PIN step saves the account and uploads its keys; a short PIN is refused. */
  @Test
  public void provisionWithPinTakesTwoStepsAndUploadsKeys() throws Exception {
    issuer.register("bob", "act-bob", "totp", 6);
    otp.provisionRequest(request("bob"));
    Hashtable first = next("success");
    // The first reply only asks for a PIN; MINPINLENGTH comes back as the string "6".
    assertEquals(IQuaterenOTPComm.PINREQUIRED, first.get(IQuaterenOTPComm.STATE));
    assertEquals("6", first.get(IQuaterenOTPComm.MINPINLENGTH));

    // The second request repeats the base fields and echoes XML, PINTYPE and MINPINLENGTH from the
    // first reply, so the client finishes without a new server round trip.
    Hashtable second = request("bob");
    second.put(IQuaterenOTPComm.REQUESTTYPE, IQuaterenOTPComm.REQTYPE_PROVISION);
    second.put(IQuaterenOTPComm.XML, first.get(IQuaterenOTPComm.XML));
    second.put(IQuaterenOTPComm.PINTYPE, first.get(IQuaterenOTPComm.PINTYPE));
    second.put(IQuaterenOTPComm.MINPINLENGTH, first.get(IQuaterenOTPComm.MINPINLENGTH));
    // The PIN is passed as a StringBuffer. With 4 characters against a minimum of 6, it is
    // rejected synchronously as QuaterenOTPCommException code 35, and no callback arrives.
    second.put(IQuaterenOTPComm.PINVALUE, new StringBuffer("1234"));
    try {
      otp.provisionRequest(second);
      fail("short PIN accepted");
    } catch (QuaterenOTPCommException e) {
      assertEquals(35, e.getCode());
    }

    second.put(IQuaterenOTPComm.PINVALUE, new StringBuffer("123456"));
    // The same table is reused with a 6-digit PIN, and this time one DONE callback follows.
    otp.provisionRequest(second);
    Hashtable done = next("success");
    assertEquals(IQuaterenOTPComm.DONE, done.get(IQuaterenOTPComm.STATE));
    assertTrue(issuer.verify("bob", identify((String) done.get("ACCOUNT_KEY"), "123456"), null));
    // The key upload shows up as the issuer now issuing a roaming document for bob.
    assertTrue(issuer.issue("bob", "act-bob").contains("<roam>true</roam>"));
  }

  /** A wrong activation code comes back as the server's error. */
  @Test
  public void provisionWithWrongCodeReportsServerError() throws Exception {
    // The registered code differs from the "act-carol" the request sends, so the server's error 22
    // arrives in a fail callback.
    issuer.register("carol", "other-code", "hotp", 0);
    otp.provisionRequest(request("carol"));
    assertEquals("22", next("fail").get(IQuaterenOTPComm.ERR_CODE));
  }

  /** Soft sync takes the issuer's clock, so passcodes it refused before are accepted; a failed resync is one failure. */
  @Test
  public void softSyncFollowsTheIssuersClock() throws Exception {
    issuer.register("dave", "act-dave", "totp", 0);
    otp.provisionRequest(request("dave"));
    String key = (String) next("success").get("ACCOUNT_KEY");
    // Moves the issuer's clock 10 × 60 × 1000 = 600000 ms (ten minutes) ahead, far enough that the
    // device's time-based passcode is refused.
    issuer.setClockOffset(10 * 60 * 1000);
    assertFalse(issuer.verify("dave", identify(key, null), null));

    Hashtable sync = new Hashtable();
    Account acct = otp.getAccount(key);
    // The sync request carries the Account object itself rather than its key.
    sync.put(IQuaterenOTPComm.ACCOUNT, acct);
    otp.syncRequest(sync);
    // The success callback names its request type as softsync.
    assertEquals("softsync", next("success").get(IQuaterenOTPComm.REQUESTTYPE));
    assertTrue(issuer.verify("dave", identify(key, null), null));

    // With the account gone before the reply, the local resync fails: "fail" once, no "success".
    otp.deleteAccount(key);
    // The table still holds the old Account object after the deletion.
    otp.syncRequest(sync);
    assertEquals("1", next("fail").get(IQuaterenOTPComm.ERR_CODE));
    // The one-second wait only limits how long the test looks for an unexpected second callback.
    assertNull(results.poll(1, TimeUnit.SECONDS));
  }
}
