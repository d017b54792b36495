package com.quateren.aotp.lib;

import com.quateren.aotp.lib.params.ParamTable;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A provisioned account: its (device-locked) card and what the provisioning payload said about it.
 * Stored and looked up by getId().
 */
public class Account {

    /** The card's parameter table, of the subclass its ALGO entry names. */
    public ParamTable card;
    /** Passcode algorithm from the card: totp, hotp, cap or cvn. */
    public String algo;
    /** Extra attributes such as RSUP and the clock delta DLTA (milliseconds). */
    public Hashtable att = new Hashtable();

    public String accountId;
    public String name;
    public String ns;
    public String provUrl;
    public String provisioningURL;
    public String logoUrl;
    public String protocolVersion;
    public long creationTime;
    public long lastUsed;
    public long expiryTime;
    public int uses;
    public int pinType;
    public boolean isResetSupported;

    private Vector domains = new Vector();

    public Account(String cardString) {
        card = ProvisioningData.parseCard(cardString);
        algo = ProvisioningData.getAlgo(card);
    }

    /**
     * The storage key: the account id with the card's serial (UIDS), if any, qualified by the
     * provisioning host, so two cards of one user stay apart.
     */
    public String getId() {
        String uids = card.get("UIDS");
        return accountId + (uids != null ? "." + uids : "") + "@" + ns;
    }

    /** The minimum PIN length from the card (MPL_); -1 when the card gives none. */
    public int getMinPINLength() {
        try {
            return Integer.parseInt(card.get("MPL_"));
        } catch (Exception e) {
            return -1;
        }
    }

    /** An attribute of the account, else the card entry of that name; null if neither has it. */
    public String getAttribute(String key) {
        Object v = att.get(key);
        return v != null ? v.toString() : card.get(key);
    }

    public void addDomain(String domain) {
        if (!domains.contains(domain)) {
            domains.addElement(domain);
        }
    }

    Vector getDomains() {
        return domains;
    }

    /** True when the host is one of the account's domains or a host within one. */
    public boolean allowHost(String host) {
        String h = host.toLowerCase();
        for (int i = 0; i < domains.size(); i++) {
            String d = (String) domains.elementAt(i);
            if (h.equals(d) || h.endsWith("." + d)) {
                return true;
            }
        }
        return false;
    }
}
