package com.quateren.aotp.lib.otpengine;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.params.ParamTable;
import com.quateren.base.crypto.CryptoProvider;

/**
 * Abstract base for all OTP protocol computations.
 * Holds common utility methods and session parameter access.  
 */
public abstract class OtpProtocolBase
{
	/**
	 * Derives a session key through the crypto provider's key derivation.
	 * @param masterKey first key block
	 * @param dayKey second key block
	 * @param sessionData data block
	 * @return the derived key
	 */
	protected static byte[] deriveSessionKey(byte[] masterKey, byte[] dayKey, byte[] sessionData) 
	{
		return CryptoProvider.kdf().derive(masterKey, dayKey, sessionData);
	}

	/**
	 * Returns a string of the specified number of zero characters.
	 * @param count the number of zero characters to produce
	 * @return a string containing count zeros, or empty if count is less than 1
	 */
	protected static String zeros(int count)
	{
		// A count of zero or less gives an empty string; for example, zeros(4) gives "0000", the
		// width used by several fixed-size defaults.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < count; i++)
			buf.append("0");
		return buf.toString();
	}

	/**
	 * Encrypts a data block with the given key using the crypto provider's cipher.
	 * @param key the encryption key to use
	 * @param data the data block to encrypt
	 * @return the encrypted result
	 */
	protected static byte[] cryptBlock(byte[] key, byte[] data) 
	{
		return CryptoProvider.cipher().encrypt(key, data);
	}

	 /**
     * Throws error 37 if the supplied candidate is null or empty.
     *
     * @param candidate value to check
     * @param errorCode not used; the thrown error always has code 37
     * @throws OTPException if the candidate is null or empty
     */
    public static void requireNonEmpty(String candidate, int errorCode) throws OTPException {
        if (candidate == null || candidate.length() == 0) {
            throw Err.fromCode(37);
        }
    }
    
	/** Session parameter store for this protocol instance. */
	protected ParamTable session;

	/**
	 * Creates a new protocol instance backed by the given session.
	 * @param session the session parameter store holding protocol state
	 */
	public OtpProtocolBase(ParamTable session) 
	{ 
	    // Subclasses write updated counters back into this table, so the caller sees each new
	    // value once generation finishes.
	    this.session = session; 
	}

	/**
	 * Returns the rightmost characters of the given string, sized to match the reference string, left-padded with the reference's characters as needed.
	 *
	 * @param source string to extract from
	 * @param reference string whose length determines the result length
	 * @return rightmost characters with padding
	 */
	protected static String lastChars(String source, String reference) 
	{
	    // Example: source "1f" and reference "0000" give "00001f", start 2, result "001f". A
	    // longer source loses its leftmost characters: "12345" with "0000" gives "2345".
	    String padded = reference + source;
	    int start = padded.length() - reference.length();
	    return padded.substring(start);
	}
	
	/**
	 * Returns the session value for the given parameter code, or null if not found.
	 * @param paramId the four-character parameter code (e.g. "PAN_", "ATC_")
	 * @return the stored value, or null if the code is missing
	 */
	protected final String lookupParam(String paramId) 
	{
		// A missing code returns null, and the constructors rely on that to fall back to their
		// defaults.
		return session.get(paramId);
	}

	/**
	 * Returns the session value for the given parameter code, or the fallback if not found.
	 *
	 * @param paramId the four-character parameter code
	 * @param fallback value to return if the code is not found
	 * @return the stored value, or the fallback
	 */
	protected final String lookupParamOrDefault(String paramId, String fallback) 
	{
		String value = lookupParam(paramId);
		return value == null ? fallback : value;
	}
}
