/*
 * Computes a challenge-response one-time code from a hex key, a 16-hex-digit counter kept in the
 * session under CTR_, and an optional text challenge. The constructor loads the counter, key and
 * digit count from the parameter store. generateOcra may replace the counter from an atvalue
 * entry, then builds the message from the suite name, the counter and a 128-byte challenge block.
 * It computes an HMAC, truncates it to a decimal code and then calls incrementCounter, which
 * subclasses can override.
 */
package com.quateren.aotp.lib.otpengine;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.params.SingleKeyParams;
import com.quateren.base.crypto.CryptoProvider;
import com.quateren.base.crypto.HexCodec;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * OCRA (OATH Challenge-Response Algorithm) implementation.
 * Supports OCRA-1:HOTP-SHA1-*:C-QA64 suites.
 */
public class OcraGenerator extends OtpProtocolBase 
{
	// Static Variables
	private static int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
	/**
	 * Using lastChars against this left-pads a hex counter to 16 digits, or 8 bytes, so "1f"
	 * becomes fourteen zeros followed by "1f".
	 */
	public static final String counterPad = zeros(16);

	// Class Members.
	protected String counter;
	/**
	 * Text from DIGS. The suite name reads it as decimal and the truncation reads it as hex, so
	 * the two readings agree for 0 to 9.
	 */
	private String digits;
	private String key;

	/**
	 * Performs the OCRA calculation to obtain the OTP.
	 *
	 * @param params request parameters such as the challenge and a counter value to store.
	 * @return the generated OTP corresponding to the given params and the pre-configured generator parameters.
	 */
	public String generateOcra(Hashtable params) throws OTPException
	{
	    String challenge = (String) params.get("challenge");
	    String timeValue = (String) params.get("atvalue");
		if (timeValue != null) 
		{
		    try {
			// atvalue is hex and is normalised to 16 digits and stored, so the session read below
			// picks it up. If parsing fails, the stored counter is used instead.
			long ctr = Long.parseLong(timeValue, 16);
			counter = Long.toString(ctr, 16);
			counter = lastChars(counter, counterPad);
			session.put("CTR_",counter);
		    } catch (Exception e) {}
		    counter = session.get("CTR_");
		}

		byte[] keyBytes = HexCodec.toBytes(key);
		byte[] mesgBytes = HexCodec.toBytes(counter);
		
		if (challenge != null && challenge.trim().length() > 0) 
		{
			String suitename = suitePrefix + Integer.parseInt(digits) + suiteSuffix;
			System.out.println("OCRA suitename : " + suitename);
			byte[] suitenameBytes = suitename.getBytes();
			
			byte[] encodedChallenge;
			try {
				encodedChallenge = challenge.getBytes("UTF-8");
			} catch (UnsupportedEncodingException uee) {
				System.out.println("Unable to UTF-8 decode the challenge string (OCRA handling) ! " + uee);
				uee.printStackTrace();

				// Should never get into here because UTF-8 decoding is mandatory in java implementations.
				throw Err.fromCode(45);
			}
			// Challenges longer than 128 UTF-8 bytes fail with error 56. Shorter ones are
			// zero-filled to exactly 128 bytes.
			if (encodedChallenge.length > 128) {
				throw Err.fromCode(56);
			}
			byte[] challengeBytes =  new byte[128];
			int ic = 0;
			
			while (ic < encodedChallenge.length)
				{
					challengeBytes[ic] = encodedChallenge[ic++];
				}
			
			// Zero pad the rest of the bytes.
			while (ic < 128)
				{
					challengeBytes[ic++] = 0;
				}
			
		    byte[] input = new byte[mesgBytes.length + challengeBytes.length + 1 + suitename.length()];
		    System.arraycopy(suitenameBytes, 0, input, 0, suitenameBytes.length);
		    input[suitenameBytes.length + 1] = 0;
		    System.arraycopy(mesgBytes, 0, input, suitenameBytes.length + 1, mesgBytes.length);
		    System.arraycopy(challengeBytes, 0, input, suitenameBytes.length + 1 + mesgBytes.length, challengeBytes.length);
		    mesgBytes = input;
		}
	
		byte[] macValue = CryptoProvider.hmac().compute(keyBytes,mesgBytes);
		
		// The low nibble of the last MAC byte selects a 4-byte window, so a last byte of 0x5A
		// gives offset 10 and uses bytes 10 to 13. Masking the top bit keeps the value
		// non-negative.
		int offset = macValue[macValue.length - 1] & 0xf;
		
		int binOTP  = (macValue[offset  ] & 0x7f) << 24
            		| (macValue[offset+1] & 0xff) << 16
            		| (macValue[offset+2] & 0xff) <<  8
            		| (macValue[offset+3] & 0xff);
		
		// This indexes powersOfTen, so only 0 to 9 work. With 6 digits, 1284755224 gives 755224,
		// and a remainder of 4221 is padded to 004221.
		int digitCount = Integer.parseInt(digits, 16);
		String otp10Base = Integer.toString(binOTP % powersOfTen[digitCount], 10);
		
		String otpPadding = zeros(digitCount - otp10Base.length());
		String generatedOTP = otpPadding + otp10Base;
		
		// The counter advances after every code, so the next call uses the next counter value.
		incrementCounter();
		
		return generatedOTP;
	}
	
	protected void incrementCounter() 
	{
	    // The counter is hex text, so ...00ff becomes ...0100. It is then re-padded to 16 digits
	    // and stored under CTR_.
	    long ctr = Long.parseLong(counter, 16);
	    ctr += 1;
	    counter = Long.toString(ctr, 16);
	    counter = lastChars(counter, counterPad);
	    session.put("CTR_", counter);
	}

	// Constructor
	public OcraGenerator(SingleKeyParams me) 
	{
	    super(me);
	    counter = me.get("CTR_");
	    key = me.get("PDK_");
	    digits = me.get("DIGS");
	}
	
	private String suitePrefix = new String("OCRA-1:HOTP-SHA1-");
	private String suiteSuffix = new String(":C-QA64");
}
