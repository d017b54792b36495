package com.ca.mobile3ds.beans;

/**
 * Holds the values cached for auto-enrollment. The no-argument constructor leaves every field
 * null, which isAutoEnrollmentCacheEmpty treats as empty.
 */
public class AutoEnrollmentCache {
	
	private String autoEnrollId;
	private String autoEnrollPin;
	private String autoEnrollOtp;
	private TransactionDetailsResponse transactionDetailsResponse;
	
	
	public AutoEnrollmentCache(String autoEnrollId, String autoEnrollPin,
			String autoEnrollOtp,
			TransactionDetailsResponse transactionDetailsResponse) {
		
		this.autoEnrollId = autoEnrollId;
		this.autoEnrollPin = autoEnrollPin;
		this.autoEnrollOtp = autoEnrollOtp;
		this.transactionDetailsResponse = transactionDetailsResponse;
	}
	
	 public AutoEnrollmentCache()
	 {
		 
	 }
	
	public TransactionDetailsResponse getTransactionDetailsResponse() {
		return transactionDetailsResponse;
	}
	public void setTransactionDetailsResponse(TransactionDetailsResponse transactionDetailsResponse) {
		this.transactionDetailsResponse = transactionDetailsResponse;
	}
	public String getAutoEnrollId() {
		return autoEnrollId;
	}
	public void setAutoEnrollId(String autoEnrollId) {
		this.autoEnrollId = autoEnrollId;
	}
	public String getAutoEnrollPin() {
		return autoEnrollPin;
	}
	public void setAutoEnrollPin(String autoEnrollPin) {
		this.autoEnrollPin = autoEnrollPin;
	}
	public String getAutoEnrollOtp() {
		return autoEnrollOtp;
	}
	public void setAutoEnrollOtp(String autoEnrollOtp) {
		this.autoEnrollOtp = autoEnrollOtp;
	}
	/**
	 * @param autoEnrollCache the cache to check
	 * @return true if any cached value is missing or empty
	 */
	public static boolean isAutoEnrollmentCacheEmpty(
			AutoEnrollmentCache autoEnrollCache) {
		// A null cache counts as empty. The three strings count as missing when null or
		// "". The transaction details count as missing only when null.
		return (autoEnrollCache == null || autoEnrollCache.getAutoEnrollId() == null || 
				autoEnrollCache.getAutoEnrollId().equals("") ||
				autoEnrollCache.getAutoEnrollPin() == null || 
				autoEnrollCache.getAutoEnrollPin().equals("") ||
				autoEnrollCache.getAutoEnrollOtp() == null || 
				autoEnrollCache.getAutoEnrollOtp().equals("") ||
				autoEnrollCache.getTransactionDetailsResponse() == null);
	}

}
