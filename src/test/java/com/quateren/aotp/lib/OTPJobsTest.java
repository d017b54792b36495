/*
 * Runs the OTP library offline from provisioning to passcode checks. The test's OtpIssuer
 * registers a user and issues the provisioning document. OTP.provisionAccount stores that document
 * as an Account under a PIN, and generateOTP's passcodes go back to the issuer's verify. setUp
 * builds a fresh OTP on the Robolectric application and a fresh issuer for each test, and tearDown
 * closes the OTP. The helpers build the mode table that generateOTP reads and check the code an
 * OTPException carries.
 */
package com.quateren.aotp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quateren.aotp.lib.store.MemoryStore;
import com.quateren.aotp.lib.store.ProxyDeviceLock;
import java.util.Hashtable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.otp.OtpIssuer;

/** The OTP library offline, through OTP with its database store. */
@RunWith(RobolectricTestRunner.class)
public class OTPJobsTest {
  /**
   * Provisioning URL; its host becomes the account's ns, and the host filter test finds the
   * account through it.
   */
  private static final String URL_A = "https://otp.bank-a.example/otp/cprov";
  private OTP otp;
  private OtpIssuer issuer;

  @Before
  public void setUp() {
    otp = new OTP(RuntimeEnvironment.getApplication());
    issuer = new OtpIssuer();
  }

  @After
  public void tearDown() {
    otp.close();
  }

  /**
   * Registers the user with activation code "act-" plus the user name, then hands the issued
   * document to provisionAccount with that same code. The issuer must know the user before issue,
   * so the order matters. The returned Account is what provisioning handed back; tests that need
   * the stored state reread it through getAccount.
   */
  private Account provision(String user, String algo, int minPin, String url, String pin)
      throws OTPException {
    issuer.register(user, "act-" + user, algo, minPin);
    return otp.provisionAccount(issuer.issue(user, "act-" + user), url, "act-" + user, pin);
  }

  /**
   * generateOTP takes a raw Hashtable and writes outputs such as TIMELEFT back into it. The
   * challenge is added only when present, because Hashtable.put throws on a null value.
   */
  private static Hashtable mode(String mode, String challenge) {
    Hashtable params = new Hashtable();
    params.put("mode", mode);
    if (challenge != null) {
      params.put("challenge", challenge);
    }
    return params;
  }

  /**
   * Passes only if the runnable throws an OTPException with exactly this code. fail() throws an
   * AssertionError, which is not an OTPException, so a call that returns normally still fails the
   * test. Other exceptions propagate.
   */
  private static void assertCode(int code, ThrowingRunnable r) {
    try {
      r.run();
      fail("expected error " + code);
    } catch (OTPException e) {
      assertEquals(code, e.getCode());
    }
  }

  /**
   * Runnable cannot throw the checked OTPException, so the lambdas passed to assertCode need this
   * interface.
   */
  private interface ThrowingRunnable {
    void run() throws OTPException;
  }

  /** A time-based card with a PIN; identify and sign passcodes the issuer accepts. */
  @Test
  public void timeBasedAccountGivesPasscodesTheIssuerAccepts() throws Exception {
    Account acct = provision("alice", "totp", 4, URL_A, "1234");
    // For a time-based account the issuer verifies against the UIDS attribute, not the user name.
    String uids = acct.getAttribute("UIDS");
    assertEquals("totp", acct.algo);
    assertEquals("otp.bank-a.example", acct.ns);

    Hashtable params = mode("identify", null);
    String identify = otp.generateOTP(acct.getId(), "1234", params);
    assertTrue(issuer.verify(uids, identify, null));
    // The same table carries results back: time-based generation adds TIMELEFT.
    assertTrue(params.containsKey("TIMELEFT"));
    String sign = otp.generateOTP(acct.getId(), "1234", mode("sign", "PAY 100 EUR"));
    assertTrue(issuer.verify(uids, sign, "PAY 100 EUR"));
    // A wrong but non-empty PIN does not throw; it still yields a passcode, and the issuer refuses
    // that passcode.
    assertFalse(issuer.verify(uids, otp.generateOTP(acct.getId(), "9999", mode("identify", null)), null));
    // All three generateOTP calls count, including the one with the wrong PIN, and the stored
    // account records them as 3 uses.
    assertEquals(3, otp.getAccount(acct.getId()).uses);
  }

