package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class RestoreProgressEvents {

	private ObjectId id;

	private String batchId;

	private String userName;

	private int totalNoOfFilesForRestore;

	private int restoredFiles;

	private String deviceUUID;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getTotalNoOfFilesForRestore() {
		return totalNoOfFilesForRestore;
	}

	public void setTotalNoOfFilesForRestore(int totalNoOfFilesForRestore) {
		this.totalNoOfFilesForRestore = totalNoOfFilesForRestore;
	}

	public int getRestoredFiles() {
		return restoredFiles;
	}

	public void setRestoredFiles(int restoredFiles) {
		this.restoredFiles = restoredFiles;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
