package com.quateren.aotp.lib;

import com.quateren.aotp.lib.keyops.KeyOperation;
import com.quateren.aotp.lib.params.ParamTable;

final class ChangePinJob extends Job {

    private API api;
    private String accountId;
    private char[] oldPin;
    private char[] newPin;

    /**
     * Creates a new job to change the pin
     * 
     * @param call
     *        API context
     * @param acctId
     *        the identifier of the account to use
     * @param oldpin
     *        the old PIN
     * @param newpin
     *        the new PIN
     */
    ChangePinJob(final API call, final String acctId, final char[] oldpin,
            final char[] newpin) {
        api = call;
        accountId = acctId;
        oldPin = oldpin;
        newPin = newpin;
    }

    public final Object run() throws Exception {
        if (accountId == null) {
            throw API.err(Err.E_WRONG_ACCOUNT);
        }
        // Fetch the account
        final Account acct = api.storage.load(accountId);
        // The account is checked before the PINs, so an unknown account reports E_WRONG_ACCOUNT
        // even when the PINs are also bad.
        if (acct == null) {
            throw API.err(Err.E_WRONG_ACCOUNT);
        }
        if (!API.validArr(oldPin) || !API.validArr(newPin)) {
            throw API.err(Err.E_WRONG_PIN);
        }

        final byte[] oldbytes = API.toBytes(oldPin);
        final byte[] newbytes = API.toBytes(newPin);

        // Fetch the internal secure data struct
        final ParamTable pt = acct.card;
        api.locking.unlock(pt);

        // Finalize the keys with the new PIN and save
        final KeyOperation oper = ProvisioningData.createKeyOperation(pt);
        // Re-derives the keys from the old PIN to the new one on the unlocked table.
        oper.finalizeKeys(oldbytes, newbytes);
        
        
        // The table is the account's own card, so relocking and then saving the account persists
        // the re-keyed data.
        api.locking.lock(pt);
        api.storage.save(acct);
        return null;
    }
}
