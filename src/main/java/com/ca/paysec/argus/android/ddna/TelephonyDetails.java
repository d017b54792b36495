package com.ca.paysec.argus.android.ddna;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * This class collects Telephony Information of the mobile.
 * Required permissions dependent:
 * <uses-permission android:name="android.permission.READ_PHONE_STATE"/>
 */
class TelephonyDetails extends AttributeBucket {
	
	//The device's Device ID, or an alphanumeric code. For example, the IMEI for GSM phones. Will return null if the device ID is not available.
	//Requires Permission:READ_PHONE_STATE
	private static Attribute telephonyDeviceId = new Attribute("deviceId",AttributeIdentifier.A001);
	
	//The Subscriber ID, or null if it is unavailable.
	//Requires Permission:READ_PHONE_STATE
	private static Attribute telephonySubscriberId = new Attribute("subscriberId",AttributeIdentifier.A002);

	//Holds the device software version number.
	//Requires Permission:READ_PHONE_STATE
	private static Attribute telephonyIMEI = new Attribute("imei",AttributeIdentifier.A003);

	
	//Returns the Group Identifier Level1 for a GSM phone. Return null if it is unavailable.
	// Requires Permission:READ_PHONE_STATE
	private static Attribute telephonyGroupLevel1 = new Attribute("groupLevel1",AttributeIdentifier.A004);

	//Returns the phone number string for line 1, for example, the MSISDN for a GSM phone. Return null if it is unavailable.
	//Requires Permission:READ_SMS or READ_PHONE_NUMBERS
	private static Attribute telephonyLine1Number = new Attribute("line1Number",AttributeIdentifier.A005);

	//Returns the MMS user agent profile URL.
	private static Attribute telephonyMmsUAProfUrl = new Attribute("mmsUrl",AttributeIdentifier.A006);

	//Returns the MMS user agent.
	private static Attribute telephonyMmsUserAgent = new Attribute("mmsUserAgent",AttributeIdentifier.A007);

	//Returns the ISO country code equivalent of the current registered operator's MCC (Mobile Country Code).
	private static Attribute telephonyNetworkCountryIso = new Attribute("networkIsoCountryCode",AttributeIdentifier.A008);

	//Returns the numeric name (MCC+MNC) of current registered operator.
	private static Attribute telephonyNetworkOperator = new Attribute("networkOperator",AttributeIdentifier.A009);

	// Returns the alphabetic name of current registered operator.
	private static Attribute telephonyNetworkOperatorName = new Attribute("networkOperatorName",AttributeIdentifier.A010);

	//Returns a constant indicating the radio technology (network type) currently in use on the device for data transmission.
	private static Attribute telephonyNetworkType = new Attribute("networkType",AttributeIdentifier.A011);

	//Returns the number of phones available. 
	private static Attribute telephonyPhoneCount = new Attribute("phoneCount",AttributeIdentifier.A012);

	//Returns a constant indicating the device phone type.
	//Requires Permissions READ_PHONE_STATE
	private static Attribute telephonyPhoneType = new Attribute("phoneType",AttributeIdentifier.A013);

	//Returns the ISO country code equivalent for the SIM provider's country code.
	private static Attribute telephonySimCountryIso = new Attribute("simIsoCountryCode",AttributeIdentifier.A014);

	//Returns the MCC+MNC (mobile country code + mobile network code) of the provider of the SIM. 5 or 6 decimal digits.
	private static Attribute telephonySimOperator = new Attribute("simOperator",AttributeIdentifier.A015);

	//Returns the Service Provider Name (SPN).
	private static Attribute telephonySimOperatorName = new Attribute("simOperatorName",AttributeIdentifier.A016);

	//Returns the serial number of the SIM, if applicable. Return null if it is unavailable.
	//Requires Permissions READ_PHONE_STATE
	private static Attribute telephonySimSerialNumber = new Attribute("simSerialNumber",AttributeIdentifier.A017);

	//Returns a constant indicating the state of the device SIM card in a slot.
	private static Attribute telephonySimState = new Attribute("simState",AttributeIdentifier.A018);

	//Returns the alphabetic identifier associated with the voice mail number.
	private static Attribute telephonyVoiceMailAlphaTag = new Attribute("voiceMailAlphaTag",AttributeIdentifier.A019);

	//Returns the voice mail number.
	//Requires Permissions READ_PHONE_STATE
	private static Attribute telephonyVoiceMailNumber = new Attribute("voiceMailNumber",AttributeIdentifier.A020);