  /** An event-based card without PIN; each passcode moves the counter. */
  @Test
  public void eventBasedAccountWithoutPinCountsUp() throws Exception {
    // A minimum PIN length of 0 lets provisioning and generation run with a null PIN.
    Account acct = provision("bob", "hotp", 0, URL_A, null);
    String first = otp.generateOTP(acct.getId(), null, mode("identify", null));
    String second = otp.generateOTP(acct.getId(), null, mode("identify", null));
    // Each passcode moves the counter, so two calls in a row give different codes, and the issuer
    // accepts both in order.
    assertNotEquals(first, second);
    assertTrue(issuer.verify("bob", first, null));
    assertTrue(issuer.verify("bob", second, null));
  }

  /** The CAP transaction OTP and Visa CVN cards compute and advance their ATC. */
  @Test
  public void transactionAndVisaCardsComputeAndAdvanceAtc() throws Exception {
    for (String algo : new String[] {"cap", "cvn"}) {
      Account acct = provision("carol-" + algo, algo, 4, URL_A, "1234");
      String identify = otp.generateOTP(acct.getId(), "1234", mode("identify", null));
      Hashtable sign = mode("sign", "12345678");
      sign.put("amount", "10000");
      String signed = otp.generateOTP(acct.getId(), "1234", sign);
      assertTrue(identify.matches("\\d+") && signed.matches("\\d+"));
      // Two computations leave the stored ATC_ at "0002", one step each, written as four hex
      // digits.
      assertEquals("0002", otp.getAccount(acct.getId()).card.get("ATC_"));
    }
  }

  /** After a PIN change the new PIN gives accepted passcodes, the old one does not. */
  @Test
  public void resetPinKeepsTheKeyUnderTheNewPin() throws Exception {
    Account acct = provision("dave", "totp", 4, URL_A, "1234");
    // Takes the old PIN, then the new one. The key stays the same, so the UIDS read earlier still
    // identifies the account.
    otp.resetPin(acct.getId(), "1234", "5678");
    String uids = acct.getAttribute("UIDS");
    assertTrue(issuer.verify(uids, otp.generateOTP(acct.getId(), "5678", mode("identify", null)), null));
    assertFalse(issuer.verify(uids, otp.generateOTP(acct.getId(), "1234", mode("identify", null)), null));
    // An empty old PIN is refused with E_WRONG_PIN, and an unknown account key is refused with
    // E_WRONG_ACCOUNT.
    assertCode(Err.E_WRONG_PIN, () -> otp.resetPin(acct.getId(), "", "5678"));
    assertCode(Err.E_WRONG_ACCOUNT, () -> otp.resetPin("nobody@nowhere", "1234", "5678"));
  }

  /** A removed account is gone; removing an unknown one is a store error. */
  @Test
  public void deleteAccountRemovesIt() throws Exception {
    Account acct = provision("erin", "hotp", 4, URL_A, "1234");
    otp.deleteAccount(acct.getId());
    // getAccount returns null for a missing key. Deleting the same key again raises E_STORE_DELETE
    // and is not ignored.
    assertNull(otp.getAccount(acct.getId()));
    assertCode(Err.E_STORE_DELETE, () -> otp.deleteAccount(acct.getId()));
  }

  /** Get, list, filter by host and save accounts. */
  @Test
  public void getListFilterAndSaveAccounts() throws Exception {
    Account a = provision("frank", "totp", 4, URL_A, "1234");
    Account b = provision("grace", "hotp", 4, "https://id.bank-b.example/prov", "1234");

    assertEquals(2, otp.getAllAccounts().length);
    Account[] forA = otp.getAllAccounts("www.bank-a.example");
    assertEquals(1, forA.length);
    assertEquals(a.getId(), forA[0].getId());
    // An unmatched host gives an empty array, not null, and a blank host is an E_WRONG_URL error.
    assertEquals(0, otp.getAllAccounts("bank-c.example").length);
    assertCode(Err.E_WRONG_URL, () -> otp.getAllAccounts(" "));

    b.name = "Savings";
    // The edited name reaches the store through saveAccount. Comparing the serialized card lengths
    // checks that the card survived the round trip.
    otp.saveAccount(b);
    assertEquals("Savings", otp.getAccount(b.getId()).name);
    assertEquals(b.card.serialize().length(), otp.getAccount(b.getId()).card.serialize().length());
  }

