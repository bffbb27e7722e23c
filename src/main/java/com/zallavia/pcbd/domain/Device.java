/*
 * Describes one registered device as a mutable bean: its ids, owning user, type strings, a
 * destination collection name, a temporary path and a lowercase-conversion flag. A nested enum
 * lists two device kinds, but deviceType is a plain String, so nothing ties the field to the enum.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class Device {

	/**
	 * Enum constants have fixed names; comparing one with deviceType needs name() or valueOf, and
	 * valueOf throws IllegalArgumentException on any other string.
	 */
	public enum TYPE {
		ONEDRIVE, OUTLOOK
	}

	private ObjectId id;

	private int cloudId;

	private String deviceUUID;

	private String deviceName;

	private String deviceType;

	private String osType;

	private String userName;

	private String destCollection;

	private String deviceTempPath;

	/**
	 * Defaults to false; this class only stores the flag and does not change any path itself.
	 */
	private boolean lowercasePathConversionEnabled;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getDeviceTempPath() {
		return deviceTempPath;
	}

	public void setDeviceTempPath(String deviceTempPath) {
		this.deviceTempPath = deviceTempPath;
	}

	public boolean isLowercasePathConversionEnabled() {
		return lowercasePathConversionEnabled;
	}

	public void setLowercasePathConversionEnabled(boolean lowercasePathConversionEnabled) {
		this.lowercasePathConversionEnabled = lowercasePathConversionEnabled;
	}
}
