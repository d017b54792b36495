/*
 * Final single-key operation: execute writes PDK_ into the shared parameter table via the
 * inherited derivePdk, runs TimeBasedOcra over that table, and removes PDK_ again so it is not
 * left in the table after a normal return.
 */
package com.quateren.aotp.lib.keyops;

import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.params.DefaultSingleKeyParams;
import com.quateren.aotp.lib.otpengine.TimeBasedOcra;

import java.util.Hashtable;

final public class DefaultSingleKeyOperation extends SingleKeyOperation {
	private DefaultSingleKeyParams skp;
	
	public DefaultSingleKeyOperation(DefaultSingleKeyParams paramsIn) {
		super(paramsIn);
		this.skp = paramsIn;
	}
	
	@Override
	public final String execute(byte []udk, Hashtable ht) throws OTPException {
		derivePdk(udk);
		TimeBasedOcra op = new TimeBasedOcra(skp);
		String str = op.generateOcra(ht);
        skp.remove("PDK_");
        return (str);
	}
}
