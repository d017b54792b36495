package com.quateren.base.util.domain;

/**
 * The domain an account is bound to: the last two labels of a host name ("otp.bank.example" gives
 * "bank.example"), a single-label host itself, and null for an IP address or an empty host.
 */
public final class DomainUtils {
    public static String getDomain(String host) {
        if (host == null || host.length() == 0 || host.matches("[0-9.]+") || host.indexOf(':') >= 0) {
            return null;
        }
        int last = host.lastIndexOf('.');
        if (last < 0) {
            return host;
        }
        int prev = host.lastIndexOf('.', last - 1);
        return host.substring(prev + 1);
    }
}
