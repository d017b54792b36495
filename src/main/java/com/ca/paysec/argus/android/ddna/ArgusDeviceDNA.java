/*
 * Defines bucket-name strings and an enum that tags each device attribute with the bucket it
 * belongs to. For example, LATITUDE maps to "location" and MAC_ADDRESS maps to "bluetooth".
 */
package com.ca.paysec.argus.android.ddna;

interface ArgusDeviceDNA {	
	
	static final String LOCATION = "location";
	static final String WIFI = "wifi";
	static final String CAMERA = "camera";
	static final String BLUETOOTH = "bluetooth";
	static final String TELEPHONY = "telephony";
	static final String SYSTEM = "system";
	static final String SCREEN = "screen";
	static final String EXTRA = "extra";
	
	// Maps each attribute to the name of the bucket it belongs to
	
	enum disabledAttributes {
		
		 LATITUDE (LOCATION), LONGITUDE (LOCATION), 
		
		NETMASK (WIFI), BROADCAST (WIFI), GATEWAY (WIFI), CONNECTED (WIFI),
		
		FRONT_CAM_SUPPORTED_PICTURE_FORMATS (CAMERA),
		REAR_CAM_SUPPORTED_PICTURE_FORMATS (CAMERA), 
		FRONT_CAM_SUPPORTED_PICTURE_SIZES (CAMERA),
		REAR_CAM_SUPPORTED_PICTURE_SIZES (CAMERA), 
		NUMBER_OF_CAMERAS (CAMERA), REAR_CAM (CAMERA),
		FRONT_CAM (CAMERA), AUTO_FOCUS (CAMERA), FLASH (CAMERA),
				
		MAC_ADDRESS (BLUETOOTH), SUPPORTED (BLUETOOTH), BLUETOOTH_CONNECTED (BLUETOOTH),		
		
		CARRIER_NAME (TELEPHONY), IS_ROAMING_NETWORK (TELEPHONY),
		CARRIER_ISO_COUNTRY_CODE (TELEPHONY), NETWORK_TYPE (TELEPHONY),
		SIM_OPERATOR_NAME (TELEPHONY),
		CARRIER_MOBILE_COUNTRY_CODE (TELEPHONY),
		CARRIER_MOBILE_NETWORK_CODE (TELEPHONY),
		SIM_ISO_COUNTRY_CODE (TELEPHONY), PHONE_TYPE (TELEPHONY),
				
		RADIO (SYSTEM), 
		DEBUGGER_ATTACHED (SYSTEM), 
		LOCALE (SYSTEM), 
				
		ACCOUNT (EXTRA), 
		SECURITY_POLICY (EXTRA);
		
		/**
		 * Holds the bucket name passed to the constructor, not a JSON object.
		 */
		String JSONObj;
		disabledAttributes(String JSON) {
			this.JSONObj = JSON;
			
		}
		
		/**
		 * Returns the bucket name as a plain string, e.g. "wifi" for GATEWAY.
		 */
		public String toJSON() {
			return JSONObj;
		}
	}		
}