	//Returns boolean if an ICC card is present.
	private static Attribute telephonyhasIccCard = new Attribute("iccCard",AttributeIdentifier.A021);

	//Returns if hearing aid compatibility is supported.
	private static Attribute telephonyHearingAidCompatibility = new Attribute("hearingAidCompatibility",AttributeIdentifier.A022);

	//Returns if this is a network roaming state.
	private static Attribute telephonyNetworkRoaming = new Attribute("networkRoaming",AttributeIdentifier.A023);

	//Returns true if the device supports sending and receiving SMS messages.
	private static Attribute telephonySmsCapable = new Attribute("smsCapable",AttributeIdentifier.A024);

	//Returns true if a device supports TTY mode, and false otherwise.
	private static Attribute telephonyTtyModeSupported = new Attribute("ttySupported",AttributeIdentifier.A025);

	//Returns true if the device supports placing voice calls and sending SMS messages over the telephone network.
	private static Attribute telephonyVoiceCapable = new Attribute("voiceCapable",AttributeIdentifier.A026);

	//Returns true if the device is considered a world phone.
	private static Attribute telephonyWorldPhone = new Attribute("worldPhone",AttributeIdentifier.A027);

	/**
	 * Constructor.
	 * @param con Context
	 */
	public TelephonyDetails(Context con){
		super(con,"telephony");
	}
	
