/*
 * Holds one batch record tied to a cloud by the int cloudId and to a policy by name, with user,
 * device, status and a start time, through plain accessors.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class ODBBackupBatch {

	private ObjectId id;

	private int cloudId;

	/**
	 * Refers to a policy by its name string, the same type as OfficeBackupPolicy.policyName;
	 * nothing here checks that the name exists.
	 */
	private String policyName;

	private String userName;

	private String deviceUUID;

	private String status;

	/**
	 * A raw long that reads 0 until set; unlike BackupBatch, no end time is kept here.
	 */
	private long batchStartTimestamp;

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

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}
}
