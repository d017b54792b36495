/*
 * Holds one device attribute's id, name, value, status flags and collection time.
 */
package com.ca.paysec.argus.android.ddna;

// Class must be kept package private

class Attribute {
	public AttributeIdentifier	attrId;
	public String       		attrName;
	public String       		attrValue;
	
	/**
	 * AttributeBucket.toJSON checks isDisabled, then isAttributeNotAvailable, then
	 * isAttributeNotSupported.
	 */
	public Boolean 	isCollected = true, 
					isDisabled = false, 
					isAttributeNotAvailable = false,
					isAttributeNotSupported = false,
					enableTimeAudit = false;
	
	public int 		timeConsumed;

	public Attribute(String attrName, AttributeIdentifier attrId) {
		this.attrId = attrId;
		this.attrName = attrName;
	}
}
