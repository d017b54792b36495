/*
 * Final two-key operation whose execute derives the PDKA/PDKB pair through the inherited
 * derivePdk, hands the same parameter table to VisaCvnOtp for generation, then drops both derived
 * entries before returning the result.
 */
package com.quateren.aotp.lib.keyops;

import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.params.DefaultFlaggedParams;
import com.quateren.aotp.lib.otpengine.VisaCvnOtp;

import java.util.Hashtable;

final public class DefaultFlaggedKeyOperation extends FlaggedKeyOperation {
	private DefaultFlaggedParams fp;
	
	public DefaultFlaggedKeyOperation(DefaultFlaggedParams paramsIn) {
		super(paramsIn);
		this.fp = paramsIn;		
	}
	
	@Override
	public final String execute(byte []udk, Hashtable ht) throws OTPException {
		derivePdk(udk);
		VisaCvnOtp op = new VisaCvnOtp(fp);
		String str = op.generateOtp(ht);
        fp.remove("PDKA");
        fp.remove("PDKB");

        return (str);
	}
}
