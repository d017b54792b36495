package com.quateren.base.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form encoding (application/x-www-form-urlencoded, UTF-8) of one value.
 */
public final class UrlEncoder {
    public static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
