/*
 * Holds a device record that Gson maps to and from JSON, where the @SerializedName values set the
 * JSON keys: DV for the version string, DD and DPNA for nested objects, and SW for a list of
 * strings. Plain getters and setters give access; setters store the given reference without
 * checks.
 */
package com.ca.paysec.argus.android.ddna;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This class represent Data Model
 */
public class DeviceInfo {
	
	@SerializedName("DV")
	private String deviceVersion;
	
	@SerializedName("DD")
	private DeviceInfoDD deviceInfoDD;
	
	@SerializedName("DPNA")
	private DeviceInfoDPNA deviceInfoDPNA;
	
	@SerializedName("SW")
	private List<String> deviceDataSW;

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public DeviceInfoDD getDeviceInfoDD() {
		return deviceInfoDD;
	}

	public void setDeviceInfoDD(DeviceInfoDD deviceInfoDD) {
		this.deviceInfoDD = deviceInfoDD;
	}

	public DeviceInfoDPNA getDeviceInfoDPNA() {
		return deviceInfoDPNA;
	}

	public void setDeviceInfoDPNA(DeviceInfoDPNA deviceInfoDPNA) {
		this.deviceInfoDPNA = deviceInfoDPNA;
	}

	public List<String> getDeviceDataSW() {
		return deviceDataSW;
	}

	public void setDeviceDataSW(List<String> deviceDataSW) {
		this.deviceDataSW = deviceDataSW;
	}

}
