/*
 * Turns an Account into one JSON object and back for the stores. encodeAccount writes the card as
 * its serialized text, the scalar fields under their own names, att as an object of strings and
 * the domains as an array. decodeAccount reverses this, building the Account from the card text so
 * that its constructor parses the card and sets algo again. Either direction wraps any failure in
 * an IllegalStateException.
 */
package com.quateren.aotp.lib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Account (de)serialisation for the stores, and the device-key binding DeviceLocker applies.
 */
public final class OtpUtils {

    /** XORs data with a stream of the key; applying it twice gives the data back. */
    public static byte[] applyKey(byte[] data, byte[] key) {
        // The same SHA-256 stream XOR as the key binding, so the result has the length of data.
        return KeyDerivation.derive(data, key);
    }

    public static String encodeAccount(Account a) {
        try {
            JSONObject o = new JSONObject();
            o.put("card", a.card.serialize());
            // org.json drops a key that is put with a null value, so null fields are left out here
            // and read back as null below.
            o.put("accountId", a.accountId);
            o.put("name", a.name);
            o.put("ns", a.ns);
            o.put("provUrl", a.provUrl);
            o.put("provisioningURL", a.provisioningURL);
            o.put("logoUrl", a.logoUrl);
            o.put("protocolVersion", a.protocolVersion);
            o.put("creationTime", a.creationTime);
            o.put("lastUsed", a.lastUsed);
            o.put("expiryTime", a.expiryTime);
            o.put("uses", a.uses);
            o.put("pinType", a.pinType);
            o.put("isResetSupported", a.isResetSupported);
            JSONObject att = new JSONObject();
            for (Enumeration e = a.att.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                // Values are stored as text, so after decoding every att value is a String.
                att.put(k, a.att.get(k).toString());
            }
            o.put("att", att);
            o.put("domains", new JSONArray(a.getDomains()));
            return o.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Account decodeAccount(String data) {
        try {
            JSONObject o = new JSONObject(data);
            Account a = new Account(o.getString("card"));
            a.accountId = o.optString("accountId", null);
            a.name = o.optString("name", null);
            a.ns = o.optString("ns", null);
            a.provUrl = o.optString("provUrl", null);
            a.provisioningURL = o.optString("provisioningURL", null);
            a.logoUrl = o.optString("logoUrl", null);
            a.protocolVersion = o.optString("protocolVersion", null);
            // Numbers and flags that are absent come back as 0 and false.
            a.creationTime = o.optLong("creationTime");
            a.lastUsed = o.optLong("lastUsed");
            a.expiryTime = o.optLong("expiryTime");
            a.uses = o.optInt("uses");
            a.pinType = o.optInt("pinType");
            a.isResetSupported = o.optBoolean("isResetSupported");
            // Unlike the fields above, att and domains must be present, and without them the whole
            // decode fails.
            JSONObject att = o.getJSONObject("att");
            for (Iterator it = att.keys(); it.hasNext();) {
                String k = (String) it.next();
                a.att.put(k, att.getString(k));
            }
            JSONArray d = o.getJSONArray("domains");
            for (int i = 0; i < d.length(); i++) {
                a.addDomain(d.getString(i));
            }
            return a;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
