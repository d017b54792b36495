package com.quateren.aotp.lib.otpengine;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.params.FlaggedParams;
import com.quateren.base.crypto.HexCodec;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Transaction-level OTP generation (generic protocol).
 * Supports sign, identify, respond modes and TDS data.
 */
public class TransactionOtp extends OtpCore {
    public TransactionOtp(FlaggedParams me) {
        super(me);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
	@Override
    public String generateOtp(Hashtable params) throws OTPException {
        // The mode is case-insensitive and defaults to "identify" when absent. Any other value
        // fails with 52 before any state changes.
        String mode = (String) params.get("mode");
        Vector tdsElements = new Vector();

		if (mode == null)
		    mode = "identify"; /* default mode */
		mode = mode.toLowerCase();
		if (!mode.equals("sign") && !mode.equals("identify") && !mode.equals("respond") && !mode.equals("tds")) 
		{
		    throw Err.fromCode(52);
		}

		String overwriteUn = null;
		String overwriteAo = null;
		String overwriteTecc = null;

		if (mode.equals("sign")) {
		    overwriteUn = (String) params.get("challenge");
		    overwriteAo = (String) params.get("amount");
		    overwriteTecc = (String) params.get("currency");

		    hasExtendedFlag();
		    isFlagBit5Clear();
		}

		if (mode.equals("identify")) {
		}

		if (mode.equals("respond")) {
		    overwriteUn = (String) params.get("challenge");
		}

		if (mode.equals("tds")) {
		    // Only data0 to data9 are read. Missing indices are skipped, so later elements move up
		    // but keep their order.
		    for (int idx = 0; idx < 10; idx++) {
			String dt = (String) params.get("data" + idx);
			if (dt != null)
			    tdsElements.addElement(dt);
		    }
		}

		String gen;

		if (mode.equals("tds")) 
		{
		    // Validation runs before the counter moves, so a rejected session leaves ATC
		    // unchanged. Bad tds elements, however, are only rejected later in joinTdsData, after
		    // ATC has already advanced and been stored.
		    validateFields();

		    incrementCounter();

			byte[] ku10 = computeTransactionKey(null,null,null);

		    // ds is the concatenation of the requested tds elements and the trailing '80'
		    String ds = joinTdsData(tdsElements) + "80";
		    
		    byte[] dsb = HexCodec.toBytes(padHex(ds)); // convert to bytes

		    byte[] res = deriveSessionKey(ku10, ku10, dsb);
		    
		    gen = dynamicValue(res);
		}
		else // normal mode
		{
		    validateFields();
		    incrementCounter();
	
		    // Overrides are written into the instance fields and stay there for later calls on
		    // this object.
		    byte[] ku = computeTransactionKey(overwriteUn, overwriteAo, overwriteTecc);
		    gen = dynamicValue(ku);
		}
		return gen;
    }

    private byte[] computeTransactionKey(String overwriteUn, String overwriteAo, String overwriteTecc)
	    throws OTPException {

	if (overwriteUn != null) {
	    unpredictableNumber = fitParameter(overwriteUn, unDefault, 56);
	}
	if (overwriteAo != null) {
	    amountAuthorized = fitParameter(overwriteAo, amountAuthDefault, 53);
	}
	if (overwriteTecc != null) {
	    transCurrency = fitParameter(overwriteTecc, trccDefault, 55);
	}

	// This must follow the overrides above, because the card key reads unpredictableNumber.
	byte[] pansBytes = computeCardKey();

	// split into two 8 bytes blocks
	byte[] C0 = new byte[8], C1 = new byte[8];
	// computeCardKey must return at least 16 bytes, which are split into two 8-byte halves.
	System.arraycopy(pansBytes, 0, C0, 0, 8);
	System.arraycopy(pansBytes, 8, C1, 0, 8);

	// pad according to ISO/IEC 9797-1 algorithm M2
	String cdols = amountAuthorized + amountOther + terminalCountry + tvr + transCurrency + terminalDetails + transType + unpredictableNumber + aip + atc + cvr;
	String data = padForHash(cdols);

	byte[] F = HexCodec.toBytes(data);

	return deriveSessionKey(C0, C1, F);
    }

    public byte[] computeCardKey() {
	// The three-part key has keyA as both its first and third parts.
	String C = keyA + keyB + keyA;
	return buildSessionKey(HexCodec.toBytes(C),
		HexCodec.toBytes(atc),
		HexCodec.toBytes(unpredictableNumber));
    }

    private static String joinTdsData(Vector tdsData) throws OTPException
    {
		// Each element must be 1 to 10 characters and parse as a long, or the call fails with 54.
		if (tdsData.size() > 10)
		    throw Err.fromCode(54);
	
		for (int i = 0; i < tdsData.size(); i++) {
		    String dt = (String) tdsData.elementAt(i);
	
		    if (dt.length() == 0 || dt.length() > 10)
			throw Err.fromCode(54);
		    
		    // test if elements are really numeric
		    try {
	    		long value = Long.parseLong(dt);
		    }
	        catch (Exception e) 
			{
			    throw Err.fromCode(54);
			}
		}
	
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < tdsData.size(); i++) {
		    String dt = (String) tdsData.elementAt(i);
		    buf.append(dt);
		    // Every element is followed by an F separator, so the string length before trimming is
		    // the total digits plus the number of elements.
		    buf.append("F");
		}
	
		// drop the last character if the total length is odd
		if (buf.length() % 2 == 1)
		    buf.deleteCharAt(buf.length() - 1);

		return buf.toString();
    }

    /**
     * Right-aligns a caller supplied value into the width of its default.
     *
     * @param value the supplied value
     * @param template the default whose length is the maximum width
     * @param errorCode error code thrown when the value is empty or too long
     * @return the value padded on the left to the template's width
     * @throws OTPException if the value is empty or longer than the template
     */
    private static String fitParameter(String value, String template, int errorCode) throws OTPException {
	// Example: "42" against a 12-character template gives "000000000042". An empty value, or one
	// longer than the template, is rejected with the code passed in.
	if (value.length() == 0 || value.length() > template.length()) {
	    throw Err.fromCode(errorCode);
	}
	return lastChars(value, template);
    }

    /**
     * Builds a 16-byte key from two encryptions of a block holding the ATC and
     * unpredictable number, with the third byte set to F0 and 0F respectively.
     */
    public static byte[] buildSessionKey(byte[] key, byte[] atcBytes, byte[] unBytes) {
	// The block holds ATC in bytes 0-1, the marker in byte 2, zero in byte 3 and UN in bytes 4-7.
	// atcBytes needs at least 2 bytes and unBytes at least 4.
	byte[] block = new byte[8];
	System.arraycopy(atcBytes, 0, block, 0, 2);
	System.arraycopy(unBytes, 0, block, 4, 4);
	block[2] = (byte) 0xF0;
	byte[] left = cryptBlock(key, block);
	// The same block is reused, so the two halves differ only in byte 2.
	block[2] = 0x0F;
	byte[] right = cryptBlock(key, block);
	byte[] result = new byte[16];
	System.arraycopy(left, 0, result, 0, 8);
	System.arraycopy(right, 0, result, 8, 8);
	return result;
    }

    /**
     * Appends the 80 marker and pads with zeros to an 8-byte boundary.
     */
    public String padForHash(String data) throws OTPException {
	// Example: "1234" becomes "123480" (3 bytes), then "1234800000000000" after padding to 8
	// bytes.
	return padHex(data + "80");
    }
}
