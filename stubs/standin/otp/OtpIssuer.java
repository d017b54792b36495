// Stand-in for the issuer's OTP provisioning back end (issues cards, verifies passcodes).
package standin.otp;

import com.quateren.aotp.lib.KeyDerivation;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands for the issuer's OTP provisioning back end (the part behind its provisioning service):
 * it issues provisioning data for a user id and activation code registered with it, keeps each
 * issued key, takes uploaded keys, answers soft sync from its own state and verifies passcodes.
 * No HTTP here, so other stand-ins can issue and verify with it directly.
 *
 * The card keys are bound like the client binds them: the passcode key is the issued key XORed
 * with a SHA-256 stream of the activation code (the PIN binding cancels out on the client). Time
 * and event cards are checked per RFC 6238 / RFC 4226 (HMAC-SHA1, 6 digits), or with the client's
 * OCRA input (suite, 0, counter, challenge padded to 128 bytes) when a challenge is given.
 * Thread-safe.
 */
public final class OtpIssuer {

    /** One issued card. */
    private static final class Card {
        String userId, code, algo, serial, uploadedKey;
        byte[] key;
        int minPin;
        long counter;
    }

    private static final class User {
        String code, algo;
        int minPin;
        long expiry;
        Card card;
    }

    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Card> cards = new HashMap<String, Card>();
    private final SecureRandom random = new SecureRandom();
    private long clockOffsetMs;
    private int serials;

    /** Registers a user: algo totp, hotp, cap or cvn; minPinLength 0 issues a card without PIN. */
    public synchronized void register(String userId, String activationCode, String algo, int minPinLength) {
        register(userId, activationCode, algo, minPinLength, 0);
    }

    /** As above with an expiry in seconds since 1970 (0: none given). */
    public synchronized void register(String userId, String activationCode, String algo, int minPinLength, long expiry) {
        User u = new User();
        u.code = activationCode;
        u.algo = algo;
        u.minPin = minPinLength;
        u.expiry = expiry;
        users.put(userId, u);
    }

    /** The issuer's clock runs this far from the system clock (to give soft sync something to do). */
    public synchronized void setClockOffset(long ms) {
        clockOffsetMs = ms;
    }

    public synchronized long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    /**
     * Provisioning data for a registered user and its activation code, else a failure reply. A
     * user whose card had its keys uploaded gets that card again as a roaming one.
     */
    public synchronized String issue(String userId, String activationCode) {
        User u = users.get(userId);
        if (u == null || !u.code.equals(activationCode)) {
            return failure("Invalid user or activation code", "23");
        }
        boolean roam = u.card != null && u.card.uploadedKey != null;
        if (!roam) {
            Card c = new Card();
            c.userId = userId;
            c.code = activationCode;
            c.algo = u.algo;
            c.minPin = u.minPin;
            c.serial = String.format("%08d", ++serials);
            boolean twoKeys = "cap".equals(u.algo) || "cvn".equals(u.algo);
            c.key = new byte[twoKeys ? 16 : 20];
            random.nextBytes(c.key);
            u.card = c;
            cards.put(c.serial, c);
        }
        Card c = u.card;
        StringBuilder card = new StringBuilder("::ALGO=" + c.algo + "::PANS=" + c.serial
                + "::PTYP=" + (c.minPin == 0 ? 0 : 1) + "::MPL_=" + c.minPin);
        if ("totp".equals(c.algo) || "hotp".equals(c.algo)) {
            card.append("::DIGS=6::TVAR=0::TSTP=30::CTR_=").append(String.format("%016x", c.counter));
            card.append("::UDK_=").append(roam ? c.uploadedKey : hex(c.key));
        } else {
            String[] keys = roam ? c.uploadedKey.split(",") : new String[] {hex(slice(c.key, 0)), hex(slice(c.key, 8))};
            card.append("::UDKA=").append(keys[0]).append("::UDKB=").append(keys[1]);
            card.append("::CID_=80::ATC_=0000::IAD_=0A00A0038000000F::PAN_=5412750000000001");
            if ("cvn".equals(c.algo)) {
                card.append("::CAPR=vis140");
            }
        }
        card.append("::");
        return "<response xmlns=\"urn:quateren:otp:prov:2.0\"><status>success</status><uid>" + userId
                + "</uid><name>" + userId + "</name><expiry>" + u.expiry + "</expiry><roam>" + roam
                + "</roam><reset>true</reset><utc>" + now() / 1000L + "</utc><card>" + card + "</card></response>";
    }

