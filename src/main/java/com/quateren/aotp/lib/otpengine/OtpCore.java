package com.quateren.aotp.lib.otpengine;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.MacCalculator;
import com.quateren.aotp.lib.params.KeyedParams;
import com.quateren.base.crypto.HexCodec;

import java.util.Hashtable;

/**
 * Authentication OTP generation (generic protocol).
 * Per-transaction OTP computed from the card data elements held in the session.
 */
public class OtpCore extends OtpProtocolBase 
{
	private static String aipDefault = zeros(4);
	private static String atcDefault = zeros(4);
	private static String cidDefault = zeros(2);
	
	public static final String iafDefault = zeros(2);
	private static String amountOtherDefault = zeros(12);
	private static String tdDefault = zeros(6);
	private static String teccDefault = zeros(4);
	private static String ttDefault = zeros(2);
	private static String tvrDefault = "8" + zeros(9);
	
	public static final String amountAuthDefault = zeros(12);
	public static final String unDefault = zeros(8);
	public static final String trccDefault = zeros(4);
	
	protected String aip;
	protected String atc;
	
	protected String keyA;
	protected String keyB;
	
	private String cardId;
	private String iaf;
	private String iad;
	private String pan;
	private String panSequence;
	private String ipbData;
	protected String amountOther;
	protected String cvr;
	protected String terminalDetails;
	protected String terminalCountry;
	protected String transType;
	protected String tvr; 
	protected String amountAuthorized;
	protected String transCurrency;
	protected String unpredictableNumber;
	
	public String generateOtp(Hashtable params) throws OTPException
	{
		validateFields();
		
		// increment
		incrementCounter();
						
		String data = amountAuthorized+amountOther+terminalCountry+tvr+transCurrency+terminalDetails+transType+unpredictableNumber+aip+atc+cvr;
		// pad data with zeros to an 8-byte boundary
		data = padHex(data);
		
		byte[] ku = deriveSessionKey(HexCodec.toBytes(keyA), HexCodec.toBytes(keyB), HexCodec.toBytes(data));
		
		return dynamicValue(ku);
	}
    
	public final void incrementCounter() throws OTPException 
	{
		// ATC is hex. "00ff" becomes "0100", and ffff fails with 71 without changing the stored
		// value.
		int nat = Integer.parseInt(atc, 16);
		if (nat >= 0xffff) {
		    throw Err.fromCode(71);
		}
		nat += 1;
		String next = Integer.toString(nat, 16);
		// This keeps 4 hex digits before the new value is persisted under ATC_.
		atc = lastChars(next, atcDefault);
		session.put("ATC_", atc);
	}

	public final String dynamicValue(byte[] ku) throws OTPException 
	{
		// compute final OTP
		String data = cardId + atc + HexCodec.toHex(ku) + iad;
		
		if (usesPanSequence()) {
		    data = panSequence + data;
		}
		
		// MAC over the data, keyed with the IPB
		byte[] macValue = MacCalculator.compute(
		    HexCodec.toBytes(data), 
		    HexCodec.toBytes(ipbData)
		);
		
		String hex = HexCodec.toHex(macValue);                   
		// The MAC hex must fit a signed long, at most 7fffffffffffffff, or parseLong throws
		// NumberFormatException.
		long val = Long.parseLong(hex, 16);
		
		byte[] iafBytes = HexCodec.toBytes(iaf);
		// IAF byte 0 bit 0x10 selects the wide digit format. Bits 0x80, 0x20 and 0x40 are read by
		// the methods below.
		boolean extendN = ((iafBytes[0] & 0x10) != 0);
		
		if (extendN) {
			return DigitFormat.formatWide(val);
		} else {
			return DigitFormat.format(val);
		}
    }

    public final boolean hasExtendedFlag()
    {
        byte[] iafBytes = HexCodec.toBytes(iaf);
    	return ((iafBytes[0] & 0x80) != 0);
    }

	public final boolean isFlagBit5Clear()
	{
	    byte[] iafBytes = HexCodec.toBytes(iaf);
		return ((iafBytes[0] & 0x20) == 0);
	}
	
