/*
 * Holds a per-device summary with a BSON id, the device UUID and a restore count, reached through
 * plain accessors.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupOverView {

	private ObjectId id;

	private String deviceUUID;

	/**
	 * A long that starts at 0; the setter replaces it outright, so any increment happens outside
	 * this class.
	 */
	private long noOfSuccessfulRestores;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getNoOfSuccessfulRestores() {
		return noOfSuccessfulRestores;
	}

	public void setNoOfSuccessfulRestores(long noOfSuccessfulRestores) {
		this.noOfSuccessfulRestores = noOfSuccessfulRestores;
	}
}
