/*
 * Records one failed file with the user, device, OS type, file name and path, a free-text reason,
 * the batch id as a string and an int response code.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class FailedFileReason {

	private ObjectId id;

	private String userName;

	private String fileName;

	private String filePath;

	private String osType;

	private String deviceUUID;

	private String reason;

	/**
	 * A String, whereas BackupBatch keys on a BSON ObjectId, so matching the two needs a
	 * conversion such as ObjectId.toHexString or new ObjectId(String).
	 */
	private String batchId;

	/**
	 * A primitive int, so 0 is read when no code was set.
	 */
	private int responseCode;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
}
