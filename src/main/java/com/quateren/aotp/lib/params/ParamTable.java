/*
 * Parses a "::"-separated string of key=value tokens into a string Hashtable that key operations
 * read and modify; serialize writes the entries back in that format.
 */
package com.quateren.aotp.lib.params;

import com.quateren.base.util.Tokenizer;

import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings("unchecked")
/**
 * Tiny helper class for parsing strings into key-value pairs.
 */
public class ParamTable {
    private Hashtable entries;

    public ParamTable(String paramString) {
        this.entries = new Hashtable();
        Tokenizer tokenizer = new Tokenizer(paramString, "::");
        String pair;
        while ((pair = tokenizer.nextToken()) != null) {
            int offset = pair.indexOf("=");
            // tokens without a separator are skipped
            if (offset == -1) {
                continue;
            }
            // Split at the first =: "X=a=b" gives key X and value "a=b"; "K=" keeps an empty
            // value.
            String key = pair.substring(0, offset);
            String value = pair.substring(offset + 1);
            if (key == null || key.isEmpty()|| value == null) {
                continue;
            }
            // PAN_ and PANS are copied to UID_ and UIDS; whichever token comes later wins, and
            // both names are serialized.
            if (key.equals("PAN_")) {
                entries.put("UID_", value);
            } else if (key.equals("PANS")) {
                entries.put("UIDS", value);
            }
            entries.put(key, value);
        }
    }

    public final String get(String key) {
        return (String) entries.get(key);
    }

    public final void put(String key, String value) {
        // Hashtable rejects null values, so a null put is ignored and any existing value stays.
        if (value == null) {
            return;
        }
        entries.put(key, value);
    }

    public final void remove(String key) {
        entries.remove(key);
    }

    public final String serialize() {
        // Enumeration order is unspecified; one entry K=V yields "::K=V::", an empty table "::".
        Enumeration keys = entries.keys();
        StringBuffer sb = new StringBuffer();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = get(key);
            if (value != null) {
                sb.append("::").append(key + "=").append(value);
            }
        }
        sb.append("::");
        return sb.toString();
    }
}