	private boolean usesPanSequence()
	{
	    byte[] iafBytes = HexCodec.toBytes(iaf);
		return ((iafBytes[0] & 0x40) != 0);
	}
	
    public OtpCore(KeyedParams me) 
    {
        super(me);
		ipbData = lookupParam("IPB_");
	
		cardId = lookupParamOrDefault("CID_", cidDefault);

		atc = lookupParamOrDefault("ATC_", atcDefault);
		iaf = lookupParam("IAF_");
		aip = lookupParamOrDefault("AIP_", aipDefault);
		
		// Both defaults apply only when IAF_ and IPB_ are both missing. If only one is set, the
		// other stays null and validateFields rejects it with 37.
		if (iaf == null && ipbData == null) {
		    iaf = iafDefault;
		    ipbData = "80007FFFFF00000000000000000020A9EE0000";
		}
		iad = lookupParam("IAD_");
		
		pan = lookupParam("PAN_");
		panSequence = lookupParam("PANS");
		
		keyA = lookupParam("PDKA");
		keyB = lookupParam("PDKB");
		
		amountOther = lookupParamOrDefault("AO__", amountOtherDefault);
		cvr = lookupParamOrDefault("CVR_", "800001240000");
		terminalDetails = lookupParamOrDefault("TD__", tdDefault);
		terminalCountry = lookupParamOrDefault("TECC", teccDefault);
		
		transType = lookupParamOrDefault("TT__", ttDefault);
		tvr = lookupParamOrDefault("TVR_", tvrDefault);
		amountAuthorized = lookupParamOrDefault("AA__", amountAuthDefault);                                     
		
		transCurrency = lookupParamOrDefault("TRCC", trccDefault);
		unpredictableNumber = lookupParamOrDefault("UN__", unDefault);
    }
	    
	/**
	 * Pads a hex message data string with zeros to an 8-byte boundary.
	 * An odd number of hex digits is first completed with a '0'.
	 *
	 * @param data the data string to pad (expected hex).
	 * @return the padded data string.
	 */
	public static String padHex(String data) 
	{
	    // Example: "12345" (5 nibbles) becomes "123450" (3 bytes) and then gains 5 zero bytes.
	    // Input of 16 or 0 nibbles gets no padding.
	    int len = data.length(); // in nibbles

	    StringBuffer buf = new StringBuffer();
	    buf.append(data);

	    if ((len % 2) == 1) 
		{
		// force last bits to zero
		    buf.append("0");
		    len++;
		}

		// pad with zero bytes up to the next 8 byte block
		int blocks = len / 2;
		int bts = (8 - (blocks % 8)) % 8;
		bts <<= 1;   // in nibbles
	
		buf.append(zeros(bts));

		return buf.toString();
    }

    /**
     * Validates that all the variables that will be used to compute the final OTP are accounted for.
     *
     * @throws OTPException - if a pre-validation check is not met.
     */
    
    public void validateFields() throws OTPException
    {
		// Every field must be non-null and non-empty, or the call fails with 37. iaf is checked
		// before usesPanSequence reads it.
		requireNonEmpty(aip, 37);  
		requireNonEmpty(atc, 37);
		requireNonEmpty(cardId, 37);
		requireNonEmpty(iaf, 37);
		requireNonEmpty(ipbData, 37);
		requireNonEmpty(iad, 37);
		requireNonEmpty(pan, 37);
		if (usesPanSequence()) {
		    requireNonEmpty(panSequence, 37);
		}
		requireNonEmpty(keyA, 37);    
		requireNonEmpty(keyB, 37);
		requireNonEmpty(amountOther, 37);  
		requireNonEmpty(cvr, 37);
		requireNonEmpty(terminalDetails, 37);
		requireNonEmpty(terminalCountry, 37);
		requireNonEmpty(transType, 37);
		requireNonEmpty(tvr, 37);
		requireNonEmpty(amountAuthorized, 37);
		requireNonEmpty(unpredictableNumber, 37);
	
		requireNonEmpty(transCurrency, 37);
    }
}
