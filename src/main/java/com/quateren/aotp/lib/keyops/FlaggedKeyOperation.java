/*
 * Two-key operation that reuses its parent's UDKA/UDKB key handling but generates in execute with
 * TransactionOtp over a FlaggedParams table.
 */
package com.quateren.aotp.lib.keyops;

import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.params.FlaggedParams;
import com.quateren.aotp.lib.otpengine.TransactionOtp;

import java.util.Hashtable;

public class FlaggedKeyOperation extends TwoKeyOperation {
    /**
     * Same object as the parent's private table, so the PDKA/PDKB entries that derivePdk writes
     * show here.
     */
    private FlaggedParams fp;

    public FlaggedKeyOperation(FlaggedParams paramsIn) {
        super(paramsIn);
        this.fp = paramsIn;
    }

    @Override
    public String execute(byte[] udk, Hashtable ht) throws OTPException {
        derivePdk(udk);
        TransactionOtp op = new TransactionOtp(this.fp);
        String str = op.generateOtp(ht);
        fp.remove("PDKA");
        fp.remove("PDKB");

        return str;
    }
}
