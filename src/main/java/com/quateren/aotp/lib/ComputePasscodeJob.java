package com.quateren.aotp.lib;

import com.quateren.aotp.lib.keyops.KeyOperation;
import com.quateren.aotp.lib.params.ParamTable;

import java.util.Date;
import java.util.Hashtable;

final class ComputePasscodeJob extends PasscodeJob {

    private API api;
    private String accountId;
    private String pin;

    /**
     * Creates a new job to compute a new passcode
     * 
     * @param call
     *        API context
     * @param acctId
     *        the account to use
     * @param p
     *        the pin to user to access the account
     */
    ComputePasscodeJob(final API call, final String acctId, final String p) {
        api = call;
        accountId = acctId;
        pin = p;
    }

    public final Object run() throws Exception {
        if (accountId == null) {
            throw API.err(Err.E_WRONG_ACCOUNT);
        }
        // Fetch from storage
        final Account acct = api.storage.load(accountId);
        if (acct == null) {
            throw API.err(Err.E_WRONG_ACCOUNT);
        }

        // before proceeding, check expiry data
        final long now = new Date().getTime();
        // Both values are in milliseconds. An account whose expiry is already past cannot produce
        // passcodes.
        if (acct.expiryTime - now < 0) {
            // expired unfortunately
            throw API.err(Err.E_PROC_EXPIRED);
        }

        // Then, create a ByteArr with the PIN
        byte[] pinb = null;
        // Accounts with a minimum PIN length of 0 ignore the caller's PIN and use the fixed PIN.
        // Otherwise a non-null, valid PIN is required.
        if (acct.getMinPINLength() == 0) {
            pinb = API.toBytes("7356278".toCharArray());
        } else {
            if (pin == null || !API.validArr(pin.toCharArray())) {
                throw API.err(Err.E_WRONG_PIN);
            } else {
                pinb = API.toBytes(pin.toCharArray());
            }
        }

        // Now, load the internal ParamTable and prepare the operation
        final ParamTable pt = acct.card;
        // The card must be unlocked for the key operation and is locked again right after execute.
        api.locking.unlock(pt);

        Hashtable attr = null;
        // Reuses the attributes set on this job, so extra inputs and the DLTA entry end up in the
        // same table.
        if (this.attributes != null) {// the attributes.. . can be null as well..
            attr = this.attributes;
        } else {
            attr = new Hashtable();
        }

        final String algo = acct.algo;

        if ("totp".equalsIgnoreCase(algo)) {// if the algorithm is totp
            Object diff = null;
            try {
                // Hashtable rejects null values with NullPointerException. A missing or null DLTA
                // is therefore skipped by the catch below, as is any lookup failure.
                diff = acct.getAttribute("DLTA");
                attr.put("DLTA", diff);
            } catch (Exception e) {
                ; // DLTA is optional
            }
        }

        // Compute the passcode, not forgetting to re-lock the data
        final KeyOperation oper = ProvisioningData.createKeyOperation(pt);
        final String passcode = oper.execute(pinb, attr);
        api.locking.lock(pt);

        // Finally, update the account at stored with metrics
        acct.lastUsed = System.currentTimeMillis();
        acct.uses += 1;
        api.storage.save(acct);
        // Stores the table back so entries added here, such as DLTA, remain visible through
        // attributes.
        this.attributes = attr;
        return passcode;
    }
}
