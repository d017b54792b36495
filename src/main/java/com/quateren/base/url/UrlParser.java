package com.quateren.base.url;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Parses an absolute URL; the constructor throws when it has no host.
 */
public final class UrlParser {
    private final String host;

    public UrlParser(String url) throws MalformedURLException {
        String h = new URL(url).getHost();
        if (h == null || h.length() == 0) {
            throw new MalformedURLException("No host in " + url);
        }
        host = h.toLowerCase();
    }

    public String getHost() {
        return host;
    }
}
