/*
 * The status and optional error code are fixed at construction; the device id and nickname start
 * null and are filled in afterwards through their setters.
 */
package com.ca.mobile3ds.beans;

/**
 * Profile of this device: the master account id as device id, and the device nickname.
 */
public class ProfileInfo {

	private String status;
	private String errorCode;
	private String deviceId;
	private String deviceNickname;

	public ProfileInfo(String status) {
		this.status = status;
	}

	/**
	 * Error form: also keeps the error code, which stays null in the status-only form.
	 */
	public ProfileInfo(String status, String errorCode) {
		this.status = status;
		this.errorCode = errorCode;
	}

	public String getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceNickname() {
		return deviceNickname;
	}

	public void setDeviceNickname(String deviceNickname) {
		this.deviceNickname = deviceNickname;
	}
}
