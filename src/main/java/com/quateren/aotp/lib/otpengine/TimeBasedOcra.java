/*
 * Replaces the event counter with a time-step number before running the OCRA computation, and
 * writes the seconds left in the current step back into params under TIMELEFT. The time comes from
 * the time entry in milliseconds, or from the clock plus an optional DLTA offset.
 */
package com.quateren.aotp.lib.otpengine;

import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.params.SingleKeyParams;

import java.util.Hashtable;

/**
 * Time-based variant of the OCRA generator.
 * Counter derived from the current time rather than event count.
 */
public final class TimeBasedOcra extends OcraGenerator
{
	private String timeBase;
	private String timeStep;

	public TimeBasedOcra(SingleKeyParams me) 
	{
		super(me);
		timeBase = me.get("TVAR");
		timeStep = me.get("TSTP");
	}

	@Override
	public final String generateOcra(Hashtable params) throws OTPException 
	{
	    String dltaStr = (String) params.get("time");
		long delta = 0;
		
		if (dltaStr == null)
		{
			try { delta = Long.parseLong((String)params.get("DLTA")); } catch (Exception e) { ; }
		}
		long now;
		if (dltaStr == null) {
		    now = System.currentTimeMillis();
		} else {
		    now = Long.parseLong(dltaStr);
		}

		now = now + delta;
		now = now / 1000L;
		long base = Long.parseLong(timeBase);
		long stp = Long.parseLong(timeStep);
		
		// Divides the seconds since TVAR by TSTP. For example, now 1000, base 0 and step 30 give
		// step 33, a next boundary of 1020 and TIMELEFT 20.
		long step = (now - base) / stp;
		counter = Long.toString(step, 16);
		counter = lastChars(counter, counterPad);
		long next = ((step + 1L) * stp) + base;
		int fwd = (int)(next - now);
		
		params.put("TIMELEFT", ""+fwd);
		
		return super.generateOcra(params);
	}
	
	// the time-derived counter is not advanced; only the usage counter is, if present
	@Override
	protected final void incrementCounter() {
	    // Only the decimal UCTR usage count changes here, because the time counter is recomputed
	    // on each call.
	    if (session.get("UCTR") != null) {
		long counter = Long.parseLong(session.get("UCTR"));
		counter += 1;
		session.put("UCTR", String.valueOf(counter));
	    }
	}
}