	/**
	 * Attributes are static, so isCollected is shared by every instance and persists between
	 * calls. Identifiers outside A001 to A027 are ignored, an empty list changes nothing, and a
	 * repeated identifier just sets the same flag again.
	 */
	@Override
	public void configureBucket(List<AttributeIdentifier> identifiers, boolean isConfigured) {
		for(AttributeIdentifier identifier:identifiers){
			switch (identifier) {
			case A001:
				telephonyDeviceId.isCollected=isConfigured;
				break;
				
			case A002:
				telephonySubscriberId.isCollected=isConfigured;
				break;
				
			case A003:
				telephonyIMEI.isCollected=isConfigured;
				break;
				
			case A004:
				telephonyGroupLevel1.isCollected=isConfigured;
				break;
				
			case A005:
				telephonyLine1Number.isCollected=isConfigured;
				break;
				
			case A006:
				telephonyMmsUAProfUrl.isCollected=isConfigured;
				break;
				
			case A007:
				telephonyMmsUserAgent.isCollected=isConfigured;
				break;
				
			case A008:
				telephonyNetworkCountryIso.isCollected=isConfigured;
				break;
				
			case A009:
				telephonyNetworkOperator.isCollected=isConfigured;
				break;
				
			case A010:
				telephonyNetworkOperatorName.isCollected=isConfigured;
				break;
				
			case A011:
				telephonyNetworkType.isCollected=isConfigured;
				break;
				
			case A012:
				telephonyPhoneCount.isCollected=isConfigured;
				break;
				
			case A013:
				telephonyPhoneType.isCollected=isConfigured;
				break;
				
			case A014:
				telephonySimCountryIso.isCollected=isConfigured;
				break;
				
			case A015:
				telephonySimOperator.isCollected=isConfigured;
				break;
				
			case A016:
				telephonySimOperatorName.isCollected=isConfigured;
				break;
				
			case A017:
				telephonySimSerialNumber.isCollected=isConfigured;
				break;
				
			case A018:
				telephonySimState.isCollected=isConfigured;
				break;
				
			case A019:
				telephonyVoiceMailAlphaTag.isCollected=isConfigured;
				break;
				
			case A020:
				telephonyVoiceMailNumber.isCollected=isConfigured;
				break;
				
			case A021:
				telephonyhasIccCard.isCollected=isConfigured;
				break;
				
			case A022:
				telephonyHearingAidCompatibility.isCollected=isConfigured;
				break;
				
			case A023:
				telephonyNetworkRoaming.isCollected=isConfigured;
				break;
				
			case A024:
				telephonySmsCapable.isCollected=isConfigured;
				break;
				
			case A025:
				telephonyTtyModeSupported.isCollected=isConfigured;
				break;
				
			case A026:
				telephonyVoiceCapable.isCollected=isConfigured;
				break;
				
			case A027:
				telephonyWorldPhone.isCollected=isConfigured;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Mirrors configureBucket but sets isDisabled. The flag is static and stays as set until the
	 * next call with the same identifier.
	 */
	@Override
	public void setDisabledAttribute(List<AttributeIdentifier> identifiers, boolean isDisabled) {
		for(AttributeIdentifier identifier:identifiers){
			switch (identifier) {
			case A001:
				telephonyDeviceId.isDisabled=isDisabled;
				break;
				
			case A002:
				telephonySubscriberId.isDisabled=isDisabled;
				break;
				
			case A003:
				telephonyIMEI.isDisabled=isDisabled;
				break;
				
			case A004:
				telephonyGroupLevel1.isDisabled=isDisabled;
				break;
				
			case A005:
				telephonyLine1Number.isDisabled=isDisabled;
				break;
				
			case A006:
				telephonyMmsUAProfUrl.isDisabled=isDisabled;
				break;
				
			case A007:
				telephonyMmsUserAgent.isDisabled=isDisabled;
				break;
				
			case A008:
				telephonyNetworkCountryIso.isDisabled=isDisabled;
				break;
				
			case A009:
				telephonyNetworkOperator.isDisabled=isDisabled;
				break;
				
			case A010:
				telephonyNetworkOperatorName.isDisabled=isDisabled;
				break;
				
			case A011:
				telephonyNetworkType.isDisabled=isDisabled;
				break;
				
			case A012:
				telephonyPhoneCount.isDisabled=isDisabled;
				break;
				
			case A013:
				telephonyPhoneType.isDisabled=isDisabled;
				break;
				
			case A014:
				telephonySimCountryIso.isDisabled=isDisabled;
				break;
				
			case A015:
				telephonySimOperator.isDisabled=isDisabled;
				break;
				
			case A016:
				telephonySimOperatorName.isDisabled=isDisabled;
				break;
				
			case A017:
				telephonySimSerialNumber.isDisabled=isDisabled;
				break;
				
			case A018:
				telephonySimState.isDisabled=isDisabled;
				break;
				
			case A019:
				telephonyVoiceMailAlphaTag.isDisabled=isDisabled;
				break;
				
			case A020:
				telephonyVoiceMailNumber.isDisabled=isDisabled;
				break;
				
			case A021:
				telephonyhasIccCard.isDisabled=isDisabled;
				break;
				
			case A022:
				telephonyHearingAidCompatibility.isDisabled=isDisabled;
				break;
				
			case A023:
				telephonyNetworkRoaming.isDisabled=isDisabled;
				break;
				
			case A024:
				telephonySmsCapable.isDisabled=isDisabled;
				break;
				
			case A025:
				telephonyTtyModeSupported.isDisabled=isDisabled;
				break;
				
			case A026:
				telephonyVoiceCapable.isDisabled=isDisabled;
				break;
				
			case A027:
				telephonyWorldPhone.isDisabled=isDisabled;
				

			default:
				break;
			}
		}
	}
	
	/**
	 * Each attribute that is appended to bucketAttributeList carries either a value or
	 * isAttributeNotAvailable set to true. Nothing here clears the list, so a repeated call appends
	 * again; the line number's flag is cleared once a permission for it is granted.
	 */
	@Override
	public void collectAttributeValues() {
		// An exception from any other TelephonyManager call ends collection at that point.
		// Attributes already appended stay in the list and the remaining ones are skipped.
		try {
			startTime();
			// The READ_PHONE_STATE check only applies from API 22. Below that, the else branch
			// runs without checking it. When the permission is missing, all 27 attributes are
			// still appended, each flagged not available, rather than left out.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(applicationContext, 
					android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				telephonyDeviceId.isAttributeNotAvailable=true;
				telephonySubscriberId.isAttributeNotAvailable=true;
				telephonyIMEI.isAttributeNotAvailable=true;
				telephonyGroupLevel1.isAttributeNotAvailable=true;
				telephonyLine1Number.isAttributeNotAvailable=true;
				telephonyMmsUAProfUrl.isAttributeNotAvailable=true;
				telephonyMmsUserAgent.isAttributeNotAvailable=true;
				telephonyNetworkCountryIso.isAttributeNotAvailable=true;
				telephonyNetworkOperator.isAttributeNotAvailable=true;
				telephonyNetworkOperatorName.isAttributeNotAvailable=true;
				telephonyNetworkType.isAttributeNotAvailable=true;
				telephonyPhoneCount.isAttributeNotAvailable=true;
				telephonyPhoneType.isAttributeNotAvailable=true;
				telephonySimCountryIso.isAttributeNotAvailable=true;
				telephonySimOperator.isAttributeNotAvailable=true;
				telephonySimOperatorName.isAttributeNotAvailable=true;
				telephonySimSerialNumber.isAttributeNotAvailable=true;
				telephonySimState.isAttributeNotAvailable=true;
				telephonyVoiceMailAlphaTag.isAttributeNotAvailable=true;
				telephonyVoiceMailNumber.isAttributeNotAvailable=true;
				telephonyhasIccCard.isAttributeNotAvailable=true;
				telephonyHearingAidCompatibility.isAttributeNotAvailable=true;
				telephonyNetworkRoaming.isAttributeNotAvailable=true;
				telephonySmsCapable.isAttributeNotAvailable=true;
				telephonyTtyModeSupported.isAttributeNotAvailable=true;
				telephonyVoiceCapable.isAttributeNotAvailable=true;
				telephonyWorldPhone.isAttributeNotAvailable=true;

				// Every attribute is added here, so a consumer sees the full set of entries even
				// when none has a value.
				bucketAttributeList.add(telephonyDeviceId);
				bucketAttributeList.add(telephonySubscriberId);
				bucketAttributeList.add(telephonyIMEI);
				bucketAttributeList.add(telephonyGroupLevel1);
				bucketAttributeList.add(telephonyLine1Number);
				bucketAttributeList.add(telephonyMmsUAProfUrl);
				bucketAttributeList.add(telephonyMmsUserAgent);
				bucketAttributeList.add(telephonyNetworkCountryIso);
				bucketAttributeList.add(telephonyNetworkOperator);
				bucketAttributeList.add(telephonyNetworkOperatorName);
				bucketAttributeList.add(telephonyNetworkType);
				bucketAttributeList.add(telephonyPhoneCount);
				bucketAttributeList.add(telephonyPhoneType);
				bucketAttributeList.add(telephonySimCountryIso);
				bucketAttributeList.add(telephonySimOperator);
				bucketAttributeList.add(telephonySimOperatorName);
				bucketAttributeList.add(telephonySimSerialNumber);
				bucketAttributeList.add(telephonySimState);
				bucketAttributeList.add(telephonyVoiceMailAlphaTag);
				bucketAttributeList.add(telephonyVoiceMailNumber);
				bucketAttributeList.add(telephonyhasIccCard);
				bucketAttributeList.add(telephonyHearingAidCompatibility);
				bucketAttributeList.add(telephonyNetworkRoaming);
				bucketAttributeList.add(telephonySmsCapable);
				bucketAttributeList.add(telephonyTtyModeSupported);
				bucketAttributeList.add(telephonyVoiceCapable);
				bucketAttributeList.add(telephonyWorldPhone);
			}else{
				TelephonyManager telManager = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
				
				// getDeviceId is only called below API 26. From API 26 the attribute is flagged
				// not available and, unlike other unavailable attributes, it is not appended to
				// the list.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
					telephonyDeviceId.attrValue = telManager.getDeviceId();
					bucketAttributeList.add(telephonyDeviceId);
				}else{
					telephonyDeviceId.isAttributeNotAvailable=true;
				}
				
				// Getters like this one may return null when the value is unavailable. The null is
				// stored as attrValue unchanged. From API 29 the subscriber id and the SIM serial
				// are refused to ordinary apps; they are then flagged not available.
				try {
					telephonySubscriberId.attrValue = telManager.getSubscriberId();
				} catch (SecurityException e) {
					telephonySubscriberId.isAttributeNotAvailable = true;
				}
				bucketAttributeList.add(telephonySubscriberId);
			
				// This attribute is filled from getDeviceSoftwareVersion, whatever its field and
				// key names suggest.
				telephonyIMEI.attrValue = telManager.getDeviceSoftwareVersion();
				bucketAttributeList.add(telephonyIMEI);
			
				telephonyGroupLevel1.attrValue = telManager.getGroupIdLevel1();
				bucketAttributeList.add(telephonyGroupLevel1);
				
				// The number is read if either READ_SMS or READ_PHONE_NUMBERS is granted. It is
				// flagged not available only when both are missing, and it is appended either way.
				if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
						&&
						ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED){
					telephonyLine1Number.isAttributeNotAvailable = true;
					bucketAttributeList.add(telephonyLine1Number);
				}else{
					telephonyLine1Number.isAttributeNotAvailable = false;
					telephonyLine1Number.attrValue = telManager.getLine1Number();
					bucketAttributeList.add(telephonyLine1Number);
				}
			
				telephonyMmsUAProfUrl.attrValue =telManager.getMmsUAProfUrl();
				bucketAttributeList.add(telephonyMmsUAProfUrl);
			
				telephonyMmsUserAgent.attrValue = telManager.getMmsUserAgent();
				bucketAttributeList.add(telephonyMmsUserAgent);
			
				telephonyNetworkCountryIso.attrValue = telManager.getNetworkCountryIso();
				bucketAttributeList.add(telephonyNetworkCountryIso);
			
				telephonyNetworkOperator.attrValue = telManager.getNetworkOperator();
				bucketAttributeList.add(telephonyNetworkOperator);
			
				telephonyNetworkOperatorName.attrValue =telManager.getNetworkOperatorName();
				bucketAttributeList.add(telephonyNetworkOperatorName);
			
				// Integer results are stored as decimal strings. For example, a getNetworkType
				// result of 13 is stored as "13".
				telephonyNetworkType.attrValue = String.valueOf(telManager.getNetworkType());
				bucketAttributeList.add(telephonyNetworkType);
			
				
				// Below this level the attribute is still appended, flagged not available, so the
				// entry stays present.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					// API level - 23
					telephonyPhoneCount.attrValue = String.valueOf(telManager.getPhoneCount());
				}else{
					telephonyPhoneCount.isAttributeNotAvailable = true;
				}
				bucketAttributeList.add(telephonyPhoneCount);
			
				telephonyPhoneType.attrValue = String.valueOf(telManager.getPhoneType());
				bucketAttributeList.add(telephonyPhoneType);
				
				telephonySimCountryIso.attrValue = telManager.getSimCountryIso();
				bucketAttributeList.add(telephonySimCountryIso);
			
				telephonySimOperator.attrValue = telManager.getSimOperator();
				bucketAttributeList.add(telephonySimOperator);
			
				telephonySimOperatorName.attrValue = telManager.getSimOperatorName();
				bucketAttributeList.add(telephonySimOperatorName);
				
				try {
					telephonySimSerialNumber.attrValue = telManager.getSimSerialNumber();
				} catch (SecurityException e) {
					telephonySimSerialNumber.isAttributeNotAvailable = true;
				}
				bucketAttributeList.add(telephonySimSerialNumber);
				
				telephonySimState.attrValue = String.valueOf(telManager.getSimState());
				bucketAttributeList.add(telephonySimState);
			
				telephonyVoiceMailAlphaTag.attrValue = telManager.getVoiceMailAlphaTag();
				bucketAttributeList.add(telephonyVoiceMailAlphaTag);
				
				telephonyVoiceMailNumber.attrValue = telManager.getVoiceMailNumber();
				bucketAttributeList.add(telephonyVoiceMailNumber);
				
				// Boolean results become the strings "true" or "false".
				telephonyhasIccCard.attrValue = String.valueOf(telManager.hasIccCard());
				bucketAttributeList.add(telephonyhasIccCard);
				
				// The remaining flags follow one pattern. The getter is called only on a release
				// that provides it; otherwise the attribute is flagged not available. It is
				// appended in both cases.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					telephonyHearingAidCompatibility.attrValue = String.valueOf(telManager.isHearingAidCompatibilitySupported());
				}else{
					telephonyHearingAidCompatibility.isAttributeNotAvailable = true;
				}
				bucketAttributeList.add(telephonyHearingAidCompatibility);
			
				telephonyNetworkRoaming.attrValue = String.valueOf(telManager.isNetworkRoaming());
				bucketAttributeList.add(telephonyNetworkRoaming);
				
				// isSmsCapable is called from API 21.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					telephonySmsCapable.attrValue = String.valueOf(telManager.isSmsCapable());
				}else{
					telephonySmsCapable.isAttributeNotAvailable = true;
				}
				bucketAttributeList.add(telephonySmsCapable);
			
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					telephonyTtyModeSupported.attrValue = String.valueOf(telManager.isTtyModeSupported());
				}else{
					telephonyTtyModeSupported.isAttributeNotAvailable = true;
				}
				bucketAttributeList.add(telephonyTtyModeSupported);
				
				// isVoiceCapable is called from API 22.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){	
					telephonyVoiceCapable.attrValue = String.valueOf(telManager.isVoiceCapable());
				}else{
					telephonyVoiceCapable.isAttributeNotAvailable = true;
				}
				bucketAttributeList.add(telephonyVoiceCapable);
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					telephonyWorldPhone.attrValue = String.valueOf(telManager.isWorldPhone());
				}else{
					telephonyWorldPhone.isAttributeNotAvailable = true;
				}
				bucketAttributeList.add(telephonyWorldPhone);
			}	
			stopTime();
		} catch (Exception e) {
			// stopTime is repeated here so that a failure still closes the timing started above.
			stopTime();
			Logger.e("Failed to collect telephony details.",e);
		}
	}
}
