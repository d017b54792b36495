/*
 * Declares the asynchronous entry points for provisioning and resync requests and for setting the
 * callback, plus the string keys and values of the Hashtables passed in and handed back.
 */
package com.quateren.aotp.lib.network;

import java.util.Hashtable;

public abstract interface IQuaterenOTPComm
{
	  public abstract void provisionRequest(Hashtable reqParams)
	    throws QuaterenOTPCommException;

	  public abstract void syncRequest(Hashtable reqParams)
	    throws QuaterenOTPCommException;

	  public abstract void setCallback(IQuaterenAppCallback callbackObject)
	    throws QuaterenOTPCommException;

	  public static final String REQTYPE_PROVISION = "provisioning";
	  /**
	   * REQTYPE_RESET holds the softsync value used for resynchronization requests.
	   */
	  public static final String REQTYPE_RESET = "softsync";
	  public static final String REQTYPE_UPLOADKEYS = "uploadkeys";
	  public static final String STATUS_SUCCESS = "success";
	  public static final String STATUS_FAILURE = "fail";
	  public static final String REQUESTTYPE = "REQUESTTYPE";
	  public static final String STATUS_WARN = "warn";
	  public static final String ERR_CODE = "ERR_CODE";
	  public static final String ERR_MSG = "ERR_MSG";
	  public static final String PLATFORM_MSG = "INTERNAL_ERROR";
	  public static final String ACCOUNT = "ACCOUNT_OBJ";
	  public static final String PINTYPE = "PIN_TYPE";
	  public static final String PINVALUE = "PIN_VALUE";
	  public static final String ACCOUNTID = "USER_ID";
	  public static final String ACCOUNTKEY = "ACCOUNT_KEY";
	  public static final String ACTCODE = "ACTIVATION_CODE";
	  public static final String URL = "URL";
	  /**
	   * Key under which a caller may pass its own HttpURLConnection; the key string is CONN_OBJEC.
	   */
	  public static final String CONNOBJ = "CONN_OBJEC";
	  public static final String DLTA = "DLTA";
	  /**
	   * CALLBACK_STATE is DONE once the account is saved, or PINREQUIRED when provisionRequest
	   * must be called again with a PIN.
	   */
	  public static final String STATE = "CALLBACK_STATE";
	  public static final String DONE = "CB_STATE_DONE";
	  public static final String PINREQUIRED = "CB_STATE_PINREQUIRED";
	  public static final String XML = "XML";
	  public static final String MINPINLENGTH = "MINPINLENGTH";
}
