package com.quateren.aotp.lib.otpengine;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.params.DefaultFlaggedParams;
import com.quateren.base.crypto.HexCodec;

import java.util.Hashtable;

public final class VisaCvnOtp extends TransactionOtp {
    private String capr;

    @Override
    public final byte[] computeCardKey() {
		// cvn5 always uses unDefault here, so a challenge or session UN changes only the hashed
		// data, not the card key.
		if (capr.equals("cvn5")) {
		    // cvn5 implementation: use the card keys, atc and the default
		    // unpredictable number to generate the transaction key
		    String C = keyA + keyB + keyA;
		    return buildSessionKey(HexCodec.toBytes(C),
			    HexCodec.toBytes(atc),
			    HexCodec.toBytes(unDefault));
		} else {
		    // vis140 implementation: use the concatenation of
		    // both card keys directly
		    return HexCodec.toBytes(keyA + keyB);
		}
    }

    @Override
    public final String padForHash(String cdols) throws OTPException {
		if (capr.equals("cvn5")) {
		    // cvn5 implementation: use ISO/IEC 9797-1 algorithm M2
		    // to pad the cdols data before hashing starts
		    return super.padForHash(cdols);
		} else {
		    // vis140 implementation: no additional byte,
		    // just pad with zeros to 8-byte boundary
		    return padHex(cdols);
		}
    }

    public VisaCvnOtp(DefaultFlaggedParams me) {
	super(me);
	// Only a missing CAPR falls back to vis140. An empty or unknown value is kept and rejected
	// with 37 in validateFields, which generateOtp runs before computeCardKey.
	capr = lookupParam("CAPR");
	if (capr == null) {
	    capr = "vis140";
	}
    }

    @Override
    public final String generateOtp(Hashtable params) throws OTPException {
	return super.generateOtp(params);
    }

    @Override
    public final void validateFields() throws OTPException {
	requireNonEmpty(capr, 37);
	if (!capr.equals("vis140") && !capr.equals("cvn5")) {
	    throw Err.fromCode(37);
	}
    }
}
