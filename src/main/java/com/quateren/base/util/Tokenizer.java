package com.quateren.base.util;

/**
 * Splits a string on a multi-character delimiter. Empty pieces are returned too; nextToken gives
 * null once the string is used up (at once for a null string).
 */
public final class Tokenizer {
    private final String text;
    private final String delim;
    private int pos;

    public Tokenizer(String text, String delim) {
        this.text = text;
        this.delim = delim;
        this.pos = text == null ? 1 : 0;
    }

    public String nextToken() {
        if (text == null || pos > text.length()) {
            return null;
        }
        int idx = text.indexOf(delim, pos);
        String token;
        if (idx < 0) {
            token = text.substring(pos);
            pos = text.length() + 1;
        } else {
            token = text.substring(pos, idx);
            pos = idx + delim.length();
        }
        return token;
    }
}
