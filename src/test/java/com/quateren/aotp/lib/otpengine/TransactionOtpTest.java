/*
 * Exercises the CAP engines directly: TransactionOtp and VisaCvnOtp run on card parameter strings
 * built from CARD plus a four-hex-digit ATC_ value. params turns alternating key/value arguments
 * into the Hashtable that generateOtp reads. code runs TransactionOtp where an OTPException is
 * expected and returns its code. Generation changes the card object in place, so each comparison
 * starts from a fresh card.
 */
package com.quateren.aotp.lib.otpengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.params.DefaultFlaggedParams;
import com.quateren.aotp.lib.params.FlaggedParams;
import com.quateren.base.crypto.Crypto;
import com.quateren.base.crypto.android.AndroidCryptoProvider;
import java.util.Hashtable;
import org.junit.Before;
import org.junit.Test;

/** The rules of the CAP engines: modes, input sizes, the ATC limit and the Visa variant. */
public class TransactionOtpTest {
  /**
   * The string ends with "ATC_=", so each test appends a counter and the closing "::".
   */
  private static final String CARD = "::PDKA=0123456789ABCDEF::PDKB=FEDCBA9876543210::CID_=80"
      + "::IAD_=0A00A0038000000F::PAN_=5412750000000001::ATC_=";

  @Before
  public void provider() {
    Crypto.setProvider(new AndroidCryptoProvider());
  }

  /**
   * Arguments alternate key, value; an odd count would index past the end.
   */
  private static Hashtable params(String... kv) {
    Hashtable t = new Hashtable();
    for (int i = 0; i < kv.length; i += 2) {
      t.put(kv[i], kv[i + 1]);
    }
    return t;
  }

  /**
   * Fails the test if generation succeeds; otherwise returns the OTPException's code.
   */
  private static int code(FlaggedParams card, Hashtable p) {
    try {
      new TransactionOtp(card).generateOtp(p);
      fail("no error");
    } catch (OTPException e) {
      return e.getCode();
    }
    return 0;
  }

  @Test
  public void signChangesThePasscodeAndTheAtcAdvances() throws Exception {
    // One identify generation moves this card's ATC_ from 0001 to 0002.
    FlaggedParams card = new FlaggedParams(CARD + "0001::");
    String identify = new TransactionOtp(card).generateOtp(params());
    assertEquals("0002", card.get("ATC_"));
    // A fresh card at 0001 with mode "IDENTIFY" in upper case gives the same passcode as no mode
    // at all. A sign with challenge and amount gives a different one.
    FlaggedParams again = new FlaggedParams(CARD + "0001::");
    assertEquals(identify, new TransactionOtp(again).generateOtp(params("mode", "IDENTIFY")));
    FlaggedParams signed = new FlaggedParams(CARD + "0001::");
    assertNotEquals(identify,
        new TransactionOtp(signed).generateOtp(params("mode", "sign", "challenge", "1234", "amount", "500")));
  }

  @Test
  public void badInputsGiveTheirCodes() {
    assertEquals(52, code(new FlaggedParams(CARD + "0001::"), params("mode", "pay")));
    // An unknown mode gives 52. A nine-digit challenge gives 56, where eight digits pass
    // elsewhere. Non-digit tds data gives 54.
    assertEquals(56, code(new FlaggedParams(CARD + "0001::"), params("mode", "sign", "challenge", "123456789")));
    assertEquals(54, code(new FlaggedParams(CARD + "0001::"), params("mode", "tds", "data0", "12a")));
    // At ATC ffff generation fails with 71, and the counter stays at ffff instead of wrapping.
    FlaggedParams atMax = new FlaggedParams(CARD + "ffff::");
    assertEquals(71, code(atMax, params()));
    assertEquals("ffff", atMax.get("ATC_"));
    // A card with only PDKA and ATC_ fails with 37.
    assertEquals(37, code(new FlaggedParams("::PDKA=0123456789ABCDEF::ATC_=0001::"), params()));
  }

  @Test
  public void visaVariantsDifferAndUnknownOnesAreRefused() throws Exception {
    String vis = new VisaCvnOtp(new DefaultFlaggedParams(CARD + "0001::")).generateOtp(params());
    // CAPR picks the variant: without it and with cvn5 the passcodes differ, and cvn9 is refused
    // with 37.
    String cvn5 = new VisaCvnOtp(new DefaultFlaggedParams(CARD + "0001::CAPR=cvn5::")).generateOtp(params());
    assertNotEquals(vis, cvn5);
    try {
      new VisaCvnOtp(new DefaultFlaggedParams(CARD + "0001::CAPR=cvn9::")).generateOtp(params());
      fail("no error");
    } catch (OTPException e) {
      assertEquals(37, e.getCode());
    }
  }
}
