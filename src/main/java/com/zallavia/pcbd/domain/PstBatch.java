/*
 * Carries a MongoDB ObjectId and a device UUID string; nothing links the two, and both stay null
 * until set.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class PstBatch {

	private ObjectId id;

	private String deviceUUID;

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
}