    /** Keeps uploaded keys of a card after checking the identify passcode sent with them. */
    public synchronized boolean uploadKeys(String serial, String keys, String otp) {
        Card c = cards.get(serial);
        if (c == null || keys == null || keys.length() == 0 || !verify(serial, otp, null)) {
            return false;
        }
        c.uploadedKey = keys;
        return true;
    }

    /** The soft sync value of a card: the issuer's time in seconds (totp) or next counter (hotp). */
    public synchronized String syncValue(String serial) {
        Card c = cards.get(serial);
        if (c == null) {
            return null;
        }
        return "totp".equals(c.algo) ? Long.toString(now() / 1000L) : Long.toString(c.counter);
    }

    /**
     * Checks a passcode of a totp or hotp card, named by its serial (UIDS) or by the user id
     * (latest card): totp within one 30 s step of the issuer's clock, hotp within the next 10
     * counters (which moves the counter past the one used).
     */
    public synchronized boolean verify(String serialOrUser, String passcode, String challenge) {
        Card c = cards.get(serialOrUser);
        if (c == null && users.containsKey(serialOrUser)) {
            c = users.get(serialOrUser).card;
        }
        if (c == null || passcode == null) {
            return false;
        }
        byte[] k = bind(c.key, c.code);
        if ("totp".equals(c.algo)) {
            long t = now() / 1000L / 30;
            for (long s = t - 1; s <= t + 1; s++) {
                if (passcode.equals(ocra(k, s, challenge))) {
                    return true;
                }
            }
        } else if ("hotp".equals(c.algo)) {
            for (long s = c.counter; s < c.counter + 10; s++) {
                if (passcode.equals(ocra(k, s, challenge))) {
                    c.counter = s + 1;
                    return true;
                }
            }
        }
        return false;
    }

    /** HOTP value (6 digits) of the counter, over the OCRA input when there is a challenge. */
    static String ocra(byte[] key, long counter, String challenge) {
        try {
            byte[] ctr = new byte[8];
            for (int i = 0; i < 8; i++) {
                ctr[7 - i] = (byte) (counter >>> (8 * i));
            }
            byte[] msg = ctr;
            if (challenge != null && challenge.trim().length() > 0) {
                byte[] suite = "OCRA-1:HOTP-SHA1-6:C-QA64".getBytes("UTF-8");
                byte[] q = challenge.getBytes("UTF-8");
                msg = new byte[suite.length + 1 + 8 + 128];
                System.arraycopy(suite, 0, msg, 0, suite.length);
                System.arraycopy(ctr, 0, msg, suite.length + 1, 8);
                System.arraycopy(q, 0, msg, suite.length + 9, q.length);
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(msg);
            int o = h[h.length - 1] & 0xf;
            int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key bound to the secret as the client binds it (the same scheme, one piece of code). */
    static byte[] bind(byte[] key, String secret) {
        return KeyDerivation.derive(key, secret.getBytes(StandardCharsets.UTF_8));
    }

    static String failure(String msg, String code) {
        return "<response xmlns=\"urn:quateren:otp:prov:2.0\"><status>failure</status><msg>" + msg
                + "</msg><errcode>" + code + "</errcode></response>";
    }

    private static byte[] slice(byte[] b, int from) {
        byte[] out = new byte[8];
        System.arraycopy(b, from, out, 0, 8);
        return out;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