  /** Resync of an event card sets the counter; the same counter gives the same passcode. */
  @Test
  public void resyncSetsTheCounter() throws Exception {
    Account acct = provision("heidi", "hotp", 4, URL_A, "1234");
    String first = otp.generateOTP(acct.getId(), "1234", mode("identify", null));
    // resync takes the stored Account and a counter string. The first passcode used counter 0 and
    // moved it to 1. Setting it back to "0" makes the next passcode equal the first.
    otp.resync(otp.getAccount(acct.getId()), "0");
    assertEquals(first, otp.generateOTP(acct.getId(), "1234", mode("identify", null)));
  }

  /** Roaming keys, uploaded to the issuer, provision a second device that works with the PIN. */
  @Test
  public void roamingKeysMoveTheAccountToAnotherDevice() throws Exception {
    Account acct = provision("ivan", "totp", 4, URL_A, "1234");
    String uids = acct.getAttribute("UIDS");
    // The exported roaming keys differ from the card's raw UDK_ value.
    String keys = otp.getRomingKeys(acct);
    assertNotEquals(acct.card.get("UDK_"), keys);
    String otp1 = otp.generateOTP(acct.getId(), "1234", mode("identify", null));
    // The keys go to the issuer together with a current passcode, and the upload must be accepted.
    assertTrue(issuer.uploadKeys(uids, keys, otp1));

    // A second OTP with its own MemoryStore and a device lock that reports a different id stands
    // for a separate device that shares nothing with the first.
    OTP other = new OTP(RuntimeEnvironment.getApplication());
    other.setStore(new MemoryStore());
    other.setDeviceLock(() -> "another-device");
    // After the upload the issuer's document for the same user is a roaming one.
    String roaming = issuer.issue("ivan", "act-ivan");
    assertTrue(roaming.contains("<roam>true</roam>"));
    Account moved = other.provisionAccount(roaming, URL_A, "act-ivan", "1234");
    assertTrue(issuer.verify(uids, other.generateOTP(moved.getId(), "1234", mode("identify", null)), null));
  }

  /** Expiry stays in force at provisioning and when computing; a PIN is checked before use. */
  @Test
  public void expiredAccountsAndMissingPinsGiveTheLibrarysErrors() throws Exception {
    // This register overload also takes an expiry in epoch seconds, here one minute in the past,
    // so provisioning fails with E_PROC_EXPIRED.
    issuer.register("judy", "act", "totp", 4, System.currentTimeMillis() / 1000 - 60);
    assertCode(Err.E_PROC_EXPIRED,
        () -> otp.provisionAccount(issuer.issue("judy", "act"), URL_A, "act", "1234"));
    // A card that requires a PIN of at least 4 refuses provisioning with a null PIN.
    assertCode(Err.E_WRONG_PIN, () -> provision("ken", "totp", 4, URL_A, null));

    Account acct = provision("leo", "totp", 4, URL_A, "1234");
    assertCode(Err.E_WRONG_PIN, () -> otp.generateOTP(acct.getId(), "", mode("identify", null)));
    // expiryTime on the Account is in milliseconds, unlike the seconds given to register. Saving
    // it one second in the past makes the next generateOTP fail as expired.
    acct.expiryTime = System.currentTimeMillis() - 1000;
    otp.saveAccount(acct);
    assertCode(Err.E_PROC_EXPIRED, () -> otp.generateOTP(acct.getId(), "1234", mode("identify", null)));
  }

  /** Without a device key the card cannot be locked, so provisioning fails with the lock error. */
  @Test
  public void provisioningWithoutDeviceKeyFails() {
    // The device lock is replaced before provisioning, so provisionAccount is the step that binds
    // the card to a device key.
    otp.setDeviceLock(new ProxyDeviceLock());
    assertCode(Err.E_PROC_DEVLOCK, () -> provision("mia", "totp", 4, URL_A, "1234"));
  }
}
