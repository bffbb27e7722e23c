/*
 * Holds the state of one batch as a mutable bean: device and user identity, job type and status,
 * an error code, file counts, start and end times, and byte totals. Accessors pass values straight
 * through with no checks, and every field starts at null or zero.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupBatch {

	private ObjectId id;

	private String deviceUUID;

	private String deviceName;

	private String userName;

	private String jobType;

	private String status;

	private String errorCode;

	/**
	 * The three file counts are Strings, not numbers, so any arithmetic or comparison needs
	 * parsing by the caller, and null or non-numeric text is stored as is.
	 */
	private String totalNoOfFiles;

	private String uploadedFiles;

	private String noOfFiles;

	/**
	 * Start and end are independent longs that both read 0 until set; nothing here requires the
	 * end to come after the start.
	 */
	private long batchStartTimestamp;

	private long batchEndTimestamp;

	/**
	 * Byte totals are longs, while the file counts above are Strings; this class does not bound
	 * uploadedSize by totalSizeToUpload.
	 */
	private long totalSizeToUpload;

	private long uploadedSize;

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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(String noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public long getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(long uploadedSize) {
		this.uploadedSize = uploadedSize;
	}
}
