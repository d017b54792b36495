package com.ca.mobile3ds.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RandomUtil {

    /**
     * To generate a random pin with given length of digits.
     * -- This method generates a random pin with given length.
     *
     * @param pinLength Length of pin.
     * @return String Generated pin.
     */
    public static String getRandomPin(int pinLength) {
        SecureRandom sRandom = null;
        try {
            sRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            // Returns null when SHA1PRNG is unavailable, and callers must handle that. A length of
            // 0 gives "", and a negative length throws.
            return null;
        }
        StringBuilder sBuilder = new StringBuilder(pinLength);

        for (int i = 0; i < pinLength; i++)
            sBuilder.append(sRandom.nextInt(10));
        return sBuilder.toString();
    }
}
