package com.quateren.aotp.lib.otpengine;

import static org.junit.Assert.assertEquals;

import com.quateren.aotp.lib.params.DefaultSingleKeyParams;
import com.quateren.aotp.lib.params.SingleKeyParams;
import com.quateren.base.crypto.Crypto;
import com.quateren.base.crypto.android.AndroidCryptoProvider;
import java.util.Hashtable;
import org.junit.Before;
import org.junit.Test;

/** The OCRA engines without a challenge are HOTP and TOTP: the published vectors must hold. */
public class RfcVectorsTest {
  /** "12345678901234567890", the RFC 4226 / RFC 6238 SHA-1 secret. */
  private static final String KEY = "3132333435363738393031323334353637383930";

  @Before
  public void provider() {
    Crypto.setProvider(new AndroidCryptoProvider());
  }

  /** RFC 4226 appendix D: counters 0-9, six digits; the counter is stored after each passcode. */
  @Test
  public void eventOcraMatchesRfc4226() throws Exception {
    SingleKeyParams card = new SingleKeyParams("::PDK_=" + KEY + "::CTR_=0000000000000000::DIGS=6::");
    OcraGenerator gen = new OcraGenerator(card);
    String[] expected = {"755224", "287082", "359152", "969429", "338314",
        "254676", "287922", "162583", "399871", "520489"};
    for (String code : expected) {
      assertEquals(code, gen.generateOcra(new Hashtable()));
    }
    assertEquals("000000000000000a", card.get("CTR_"));
  }

  /** RFC 6238 appendix B (SHA-1, eight digits, 30 s steps from 0), and the seconds left. */
  @Test
  public void timeOcraMatchesRfc6238() throws Exception {
    DefaultSingleKeyParams card =
        new DefaultSingleKeyParams("::PDK_=" + KEY + "::DIGS=8::TVAR=0::TSTP=30::");
    long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
    String[] expected = {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"};
    for (int i = 0; i < times.length; i++) {
      Hashtable params = new Hashtable();
      params.put("time", Long.toString(times[i] * 1000));
      assertEquals(expected[i], new TimeBasedOcra(card).generateOcra(params));
      if (i == 0) {
        assertEquals("1", params.get("TIMELEFT"));
      }
    }
  }
}
