package com.ca.paysec.argus.android.ddna;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AttributeBucket implements ICollectAttributes {
	protected String bucketName;
	protected Context applicationContext;
	// Holds all the Attribute objects of this bucket
	protected List<Attribute> bucketAttributeList = new ArrayList<Attribute> ();
	protected long timeConsumed = 0;
	/**
	 * Static, so turning the time audit on or off affects every bucket at once.
	 */
	protected static boolean enableTimeAudit = false;
	
	AttributeBucket(Context appContext, String bucketName) {
					this.applicationContext = appContext;
					this.bucketName = bucketName;
	}
	
	/*
	 *  Configure Bucket is called to keep the attributeList that must be collected
	 *  out of all the attribute List
	 *  
	 *  2nd configure Argument is to execute all attributes or only desired attributes
	 */
	
	public abstract void configureBucket(List<AttributeIdentifier> attributeList, boolean whiteListing);
	public abstract void setDisabledAttribute(List<AttributeIdentifier> attributesToSet, boolean setFlag);
	
	// Returns an JSON Object containing all the attributes in this bucket
	public JSONObject toJSON() throws ArgusMobileSDKError {
		JSONObject JSONBucketObj = new JSONObject();
		
		try {
			for (Attribute currAttribute :  bucketAttributeList) {
											// The order of these checks sets precedence. Disabled
											// beats not-available, which beats not-supported. Only
											// an attribute with none of these flags has its real
											// value written. An attribute repeating an earlier
											// name overwrites it. With org.json, a null value
											// removes the key instead of writing null.
											if(currAttribute.isDisabled) {
												JSONBucketObj.put(currAttribute.attrName, "__SDK_DISABLED__");
											}else if(currAttribute.isAttributeNotAvailable) {
												JSONBucketObj.put(currAttribute.attrName, "__NA__");
											}else if(currAttribute.isAttributeNotSupported) {
												JSONBucketObj.put(currAttribute.attrName, "__NS__");
											} else {
												JSONBucketObj.put(currAttribute.attrName, currAttribute.attrValue);
											}
			}
		} catch (JSONException e) {
									Logger.e("Failed to generate build JSON details", e);
									// JSON failures are rethrown as error 1003.
									throw new ArgusMobileSDKError(e, 1003,
											"Exception while preparing String Object which binds all the device DNA details.");
		}
		return JSONBucketObj;
	}
	
	public void setApplicationContext(Context context) {
		this.applicationContext = context;
	}
	
	// Option to turn time tracking on/off for collecting Attributes
	public static void enableTimeAudit() {
		enableTimeAudit = true;
	}
	
	public static void disableTimeAudit() {
		enableTimeAudit = false;
	}
	
	public long getTimeConsumed() {
		return timeConsumed;
	}
	
	/**
	 * timeConsumed first holds the start timestamp and becomes elapsed milliseconds only after
	 * stopTime(). For example, a start at 1000 and a stop at 1250 gives 250. Read getTimeConsumed
	 * only after stopTime, and keep the audit setting unchanged between the two calls.
	 */
	protected void startTime() {
		if (enableTimeAudit)
			timeConsumed = System.currentTimeMillis();
	}
	
	protected void stopTime() {
		if (enableTimeAudit)
			timeConsumed = System.currentTimeMillis() - timeConsumed;
	}
	
	protected static boolean isTimeAuditEnabled() {
		return enableTimeAudit;
	}
	
	
}
