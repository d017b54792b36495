package com.quateren.aotp.lib.otpengine;

/**
 * Decimal rendering of the value OtpCore extracts; the wide form is zero-padded to 10 digits.
 */
public final class DigitFormat {
    public static String format(long value) {
        return Long.toString(value);
    }

    public static String formatWide(long value) {
        String s = Long.toString(value);
        while (s.length() < 10) {
            s = "0" + s;
        }
        return s;
    }
}
