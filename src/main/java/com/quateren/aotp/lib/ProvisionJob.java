package com.quateren.aotp.lib;

import com.quateren.aotp.lib.keyops.KeyOperation;
import com.quateren.aotp.lib.params.ParamTable;
import com.quateren.base.url.UrlParser;
import com.quateren.base.util.domain.DomainUtils;

import java.util.Date;

/**
 * Represents a provisioning job
 */
final class ProvisionJob extends Job {

    private API api;
    private char[] pin;
    private String url;
    private String data;
    private char[] lockPin;

    /**
     * Constructs a new provisioning job
     * 
     * @param call
     *        reference to the API context
     * @param pin
     *        PIN to use
     * @param url
     *        provisioning URL to use
     * @param data
     *        provisioning payload to use
     * @param lockPin
     *        PIN to use for device locking
     */
    ProvisionJob(final API call, final char[] pin, final String url,
            final String data, final char[] lockPin) {
        api = call;
        this.pin = pin;
        this.url = url;
        this.data = data;
        this.lockPin = lockPin;
    }

    /**
     * Adds the new account to storage
     * 
     * @throws Exception
     *         on error
     */
    public final Object run() throws Exception {
        // Works on a local copy of the reference so that substituting the fixed PIN below never
        // changes the pin field.
        char[] myPin = pin;

        // check params first
        if (!API.validStr(url)) {
            throw API.err(Err.E_WRONG_URL);
        }
        if (!API.validStr(data)) {
            throw API.err(Err.E_WRONG_XML);
        }

        // parse the provisioning URL
        UrlParser urlparser;
        try {
            urlparser = new UrlParser(url);
        } catch (Exception e) {
            throw Err.fromCode(Err.E_WRONG_URL);
        }

        // ok, everything looks fine, continue
        byte[] lockBytes = null;
        // A lock PIN marks initial activation with device locking. If the payload's PIN type is 0,
        // no user PIN is needed and a fixed PIN is used. Any other type requires the caller to
        // supply one.
        if (lockPin != null) {
            lockBytes = API.toBytes(lockPin);
            final int ptype = ProvisioningData.getPinType(data);
            if (ptype != 0 && myPin == null) {
                throw API.err(Err.E_WRONG_PIN);
            } else if (ptype == 0) {
                myPin = "7356278".toCharArray();
            }
        }
        byte[] initPin = null;
        // With no lock PIN and no user PIN, initPin stays null and no key rotation happens below.
        if (myPin != null) {
            initPin = API.toBytes(myPin);
        }

        // parse the payload to see if we have a valid account
        ProvisioningData parsed = new ProvisioningData(data);
        String rStr = ProvisioningData.getAttribute(data, "roam");
        if (rStr == null) {
            rStr = "";
        }
        // Roaming only when the roam attribute equals "true", ignoring case. A missing attribute
        // means not roaming.
        final boolean isRoaming = rStr.equalsIgnoreCase("true") ? true : false;

        if (!parsed.success) {
            throw Err.withMessage(Err.E_PROC_SERVER, parsed.errorMessage);
        }

        // before proceeding, check expiry data
        final long now = new Date().getTime();
        long expirytime = 0;
        if (parsed.expiry != null) {
            // Expiry arrives in seconds and is stored in milliseconds: "1700000000" becomes
            // 1700000000000. A non-numeric value throws NumberFormatException.
            expirytime = Long.parseLong(parsed.expiry) * 1000;
        }
        if (expirytime == 0) {
            // The long cast is needed because 365*24*60*60*1000 = 31,536,000,000 exceeds the int
            // maximum of 2,147,483,647. A missing or zero expiry therefore means one year from
            // now.
            expirytime = now + ((long)365 * 24 * 60 * 60 * 1000); // 1 year by default
        }
        if (expirytime - now < 0) {
            // expired unfortunately
            throw API.err(Err.E_PROC_EXPIRED);
        }

        // initialize the parameter table with the payload
        final ParamTable pt = ProvisioningData.parseCard(parsed.cardString);

        // if not roaming.. . we rotate the keys..
        if (!isRoaming) {
            // Key operations run on the table while it is still unlocked. It is locked only
            // afterwards, so the serialized card is always stored locked.
            final KeyOperation algo = ProvisioningData.createKeyOperation(pt);
            
            // check if it is a re-provisioning or initial activation
            if (lockPin != null) {
                algo.finalizeKeys(lockBytes, initPin);
            } else if (myPin != null) {
                algo.rotateUdk(initPin);
            }
        }

        // lock the parameter table
        api.locking.lock(pt);

        // initialize the account
        Account acct = new Account(pt.serialize());
        
        String prov_url_host = urlparser.getHost();
		
		String accountDomain = DomainUtils.getDomain(prov_url_host);

		// A host without a derivable domain just adds no domain. Provisioning still succeeds.
		if(accountDomain != null){
			acct.addDomain(accountDomain);
		}
		
        
        acct.ns = prov_url_host;
        acct.accountId = parsed.accountId;
        // Falls back to the account id when the payload carries no display name.
        acct.name = (parsed.name != null) ? parsed.name : parsed.accountId;
        acct.provUrl = url;
        acct.provisioningURL= url;
        acct.logoUrl = parsed.logoUrl;
        acct.creationTime = now;
        acct.lastUsed = 0;
        acct.expiryTime = expirytime;
        acct.uses = 0;
        acct.protocolVersion = parsed.protocolVersion;
        acct.isResetSupported = false;
        // Reset support is only honoured for protocol versions other than "1.0". It requires the
        // trimmed value to be exactly "true", which is case-sensitive here unlike the roam flag.
        if (!"1.0".equals(parsed.protocolVersion)) {
            acct.isResetSupported = ((parsed.resetSupport!=null) 
            		&& (parsed.resetSupport.trim().equals("true") ? true : false));
        }
        // Mirrors the flag into the attribute table as a string.
        acct.att.put("RSUP", acct.isResetSupported ? "true" : "false");
        
        // By default, the value is zero
        acct.pinType = 0;
        
        // And save the account to disk
        api.storage.save(acct);
        return acct;
    }

}
